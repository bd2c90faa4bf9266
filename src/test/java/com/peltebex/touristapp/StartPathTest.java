/*
 * Robolectric tests of the launch chain as the activities hand over to each other. SplashActivity
 * starts nothing in its first second, then starts IntroWelcomeActivity once access is allowed. The
 * intro pages lead to MainActivity, and a later launch goes straight there. MainActivity opens on
 * the requested startpage with five titled tabs. The server is started once for the class.
 */
package com.peltebex.touristapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TabWidget;
import android.widget.TextView;

import com.peltebex.touristapp.utils.SharedPreference;

import org.junit.BeforeClass;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import standin.StandInServer;

/** Splash, access check, intro and the main screen's tabs, as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class StartPathTest {
    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    @After
    public void quiet() {
        Tabs.quiet();
    }

    @Test
    public void splashStartsTheIntroOnceAccessIsAllowed() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // 900 ms of clock pass with nothing started, which shows the splash holds for its first
        // second. After that each round idles 100 ms, for up to 200 rounds, until a start appears.
        ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
        assertNull("nothing starts during the first second", shadowOf(splash).peekNextStartedActivity());
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(IntroWelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void introPagesAndDone() {
        IntroWelcomeActivity intro = Robolectric.buildActivity(IntroWelcomeActivity.class).setup().get();
        // The intro sets firstTime to notFirstTime as soon as it is created, before any button is
        // pressed.
        assertEquals("notFirstTime", SharedPreference.getPreference(intro, "firstTime"));
        ViewPager pager = (ViewPager) intro.findViewById(R.id.pager);
        // Here nextBtn and skipBtn each move one page, from 0 to 1 and then from 1 to 2, and on
        // that last page doneBtn starts the main screen.
        intro.findViewById(R.id.nextBtn).performClick();
        assertEquals(1, pager.getCurrentItem());
        intro.findViewById(R.id.skipBtn).performClick();
        assertEquals(2, pager.getCurrentItem());
        intro.findViewById(R.id.doneBtn).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void laterLaunchesGoStraightToTheMainScreen() {
        SharedPreference.setPreference(RuntimeEnvironment.getApplication(), "firstTime", "notFirstTime");
        // Both values go into the same appstate file that SharedPreference uses, written with
        // commit before the intro is built, so the intro sees them when it is created.
        RuntimeEnvironment.getApplication().getSharedPreferences("appstate", 0).edit().putBoolean("logged", true).commit();
        IntroWelcomeActivity intro = Robolectric.buildActivity(IntroWelcomeActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        // Once the first start has been consumed, a second read must be empty, which rules out a
        // duplicate start when logged is true.
        assertNull("one main screen, also when logged in", shadowOf(intro).getNextStartedActivity());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void mainScreenOpensOnTheStartPageWithFiveTabs() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("startpage", 3)).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(2, MainActivity.tabHost.getCurrentTab());
        assertEquals("Privilege", ((TextView) MainActivity.action.findViewById(R.id.title_text)).getText().toString());
        TabWidget tabs = MainActivity.tabHost.getTabWidget();
        String[] titles = {"Home", "Map", "Privilege", "Favorite", "Profile"};
        assertEquals(titles.length, tabs.getTabCount());
        for (int i = 0; i < titles.length; i++) {
            // Each tab is matched by its tab_text label in order, so reordering or renaming the
            // tabs breaks this check.
            assertEquals(titles[i], ((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.tab_text)).getText().toString());
        }
        MainActivity.tabHost.setCurrentTab(4);
        ShadowLooper.idleMainLooper();
        assertEquals("Profile", ((TextView) MainActivity.action.findViewById(R.id.title_text)).getText().toString());
        // The Profile tab's fragment is tagged "5", one more than its index 4, which matches the
        // 1-based startpage numbering.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("5").isAdded());
    }
}
