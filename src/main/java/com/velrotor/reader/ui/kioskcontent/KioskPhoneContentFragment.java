/*
 * Shows one kiosk tab's content as a vertical list. The tab's Provisional, a demo Provisional, RSS
 * items and video items come from the arguments. When a Provisional is present, its teasers and
 * related publications are fetched in parallel before the list adapter is built. The adapter class
 * is named in the arguments and created by reflection, then given the stored category filter. The
 * options menu can change that filter, and it survives recreation through the saved state. Scroll
 * movement is forwarded to the host activity with this tab's position, and the host can ask the
 * list to jump to the top or to refresh its teasers.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.velrotor.reader.ui.YoutubeContentItem;
import com.velrotor.reader.utilities.L;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class KioskPhoneContentFragment extends Fragment implements IKioskContentFragment, NotifyKioskContent {
    private static final String TAG = KioskPhoneContentFragment.class.getSimpleName();
    protected Provisional provisional;
    protected Provisional demoProvisional;
    protected ArrayList<FullRSS> rssItems;
    protected ArrayList<YoutubeContentItem> youtubeItems;
    protected String title;
    /**
     * Tab index taken from the arguments, -1 when absent; it is passed unchanged to the host's
     * scroll listener.
     */
    private int position;
    // "100" selects all items, "101" the RSS items, any other value is a category name
    private String selectedCategory = Integer.toString(100);
    protected ProgressBar progressBar;
    private KioskPhoneContentAdapter adapter;
    protected RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private boolean sectionsUnderCover;
    /**
     * Fully qualified name of the adapter class to instantiate; it defaults to
     * KioskPhoneContentAdapter and must expose the constructor looked up in createAdapter.
     */
    private String adapterClassName;

    /**
     * Set in onAttach from the host context, which runs before onCreateView wires up the scroll
     * callback that uses it.
     */
    protected KioskFragment.OnScrolledListener scrollListener;
    protected boolean isFirstKioskTab = false;

    public static KioskPhoneContentFragment newInstance(Bundle bundle) {
        KioskPhoneContentFragment instance = new KioskPhoneContentFragment();
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();

        // The casts rely on the creator having stored these exact types; entries absent from the
        // bundle come back as null.
        provisional = (Provisional) arguments.getSerializable("provisional_id_content");
        demoProvisional = (Provisional) arguments.getSerializable("demo_provisional_id_content");
        rssItems = (ArrayList<FullRSS>) arguments.getSerializable("rss_items");
        youtubeItems = (ArrayList<YoutubeContentItem>) arguments.getSerializable("youtube_items");
        isFirstKioskTab = arguments.getBoolean("is_first_kiosk_tab");
        sectionsUnderCover = arguments.getBoolean("sections_under_cover_card");
        position = arguments.getInt("position", -1);
        adapterClassName = arguments.getString("extra_content_adapter_class", KioskPhoneContentAdapter.class.getName());

        // Only a recreated fragment restores title and filter; a fresh one keeps the "all" filter
        // set in the field.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title");
            selectedCategory = savedInstanceState.getString("selected_category");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        L.debug(TAG, "Called onDestroy with provisional " + provisional);
        Application.getWatcher(getActivity()).watch(this);
        // Detaches the adapter so the list no longer references it after the fragment is
        // destroyed.
        recyclerView.setAdapter(null);
    }

    public void setTitle(String title) { this.title = title; }
    public void setProgressVisible(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        L.debug(TAG, "Called onCreateView with provisional " + provisional);
        View view = inflater.inflate(R.layout.kiosk_phone_content_fragment, container, false);

        progressBar = (ProgressBar) view.findViewById(R.id.kiosk_content_progress_bar);
        setProgressVisible(true);

        recyclerView = (RecyclerView) view.findViewById(R.id.kiosk_content_recycler_view);
        recyclerView.setWillNotDraw(false);
        recyclerView.setHasFixedSize(false);

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        setupScrollListener();

        // Loading starts here rather than in onCreate because populateAdapter writes into
        // recyclerView and the progress bar, which exist only once the view is inflated.
        loadContent();

        return view;
    }

    /**
     * Both requests run on the thread pool, and each completion runs on the main thread, so the
     * shared counter starts at 2 and whichever result arrives second builds the adapter from both
     * lists. For example, if teasers arrive first the counter drops to 1 and nothing is shown;
     * when related publications arrive it reaches 0, the list appears and the spinner hides.
     * Without a Provisional nothing is fetched and the adapter gets null for both lists.
     */
    protected void loadContent() {
        if (provisional != null) {
            final AtomicInteger counter = new AtomicInteger(2);
            final List<Teaser> teasers = new ArrayList<>();
            final List<Provisional> related = new ArrayList<>();

            new GetTeaserContent(provisional.getCustomer(), provisional.getCatalog()) {
                @Override
                protected void onPostExecute(List<Teaser> teasers) {
                    // The parameter shadows the outer list; handleTeasers copies its contents into
                    // the outer one.
                    handleTeasers((List<Teaser>)teasers);
                }

                protected void handleTeasers(List<Teaser> t) {
                    super.onPostExecute(t);
                    teasers.addAll(t);
                    if (counter.decrementAndGet() == 0) {
                        populateAdapter(teasers, related);
                        setProgressVisible(false);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            new GetRelatedPublications(provisional) {
                @Override
                protected void onPostExecute(List<Provisional> related) {
                    handleRelated((List<Provisional>)related);
                }

                protected void handleRelated(List<Provisional> rel) {
                    super.onPostExecute(rel);
                    related.addAll(rel);
                    if (counter.decrementAndGet() == 0) {
                        populateAdapter(teasers, related);
                        setProgressVisible(false);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            populateAdapter(null, null);
            setProgressVisible(false);
        }
    }

    /**
     * The menu is offered only with two or more categories. The stored filter is reapplied so a
     * rebuilt adapter, for example after rotation, shows the same selection as before.
     */
    private void populateAdapter(List<Teaser> teasers, List<Provisional> relatedPublications) {
        adapter = createAdapter(teasers, relatedPublications);
        if (adapter != null) {
            List<String> categories = adapter.getCategories();
            setHasOptionsMenu(categories != null && categories.size() > 1);
            if (selectedCategory.equals(Integer.toString(100))) {
                adapter.setCategoryFilter(null);
            } else if (selectedCategory.equals(Integer.toString(101))) {
                adapter.setRssFilter();
            } else {
                adapter.setCategoryFilter(selectedCategory);
            }
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Returns null when the fragment is not attached to an activity, and populateAdapter then
     * leaves the list empty. Any reflection failure is rethrown unchecked, so a wrong class name
     * or constructor signature crashes at load time instead of showing an empty list.
     */
    protected KioskPhoneContentAdapter createAdapter(List<Teaser> teasers, List<Provisional> relatedPublications) {
        KioskPhoneContentAdapter adapter = null;
        BaseActivity activity = (BaseActivity) getActivity();

        if (activity != null) {
            try {
                Class<?> clazz = Class.forName(this.adapterClassName);
                // The lookup needs a public constructor with exactly these parameter types in this
                // order; newInstance below passes its arguments in the same order.
                Constructor<?> constructor = clazz.getConstructor(BaseActivity.class,
                        Provisional.class, List.class, List.class, List.class, boolean.class,
                        Provisional.class, List.class, boolean.class, OnListCollapsedListener.class);

                adapter = (KioskPhoneContentAdapter) constructor.newInstance(activity,
                        provisional, teasers, youtubeItems, rssItems, isFirstKioskTab,
                        demoProvisional, relatedPublications, sectionsUnderCover,
                        new OnListCollapsedListener() {
                            @Override
                            public void onCategorySelected(String category) {
                                scrollToCategory(category);
                            }
                });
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
        }

        return adapter;
    }

    private void scrollToCategory(String category) {
        // A negative result means there is no card for that category, and the list stays where it
        // is.
        int scrollToPosition = adapter.getPositionOfCategoryCard(category);
        if (scrollToPosition > -1) {
            layoutManager.scrollToPosition(scrollToPosition);
        }
    }

    private void setupScrollListener() {
        if (recyclerView != null) {
            recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // Reports only when at least one row is laid out; the offset is the list's
                    // total scroll distance, while dy is the change for this event.
                    View topRowVerticalPosition =
                            (recyclerView.getChildAt(0) == null) ? null : recyclerView.getChildAt(0);
                    if (topRowVerticalPosition != null) {
                        int verticalOffset = recyclerView.computeVerticalScrollOffset();
                        scrollListener.onScrolled(position, verticalOffset, dy);
                    }
                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {}
            });
        }
    }

    /**
     * Does nothing before the view exists, and only logs when the fragment is not added.
     */
    public void scrollToTop() {
        if (recyclerView != null) {
            if (isAdded()) {
                L.debug(TAG, "Fragment " + title + " scrolling to top");
                recyclerView.stopScroll();
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(0);
                }

                // Scroll to the top once more after a short delay
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (layoutManager != null) {
                            layoutManager.scrollToPosition(0);
                        }
                    }
                }, 100);
            } else {
                L.error(TAG, "Fragment " + title + " is not added");
            }
        }
    }

    @Override
    public void onAdjacentContentSelected() { scrollToTop(); }

    @Override
    public void onContentSelected() { scrollToTop(); }

    @Override
    public String getTitle() { return title; }

    @Override
    public Provisional getProvisional() { return provisional; }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Both values are read back in onCreate when the fragment is recreated.
        bundle.putString("title", title);
        bundle.putString("selected_category", selectedCategory);
    }

    @Override
    public void reload() {
        if (recyclerView != null) {
            KioskPhoneContentAdapter adapter = (KioskPhoneContentAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.updateArticleTeasers();
            }
        }
    }

    @Override
    public void onContentReady() {
        if (recyclerView != null) {
            KioskPhoneContentAdapter adapter = (KioskPhoneContentAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.updateRssTeasers();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        // Returns early when the menu already shows items, so the filter entries are not added a
        // second time.
        if (menu.hasVisibleItems()) {
            return;
        }

        menuInflater.inflate(R.menu.kiosk_menu, menu);
        SubMenu multiSubDisplayTypeItem = menu.findItem(R.id.menu_filter).getSubMenu();

        // Filter items share group 1: id 100 is "all", id 101 is RSS, categories use id 0
        MenuItem all = multiSubDisplayTypeItem.add(1, 100, 0, Application.getAppResources().getString(R.string.all));
        if (selectedCategory.equals(Integer.toString(100))) {
            all.setChecked(true);
        }

        // The RSS entry appears only when RSS items were passed in.
        if (rssItems != null && rssItems.size() > 0) {
            MenuItem rss = multiSubDisplayTypeItem.add(1, 101, 0, Application.getAppResources().getString(R.string.rss));
            if (selectedCategory.equals(Integer.toString(101))) {
                rss.setChecked(true);
            }
        }

        // adapter is set by now because the options menu is enabled only from populateAdapter
        // after an adapter exists. All categories share item id 0, so a selection tells them apart
        // by title.
        for (String category : adapter.getCategories()) {
            MenuItem categoryItem = multiSubDisplayTypeItem.add(1, 0, 0, category);
            if (selectedCategory.equals(category)) {
                categoryItem.setChecked(true);
            }
        }

        // Makes group 1 exclusive, so checking one filter unchecks the others.
        multiSubDisplayTypeItem.setGroupCheckable(1, true, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        if (groupId == 1) {
            item.setChecked(true);
            if (item.getItemId() == 100) {
                selectedCategory = Integer.toString(100);
                adapter.setCategoryFilter(null);
            } else if (item.getItemId() == 101) {
                selectedCategory = Integer.toString(101);
                adapter.setRssFilter();
            } else {
                selectedCategory = item.getTitle().toString();
                adapter.setCategoryFilter(selectedCategory);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnScrolledListener; otherwise attaching fails with a
        // message naming the context.
        try {
            scrollListener = (KioskFragment.OnScrolledListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnScrolledListener");
        }

    }
}
