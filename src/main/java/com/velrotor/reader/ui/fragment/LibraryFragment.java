/*
 * Shows the library's catalogs as a grid of cards and keeps each on-screen card's download state
 * current from local broadcasts. Catalogs and cover data come from a LibraryViewModel scoped to
 * the host activity, which is shared with the activity and with other fragments. onCreate fetches
 * the view model, onCreateView builds the grid and registers the receiver, and onActivityCreated
 * fills the adapter, restoring any saved selection. The empty flag set when content is loaded
 * decides whether the options menu appears, and menu items and public methods switch the adapter
 * in and out of selection mode.
 */
package com.velrotor.reader.ui.fragment;

import android.arch.lifecycle.ViewModelProviders;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.ui.LibraryActivity;
import com.velrotor.reader.ui.librarycontent.LibraryItemAdapter;
import com.velrotor.reader.ui.librarycontent.LibraryViewHolder;
import com.velrotor.reader.ui.librarycontent.LibraryViewModel;
import com.velrotor.reader.ui.librarycontent.TopStoryCoverData;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.android.ResourcesUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LibraryFragment extends Fragment {

    /**
     * Tag for the debug line written when a download status broadcast reaches a visible card.
     */
    private static final String logTag = LibraryFragment.class.getSimpleName();
    private View emptyStateView;
    private RecyclerView recyclerView;
    private LibraryItemAdapter adapter;
    private LibraryViewModel viewModel;
    private BroadcastReceiver downloadReceiver;
    /**
     * Set from the catalog count in setLibraryContent and read by onCreateOptionsMenu, so a
     * library with no items shows no menu.
     */
    private boolean empty = false;

    public static LibraryFragment newInstance() {
        return new LibraryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the activity rather than the fragment, so every fragment of the same activity
        // gets this same instance and its data.
        viewModel = ViewModelProviders.of(getActivity()).get(LibraryViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        int spanCount;
        View view = inflater.inflate(R.layout.library_fragment, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.library_recycler_view);

        // Columns by screen class and orientation: large tablets use 4 in landscape and 3 in
        // portrait, while other tablets and phones use 3 and 2; for example, a phone in portrait
        // gets 2.
        if (Screen.isTablet()) {
            if (Screen.isLargeTablet()) {
                if (Screen.isLandscape()) {
                    spanCount = 4;
                } else {
                    spanCount = 3;
                }
            } else {
                if (Screen.isLandscape()) {
                    spanCount = 3;
                } else {
                    spanCount = 2;
                }
            }
        } else {
                if (Screen.isLandscape()) {
                    spanCount = 3;
                } else {
                    spanCount = 2;
                }
        }

        GridLayoutManager gridLayoutManager = new GridLayoutManager(Application.getAppContext(), spanCount);
        gridLayoutManager.requestLayout();
        recyclerView.setLayoutManager(gridLayoutManager);
        emptyStateView = view.findViewById(R.id.library_empty_state_layout);
        // Turns on this fragment's options menu so onCreateOptionsMenu(Menu, MenuInflater) is called.
        setHasOptionsMenu(true);

        //Create downloadReceiver
        if (downloadReceiver != null) {
            // Drops a receiver left from an earlier onCreateView on this instance before replacing
            // it, so one fragment never holds two registrations that would each handle every
            // broadcast.
            android.support.v4.content.LocalBroadcastManager.getInstance(Application.getAppContext()).unregisterReceiver(downloadReceiver);
        }
        downloadReceiver = createDownloadReceiver();

        //Setup Broadcast downloadReceiver
        IntentFilter filter = new IntentFilter("com.velrotor.reader.action.PAGE_DOWNLOADED");
        // Both actions go to the same receiver, and onReceive branches on the action string.
        filter.addAction("com.velrotor.reader.action.DOWNLOAD_STATUS");
        // Registered with the application context and unregistered in onDestroy(), so the receiver lives
        // from view creation until the fragment is torn down.
        android.support.v4.content.LocalBroadcastManager.getInstance(Application.getAppContext())
                .registerReceiver(downloadReceiver, filter);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ArrayList deletePositions;

        //Restore selected positions
        if (savedInstanceState != null) {
            // Written under the same key in onSaveInstanceState; the raw cast takes whatever list
            // the adapter reported as its selected positions.
            deletePositions = (ArrayList) savedInstanceState.getSerializable("delete_positions");
        }

        else {
            // A fresh start, with nothing selected.
            deletePositions = new ArrayList<Integer>();
        }

        // Runs here rather than in onCreateView because setLibraryContent needs the activity: it
        // casts it to LibraryActivity and looks up a view in its hierarchy.
        setLibraryContent(viewModel.getCatalogs(), viewModel.getTopStoryCovers(), deletePositions);
    }

    public void setLibraryContent(List<Catalog> catalogs, HashMap<Long, TopStoryCoverData> topStoryCovers, ArrayList<Integer> selectedPositions) {
        // For example, zero catalogs sets empty to true, and the invalidateOptionsMenu call below
        // then rebuilds the menu without library_menu.
        empty = catalogs.size() == 0;
        adapter = new LibraryItemAdapter(catalogs, topStoryCovers, selectedPositions);
        // The host must be a LibraryActivity, or this cast throws a ClassCastException.
        adapter.setCallback((LibraryActivity) getActivity());
        recyclerView.setAdapter(adapter);
        // Forces onCreateOptionsMenu to run again so the menu matches the new empty flag.
        getActivity().invalidateOptionsMenu();

        String noitems_downloaded_text = ResourcesUtilities.getString(R.string.no_library_items_downloaded);
        // Looked up through the activity, not through this fragment's own view.
        TextView noitems_download_textview = (TextView) getActivity().findViewById(R.id.no_library_items_download_text);
        noitems_download_textview.setText(noitems_downloaded_text);

        // Only turns the empty state on; a non-empty catalog list leaves its visibility unchanged
        // here.
        if (empty) {
            setEmptyStateVisible(true);
        }
    }

    public void setEmptyStateVisible(boolean visible) {
        // Still null before onCreateView has run, in which case the call does nothing.
        if (emptyStateView != null) {
            emptyStateView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        LibraryActivity context = (LibraryActivity) getActivity();

        if (context != null) {
            // The menu appears only when there are items and the activity is not in its SEARCHING
            // state.
            if (!empty && context.getLibraryState() != LibraryActivity.StateOfLibrary.SEARCHING) {
                inflater.inflate(R.menu.library_menu, menu);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItem = item.getItemId();

        switch (menuItem) {

            // Enters selection mode with nothing selected yet.
            case R.id.library_selected_items:
                adapter.enterSelectionMode(true); // activate selection
                break;

            case R.id.library_select_all:
                adapter.enterSelectionMode(true); // activate selection
                selectAllItems();
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onActivityCreated, so selected items survive the fragment being re-created.
        outState.putSerializable("delete_positions", adapter.getSelectedPositions());
    }

    protected BroadcastReceiver createDownloadReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String customer = intent.getStringExtra("customer");
                int catalog = intent.getIntExtra("catalog", -1);
                // Key for finding a card's view holder; for example, catalog 2 with a customer
                // hash of 100 gives 2*31+100 = 162. A missing catalog extra counts as -1, the int
                // arithmetic wraps on overflow before widening to long, and the lookup finds a
                // card only when the adapter reports this same value as its item id.
                int id = catalog * 31 + customer.hashCode();

                if (intent.getAction().equals("com.velrotor.reader.action.PAGE_DOWNLOADED")) {
                    int downloaded = intent.getIntExtra("pages_downloaded", -1);
                    int total = intent.getIntExtra("pages_total", 0);
                    // Broadcasts without success are ignored, so a failed page leaves the card's
                    // progress as it was.
                    boolean success = intent.getBooleanExtra("success", false);

                    if (success) {
                        if (recyclerView != null) {
                            // Null when the card is not currently laid out, for example scrolled
                            // off screen, and then the update is dropped.
                            LibraryViewHolder holder = (LibraryViewHolder) recyclerView.findViewHolderForItemId((long) id);

                            if (holder != null) {
                                holder.setProgress(downloaded, total);
                                if (downloaded == 1) { // Rebind the item once its first page has arrived
                                    recyclerView.getAdapter().notifyItemChanged(holder.getAdapterPosition());
                                }

                            }
                        }
                    }
                }

                // A separate check rather than an else, though an intent carries only one action,
                // so at most one branch runs.
                if (intent.getAction().equals("com.velrotor.reader.action.DOWNLOAD_STATUS")) {
                    boolean isRunning = intent.getBooleanExtra("download_running", false);
                    boolean isComplete = intent.getBooleanExtra("download_complete", false);

                    if (recyclerView != null) {
                        LibraryViewHolder holder = (LibraryViewHolder) recyclerView.findViewHolderForItemId((long) id);

                        if (holder != null) {
                            L.debug(logTag, "Download is running="+isRunning+" and complete="+isComplete);
                            holder.setDownloading(isRunning);
                            holder.updateToggleIcon();

                            // Hides the progress bar only on completion; a download that is
                            // neither running nor complete still shows it.
                            if (isComplete) {
                                holder.setDownloadProgressVisible(false);
                            }

                            else {
                                holder.setDownloadProgressVisible(true);
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Rebinds every card from the adapter's current data; does nothing before content has been
     * loaded.
     */
    public void refreshItems() {
        if (adapter != null ) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Requires setLibraryContent to have run, since the adapter is used without a null check.
     */
    public void selectAllItems() {
        adapter.selectAll();
    }

    /**
     * Like selectAllItems, this needs the adapter to exist already.
     */
    public void cancelSelection() {
        adapter.deleteSelected();
    }

    @Override
    public void onDestroy() {
        // Detaches the adapter so the list releases it before the fragment is destroyed.
        recyclerView.setAdapter(null);
        // Pairs with the registration in onCreateView.
        android.support.v4.content.LocalBroadcastManager.getInstance(Application.getAppContext()).unregisterReceiver(downloadReceiver);
        super.onDestroy();
    }

    public void setSelectionMode(boolean selectionMode) {
        if (adapter != null ) {
            adapter.setSelectionMode(selectionMode);

            // Leaving selection mode also clears the selection, so entering it again starts with
            // nothing selected.
            if (!selectionMode) {
                adapter.clearSelection();
            }
        }
    }

}
