/*
 * Declares one argument-free callback for skipping the intro pages.
 */
package tdp.com.libintropage.Interface;

public interface IntroPageSkipListener {
    void onSkip();
}
