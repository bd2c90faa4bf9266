package tdp.com.libintropage.Interface;

/**
 * Implementers must define all four methods, even for unused buttons; being multi-method, it
 * cannot be a lambda.
 */
public interface IntroButtonListener {

    // BTN 1
    public void onButton1ClickListener(String Value,String pageid,String MethodReturn);

    // BTN 2
    public void onButton2ClickListener(String Value,String pageid,String MethodReturn);

    // BTN BOTTOM LEFT
    public void onButtonBottomLeftClickListener(String Value,String pageid,String MethodReturn);

    // BTN BOTTOM RIGHT
    public void onButtonBottomRightClickListener(String Value,String pageid,String MethodReturn);
}
