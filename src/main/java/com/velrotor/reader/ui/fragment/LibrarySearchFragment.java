/*
 * Shows article search results from the activity-scoped LibraryViewModel in a vertical list with
 * sticky headers, and switches an empty-state panel between a watermark and a no-results message.
 * The adapter is built once in onCreate over the view model's articles and query, so updateResults
 * and clearSearch only push the current query and notify it. Any scroll state change asks a
 * LibraryActivity host to clear search focus.
 */
package com.velrotor.reader.ui.fragment;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.ui.LibraryActivity;
import com.velrotor.reader.ui.LibraryCardSearchAdapter;
import com.velrotor.reader.ui.librarycontent.LibraryViewModel;
import com.velrotor.reader.ui.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

public class LibrarySearchFragment extends Fragment {

    private LibraryCardSearchAdapter searchAdapter;
    private RecyclerView searchRecyclerView;
    private LibraryViewModel viewModel;
    private LinearLayoutManager layoutManager;
    private View emptyView;

    public static LibrarySearchFragment newInstance() {
        return new LibrarySearchFragment();
    }

    /**
     * Called once the view model holds a new query; re-reads it and rebinds the list, then picks
     * the empty-state text.
     */
    public void updateResults() {
        if (searchAdapter != null) {
            searchAdapter.setQuery(viewModel.getSearchQuery());
            searchAdapter.notifyDataSetChanged();
        }

        if (viewModel.getArticles().size() == 0) {
            setEmptyViewVisible(true);

            // Must follow setEmptyViewVisible, which writes the watermark text into this same
            // TextView; this line replaces it with the no-results text.
            TextView emptyTextView = (TextView) emptyView.findViewById(R.id.no_search_items_text);
            String emptyText = Application.getAppResources().getString(R.string.search_no_results);
            emptyTextView.setText(emptyText);
        }

        else {
            setEmptyViewVisible(false);
        }
    }

    public void clearSearch() {
        if (searchAdapter != null) {
            // A null query leaves the panel shown with the watermark text.
            searchAdapter.setQuery(null);
            searchAdapter.notifyDataSetChanged();
        }

        setEmptyViewVisible(true);
    }

    public void setEmptyViewVisible(boolean visible) {
        if (emptyView != null ) {
                emptyView.setVisibility(visible ? View.VISIBLE : View.GONE);

                // Runs on every call, including when hiding, so the watermark is the default text
                // and updateResults overwrites it for the no-results case.
                TextView emptyTextView = (TextView) emptyView.findViewById(R.id.no_search_items_text);
                String emptyText = Application.getAppResources().getString(R.string.empty_search_watermark_text);
                emptyTextView.setText(emptyText);
        }
    }

    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);
        viewModel = ViewModelProviders.of(getActivity()).get(LibraryViewModel.class);
        // Created once per fragment instance and attached again each time onCreateView builds a
        // new view.
        searchAdapter = new LibraryCardSearchAdapter(viewModel.getArticles(), getActivity());
        searchAdapter.setQuery(viewModel.getSearchQuery());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_library_search, container, false);

        emptyView = view.findViewById(R.id.search_empty_state_layout);

        // Setup recyclerview to show selected search results
        searchRecyclerView = (RecyclerView) view.findViewById(R.id.library_search_recycler_view);
        layoutManager = new LinearLayoutManager(getActivity());
        searchRecyclerView.setLayoutManager(layoutManager);
        searchRecyclerView.setAdapter(searchAdapter);

        searchRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                FragmentActivity activity = LibrarySearchFragment.this.getActivity();

                if (activity != null && activity instanceof LibraryActivity) {
                    ((LibraryActivity) activity).clearSearchFocus();
                }

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        // Headers are drawn from the same adapter that binds the rows.
        searchRecyclerView.addItemDecoration(new StickyRecyclerHeadersDecoration(searchAdapter));

        // Only shows the panel, with the watermark text; with results present, visibility stays as
        // the layout sets it.
        if (viewModel.getArticles().size() == 0) {
            setEmptyViewVisible(true);
        }

        return view;
    }

}
