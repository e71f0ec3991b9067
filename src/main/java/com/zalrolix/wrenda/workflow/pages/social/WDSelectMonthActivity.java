/*
 * Lets the user pick calendar months of photos from a social photo source and turns the photos in
 * those months into a photo book. onCreate chooses the source from the "PHOTO_SOURCE" intent extra
 * and builds a ViewPager with one page per year. It then registers an update listener; each time
 * the source reports loaded photos, the year range is recomputed and every page is rebuilt through
 * refreshYears. Tapping a month cell toggles its timestamp in selectedDates, which
 * getSelectedPhotos, updateTitle, addMorePhotos and createPhotoBook all read. The Next menu item
 * runs goNext; for FacebookPhotoSource it first loads like counts, then createPhotoBook trims and
 * orders the photos, creates the book in the background and opens the design screen. The adapter
 * reads yearByPosition, columnCount, currentTs and printedMonths, so yearByPosition must hold an
 * entry for every page index before the pager instantiates pages.
 */
package com.zalrolix.wrenda.workflow.pages.social;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.GraphResponse;
import com.alnoro.wrenda.commonlibrary.tools.AsyncTaskCompat;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Album;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WDSelectMonthActivity extends FBYActivity {
    private static final String TAG = "WDSelectMonthActivity";
    private ViewPager viewPager;
    private ProgressBar loadingBar;
    private ImageView prevArrow;
    private ImageView nextArrow;
    private ProgressDialog progressDialog;
    /**
     * Three columns in portrait and six in landscape. Both divide 12, so rowCount in the adapter
     * is 4 or 2 and each page always holds exactly twelve month cells.
     */
    private int columnCount = 3;
    private boolean landscape = false;
    private ViewGroup yearContainer;
    private TextView yearText;
    private ViewGroup titleContainer;
    private TextView selectedText;
    /**
     * Number of year pages in the pager. It starts at 1 so the page for the current year can show
     * before the source has reported any photos.
     */
    private int yearCount = 1;
    /**
     * latestTs and earliestTs bound the year range and are reset from the source in
     * onGetCommonPagePhotos. currentTs stays fixed at creation time and marks the current month,
     * which is treated specially in addMorePhotos and in the adapter.
     */
    private long latestTs = System.currentTimeMillis();
    private long earliestTs = System.currentTimeMillis();
    private long currentTs = System.currentTimeMillis();
    /**
     * Month-start timestamps from calculateDateByYearAndMonth, kept in insertion order. toggleDate
     * and addMorePhotos check contains before adding, so no month appears twice.
     */
    private List<Long> selectedDates = new ArrayList<>();
    /**
     * Months the user has unselected. Entries are never removed, so addMorePhotos will not
     * auto-select such a month again, even after it is re-selected and unselected.
     */
    private List<Long> deselectedDates = new ArrayList<>();
    private MonthPagerAdapter pagerAdapter;
    /**
     * Keyed by month timestamp, with the text shown under the month cell in place of the photo
     * count. It is replaced by the stored data for this source and user at the end of onCreate.
     */
    private Map<Long, String> printedMonths = new HashMap<>();
    /**
     * Maps a pager page index to a year. Index 0 is the earliest year and the last index is the
     * year of latestTs.
     */
    private Map<Integer, Integer> yearByPosition = new HashMap<>();
    private boolean loadedFlag = false;
    /**
     * When true, the next onGetCommonPagePhotos call runs addMorePhotos. A tap on any enabled
     * month sets it back to false.
     */
    private boolean needMorePhotos = false;
    private PhotoSource socialSource;
    private Photo userProfilePhoto;
    private Source source;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Recomputes orientation and columns before refreshYears, because refreshYears calls
        // updateItemSize, which sizes cells from columnCount and landscape.
        this.landscape = DeviceUtils.isScreenLandScape(this);
        this.columnCount = landscape ? 6 : 3;
        refreshYears();
    }

    /**
     * Rebuilds the page-to-year map for the current range and keeps the pager on the same year.
     * Example: latestTs in 2023 with yearCount 3 maps positions 0, 1, 2 to 2021, 2022, 2023, and a
     * user viewing 2022 stays on position 1. If the year being viewed is no longer in range,
     * selectedPosition stays 0 and the earliest year is shown.
     */
    private void refreshYears() {
        int currentPage = viewPager.getCurrentItem();
        // Read before the map is cleared. Unboxing requires the current page to have a mapping,
        // which the put of position 0 in onCreate provides for the first call.
        int selectedYear = yearByPosition.get(currentPage);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(latestTs);
        int latestYear = calendar.get(Calendar.YEAR);
        yearByPosition.clear();
        int selectedPosition = 0;
        for (int i = 0; i < yearCount; i++) {
            int year = latestYear - yearCount + 1 + i;
            yearByPosition.put(i, year);
            if (year == selectedYear) {
                selectedPosition = i;
            }
        }
        // Sizes must be recomputed before notifyDataSetChanged. getItemPosition returns
        // POSITION_NONE, so every page is rebuilt and reads cellSize, rowCount and sidePadding
        // during instantiateItem.
        pagerAdapter.updateItemSize();
        pagerAdapter.setYearCount(yearCount);
        pagerAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(selectedPosition);
        updateTitle();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        landscape = DeviceUtils.isScreenLandScape(this);
        columnCount = landscape ? 6 : 3;
        if (getIntent() != null) {
            if (!TextUtils.isEmpty(getIntent().getStringExtra("PHOTO_SOURCE"))) {
                String photoSource = getIntent().getStringExtra("PHOTO_SOURCE");
                // Source.valueOf throws IllegalArgumentException for a name that is not an enum
                // constant. A valid constant other than Facebook or Instagram leaves socialSource
                // null, and the activity then finishes.
                source = Source.valueOf(photoSource);
                if (Source.Facebook.equals(source)) {
                    socialSource = FacebookPhotoSource.getInstance();
                } else if (Source.Instagram.equals(source)) {
                    socialSource = InstagramPhotoSource.getInstance();
                }
            }
        }
        if (socialSource == null) {
            // Returns before setContentView, so no view field is assigned. onDestroy checks
            // socialSource for null for this case.
            finish();
            return;
        }
        setContentView(R.layout.activity_select_month);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.SELECT_MONTH);
        yearContainer = (ViewGroup) findViewById(R.id.container_year);
        yearText = (TextView) findViewById(R.id.tv_year);
        titleContainer = (ViewGroup) findViewById(R.id.container_select_month_title);
        prevArrow = (ImageView) findViewById(R.id.iv_left_arrow);
        nextArrow = (ImageView) findViewById(R.id.iv_right_arrow);
        selectedText = (TextView) findViewById(R.id.tv_selected);
        loadingBar = (ProgressBar) findViewById(R.id.progressIndicator);
        // Stays visible until the listener's onGetPhotoComplete hides it.
        loadingBar.setVisibility(View.VISIBLE);
        prevArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // arrowScroll moves the pager one page. Arrow visibility is then updated by
                // onPageSelected through updateArrows.
                viewPager.arrowScroll(View.FOCUS_LEFT);
            }
        });
        nextArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.arrowScroll(View.FOCUS_RIGHT);
            }
        });
        // Runs before viewPager is assigned. That works because updateTitle only reads
        // selectedDates and the source.
        updateTitle();

        viewPager = (MyViewPager) findViewById(R.id.rv_month);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(latestTs);
        // Until the source reports a date range, latestTs is the creation time, so the single page
        // shows the current year.
        int latestYear = calendar.get(Calendar.YEAR);
        yearByPosition.put(0, latestYear);
        pagerAdapter = new MonthPagerAdapter();
        pagerAdapter.setYearCount(yearCount);
        pagerAdapter.updateItemSize();
        pagerAdapter.notifyDataSetChanged();
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The year label follows the page through the same map that the adapter used to
                // build the page.
                yearText.setText(String.format(Locale.ENGLISH, "%d", yearByPosition.get(position)));
                updateArrows();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        this.landscape = DeviceUtils.isScreenLandScape(this);
        columnCount = landscape ? 6 : 3;
        // Each call to onGetCommonPagePhotos recomputes the year span from the source's earliest
        // and latest photo dates. Example: earliest in March 2019 and latest in May 2023 gives
        // yearCount 2023 - 2019 + 1 = 5. When latest is below earliest, the range falls back to a
        // single page for the current year.
        PhotoSource.UpdateListener listener = new PhotoSource.UpdateListener() {
            @Override
            public void onGetCommonPagePhotos(GraphResponse response, Album loadedAlbum) {
                invalidateOptionsMenu();
                long earliest = socialSource.getPhotoDateEarliest();
                long latest = socialSource.getPhotoDateLastest();
                if (latest >= earliest) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(earliest);
                    int earliestYear = calendar.get(Calendar.YEAR);
                    calendar.setTimeInMillis(latest);
                    int latestYear = calendar.get(Calendar.YEAR);
                    yearCount = latestYear - earliestYear + 1;
                    latestTs = latest;
                    earliestTs = earliest;
                } else {
                    yearCount = 1;
                    earliestTs = System.currentTimeMillis();
                    latestTs = System.currentTimeMillis();
                }
                AppLogger.debug(TAG, "onGetCommonPagePhotos: " + yearCount + "  ts = " + latestTs);
                refreshYears();
                updateTitle();
                // addMorePhotos ends with its own refreshYears, so both branches leave the pages
                // rebuilt with the new selection.
                if (needMorePhotos) {
                    addMorePhotos();
                } else {
                    refreshYears();
                }
                updateArrows();
            }

            @Override
            public void onGetPhotoComplete(Album loadedAlbum) {
                updateTitle();
                loadingBar.setVisibility(View.GONE);
            }

            @Override
            public void onGetPageLikes(GraphResponse response, Album loadedAlbum) {
            }

            @Override
            public void onGetLikesComplete(GraphResponse response) {

            }
        };
        // The Instagram source only attaches the listener. Any other source starts loading every
        // photo unless it has already started, in which case the listener joins the running load.
        if (socialSource instanceof InstagramPhotoSource) {
            socialSource.startUpdateUI(listener);
        } else {
            if (socialSource.isStarted()) {
                socialSource.startUpdateUI(listener);
            } else {
                socialSource.loadAllPhotos(listener);
            }
        }
        // Caches the profile photo for createPhotoBook. If this callback has not run yet,
        // userProfilePhoto is still null when the book is created.
        socialSource.getUserProfilePhoto(new PhotoSource.ProfilePhotoCallback() {
            @Override
            public void onGetPhoto(Photo photo) {
                userProfilePhoto = photo;
            }
        });
        updateArrows();
        // Printed-month data is looked up per source and user id, and it replaces the empty map
        // that the adapter may already have read.
        printedMonths = Account.getPrintedMonthsData(source, socialSource.getUserId());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (socialSource != null) {
            // Detaches the listener so that source callbacks stop touching this activity's views
            // after it is gone.
            socialSource.stopUpdateUI();
        }
    }

    /**
     * The title counts photos, not months. One photo uses the singular string, more than one uses
     * the plural string, and no selection restores the default title.
     */
    private void updateTitle() {
        List<Photo> list = getSelectedPhotos();
        if (list != null && !list.isEmpty()) {
            if (list.size() == 1) {
                setTitle(String.format(RegionHelper.getString(R.string.TXT_SELECT_ONEPHOTO_TITLE), 1));
            } else {
                setTitle(String.format(RegionHelper.getString(R.string.SELECTED_NUMBER), list.size()));
            }
        } else {
            setTitle(R.string.SELECT_MONTH);
        }
    }

    /**
     * Selects further months, newest first, until 20 photos are reached,
     * skipping the current, deselected and already printed months.
     */
    private void addMorePhotos() {
        // list is a fresh copy from getSelectedPhotos. Adding to it only tracks the running total
        // against the cap of 20; the selection itself is recorded in selectedDates. Example:
        // months already holding 12 photos plus a newer month with 10 photos gives 22. After that,
        // each remaining inner iteration breaks at once, while the outer year loop keeps counting
        // down.
        List<Photo> list = getSelectedPhotos();
        Pair<Integer, Integer> latest = DeviceUtils.getMonthAndYear(latestTs);
        Pair<Integer, Integer> earliest = DeviceUtils.getMonthAndYear(earliestTs);
        Pair<Integer, Integer> current = DeviceUtils.getMonthAndYear(currentTs);
        for (int y = latest.first; y  >= earliest.first; y--) {
            for (int m = 12; m  >= 1; m--) {
                if (list.size() >= 20) {
                    break;
                }
                Date date = DeviceUtils.calculateDateByYearAndMonth(y, m);
                // The current month is compared as m - 1 against the pair's second value, the same
                // convention the adapter uses for month cells.
                if ((y != current.first || m - 1 != current.second)
                        && !selectedDates.contains(date.getTime())
                        && !deselectedDates.contains(date.getTime())
                        && !printedMonths.keySet().contains(date.getTime())) {
                    List<Photo> socialPhotos = socialSource.getPhotosByDate(date.getTime());
                    // Months without photos are skipped, so they are never selected automatically.
                    if (socialPhotos.size() > 0) {
                        selectedDates.add(date.getTime());
                        list.addAll(socialPhotos);
                    }
                }
            }
        }
        refreshYears();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Uses the string resource id as the item id, and onOptionsItemSelected matches on that
        // same value.
        menu.add(Menu.NONE, R.string.TXT_NEXT, Menu.NONE, R.string.TXT_NEXT).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == R.string.TXT_NEXT) {
            AppLogger.debug(TAG, "onOptionsItemSelected: ");
            // When more photos are selected than a book with a cover can hold, the dialog warns
            // that only the most-liked photos are kept. OK still proceeds, and createPhotoBook
            // does the trimming.
            if (getSelectedPhotos().size() > DeveloperPreferences.pageMaxNumWithCover()) {
                new AlertDialog.Builder(WDSelectMonthActivity.this)
                        .setTitle(R.string.PHOTO_NUMBER_OVER_LIMIT_TITLE)
                        .setMessage(R.string.SELECT_MOST_LIKES_PHOTO)
                        .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                goNext();
                            }
                        })
                        .setNegativeButton(R.string.TXT_CANCEL, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
            } else {
                goNext();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shown by goNext when no social book templates are available. The message depends on whether
     * the network is reachable, and the retry button runs goNext again.
     */
    private void showPriceError() {
        try {
            String msg = !DeviceUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())
                    ? RegionHelper.getString(R.string.DLG_TEXT_PAYPAL_NETWORK_ERROR)
                    : RegionHelper.getString(R.string.DLG_TEXT_FREEPRINTS_SERVER_ERROR);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.strGetPriceErrorTitle)
                    .setMessage(msg)
                    .setNegativeButton(R.string.strGetPriceErrorLater, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setPositiveButton(R.string.strGetPriceErrorAgain,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    goNext();
                                }
                            });
            builder.create().show();
        } catch (Exception e) {

        }
    }

    /**
     * Builds a new list on every call by asking the source for each selected month, in
     * selectedDates order. Callers may sort or shorten the result without changing the selection.
     */
    private List<Photo> getSelectedPhotos() {
        List<Photo> list = new ArrayList<>();
        if (!selectedDates.isEmpty()) {
            for (long timeStamp : selectedDates) {
                list.addAll(socialSource.getPhotosByDate(timeStamp));
            }
        }
        return list;
    }

    private void goNext() {
        // Position -1 is passed through to the template manager. A null or empty result leads to
        // the error dialog instead of book creation.
        ArrayList<LayoutTemplate> socialTemplates = LayoutTemplateManager.getInstance().getSocialBookTemplatesByPosition(-1);
        if (socialTemplates != null && socialTemplates.size() > 0) {
            final List<Photo> photos = getSelectedPhotos();
            if (photos.size() <= 0) {
                ToastHelper.makeText(this, R.string.SELECT_MONTH_TO_CONTINUE, Toast.LENGTH_SHORT).show();
                return;
            }
            // This dialog stays up until createPhotoBook's onPostExecute dismisses it, or on the
            // Facebook path until likes finish loading and the book task ends.
            progressDialog = ProgressDialog.show(this, null, RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
            // Like counts are loaded first for FacebookPhotoSource so that LikesDescComparator has
            // data for trimming and choosing the cover. createPhotoBook then runs from
            // onGetLikesComplete, not right away.
            if (socialSource instanceof FacebookPhotoSource) {
                ((FacebookPhotoSource) socialSource).loadLikes(photos, new PhotoSource.UpdateListener() {
                    @Override
                    public void onGetCommonPagePhotos(GraphResponse response, Album loadedAlbum) {

                    }

                    @Override
                    public void onGetPhotoComplete(Album loadedAlbum) {

                    }

                    @Override
                    public void onGetPageLikes(GraphResponse response, Album loadedAlbum) {
                        AppLogger.debug(TAG, "onGetPageLikes: response" + response.getRawResponse());
                    }

                    @Override
                    public void onGetLikesComplete(GraphResponse response) {
                        AppLogger.debug(TAG, "onGetLikesComplete: response" + response.getRawResponse());
                        createPhotoBook(photos);
                    }
                });
            } else {
                createPhotoBook(photos);
            }
            AppLogger.debug(TAG, "goNext: socialPhotos size " + photos.size());
        } else {
            showPriceError();
        }
    }

    private void createPhotoBook(List<Photo> photos) {
        if (photos.size() > DeveloperPreferences.pageMaxNumWithCover()) {
            // The list is sorted by likes before subList, so the photos kept are the most liked.
            // subList returns a view backed by the sorted list.
            Collections.sort(photos, new LikesDescComparator());
            photos = photos.subList(0, DeveloperPreferences.pageMaxNumWithCover());
        }
        long oldestTs = latestTs;
        long newestTs = 0L;
        // After this loop oldestTs holds the smallest timestamp and newestTs the largest, so
        // the title reads oldest month first. goNext never calls this with an empty list, so the
        // starting values latestTs and 0 are always replaced.
        for (Photo photo : photos) {
            if (photo.timestamp > newestTs) {
                newestTs = photo.timestamp;
            }
            if (photo.timestamp < oldestTs) {
                oldestTs = photo.timestamp;
            }
        }
        // The pairs hold year first and month second. The title has three cases: the same month
        // gives "March 2023", the same year gives "January - March 2023", and otherwise "November
        // 2022 - February 2023".
        Pair<Integer, Integer> oldest = DeviceUtils.getMonthAndYear(oldestTs);
        Pair<Integer, Integer> newest = DeviceUtils.getMonthAndYear(newestTs);
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH);
        String title = String.format("%s - %s", sdf.format(new Date(oldestTs)), sdf.format(new Date(newestTs)));
        if (newest.first.equals(oldest.first) && newest.second.equals(oldest.second)) {
            title = sdf.format(new Date(newestTs));
        } else if (newest.first.equals(oldest.first)) {
            title = String.format("%s - %s", new SimpleDateFormat("MMMM", Locale.ENGLISH).format(new Date(oldestTs)), sdf.format(new Date(newestTs)));
        }
        // The result has the form {"<source title in lower case>": {"user_id": id, "months":
        // ["2023-01", ...]}}. It lists every selected month, including months whose photos were
        // trimmed away above.
        JSONObject infoJSONObject = new JSONObject();
        try {
            JSONObject sourceObject = new JSONObject();
            sourceObject.put("user_id", socialSource.getUserId());
            JSONArray selectedArray = new JSONArray();
            SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy-MM", Locale.ENGLISH);
            for (long month : selectedDates) {
                selectedArray.put(monthFormat.format(new Date(month)));
            }
            sourceObject.put("months", selectedArray);
            infoJSONObject.put(source.getTitle().toLowerCase(), sourceObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String titleText = title;
        final List<Photo> photoList = photos;
        final JSONObject root = infoJSONObject;
        AsyncTaskCompat.execute(new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {
                // The cover is the most-liked photo. It is picked before the list is reordered by
                // time: oldest first for Instagram and newest first for the other sources.
                Collections.sort(photoList, new LikesDescComparator());
                Photo coverPhoto = photoList.get(0);
                if (socialSource instanceof InstagramPhotoSource) {
                    Collections.sort(photoList, new TimestampAscComparator());
                } else {
                    Collections.sort(photoList, new TimestampDescComparator());
                }
                // The book is created, the design screen is started and this activity finishes,
                // all inside doInBackground. The later onPostExecute only dismisses the progress
                // dialog.
                PhotoBookManager.getInstance().createSocialPhotoBook(titleText, photoList, root, userProfilePhoto, coverPhoto);
                Intent intent = new Intent(WDSelectMonthActivity.this, WDDesignPhotoBookActivity.class);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(intent);
                WDSelectMonthActivity.this.finish();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
        }, new Void[0]);
    }

    /**
     * Builds one page per year. Each page is a FrameLayout in which twelve month cells are placed
     * in rows and columns by setting their left and top margins.
     */
    public class MonthPagerAdapter extends PagerAdapter {
        private View currentView;
        private int cellSize = 0;
        private int cellSizeCapped = 0;
        private int rowCount = 0;
        /**
         * This starting value of 20dp is replaced by updateItemSize before any page is
         * instantiated.
         */
        private int sidePadding = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20.0F);
        private int gap15 = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 15.0F);
        private int gap10 = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10.0F);
        private int padding20 = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20.0F);
        private int pageWidth = 0;
        private int yearCount = 0;
        private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

        /**
         * Row height is the screen height minus the toolbar, the measured year and title headers,
         * fixed gaps of 15, 10, 10 and 20 dp, and the status bar in portrait, divided by rowCount.
         * The cell size is the smaller of that height and the width after 20dp margins on each
         * side, split across the columns. Example: width 1080px at density 3 gives (1080 - 120) /
         * 3 = 320; with a row height of 300, cellSize is 300.
         */
        public void updateItemSize() {
            DisplayMetrics metrics = DeviceUtils.getDisplayMetrics(WDSelectMonthActivity.this);
            rowCount = 12 / columnCount;
            yearContainer.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            selectedText.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            titleContainer.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int statusHeight = 0;
            if (!landscape) {
                statusHeight = DeviceUtils.getStatusHeight(WDSelectMonthActivity.this);
            }
            int height = (metrics.heightPixels - getmToolbarHeight() - yearContainer.getMeasuredHeight() - titleContainer.getMeasuredHeight() - gap15 - gap10 - DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10.0F) - padding20 - statusHeight) / rowCount;
            cellSize = Math.min((metrics.widthPixels - DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20.0F) * 2) / columnCount, height);
            cellSizeCapped = cellSize;
            // On physical screens of 7 inches or more, the circle is capped at 100, 120, 130 or
            // 140 dp depending on size. Below 7 inches, cellSizeCapped stays equal to cellSize.
            double inches = PurpleRainApp.getLastInstance().getRealScreenSize();
            if (inches >= 7 && inches < 8) {
                cellSizeCapped = Math.min(cellSize, DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 100.0F));
            } else if (inches >= 8 && inches < 9) {
                cellSizeCapped = Math.min(cellSize, DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 120.0F));
            } else if (inches >= 9 && inches < 10) {
                cellSizeCapped = Math.min(cellSize, DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 130.0F));
            } else if (inches >= 10) {
                cellSizeCapped = Math.min(cellSize, DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 140.0F));
            }
            // Shrink the cell until the side padding covers the gap between cell and circle
            int widthPadding;
            int side;
            // Example: width 1080, 3 columns and cellSize equal to cellSizeCapped at 300 give
            // widthPadding 0 and side (1080 - 900) / 2 = 90, so the loop runs once. The
            // post-decrement in the condition lowers cellSize by one on every check, including the
            // last, so cellSize ends at 299.
            do {
                widthPadding = cellSize - cellSizeCapped;
                side = (metrics.widthPixels - cellSizeCapped * columnCount - columnCount * widthPadding) / 2;
            } while ((cellSize-- - cellSizeCapped) / 2 + side < widthPadding);
            // sidePadding becomes both the page container's side margins and an offset added to
            // each cell's left margin.
            sidePadding = side;
            pageWidth = metrics.widthPixels;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        public void setYearCount(int yearCount) {
            this.yearCount = yearCount;
        }

        @Override
        public int getCount() {
            return yearCount;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Unboxing needs a mapping for every position below getCount, which refreshYears
            // guarantees by filling indexes 0 through yearCount - 1.
            int year = yearByPosition.get(position);
            FrameLayout itemContainer = new FrameLayout(container.getContext());
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(pageWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = sidePadding;
            layoutParams.rightMargin = sidePadding;
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            itemContainer.setLayoutParams(layoutParams);
            for (int row = 0; row < rowCount; row++) {
                for (int col = 0; col < columnCount; col++) {
                    final FrameLayout root = (FrameLayout) LayoutInflater.from(container.getContext()).inflate(R.layout.list_item_select_month, itemContainer, false);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(cellSize, cellSize);
                    params.leftMargin = cellSize * col + sidePadding;
                    params.topMargin = cellSize * row;
                    root.setLayoutParams(params);
                    final TextView monthText = (TextView) root.findViewById(R.id.tv_month);
                    TextView tvPrintedDate = (TextView) root.findViewById(R.id.tv_printed_date);
                    // Cells run left to right, then top to bottom. Example: in landscape with 6
                    // columns, row 1, column 2 is month 1 * 6 + 2 + 1 = 9.
                    final int month = row * columnCount + col + 1;
                    Date calendarDate = DeviceUtils.calculateDateByYearAndMonth(year, month);
                    final Pair<Integer, Integer> current = DeviceUtils.getMonthAndYear(currentTs);
                    boolean isPastSelection = false;
                    // Earlier years, and months before the current one in the current year, count
                    // as past. Later years leave the flag false.
                    if (year == current.first && month - 1 < current.second) {
                        isPastSelection = true;
                    } else if (year == current.first && month - 1 >= current.second) {
                        isPastSelection = false;
                    } else if (year < current.first) {
                        isPastSelection = true;
                    }
                    // This preference decides whether the current month can be selected. Without
                    // it, the current month is drawn disabled and its count is hidden.
                    boolean enableCurrentMonth = PreferenceStore.instance().getBoolean("SocialCurrentMonthOption", false);
                    if (calendarDate != null) {
                        final List<Photo> socialPhotos = socialSource.getPhotosByDate(calendarDate.getTime());
                        // A printed month shows its stored text in place of a photo count and
                        // keeps that text whatever its date.
                        if (printedMonths.keySet().contains(calendarDate.getTime())) {
                            tvPrintedDate.setText(printedMonths.get(calendarDate.getTime()));
                        } else {
                            if (socialPhotos.size() != 1) {
                                tvPrintedDate.setText(String.format(RegionHelper.getString(R.string.TXT_COUNT_PHOTOS), socialPhotos.size()));
                            } else {
                                tvPrintedDate.setText(String.format(RegionHelper.getString(R.string.TXT_COUNT_PHOTO), socialPhotos.size()));
                            }
                            // The count is cleared for the current month and for future months,
                            // except the current month when the preference allows it.
                            if (!isPastSelection && (!enableCurrentMonth || (year != current.first || month - 1 != current.second))) {
                                tvPrintedDate.setText("");
                            }
                        }
                        tvPrintedDate.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                        int size = Math.min(cellSize - tvPrintedDate.getMeasuredHeight(), cellSizeCapped);
                        // A month with no photos, or the current month without the preference,
                        // gets the disabled style, or the past style for past months. A tap then
                        // explains why the month cannot be chosen.
                        if (socialPhotos == null || socialPhotos.isEmpty() || year == current.first && month - 1 == current.second && !enableCurrentMonth) {
                            monthText.setTextColor(getResources().getColorStateList(R.color.select_month_text_color_disabled));
                            monthText.setBackgroundResource(R.drawable.circle_bg_green_disabled);
                            if (isPastSelection) {
                                monthText.setTextColor(WDSelectMonthActivity.this.getResources().getColor(R.color.select_month_circle_bg_normal_gray));
                                monthText.setBackgroundResource(R.drawable.circle_bg_past);
                            }
                            monthText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AppLogger.debug(TAG, "onClick: ");
                                    if (year == current.first && month - 1 == current.second) {
                                        new AlertDialog.Builder(WDSelectMonthActivity.this)
                                                .setTitle(R.string.CURRENT_MONTH)
                                                .setMessage(R.string.CURRENT_MONTH_ALERT_MSG)
                                                .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                })
                                                .create()
                                                .show();
                                    } else {
                                        new AlertDialog.Builder(WDSelectMonthActivity.this)
                                                .setTitle(R.string.NO_PHOTO)
                                                .setMessage(R.string.NO_PHOTO_THIS_MONTH)
                                                .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                })
                                                .create()
                                                .show();
                                    }
                                }
                            });
                        } else {
                            // The tag holds this month's photo count.
                            monthText.setTag(socialPhotos.size());
                            monthText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    needMorePhotos = false;
                                    if (!monthText.isSelected()) {
                                        selectedDates.contains(calendarDate.getTime());
                                    }
                                    // toggleDate updates the cell's selected state, both date
                                    // lists and the title, without rebuilding the page.
                                    toggleDate(monthText, calendarDate, null);
                                }
                            });
                            monthText.setTextColor(getResources().getColorStateList(R.color.select_month_text_color));
                            monthText.setBackgroundResource(R.drawable.circle_bg_green);
                        }
                        // Selection is restored from selectedDates, so rebuilt pages keep the
                        // user's choices.
                        monthText.setSelected(selectedDates.contains(calendarDate.getTime()));
                        SimpleDateFormat sdf = new SimpleDateFormat("MMM", Locale.ENGLISH);
                        monthText.setText(sdf.format(calendarDate));
                    }
                    tvPrintedDate.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    // The circle is the cell minus the height of the count label, capped at
                    // cellSizeCapped, and is applied as a square.
                    int size = Math.min(cellSize - tvPrintedDate.getMeasuredHeight(), cellSizeCapped);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
                    lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                    monthText.setLayoutParams(lp);
                    itemContainer.addView(root);
                }
            }
            container.addView(itemContainer, 0);
            return itemContainer;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            currentView = (View) object;
        }

        public View getCurrentItem() {
            return currentView;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged destroy and recreate every page. That is
            // needed because years, sizes and selections change while page positions stay the
            // same.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }
    }

    /**
     * The previous arrow is hidden on the first page and the next arrow on the last. With a single
     * year, both are hidden.
     */
    private void updateArrows() {
        prevArrow.setEnabled(viewPager.getCurrentItem() > 0);
        prevArrow.setVisibility(viewPager.getCurrentItem() > 0 ? View.VISIBLE : View.INVISIBLE);
        if (pagerAdapter != null && viewPager.getCurrentItem() < pagerAdapter.getCount() - 1) {
            nextArrow.setEnabled(true);
            nextArrow.setVisibility(View.VISIBLE);
        } else {
            nextArrow.setEnabled(false);
            nextArrow.setVisibility(View.INVISIBLE);
        }
    }

    private void toggleDate(TextView view, final Date calendarDate, TextView tvPrintedDate) {
        // A month that was selected and is now being unselected is recorded permanently, so
        // addMorePhotos skips it later.
        if (view.isSelected() && !deselectedDates.contains(calendarDate.getTime())) {
            deselectedDates.add(calendarDate.getTime());
        }
        view.setSelected(!view.isSelected());
        if (view.isSelected()) {
            if (!selectedDates.contains(calendarDate.getTime())) {
                selectedDates.add(calendarDate.getTime());
            }
        } else {
            if (selectedDates.contains(calendarDate.getTime())) {
                // The primitive long cannot widen to int, so it is boxed and remove(Object)
                // deletes the entry by value, not by index.
                selectedDates.remove(calendarDate.getTime());
            }
        }
        updateTitle();

    }

    /**
     * Returns the sign of the difference instead of casting the long difference to int, which
     * could lose the sign for large gaps. Newer photos sort first.
     */
    private static class TimestampDescComparator implements Comparator<Photo> {
        @Override
        public int compare(Photo o1, Photo o2) {
            long balance = o2.timestamp - o1.timestamp;
            if (balance < 0) {
                return -1;
            } else if (balance > 0) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * Mirror of TimestampDescComparator: older photos sort first.
     */
    private static class TimestampAscComparator implements Comparator<Photo> {
        @Override
        public int compare(Photo o1, Photo o2) {
            long balance = o1.timestamp - o2.timestamp;
            if (balance < 0) {
                return -1;
            } else if (balance > 0) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * Photos with more likes sort first, and equal counts compare as 0.
     */
    private static class LikesDescComparator implements Comparator<Photo> {
        @Override
        public int compare(Photo o1, Photo o2) {
            return o2.likesCount - o1.likesCount;
        }
    }

    @Override
    protected void release() {
    }
}
