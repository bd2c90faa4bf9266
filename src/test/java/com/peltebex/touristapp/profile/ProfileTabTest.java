/*
 * Covers the profile tab, tab 5, one screen at a time. It checks the header and avatar picking,
 * and the mobile account on mobile data and on Wi-Fi. It also checks the hotline and
 * service-number lists with their call permission, the shop finder, the Wi-Fi state and the
 * transport and about rows. text reads a TextView by id, numbers clicks a profile row and waits
 * for a non-empty android.R.id.list, and call drains an activity's started intents keeping the
 * last ACTION_CALL. Results of started activities are handed back by hand with receiveResult, and
 * Tabs.quiet runs after each test.
 */
package com.peltebex.touristapp.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.peltebex.touristapp.IntroWelcomeActivity;
import com.peltebex.touristapp.MainActivity;
import com.peltebex.touristapp.R;
import com.peltebex.touristapp.Tabs;
import com.peltebex.touristapp.utils.SharedPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/** The profile tab: header, mobile account, numbers to call, shop finder, Wi-Fi, transport, about. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTabTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    @After
    public void quiet() {
        Tabs.quiet();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Opens a row of the profile screen and returns the list it shows. */
    private static ListView numbers(MainActivity main, int row) throws Exception {
        main.findViewById(row).performClick();
        // The wait ends at the first non-empty adapter, so a list that loads empty times out here.
        assertTrue(Tabs.until(() -> main.findViewById(android.R.id.list) != null
                && ((ListView) main.findViewById(android.R.id.list)).getAdapter() != null
                && ((ListView) main.findViewById(android.R.id.list)).getAdapter().getCount() > 0));
        return (ListView) main.findViewById(android.R.id.list);
    }

    @Test
    public void theHeaderShowsTheUserAndTakesAnAvatarFromTheGallery() throws Exception {
        // Before any login state is stored, the login button is visible.
        assertEquals(View.VISIBLE, Tabs.main(5).findViewById(R.id.profile_login_btn).getVisibility());

        // The logged-in state is written straight into the "appstate" preferences before a new
        // main screen reads it; commit writes synchronously, so the values are in place when
        // Tabs.main runs.
        app.getSharedPreferences("appstate", 0).edit().putBoolean("logged", true).putString("uid", "u42").putString("display_name", "Ann").commit();
        MainActivity main = Tabs.main(5);
        assertEquals("Ann", text(main, R.id.profile_username));
        assertEquals(View.GONE, main.findViewById(R.id.profile_login_btn).getVisibility());
        main.findViewById(R.id.profile_changeimg).performClick();
        // The picker is the newest dialog; item 1 leads to the gallery chooser and item 0 to the
        // camera, as the asserted actions show.
        AlertDialog source = (AlertDialog) Tabs.showing().get(Tabs.showing().size() - 1);
        source.getListView().performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());
        // The gallery's content URI is passed on as the data of a crop intent.
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/7")));
        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals("content://media/external/images/7", crop.intent.getDataString());
        // The crop's "data" bitmap is saved to a file named after the uid "u42" in the files
        // directory.
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888)));
        assertTrue("the avatar is stored under the user's id", new File(app.getFilesDir(), "u42").length() > 0);

        // The file is deleted first, so the size check below proves the camera path wrote it
        // again.
        assertTrue(new File(app.getFilesDir(), "u42").delete());
        main.findViewById(R.id.profile_changeimg).performClick();
        ((AlertDialog) Tabs.showing().get(Tabs.showing().size() - 1)).getListView().performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The capture result's "data" thumbnail is stored without a crop result being fed back.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
        assertTrue("a camera's thumbnail alone is stored", new File(app.getFilesDir(), "u42").length() > 0);
    }

    @Test
    public void onMobileDataTheAccountShowsTheNumberBalanceAndPackages() throws Exception {
        MainActivity main = Tabs.main(5);
        // The balance is polled because it arrives after the screen opens; it is shown with the
        // baht sign and two decimals.
        assertTrue(Tabs.until(() -> text(main, R.id.balance_textview).equals("฿ 120.00")));
        assertEquals("(+66)89-111-0001", text(main, R.id.profile_phone_number));
        assertEquals("10/12/2026", text(main, R.id.date_textview));
        assertTrue(Tabs.until(() -> ((ViewGroup) main.findViewById(R.id.profile_package_detail_layout)).getChildCount() == 1));
        View first = ((ViewGroup) main.findViewById(R.id.profile_package_detail_layout)).getChildAt(0);
        assertNotNull(Tabs.text(first, "Package : Tourist SIM 7 days"));
        assertNotNull(Tabs.text(first, "24 December 2026"));
    }

    @Test
    public void onWifiTheStoredNumberIsReloadedAndWithoutOneTheMobileNetworkIsAsked() throws Exception {
        Tabs.wifi(true);
        MainActivity main = Tabs.main(5);
        // On Wi-Fi with no stored number, the screen asks for the mobile network and leaves the
        // number row as a prompt.
        assertEquals("Please connect your mobile phone with TrueMove-H 3G/4G network to get phone number.", Tabs.answer());
        assertEquals("Get phone number", text(main, R.id.profile_phone_number));
        assertFalse("no balance without a number", main.findViewById(R.id.balance_textview).isShown());

        SharedPreference.setPreference(app, "phoneNumber", "66891110003");
        // The account of this stored number has the text "null" for balance and expiry, shown as ฿
        // 0.00 and an empty date.
        MainActivity unknown = Tabs.main(5);
        Tabs.pass(1000);
        assertEquals("'null' balance and date are not shown", "฿ 0.00", text(unknown, R.id.balance_textview));
        assertEquals("", text(unknown, R.id.date_textview));

        SharedPreference.setPreference(app, "phoneNumber", "66891110002");
        // The reload control reads the stored number again, which was changed just before, and
        // loads that account.
        unknown.findViewById(R.id.reload_number_imageView).performClick();
        assertTrue(Tabs.until(() -> text(unknown, R.id.balance_textview).equals("฿ 5.00")));
        assertEquals("15/12/2026", text(unknown, R.id.date_textview));
    }

    /** The call the screen placed, past the permission requests it started. */
    private static Intent call(Activity a) {
        // Returns null when no call was queued. The queue is empty afterwards, so a later call(a)
        // sees only starts made since.
        Intent call = null;
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) if (Intent.ACTION_CALL.equals(i.getAction())) call = i;
        return call;
    }

    @Test
    public void hotlinesAreCalledOnceTheCallPermissionIsGranted() throws Exception {
        MainActivity main = Tabs.main(5);
        ListView list = numbers(main, R.id.hotline);
        assertEquals(3, list.getAdapter().getCount());
        // The loop runs once denied, then once granted. Each click shows the "Call 1155" prompt
        // and starts a CALL_PHONE request that the test answers by hand.
        for (int answer : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            list.getAdapter().getView(0, null, list).performClick();
            assertEquals("Call 1155", Tabs.answer());
            ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(Manifest.permission.CALL_PHONE, asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
            // The grant is set on the shadow before the result is delivered, so a check of the
            // permission inside the callback sees it.
            if (answer == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
            shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.CALL_PHONE})
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{answer}));
            if (answer == PackageManager.PERMISSION_DENIED) assertNull("denied: no call", call(main));
        }
        // After the grant, the prompt shows again, and only then is the call placed.
        assertEquals("granted: asked again", "Call 1155", Tabs.answer());
        assertEquals("tel:1155", call(main).getDataString());

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Offline, a new main screen still lists the three hotlines loaded earlier.
        assertEquals("offline, a new screen shows the list loaded before", 3, numbers(Tabs.main(5), R.id.hotline).getAdapter().getCount());
    }

    @Test
    public void serviceNumbersComeInTheAppLanguage() throws Exception {
        SharedPreference.setPreference(app, "lang", "zh");
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        MainActivity main = Tabs.main(5);
        ListView list = numbers(main, R.id.truemove_hotline);
        // With the language set to "zh", the first service title is the Chinese one.
        assertEquals("客服中心", ((HotlineListItem) list.getAdapter().getItem(0)).getTitle());
        list.getAdapter().getView(1, null, list).performClick();
        assertEquals("Call *123#", Tabs.answer());
        // The number is placed in full, including the '#' encoded as %23.
        assertEquals("the whole code, # too", "tel:*123%23", call(main).getDataString());
    }

    @Test
    public void theShopFinderPinsNearbyShopsAndOpensTheirDetail() throws Exception {
        Tabs.here(13.7466, 100.5302);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity main = Tabs.main(5);
        main.findViewById(R.id.trueshop).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // Location is denied and the default locale set to Germany before the screen is built, so
        // the first attempt runs without permission and number formatting uses a decimal comma.
        shadowOf(app).denyPermissions(location);
        java.util.Locale locale = java.util.Locale.getDefault();
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        TrueShopCoffeeActivity shops = Robolectric.buildActivity(TrueShopCoffeeActivity.class, started).setup().get();
        ViewGroup map = (ViewGroup) shops.findViewById(R.id.mapboxTrueShopview);
        Tabs.pass(2500);
        shadowOf(app).grantPermissions(location);
        // The grant is set and the permission callback invoked by hand; pins must then appear in
        // spite of the decimal comma.
        shops.onRequestPermissionsResult(1000, location, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue("once granted, in a locale with a decimal comma", Tabs.until(() -> Tabs.text(map, "0") != null));
        // The previous default locale is restored before the detail screen is built.
        java.util.Locale.setDefault(locale);
        // Clicking the pin labelled "0" selects the first shop, and the info view opens its detail
        // screen.
        Tabs.text(map, "0").performClick();
        shops.findViewById(R.id.shop_info_detail).performClick();
        Intent detail = shadowOf(shops).getNextStartedActivity();
        assertEquals("Shop Siam Paragon", detail.getStringExtra("shop_name"));
        TrueShopCoffeeDetailActivity shop = Robolectric.buildActivity(TrueShopCoffeeDetailActivity.class, detail).setup().get();
        assertEquals("Distance 0.4 KM", text(shop, R.id.shop_detail_distance));
        assertEquals("True Shop", text(shop, R.id.shop_detail_shop_or_coffee));
        // Business hours arrive after the screen opens, hence the poll; the two day ranges are
        // joined with a newline.
        assertTrue(Tabs.until(() -> text(shop, R.id.shop_detail_business_hour).equals("Mon - Fri 10:00 - 22:00\nSat - Sun 10:00 - 22:00")));
        shop.findViewById(R.id.shop_detail_get_direction).performClick();
        // Directions run from the position set with Tabs.here (saddr) to the shop (daddr).
        assertEquals("http://maps.google.com/maps?saddr=13.7466,100.5302&daddr=13.7462,100.5347", shadowOf(shop).getNextStartedActivity().getDataString());
    }

    @Test
    public void wifiStateFollowsConnectivityAndTheButtonDialsTheCode() throws Exception {
        MainActivity main = Tabs.main(5);
        main.findViewById(R.id.truewifi).performClick();
        Tabs.pass(200);
        // With no Wi-Fi the label reads "Not Available".
        assertEquals("Not Available", text(main, R.id.wifi_available_Tv));
        Tabs.wifi(true);
        // The label changes only when a CONNECTIVITY_ACTION broadcast arrives, so one is sent by
        // hand after switching Wi-Fi on.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Tabs.pass(200);
        assertEquals("Connected", text(main, R.id.wifi_available_Tv));
        main.findViewById(R.id.wifi_apply_button).performClick();
        // The apply button dials the code, with '#' percent-encoded.
        assertEquals("tel:*871*4%23", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void transportRowsAndAboutOpenTheirPages() throws Exception {
        MainActivity main = Tabs.main(5);
        main.findViewById(R.id.transportation).performClick();
        Tabs.pass(200);
        main.findViewById(R.id.mrt_layout).performClick();
        assertEquals("https://www.bangkokmetro.co.th/map.aspx?Lang=En&Menu=8", shadowOf(main).getNextStartedActivity().getDataString());
        // Back leaves the transport screen, so the about row can be reached from the profile.
        main.onBackPressed();
        Tabs.pass(200);
        main.findViewById(R.id.about).performClick();
        Tabs.pass(200);
        main.findViewById(R.id.rate_review).performClick();
        assertEquals("market://details?id=com.peltebex.touristapp", shadowOf(main).getNextStartedActivity().getDataString());
        main.findViewById(R.id.newintro).performClick();
        Intent intro = shadowOf(main).getNextStartedActivity();
        assertEquals(IntroWelcomeActivity.class.getName(), intro.getComponent().getClassName());
        // The intro is told it was opened from the profile through the extra "from".
        assertEquals("profile", intro.getStringExtra("from"));
    }
}
