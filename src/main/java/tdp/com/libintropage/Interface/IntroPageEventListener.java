package tdp.com.libintropage.Interface;

/**
 * Takes pageid before value, the reverse of IntroButtonListener; both are Strings, so swapped
 * arguments still compile.
 */
public interface IntroPageEventListener {

    // BTN 1
    public void onBtn1Click(String pageid,String value);

    // BTN 2
    public void onBtn2Click(String pageid,String value);

    // BTN BOTTOM LEFT
    public void onBtnBottomLeftClick(String pageid,String value);

    // BTN BOTTOM RIGHT
    public void onBtnBottomRightClick(String pageid,String value);
}
