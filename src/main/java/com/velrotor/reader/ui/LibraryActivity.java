/*
 * Shows the library screen by loading fully downloaded catalogs from the database on a background
 * thread, then placing a LibraryFragment that lists them and swapping in a LibrarySearchFragment
 * while a search is open. The screen's mode is a StateOfLibrary value kept in the view model.
 * onStateChanged is the only method here that writes it, and it also updates the fragment's
 * selection mode and the delete toolbar, so back presses, toolbar buttons and adapter callbacks
 * all route through it. Query text of three or more characters starts a background article search,
 * whose results fill the view model's article list before the search fragment is told to refresh.
 * Deleting and opening catalogs also run as AsyncTasks, and their post-execute steps return early
 * once the activity is finishing or destroyed.
 */
package com.velrotor.reader.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Image;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.ui.fragment.LibraryFragment;
import com.velrotor.reader.ui.fragment.LibrarySearchFragment;
import com.velrotor.reader.ui.librarycontent.LibraryItemAdapter;
import com.velrotor.reader.ui.librarycontent.LibraryViewModel;
import com.velrotor.reader.ui.librarycontent.TopStoryCoverData;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.android.ResourcesUtilities;
import com.velrotor.reader.utilities.notification.NotificationHelperKt;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to the fragment back stack so the toolbar's navigation icon follows it. Implements the
 * adapter callback interface so the list can report mode changes, cleared selections, removed
 * catalogs and cover or catalog clicks.
 */
public class LibraryActivity extends BaseActivity implements FragmentManager.OnBackStackChangedListener, LibraryItemAdapter.LibraryCallBackInterface {

    private static final String logTag = LibraryActivity.class.getSimpleName();

    /**
     * Selection clause handed to getCatalogs so only rows whose partialcontent column holds the
     * Full enum name are listed; it reads partialcontent = 'Full'.
     */
    private static final String fullContentFilter = String.format("%s = '%s'", "partialcontent",
            AbstractCatalogData.PartialContent.Full.name());

    /**
     * DELETING and LOCKED_DELETING both turn on selection mode and show the delete toolbar. They
     * differ only in onSelectionCleared, which leaves DELETING but not LOCKED_DELETING.
     */
    public enum StateOfLibrary {
        NORMAL, SEARCHING, DELETING, LOCKED_DELETING
    };

    /**
     * Value of the auto_delete preference as last seen; onResume compares it with the stored
     * preference to decide whether the list must be refreshed.
     */
    private String autoDeletePreference = ReaderPreferenceUtilities.getStringOrDefault("auto_delete",
            Application.getAppResources().getString(R.string.auto_delete_default_value));

    /**
     * Tag under which the search fragment is added and pushed on the back stack, and under which
     * initLibraryFragment looks it up again after recreation.
     */
    private final String searchFragmentTag = "com.velrotor.areader.SEARCH_FRAGMENT_TAG";

    /**
     * Tag of the library fragment; finding a fragment under it tells initLibraryFragment that the
     * activity is being recreated rather than started fresh.
     */
    private final String libraryFragmentTag = "com.velrotor.areader.LIBRARY_FRAGMENT_TAG";

    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    private ProgressBar progressBar;
    private Toolbar deleteToolbar;

    private SearchView searchView;

    private LibraryFragment libraryFragment;
    private LibrarySearchFragment searchFragment;
    /**
     * Most recent search; each qualifying query change replaces it, cancelling the previous one
     * with interruption if it is still pending or running.
     */
    private AsyncTask<Void, Void, ArrayList<Article>> searchTask;
    /**
     * Cancelled before a new load starts and in onDestroy; a cancelled task skips onPostExecute,
     * so a superseded load never installs its fragment.
     */
    private AsyncTask<Void, Void, Void> loadTask;

    /**
     * Query of the last finished search, kept until the search box loses focus so it is tracked
     * once with its result count and then cleared.
     */
    private String lastSearchQuery;

