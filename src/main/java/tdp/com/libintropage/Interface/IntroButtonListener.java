/*
 * Declares four click callbacks, one per button (1, 2, bottom left, bottom right), each given that
 * button's title, url and action strings; an implementer must define all four.
 */
package tdp.com.libintropage.Interface;

public interface IntroButtonListener {

    // BTN 1
    public void onButton1ClickListener(String title,String url,String action);

    // BTN 2
    public void onButton2ClickListener(String title,String url,String action);

    // BTN BOTTOM LEFT
    public void onButtonBottomLeftClickListener(String title,String url,String action);

    // BTN BOTTOM RIGHT
    public void onButtonBottomRightClickListener(String title,String url,String action);
}
