package tdp.com.libintropage.Interface;

/**
 * Gets the clicked button's title and url, as IntroButtonListener does, without its action.
 */
public interface IntroPageEventListener {

    // BTN 1
    public void onBtn1Click(String title,String url);

    // BTN 2
    public void onBtn2Click(String title,String url);

    // BTN BOTTOM LEFT
    public void onBtnBottomLeftClick(String title,String url);

    // BTN BOTTOM RIGHT
    public void onBtnBottomRightClick(String title,String url);
}
