/*
 * Robolectric tests of MainActivity's own behaviour, driven through the Tabs helpers that start
 * the main screen, pass clock time and find views by their text. Announcements are checked through
 * the pop-up dialogs and the onceAdsAnnouncementJSONObject preference. Sign-in and logout are
 * checked through appstate values and profile views, and location through TrackerService starts
 * and MainActivity.getLat and getLon. Back, the language switch and a logged screen view are
 * tested too. Each test ends with Tabs.quiet so that no queued request answers into the next test.
 */
package com.peltebex.touristapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.peltebex.touristapp.home.NewHomeFragment;
import com.peltebex.touristapp.utils.SharedPreference;
import com.peltebex.touristapp.utils.TrackerService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The main screen's own jobs: pop-ups, sign-in, location, back, language and analytics. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The same preference file that SharedPreference writes, opened directly here to read boolean
     * values and raw strings with chosen defaults.
     */
    private final SharedPreferences appstate = app.getSharedPreferences("appstate", Context.MODE_PRIVATE);

    /** The first launch of the app fetches the pop-ups: one dialog per announcement that runs today. */
    private List<Dialog> announcements() throws Exception {
        // Tabs.main starts the server and resets the static screen stacks, with firstTimeOpenApp
        // set to false. That screen is finished at once, and the second launch, with the flag
        // true, is the one that fetches and shows the pop-ups.
        Tabs.main(null).finish();
        NewHomeFragment.firstTimeOpenApp = true;
        Robolectric.buildActivity(MainActivity.class).setup();
        // Waits until at least one dialog shows, then passes another second so that every dialog
        // from the answer is up before the dialogs are counted.
        assertTrue(Tabs.until(() -> !Tabs.showing().isEmpty()));
        Tabs.pass(1000);
        return Tabs.showing();
    }

    @After
    public void quiet() {
        Tabs.quiet();
    }

    @Test
    public void onceAnnouncementsAreShownOnceAndOthersEveryTime() throws Exception {
        List<Dialog> ads = announcements();
        assertEquals(3, ads.size());
        for (Dialog ad : ads) ad.findViewById(R.id.close_dialog).performClick();
        JSONObject seen = new JSONObject(SharedPreference.getPreference(app, "onceAdsAnnouncementJSONObject"));
        // Ids 11 and 13 are once-only and get recorded when closed, while 12 never does. A second
        // launch therefore shows 3 minus 2, that is 1 dialog.
        assertTrue(seen.has("11") && seen.has("13") && !seen.has("12"));
        assertEquals(1, announcements().size());
    }

    @Test
    public void announcementTapsOpenTheLinkOrTheTab() throws Exception {
        List<Dialog> ads = announcements();
        ads.get(0).findViewById(R.id.ads_Iv).performClick();
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.tourism.example/songkran", browser.getDataString());
        assertTrue("a browser ad leaves the others open", ads.get(1).isShowing());
        ads.get(1).findViewById(R.id.ads_Iv).performClick();
        // getCurrentTab is zero-based, so index 2 is the Privilege tab, and 4 in the next test is
        // Profile.
        assertEquals(2, MainActivity.tabHost.getCurrentTab());
        assertTrue("an in-app ad closes them all", Tabs.showing().isEmpty());
        // Id 11 is recorded although no close button was clicked. A tap on its ad, or the in-app
        // tap that closed every dialog, also marks a once-only announcement as seen.
        assertTrue(new JSONObject(SharedPreference.getPreference(app, "onceAdsAnnouncementJSONObject")).has("11"));
    }

    @Test
    public void packageAnnouncementOpensTheProfileTab() throws Exception {
        List<Dialog> ads = announcements();
        ads.get(2).findViewById(R.id.ads_Iv).performClick();
        assertEquals(4, MainActivity.tabHost.getCurrentTab());
    }

    /**
     * Launches the main screen with an action extra, login or register. It takes the first showing
     * dialog as the sign-in form and fills its account and display-name fields, found by their
     * hint text.
     */
    private Dialog signIn(String action, String account) throws Exception {
        Bundle extras = new Bundle();
        extras.putString("action", action);
        Tabs.main(new Intent().putExtras(extras));
        Dialog dialog = Tabs.showing().get(0);
        ((EditText) Tabs.text(dialog.getWindow().getDecorView(), "account")).setText(account);
        ((EditText) Tabs.text(dialog.getWindow().getDecorView(), "display name")).setText("Ann");
        return dialog;
    }

    @Test
    public void loginFromTheIntroStoresTheProfile() throws Exception {
        Dialog dialog = signIn("login", "ann@example.com");
        Tabs.text(dialog.getWindow().getDecorView(), "Sign in").performClick();
        assertTrue(appstate.getBoolean("logged", false));
        assertEquals("ann@example.com", appstate.getString("login_account", ""));
        assertEquals("Ann", appstate.getString("display_name", ""));
        assertEquals("ann@example.com", appstate.getString("email", ""));
        assertFalse(appstate.getString("uid", "").isEmpty());
    }

    @Test
    public void signInErrorAndCancelShowTheirToasts() throws Exception {
        Dialog dialog = signIn("register", "");
        Tabs.text(dialog.getWindow().getDecorView(), "Register").performClick();
        assertEquals(app.getString(com.vellelia.truelifelogin.R.string.trueid_error_implement), ShadowToast.getTextOfLatestToast());
        assertFalse(appstate.getBoolean("logged", false));
        // This signIn call builds a new main screen, so the cancel case gets a fresh dialog rather
        // than the one whose register attempt failed.
        dialog = signIn("login", "ann");
        Tabs.text(dialog.getWindow().getDecorView(), "Cancel").performClick();
        assertEquals("On TrueID Cancel", ShadowToast.getTextOfLatestToast());
        assertFalse(appstate.getBoolean("logged", false));
    }

    @Test
    public void profileLoginAndLogout() throws Exception {
        // Start page 5 is the Profile tab; its login button opens the same sign-in dialog as the
        // intro path.
        MainActivity main = Tabs.main(5);
        main.findViewById(R.id.profile_login_btn).performClick();
        Dialog dialog = Tabs.showing().get(0);
        ((EditText) Tabs.text(dialog.getWindow().getDecorView(), "account")).setText("ann");
        Tabs.text(dialog.getWindow().getDecorView(), "Sign in").performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.logout_btn).getVisibility());
        assertEquals("ann", ((android.widget.TextView) main.findViewById(R.id.profile_username)).getText().toString());
        main.findViewById(R.id.logout_btn).performClick();
        // The logout confirmation is taken as the last showing dialog, so any earlier dialog still
        // open isn't clicked by mistake.
        List<Dialog> confirm = Tabs.showing();
        Tabs.text(confirm.get(confirm.size() - 1).getWindow().getDecorView(), "Log Out").performClick();
        // The logout results are checked only after this pass lets posted work run on the main
        // looper.
        Tabs.pass(100);
        // The defaults are the opposite of the expected values, true and "x". These checks pass
        // only if logout stores logged as false and display_name as an empty string; removing the
        // keys would fail them.
        assertFalse(appstate.getBoolean("logged", true));
        assertEquals("", appstate.getString("display_name", "x"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.profile_login_btn).getVisibility());
    }

    @Test
    public void trackerServiceBroadcastsMoveTheMainScreensLocation() throws Exception {
        // The permission is granted before the main screen starts, because that start is expected
        // to launch TrackerService.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = Tabs.main(null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(TrackerService.class.getName(), started.getComponent().getClassName());
        android.location.LocationManager lm = (android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The service is started twice from the same intent, first with location off and then on,
        // so both paths run and the main screen must stay open.
        shadowOf(lm).setLocationEnabled(false);
        Robolectric.buildService(TrackerService.class, started).create().startCommand(0, 1);
        shadowOf(lm).setLocationEnabled(true);
        Robolectric.buildService(TrackerService.class, started).create().startCommand(0, 1);
        // 11 s of clock pass before the first fix is simulated, which covers the case of a first
        // fix arriving after 10 s named in the assertion below.
        Tabs.pass(11000);
        Tabs.here(13.7563, 100.5018);
        assertTrue("a first fix after 10 s is sent too", Tabs.until(() -> MainActivity.getLat() == 13.7563));
        assertEquals(100.5018, MainActivity.getLon(), 1e-9);
        assertFalse(main.isFinishing());
    }

    @Test
    public void returningToTheAppRestartsTheTracker() throws Exception {
        // The first main screen is used only for the setup inside Tabs.main and then finished; the
        // lifecycle under test belongs to a second launch held through an ActivityController.
        Tabs.main(null).finish();
        org.robolectric.android.controller.ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.pause().stop();
        // Stopping the activity must stop TrackerService. The started list is then cleared so the
        // next assertion sees only the start made on the way back.
        assertEquals(TrackerService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        main.restart().start().resume();
        assertEquals(TrackerService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void backPopsAChildScreenThenAsksToExit() throws Exception {
        MainActivity main = Tabs.main(5);
        main.findViewById(R.id.hotline).performClick();
        Tabs.pass(500);
        assertEquals(getString(R.string.hotline), Tabs.title());
        // The first back press pops the hotline child screen without any dialog. Only a back press
        // on the tab's root screen asks whether to exit.
        main.onBackPressed();
        Tabs.pass(500);
        assertEquals(getString(R.string.profile), Tabs.title());
        assertTrue(Tabs.showing().isEmpty());
        main.onBackPressed();
        android.app.AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to exit?", shadowOf(exit).getMessage().toString());
        exit.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Tabs.pass(100);
        assertTrue(main.isFinishing());
    }

    private String getString(int id) {
        return app.getString(id);
    }

    @Test
    public void chineseRestartsTheMainScreenOnTheProfileTabInChinese() throws Exception {
        MainActivity main = Tabs.main(5);
        Tabs.pass(2100);
        main.findViewById(R.id.profile_cn_btn).performClick();
        // The language button doesn't just recreate the screen. It starts a new MainActivity
        // intent carrying startpage 5 and finishes this one, and building that intent shows the
        // Profile title in Chinese with lang stored as zh.
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(5, restart.getIntExtra("startpage", 0));
        assertTrue(main.isFinishing());
        Robolectric.buildActivity(MainActivity.class, restart).setup();
        assertEquals("个人资料", Tabs.title());
        assertEquals("zh", SharedPreference.getPreference(app, "lang"));
    }

    @Test
    public void screenViewsReachTheAnalyticsStandIn() throws Exception {
        // Opening tab 3, Privilege, should log a screen view under the GAv4-standin tag with the
        // exact name compared below.
        Tabs.main(3);
        Tabs.pass(500);
        boolean sent = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4-standin")) {
            // The |= operator keeps sent true once any log line matches, whatever lines come after
            // it.
            sent |= item.msg.equals("screenview Tourist_Privilege__Android_A_");
        }
        assertTrue(sent);
    }
}
