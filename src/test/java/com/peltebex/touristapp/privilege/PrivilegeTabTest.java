/*
 * Exercises the privilege tab, its detail screen and the free-pack redeem screen under
 * Robolectric. list waits for the privilege list's adapter. detail finds a row by title, clicks it
 * and builds NewPrivilegeDetail from the intent the click queued. started drains an activity's
 * for-result starts until one of the wanted class is at the head. Tests switch connectivity with
 * the shadow ConnectivityManager, Tabs.serverDown and Tabs.wifi. They read results back from
 * toasts, Tabs.answer and the "phoneNumber" and "newFreePackJSONObject" preferences.
 */
package com.peltebex.touristapp.privilege;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.peltebex.touristapp.MainActivity;
import com.peltebex.touristapp.R;
import com.peltebex.touristapp.Tabs;
import com.peltebex.touristapp.utils.SharedPreference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The privilege tab: the list, a privilege's detail and the redeem of a free pack. */
@RunWith(RobolectricTestRunner.class)
public class PrivilegeTabTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Shared so a test can set the active network to null to go offline and later restore the
     * NetworkInfo it saved.
     */
    private final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

    @org.junit.Before
    public void locationAllowed() {
        // Fine location is granted before every test, so no test here meets a location permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void quiet() {
        Tabs.quiet();
    }

    private ListView list(MainActivity main) throws Exception {
        ListView list = (ListView) main.findViewById(R.id.privilegeList);
        // The result of Tabs.until is asserted, so a list that never gets an adapter fails here
        // instead of at the caller's count.
        assertTrue(Tabs.until(() -> list.getAdapter() != null));
        return list;
    }

    /** The detail screen as the list opens it for the row with this title. */
    private NewPrivilegeDetail detail(String title) throws Exception {
        // Each call opens a fresh main screen on tab 3, so a detail opened after a redeem reflects
        // the stored state and not a reused screen.
        MainActivity main = Tabs.main(3);
        ListView list = list(main);
        // Titles are compared exactly; the matching position is passed as both position and id to
        // performItemClick.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((com.peltebex.touristapp.privilege.listitem.NewPrivilegeListItem) list.getAdapter().getItem(i)).getTitle().equals(title)) {
                list.performItemClick(null, i, i);
                // The click only queues an intent on the shadow; the detail activity is then built
                // and set up from that intent so the test can drive it directly.
                Intent intent = shadowOf(main).getNextStartedActivity();
                return Robolectric.buildActivity(NewPrivilegeDetail.class, intent).setup().get();
            }
        }
        // A title with no row fails the test rather than returning null.
        throw new AssertionError("no privilege " + title);
    }

    /** Waits for this activity to start one of the given class for a result, skipping other starts. */
    private static ShadowActivity.IntentForResult started(Activity from, Class<?> c) throws Exception {
        ShadowActivity shadow = shadowOf(from);
        // Inside the poll, any queued for-result start whose component class is not c is taken off
        // and dropped. The lambda is true once the head of the queue is a start of c, and that
        // start is what is returned. Starts of other classes queued before it are lost to later
        // checks.
        assertTrue(Tabs.until(() -> {
            while (shadow.peekNextStartedActivityForResult() != null
                    && !shadow.peekNextStartedActivityForResult().intent.getComponent().getClassName().equals(c.getName())) {
                shadow.getNextStartedActivityForResult();
            }
            return shadow.peekNextStartedActivityForResult() != null;
        }));
        return shadow.getNextStartedActivityForResult();
    }

    @Test
    public void theListLoadsAndARowOpensItsDetail() throws Exception {
        MainActivity main = Tabs.main(3);
        ListView list = list(main);
        // The list must hold exactly four rows.
        assertEquals("the privileges that run today", 4, list.getAdapter().getCount());
        // Row 1 is the free-data pack; its pack code and image URL travel as extras to the detail
        // screen.
        list.performItemClick(null, 1, 1);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(NewPrivilegeDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals("FREE1GB", detail.getStringExtra("pack_code"));
        assertEquals("http://images.example/privilege/data.png", detail.getStringExtra("image"));
    }

    @Test
    public void offlineTheListShowsRetryWhichLoadsOnceOnline() throws Exception {
        // The current network info is kept so the test can go back online after the null one.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity main = Tabs.main(3);
        // Opened offline, the tab shows the retry control straight away, without waiting.
        assertEquals(View.VISIBLE, main.findViewById(R.id.privilege_retry).getVisibility());
        shadowOf(cm).setActiveNetworkInfo(online);
        main.findViewById(R.id.privilege_retry).performClick();
        assertEquals(4, list(main).getAdapter().getCount());
        // A successful load hides retry as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.privilege_retry).getVisibility());

        shadowOf(cm).setActiveNetworkInfo(null);
        // SwipeRefreshLayout keeps its listener in the private field mListener with no getter, so
        // reflection reads it and onRefresh is called directly in place of a pull gesture.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.new_privilege_swiperefresh))).onRefresh();
        // An offline pull only toasts; the four rows already loaded stay in the adapter.
        assertEquals("a pull offline keeps the list", "Please connect internet.", ShadowToast.getTextOfLatestToast());
        assertEquals(4, list(main).getAdapter().getCount());
    }

    @Test
    public void aFailedLoadShowsRetryWhichLoadsOnceTheServerAnswers() throws Exception {
        Tabs.serverDown(true);
        MainActivity main = Tabs.main(3);
        assertTrue(Tabs.until(() -> main.findViewById(R.id.privilege_retry).getVisibility() == View.VISIBLE));
        // After a failed load the spinner is hidden while retry shows.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.privilege_spin).getVisibility());
        Tabs.serverDown(false);
        main.findViewById(R.id.privilege_retry).performClick();
        assertEquals(4, list(main).getAdapter().getCount());
    }

    @Test
    public void aUssdPrivilegeDialsItsCodeAndOthersOfferTheirOwnButton() throws Exception {
        NewPrivilegeDetail ussd = detail("Free call minutes: dial to get them");
        // The detail disables its swipe refresh when loading ends; the test waits for that and
        // then expects the full image's drawable to be set.
        assertTrue("the full image loads, and pull to refresh ends", Tabs.until(() -> !ussd.findViewById(R.id.new_privilege_swiperefresh).isEnabled()));
        assertTrue(((android.widget.ImageView) ussd.findViewById(R.id.privilegeFull)).getDrawable() != null);
        ussd.findViewById(R.id.applyButton).performClick();
        Intent dial = shadowOf(ussd).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The '#' of the USSD code is percent-encoded as %23 in the tel: URI.
        assertEquals("tel:*900*31%23", dial.getDataString());

        NewPrivilegeDetail coupon = detail("10% off at the night market");
        // A coupon has a code but no pack, so the button is GONE while the code text stays shown.
        assertEquals("a coupon without a pack has no button", View.GONE, coupon.findViewById(R.id.applyButton).getVisibility());
        assertEquals("MARKET10", ((android.widget.TextView) coupon.findViewById(R.id.privilegeUssdTv)).getText().toString());
        assertTrue("the code shows without the button", coupon.findViewById(R.id.privilegeUssdTv).isShown());

        NewPrivilegeDetail neither = detail("Welcome to Thailand");
        // With neither a code nor a pack, the whole USSD section is GONE.
        assertEquals(View.GONE, neither.findViewById(R.id.ussd_layout).getVisibility());

        NewPrivilegeDetail pack = detail("Free 1 GB for tourists");
        // A pack privilege shows its redeem text and an enabled button.
        assertEquals(View.VISIBLE, pack.findViewById(R.id.privilege_redeem_tv).getVisibility());
        assertTrue(pack.findViewById(R.id.applyButton).isEnabled());
    }

    @Test
    public void aFreePackIsRedeemedOnceForTheNumberOfTheMobileNetwork() throws Exception {
        NewPrivilegeDetail detail = detail("Free 1 GB for tourists");
        detail.findViewById(R.id.applyButton).performClick();
        // Any other starts queued before RedeemActivity are skipped by started.
        ShadowActivity.IntentForResult started = started(detail, RedeemActivity.class);
        // By the time redeem starts, the number of the mobile network is stored under
        // "phoneNumber".
        assertEquals("66891110001", SharedPreference.getPreference(app, "phoneNumber"));

        RedeemActivity redeem = Robolectric.buildActivity(RedeemActivity.class, started.intent).setup().get();
        ((EditText) redeem.findViewById(R.id.e_mail_editText)).setText("ann@mail.example");
        redeem.findViewById(R.id.country_editText).performClick();
        Intent choose = started(redeem, ChooseCountryActivity.class).intent;
        ChooseCountryActivity countries = Robolectric.buildActivity(ChooseCountryActivity.class, choose).setup().get();
        ((EditText) countries.findViewById(R.id.search_country_editText)).setText("AN");
        ListView found = (ListView) countries.findViewById(R.id.country_listView);
        assertEquals("Finland", found.getAdapter().getItem(1));
        found.performItemClick(null, 1, 1);
        // The chooser and the redeem screen were built separately, so the chooser's result is
        // handed to redeem by hand with the intent that started the chooser.
        shadowOf(redeem).receiveResult(choose, Activity.RESULT_OK, shadowOf(countries).getResultIntent());
        assertEquals("Finland", ((EditText) redeem.findViewById(R.id.country_editText)).getText().toString());

        redeem.findViewById(R.id.redeem_btn).performClick();
        assertEquals("You have got Free 1 GB, 3 days.", Tabs.answer());
        assertTrue(redeem.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(redeem).getResultCode());
        // The redeem is recorded as a JSON object keyed by pack code whose value is an array of
        // numbers; element 0 is this number.
        assertEquals("66891110001", new JSONObject(SharedPreference.getPreference(app, "newFreePackJSONObject")).getJSONArray("FREE1GB").get(0));
        // The same hand-off for the detail screen: a RESULT_OK from redeem makes it finish.
        shadowOf(detail).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        assertTrue("a redeemed privilege closes", detail.isFinishing());

        NewPrivilegeDetail again = detail("Free 1 GB for tourists");
        // A fresh detail for the same pack finds this number under FREE1GB in the record and
        // disables the button.
        assertFalse("the pack is redeemed for this number", again.findViewById(R.id.applyButton).isEnabled());
    }

    @Test
    public void onWifiTheStoredNumberIsCheckedAndWithoutOneTheMobileNetworkIsAsked() throws Exception {
        Tabs.wifi(true);
        detail("Free 1 GB for tourists").findViewById(R.id.applyButton).performClick();
        // On Wi-Fi with no stored number, apply asks for the mobile network and starts nothing.
        assertEquals("Please connect your mobile phone with TrueMove-H 3G/4G network.", Tabs.answer());

        // With a stored number on Wi-Fi the server is asked; this number is refused and no
        // activity is started.
        SharedPreference.setPreference(app, "phoneNumber", "66820000000");
        NewPrivilegeDetail detail = detail("Free 1 GB for tourists");
        detail.findViewById(R.id.applyButton).performClick();
        assertEquals("the server's refusal", "Sorry, this offer is for tourist SIM cards only.", Tabs.answer());
        assertEquals(null, shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void redeemChecksTheFormAndShowsARefusedBuy() throws Exception {
        // The record starts as "{}", so the last check can prove that a refused buy adds nothing.
        SharedPreference.setPreference(app, "newFreePackJSONObject", "{}");
        SharedPreference.setPreference(app, "phoneNumber", "66899999999");
        RedeemActivity redeem = Robolectric.buildActivity(RedeemActivity.class).setup().get();
        EditText email = (EditText) redeem.findViewById(R.id.e_mail_editText);
        // Each click shows only the first failing check, in order: e-mail empty, e-mail format,
        // country, then the server's answer.
        redeem.findViewById(R.id.redeem_btn).performClick();
        assertEquals("Please fill your e-mail", Tabs.answer());
        email.setText("ann.mail.example");
        redeem.findViewById(R.id.redeem_btn).performClick();
        assertEquals("Invalid e-mail format", Tabs.answer());
        email.setText("ann@mail.example");
        redeem.findViewById(R.id.redeem_btn).performClick();
        assertEquals("Please choose your country", Tabs.answer());
        ((EditText) redeem.findViewById(R.id.country_editText)).setText("Japan");
        redeem.findViewById(R.id.redeem_btn).performClick();
        assertEquals("This number is not on our network.", Tabs.answer());
        // A refused buy leaves the record unchanged and the screen open.
        assertEquals("{}", SharedPreference.getPreference(app, "newFreePackJSONObject"));
        assertFalse(redeem.isFinishing());
    }
}
