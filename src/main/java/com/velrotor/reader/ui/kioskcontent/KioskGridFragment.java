/*
 * Shows a grid of publication issues (Provisional objects) in a RecyclerView, filled from saved
 * state, from fragment arguments or by a background fetch for the configured titles, and
 * optionally browsable as a dated archive. When the archive is on, a dates task supplies the
 * earliest available date, which together with the latest date taken in onCreate bounds the
 * endless-scroll listener and the date or year picker behind the floating button. Picking a date
 * replaces the grid with issues fetched from that date, scrolls to the first issue published on or
 * after it, and may show a snackbar when the exact day was not found. Every list arriving from any
 * path is filtered by the excluded issues and spliced into the one shared provisionals list, which
 * the adapter and scroll listener both read. Visibility hints and tab selection drive the button,
 * the scroll reset and the top photo on the hosting activity.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velrotor.reader.Application;
import com.velrotor.reader.ArchiveSearchActivity;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.RelatedKt;
import com.velrotor.reader.ui.KioskActivity;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.android.ResourcesUtilities;
import com.velrotor.reader.view.EndlessScrollListener;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class KioskGridFragment extends Fragment implements KioskFragment, NotifyKioskContent {

    private static final String TAG = KioskGridFragment.class.getSimpleName();

    /**
     * Bundle key under which onSaveInstanceState stores the current list and onCreate reads it
     * back, so a recreated fragment keeps pages added by scrolling or date picks.
     */
    private final String listStateKey = "com.velrotor.reader.list_of_provisionals_in_archive_kiosk_fragment";

    protected RecyclerView recyclerView;

    protected KioskGridAdapter adapter;

    protected KioskFragment.OnScrolledListener scrollListener;

    protected GridLayoutManager layoutManager;

    protected BaseActivity activity;

    private Resources resources;

    private EndlessScrollListener endlessScrollListener;

    protected String[] titles;

    /**
     * The single list the grid shows; the adapter, the endless scroll listener and addProvisionals
     * all work on this instance, so once views exist it is cleared and refilled in place rather
     * than reassigned.
     */
    protected ArrayList<Provisional> provisionals = new ArrayList<Provisional>();

    /**
     * Filtered out of every incoming list through removeAll, so matching depends on Provisional
     * equality; null when the argument is absent, hence the null checks before each use.
     */
    protected ArrayList<Provisional> excludedProvisionals = new ArrayList<Provisional>();

    /**
     * Handed to the adapter; only read from the arguments while the demo catalog has not yet been
     * downloaded.
     */
    protected Provisional demoProvisional;

    private FloatingActionButton archiveFab;

    /**
     * Kept so loadDates starts a new range lookup only when none exists or the previous one has
     * finished.
     */
    private ArchiveSearchActivity.GetDatesFromTitles datesTask;

    /**
     * Lower archive bound, set only by the dates task; the picker button's click handlers are
     * attached after it is set.
     */
    private Date earliestDate;

    /**
     * Upper archive bound: the current moment, or hour 23 of the first issue's publish day when
     * that date parses.
     */
    private Date latestDate;

    /**
     * Working calendar in the Copenhagen time zone; the pickers write the chosen day here and
     * loadProvisionalsForDate copies it before fetching.
     */
    private Calendar calendar;

    protected ProgressBar progressBar;

    private View emptyStateView;

    /**
     * Two columns on tablets or in landscape, otherwise one; items of view type 2 span all of
     * them.
     */
    protected int gridSpanCount = (Screen.isTablet() || Screen.isLandscape()) ? 2 : 1;

    protected boolean sectionsUnderCover;

    protected int initialPosition;

    protected boolean archiveEnabled;

    private boolean loadCoverOnTabSelection;

    private boolean showRelated;

    protected boolean isVisibleToUser;

    private boolean toolbarTopPadding;

    private boolean showNotFoundMessage;

    /**
     * Page size of the first fetch; defaults to 4 on tablets and 2 elsewhere.
     */
    private int initialProvisionalCount;

    /**
     * Days findDateIndex has stepped forward in the current search; reset to 0 before each search
     * in showProvisionals.
     */
    private int searchedDays = 0;

    /**
     * Default tab title from resources, replaceable through setTitle.
     */
    private String title = Application.getAppResources().getString(R.string.archive_title);

    public KioskGridFragment() {
        // onCreate replaces this calendar with one set to the Copenhagen time zone.
        this.calendar = Calendar.getInstance();
    }

    /**
     * Arguments carry all configuration; onCreate reads them, so a fragment built without
     * arguments fails there.
     */
    public static KioskGridFragment newInstance(Bundle args) {
        KioskGridFragment fragment = new KioskGridFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must be a BaseActivity, otherwise the cast throws.
        activity = (BaseActivity) getActivity();
        resources = Application.getAppResources();
        calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));

        // -1 when no position is given; passed with every scroll report so the host can tell which
        // page scrolled.
        initialPosition = getArguments().getInt("extra_position", -1);

        if (getArguments().containsKey("com.velrotor.areader.titles_in_grid_kiosk_fragment")) {
            titles = getArguments().getStringArray("com.velrotor.areader.titles_in_grid_kiosk_fragment");
        }

        // Falls back to the app-wide archive resource flag when the argument is missing.
        archiveEnabled = getArguments().getBoolean("com.velrotor.areader.enable_archive", resources.getBoolean(R.bool.archive));

        loadCoverOnTabSelection = getArguments().getBoolean("extra_load_cover_image_on_tab_selection", false);

        sectionsUnderCover = getArguments().getBoolean("com.velrotor.areader.sections_under_cover_card", false);

        showRelated = getArguments().getBoolean("com.velrotor.areader.show_related", false);

        initialProvisionalCount = getArguments().getInt("com.velrotor.areader.initial_provisional_count", Screen.isTablet() ? 4 : 2);

        excludedProvisionals = (ArrayList<Provisional>) getArguments().getSerializable("com.velrotor.reader.archive_kiosk_fragment_exclude_provisionals");

        toolbarTopPadding = getArguments().getBoolean("com.velrotor.areader.toolbar_top_padding", false);

        boolean demoCatalogDownloaded = ReaderPreferenceUtilities.getBoolean("has_demo_catalog_been_downloaded");

        if (!demoCatalogDownloaded) {
            demoProvisional = (Provisional) getArguments().getSerializable("com.velrotor.areader.kiosk_demo_provisional");
        }

        // First check if we have any saved provisionals, else grab the ones sent by argument
        if (savedInstanceState != null) {
            // A saved list wins over the argument list; it was filtered before it was saved, so no
            // exclusion pass is needed here.
            provisionals = (ArrayList<Provisional>) savedInstanceState.getSerializable(listStateKey);
        } else {
            if (getArguments().containsKey("com.velrotor.reader.archive_kiosk_fragment_provisional_list")) {
                ArrayList<Provisional> list = (ArrayList<Provisional>) getArguments().getSerializable("com.velrotor.reader.archive_kiosk_fragment_provisional_list");

                if (list != null) {
                    if (excludedProvisionals != null) {
                        list.removeAll(excludedProvisionals);
                    }

                    provisionals.addAll(list);
                }
            }
        }

        if (archiveEnabled) {
            // Start with the current moment; replaced below by the first issue's date when there
            // is one.
            latestDate = calendar.getTime();

            if (provisionals.size() > 0) {
                SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                inputDateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));

                try {
                    // The yyyy-MM-dd publish date of the first entry parses to midnight of that
                    // day; moving it to hour 23 keeps a pick of that same day, which is set at
                    // midnight, from counting as later than latestDate.
                    latestDate = inputDateFormat.parse(provisionals.get(0).getPublished());

                    // Set the hours to the end of the day
                    latestDate.setHours(23);
                } catch (ParseException e) {
                    // On a parse failure latestDate stays at the current moment.
                    L.error(TAG, e.getMessage(), e);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        savedState.putSerializable(listStateKey, provisionals);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.kiosk_grid_fragment, container, false);

        // Must run first: every later step uses recyclerView, layoutManager or progressBar bound
        // here.
        bindViews(view);

        // If we have set up archive, use set up scroll listener as EndlessScrolling
        if (archiveEnabled) {
            // With the archive on, the endless scroll listener is built only once the date range
            // arrives; otherwise a plain scroll listener reports offsets to the host.
            loadDates();
        } else {
            setupScrollListener();
        }

        // If we have defined which titles to load (via arguments), start the load task
        if (provisionals.size() == 0 && titles != null) {
            loadProvisionals();
        } else {
            setupAdapter();
        }

        return view;
    }

    /**
     * Fetches the first page for the titles off the main thread, then rebuilds the adapter and
     * refreshes the button and top photo.
     */
    protected void loadProvisionals() {
        new AsyncTask<Void, Void, List<Provisional>>() {

            @Override
            protected void onPreExecute() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected List<Provisional> doInBackground(Void... params) {
                List<Provisional> list = null;

                try {
                    if (showRelated) {
                        list = RelatedKt.loadRelated(titles);
                    } else {
                        // Empty date with zero step and zero pages requests the newest
                        // initialProvisionalCount issues.
                        list = Provisional.fetchProvisionals(titles, "", initialProvisionalCount, 0, 0);
                    }

                } catch (IOException e) {
                    L.error(TAG, "IOException: " + e.getMessage(), e);
                    // An empty list instead of null lets onPostExecute proceed and leave the empty
                    // state showing.
                    list = new ArrayList<Provisional>();
                }

                return list;
            }

            @Override
            protected void onPostExecute(List<Provisional> list) {
                if (excludedProvisionals != null) {
                    list.removeAll(excludedProvisionals);
                }

                // Refilled in place because the endless scroll listener holds a reference to this
                // same list.
                provisionals.clear();
                provisionals.addAll(list);

                setupAdapter();

                progressBar.setVisibility(View.GONE);

                // The list may now be non-empty, so the button can appear.
                updateFab();

                if (isVisibleToUser) {
                    updateActivityTitle();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected void loadDates() {
        // Guards against running two range lookups at once when onCreateView and onContentSelected
        // both call this.
        if (datesTask == null || datesTask.getStatus() == AsyncTask.Status.FINISHED) {
            datesTask = new ArchiveSearchActivity.GetDatesFromTitles(titles) {
                @Override
                protected void onPostExecute(Pair<String, String> range) {
                    // Delegates so the range handling lives in one named method.
                    applyDateRange(range);
                }

                protected void applyDateRange(Pair<String, String> range) {
                    // The base task's own post-execute step runs before the range is applied here.
                    super.onPostExecute(range);

                    SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    inputDateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));

                    try {
                        // Only the first value of the range is used; the upper bound stays the one
                        // set in onCreate.
                        earliestDate = inputDateFormat.parse(range.first);
                    } catch (Exception e) {
                        L.warn(TAG, e.getMessage(), e);
                        // Falls back to the working calendar's time, which is the current moment
                        // unless a picker has since changed it.
                        earliestDate = calendar.getTime();
                    }

                    // Both bounds are known only now, so the endless listener and the button's
                    // click handler are set up here.
                    setupEndlessScroll();
                    updateFabAction();
                }
            };

            datesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    protected void setupAdapter() {
        // A new adapter on each call, built over the shared list.
        adapter = new KioskGridAdapter(activity, this.provisionals, this.demoProvisional, this.sectionsUnderCover, this.archiveEnabled);

        recyclerView.setAdapter(adapter);

        // View type 2 fills a whole row and every other type takes one cell; with two columns, one
        // type-2 item fills a row while two type-1 items share one.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch (adapter.getItemViewType(position)) {
                    case 2:
                        return gridSpanCount;
                    case 1:
                    default:
                        return 1;
                }
            }
        });

        if (emptyStateView != null) {
            // The empty state shows only when the list is empty at the time the adapter is built.
            emptyStateView.setVisibility(provisionals.size() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Used when the archive is off: forwards each scroll to the host with this page's position and
     * the total vertical offset.
     */
    protected void setupScrollListener() {
        RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            }

            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // Reports only once at least one child is laid out.
                if (recyclerView.getChildAt(0) != null) {
                    int totalScrollY = recyclerView.computeVerticalScrollOffset();
                    scrollListener.onScrolled(initialPosition, totalScrollY, dy);
                }
            }
        };

        if (recyclerView != null) {
            // setOnScrollListener keeps a single listener, so this and the endless listener
            // replace each other.
            recyclerView.setOnScrollListener(onScrollListener);
        }
    }

    private void updateFabAction() {
        if (archiveFab != null) {
            // A resource flag chooses between a year picker and a full date picker.
            if (resources.getBoolean(R.bool.archive_year_picker)) {
                archiveFab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showYearPicker();
                    }
                });
            } else {
                archiveFab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDatePicker();
                    }
                });
            }

            // Unlike updateFab, this also requires earliestDate, since both pickers read it.
            if (isVisibleToUser && earliestDate != null && provisionals.size() > 0) {
                archiveFab.show();
            } else {
                archiveFab.hide();
            }
        }
    }

    protected void showDatePicker() {
        DatePickerDialog dialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // DatePicker months are zero-based like Calendar's, so they pass straight through;
                // the time is set to midnight.
                calendar.set(year, month, dayOfMonth, 0, 0, 0);

                // Rejects a day outside the archive bounds with a toast and loads nothing.
                if (latestDate.getTime() < calendar.getTime().getTime() || earliestDate.getTime() > calendar.getTime().getTime()) {
                    Toast.makeText(Application.getAppContext(), R.string.unable_to_pick_date, Toast.LENGTH_LONG).show();
                    return;
                }

                loadProvisionalsForDate(true);
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        // The picker itself is also limited to the bounds; earliestDate is set before this handler
        // is attached.
        dialog.getDatePicker().setMinDate(earliestDate.getTime());
        dialog.getDatePicker().setMaxDate(latestDate.getTime());

        dialog.show();
    }

    protected void showYearPicker() {
        // The numberPicker that listen on year.
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the dialog hosts the view.
        final NumberPicker yearPicker = (NumberPicker) inflater.inflate(R.layout.archive_year_picker, null);

        final Calendar currentCalendar = Calendar.getInstance();
        currentCalendar.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));

        currentCalendar.setTime(latestDate);
        // The newest selectable year, and also the initial one, is latestDate's year.
        yearPicker.setMaxValue(currentCalendar.get(Calendar.YEAR));

        // Display the current issue year and min is the first published issue
        yearPicker.setValue(currentCalendar.get(Calendar.YEAR));

        // From here currentCalendar holds earliestDate, so the OK handler compares the pick
        // against the earliest year.
        currentCalendar.setTime(earliestDate);
        yearPicker.setMinValue(currentCalendar.get(Calendar.YEAR));

        new AlertDialog.Builder(activity)
                .setTitle(R.string.choose_a_year)
                .setView(yearPicker)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // User selected the year of the earliest issue
                        if (yearPicker.getValue() == currentCalendar.get(Calendar.YEAR)) {
                            // Starting at earliestDate rather than January 1 keeps the search from
                            // the first issue's own day; any other year starts at January 1.
                            calendar.setTime(earliestDate);
                        } else {
                            calendar.set(yearPicker.getValue(), Calendar.JANUARY, 1, 0, 0, 0);
                        }

                        // false means a later-day match produces no snackbar, since a year pick is
                        // not an exact day.
                        loadProvisionalsForDate(false);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing on cancel
                    }
                })
                .create()
                .show();
    }

    /**
     * Replaces the grid with up to six issues from the chosen day and scrolls to the first one on
     * or after that day; the flag selects whether a later-day match is reported.
     */
    private void loadProvisionalsForDate(final boolean selectedDateChosen) {
        // A copy, so the fetch and search use the day chosen at call time even if a picker changes
        // calendar meanwhile; findDateIndex also advances this copy.
        final Calendar selected = Calendar.getInstance();
        selected.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));
        selected.setTimeInMillis(calendar.getTimeInMillis());

        activity.setProgressVisible(true);

        new AsyncTask<Void, Void, ArrayList<Provisional>>() {

            @Override
            protected ArrayList<Provisional> doInBackground(Void... params) {
                ArrayList<Provisional> provisionals = null;

                try {
                    provisionals = new ArrayList<Provisional>();
                    // Requests six issues starting from the formatted day, with zero step and zero
                    // pages.
                    provisionals.addAll(Provisional.fetchProvisionals(titles, formatDate(selected), 6, 0, 0));

                } catch (IOException e) {
                    L.error(TAG, e.getMessage(), e);
                    // Null marks a failed fetch for showProvisionals.
                    provisionals = null;
                }

                return provisionals;
            }

            @Override
            protected void onPostExecute(ArrayList<Provisional> provisionals) {
                showProvisionals(provisionals);
            }

            protected void showProvisionals(ArrayList<Provisional> provisionals) {
                // A null list means the fetch threw an IOException. The grid is left untouched,
                // and only the progress indicator is hidden on that path.
                if (provisionals != null) {

                    // An empty result keeps the current grid; only a non-empty one replaces it.
                    if (provisionals.size() > 0) {
                        KioskGridFragment.this.provisionals.clear();
                    }

                    // -1 appends, which after the clear is simply the new content.
                    addProvisionals(provisionals, -1);
                    endlessScrollListener.setProvisionals(KioskGridFragment.this.provisionals);
                    adapter.notifyDataSetChanged();

                    // Resets the day counter before findDateIndex starts stepping.
                    searchedDays = 0;

                    // Steps forward a day at a time when no exact match exists, setting
                    // showNotFoundMessage.
                    int position = findDateIndex(selected);

                    if (position > -1) {
                        recyclerView.smoothScrollToPosition(position);
                    }

                    activity.setProgressVisible(false);

                    if (showNotFoundMessage) {
                        String message = null;
                        // Built from calendar, not selected, so the message names the day the user
                        // asked for, not the day the search reached.
                        String displayDate = DateHelper.formatYYYYMMDD(formatDate(calendar), resources.getString(R.string.archive_kiosk_date));

                        // Found on a later day: only a date-picker pick names both days; with no
                        // match at all a not-found message is shown for either picker.
                        if (position >= 0 && position < KioskGridFragment.this.provisionals.size()) {
                            if (selectedDateChosen) {
                                String displayRespondDate = DateHelper.formatYYYYMMDD(KioskGridFragment.this.provisionals.get(position).getPublished(), resources.getString(R.string.archive_kiosk_date));
                                message = resources.getString(R.string.selected_provisional_not_found, displayDate, displayRespondDate);
                            }
                        } else {
                            message = resources.getString(R.string.publication_not_found, displayDate);
                        }

                        View view = KioskGridFragment.this.getView();

                        if (message != null && view != null) {
                            Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
                        }

                        // Cleared so the next search starts without a pending message.
                        showNotFoundMessage = false;
                    }
                } else {
                    activity.setProgressVisible(false);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Linear search for an issue whose publish string equals the formatted day; on a miss with a
     * non-empty list it moves the day forward and recurses. searchedDays passes the check at 0
     * through 365, so up to 366 extra days are tried. Example: no issue on the picked day but one
     * at index 2 the next day: the first pass gives -1, the counter becomes 1, the flag is set,
     * the day advances, and the second pass returns 2.
     */
    private int findDateIndex(Calendar calendar) {
        int index = -1;

        for (int position = 0; position < provisionals.size(); position++) {
            if (provisionals.get(position).getPublished().equals(formatDate(calendar))) {
                index = position;
                break;
            }
        }

        if (index == -1 && searchedDays <= 365 && provisionals.size() > 0) {
            searchedDays += 1;
            showNotFoundMessage = true;
            calendar.add(Calendar.DATE, 1);
            index = findDateIndex(calendar);
        }

        return index;
    }

    /**
     * yyyy-MM-dd in the Copenhagen zone, the same form as the publish strings compared in
     * findDateIndex.
     */
    private String formatDate(Calendar date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));
        return dateFormat.format(date.getTime());
    }

    protected void bindViews(final View view) {
        layoutManager = new GridLayoutManager(Application.getAppContext(), gridSpanCount);
        recyclerView = (RecyclerView) view.findViewById(R.id.archive_recycler_view);
        archiveFab = (FloatingActionButton) view.findViewById(R.id.archive_fab);

        // On a first view creation earliestDate is still null, so the button starts hidden until
        // the dates task has run.
        if (archiveEnabled && earliestDate != null) {
            archiveFab.setVisibility(View.VISIBLE);
        } else {
            archiveFab.setVisibility(View.GONE);
        }

        bindEmptyState(view);

        progressBar = (ProgressBar) view.findViewById(R.id.progress);

        recyclerView.setLayoutManager(layoutManager);
        // Keeps the side and bottom padding and replaces only the top.
        recyclerView.setPadding(recyclerView.getPaddingLeft(), topPadding(), recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());
    }

    /**
     * Pushes the empty-state view down by the display height divided by a resource divisor: with a
     * 1920 px display and a divisor of 3 the top padding is 640 px.
     */
    protected void bindEmptyState(View view) {
        emptyStateView = view.findViewById(R.id.kiosk_empty_state_layout);

        Point point = new Point();
        FragmentActivity currentActivity = this.getActivity();

        // Skipped while not attached to an activity, leaving the padding unchanged.
        if (currentActivity != null) {
            currentActivity.getWindowManager().getDefaultDisplay().getSize(point);
            int heightDivider = resources.getInteger(R.integer.top_photo_height_divider);
            emptyStateView.setPadding(0, (point.y / heightDivider), 0, 0);
        }

        ((TextView) view.findViewById(R.id.no_kiosk_items_text)).setText(ResourcesUtilities.getString(R.string.no_publications));
    }

    /**
     * Toolbar height when asked for, else a fixed top margin from resources.
     */
    protected int topPadding() {
        return toolbarTopPadding ? ResourcesUtilities.getToolbarHeight() : Application.getAppResources().getDimensionPixelSize(R.dimen.top_margin_to_kiosk_content);
    }

    private void setupEndlessScroll() {
        SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        inputDateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));

        // The listener receives the bounds as yyyy-MM-dd strings.
        String fromDate = inputDateFormat.format(earliestDate);
        String toDate = inputDateFormat.format(latestDate);

        // Built over the shared list, so inserts made by addProvisionals are seen by it as well.
        endlessScrollListener = new EndlessScrollListener(layoutManager, provisionals, fromDate, toDate, initialPosition) {

            public AsyncTask<Void, Void, List<Provisional>> loadTask;
            // Page size for every scroll-driven fetch.
            private static final int PROVISIONALS_PER_PAGE = 14;

            // Paging goes through loadPublished.
            @Override
            public void loadMore() {
            }

            // Fetches one page around the given day; step is also the orientation for
            // addProvisionals, so 1 inserts at the top, -1 appends and any other value adds
            // nothing.
            @Override
            public void loadPublished(final String date, final int step, final int pagesInPublished) {
                // A new request is dropped while one is still running.
                if (!isLoading()) {
                    L.debug(TAG, "onLoadMore " + date);

                    loadTask = new AsyncTask<Void, Void, List<Provisional>>() {
                        @Override
                        protected void onPreExecute() {
                            adapter.setLoadingMore(true);
                            progressBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        protected List<Provisional> doInBackground(Void... params) {
                            List<Provisional> list = null;

                            try {
                                list = Provisional.fetchProvisionals(titles, date, PROVISIONALS_PER_PAGE, step, pagesInPublished);
                            } catch (IOException e) {
                                // The list stays null on failure, which showPage checks.
                                L.error(TAG, e.getMessage(), e);
                            }

                            return list;
                        }

                        @Override
                        protected void onPostExecute(List<Provisional> list) {
                            showPage(list);
                        }

                        protected void showPage(List<Provisional> list) {
                            // On a failed fetch the list is null, and only the loading indicators
                            // are cleared.
                            adapter.setLoadingMore(false);
                            progressBar.setVisibility(View.GONE);

                            if (list != null) {
                                addProvisionals(list, step);
                                endlessScrollListener.setProvisionals(KioskGridFragment.this.provisionals);
                            }
                        }
                    };

                    loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

            // Running means created, not finished and not cancelled.
            public boolean isLoading() {
                return loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED && !loadTask.isCancelled();
            }
        };

        // Replaces the plain scroll listener if one was set.
        recyclerView.setOnScrollListener(endlessScrollListener);
        // Scroll offsets still reach the host while paging.
        endlessScrollListener.setOnScrolledListener(scrollListener);
    }

    /**
     * Filters out excluded issues in the passed list itself, then inserts the rest at the top for
     * orientation 1 or at the bottom for -1, notifying the adapter with the exact range. Example:
     * 10 items and 3 appended with -1 give notifyItemRangeInserted(10, 3). An empty list after
     * filtering changes nothing.
     */
    public void addProvisionals(List<Provisional> list, int orientation) {
        if (excludedProvisionals != null) {
            list.removeAll(excludedProvisionals);
        }

        if (list.size() > 0) {
            int oldSize = provisionals.size();

            if (orientation == 1) {
                provisionals.addAll(0, list);

                if (adapter != null) {
                    adapter.notifyItemRangeInserted(0, list.size());
                }

                L.debug(TAG, "Provisional count inserted at the top: " + list.size());

            } else if (orientation == -1) {
                provisionals.addAll(list);

                if (adapter != null) {
                    adapter.notifyItemRangeInserted(oldSize, list.size());
                }

                L.debug(TAG, "Provisional count inserted at the bottom: " + list.size());
            }
        }

    }

    /**
     * Jumps to the top at once and again 100 ms later, so the second jump runs after work already
     * queued on the view.
     */
    public void scrollToTop() {
        if (recyclerView != null) {
            if (isAdded()) {
                L.warn(TAG, "Fragment " + title + " scrolling to top");

                recyclerView.scrollToPosition(0);
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        KioskGridFragment.this.recyclerView.scrollToPosition(0);
                    }
                }, 100);
            } else {
                L.error(TAG, "Fragment " + title + " is not added");
            }
        }
    }

    /**
     * Re-runs the range lookup when archived, guarded against a running one, or reattaches the
     * plain listener, then resets the scroll and the top photo.
     */
    @Override
    public void onContentSelected() {
        if (archiveEnabled) {
            this.loadDates();
        } else {
            this.setupScrollListener();
        }

        this.scrollToTop();
        updateActivityTitle();
    }

    /**
     * Asks a KioskActivity host to load the first issue's image as the top photo, only when cover
     * loading on tab selection is enabled and the list is non-empty.
     */
    protected void updateActivityTitle() {
        if (loadCoverOnTabSelection && provisionals != null && !provisionals.isEmpty()) {
            String imagePath = provisionals.get(0).getVersionedImageUrl();

            if (activity instanceof KioskActivity) {
                ((KioskActivity) activity).loadTopPhoto(imagePath);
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

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only raises the flag from the hint; setUserVisibleHint is what lowers it.
        if (!isVisibleToUser) {
            isVisibleToUser = this.getUserVisibleHint();
        }

        if (isVisibleToUser) {
            updateFab();
            updateActivityTitle();
        }
    }

    /**
     * May be called before views exist; updateFab checks the button for null.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        this.isVisibleToUser = isVisibleToUser;
        updateFab();

        if (this.isVisibleToUser) {
            updateActivityTitle();
        }
    }

    /**
     * Resets the button's vertical offset, then shows it only while visible with a non-empty list;
     * unlike updateFabAction, earliestDate is not required.
     */
    private void updateFab() {
        if (archiveFab != null && this.archiveEnabled) {
            archiveFab.setTranslationY(0);
            if (isVisibleToUser && provisionals.size() > 0) {
                archiveFab.show();
            } else {
                archiveFab.hide();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host must implement the scroll callback; a host that does not fails at attach
            // with a clearer message.
            scrollListener = (KioskFragment.OnScrolledListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnScrolledListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the host once detached.
        scrollListener = null;
    }
}
