/*
 * Tests the home tab. The interest choices are written to the "interestFilterJSON" preference
 * before MainActivity is built, and they decide which category rows the home list shows. Banner
 * clicks are routed by the slider's position to a browser intent or a tab switch. The interest
 * filter is started for result, and its result is fed back to MainActivity by hand with
 * shadowOf(main).receiveResult, since Robolectric only records started activities. The last test
 * opens TopTenActivity directly with its extras and checks its rows, star and detail intent.
 */
package com.peltebex.touristapp.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.daimajia.slider.library.SliderLayout;
import com.peltebex.touristapp.MainActivity;
import com.peltebex.touristapp.R;
import com.peltebex.touristapp.Tabs;
import com.peltebex.touristapp.map.MapPoiDetail;
import com.peltebex.touristapp.utils.SharedPreference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The home tab: interests, banners, choosing interests and the top places of a category. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {
    private final android.content.Context app = RuntimeEnvironment.getApplication();

    @After
    public void quiet() {
        Tabs.quiet();
    }

    /**
     * Adapter position 0 is a header, so the loop starts at 1 and reads the titles from
     * NewHomeFragment's static list at i - 1. For example, an adapter count of 4 yields the titles
     * of list items 0 to 2.
     */
    private static List<String> titles(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 1; i < list.getAdapter().getCount(); i++) out.add(NewHomeFragment.newHomeListItemList.get(i - 1).getTitle());
        return out;
    }

    private void interests(String... on) throws Exception {
        JSONObject filter = new JSONObject();
        // Every key is first set to false so that only the keys passed in are true; keys the app
        // does not find would not simply read as off.
        for (String key : new String[]{"art", "attraction", "event", "food", "nightlife", "outdoor", "accomodation", "shop", "travel"}) {
            filter.put(key, false);
        }
        for (String key : on) filter.put(key, true);
        // This is stored before Tabs.main runs, so the tab reads these choices when it first
        // builds its list.
        SharedPreference.setPreference(app, "interestFilterJSON", filter.toString());
    }

    @Test
    public void theInterestListFollowsTheChosenInterests() throws Exception {
        // Three interests give three rows, in the fixed category order, and the
        // choose-your-interest image is gone.
        interests("art", "food", "travel");
        MainActivity main = Tabs.main(1);
        ListView list = (ListView) main.findViewById(R.id.homeListview);
        assertEquals(List.of("Art Galleries in Bangkok that should not miss", "Top restaurants in Bangkok",
                "Tour guides and travel agents in Bangkok"), titles(list));
        assertEquals(View.GONE, main.findViewById(R.id.choose_your_interest_iv).getVisibility());
    }

    @Test
    public void noInterestShowsTheChooseImage() throws Exception {
        // With every key false the adapter holds only its header, so the count is 1 and the choose
        // image shows.
        interests();
        MainActivity main = Tabs.main(1);
        assertEquals(1, ((ListView) main.findViewById(R.id.homeListview)).getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.choose_your_interest_iv).getVisibility());
    }

    @Test
    public void bannersOpenTheirLinkOrTab() throws Exception {
        MainActivity main = Tabs.main(1);
        SliderLayout slider = (SliderLayout) main.findViewById(R.id.package_slider);
        // The banner list is filled after the fragment starts, so the test waits for it to be
        // non-null before reading its size.
        NewHomeFragment home = (NewHomeFragment) main.getSupportFragmentManager().findFragmentByTag("1");
        assertTrue(Tabs.until(() -> home.homeBannerItemList != null));
        assertEquals("the banner of 2020 is over", 3, home.homeBannerItemList.size());
        // onSliderClick is given null, so the target comes from the slider's current position:
        // position 0 opens a link, 1 switches to tab 2 and 2 switches to tab 4.
        slider.setCurrentPosition(0);
        home.onSliderClick(null);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals("http://www.tourism.example/amazing", browser.getDataString());
        slider.setCurrentPosition(1);
        home.onSliderClick(null);
        assertEquals(2, MainActivity.tabHost.getCurrentTab());
        // The tab is reset to 0 so that the check after the third banner sees a switch that banner
        // made.
        MainActivity.tabHost.setCurrentTab(0);
        slider.setCurrentPosition(2);
        home.onSliderClick(null);
        assertEquals(4, MainActivity.tabHost.getCurrentTab());
    }

    /** The interest filter as the home tab's Filter button starts it, with food and art tapped. */
    private static InterestFilterActivity filter(MainActivity main) throws Exception {
        MainActivity.action.findViewById(R.id.filter_btn).performClick();
        // peek leaves the started intent queued, so later getNextStartedActivityForResult calls
        // can still take it to route the result back.
        assertTrue(Tabs.until(() -> shadowOf(main).peekNextStartedActivityForResult() != null));
        InterestFilterActivity filter = Robolectric.buildActivity(InterestFilterActivity.class, shadowOf(main).peekNextStartedActivityForResult().intent).setup().get();
        // Both taps toggle. Starting from art and attraction, this turns food on and art off,
        // which the Done case then expects as attraction and food.
        filter.findViewById(R.id.food_layout).performClick();
        filter.findViewById(R.id.art_layout).performClick();
        return filter;
    }

    @Test
    public void choosingInterestsRewritesTheListAndBackKeepsIt() throws Exception {
        interests("art", "attraction");
        MainActivity main = Tabs.main(1);
        ListView list = (ListView) main.findViewById(R.id.homeListview);
        InterestFilterActivity filter = filter(main);
        filter.getSupportActionBar().getCustomView().findViewById(R.id.backBtn).performClick();
        // Back must not save the taps, so the stored art flag is still true.
        assertEquals(new JSONObject(SharedPreference.getPreference(app, "interestFilterJSON")).getBoolean("art"), true);
        // The filter's own result code is delivered with no data, and the list has to stay as it
        // was.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, shadowOf(filter).getResultCode(), null);
        assertEquals("back keeps the list", List.of("Art Galleries in Bangkok that should not miss", "Places to go for sightseeing in Bangkok"), titles(list));

        // A fresh filter activity toggles the same two tiles again, starting from the unchanged
        // stored choice.
        filter = filter(main);
        filter.getSupportActionBar().getCustomView().findViewById(R.id.interest_done_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        // The result intent from Done goes back with RESULT_OK, and the list is rebuilt as
        // attraction and food.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        assertEquals("Done rewrites the list", List.of("Places to go for sightseeing in Bangkok", "Top restaurants in Bangkok"), titles(list));
    }

    @Test
    public void aCategoryListsItsTopPlacesToStarAndOpen() throws Exception {
        Tabs.main(1);
        Intent open = new Intent(app, TopTenActivity.class).putExtra("category", "Arts,Entertainment")
                .putExtra("interest", "Art Galleries in Bangkok that should not miss").putExtra("title2", "Bangkok");
        TopTenActivity top = Robolectric.buildActivity(TopTenActivity.class, open).setup().get();
        ListView list = (ListView) top.findViewById(R.id.topten_list);
        // The wait's outcome is not asserted; the next line checks the count and uses -1 when no
        // adapter was set, so the failure reads as a count.
        Tabs.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        assertEquals("the first token is refused and the next one used", 4, list.getAdapter() == null ? -1 : list.getAdapter().getCount());
        assertEquals("Bangkok Art and Culture Centre", ((android.widget.TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.item_name)).getText().toString());

        // Row 2 is a place row, because row 0 is the header. The star on it is toggled twice, and
        // the same view is then passed to the click that opens the detail.
        View row = list.getAdapter().getView(2, null, list);
        Tabs.favouriteTwice(row.findViewById(R.id.item_star));

        list.performItemClick(null, 0, 0);
        assertNull("the header opens nothing", shadowOf(top).getNextStartedActivity());
        list.performItemClick(row, 2, 2);
        Intent detail = shadowOf(top).getNextStartedActivity();
        assertEquals(MapPoiDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals("Jim Thompson House", detail.getStringExtra("name"));
        assertEquals("v-bk-art-2", detail.getStringExtra("id"));
    }
}
