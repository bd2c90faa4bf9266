/*
 * Declares one callback, given a page id string, for bottom-right button clicks.
 */
package tdp.com.libintropage.Interface;

public interface IntroButtonBottomRightListener {
    public void onButtonBottomRightClick(String pageid);
}
