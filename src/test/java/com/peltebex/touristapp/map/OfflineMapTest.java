package com.peltebex.touristapp.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.peltebex.touristapp.MainActivity;
import com.peltebex.touristapp.R;
import com.peltebex.touristapp.Tabs;
import com.peltebex.touristapp.utils.DBHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Downloading a province's offline map, in a JVM of its own: the download leaves static flags set. */
@RunWith(RobolectricTestRunner.class)
public class OfflineMapTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void quiet() {
        Tabs.quiet();
    }

    @Test
    public void aDownloadedMapJoinsMyMaps() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = MapTabTest.bangkok();
        Tabs.click(main.getWindow().getDecorView(), "Map");
        assertTrue(Tabs.until(() -> main.findViewById(R.id.downloadmap_btn) != null && main.findViewById(R.id.downloadmap_btn).isShown()));
        main.findViewById(R.id.downloadmap_btn).performClick();
        Tabs.click(Tabs.showing().get(Tabs.showing().size() - 1).getWindow().getDecorView(), "Download");
        File map = new File(app.getFilesDir(), "Bangkok.map");
        assertTrue(Tabs.until(() -> !new DBHelper(app).getAllCity().isEmpty()));
        assertEquals("Bangkok", new DBHelper(app).getAllCity().get(0).getCityName());
        assertTrue(Tabs.until(() -> app.getSharedPreferences("offline", Context.MODE_PRIVATE).getBoolean("Bangkok", false)));
        assertTrue("the map file as served", map.length() > 100);
        assertEquals("mapsforge binary OSM", new String(java.nio.file.Files.readAllBytes(map.toPath()), 0, 20, "US-ASCII"));
    }

}
