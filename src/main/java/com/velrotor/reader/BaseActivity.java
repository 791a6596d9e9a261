package com.velrotor.reader;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

public class BaseActivity extends AppCompatActivity {

    // articles: the kiosk area's toolbar, progress, header/scrolling views and navigation key (same names; take the kiosk's bodies when merging)
    protected boolean transitionsEnabled = true;
    private Toolbar toolbar;

    public Toolbar getToolbar() {
        if (toolbar == null) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                toolbar.setNavigationIcon(getNavigationIcon());
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
            }
        }
        return toolbar;
    }

    protected int getNavigationIcon() {
        return R.drawable.ic_drawer;
    }

    public void setProgressVisible(boolean visible) {
        View progress = findViewById(R.id.progress_bar);
        if (progress != null) {
            progress.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setHeaderBar(View headerBar) {
    }

    public void setScrollingView(View scrollingView) {
    }

    protected String getNavigationItemKey() {
        return null;
    }
}
