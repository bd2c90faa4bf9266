/*
 * Declares two outcome callbacks: one gets a JSON response string, the other an error message.
 */
package tdp.com.libintropage.Interface;

public interface PagesRunApiListener {
        void onSuccess(String jsonResponse);
        void onError(String errorMessage);
}
