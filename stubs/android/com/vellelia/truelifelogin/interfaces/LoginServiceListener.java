// Stand-in for the sign-in SDK's listener interface (com.vellelia.truelifelogin), which no registry
// serves: the callbacks the app implements.
package com.vellelia.truelifelogin.interfaces;

public interface LoginServiceListener {
    void onLoginSuccess(String profile, int request);

    void onLoginError(String message);

    void onLogoutRespond(boolean success, String message);

    void onRefreshAccessToken(boolean success);

    void onCanceled();

    void onFindTrueIDApp(boolean found);
}
