/*
 * Keeps one shared list of intro page fragments and routes their button clicks to the app. insert
 * appends a page and registers this object as its button listener. A click then travels from
 * PageFragment through the matching onButton...ClickListener method and notifyEvent to the
 * IntroPageEventListener, if one is set. A "visited" flag in the default shared preferences lets
 * callers show the intro only once.
 */
package tdp.com.libintropage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.util.ArrayList;

import tdp.com.libintropage.Interface.IntroButtonListener;
import tdp.com.libintropage.Interface.IntroPageEventListener;
import tdp.com.libintropage.Interface.IntroPageGotoLastPageListener;

public class Pages implements IntroButtonListener {
    private ArrayList<PageFragment> list = new ArrayList<>();

    /**
     * Created lazily by getInstance, so every caller shares the same list and listeners.
     */
    private static Pages instance = null;
    private IntroPageGotoLastPageListener introPageGotoLastPageListener;
    private IntroPageEventListener introPageEventListener;

    private String versionName;

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setIntroPageGotoLastPageListener(IntroPageGotoLastPageListener introPageGotoLastPageListener) {
        this.introPageGotoLastPageListener = introPageGotoLastPageListener;
    }

    public void setIntroPageEventListener(IntroPageEventListener introPageEventListener) {
        this.introPageEventListener = introPageEventListener;
    }

    public static Pages getInstance() {
        if (instance == null) {
            instance = new Pages();
        }
        return instance;
    }

    public ArrayList<PageFragment> getList() {
        return list;
    }

    public void setList(ArrayList<PageFragment> list) {
        this.list = list;
    }

    /**
     * The button listener is attached only here; a page added through setList or getList().add
     * gets none.
     */
    public void insert(PageFragment page) {
        Log.d("InsertPage",page.toString());
        list.add(page);
        notifyPageChange(page);
    }

    public void delete(int index) {
        // Uses the int overload of remove, so the argument is a position; later pages shift down
        // by one.
        if (list != null)
            list.remove(index);
    }

    public void clear() {
        list.clear();
    }

    public int size() {
        return list.size();
    }

    public Fragment get(int index) {
        // Returns null for an empty list, but a non-empty list still throws for an index outside 0
        // to size minus one.
        if(list==null||list.size()<=0){
            return null;
        }
        return list.get(index);
    }

    private void notifyEvent(String btnName, String btnTitle, String btnUrl,String actionname) {
        // Without an event listener clicks are dropped silently; the listener receives only the
        // title and URL.
        if (introPageEventListener != null) {
            switch (btnName) {
                case "btn1":
                    introPageEventListener.onBtn1Click(btnTitle, btnUrl);
                    break;
                case "btn2":
                    introPageEventListener.onBtn2Click(btnTitle, btnUrl);
                    break;
                case "btnBottomLeft":
                    introPageEventListener.onBtnBottomLeftClick(btnTitle, btnUrl);
                    break;
                case "btnBottomRight":
                    introPageEventListener.onBtnBottomRightClick(btnTitle, btnUrl);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onButton1ClickListener(String title, String url,String actionname) {
        // Forwards under the same key PageFragment uses, so notifyEvent picks onBtn1Click.
        notifyEvent("btn1", title, url,actionname);
    }

    @Override
    public void onButton2ClickListener(String title, String url,String actionname) {
        notifyEvent("btn2", title, url,actionname);
    }

    @Override
    public void onButtonBottomLeftClickListener(String title, String url,String actionname) {
        notifyEvent("btnBottomLeft", title, url,actionname);
    }

    @Override
    public void onButtonBottomRightClickListener(String title, String url,String actionname) {
        notifyEvent("btnBottomRight", title, url,actionname);
    }


    private void notifyPageChange(PageFragment page) {
        page.setIntroButtonListener(this);
    }


    /**
     * Does nothing unless a listener was set.
     */
    public void gotoLastPage() {
        if (introPageGotoLastPageListener != null)
            introPageGotoLastPageListener.onGotoLastPage();
    }

    public Boolean checkSaveVisited(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false when the key was never written, so a first launch reports not visited.
        boolean visited = sharedPref.getBoolean("visited", false);

        return visited;
    }

    public void saveVisited(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("visited", true);
        // commit writes synchronously, so the flag is stored by the time this returns.
        editor.commit();
    }

    public void clearVisitedState(Context context){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Writes false instead of removing the key; checkSaveVisited gives the same result either
        // way.
        editor.putBoolean("visited",false);
        editor.commit();
    }
}