    private LibraryViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library);
        // Zero animation resources turn off the transition into this screen; onBackPressed does
        // the same when leaving.
        overridePendingTransition(0, 0);
        progressBar = (ProgressBar)findViewById(R.id.library_progress_bar);
        SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView)findViewById(R.id.search_button_library);
        // Binds the search box to this activity's searchable configuration from the SearchManager.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        toolbar = getToolbar();
        deleteToolbar = (Toolbar)findViewById(R.id.toolbar_library_delete);
        ImageButton doneDeletingButton = (ImageButton)findViewById(R.id.library_done_with_edit);
        ImageButton deleteButton = (ImageButton)findViewById(R.id.library_delete_icon);

        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);

        setToolbarTitle(ResourcesUtilities.getString(R.string.library));
        doneDeletingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onStateChanged(StateOfLibrary.NORMAL);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows progress and disables the delete button before the fragment's selection is
                // cancelled. onCatalogsRemoved hides the progress bar again and calls
                // onDeleteFinished to re-enable the button.
                setProgressVisible(true);
                onDeleteStarted();
                libraryFragment.cancelSelection();
            }
        });

        // The view model outlives configuration changes and must exist before initLibraryFragment,
        // which reads the saved query, state and loading flag from it.
        viewModel = ViewModelProviders.of(this).get(LibraryViewModel.class);
        initLibraryFragment();

        getSupportFragmentManager().addOnBackStackChangedListener(this);
        setupSearchView();

        // The info message extra is shown once in a dialog and then removed, so later reads of
        // this activity's intent no longer carry it.
        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("com.velrotor.areader.info.message.to.display.in.kiosk")) {
                showInfoMessage(getIntent().getStringExtra("com.velrotor.areader.info.message.to.display.in.kiosk"));
                getIntent().removeExtra("com.velrotor.areader.info.message.to.display.in.kiosk");
            }
        }

        // A download service is started on every creation of this screen.
        new DownloadManager().startDownloadService();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The back-stack listener fires only on changes, so the navigation icon is set here once
        // to match a back stack restored after recreation.
        onBackStackChanged();
    }

    /**
     * Resets the view model's loading flag to false, then sets it to true at the first catalog
     * that has articles and stops. For catalogs A (no articles), B (has articles) and C, the flag
     * ends true and C is never queried; an empty list leaves it false. It is called from
     * background threads in loadCatalogs and onCatalogsRemoved.
     */
    private void checkCatalogsForArticles(final List<Catalog> catalogs) {
        viewModel.setLoading(false);
        for (Catalog catalog : catalogs) {
            if (DatabaseHelper.getInstance().hasArticles(catalog, null)) {
                viewModel.setLoading(true);
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        TrackingUtilities.getInstance().trackQuery("Library");

        final String currentPreference = ReaderPreferenceUtilities.getStringOrDefault("auto_delete",
                resources.getString(R.string.auto_delete_default_value));

        // While the first load is still running, libraryFragment is null and the stored value is
        // left unchanged, so the changed preference still triggers a refresh on a later resume.
        if (!autoDeletePreference.equals(currentPreference) && libraryFragment != null) {
            libraryFragment.refreshItems();
            autoDeletePreference = ReaderPreferenceUtilities.getStringOrDefault("auto_delete",
                    resources.getString(R.string.auto_delete_default_value));
        }
    }

    @Override
    public void setProgressVisible(final boolean isProgressVisible) {
        // GONE rather than INVISIBLE, so the hidden bar takes no layout space.
        progressBar.setVisibility(isProgressVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * An existing tagged fragment means the view model still holds the catalogs, so the view is
     * rebuilt from it without a reload. A non-null saved query means search was open: the search
     * fragment is looked up, the search box expanded and refilled without submitting, and the
     * title hidden.
     */
    private void initLibraryFragment() {
        libraryFragment = (LibraryFragment)getSupportFragmentManager().findFragmentByTag(libraryFragmentTag);
        if (libraryFragment != null) {
            if (viewModel.getSearchQuery() != null) {
                searchFragment = (LibrarySearchFragment)getSupportFragmentManager().findFragmentByTag(searchFragmentTag);
                searchView.onActionViewExpanded();
                searchView.setQuery(viewModel.getSearchQuery(), false);
                onStateChanged(StateOfLibrary.SEARCHING);
                setToolbarTitle("");
            }
            // After the SEARCHING branch the view model already holds SEARCHING, so this
            // re-applies it. Otherwise it re-applies the stored mode; for example, DELETING brings
            // back selection mode and the delete toolbar.
            onStateChanged(viewModel.getState());
            // The search box is shown only while the view model's loading flag is true.
            searchView.setVisibility(viewModel.isLoading() ? View.VISIBLE : View.GONE);
            setProgressVisible(false);
        } else {
            loadCatalogs();
        }
    }

    /**
     * Cancels any earlier load without interruption and starts a new one. Its background step
     * refills the catalog list newest first by published date. When top stories are enabled, it
     * rebuilds the cover map keyed by catalog id from each catalog's top article that has at least
     * one image and a non-empty highlighted title, using the first image. Every cover added sets
     * the loading flag.
     */
    private void loadCatalogs() {
        if (loadTask != null) {
            loadTask.cancel(false);
        }
        loadTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
                viewModel.getCatalogs().clear();
                viewModel.getCatalogs().addAll(databaseHelper.getCatalogs(null, "published DESC", fullContentFilter));
                if (Application.isTopStoriesEnabled()) {
                    viewModel.getTopStoryCovers().clear();
                    for (Catalog catalog : viewModel.getCatalogs()) {
                        Article article = DatabaseHelper.getInstance().getTopArticle(catalog);
                        if (article != null && article.getImages().size() > 0 && !TextUtils.isEmpty(article.getHighlightedTitle())) {
                            viewModel.getTopStoryCovers().put(catalog.getCatalogId(), new TopStoryCoverData(article.getCustomer(), article.getCatalogId(), article.getArticleRef(), article.getHighlightedTitle(), (Image) article.getImages().get(
                                    0)));
                            viewModel.setLoading(true);
                        }
                    }
                }
                // The per-catalog article check runs only while the flag is still false, so a
                // cover added above skips it.
                if (!viewModel.isLoading()) {
                    checkCatalogsForArticles(viewModel.getCatalogs());
                }
                return null;
            }

            @Override
            protected void onPostExecute(final Void aVoid) {
                // Skipped if this load was superseded or the activity is finishing, so no fragment
                // transaction is committed for a dying screen.
                if (!isCancelled() && !isFinishing()) {
                    libraryFragment = LibraryFragment.newInstance();
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.library_fragment_placeholder, libraryFragment, libraryFragmentTag);
                    transaction.commit();
                    searchView.setVisibility(viewModel.isLoading() ? View.VISIBLE : View.GONE);
                    setProgressVisible(false);
                }
            }
        };
        // Runs on the thread pool instead of AsyncTask's default serial executor, so it does not
        // queue behind other tasks.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onDestroy() {
        if (loadTask != null) {
            // Cancelling without interruption still stops onPostExecute from running after the
            // activity is gone.
            loadTask.cancel(false);
        }
        super.onDestroy();
    }

    public void showInfoMessage(final String messageToDisplayInKiosk) {
        // Cancelable, so the back key dismisses it as well as the OK button.
        new AlertDialog.Builder(this)
                .setTitle(resources.getString(R.string.info))
                .setMessage(messageToDisplayInKiosk)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void setupSearchView() {

        // Hides the title so the search box fills the toolbar. Marks search as active with an
        // empty, non-null query, reuses or creates the search fragment, and pushes it on the back
        // stack, which turns the navigation icon into an up arrow.
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                setToolbarTitle("");
                searchView.setQueryHint(ResourcesUtilities.getString(R.string.search_in_library));
                viewModel.setSearchQuery("");
                if (searchFragment == null) {
                    searchFragment = LibrarySearchFragment.newInstance();
                }
                getSupportFragmentManager().beginTransaction().replace(R.id.library_fragment_placeholder, searchFragment, searchFragmentTag).addToBackStack(searchFragmentTag)
                        .commit();
                onStateChanged(StateOfLibrary.SEARCHING);
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {

            @Override
            public boolean onClose() {
                // Returning true consumes the close event, so the SearchView does not clear and
                // collapse itself; leaving search goes through exitSearch instead.
                viewModel.setSearchQuery("");
                return true;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(final String query) {
                // Search already runs as the text changes, so submit only drops focus, hiding the
                // keyboard and triggering the focus listener's tracking.
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(final String query) {
                boolean handled = true;
                // The query is stored only while a search fragment exists, so text set before
                // search is opened does not mark search as active.
                if (searchFragment != null) {
                    viewModel.setSearchQuery(query);
                }
                // Three characters start a search; for example, "ab" only clears results while
                // searching, and "abc" launches a task. The shorter case returns false, meaning
                // not handled.
                if (query.length() >= 3) {
                    setProgressVisible(true);
                    if (searchTask != null && (searchTask.getStatus() == AsyncTask.Status.RUNNING || searchTask.getStatus() == AsyncTask.Status.PENDING)) {
                        searchTask.cancel(true);
                    }
                    searchTask = new AsyncTask<Void, Void, ArrayList<Article>>() {

                        @Override
                        protected ArrayList<Article> doInBackground(final Void... params) {
                            // Returns an empty list if the library fragment is not yet in place.
                            // Otherwise it searches the view model's catalogs, passing the
                            // searchTask field as read when the background work runs.
                            return libraryFragment == null ? new ArrayList<Article>() : SearchHelper
                                    .searchArticles(viewModel.getCatalogs(), query, searchTask);
                        }

                        @Override
                        protected void onPostExecute(final ArrayList<Article> articles) {
                            // Replaces the view model's article list with the results before
                            // telling the search fragment to redraw, then records the query for
                            // tracking.
                            viewModel.getArticles().clear();
                            viewModel.getArticles().addAll(articles);
                            searchFragment.updateResults();
                            lastSearchQuery = query;
                            setProgressVisible(false);
                        }
                    };

                    searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    if (viewModel.getState() == StateOfLibrary.SEARCHING) {
                        viewModel.getArticles().clear();
                        searchFragment.clearSearch();
                    }
                    handled = false;
                }
                return handled;
            }
        });

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                // Fires only on focus loss and only for a completed search. It reports the query
                // with the current result count, then clears it so the same search is not reported
                // twice.
                if (!hasFocus) {
                    if (lastSearchQuery != null) {
                        TrackingUtilities.getInstance().trackAction(null, lastSearchQuery, AbstractTracker.Action.Local,
                                viewModel.getArticles().size());
                        lastSearchQuery = null;
                    }
                }
            }
        });
    }

    @Override
    public void onBackStackChanged() {
        // Shows an up arrow when any back-stack entry exists, which is while the search fragment
        // is pushed, and the drawer icon when none does.
        updateToolbarNavigation(getSupportFragmentManager().getBackStackEntryCount() > 0);
    }

    protected void updateToolbarNavigation(final boolean showUpAsBack) {
        if (showUpAsBack) {
            toolbar.setNavigationIcon(R.drawable.ic_menu_up);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Up leaves search and collapses the search box in the same step.
                    exitSearch(true);
                }
            });
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_drawer);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    drawerLayout.openDrawer(Gravity.START);
                }
            });
        }
    }

    public StateOfLibrary getLibraryState() {
        return viewModel.getState();
    }

    /**
     * Either deleting mode turns on the fragment's selection mode and slides the delete toolbar
     * in; NORMAL and SEARCHING turn selection off and slide it out. The new mode is stored last.
     */
    @Override
    public void onStateChanged(final StateOfLibrary newState) {
        if (libraryFragment != null) {
            libraryFragment.setSelectionMode(newState == StateOfLibrary.DELETING || newState == StateOfLibrary.LOCKED_DELETING);
        }

        animateDeleteToolbar(newState == StateOfLibrary.DELETING || newState == StateOfLibrary.LOCKED_DELETING);
        viewModel.setState(newState);
    }

    @Override
    public void onSelectionCleared() {
        // Only DELETING falls back to NORMAL when the selection empties; LOCKED_DELETING keeps the
        // delete toolbar up.
        if (viewModel.getState() == StateOfLibrary.DELETING) {
            onStateChanged(StateOfLibrary.NORMAL);
        }
    }

    @Override
    protected String getNavigationItemKey() {
        return "nav_drawer_item_library";
    }

    @Override
    public void onBackPressed() {

        // Back leaves search first, then either deleting mode, and only in NORMAL does it fall
        // through to the default behaviour. The transition is suppressed in every case.
        if (viewModel.getState() == StateOfLibrary.SEARCHING) {
            exitSearch(true);
        } else if (viewModel.getState() == StateOfLibrary.DELETING || viewModel.getState() == StateOfLibrary.LOCKED_DELETING) {
            onStateChanged(StateOfLibrary.NORMAL);
        } else {
            super.onBackPressed();
        }
        overridePendingTransition(0, 0);
    }

    /**
     * Sets NORMAL before clearing the text, so the empty text change that setQuery reports does
     * not clear the search fragment's results. The query is nulled after that change, so a
     * recreated activity will not reopen search. The task is cancelled and progress hidden, the
     * fragment reference is dropped so the next search creates a fresh one, and popping the back
     * stack brings back the library fragment.
     */
    private void exitSearch(boolean shouldHideKeyboard) {
        if (shouldHideKeyboard) {
            searchView.onActionViewCollapsed();
        }
        setToolbarTitle(ResourcesUtilities.getString(R.string.library));
        onStateChanged(StateOfLibrary.NORMAL);
        searchView.setQuery("", false);
        viewModel.setSearchQuery(null);
        if (searchTask != null) {
            searchTask.cancel(true);
            setProgressVisible(false);
        }
        searchFragment = null;
        getSupportFragmentManager().popBackStack();
    }

    private void setToolbarTitle(String title) {
        TextView toolbarTitle = (TextView)toolbar.findViewById(R.id.library_toolbar_title);
        toolbarTitle.setText(title);
        // An empty title, as used while searching, hides the title and stretches the search box
        // across the toolbar. Any other title makes the box wrap its content beside it.
        if (TextUtils.isEmpty(title)) {
            toolbarTitle.setVisibility(View.GONE);
            searchView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            toolbarTitle.setVisibility(View.VISIBLE);
            searchView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Slides the delete toolbar vertically over 250 ms. Showing runs from minus its height to 0
     * and makes it visible at the start; hiding runs back and makes it invisible at the end. For a
     * 56-pixel toolbar it moves from -56 to 0, or from 0 to -56. Each direction first checks the
     * current visibility, so repeating a request does not restart the animation.
     */
    public void animateDeleteToolbar(final boolean delete) {
        if (delete) {
            if (deleteToolbar.getVisibility() == View.INVISIBLE) {
                ValueAnimator translationY = ValueAnimator.ofFloat(-deleteToolbar.getHeight(), 0);
                translationY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(final ValueAnimator animation) {
                        deleteToolbar.setTranslationY((Float)animation.getAnimatedValue());
                    }
                });
                translationY.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(final Animator animation) {
                        super.onAnimationStart(animation);
                        deleteToolbar.setVisibility(View.VISIBLE);
                    }
                });
                translationY.setDuration(250);
                translationY.start();
            }
        } else {
            if (deleteToolbar.getVisibility() == View.VISIBLE) {
                ValueAnimator translationY = ValueAnimator.ofFloat(0, -deleteToolbar.getHeight());
                translationY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(final ValueAnimator animation) {
                        deleteToolbar.setTranslationY((Float)animation.getAnimatedValue());
                    }
                });
                translationY.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        super.onAnimationEnd(animation);
                        deleteToolbar.setVisibility(View.INVISIBLE);
                    }
                });
                translationY.setDuration(250);
                translationY.start();
            }
        }
    }

    @Override
    public void onCatalogsRemoved(final ArrayList<Catalog> catalogs) {
        new AsyncTask<List<Catalog>, Void, Void>() {
            @Override
            protected Void doInBackground(final List<Catalog>... params) {
                DownloadManager downloadManager = new DownloadManager();
                for (Catalog catalog : params[0]) {
                    if (downloadManager.deleteCatalog(catalog)) {
                        TrackingUtilities.getInstance().trackCatalogFlag(catalog, false);
                    } else {
                        L.error(logTag, getApplicationContext().getString(R.string.error_deleting_catalog, catalog.getTitle()));
                    }
                }

                NotificationHelperKt.removeNotification(params[0]);

                if (libraryFragment != null) {
                    checkCatalogsForArticles(viewModel.getCatalogs());
                }

                return null;
            }

            @Override
            protected void onPostExecute(final Void aVoid) {
                if (ActivityUtility.isFinishingOrDestroyed(LibraryActivity.this)) {
                    return;
                }
                setProgressVisible(false);
                // With no catalogs left, the empty state is shown and the options menu rebuilt.
                // The search box follows the recomputed loading flag, and the screen returns to
                // NORMAL with the delete button enabled again.
                if (libraryFragment != null && viewModel.getCatalogs().size() == 0) {
                    libraryFragment.setEmptyStateVisible(true);
                    invalidateOptionsMenu();
                }
                searchView.setVisibility(viewModel.isLoading() ? View.VISIBLE : View.GONE);
                onStateChanged(StateOfLibrary.NORMAL);
                onDeleteFinished();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, catalogs);
    }

    /** The delete button stays disabled while the selected catalogs are being deleted. */
    private void onDeleteStarted() {
        findViewById(R.id.library_delete_icon).setEnabled(false);
    }

    private void onDeleteFinished() {
        findViewById(R.id.library_delete_icon).setEnabled(true);
    }

    @SuppressLint("NewApi")
    @Override
    public void onCoverClick(final Catalog selectedCatalog, final ImageView cover) {
        new AsyncTask<Void, Void, Catalog>() {
            @Override
            protected Catalog doInBackground(final Void... params) {
                return DatabaseHelper.getInstance().getCatalog(selectedCatalog.getCustomer(), selectedCatalog.getCatalog());
            }

            @Override
            protected void onPostExecute(final Catalog catalog) {
                if (ActivityUtility.isFinishingOrDestroyed(LibraryActivity.this)) {
                    return;
                }
                if (catalog != null) {
                    Intent intent = new Intent(LibraryActivity.this, SpreadActivity.class);
                    intent.putExtra("com.velrotor.reader.catalog", catalog);
                    intent.putExtra("com.velrotor.reader.class_name", LibraryActivity.class.toString());
                    startActivityForResult(intent, 0);
                } else {
                    Toast.makeText(LibraryActivity.this, ResourcesUtilities.getText(R.string.unable_to_open), Toast.LENGTH_SHORT)
                            .show();
                    loadCatalogs();
                }
            }
        }.execute();
    }

    @Override
    public void onCatalogClick(Catalog selectedCatalog, final String imageUrl) {
        new AsyncTask<Void, Void, Catalog>() {
            @Override
            protected Catalog doInBackground(final Void... params) {
                return DatabaseHelper.getInstance().getCatalog(selectedCatalog.getCustomer(), selectedCatalog.getCatalog());
            }

            @Override
            protected void onPostExecute(final Catalog catalog) {
                if (ActivityUtility.isFinishingOrDestroyed(LibraryActivity.this)) {
                    return;
                }
                if (catalog != null) {
                    Intent intent = LibraryCoverImageCardHelper.createIntent(LibraryActivity.this, catalog.getCustomer(), catalog.getCatalog(), imageUrl);
                    startActivity(intent);
                } else {
                    Toast.makeText(LibraryActivity.this, ResourcesUtilities.getText(R.string.unable_to_open), Toast.LENGTH_SHORT)
                            .show();
                    loadCatalogs();
                }
            }
        }.execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dropping focus when leaving hides the keyboard and lets the focus listener report any
        // pending search.
        clearSearchFocus();
    }

    public void clearSearchFocus() {
        // Guards against a call before onCreate has found the search box.
        if (searchView != null) {
            searchView.clearFocus();
        }
    }

}
