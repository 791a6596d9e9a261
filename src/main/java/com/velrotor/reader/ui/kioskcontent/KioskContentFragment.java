/*
 * Shows one kiosk tab's content in a staggered grid inside a fragment. When the view is created,
 * two background tasks fetch teasers and related publications for the provisional in the
 * arguments. When both have posted their results, the adapter is built by reflection from a class
 * name and the stored category filter is applied. The selected category is kept as a string, saved
 * with the instance state and changed through the options menu's filter submenu. Scroll offsets go
 * to the host, which must implement OnScrolledListener, and selecting the tab scrolls to the top
 * and may ask KioskActivity to load a cover image.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.Teaser;
import com.velrotor.reader.model.network.GetRelatedPublications;
import com.velrotor.reader.model.network.GetTeaserContent;
import com.velrotor.reader.ui.KioskActivity;
import com.velrotor.reader.ui.YoutubeContentItem;
import com.velrotor.reader.utilities.L;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class KioskContentFragment extends Fragment implements IKioskContentFragment, NotifyKioskContent {
    private static final String TAG = KioskContentFragment.class.getSimpleName();
    protected RecyclerView recyclerView;
    private KioskContentAdapter adapter;
    // "100" selects all items, "101" the RSS items, anything else is a category name
    private String selectedCategory = Integer.toString(100);
    /**
     * Fully qualified adapter class name, defaulting to KioskContentAdapter; the class needs a
     * public constructor taking the eight parameter types listed in createAdapter.
     */
    private String adapterClassName;
    private StaggeredGridLayoutManager layoutManager;
    protected String title;
    protected Provisional provisional;
    protected Provisional demoProvisional;
    protected List<FullRSS> rssItems;
    protected List<YoutubeContentItem> youtubeItems;
    protected boolean isFirstKioskTab = false;
    /**
     * When true and a provisional is present, selecting this tab sends the provisional's versioned
     * image URL to KioskActivity.
     */
    private boolean loadCoverOnTabSelection;
    /**
     * Tab index passed back with every scroll event; -1 when the arguments carry no "position".
     */
    private int position;
    /**
     * Assigned in onAttach from the host context, so scroll events can only be reported after
     * attachment.
     */
    protected KioskFragment.OnScrolledListener scrollListener;
    protected ProgressBar progressBar;

    public static KioskContentFragment newInstance(Bundle args) {
        KioskContentFragment fragment = new KioskContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here, so the fragment is expected to be created through
        // newInstance with a bundle.
        provisional = (Provisional) getArguments().getSerializable("provisional_id_content");
        demoProvisional = (Provisional) getArguments().getSerializable("demo_provisional_id_content");
        rssItems = (List<FullRSS>) getArguments().getSerializable("rss_items");
        youtubeItems = (List<YoutubeContentItem>) getArguments().getSerializable("youtube_items");
        isFirstKioskTab = getArguments().getBoolean("is_first_kiosk_tab");
        loadCoverOnTabSelection = getArguments().getBoolean("extra_load_cover_image_on_tab_selection");
        position = getArguments().getInt("position", -1);
        adapterClassName = getArguments().getString("extra_content_adapter_class",KioskContentAdapter.class.getName());
        // Only the title and the filter come from saved state; the other fields are re-read from
        // the arguments on every creation.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title");
            selectedCategory = savedInstanceState.getString("selected_category");
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        L.debug(TAG, "Called onDestroy with provisional " + this.provisional);
        Application.getWatcher(this.getActivity()).watch(this);
        // Detaching the adapter means the RecyclerView no longer holds on to it after the fragment
        // is destroyed.
        this.recyclerView.setAdapter(null);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setProgressVisible(boolean visible) {
        // 0 and 4 are View.VISIBLE and View.INVISIBLE, so the bar keeps its layout space while
        // hidden.
        this.progressBar.setVisibility(visible? 0 : 4);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        L.debug(TAG, "Called onCreateView with provisional " + this.provisional);
        View view = inflater.inflate(R.layout.kiosk_content_fragment, container, false);
        this.progressBar = (ProgressBar)view.findViewById(R.id.kiosk_content_progress_bar);
        // The bar stays visible until loadContent has built the adapter.
        this.setProgressVisible(true);
        this.recyclerView = (RecyclerView)view.findViewById(R.id.kiosk_content_recycler_view);
        this.recyclerView.setHasFixedSize(true);
        int spanCount = Application.getAppResources().getInteger(R.integer.kiosk_content_span_count);
        // Orientation 1 is StaggeredGridLayoutManager.VERTICAL, and the column count comes from a
        // resource.
        this.layoutManager = new StaggeredGridLayoutManager(spanCount, 1);
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.attachScrollListener();
        // Runs after the layout manager is set, because with no provisional populateAdapter
        // attaches the adapter straight away.
        this.loadContent();
        return view;
    }

    protected void loadContent() {
        if(this.provisional != null) {
            // Both tasks must finish before the adapter is built
            final AtomicInteger pending = new AtomicInteger(2);
            // Raw lists shared by both callbacks; each task fills its own list.
            final List teasers = new ArrayList();
            final List related = new ArrayList();
            (new GetTeaserContent(this.provisional.getCustomer(), this.provisional.getCatalog()) {
                @Override
                protected void onPostExecute(List<Teaser> result) {
                    super.onPostExecute(result);
                    teasers.addAll(result);
                    if(pending.decrementAndGet() == 0) {
                        KioskContentFragment.this.populateAdapter(teasers, related);
                        KioskContentFragment.this.setProgressVisible(false);
                    }

                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            (new GetRelatedPublications(this.provisional) {
                @Override
                protected void onPostExecute(List<Provisional> result) {
                    super.onPostExecute(result);
                    related.addAll(result);
                    if(pending.decrementAndGet() == 0) {
                        KioskContentFragment.this.populateAdapter(teasers, related);
                        KioskContentFragment.this.setProgressVisible(false);
                    }

                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            // With no provisional there is nothing to fetch, so the adapter is built at once with
            // null teaser and related lists.
            this.populateAdapter(null, null);
            this.setProgressVisible(false);
        }

    }

    private void populateAdapter(List<Teaser> teasers, List<Provisional> related) {
        this.adapter = this.createAdapter(teasers, related);
        // createAdapter returns null once the fragment has no activity; the grid then stays empty
        // and the menu flag is left untouched.
        if(this.adapter != null) {
            // The filter menu appears only when there is more than one category and the resource
            // flag allows it.
            this.setHasOptionsMenu(this.adapter.getCategories().size() > 1 && Application.getAppResources().getBoolean(R.bool.show_article_category_filter));
            // Reapplies the stored filter, for example after a restore with "101" the RSS filter
            // is set again.
            if(this.selectedCategory.equals(Integer.toString(100))) {
                this.adapter.setCategoryFilter(null);
            } else if(this.selectedCategory.equals(Integer.toString(101))) {
                this.adapter.setRssFilter();
            } else {
                this.adapter.setCategoryFilter(this.selectedCategory);
            }

            this.recyclerView.setAdapter(this.adapter);
        }

    }

    @SuppressWarnings("unchecked")
    protected KioskContentAdapter createAdapter(List<Teaser> teasers, List<Provisional> related) {
        BaseActivity activity = (BaseActivity)this.getActivity();
        if(activity != null) {
            try {
                Class<? extends KioskContentAdapter> cls = (Class<? extends KioskContentAdapter>) Class.forName(this.adapterClassName);
                Class[] parTypes = new Class[]{BaseActivity.class, Provisional.class, List.class, List.class, List.class, Boolean.TYPE, Provisional.class, List.class};
                Constructor constructor = cls.getConstructor(parTypes);
                // Values must keep the same order as parTypes, or newInstance fails with an
                // argument mismatch.
                Object[] parValues = new Object[]{activity, this.provisional, teasers, this.youtubeItems, this.rssItems, Boolean.valueOf(this.isFirstKioskTab), this.demoProvisional, related};
                return (KioskContentAdapter)constructor.newInstance(parValues);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException("Class not found: " + this.adapterClassName, e);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException("Constructor arguments does not match in " + this.adapterClassName, e);
            } catch (IllegalAccessException e) {
                L.error(TAG, e.getMessage(), e);
                throw new RuntimeException(e);
            } catch (java.lang.InstantiationException e) {
                L.error(TAG, e.getMessage(), e);
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                L.error(TAG, e.getMessage(), e);
                throw new RuntimeException(e);
            }
        } else {
            return null;
        }
    }

    private void attachScrollListener() {
        if(this.recyclerView != null) {
            this.recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // Passing null makes the layout manager allocate an array with one
                    // first-visible position per span.
                    int[] firstItemPositionArray = KioskContentFragment.this.layoutManager.findFirstVisibleItemPositions((int[]) null);
                    int scroll;
                    // Once the first item is scrolled away, report the maximum offset
                    if(firstItemPositionArray.length > 0 && firstItemPositionArray[0] > 0) {
                        scroll = Integer.MAX_VALUE;
                    } else {
                        // While the first span still shows item 0, the real pixel offset is
                        // reported.
                        scroll = KioskContentFragment.this.recyclerView.computeVerticalScrollOffset();
                    }

                    // position tells the listener which tab scrolled; dy is passed through
                    // unchanged.
                    KioskContentFragment.this.scrollListener.onScrolled(KioskContentFragment.this.position, scroll, dy);
                }
            });
        }

    }

    public void scrollToTop() {
        if(this.recyclerView != null) {
            if(this.isAdded()) {
                L.debug(TAG, "Fragment " + this.title + " scrolling to top");
                // Stopping first keeps a running fling from moving the list again after the jump.
                this.recyclerView.stopScroll();
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(0);
                }

                // The jump is posted again 100 ms later on the view's queue, and the layout
                // manager is re-checked when it runs.
                this.recyclerView.postDelayed(new Runnable() {
                    public void run() {
                        if(KioskContentFragment.this.layoutManager != null) {
                            KioskContentFragment.this.layoutManager.scrollToPosition(0);
                        }

                    }
                }, 100L);
            } else {
                L.error(TAG, "Fragment " + this.title + " is not added");
            }
        }

    }

    @Override
    public void onContentSelected() {
        this.scrollToTop();
        this.notifyKioskActivity();
    }

    protected void notifyKioskActivity() {
        if(this.loadCoverOnTabSelection && this.provisional != null) {
            String imageUrl = this.provisional.getVersionedImageUrl();
            FragmentActivity activity = this.getActivity();
            if(activity != null && activity instanceof KioskActivity) {
                ((KioskActivity)activity).loadTopPhoto(imageUrl);
            }
        }

    }

    @Override
    public void onAdjacentContentSelected() {
        this.scrollToTop();
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public Provisional getProvisional() {
        return this.provisional;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", this.title);
        outState.putString("selected_category", this.selectedCategory);
    }

    @Override
    public void reload() {
        if(this.recyclerView != null) {
            KioskContentAdapter kioskContentAdapter = (KioskContentAdapter)this.recyclerView.getAdapter();
            if(kioskContentAdapter != null) {
                kioskContentAdapter.updateArticleTeasers();
            }
        }

    }

    @Override
    public void onContentReady() {
        if(this.recyclerView != null) {
            KioskContentAdapter kioskContentAdapter = (KioskContentAdapter)this.recyclerView.getAdapter();
            if(kioskContentAdapter != null) {
                kioskContentAdapter.updateRssTeasers();
            }
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is inflated and filled only when it has no visible items yet, so existing items
        // are left as they are.
        if(!menu.hasVisibleItems()) {
            inflater.inflate(R.menu.kiosk_menu, menu);
            MenuItem filterMenuItem = menu.findItem(R.id.menu_filter);
            SubMenu filterMenu = filterMenuItem.getSubMenu();
            // Item id 100 matches the "100" value of selectedCategory, which is how the check mark
            // and the selection line up.
            MenuItem showAll = filterMenu.add(1, 100, 0, Application.getAppResources().getString(R.string.all));
            if(this.selectedCategory.equals(Integer.toString(100))) {
                showAll.setChecked(true);
            }

            // The RSS option is offered only when the arguments supplied RSS items.
            if(this.rssItems != null && this.rssItems.size() > 0) {
                MenuItem showRss = filterMenu.add(1, 101, 0, Application.getAppResources().getString(R.string.rss));
                if(this.selectedCategory.equals(Integer.toString(101))) {
                    showRss.setChecked(true);
                }
            }

            Iterator iterator = this.adapter.getCategories().iterator();

            while(iterator.hasNext()) {
                String category = (String)iterator.next();
                // Every category item has id 0, so onOptionsItemSelected tells them apart by
                // title.
                MenuItem menuItem = filterMenu.add(1, 0, 0, category);
                if(this.selectedCategory.equals(category)) {
                    menuItem.setChecked(true);
                }
            }

            // One exclusive checkable group, so checking an item unchecks the others.
            filterMenu.setGroupCheckable(1, true, true);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only filter items carry group 1; the ids 100, 101 and 0 set in onCreateOptionsMenu pick
        // the branch.
        if(item.getGroupId() == 1) {
            item.setChecked(true);
            if(item.getItemId() == 100) {
                this.selectedCategory = Integer.toString(100);
                this.adapter.setCategoryFilter(null);
            } else if(item.getItemId() == 101) {
                this.selectedCategory = Integer.toString(101);
                this.adapter.setRssFilter();
            } else {
                // The menu title is used as the category name and is saved as selectedCategory.
                this.selectedCategory = item.getTitle().toString();
                this.adapter.setCategoryFilter(this.selectedCategory);
            }

            return true;
        } else {
            // Items outside the filter group are left for other handlers.
            return false;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host activity must implement OnScrolledListener, otherwise attachment fails with
            // a clearer message.
            this.scrollListener = (KioskFragment.OnScrolledListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnScrolledListener");
        }
    }
}
