/*
 * Exercises the favourites tab under Robolectric by starring places through AppUtils.addFav and
 * switching MainActivity's tab host to index 3. Each test then drives the state list, a state's
 * place list and the edit and delete flow with view clicks. It checks adapters, visibility,
 * started intents and the stored "newFavorite" preference. MainActivity.tabHost,
 * MainActivity.action and NewFavoriteListFragment.favoriteStack are static, so state outlives a
 * single activity; quiet() runs after every test to clear the stack and call Tabs.quiet().
 */
package com.peltebex.touristapp.favorite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.peltebex.touristapp.MainActivity;
import com.peltebex.touristapp.R;
import com.peltebex.touristapp.favorite.listitem.NewFavoriteStateListItem;
import com.peltebex.touristapp.Tabs;
import com.peltebex.touristapp.map.FourSquarePlaceListItem;
import com.peltebex.touristapp.map.MapPoiDetail;
import com.peltebex.touristapp.utils.AppUtils;
import com.peltebex.touristapp.utils.SharedPreference;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The favourites tab: the states with saved places, a state's places, and deleting them. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTabTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void quiet() {
        Tabs.quiet();
        // favoriteStack is a static field, so building a new MainActivity in the next test does
        // not empty it; clearing it here keeps one test's open screens from leaking into the next.
        NewFavoriteListFragment.favoriteStack.clear();
    }

    /** Stars the places through the app's own favourite code, then opens the favourites tab. */
    private MainActivity favourites(String... idAndState) throws Exception {
        MainActivity main = Tabs.main(1);
        // The instance is dropped at once and addFav is called statically below, so the
        // constructor runs only for its side effects, and it runs before any place is starred.
        new AppUtils(app, main);
        // Arguments are read in pairs, an id at each even index and a state name after it. For
        // example ("a","Bangkok","b","Chiang Mai") stars two places. An odd count throws at
        // idAndState[i + 1], and no arguments star nothing.
        for (int i = 0; i < idAndState.length; i += 2) {
            FourSquarePlaceListItem place = new FourSquarePlaceListItem();
            String id = idAndState[i];
            place.setId(id);
            place.setName("Place " + id);
            place.setAddress(id + " Road");
            place.setCrossStreet("");
            place.setLat("13.74");
            place.setLng("100.53");
            // The same state name is used as city and state. Places sharing it are grouped into
            // one state row, which is why "a" and "c" in Bangkok count as "2 Places".
            place.setCity(idAndState[i + 1]);
            place.setState(idAndState[i + 1]);
            place.setPostalCode("10330");
            place.setPhone("+66 2 000 0000");
            place.setUrl("http://" + id + ".example");
            place.setRating("8.5");
            place.setPrefix("http://images.example/venue/");
            place.setSuffix("/" + id + ".jpg");
            place.setOfficeHours("");
            place.setCategoryIcon("");
            // Builds the second text line that the place row shows, e.g. "b Road, Chiang Mai",
            // which the state test looks for.
            place.setFormattedAddress(id + " Road, " + idAndState[i + 1]);
            place.setImageUrl("");
            AppUtils.addFav(place);
        }
        // The favourites tab is opened only after every place is stored, and the pause afterwards
        // lets its lists settle before the caller inspects them.
        MainActivity.tabHost.setCurrentTab(3);
        Tabs.pass(300);
        return main;
    }

    private static ListView states(MainActivity main) {
        return (ListView) main.findViewById(R.id.favorite_state_listview);
    }

    private static ListView places(MainActivity main) {
        return (ListView) main.findViewById(R.id.new_fav_listview);
    }

    /**
     * Assumes edit mode is on and some rows are ticked. It presses delete, accepts the most recent
     * AlertDialog with its positive button, and then waits for the list to redraw.
     */
    private static void confirmDelete(MainActivity main) throws Exception {
        main.findViewById(R.id.delete_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        Tabs.pass(300);
    }

    @Test
    public void withNothingSavedTheImageLeadsToTheMapTab() throws Exception {
        // With no arguments nothing is starred, so the empty-state image shows, and tapping it
        // switches the tab host to index 1.
        MainActivity main = favourites();
        View empty = main.findViewById(R.id.new_empty_place_image);
        assertEquals(View.VISIBLE, empty.getVisibility());
        empty.performClick();
        assertEquals(1, MainActivity.tabHost.getCurrentTab());
    }

    @Test
    public void eachStateIsListedWithItsCountAndOpensItsPlaces() throws Exception {
        // Three places in two states give two rows, listed in the order the states were first
        // starred: Bangkok (a and c) at 0, then Chiang Mai at 1.
        MainActivity main = favourites("a", "Bangkok", "b", "Chiang Mai", "c", "Bangkok");
        ListView states = states(main);
        assertEquals(2, states.getAdapter().getCount());
        assertEquals("2 Places", ((NewFavoriteStateListItem) states.getAdapter().getItem(0)).getPlaceAmount());
        assertEquals("Chiang Mai", ((NewFavoriteStateListItem) states.getAdapter().getItem(1)).getStateName());

        // Opening Chiang Mai gives a place list whose position 0 is the state's header and
        // position 1 is place "b", so the count is 2.
        states.performItemClick(null, 1, 1);
        Tabs.pass(300);
        ListView places = places(main);
        assertEquals("the state's header and its place", 2, places.getAdapter().getCount());
        View row = places.getAdapter().getView(1, null, places);
        assertTrue(Tabs.text(row, "Place b") != null && Tabs.text(row, "b Road, Chiang Mai") != null && Tabs.text(row, "8.5") != null);
        // Position 0 is the header and starts nothing; position 1 starts MapPoiDetail with the
        // place's name and state as extras.
        places.performItemClick(null, 0, 0);
        assertEquals("the state's header opens nothing", null, shadowOf(main).getNextStartedActivity());
        places.performItemClick(null, 1, 1);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(MapPoiDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals("Place b", detail.getStringExtra("name"));
        assertEquals("Chiang Mai", detail.getStringExtra("state"));

        main.onBackPressed();
        Tabs.pass(300);
        assertTrue("back returns to the states", states(main).isShown());
    }

    @Test
    public void editDeletesTheTickedPlacesAndTheLastOneLeavesTheState() throws Exception {
        // Bangkok gets three places (a, b, c) and Phuket one, so state row 0 is Bangkok.
        MainActivity main = favourites("a", "Bangkok", "b", "Bangkok", "c", "Bangkok", "d", "Phuket");
        states(main).performItemClick(null, 0, 0);
        Tabs.pass(300);
        // The edit button sits in the action bar view held in MainActivity.action, not in the
        // activity's content.
        MainActivity.action.findViewById(R.id.fav_edit_btn).performClick();
        // In edit mode a row click ticks it; with the header at 0, positions 1 and 3 are "a" and
        // "c", so only "b" should survive the delete.
        places(main).performItemClick(null, 1, 1);
        places(main).performItemClick(null, 3, 3);
        confirmDelete(main);
        // The preference holds a JSON array of state objects, each with a "place" array; index 0
        // is Bangkok here.
        JSONArray left = new JSONArray(SharedPreference.getPreference(app, "newFavorite")).getJSONObject(0).getJSONArray("place");
        assertEquals(1, left.length());
        assertEquals("b", left.getJSONObject(0).getString("id"));
        assertEquals("one place left, out of edit mode", View.INVISIBLE, main.findViewById(R.id.edit_layout).getVisibility());

        MainActivity.action.findViewById(R.id.fav_edit_btn).performClick();
        Button all = (Button) main.findViewById(R.id.select_all_btn);
        // Select All toggles its label on each press. The third press selects everything again, so
        // Bangkok's last place "b" is deleted and the state is emptied.
        all.performClick();
        assertEquals("Deselect All", all.getText().toString());
        all.performClick();
        assertEquals("Select All", all.getText().toString());
        all.performClick();
        confirmDelete(main);
        ListView states = states(main);
        // With Bangkok gone, the screen returns to the state list, which now holds only Phuket.
        assertTrue("the emptied state's screen closes", states.isShown());
        assertEquals(1, states.getAdapter().getCount());
        assertEquals("Phuket", ((NewFavoriteStateListItem) states.getAdapter().getItem(0)).getStateName());

        states.performItemClick(null, 0, 0);
        Tabs.pass(300);
        // The button was left reading "Deselect All". One press here must give "Deselect All"
        // again, which shows that the toggle restarts for a newly opened state.
        MainActivity.action.findViewById(R.id.fav_edit_btn).performClick();
        all = (Button) main.findViewById(R.id.select_all_btn);
        all.performClick();
        assertEquals("the next state starts at Select All", "Deselect All", all.getText().toString());
    }
}
