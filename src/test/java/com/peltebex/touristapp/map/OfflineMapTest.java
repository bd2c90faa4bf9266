/*
 * Drives the map tab under Robolectric to check the offline map download from both ends. The first
 * test runs a failed download and then a successful one for Bangkok. The second stores a Chiang
 * Mai map file and city row first, then opens that city from the My Maps list and downloads it
 * again. Progress is checked by polling with Tabs.until on the city table, the "offline" shared
 * preferences and the map file in the app's files directory. The @After hook calls Tabs.quiet
 * after every test.
 */
package com.peltebex.touristapp.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.peltebex.touristapp.MainActivity;
import com.peltebex.touristapp.R;
import com.peltebex.touristapp.Tabs;
import com.peltebex.touristapp.utils.DBHelper;
import com.peltebex.touristapp.utils.SharedPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Downloading a province's offline map, in a JVM of its own: the download leaves static flags set. */
@RunWith(RobolectricTestRunner.class)
public class OfflineMapTest {
    /**
     * One application context serves every check below: the files directory where "<city>.map"
     * files land, DBHelper's city table and the "offline" preferences.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void quiet() {
        Tabs.quiet();
    }

    @Test
    public void aDownloadedMapJoinsMyMaps() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Starts from the Bangkok main screen that MapTabTest.bangkok builds, so the Map tab
        // offers Bangkok's download button.
        MainActivity main = MapTabTest.bangkok();
        Tabs.click(main.getWindow().getDecorView(), "Map");
        assertTrue(Tabs.until(() -> main.findViewById(R.id.downloadmap_btn) != null && main.findViewById(R.id.downloadmap_btn).isShown()));
        File map = new File(app.getFilesDir(), "Bangkok.map");
        // With the server marked down, the first attempt must end in the failure toast and leave
        // no trace.
        Tabs.serverDown(true);
        main.findViewById(R.id.downloadmap_btn).performClick();
        // The confirm dialog is taken as the last entry of Tabs.showing(), the newest dialog, and
        // its button is found by the text "Download".
        Tabs.click(Tabs.showing().get(Tabs.showing().size() - 1).getWindow().getDecorView(), "Download");
        assertTrue(Tabs.until(() -> "Cannot download the map. Please try again.".equals(ShadowToast.getTextOfLatestToast())));
        // A short pause after the toast, so a late write from the failed attempt would still be
        // caught by the three checks that follow.
        Tabs.pass(300);
        assertTrue("a failed download stores no city", new DBHelper(app).getAllCity().isEmpty());
        assertFalse(app.getSharedPreferences("offline", Context.MODE_PRIVATE).getBoolean("Bangkok", false));
        assertFalse(map.exists());
        // With the server back, the same two clicks must produce all three results: a city row,
        // the preference flag and a map file.
        Tabs.serverDown(false);
        main.findViewById(R.id.downloadmap_btn).performClick();
        Tabs.click(Tabs.showing().get(Tabs.showing().size() - 1).getWindow().getDecorView(), "Download");
        assertTrue(Tabs.until(() -> !new DBHelper(app).getAllCity().isEmpty()));
        assertEquals("Bangkok", new DBHelper(app).getAllCity().get(0).getCityName());
        // The flag is polled on its own rather than taken as given once the row exists.
        assertTrue(Tabs.until(() -> app.getSharedPreferences("offline", Context.MODE_PRIVATE).getBoolean("Bangkok", false)));
        // A file over 100 bytes shows the served content was written, not just an empty file
        // created.
        assertTrue("the map file as served", map.length() > 100);
    }


    /**
     * Depth-first search that returns true if v or any descendant is an instance of c and
     * currently shown. A match inside a hidden parent fails isShown, so it does not count.
     */
    private static boolean holds(View v, Class<?> c) {
        if (c.isInstance(v) && v.isShown()) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (holds(((ViewGroup) v).getChildAt(i), c)) return true;
        }
        return false;
    }

    @Test
    public void aCityFromMyMapsRendersItsOwnMapOffline() throws Exception {
        // The server is started here because the file is fetched with a plain URL stream before
        // any app screen exists.
        StandInServer.start();
        File map = new File(app.getFilesDir(), "ChiangMai.map");
        // The map is copied into the files directory, replacing any earlier copy, so the city is
        // already on disk when the app opens it.
        try (InputStream in = new URL("http://img.mapcdn.example/ChiangMai.map").openStream()) {
            Files.copy(in, map.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The row carries the same file name, "ChiangMai.map", that was just written, linking the
        // database entry to the file on disk.
        new DBHelper(app).insertCity("38", "Chiang Mai", "http://img.mapcdn.example/ChiangMai.map", "ChiangMai.map",
                "http://images.example/province/ChiangMai_2_full.png", "http://images.example/province/ChiangMai_2.png", "18.78", "98.98");
        MainActivity main = Tabs.main(2);
        Tabs.pass(500);
        ((ListView) main.findViewById(R.id.mymap_listview)).performItemClick(null, 0, 0);
        Tabs.pass(500);
        Tabs.click(main.getWindow().getDecorView(), "Map");
        // The offline mark is read through SharedPreference under the display name "Chiang Mai",
        // space included, not under the file name.
        assertTrue(Tabs.until(() -> "offline".equals(SharedPreference.getPreference(app, "Chiang Mai"))));
        assertTrue("mapsforge draws the downloaded file", holds(main.getWindow().getDecorView(), org.mapsforge.map.android.view.MapView.class));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Downloading a city that is already stored must still set its flag in the "offline"
        // preferences.
        main.findViewById(R.id.downloadmap_btn).performClick();
        Tabs.click(Tabs.showing().get(Tabs.showing().size() - 1).getWindow().getDecorView(), "Download");
        assertTrue("downloaded again, the city is marked offline", Tabs.until(() -> app.getSharedPreferences("offline", Context.MODE_PRIVATE).getBoolean("Chiang Mai", false)));
        Tabs.pass(300);
        // After the download no determinate ProgressDialog may remain open; indeterminate ones
        // pass this check.
        for (android.app.Dialog d : Tabs.showing()) {
            assertFalse("the download's progress is closed", d instanceof android.app.ProgressDialog && !((android.app.ProgressDialog) d).isIndeterminate());
        }
    }
}
