/*
 * Drives the map tab under Robolectric. The My Maps list is backed by a DBHelper city row and a
 * file in the app's files directory. The province lists are reached from the action bar's add
 * button, and a province has a place list, refresh and retry, and a map whose pins open the place
 * detail. The shared bangkok() helpers set the device position, open the lists, choose the A-Z
 * list and select its row at position 1 (Bangkok), so several tests start from Bangkok's places.
 * Static fields such as MainActivity.isSearch and ProvincePOIFragment.isCurrentProvince carry
 * state between screens, and quiet() resets the search flag after each test.
 */
package com.peltebex.touristapp.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.peltebex.touristapp.MainActivity;
import com.peltebex.touristapp.R;
import com.peltebex.touristapp.Tabs;
import com.peltebex.touristapp.utils.DBHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** The map tab: my maps, the province lists, a province's list and map, search, place detail. */
@RunWith(RobolectricTestRunner.class)
public class MapTabTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void quiet() {
        Tabs.quiet();
        // The search test sets this static flag; it is reset so that later tests do not start in
        // search mode.
        MainActivity.isSearch = false;
    }

    /**
     * Sends a down, move and up sequence across the row's vertical middle, right to left, 50 ms
     * apart, so the SwipeMenuListView opens that row's menu. With a width of 480 the x values are
     * 470, then 240, then 10.
     */
    private static void swipeLeft(ListView list, int row) {
        View v = list.getChildAt(row);
        float y = v.getTop() + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, list.getWidth() - 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, list.getWidth() / 2f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, y, 0));
    }

    @Test
    public void myMapsListsTheDownloadedCitiesAndSwipeDeletesOne() throws Exception {
        // A city row and a matching empty map file are both created, so the list shows one entry,
        // and the delete can be checked against both the database and the file.
        new DBHelper(app).insertCity("38", "Chiang Mai", "http://img.mapcdn.example/ChiangMai.map", "ChiangMai.map",
                "http://images.example/province/ChiangMai_2_full.png", "http://images.example/province/ChiangMai_2.png", "18.78", "98.98");
        File map = new File(app.getFilesDir(), "ChiangMai.map");
        assertTrue(map.createNewFile());
        MainActivity main = Tabs.main(2);
        Tabs.pass(500);
        SwipeMenuListView list = (SwipeMenuListView) main.findViewById(R.id.mymap_listview);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.GONE, main.findViewById(R.id.empty_map).getVisibility());
        swipeLeft(list, 0);
        // The swipe menu's content comes from the most recent PopupWindow, whose "Delete" text is
        // pressed; the delete is then confirmed through the dialog's positive button.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        Tabs.text(menu.getContentView(), "Delete").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        Tabs.pass(100);
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(new DBHelper(app).getAllCity().isEmpty());
        assertFalse(map.exists());
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_map).getVisibility());
    }

    /** The province lists, then Bangkok's places after a refused token. */
    static MainActivity bangkok() throws Exception {
        return bangkok(13.7466, 100.5302);
    }

    /** The same, with the device at a point. */
    static MainActivity bangkok(double lat, double lng) throws Exception {
        // The position is set before Tabs.main builds the activity, so it is in place when the tab
        // starts.
        Tabs.here(lat, lng);
        MainActivity main = Tabs.main(2);
        // The add button becomes visible only after the tab has loaded, so the test waits before
        // clicking it.
        assertTrue(Tabs.until(() -> MainActivity.action.findViewById(R.id.add).getVisibility() == View.VISIBLE));
        MainActivity.action.findViewById(R.id.add).performClick();
        // The lists open on the tab last used.
        assertTrue(Tabs.until(() -> Tabs.text(main.getWindow().getDecorView(), "Popular") != null));
        // Picking Popular first gives a known start whatever tab was used last; "1/5" shows that
        // its pages have loaded.
        Tabs.click(main.getWindow().getDecorView(), "Popular");
        assertTrue(Tabs.until(() -> Tabs.text(main.getWindow().getDecorView(), "1/5") != null));
        ((android.support.v4.view.ViewPager) main.findViewById(R.id.prov_viewpager)).setCurrentItem(2, false);
        Tabs.click(main.getWindow().getDecorView(), "A-Z");
        // The wait ends once the A-Z list has all 8 provinces in its adapter.
        assertTrue(Tabs.until(() -> main.findViewById(R.id.prov_listview) != null
                && ((ListView) main.findViewById(R.id.prov_listview)).getAdapter() != null
                && ((ListView) main.findViewById(R.id.prov_listview)).getAdapter().getCount() == 8));
        ListView provinces = (ListView) main.findViewById(R.id.prov_listview);
        // The list is alphabetical, with Ayutthaya at 0 and Bangkok at 1, which is the row clicked
        // next.
        assertEquals("Ayutthaya", ((MyMapListItem) provinces.getAdapter().getItem(0)).getCityName());
        assertEquals("rows readable on the list's light background", 0xFF212121, ((android.widget.TextView) provinces.getChildAt(0)).getCurrentTextColor());
        provinces.performItemClick(null, 1, 1);
        assertTrue("the places of Bangkok, after a refused token", Tabs.until(() -> Tabs.text(main.getWindow().getDecorView(), "Bangkok Art and Culture Centre") != null));
        assertEquals("Bangkok", Tabs.title());
        return main;
    }

    @Test
    public void theDevicesOwnProvinceIsToldApartAndAPullReloadsItsPlaces() throws Exception {
        MainActivity main = bangkok();
        assertTrue("the device is in Bangkok", com.peltebex.touristapp.province.ProvincePOIFragment.isCurrentProvince);
        ListView places = (ListView) main.findViewById(R.id.category_list);
        // The old adapter is kept so that a refresh can be detected by identity, since the new
        // adapter has the same count.
        android.widget.ListAdapter before = places.getAdapter();
        // SwipeRefreshLayout keeps its listener in the private field mListener, which reflection
        // reads so onRefresh can be called the way a pull would call it. A renamed field would
        // make getDeclaredField throw.
        java.lang.reflect.Field listener = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.poi_swiperefresh))).onRefresh();
        assertTrue(Tabs.until(() -> ((ListView) main.findViewById(R.id.category_list)).getAdapter() != before));
        assertEquals(before.getCount(), ((ListView) main.findViewById(R.id.category_list)).getAdapter().getCount());
        // count walks the whole window to check that the reload did not add a second
        // category_list.
        assertEquals("the new list replaces the old one", 1, count(main.getWindow().getDecorView(), R.id.category_list));

        // With the server down a refresh shows pro_retry. The server is back up before retry is
        // pressed, so that retry can load a new adapter.
        Tabs.serverDown(true);
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.poi_swiperefresh))).onRefresh();
        assertTrue(Tabs.until(() -> main.findViewById(R.id.pro_retry).isShown()));
        Tabs.serverDown(false);
        android.widget.ListAdapter failed = ((ListView) main.findViewById(R.id.category_list)).getAdapter();
        main.findViewById(R.id.pro_retry).performClick();
        assertTrue("retry loads again", Tabs.until(() -> ((ListView) main.findViewById(R.id.category_list)).getAdapter() != failed));
    }

    private static int count(View v, int id) {
        // Counts the view itself if its id matches, then recurses into children only when it is a
        // ViewGroup. A leaf therefore returns 0 or 1.
        int n = v.getId() == id ? 1 : 0;
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) n += count(((android.view.ViewGroup) v).getChildAt(i), id);
        return n;
    }

    @Test
    public void failedProvinceListsShowTheirRetry() throws Exception {
        // The server is down before the activity is built, so the Popular and A-Z lists both fail
        // and each shows its own retry view.
        Tabs.serverDown(true);
        MainActivity main = Tabs.main(2);
        assertTrue(Tabs.until(() -> MainActivity.action.findViewById(R.id.add).getVisibility() == View.VISIBLE));
        MainActivity.action.findViewById(R.id.add).performClick();
        assertTrue(Tabs.until(() -> Tabs.text(main.getWindow().getDecorView(), "Popular") != null));
        Tabs.click(main.getWindow().getDecorView(), "Popular");
        assertTrue("popular", Tabs.until(() -> main.findViewById(R.id.pop_retry) != null && main.findViewById(R.id.pop_retry).isShown()));
        Tabs.click(main.getWindow().getDecorView(), "A-Z");
        assertTrue("A-Z", Tabs.until(() -> main.findViewById(R.id.A_to_Z_retry) != null && main.findViewById(R.id.A_to_Z_retry).isShown()));
    }

    @Test
    public void aProvinceElsewhereIsNotTheDevicesOwn() throws Exception {
        // Places the device in Chiang Mai while the helper still opens Bangkok, so the
        // current-province flag must be false.
        bangkok(18.7883, 98.9853);
        assertFalse("the device is in Chiang Mai", com.peltebex.touristapp.province.ProvincePOIFragment.isCurrentProvince);
    }

    /** Whether the screen's map has a pin, named after its place, for every place of the list. */
    private static boolean pinsFor(android.app.Activity screen, java.util.List<FourSquarePlaceListItem> places) {
        // Pins are matched through the content descriptions of the map's child views.
        // String.valueOf turns a missing description into "null".
        java.util.Set<String> pinned = new java.util.HashSet<>();
        android.view.ViewGroup map = (android.view.ViewGroup) screen.findViewById(R.id.mapboxview);
        for (int c = 0; map != null && c < map.getChildCount(); c++) pinned.add(String.valueOf(map.getChildAt(c).getContentDescription()));
        // A null or empty list gives false, so a wait on this keeps going until places are loaded.
        // Pins for names outside the list are not checked.
        if (places == null || places.isEmpty()) return false;
        for (FourSquarePlaceListItem place : places) if (!pinned.contains(place.getName())) return false;
        return true;
    }

    @Test
    public void aProvinceFromTheListsShowsItsPlacesAndPinsThatOpenThem() throws Exception {
        MainActivity main = bangkok();
        Tabs.click(main.getWindow().getDecorView(), "Map");
        assertTrue("a pin per place", Tabs.until(() -> pinsFor(main, MapVFragment.fourSquarePlaceList)));
        // The pin is found by the first place's name. Tapping it shows the info view, whose goto
        // button starts MapPoiDetail with that name.
        View pin = Tabs.text(main.findViewById(R.id.mapboxview), MapVFragment.fourSquarePlaceList.get(0).getName());
        pin.performClick();
        main.findViewById(R.id.info_goto).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(MapPoiDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals(pin.getContentDescription(), detail.getStringExtra("name"));
        FourSquarePlaceListItem noContact = null;
        // Searches the province fragment's static list for Wat Arun, keeping the last match, and
        // then checks that its missing phone and website both read "-".
        for (FourSquarePlaceListItem place : com.peltebex.touristapp.province.ProvincePOIFragment.fourSquarePlaceList) {
            if (place.getName().equals("Wat Arun")) noContact = place;
        }
        assertEquals("a missing phone and website read \"-\"", "--", noContact.getPhone() + noContact.getUrl());
    }

    @Test
    public void searchOpensTheResultsAndCloseLeavesSearch() throws Exception {
        Filter filter = Robolectric.buildActivity(Filter.class).setup().get();
        // The flag is set by hand so that the close button can be seen to clear it and finish the
        // activity.
        MainActivity.isSearch = true;
        filter.getSupportActionBar().getCustomView().findViewById(R.id.close_filter_btn).performClick();
        assertFalse(MainActivity.isSearch);
        assertTrue(filter.isFinishing());

        bangkok();
        filter = Robolectric.buildActivity(Filter.class).setup().get();
        // The food tile starts MapSearchActivity with the category "Food"; that intent is then
        // used to build the results screen.
        filter.findViewById(R.id.food_layout).performClick();
        Intent search = shadowOf(filter).getNextStartedActivity();
        assertEquals(MapSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("Food", search.getStringExtra("category"));
        MapSearchActivity results = Robolectric.buildActivity(MapSearchActivity.class, search).setup().get();
        Tabs.click(results.getWindow().getDecorView(), "Map");
        // The search results keep their places in MapVFragment2's static list, separate from the
        // province list used above.
        assertTrue("a pin per place found", Tabs.until(() -> pinsFor(results, MapVFragment2.fourSquarePlaceList)));
    }

    @Test
    public void placeDetailShowsTheVenueAndTogglesTheFavourite() throws Exception {
        Tabs.main(1);
        // Every field the detail screen reads is passed as an extra, including isFav false and
        // "TopTenActivity" as the caller.
        Intent open = new Intent(app, MapPoiDetail.class).putExtra("id", "v-bk-art-2").putExtra("name", "Jim Thompson House")
                .putExtra("lat", "13.7492").putExtra("lng", "100.5283").putExtra("state", "Bangkok").putExtra("phone", "+66 2 216 7368")
                .putExtra("url", "http://www.jimthompsonhouse.example").putExtra("rating", "8.8").putExtra("formattedAddress", "6 Soi Kasemsan 2")
                .putExtra("address", "6 Soi Kasemsan 2").putExtra("city", "Bangkok").putExtra("crossStreet", "").putExtra("postalCode", "10330")
                .putExtra("imageUrl", "http://images.example/venue/320x121/v-bk-art-2.jpg").putExtra("prefix", "http://images.example/venue/")
                .putExtra("suffix", "/v-bk-art-2.jpg").putExtra("officeHours", "").putExtra("category", "").putExtra("categoryIcon", "")
                .putExtra("title2", "Bangkok")
                .putExtra("isFav", false).putExtra("from", "TopTenActivity");
        MapPoiDetail detail = Robolectric.buildActivity(MapPoiDetail.class, open).setup().get();
        // The opening hours and description arrive after the screen starts, so the test waits for
        // the hours text first.
        assertTrue(Tabs.until(() -> Tabs.text(detail.getWindow().getDecorView(), "Daily 09:00-18:00") != null));
        assertNotNull(Tabs.text(detail.getWindow().getDecorView(), "Teak houses and a collection of Asian art."));
        assertNotNull("a grey heart to tap", ((android.widget.ImageView) detail.findViewById(R.id.placedetail_favorite_poi)).getDrawable());
        // The phone view starts an ACTION_DIAL intent, and the website view starts an intent whose
        // data is the venue's URL.
        detail.findViewById(R.id.placedetail_phone_poi).performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(detail).getNextStartedActivity().getAction());
        detail.findViewById(R.id.placedetail_website_poi).performClick();
        assertEquals("http://www.jimthompsonhouse.example", shadowOf(detail).getNextStartedActivity().getDataString());
        Tabs.favouriteTwice(detail.findViewById(R.id.placedetail_favorite_poi));
    }
}
