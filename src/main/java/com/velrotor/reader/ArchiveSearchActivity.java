/*
 * Searches an archive of catalogs by free text and an optional date range, shows the hits page by
 * page in a RecyclerView, and opens a chosen hit as an article or a spread. Typing three or more
 * characters runs performSearch, which builds a URL with buildSearchUrl and starts an
 * ArchiveSearchParser. The endless scroll listener then uses nextOffset and loadedOffset to fetch
 * further pages. The calendar button shows a tooltip popup whose date fields bindDateViews wires
 * up; the earliest date is fetched once through GetDatesFromTitles. Opening a hit runs
 * openProvisional, which may ask about mobile data, then openCatalog, which authenticates or
 * downloads in the background and routes on an integer result code; code -1 goes to login, and
 * onActivityResult retries.
 */
package com.velrotor.reader;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.adapters.ArchiveSearchAdapter;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSet;
import com.velrotor.reader.model.content.search.SearchResultSet;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.Authenticate;
import com.velrotor.reader.model.network.DownloadInfo;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.ui.LoginBuyActivity;
import com.velrotor.reader.ui.ToolTip;
import com.velrotor.reader.ui.ToolTipRelativeLayout;
import com.velrotor.reader.ui.ToolTipView;
import com.velrotor.reader.ui.parser.ArchiveSearchParser;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.UserConfig;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.network.NetworksUtilityKt;
import com.velrotor.reader.utilities.network.OkHttpFactory;
import com.velrotor.reader.utilities.strings.Replace;
import com.velrotor.reader.view.EndlessScrollListenerWithItemCount;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ArchiveSearchActivity extends BaseActivity implements ToolTipView.ViewGoneCallback {
    private static final String logTag = ArchiveSearchActivity.class.getSimpleName();
    /**
     * Bundle keys shared by onSaveInstanceState and the restore branch of onCreate; each put there
     * has a matching get here under the same key.
     */
    private final String dateFromKey = "com.velrotor.areaderarchive_search_date_from";
    private final String dateToKey = "com.velrotor.areader.archive_search_date_to";
    private final String minDateForCustomerKey = "com.velrotor.areader.archive_search_min_date_for_customer";
    private final String resultsKey = "com.velrotor.areader.archive_search_results";
    private final String popupVisibleKey = "com.velrotor.areader.archive_popup_visible";
    private final String amountOfItemsTotalKey = "com.velrotor.areader.archive_amount_of_items_total";
    private final String queryKey = "com.velrotor.areader.archive_search_query";
    private final String minCalendarDateKey = "com.velrotor.areader.min_calender_date";
    private final String nextOffsetKey = "com.velrotor.areader.archive_search_next_offset";

    /**
     * True while the date popup is open. The calendar button sets it, and onViewGone and the back
     * button clear it. It is saved so that a restored activity reopens the popup by clicking the
     * button.
     */
    private Boolean popupVisible = false;

    /**
     * Current instant, used as the latest day the to-date picker allows; it is refreshed each time
     * the popup binds its views.
     */
    private long nowMillis;
    /**
     * Current search text. It changes only when the typed text reaches three characters or when a
     * search intent arrives, so shorter edits leave the last query in place.
     */
    private String query = "";
    /**
     * Total hit count reported by the first page of the latest successful search; it is saved only
     * when positive.
     */
    private int totalItems = 0;
    ArchiveSearchAdapter adapter;
    /**
     * One result set per loaded page, in load order. It is serialized into the saved state so that
     * onCreate can rebuild the adapter page by page.
     */
    ArrayList<SearchResultSet> results = new ArrayList<>();
    /**
     * Held in the display pattern from getDateFormat, exactly as shown in the popup. Empty means
     * no bound was chosen, and buildSearchUrl then uses a default.
     */
    private String dateFrom = "";
    private String dateTo = "";
    /**
     * Earliest archive date in the display pattern. It stays empty until GetDatesFromTitles
     * returns, and it then serves as the from-field hint and as the default lower bound of the
     * search.
     */
    private String minDateForCustomer = "";
    private RecyclerView recyclerView;
    private ProgressBar spinner;
    /**
     * Mirrors the visibility of the empty-state layout; the layout manager refuses vertical
     * scrolling while it is true.
     */
    private boolean emptyStateVisible;
    private EndlessScrollListenerWithItemCount endlessScrollListener;
    private SearchView searchView;
    private ToolTipView toolTipView;
    private ToolTipRelativeLayout toolTipLayout;
    /**
     * Hold the picked days in Copenhagen time. Each one bounds the other picker: fromCalendar sets
     * the to-picker's minimum, and toCalendar sets the from-picker's maximum.
     */
    private Calendar fromCalendar, toCalendar;
    /**
     * Earliest day the from-picker allows. It starts as the current moment and is replaced by the
     * fetched archive minimum or by the saved value.
     */
    private Date minDate;
    private TextView dateFromView;
    private TextView dateToView;
    private ImageButton clearDateFromButton;
    private ImageButton clearDateToButton;
    /**
     * Offset of the next page to request, taken from the last response; a negative value means no
     * further pages. When it equals loadedOffset, the page for that offset has already been
     * requested and onLoadMore does nothing.
     */
    int nextOffset;
    /**
     * Last loaded offset.
     */
    int loadedOffset;
    /**
     * First-page search in flight. It is cancelled when a new search starts or the activity is
     * destroyed, and its handler checks isCancelled so that stale results never replace newer
     * ones.
     */
    private AsyncTask<Void, Void, ArchiveSearchResultSet> searchTask;
    /**
     * Title identifiers that scope both the search URL and the date-range request; they must be
     * set before either one runs.
     */
    private String[] titles;
    private ImageButton calendarButton;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archive_search);

        recyclerView = (RecyclerView) findViewById(R.id.archive_recycler_view);
        spinner = (ProgressBar) findViewById(R.id.archive_search_spinner);
        toolTipLayout = (ToolTipRelativeLayout) findViewById(R.id.archive_search_tooltip_layout);
        calendarButton = (ImageButton) findViewById(R.id.archive_search_calendar_button);
        calendarButton.setNextFocusDownId(R.id.archive_date_from);

        getToolbar();
        shouldSkipRestore = false;
        setHeaderBar(findViewById(R.id.headerbar));
        setScrollingView(recyclerView);
        showEmptyState(true);
        setupSearchView();
        setupCalendarButton();
        setupRecyclerView();

        titles = getTitles();

        // Every calendar and formatter in this class uses Europe/Copenhagen, so picker limits,
        // hints, today's date and URL dates all count days in the same zone.
        fromCalendar = Calendar.getInstance();
        fromCalendar.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));
        toCalendar = Calendar.getInstance();
        toCalendar.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));
        nowMillis = cal.getTime().getTime();
        minDate = cal.getTime();
        // A tap on the tooltip layout outside the popup removes the popup and drops the reference,
        // so the next calendar click creates a fresh one.
        toolTipLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (toolTipView != null) {
                    toolTipView.remove();
                    toolTipView = null;
                }
            }
        });

        if (savedInstanceState != null) {
            dateFrom = savedInstanceState.getString(dateFromKey, "");
            dateTo = savedInstanceState.getString(dateToKey, "");
            // minDateForCustomer is restored before the popup is reopened below, so a reopened
            // popup shows the cached hint and skips the date fetch when that value was already
            // known.
            minDateForCustomer = savedInstanceState.getString(minDateForCustomerKey, "");
            query = savedInstanceState.getString(queryKey, "");
            nextOffset = savedInstanceState.getInt(nextOffsetKey, 0);
            if (savedInstanceState.getBoolean(popupVisibleKey)) {
                // Reopening through performClick takes the same path as a user tap, which sets
                // popupVisible, inflates the popup and binds its date views.
                calendarButton.performClick();
            }

            if (savedInstanceState.containsKey(minCalendarDateKey)) {
                minDate = (Date) savedInstanceState.getSerializable(minCalendarDateKey);
                fromCalendar.setTime(minDate);
            }

            // Results are present only when at least one page had loaded. The pages are replayed
            // into a new adapter off the main thread, and the spinner stays visible until
            // onPostExecute attaches that adapter.
            if (savedInstanceState.containsKey(resultsKey)) {
                setProgressVisible(true);
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        results = (ArrayList<SearchResultSet>) savedInstanceState.getSerializable(resultsKey);
                        adapter = new ArchiveSearchAdapter(ArchiveSearchActivity.this);

                        for (SearchResultSet set : results) {
                            adapter.addResults(set);
                        }

                        // Restores the saved total into the scroll listener so that endless
                        // loading stops at the same point as before the restore.
                        endlessScrollListener.setTotalItemCount(savedInstanceState.getInt(amountOfItemsTotalKey));

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);

                        // The adapter is attached only here, on the main thread, after
                        // doInBackground has filled it.
                        recyclerView.setAdapter(adapter);
                        showEmptyState(false);
                        setProgressVisible(false);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        }
    }

    public void showEmptyState(boolean emptyStateVisible) {
        View emptyState = findViewById(R.id.search_empty_state_layout);
        // The layout manager in setupRecyclerView reads the stored flag, so this method is the one
        // place that should toggle the empty state.
        emptyState.setVisibility(emptyStateVisible ? View.VISIBLE : View.GONE);
        this.emptyStateVisible = emptyStateVisible;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Empty strings and a zero total are left out of the bundle, so onCreate falls back to its
        // "" and 0 defaults. popupVisible and nextOffset are always written.
        super.onSaveInstanceState(outState);

        if (!TextUtils.isEmpty(dateFrom)) {
            outState.putString(dateFromKey, dateFrom);
        }

        if (!TextUtils.isEmpty(dateTo)) {
            outState.putString(dateToKey, dateTo);
        }

        if (!TextUtils.isEmpty(minDateForCustomer)) {
            outState.putString(minDateForCustomerKey, minDateForCustomer);
        }

        if (!results.isEmpty()) {
            outState.putSerializable(resultsKey, results);
        }

        if (!TextUtils.isEmpty(query)) {
            outState.putString(queryKey, query);
        }

        if (totalItems > 0) {
            outState.putInt(amountOfItemsTotalKey, totalItems);
        }

        if (minDate != null) {
            outState.putSerializable(minCalendarDateKey, minDate);
        }

        outState.putBoolean(popupVisibleKey, popupVisible);
        outState.putInt(nextOffsetKey, nextOffset);
    }

    /**
     * Runs each time the popup is inflated. It stores the popup's views in fields so that the
     * picker and clear-button listeners can update them, then fills them from the current dateFrom
     * and dateTo.
     */
    private void bindDateViews(View popupView) {
        dateFromView = (TextView) popupView.findViewById(R.id.archive_date_from);
        dateToView = (TextView) popupView.findViewById(R.id.archive_date_to);
        clearDateFromButton = (ImageButton) popupView.findViewById(R.id.archive_clear_date_from);
        clearDateToButton = (ImageButton) popupView.findViewById(R.id.archive_clear_date_to);
        final ProgressBar datePopupProgressBar = (ProgressBar) popupView.findViewById(R.id.archive_search_popup_spinner);
        final GridLayout hiddenLayout = (GridLayout) popupView.findViewById(R.id.archive_search_hidden_layout);
        // The popup's inner layout stays hidden behind this spinner until loadMinDateAndShow knows
        // the earliest date, either from the cache or from the network.
        datePopupProgressBar.setVisibility(View.VISIBLE);
        loadMinDateAndShow(datePopupProgressBar, hiddenLayout);

        if (dateFrom.length() > 0) {
            dateFromView.setText(dateFrom);
            clearDateFromButton.setVisibility(View.VISIBLE);
        }

        if (dateTo.length() > 0) {
            dateToView.setText(dateTo);
            clearDateToButton.setVisibility(View.VISIBLE);
        }

        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));
        // Refreshed so that the to-picker's maximum is today even if the activity has been open
        // across midnight.
        nowMillis = cal.getTime().getTime();

        final SimpleDateFormat dateFormat = new SimpleDateFormat(getDateFormat(), Locale.getDefault());
        // The calendars are in Copenhagen time, so the chosen day is shown in it too.
        dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));

        // A new dialog is built on every tap, so its limits always reflect the other field's
        // current calendar.
        dateFromView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog fromDatePicker = createFromDatePicker(dateFormat);
                fromDatePicker.show();

            }
        });

        dateToView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog toDateDialog = createToDatePicker(dateFormat);
                toDateDialog.show();
            }
        });

        clearDateFromButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing resets only the text and the string; fromCalendar keeps its last value,
                // so the to-picker's minimum still follows the cleared day.
                dateFromView.setText("");
                dateFrom = "";
                clearDateFromButton.setVisibility(View.INVISIBLE);
            }
        });

        clearDateToButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As with the from field, toCalendar keeps its last value after clearing, and the
                // from-picker's maximum still uses it.
                dateToView.setText("");
                dateTo = "";
                clearDateToButton.setVisibility(View.INVISIBLE);
            }
        });
    }

    //The ToDatePicker allows user to select the DateRange she wants to query
    private DatePickerDialog createToDatePicker(final SimpleDateFormat dateFormat) {
        // The dialog opens on toCalendar's current day. A chosen day is accepted only when it
        // falls inside the picker's own minimum and maximum; otherwise a toast reports an invalid
        // date.
        DatePickerDialog toDateDialog = new DatePickerDialog(
                this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // The calendar is set to midnight of the chosen day before the range
                        // check. A rejected day therefore still becomes toCalendar's value, and
                        // later dialogs open on it.
                        toCalendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                        if (view.getMinDate() <= toCalendar.getTime().getTime() && view.getMaxDate() >= toCalendar.getTime().getTime()) {
                            dateToView.setText(dateFormat.format(toCalendar.getTime()));
                            clearDateToButton.setVisibility(View.VISIBLE);
                            dateTo = dateToView.getText().toString();
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.invalid_date_selected, Toast.LENGTH_LONG).show();
                        }
                    }
                },
                toCalendar.get(Calendar.YEAR), toCalendar.get(Calendar.MONTH),
                toCalendar.get(Calendar.DAY_OF_MONTH));

        // The DatePicker reads its limits in the device zone, so the Copenhagen-based instants are
        // shifted by the zone difference. For a device on UTC in winter, the difference is
        // -3600000, so Copenhagen midnight (23:00 UTC the day before) plus one hour gives UTC
        // midnight of the same calendar day.
        long differenceBetweenDeviceAndCopenhagenTime = getCopenhagenOffsetDifference();

        toDateDialog.getDatePicker().setMinDate(fromCalendar.getTime().getTime() - differenceBetweenDeviceAndCopenhagenTime);
        toDateDialog.getDatePicker().setMaxDate(nowMillis - differenceBetweenDeviceAndCopenhagenTime);
        return toDateDialog;
    }

    /**
     * Returns the device zone's offset minus Copenhagen's, in milliseconds, at the current
     * instant, so daylight saving on either side is included. For example, a device on UTC-5 in
     * winter gives -18000000 - 3600000 = -21600000.
     */
    private long getCopenhagenOffsetDifference() {
        long time = System.currentTimeMillis();
        int copenOffset = TimeZone.getTimeZone("Europe/Copenhagen").getOffset(time);
        int currentOffset = TimeZone.getDefault().getOffset(time);
        return currentOffset - copenOffset;
    }

    /**
     * The from-picker runs from minDate up to toCalendar's current day, so a from date cannot pass
     * the chosen or last-set to day.
     */
    private DatePickerDialog createFromDatePicker(final SimpleDateFormat dateFormat) {
        // From date
        DatePickerDialog fromDateDialog = new DatePickerDialog(
                this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Set before the range check, as in the to-picker. A rejected day returns
                        // early with a toast and leaves the text and dateFrom unchanged.
                        fromCalendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);

                        if (view.getMaxDate() < fromCalendar.getTime().getTime() || view.getMinDate() > fromCalendar.getTime().getTime()) {
                            Toast.makeText(getApplicationContext(), R.string.invalid_date_selected, Toast.LENGTH_LONG).show();
                            return;
                        }

                        dateFromView.setText(dateFormat.format(fromCalendar.getTime()));
                        clearDateFromButton.setVisibility(View.VISIBLE);
                        dateFrom = dateFromView.getText().toString();
                    }
                },
                fromCalendar.get(Calendar.YEAR),
                fromCalendar.get(Calendar.MONTH),
                fromCalendar.get(Calendar.DAY_OF_MONTH));

        fromDateDialog.getDatePicker().setMinDate(minDate.getTime());
        fromDateDialog.getDatePicker().setMaxDate(toCalendar.getTime().getTime());
        return fromDateDialog;
    }

    private void loadMinDateAndShow(final ProgressBar datePopupProgressBar, final GridLayout hiddenLayout) {
        // The network fetch happens only while minDateForCustomer is empty; later popups in the
        // same activity, or after a restore, use the cached value directly.
        if (TextUtils.isEmpty(minDateForCustomer)) {
            new GetDatesFromTitles(titles) {
                @Override
                protected void onPostExecute(Pair<String, String> dateRange) {
                    super.onPostExecute(dateRange);
                    // The first element of the range is a yyyy-MM-dd string and becomes the
                    // display-pattern hint. If the request failed, requestDateRange returns ""
                    // here.
                    minDateForCustomer = DateHelper.reformatDate(dateRange.first, "yyyy-MM-dd", getDateFormat());
                    dateFromView.setHint(minDateForCustomer);
                    datePopupProgressBar.setVisibility(View.GONE);
                    hiddenLayout.setVisibility(View.VISIBLE);

                    try {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));
                        // Parsing in Copenhagen time makes minDate that day's local midnight, and
                        // moving fromCalendar to it makes the from-picker open on the earliest
                        // day. An unparsable value, such as the empty string from a failed
                        // request, is logged, and minDate keeps its previous value.
                        minDate = dateFormat.parse(dateRange.first);
                        fromCalendar.setTime(minDate);
                    } catch (ParseException pe) {
                        L.error(logTag, pe.getMessage(), pe);
                    }

                };
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            datePopupProgressBar.setVisibility(View.GONE);
            dateFromView.setHint(minDateForCustomer);
            hiddenLayout.setVisibility(View.VISIBLE);
        }

        // The to-field hint is today's Copenhagen date in the display pattern. It is set
        // immediately, even while the fetch above is still running.
        dateToView.setHint(DateHelper.reformatDate(getTodayDateString(), "yyyy-MM-dd", getDateFormat()));
    }

    private void setupRecyclerView() {
        // While the empty state is visible, the list cannot scroll vertically, so the empty-state
        // layout stays in place.
        LinearLayoutManager llm = new LinearLayoutManager(getApplicationContext()) {
            @Override
            public boolean canScrollVertically() {
                // Always false while the empty state is shown
                if (emptyStateVisible) {
                    return false;
                }
                return super.canScrollVertically();
            }
        };
        recyclerView.setLayoutManager(llm);

        // Loads later pages of the current search. loadedOffset records the page already requested
        // and nextOffset the page the server offered next; the two are compared to avoid duplicate
        // requests.
        endlessScrollListener = new EndlessScrollListenerWithItemCount(llm) {
            @Override
            public void onLoadMore() {
                // Ignore if we are already loading
                if (nextOffset == loadedOffset) {
                    return;
                }

                // A negative next offset from the server means there are no more pages, so the
                // adapter is told to show the end instead of requesting anything.
                if (nextOffset < 0) {
                    adapter.setEndReached(true);
                } else {
                    adapter.setEndReached(false);
                    // Recorded before the request starts, so repeated scroll callbacks for the
                    // same offset hit the equality guard above until the response moves
                    // nextOffset.
                    loadedOffset = nextOffset;

                    String url = buildSearchUrl(loadedOffset);
                    // Kept so that the parser's handler can trigger another load on this same
                    // listener when a page comes back empty.
                    final EndlessScrollListenerWithItemCount listener = this;

                    ArchiveSearchParser nextPageParser = new ArchiveSearchParser(url) {
                        @Override
                        protected void onPostExecute(ArchiveSearchResultSet resultSet) {
                            handleNextPage(resultSet);
                        }

                        protected void handleNextPage(ArchiveSearchResultSet resultSet) {
                            if(resultSet != null){
                                // A non-empty page is added both to results, for the saved state,
                                // and to the adapter, and its offset becomes the next one to
                                // request.
                                int newOffset = resultSet.getNextOffset();
                                if (resultSet.getResults().size() > 0) {
                                    nextOffset = newOffset;
                                    results.add(resultSet);
                                    adapter.addResults(resultSet);
                                    adapter.notifyDataSetChanged();
                                } else if(newOffset > 0 && newOffset != nextOffset){
                                    // Loading results failed, but we have a new offset value to try next
                                    nextOffset = newOffset;
                                    // nextOffset now differs from loadedOffset, so the recursive
                                    // call passes the guard and requests the new offset. For
                                    // example, after loading offset 20, an empty page that offers
                                    // 40 triggers a request for 40. An empty page offering 0 or
                                    // less leaves nextOffset equal to loadedOffset, so later
                                    // scrolls stop requesting.
                                    listener.onLoadMore();
                                }
                            } else {
                                // A null result shows the network error. nextOffset still equals
                                // loadedOffset, so scrolling does not retry that page.
                                showLoadError();
                            }
                        }
                    };

                    nextPageParser.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

            @Override
            public void onEndReached() {
                // No more content, stop the endless scrolling
                adapter.setEndReached(true);
            }
        };

        recyclerView.setOnScrollListener(endlessScrollListener);
    }

    private void setupSearchView() {
        searchView = (SearchView) findViewById(R.id.archive_search_view);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Searches as the user types: every change that leaves three or more characters
                // starts a new search, cancelling the previous one, and shorter text is ignored.
                if (newText.length() >= 3) {
                    query = newText;
                    performSearch();
                    searchView.clearFocus();
                }

                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling, which with
                // the searchable info set above sends an ACTION_SEARCH intent; onNewIntent handles
                // that intent when it reaches this activity.
                return false;
            }
        });

        searchView.requestFocus();
    }

    private void setupCalendarButton() {
        // The button toggles the popup: with a tooltip present, a click removes it; otherwise a
        // click inflates the popup, shows it under the button and binds its date views.
        // popupVisible is set to true in both cases.
        calendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupVisible = true;
                toolTipLayout.setVisibility(View.VISIBLE);

                if (toolTipView != null) {
                    toolTipView.remove();
                    toolTipView = null;
                } else {
                    LayoutInflater inflater = LayoutInflater.from(v.getContext());

                    View popupView = inflater.inflate(R.layout.archive_search_popup_placeholder, null);

                    ToolTip toolTip = new ToolTip()
                            .withContentView(popupView)
                            .withShadow()
                            .withColor(getResources().getColor(R.color.white))
                            .withAnimationType(ToolTip.AnimationType.FROM_TOP);

                    toolTipView = toolTipLayout.showToolTipForView(toolTip, (ImageButton) findViewById(R.id.archive_search_calendar_button), ArchiveSearchActivity.this);
                    toolTipView.setOnToolTipViewClickedListener(new ToolTipView.OnToolTipViewClickedListener() {
                        @Override
                        public void onToolTipViewClicked(ToolTipView clickedView) {
                            // Tapping the tooltip drops the reference, so the next button click
                            // builds a new popup instead of trying to remove this one.
                            toolTipView = null;
                        }
                    });

                    // The views are bound after the tooltip is shown, and binding starts the
                    // min-date lookup that reveals the popup's hidden layout.
                    bindDateViews(popupView);
                }
            }
        });
    }

    private void showLoadError() {
        Snackbar.make(findViewById(R.id.main_content), R.string.network_error, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onViewGone() {
        // Clearing the flag here means a later save does not ask onCreate to reopen the popup.
        toolTipLayout.setVisibility(View.GONE);
        popupVisible = false;
    }

    @Override
    public void setProgressVisible(boolean shouldShow) {
        spinner.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDestroy() {
        if (searchTask != null) {
            // cancel(false) does not interrupt the running request; the handler's isCancelled
            // check stops a late result from touching views.
            searchTask.cancel(false);
        }
        super.onDestroy();
    }

    private void performSearch() {
        setProgressVisible(true);

        // Both offsets start at zero, so onLoadMore's equality guard ignores scrolling until the
        // first response sets nextOffset.
        loadedOffset = 0;
        nextOffset = 0;

        String searchUrl = buildSearchUrl(loadedOffset);
        L.debug(logTag, "Searching url: " + searchUrl);

        if (searchTask != null) {
            searchTask.cancel(false);
        }

        searchTask = new ArchiveSearchParser(searchUrl) {
            @Override
            protected void onPostExecute(ArchiveSearchResultSet resultSet) {
                handleSearchResult(resultSet);
            }

            protected void handleSearchResult(ArchiveSearchResultSet resultSet) {
                // The parser's own onPostExecute still runs before the results are applied,
                // because the override calls it from here.
                super.onPostExecute(resultSet);

                // Results from a cancelled search are discarded, whether a newer search replaced
                // it or the activity was destroyed.
                if (!isCancelled()) {
                    if (resultSet != null) {
                        // Tags the page with the query in effect when the response arrived, and
                        // takes the paging state and total from this first page.
                        resultSet.setQuery(query);

                        nextOffset = resultSet.getNextOffset();
                        totalItems = resultSet.getTotalCount();
                        endlessScrollListener.setTotalItemCount(totalItems);

                        @SuppressWarnings("ResourceType")
                        String text = Application.getAppContext().getString(R.string.search_results, totalItems);

                        // A duration of 0 equals Snackbar.LENGTH_LONG.
                        Snackbar.make(findViewById(R.id.main_content), text, 0).show();

                        // The previous query's pages are replaced by a new list and a new adapter,
                        // so the saved state and the list both hold only this search.
                        results = new ArrayList<>();
                        results.add(resultSet);

                        adapter = new ArchiveSearchAdapter(ArchiveSearchActivity.this);
                        adapter.addResults(resultSet);
                        recyclerView.setAdapter(adapter);
                    } else {
                        showLoadError();
                    }

                    setProgressVisible(false);

                    // Tracking, keyboard hiding, popup removal and hiding the empty state run
                    // whether the response was a result or a failure.
                    TrackingUtilities.getInstance().trackAction(null, query, AbstractTracker.Action.Archive, totalItems);

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

                    if (toolTipView != null) {
                        toolTipView.remove();
                        toolTipView = null;
                    }

                    showEmptyState(false);
                }
            }
        };

        searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private String buildSearchUrl(int offset) {
        // The query is trimmed, lowercased and URI-encoded, so "  Foo Bar " becomes "foo%20bar".
        // Chosen dates are converted from the display pattern to yyyy-MM-dd. An empty to-date
        // becomes today in Copenhagen, and an empty from-date falls back to minDateForCustomer.
        String escapedQuery = Uri.encode(query.trim().toLowerCase());
        String language = StringHelper.getSearchLanguage();
        final String toDateDefaultValue = getTodayDateString();
        String toDate = dateTo.length() > 0 ? DateHelper.reformatDate(dateTo, getDateFormat(), "yyyy-MM-dd") : toDateDefaultValue;
        String fromDate = dateFrom.length() > 0 ? DateHelper.reformatDate(dateFrom, getDateFormat(), "yyyy-MM-dd") : DateHelper.reformatDate(minDateForCustomer, getDateFormat(), "yyyy-MM-dd");

        // Placeholders in the url_search template are filled in; CUSTOMER and CATALOG are always
        // empty, and titles are joined with commas and then encoded.
        return URLHelper
                .applyReplacements(Replace.from(appContext.getString(R.string.url_search)))
                .put("QUERY", escapedQuery)
                .put("DATE_FROM", fromDate)
                .put("DATE_TO", toDate)
                .put("CUSTOMER", "")
                .put("CATALOG", "")
                .put("OFFSET", offset)
                .put("TITLES", Uri.encode(StringHelper.joinArray(titles, ",")))
                .put("LANGUAGE", language)
                .format()
                .toString();
    }

    /**
     * Today's date as yyyy-MM-dd in Copenhagen time, matching the format the search and date-range
     * URLs use.
     */
    private String getTodayDateString() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));
        Date date = cal.getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));
        return dateFormat.format(date);
    }

    /**
     * Display pattern for the date fields. The same pattern converts their text back to yyyy-MM-dd
     * in buildSearchUrl, so the text must keep this format.
     */
    private String getDateFormat() {
        return appContext.getString(R.string.archive_datepicker_date_format);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            // The text is placed in the SearchView without submitting it, then the query is stored
            // and a first-page search runs directly.
            searchView.setQuery(query, false);
            this.query = query;
            performSearch();
        }
    }

    @Override
    protected String getNavigationItemKey() {
        return "nav_drawer_item_archive_search";
    }

    /**
     * Opens a search hit. With no network, it shows a toast and hides the spinner. On mobile data,
     * without the always-allow preference, it either refuses or asks through a dialog. On any
     * other connection it goes straight to openCatalog.
     */
    public void openProvisional(final Provisional catalogId, final String articleId, final int page, final SearchResultSet searchResultSet) {
        L.debug(logTag, "Opening provisional " + catalogId.getCatalog());

        if (NetworksUtilityKt.isNetworkConnected()) {
            boolean allowDownloadOnMobileNetwork = ReaderPreferenceUtilities.getBoolean("download_on_mobile_network", false);

            if (NetworksUtilityKt.getActiveNetworkType() == ConnectivityManager.TYPE_MOBILE &&
                    !allowDownloadOnMobileNetwork) {
                // When this preference is false, no dialog is shown and the open is refused with a
                // toast.
                if (!ReaderPreferenceUtilities.getBoolean("see_mobile_network_dialog", true)) {
                    Toast.makeText(this, R.string.download_not_start_on_mobile_network, Toast.LENGTH_SHORT).show();
                    // The spinner may already be visible, for example from onActivityResult, so
                    // every exit that does not open the catalog hides it.
                    setProgressVisible(false);

                    return;
                }

                showMobileDownloadDialog(catalogId, articleId, page, searchResultSet);
            } else {
                openCatalog(catalogId, articleId, page, searchResultSet);
            }
        } else {
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            setProgressVisible(false);
        }
    }

    private void showMobileDownloadDialog(final Provisional catalogId, final String articleId, final int page, final SearchResultSet searchResultSet) {
        // OK opens the hit once. Always also stores the download_on_mobile_network preference, so
        // later opens on mobile data skip this dialog. Cancel only hides the spinner.
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_error_24dp)
                .setTitle(R.string.allow_download_question)
                .setMessage(R.string.warning_download_on_mobile_network)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openCatalog(catalogId, articleId, page, searchResultSet);
                    }
                })
                .setNeutralButton(R.string.always, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ReaderPreferenceUtilities.putBoolean("download_on_mobile_network", true);
                        openCatalog(catalogId, articleId, page, searchResultSet);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setProgressVisible(false);
                    }
                })
                .show();
    }

    private void openCatalog(final Provisional catalogId, final String articleId, final int page, final SearchResultSet searchResultSet) {
        // Looks up the catalog in the background and returns a code for the main thread. 0 means
        // already fully downloaded, 1 means a download started or was requeued, -1 means
        // authentication gave no usable response, -2 means an IOException, and -3 means the
        // download could not be set up.
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                Catalog catalog = DatabaseHelper.getInstance().getCatalog(catalogId.getCustomer(), catalogId.getCatalog());
                // An unknown catalog is authenticated from the Provisional itself; a known but
                // incomplete one goes through downloadCatalog.
                if (catalog == null) {
                    return authenticateAndDownload(catalogId);
                } else if (catalog.isFullyDownloaded()) {
                    return 0;
                } else {
                    return downloadCatalog(catalog);
                }
            }

            @Override
            protected void onPostExecute(Integer result) {
                handleCatalogState(result);
            }

            protected void handleCatalogState(Integer resultCode) {
                // Codes 0 and 1 both open the catalog. With code 1, the database row written
                // during the download setup is read here, so only a null row leaves the catalog
                // unopened.
                if (resultCode == 1 || resultCode == 0) {
                    Catalog catalog = DatabaseHelper.getInstance().getCatalog(catalogId.getCustomer(), catalogId.getCatalog());

                    if (catalog != null) {
                        catalog.copyAuthenticateResponse(catalogId);
                        // An article reference opens the single-article screen; without one, the
                        // catalog opens as spreads at the given page together with the search
                        // results.
                        if (articleId != null) {
                            Intent intent = new Intent(ArchiveSearchActivity.this, DynamicArticleActivity.class);
                            intent.putExtra("extra_customer", catalogId.getCustomer());
                            intent.putExtra("extra_catalog_id", catalogId.getCatalog());
                            intent.putExtra("extra_type", 1);
                            intent.putExtra("extra_article_ref", articleId);

                            setProgressVisible(false);
                            startActivity(intent);
                        } else {
                            SpreadActivity.start(ArchiveSearchActivity.this, catalog, page, searchResultSet);
                            setProgressVisible(false);
                        }
                    }
                } else if (resultCode == -1) {
                    setProgressVisible(false);

                    // The login screen receives everything needed to repeat this open, and
                    // onActivityResult reads back the same extra keys.
                    Intent intent = new Intent(ArchiveSearchActivity.this, LoginBuyActivity.class);
                    intent.putExtra("catalog_id_key", catalogId);
                    intent.putExtra("com.velrotor.reader.action.PAGE_TO_OPEN_ON_START", page);
                    intent.putExtra("com.velrotor.reader.search_result_set", searchResultSet);

                    if (articleId != null) {
                        intent.putExtra("refid", articleId);
                    }
                    // Request code 9001 is matched in onActivityResult to retry after login.
                    startActivityForResult(intent, 9001);
                } else if (resultCode == -2) {
                    setProgressVisible(false);
                    showLoadError();
                } else if (resultCode == -3) {
                    setProgressVisible(false);
                    showLoadError();
                }
            }

            // Re-authenticates when no download record exists or the last one finished with HTTP
            // 200; any other status requeues the existing download, which returns 1 on success and
            // -3 on failure.
            private Integer downloadCatalog(Catalog catalog) {
                DownloadManager downloadManager = new DownloadManager();
                DownloadInfo downloadInfo = downloadManager.getDownloadInfo(catalog.getCustomer(), catalog.getCatalog());

                boolean downloadReady = downloadInfo == null || downloadInfo.status == HttpURLConnection.HTTP_OK;

                if (downloadReady) {
                    return authenticateAndDownload(catalog);
                } else {
                    final boolean initialized = downloadManager.requeueDownload((AbstractCatalogData) catalog);
                    return initialized ? 1 : -3;
                }
            }

            private Integer authenticateAndDownload(AbstractCatalogData catalog) {

                DownloadManager downloadManager = new DownloadManager();
                Integer resultCode = 0;
                try {
                    AuthenticateResponse authResponse = Authenticate.authenticateCatalog(catalog);

                    if (authResponse != null && authResponse.getError() == null) {
                        boolean initialized = downloadManager.updateCatalog(catalog, authResponse, false, true);
                        resultCode = initialized ? 1 : -3;
                    } else {
                        resultCode = -1;
                    }
                } catch (IOException e) {
                    L.error(logTag, e.getMessage(), e);
                    resultCode = -2;
                }

                return resultCode;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After login with RESULT_OK, it reloads the user and repeats openProvisional with the
        // returned extras, using page 1 when no page is present. Any other result only hides the
        // spinner.
        if (requestCode == 9001) {
            setProgressVisible(true);

            if (resultCode == RESULT_OK) {
                reloadUser();
                openProvisional(
                        (Provisional) data.getSerializableExtra("catalog_id_key"),
                        data.getStringExtra("refid"),
                        data.getIntExtra("com.velrotor.reader.action.PAGE_TO_OPEN_ON_START", 1),
                        (SearchResultSet) data.getSerializableExtra("com.velrotor.reader.search_result_set")
                );
            } else {
                setProgressVisible(false);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressWarnings("ResourceType")
    private String[] getTitles() {
        String[] values;
        if (getIntent().hasExtra("extra_titles")) {
            values = getIntent().getStringArrayExtra("extra_titles");
        } else {
            String commaSeparatedList = Application.getAppContext().getString(R.string.archive_search_titles);
            if (commaSeparatedList.length() > 0) {
                values = commaSeparatedList.split(",");
            } else {
                values = UserConfig.getTitles();
            }
        }
        return values;
    }

    @Override
    public void onBackPressed() {
        // The first back press while the popup is open only hides it and returns focus to the
        // search field; the next one leaves the activity, with no transition animation.
        if (popupVisible) {
            toolTipLayout.setVisibility(View.GONE);
            popupVisible = false;
            searchView.requestFocus();
        } else {
            super.onBackPressed();
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Fetches the archive's earliest and latest dates for a set of titles and returns them as a
     * (min, max) pair of yyyy-MM-dd strings. It is static and holds only the titles;
     * loadMinDateAndShow subclasses it to update the popup.
     */
    public static class GetDatesFromTitles extends AsyncTask<Void, Void, Pair<String, String>> {
        private String[] titles;

        public GetDatesFromTitles(String[] titles) {
            this.titles = titles;
        }

        @Override
        protected Pair<String, String> doInBackground(Void... params) {
            return fetchDateRange(params);
        }

        protected Pair<String, String> fetchDateRange(Void... params) {
            String minDate = "";
            String maxDate = "";

            // Locking on the class makes concurrent instances fetch one at a time.
            synchronized (GetDatesFromTitles.class) {
                Pair<String, String> dates = requestDateRange(StringHelper.joinArray(titles, ","));
                minDate = dates.first;
                maxDate = dates.second;
            }

            return new Pair<>(minDate, maxDate);
        }

        /**
         * Never throws for network or JSON failures; on any failure, each date that was not read
         * is returned as "". A missing min_date or max_date key also gives "", through optString.
         */
        private Pair<String, String> requestDateRange(String titles) {
            Response response = null;
            String minDate = "";
            String maxDate = "";

            String urlAllTimes = URLHelper
                    .applyReplacements(Replace.from(Application.getAppContext().getString(R.string.url_date_interval)))
                    .put("TITLES", Uri.encode(titles))
                    .format()
                    .toString();

            L.debug(logTag, "Get dates: " + urlAllTimes);

            String responseString = "";
            try {
                OkHttpClient client = OkHttpFactory.INSTANCE.getClient();
                // The request accepts a response up to an hour old, or stale by up to an hour,
                // when the client has an HTTP cache.
                Request request = new Request.Builder()
                        .cacheControl(new CacheControl.Builder().maxAge(1, TimeUnit.HOURS).maxStale(1, TimeUnit.HOURS).build())
                        .url(urlAllTimes)
                        .build();

                response = client.newCall(request).execute();

                // A non-2xx status is turned into an IOException, so it is logged and handled in
                // the same way as a network failure.
                if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
                responseString = response.body().string();
                JSONObject json = new JSONObject(responseString);

                // getJSONObject throws when aggregates is absent; that case lands in the
                // JSONException branch, which also logs the raw body.
                JSONObject aggregates = json.getJSONObject("aggregates");
                minDate = aggregates.optString("min_date");
                maxDate = aggregates.optString("max_date");

                L.debug(logTag, "Min date is " + minDate);
                L.debug(logTag, "Max date is " + maxDate);
            } catch (IOException ioe) {
                L.error(logTag, "IOException: " + ioe.getMessage(), ioe);
            } catch (JSONException e) {
                L.error(logTag, "JSONException: " + e.getMessage() + "\n" + responseString, e);
            } finally {
                Utils.closeQuietly(response);
            }

            return new Pair<>(minDate, maxDate);
        }
    }
}
