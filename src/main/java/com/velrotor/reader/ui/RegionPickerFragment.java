/*
 * Hosts the region picker as a page holding a vertical RecyclerView of RegionAdapter rows. The
 * host context must implement RegionPickerCallBack; onAttach stores it and onCreateView hands it
 * to a new adapter, so attachment has to come before view creation. After the first layout, and
 * again whenever the page becomes visible, the list scrolls to the adapter's selected position.
 */
package com.velrotor.reader.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.ui.kioskcontent.KioskFragment;
import com.velrotor.reader.ui.kioskcontent.NotifyKioskContent;
import android.support.v7.widget.DividerItemDecoration;

public class RegionPickerFragment extends Fragment implements KioskFragment, NotifyKioskContent {

    private RecyclerView recyclerView;

    private static final String LOG_TAG = RegionPickerFragment.class.getSimpleName();

    private RegionPickerCallBack callBack;
    private Resources resources;
    private RegionAdapter adapter;

    public static RegionPickerFragment newInstance() {
        RegionPickerFragment fragment = new RegionPickerFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached here because applyRecyclerTopPadding reads it from onCreateView, which runs after
        // onCreate.
        resources = Application.getAppResources();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This hint can arrive before the view or adapter exists, hence the null checks; the
        // pre-draw listener covers the first display.
        if (isVisibleToUser && recyclerView != null && adapter != null) {
            recyclerView.smoothScrollToPosition(adapter.findSelectedPosition());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View createdView = inflater.inflate(R.layout.regionpicker_fragment, container, false);

        recyclerView = (RecyclerView) createdView.findViewById(R.id.regionpicker_recyclerview);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(container.getContext()));

        // Adds the content margin to the top padding the layout already sets, so calling this
        // again would add the margin a second time.
        applyRecyclerTopPadding();

        recyclerView.addItemDecoration(new DividerItemDecoration(container.getContext(), LinearLayoutManager.VERTICAL));
        adapter = new RegionAdapter(callBack);
        recyclerView.setAdapter(adapter);

        recyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                // Removing the listener first makes the scroll happen only once, on the first
                // pre-draw after layout when the items exist. Returning true lets that frame draw.
                recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                recyclerView.smoothScrollToPosition(adapter.findSelectedPosition());
                return true;
            }
        });
        return createdView;
    }

    public void applyRecyclerTopPadding() {
        final int topPadding = resources.getDimensionPixelSize(R.dimen.top_margin_to_kiosk_content);
        recyclerView.setPadding(recyclerView.getPaddingLeft(), topPadding + recyclerView.getPaddingTop(), recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());
    }


    @Override
    public void onContentSelected() {
    }

    @Override
    public void onAdjacentContentSelected() {

    }

    @Override
    public String getTitle() {
        return Application.getAppResources().getString(R.string.toregion);
    }

    /**
     * Implemented by the host. The adapter calls onRegionSelected for a different region and
     * onCurrentRegionSelected for the region already chosen.
     */
    public interface RegionPickerCallBack {
        public void onRegionSelected(int id, String title);

        public void onCurrentRegionSelected();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both onAttach overloads apply the same check, so a host without the interface fails with
        // an exception at attach time.
        if (context instanceof RegionPickerCallBack) {
            callBack = (RegionPickerCallBack) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement RegionPickerCallBack");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof RegionPickerCallBack) {
            callBack = (RegionPickerCallBack) activity;
        } else {
            throw new RuntimeException(activity.toString() + " must implement RegionPickerCallBack");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops only the fragment's reference; the adapter keeps the callback it received at
        // creation.
        callBack = null;
    }
}
