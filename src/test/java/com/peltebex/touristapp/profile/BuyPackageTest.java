/*
 * Covers buying a package from the profile tab, tab 5. packages opens the package list and waits
 * for exactly four adapter entries. next takes the next for-result start and asserts its class
 * without skipping any. One test buys with enough credit, hands the result back to the profile by
 * hand, then fails a second buy for lack of credit and follows the top-up screen to the shops'
 * map. The others check the app-language texts with a dial-code package, and the refusal of a SIM
 * that is not for tourists.
 */
package com.peltebex.touristapp.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.peltebex.touristapp.MainActivity;
import com.peltebex.touristapp.R;
import com.peltebex.touristapp.Tabs;
import com.peltebex.touristapp.utils.SharedPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Buying a package from the profile tab: the SIM and balance checks, then buy, dial or top up. */
@RunWith(RobolectricTestRunner.class)
public class BuyPackageTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshScreens() {
        // Kept in a static by the profile screen; each test has a main screen of its own.
        ProfileFragment.buyPackageFragment = null;
        // Location is granted for every test; the one test that needs it denied does so itself and
        // grants it back afterwards.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void quiet() {
        Tabs.quiet();
    }

    /** The package list as the profile's Buy Package row opens it; row 0 is the banner header. */
    private static ListView packages(MainActivity main) throws Exception {
        main.findViewById(R.id.buy_package).performClick();
        // Four entries means the header plus rows 1 to 3, the rows the tests click.
        assertTrue(Tabs.until(() -> main.findViewById(R.id.packageListview) != null
                && ((ListView) main.findViewById(R.id.packageListview)).getAdapter() != null
                && ((ListView) main.findViewById(R.id.packageListview)).getAdapter().getCount() == 4));
        return (ListView) main.findViewById(R.id.packageListview);
    }

    private static Intent next(Activity from, Class<?> c) throws Exception {
        // Fails if the next for-result start is of another class; nothing is skipped, unlike a
        // drain.
        assertTrue(Tabs.until(() -> shadowOf(from).peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(c.getName(), started.intent.getComponent().getClassName());
        return started.intent;
    }

    @Test
    public void enoughCreditBuysThenTheRestGoesToTopUpAtSevenEleven() throws Exception {
        Tabs.here(13.7466, 100.5302);
        MainActivity main = Tabs.main(5);
        ListView list = packages(main);
        assertEquals("no Interests heading here", View.GONE, list.findViewById(R.id.main_interest_textview).getVisibility());
        assertEquals("the title on one line", 1, ((TextView) list.findViewById(R.id.package_title1)).getLineCount());
        list.performItemClick(null, 1, 1);
        Intent detail = next(main, EnoughPackageDetail.class);
        // A separate Instrumentation pauses main before the detail screen is built and resumes it
        // after the result, replaying a leave and return; the assertion below expects that return
        // to reload the packages.
        android.app.Instrumentation host = new android.app.Instrumentation();
        host.callActivityOnPause(main);
        EnoughPackageDetail buy = Robolectric.buildActivity(EnoughPackageDetail.class, detail).setup().get();
        assertEquals("(+66)89-111-0001", ((TextView) buy.findViewById(R.id.enough_phone_number)).getText().toString());
        buy.findViewById(R.id.enough_buy_btn).performClick();
        // Buying shows two messages in order: the prompt to confirm payment, then the success.
        assertEquals("Please click \"OK\" button for payment package.", Tabs.answer());
        assertEquals("You have got Tourist 4G 7 days.", Tabs.answer());
        assertEquals(Activity.RESULT_OK, shadowOf(buy).getResultCode());
        // The result is handed to main by hand, since the detail screen was built apart from it.
        shadowOf(main).receiveResult(detail, Activity.RESULT_OK, new Intent());
        host.callActivityOnResume(main);
        Tabs.pass(300);
        assertTrue("back on the profile, the packages are reloaded", Tabs.until(() ->
                ((ViewGroup) main.findViewById(R.id.profile_package_detail_layout2)).getChildCount() == 1));
        // The remaining balance of 21 baht is what makes the second attempt fall short.
        assertEquals("฿ 21.00", ((TextView) main.findViewById(R.id.balance_textview)).getText().toString());

        list = packages(main);
        list.performItemClick(null, 1, 1);
        // With too little credit the row shows the top-up message and then starts the top-up
        // screen instead of the buy screen.
        assertEquals("with 21 baht left", "Please Top Up your SIM card to buy this package.", Tabs.answer());
        Intent topUp = next(main, PackageDetailSevenEleven.class);
        SharedPreference.setPreference(app, "phoneNumber", "");
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        shadowOf((android.telephony.TelephonyManager) app.getSystemService(android.content.Context.TELEPHONY_SERVICE)).setLine1Number("+66891110001");
        org.robolectric.android.controller.ActivityController<PackageDetailSevenEleven> shopScreen = Robolectric.buildActivity(PackageDetailSevenEleven.class, topUp).setup();
        PackageDetailSevenEleven shop = shopScreen.get();
        // +66891110001 is shown with the +66 replaced by a leading 0 and grouped 3-3-4 as
        // 089-111-0001.
        assertEquals("the SIM's +66 number", "089-111-0001", ((TextView) shop.findViewById(R.id.thai_format_number)).getText().toString());
        assertEquals("99", ((TextView) shop.findViewById(R.id.topup_amount_result)).getText().toString());
        assertTrue("the nearby shops' map", Tabs.until(() -> shop.findViewById(R.id.map7RelativeLayout).isShown()
                && ((android.widget.ImageView) shop.findViewById(R.id.map7ImageView)).getDrawable() != null));
        shop.findViewById(R.id.map7RelativeLayout).performClick();
        // Tapping the map starts the shops' map screen, with the first shop's name in the extra
        // "sevenName0".
        Intent map = shadowOf(shop).getNextStartedActivity();
        assertEquals(Mapbox7Eleven.class.getName(), map.getComponent().getClassName());
        assertEquals("7-Eleven Siam Square", map.getStringExtra("sevenName0"));
        android.location.LocationManager lm = (android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        // While the top-up screen lives it holds a GPS location request; after pause, stop and
        // destroy none must remain.
        assertFalse(shadowOf(lm).getLocationRequests(android.location.LocationManager.GPS_PROVIDER).isEmpty());
        shopScreen.pause().stop().destroy();
        assertTrue("the shop screen's GPS listener goes with it", shadowOf(lm).getLocationRequests(android.location.LocationManager.GPS_PROVIDER).isEmpty());
        String[] location = {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};
        // The shops' map is built with location denied, then the grant is set and the permission
        // callback is invoked by hand. Pins are found by the text "0".
        shadowOf(app).denyPermissions(location);
        Mapbox7Eleven shops = Robolectric.buildActivity(Mapbox7Eleven.class, map).setup().get();
        ViewGroup pins = (ViewGroup) shops.findViewById(R.id.mapbox7Elevenview);
        shadowOf(app).grantPermissions(location);
        shops.onRequestPermissionsResult(1000, location, new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED, android.content.pm.PackageManager.PERMISSION_GRANTED});
        assertTrue("pinned once location is granted", Tabs.until(() -> Tabs.text(pins, "0") != null));
    }


    @Test
    public void aDialPackageOffersItsCodeAndPackagesShowInTheAppLanguage() throws Exception {
        SharedPreference.setPreference(app, "lang", "zh");
        MainActivity main = Tabs.main(5);
        ListView list = packages(main);
        // Position 1 is the first package, because position 0 is the header.
        View first = list.getAdapter().getView(1, null, list);
        assertNotNull("the Chinese title", Tabs.text(first, "游客4G 7天"));
        // Row 2's Chinese fields hold the text "null", and its English title must show instead.
        assertNotNull("'null' Chinese fields fall back to English", Tabs.text(list.getAdapter().getView(2, null, list), "Tourist 4G 15 days"));

        // Row 3 is a dial package: the buy button is GONE and apply dials its code with '#'
        // percent-encoded.
        list.performItemClick(null, 3, 3);
        EnoughPackageDetail dial = Robolectric.buildActivity(EnoughPackageDetail.class, next(main, EnoughPackageDetail.class)).setup().get();
        assertEquals(View.GONE, dial.findViewById(R.id.enough_buy_btn).getVisibility());
        dial.findViewById(R.id.enoughApplyPackageButton).performClick();
        assertEquals("tel:*900*43%23", shadowOf(dial).getNextStartedActivity().getDataString());
    }

    @Test
    public void aSimThatIsNotForTouristsIsRefused() throws Exception {
        Tabs.wifi(true);
        // The refusal comes from the server's check of the stored number, asked on Wi-Fi.
        SharedPreference.setPreference(app, "phoneNumber", "66820000000");
        MainActivity main = Tabs.main(5);
        Tabs.pass(500);
        packages(main).performItemClick(null, 1, 1);
        assertEquals("Sorry, this offer is for tourist SIM cards only.", Tabs.answer());
    }
}
