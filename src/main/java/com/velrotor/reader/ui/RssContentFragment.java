/*
 * Shows a list of RSS items as cards in a vertical staggered grid. newInstance stores a copy of
 * the items in the fragment arguments, onCreate reads them back, and onCreateView builds the grid,
 * pads its top to clear the toolbar and any visible tabs, and attaches a RssContentAdapter. The
 * clearance value is saved with the instance state so a recreated view gets the same padding, and
 * returning from a launched activity refreshes the cards' read state.
 */
package com.velrotor.reader.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.utilities.UIHelper;
import com.velrotor.reader.utilities.android.ResourcesUtilities;

import java.util.ArrayList;
import java.util.List;

public class RssContentFragment extends Fragment {

  private static final String TAG = RssContentFragment.class.getSimpleName();

  private RecyclerView recyclerView;
  private List<FullRSS> rssList;
  /**
   * The pixels added to the top padding, recomputed from the toolbar and tabs or restored from the
   * saved state.
   */
  private int topClearance;

  /**
   * The items are copied into an ArrayList so the Bundle can store them as Serializable; the
   * fragment must be created through this method, since onCreate reads these arguments.
   */
  public static RssContentFragment newInstance(List<FullRSS> rssList) {
    RssContentFragment fragment = new RssContentFragment();
    Bundle args = new Bundle();

    args.putSerializable("extra_rss_items", new ArrayList<FullRSS>(rssList));
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    rssList = (List<FullRSS>) getArguments().getSerializable("extra_rss_items");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_rss_content, container, false);
    recyclerView = (RecyclerView)rootView.findViewById(R.id.rss_content_recycler_view);
    // The number of columns comes from an integer resource, so it can differ by screen
    // configuration.
    int spanCount = Application.getAppResources().getInteger(R.integer.rss_content_span_count);
    StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);
    recyclerView.setLayoutManager(layoutManager);

    // The host must be RssActivity; if the fragment has no activity the method returns null and no
    // adapter is attached.
    RssActivity activity = (RssActivity) getActivity();
    if (activity == null) {
      rootView = null;
    } else {
      applyTopPadding(savedInstanceState);
      recyclerView.setAdapter(new RssContentAdapter(activity, rssList));
      activity.enableToolbarAutoHide();
    }
    return rootView;
  }

  /**
   * Does nothing when the view hasn't been created yet or has no adapter.
   */
  public void refreshAdapter() {
    if (recyclerView != null) {
      RssContentAdapter adapter = (RssContentAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.refreshReadState();
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("top_clearance", topClearance);
  }

  /**
   * Must run after recyclerView is set. The clearance is added to the padding the layout already
   * has: for example a 56 px toolbar and 48 px of visible tabs add 104 px.
   */
  public void applyTopPadding(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      topClearance = savedInstanceState.getInt("top_clearance", 0);
    } else {
      int toolbarSize = UIHelper.getActionBarSize(getActivity());
      View slidingTabs = getActivity().findViewById(R.id.sliding_tabs);
      // Tabs that are missing or not visible add nothing to the clearance.
      int tabsSize = slidingTabs != null && slidingTabs.getVisibility() == View.VISIBLE ? ResourcesUtilities.getTabsHeight() : 0;
      topClearance = toolbarSize + tabsSize;
    }
    recyclerView.setPadding(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop() + topClearance, recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());
  }

  public RecyclerView getRecyclerView() {
    return recyclerView;
  }

  /**
   * After any returned result the read state of the cards is refreshed, whatever the request code.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    refreshAdapter();
  }
}
