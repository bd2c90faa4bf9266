/*
 * Drives the app under Robolectric from a step script, keeping its own back stack of activity
 * controllers alongside a parallel list of request codes. run acts on each step through the view
 * that find locates. It then calls settle, which advances the main looper in 100 ms slices and
 * after each slice answers permission requests, runs started and stopped services, pushes
 * activities started inside the app and pops finished ones, handing results to the activity below.
 * report prints the top activity with its visible texts and draws the root view into a numbered
 * PNG.
 */
package harness;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

/**
 * The host's part under Robolectric, and no more: starts the stand-in server, launches the
 * manifest's launcher activity, and runs the script given as -Dscript, steps split by ';':
 * tap:ID-NAME-OR-TEXT, type:ID-NAME=TEXT, scroll:ID-NAME, back, wait:SECONDS, location:LAT,LON,
 * wifi:on|off, server:down|up, shot.
 * After each step it prints the current activity, its visible texts and the intents sent outside
 * the app, and writes target/harness/NN.png. Activities the app starts are launched, finished ones
 * are popped, results go back to their callers, started services run, and permission requests are
 * allowed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Harness {
    /**
     * Back stack with the top at the end; index j here always pairs with index j of requestCodes,
     * so both lists are added to and removed from together.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * The request code each activity was started with, or -1 when it was not started for a result;
     * it is read when that activity finishes.
     */
    private final List<Integer> requestCodes = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private int step;
    /**
     * The last permission request already answered, compared by identity so that a request the
     * shadow keeps reporting as "last" is answered only once.
     */
    private Object answered;
    /**
     * Live services by class, so a second start of the same service reuses its controller and
     * onCreate runs only once.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Increasing start id passed to onStartCommand; the first start gets 1.
     */
    private int startId;

    @Test
    public void run() throws Exception {
        StandInServer.start();
        // Every permission the manifest requests is granted before launch; requests made at
        // runtime are answered in settle.
        String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // -1 marks the launcher activity as not started for a result.
        launch(launch, -1);
        report("start");
        // Without a script property, the run waits 5 seconds and reports once more.
        for (String s : System.getProperty("script", "wait:5").split(";")) {
            // arg is everything after the first colon, so "type:name=a:b" gives "name=a:b"; steps
            // without a colon, such as back, get "".
            String cmd = s.trim(), arg = cmd.contains(":") ? cmd.substring(cmd.indexOf(':') + 1) : "";
            if (cmd.startsWith("tap:")) {
                // The loop climbs from the match to its nearest clickable ancestor but stops at a
                // direct child of an AdapterView, because list rows are clicked through their
                // list.
                View v = find(arg);
                while (v != null && !v.isClickable() && !(v.getParent() instanceof AdapterView) && v.getParent() instanceof View) v = (View) v.getParent();
                if (v == null) System.out.println("  no view " + arg);
                else if (!v.isClickable() && v.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) v.getParent();
                    int position = list.getPositionForView(v);
                    list.performItemClick(v, position, list.getItemIdAtPosition(position));
                } else v.performClick();
            } else if (cmd.startsWith("type:")) {
                // The text after the first '=' goes into the field; without '=' indexOf gives -1
                // and substring throws, and a view that is not an EditText throws
                // ClassCastException.
                View v = find(arg.substring(0, arg.indexOf('=')));
                ((EditText) v).setText(arg.substring(arg.indexOf('=') + 1));
            } else if (cmd.startsWith("scroll:")) {
                View v = find(arg);
                // Lists scroll by half their height; any other view is cast to ViewPager and moved
                // one page on.
                if (v instanceof AbsListView) ((AbsListView) v).scrollListBy(v.getHeight() / 2);
                else ((ViewPager) v).setCurrentItem(((ViewPager) v).getCurrentItem() + 1);
            } else if (cmd.equals("back")) {
                // Back goes to a showing dialog first, then to the top activity; with neither, the
                // step does nothing.
                Dialog d = dialog();
                if (d != null) d.onBackPressed();
                else if (!stack.isEmpty()) top().onBackPressed();
            } else if (cmd.startsWith("location:")) {
                LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
                // Every provider gets the same fix, so the app sees it whichever provider it
                // listens to.
                for (String provider : lm.getAllProviders()) {
                    Location l = new Location(provider);
                    l.setLatitude(Double.parseDouble(arg.split(",")[0]));
                    l.setLongitude(Double.parseDouble(arg.split(",")[1]));
                    l.setTime(System.currentTimeMillis());
                    shadowOf(lm).simulateLocation(l);
                }
            } else if (cmd.startsWith("wifi:")) {
                // Any argument other than "on" counts as off.
                com.peltebex.touristapp.Tabs.wifi(arg.equals("on"));
            } else if (cmd.startsWith("server:")) {
                // Any argument other than "down" counts as up.
                com.peltebex.touristapp.Tabs.serverDown(arg.equals("down"));
            }
            // Other steps settle for half a second; "wait:2" settles for 20 slices.
            settle(cmd.startsWith("wait:") ? Double.parseDouble(arg) : 0.5);
            report(cmd);
        }
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /**
     * Builds and sets up the activity named by the intent's explicit component, then pushes it
     * with its request code; an intent without a component makes getComponent() null here.
     */
    private void launch(Intent intent, int requestCode) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        stack.add(Robolectric.buildActivity(c, intent).setup());
        requestCodes.add(requestCode);
    }

    /** Lets time pass in 100 ms steps, handing activity starts, finishes and permission asks on. */
    private void settle(double seconds) throws Exception {
        // The bound is seconds * 10 compared as a double, with at least one slice: 0.5 gives 5
        // slices, 2.35 gives 24, and 0 gives 1.
        for (int i = 0; i < Math.max(1, seconds * 10); i++) {
            // A short real sleep gives work on other threads wall-clock time before the looper's
            // clock moves 100 ms.
            Thread.sleep(30);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            // The app finished its last activity, so there is nothing left to drive.
            if (stack.isEmpty()) return;
            Activity top = top();
            ShadowActivity shadow = shadowOf(top);
            ShadowActivity.PermissionsRequest ask = shadow.getLastRequestedPermission();
            if (ask != null && ask != answered) {
                answered = ask;
                // A new int array is all zeros, which equals PackageManager.PERMISSION_GRANTED, so
                // every asked permission is reported as granted.
                int[] granted = new int[ask.requestedPermissions.length];
                top.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, granted);
            }
            // Drains every started service: the first start of a class creates it, and each start
            // calls onStartCommand with a fresh id.
            for (Intent svc; (svc = shadowOf(app).getNextStartedService()) != null; ) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> c = (Class<? extends Service>) Class.forName(svc.getComponent().getClassName());
                ServiceController<? extends Service> running = services.get(c);
                if (running == null) services.put(c, running = Robolectric.buildService(c, svc).create());
                running.withIntent(svc).startCommand(0, ++startId);
            }
            // Stopped services are destroyed and forgotten, so a later start creates them again.
            for (Intent svc; (svc = shadowOf(app).getNextStoppedService()) != null; ) {
                ServiceController<? extends Service> running = services.remove(Class.forName(svc.getComponent().getClassName()));
                if (running != null) running.destroy();
            }
            for (Intent next; (next = nextStarted()) != null; ) {
                ComponentName own = next.resolveActivity(app.getPackageManager());
                // Only an intent with an explicit component that resolves into this package is
                // launched here; implicit intents and intents for other apps are printed instead.
                if (next.getComponent() != null && own != null && own.getPackageName().equals(app.getPackageName())) {
                    ShadowActivity.IntentForResult forResult = shadow.peekNextStartedActivityForResult();
                    // The request code is taken only when the top activity's next for-result entry
                    // is this very intent object; otherwise -1, and no result will be delivered.
                    int code = forResult != null && forResult.intent == next ? forResult.requestCode : -1;
                    // The covered activity is paused and stopped before the new one is pushed, as
                    // when one activity covers another.
                    stack.get(stack.size() - 1).pause().stop();
                    launch(next, code);
                } else {
                    System.out.println("  sent out: " + next.toUri(0));
                }
            }
            // Walks from the top down so that removing an entry leaves the indexes still to visit
            // unchanged.
            for (int j = stack.size() - 1; j >= 0; j--) {
                Activity a = stack.get(j).get();
                if (a.isFinishing() || a.isDestroyed()) {
                    ActivityController<? extends Activity> gone = stack.remove(j);
                    int code = requestCodes.remove(j);
                    // A finishing activity that is not yet destroyed is taken through the rest of
                    // its lifecycle.
                    if (!a.isDestroyed()) gone.close();
                    // Only a removed top with something below it leads to a result and a restart
                    // of the one below; an activity removed from lower down is dropped silently.
                    if (j == stack.size() && j > 0) {
                        if (code >= 0) shadowOf(top()).receiveResult(new Intent(a.getIntent()), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                        stack.get(j - 1).start().resume();
                    }
                }
            }
        }
    }

    /** The next intent any live activity or the application started. */
    private Intent nextStarted() {
        // Activities are checked bottom to top, then the application, one intent per call; the
        // caller loops until none is left.
        for (ActivityController<? extends Activity> c : stack) {
            Intent i = shadowOf(c.get()).getNextStartedActivity();
            if (i != null) return i;
        }
        return shadowOf(app).getNextStartedActivity();
    }

    /** The top dialog that is still showing, or null. */
    private static Dialog dialog() {
        // Scans from the last shown dialog backwards and skips any that is no longer showing.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    private View root() {
        // A showing dialog replaces the activity as the root for find, texts and the screenshot.
        Dialog d = dialog();
        if (d != null) return d.getWindow().getDecorView();
        return stack.isEmpty() ? null : top().getWindow().getDecorView();
    }

    private View find(String name) {
        View root = root();
        if (root == null) return null;
        // getIdentifier gives 0 for a name that is not an id, and the search then falls back to
        // text matches, first on screen and then anywhere visible.
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        View v = id != 0 ? root.findViewById(id) : null;
        if (v == null) v = findText(root, name, true);
        if (v == null) v = findText(root, name, false);
        // Asks scrolling parents to bring the view on screen, so the tap and the next screenshot
        // see it.
        if (v != null) v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
        return v;
    }

    private static boolean shown(View v) {
        // getGlobalVisibleRect is false when the view is clipped out of the window entirely.
        return v.getVisibility() == View.VISIBLE && v.getGlobalVisibleRect(new Rect());
    }

    /** A view showing the text (or, for an empty field, the hint, or its description); on screen only, or anywhere below a scroll. */
    private static View findText(View v, String text, boolean onScreen) {
        // A view that is not VISIBLE hides its whole subtree, even when the search is not limited
        // to the screen.
        if (onScreen ? !shown(v) : v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && (text.contentEquals(((TextView) v).getText())
                || ((TextView) v).getText().length() == 0 && text.contentEquals(String.valueOf(((TextView) v).getHint())))) return v;
        // The description is checked on groups too, before their children, so a described group is
        // returned ahead of anything inside it.
        if (text.contentEquals(String.valueOf(v.getContentDescription()))) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findText(((ViewGroup) v).getChildAt(i), text, onScreen);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static void texts(View v, List<String> into) {
        if (!shown(v)) return;
        // A text view adds its text; other leaves add their description in brackets; groups add
        // only what their children add.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) into.add(((TextView) v).getText().toString());
        else if (v.getContentDescription() != null && !(v instanceof ViewGroup)) into.add("[" + v.getContentDescription() + "]");
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), into);
        }
    }

    private void report(String what) throws Exception {
        View root = root();
        List<String> texts = new ArrayList<>();
        if (root != null) texts(root, texts);
        // Prints, for example, "[03] tap:ok -> MainActivity [Hello, [Map]]".
        System.out.println(String.format("[%02d] %s -> %s %s", step, what,
                stack.isEmpty() ? "(no activity)" : top().getClass().getSimpleName(), texts));
        // Until the root is laid out its width is 0, and no picture is drawn.
        if (root != null && root.getWidth() > 0) {
            Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(b));
            File dir = new File("target/harness");
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir, String.format("%02d.png", step)))) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // A single counter numbers both the printed line and the PNG, so the first report,
        // "start", writes 00.png.
        step++;
    }
}
