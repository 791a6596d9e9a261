/*
 * Shows a grid of the Provisional attached to each configured title. The column count comes from
 * integer resources chosen by device type and orientation, and the archive flag inherited from the
 * grid fragment is switched off. After the view is bound, a background task loads the titles,
 * keeps those with a Provisional and sorts them. Then, on the main thread, it replaces the
 * inherited provisional list and rebuilds the adapter.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.Title;
import com.velrotor.reader.model.content.TitleKt;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.UserConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class KioskTitleFragment extends KioskGridFragment implements KioskFragment, NotifyKioskContent {
    private static final String TAG = KioskTitleFragment.class.getSimpleName();
    /**
     * Kept so the background sort can read the sort-order flag from resources.
     */
    private Resources resources2;

    public static KioskTitleFragment newInstance(Bundle bundle) {
        KioskTitleFragment instance = new KioskTitleFragment();
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources resources2 = Application.getAppResources();
        this.resources2 = resources2;
        // Four possible span counts: tablet or phone, each in landscape or portrait.
        gridSpanCount = Screen.isTablet() ?
                Screen.isLandscape() ?
                        resources2.getInteger(R.integer.title_grid_span_tablet_landscape) :
                        resources2.getInteger(R.integer.title_grid_span_tablet_portrait) :
                Screen.isLandscape() ?
                        resources2.getInteger(R.integer.title_grid_span_phone_landscape) :
                        resources2.getInteger(R.integer.title_grid_span_phone_portrait);

        archiveEnabled = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.kiosk_grid_fragment, container, false);
        bindViews(view);
        setupScrollListener();
        updateFabAction();
        return view;
    }

    protected void updateFabAction() {
        new AsyncTask<Void, Void, List<Provisional>>() {
            protected List<Provisional> doInBackground(Void... none) {
                return fetchTitleProvisionals();
            }

            protected void onPostExecute(List<Provisional> provisionals) {
                showTitles(provisionals);
            }

            protected List<Provisional> fetchTitleProvisionals(Void... nothing) {
                List<Provisional> fetchedProvisionals = new ArrayList<>();
                try {
                    // Lets the IOException handler below compile
                    if (false) {
                        throw (IOException) null;
                    }
                    // Titles without a Provisional are left out of the grid.
                    List<Title> titleList = TitleKt.loadTitles(titles);
                    for (Title title : titleList) {
                        if (title.getProvisional() != null) {
                            fetchedProvisionals.add(title.getProvisional());
                        }
                    }
                    // Newest first compares rhs to lhs, giving descending publish dates.
                    if (resources2.getBoolean(R.bool.title_sort_newest_first)) {
                        Collections.sort(fetchedProvisionals, new Comparator<Provisional>() {
                            public int compare(Provisional lhs, Provisional rhs) {
                                return rhs.getPublished().compareTo(lhs.getPublished());
                            }
                        });
                    } else {
                        // Falls back to the user's configured titles when this fragment has none.
                        // Each Provisional is ranked by the position of its "customer/folderId"
                        // key in that list. With ["a/1", "b/2"], a/1 ranks 0 and b/2 ranks 1, so
                        // a/1 comes first; a key not in the list ranks -1 and sorts ahead of all
                        // listed ones.
                        List<String> titles = Arrays.asList(KioskTitleFragment.this.titles == null || KioskTitleFragment.this.titles.length == 0 ? UserConfig.getTitles() : KioskTitleFragment.this.titles);
                        Collections.sort(fetchedProvisionals, new Comparator<Provisional>() {
                            public int compare(Provisional lhs, Provisional rhs) {
                                return
                                        titles.indexOf(lhs.getCustomer() + "/" + lhs.getFolderId()) -
                                                titles.indexOf(rhs.getCustomer() + "/" + rhs.getFolderId());
                            }
                        });
                    }
                } catch (IOException e) {
                    L.error(TAG, "IOException: " + e.getMessage(), e);
                }
                return fetchedProvisionals;
            }

            // Runs on the main thread, so the shared list is replaced there before the adapter is
            // rebuilt.
            protected void showTitles(List<Provisional> fetchedProvisionals) {
                provisionals.clear();
                provisionals.addAll(fetchedProvisionals);
                setupAdapter();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public String getTitle() {
        return "";
    }

}
