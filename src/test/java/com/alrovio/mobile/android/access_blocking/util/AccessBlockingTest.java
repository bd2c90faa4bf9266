/*
 * Robolectric tests of AccessBlocking's version check. Each test calls checking with a version,
 * then pumps the main looper until either an activity start or a dialog appears, and asserts which
 * one came. Version 1.0 starts the next intent and finishes the activity. Versions 0.9 and 7.7 get
 * a dialog instead; its close button finishes the activity without starting next.
 */
package com.alrovio.mobile.android.access_blocking.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import com.alrovio.mobile.android.access_blocking.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AccessBlockingTest {
    @BeforeClass
    public static void server() throws Exception {
        // Runs once for the class, before any test makes its check.
        StandInServer.start();
    }

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * The intent AccessBlocking is expected to start when the version is allowed; checking also
     * receives an empty Intent as its other intent argument.
     */
    private final Intent next = new Intent(Intent.ACTION_VIEW).setClassName("com.peltebex.touristapp", "Next");

    /** Runs the main looper until the check has answered: an activity started or a dialog shown. */
    private void check(String version) throws InterruptedException {
        AccessBlocking.getInstance(activity, next, new Intent()).checking("Tourist", version, "n/a", "android");
        // Runs up to 200 rounds of 50 ms, about 10 s in all. Sleeping lets work on other threads
        // progress, and idling runs what they posted to the main looper. The loop stops early once
        // either outcome shows.
        for (int i = 0; i < 200 && shadowOf(activity).peekNextStartedActivity() == null
                && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void allowedVersionStartsNext() throws Exception {
        check("1.0");
        assertEquals(next, shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void blockedVersionShowsTheMessageAndNeverStartsNext() throws Exception {
        check("0.9");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView web = (WebView) dialog.findViewById(R.id.webviewContent);
        assertTrue(shadowOf(web).getLastLoadData().data.contains("no longer supported"));
        // In the blocked case, clicking the dialog's close button is what finishes the activity;
        // the assertions before the click check only the dialog.
        dialog.findViewById(R.id.btnClose).performClick();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unknownVersionIsBlockedToo() throws Exception {
        check("7.7");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
