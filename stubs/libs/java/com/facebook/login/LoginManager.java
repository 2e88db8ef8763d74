// Stand-in for the Facebook SDK's LoginManager: Facebook's sign-in service cannot be reached from
// this host, so no Facebook account is ever signed in and logging out has nothing to clear.
package com.facebook.login;

public final class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logOut() {
    }
}
