package com.velrotor.reader.ui;

import android.os.Bundle;

import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.ui.kioskcontent.KioskFragment;
import com.velrotor.reader.ui.kioskcontent.KioskGridFragment;

/**
 * The issues of the titles a bookmarked title cover stands for, as a grid of covers.
 */
public class GridActivity extends BaseActivity implements KioskFragment.OnScrolledListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grid);
        getToolbar();
        getSupportActionBar().setTitle(getIntent().getStringExtra("extra_title"));
        // After recreation the fragment manager restores the fragment itself; replacing it here
        // would reset the grid.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            // Null when the intent has no titles.
            args.putStringArray("com.velrotor.areader.titles_in_grid_kiosk_fragment", getIntent().getStringArrayExtra("extra_titles"));
            getSupportFragmentManager().beginTransaction().replace(R.id.grid_fragment_placeholder, KioskGridFragment.newInstance(args)).commit();
        }
    }

    @Override
    protected int getNavigationIcon() {
        return R.drawable.ic_arrow_back;
    }

    @Override
    public void onScrolled(int position, int scrollOffset, int dy) {
        // The grid screen has no header effects that follow the scrolling.
    }
}
