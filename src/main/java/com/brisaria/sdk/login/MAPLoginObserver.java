/*
 * Callbacks through which handleLoginResult reports a canceled or completed login.
 */
package com.brisaria.sdk.login;

import com.brisaria.sdk.user.MAPUser;

public interface MAPLoginObserver {
    void loginCanceled();

    void loginCompleted(MAPUser loggedInUser);
}
