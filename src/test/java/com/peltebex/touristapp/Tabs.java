package com.peltebex.touristapp;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peltebex.touristapp.home.NewHomeFragment;
import com.peltebex.touristapp.map.ProvinceSelectFragment;
import com.peltebex.touristapp.profile.ProfileFragment;
import com.peltebex.touristapp.utils.SharedPreference;
import com.peltebex.touristapp.utils.VolleySingleton;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** What the tests need of the host: time passing, the main screen, dialogs and views by text. */
public final class Tabs {
    private Tabs() {
    }

    /** Lets the stand-in server answer and the main looper run, 100 ms of clock at a time. */
    public static boolean until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) return true;
            Thread.sleep(30);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        return condition.getAsBoolean();
    }

    public static void pass(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /** The main screen as the intro starts it, on a launch that is not the app's first. */
    public static MainActivity main(Intent extras) throws Exception {
        StandInServer.start();
        NewHomeFragment.firstTimeOpenApp = false;
        // The static screen stacks outlive an activity; the app clears them when the main screen
        // is destroyed, which a test's main screen never is.
        ProfileFragment.profileStack.clear();
        ProvinceSelectFragment.provinceListFragmentStack.clear();
        ProvinceSelectFragment.mapviewFragmentStack.clear();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (extras != null) intent.putExtras(extras);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** Cancels what the app's shared request queue still has, so no answer lands in the next test, and brings the server back. */
    public static void quiet() {
        VolleySingleton.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue().cancelAll(request -> true);
        for (String scheme : new String[]{"http", "https"}) {
            if (System.getProperty("standin.port") != null) System.setProperty(scheme + ".proxyPort", System.getProperty("standin.port"));
        }
    }

    /** The main screen opened on one tab, 1 to 5. */
    public static MainActivity main(int startpage) throws Exception {
        return main(new Intent().putExtra("startpage", startpage));
    }

    /** Puts the device at a point, for every location provider, with location allowed. */
    public static void here(double lat, double lng) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : lm.getAllProviders()) {
            Location l = new Location(provider);
            l.setLatitude(lat);
            l.setLongitude(lng);
            org.robolectric.Shadows.shadowOf(lm).simulateLocation(l);
        }
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Connects or disconnects the device's Wi-Fi; mobile data stays the active network. */
    public static void wifi(boolean connected) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        org.robolectric.Shadows.shadowOf(cm).setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                connected ? android.net.NetworkInfo.DetailedState.CONNECTED : android.net.NetworkInfo.DetailedState.DISCONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, connected ? android.net.NetworkInfo.State.CONNECTED : android.net.NetworkInfo.State.DISCONNECTED));
    }

    /** Sends the app's requests to a closed port (a network that fails) or back to the stand-in server. */
    public static void serverDown(boolean down) throws Exception {
        StandInServer.start();
        if (down) {
            for (String scheme : new String[]{"http", "https"}) System.setProperty(scheme + ".proxyPort", "1");
        } else {
            quiet();
        }
    }

    public static List<Dialog> showing() {
        List<Dialog> out = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) out.add(d);
        return out;
    }

    /** Waits for an app-compat alert, answers it with its positive button and returns its message. */
    public static String answer() throws InterruptedException {
        BooleanSupplier shown = () -> !showing().isEmpty() && showing().get(showing().size() - 1) instanceof android.support.v7.app.AlertDialog;
        if (!until(shown)) return null;
        android.support.v7.app.AlertDialog alert = (android.support.v7.app.AlertDialog) showing().get(showing().size() - 1);
        String message = ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
        alert.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return message;
    }

    /** The first view below root that shows this text, hint or description. */
    public static View text(View root, String text) {
        if (root instanceof TextView && (text.contentEquals(((TextView) root).getText()) || text.contentEquals(String.valueOf(((TextView) root).getHint())))) return root;
        if (text.contentEquals(String.valueOf(root.getContentDescription()))) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = text(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** Clicks the view showing the text, or its nearest clickable parent, as a finger would. */
    public static void click(View root, String text) {
        View v = text(root, text);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }

    /** Taps Jim Thompson House's star or heart twice: saved under Bangkok, then removed again. */
    public static void favouriteTwice(View star) throws Exception {
        star.performClick();
        org.json.JSONArray saved = new org.json.JSONArray(SharedPreference.getPreference(RuntimeEnvironment.getApplication(), "newFavorite"));
        org.junit.Assert.assertEquals("Bangkok", saved.getJSONObject(0).getString("state"));
        org.junit.Assert.assertEquals("v-bk-art-2", saved.getJSONObject(0).getJSONArray("place").getJSONObject(0).getString("id"));
        star.performClick();
        org.junit.Assert.assertEquals(0, new org.json.JSONArray(SharedPreference.getPreference(RuntimeEnvironment.getApplication(), "newFavorite"))
                .getJSONObject(0).getJSONArray("place").length());
    }

    public static String title() {
        return ((TextView) MainActivity.action.findViewById(R.id.title_text)).getText().toString();
    }
}
