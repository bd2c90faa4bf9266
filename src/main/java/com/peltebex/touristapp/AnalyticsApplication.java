/*
 * Holds the application instance and a tracker that is created on first use, and turns screen
 * events from across the app into underscore-joined screen names sent as screen views. onCreate
 * stores the instance. getDefaultTracker needs it as the context when it builds the tracker from
 * the global_tracker XML config, so hits can be sent only after the application has been created.
 * Each sendGa method adds an underscore after its leading parts and passes the joined name to
 * sendGA. sendGA creates the tracker if needed, logs the name, sets it as the screen name and
 * sends one screen view hit.
 */
package com.peltebex.touristapp;

import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends MultiDexApplication {
    private static final String TAG = "GoogleAnalytics";
    private static AnalyticsApplication mInstance;
    private static Tracker mTracker;

    /**
     * Synchronized so that two threads racing on the first call build a single tracker; later
     * calls return the stored one.
     */
    synchronized private static Tracker getDefaultTracker() {
        if( mTracker == null ) {
            mTracker = GoogleAnalytics.getInstance(mInstance).newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    /**
     * Example: sendGaMain("Food", "Android", "2", "15") sends "Tourist_Main_Food_Android_2_15".
     */
    public static void sendGaMain(String subcat, String device, String level, String id) {
        subcat = subcat+"_";
        device = device+"_";
        level = level+"_";
        sendGA("Tourist_Main_"+subcat+device+level+id);
    }

    public static void sendGaMap(String province, String device, String level, String id) {
        province = province+"_";
        device = device+"_";
        level = level+"_";
        sendGA("Tourist_Map_"+province+device+level+id);
    }

    public static void sendGaSearch(String province, String device, String level, String id) {
        province = province+"_";
        device = device+"_";
        level = level+"_";
        sendGA("Tourist_Search_"+province+device+level+id);
    }

    /**
     * There is no category argument, so the name keeps a double underscore: ("Android", "1", "7")
     * gives "Tourist_Privilege__Android_1_7".
     */
    public static void sendGaPrivilege(String device, String level, String id) {
        device = device+"_";
        level = level+"_";
        sendGA("Tourist_Privilege__"+device+level+id);
    }

    public static void sendGaFavorite(String state, String device, String level, String id) {
        state = state + "_";
        device = device + "_";
        level = level + "_";
        sendGA("Tourist_Favorite_" + state + device + level + id);
    }

    /**
     * Uses a different prefix and no underscores between parts: id "12" gives
     * "ta_android_package_pk12".
     */
    public static void sendGaPackage(String id) {
        id = "pk"+id;
        sendGA("ta_android_package_"+id);
    }

    /**
     * Sends the same name as sendGaPackage with a fixed suffix added after the id.
     */
    public static void sendGaPackage7Eleven(String id) {
        id = "pk"+id;
        sendGA("ta_android_package_"+id+"_7eleven");
    }

    public static void sendGaProfile(String function, String device, String level, String id) {
        function = function+"_";
        device = device+"_";
        level = level+"_";
        sendGA("Tourist_Profile_"+function+device+level+id);
    }

    /**
     * The int id becomes text through string concatenation.
     */
    public static void sendGaBanner(String from, String device, String level, int id) {
        from = from+"_";
        device = device+"_";
        level = level+"_";
        sendGA("Tourist_Banner_"+from+device+level+id);
    }

    /**
     * The return value of getDefaultTracker is not used here; the call fills the static field read
     * below. The screen name stays set on the shared tracker, so it applies to later hits until
     * another name is set.
     */
    private static void sendGA(String pageName) {
        if( mTracker == null ) {
            getDefaultTracker();
        }
        Log.i(TAG, "Setting screen name: " + pageName);
        mTracker.setScreenName( pageName );
        mTracker.send( new HitBuilders.ScreenViewBuilder().build() );
    }
}
