/*
 * Declares one callback, given a page id string, for bottom-left button clicks.
 */
package tdp.com.libintropage.Interface;

public interface IntroButtonBottomLeftListener {
    public void onButtonBottomLeftClick(String pageid);
}
