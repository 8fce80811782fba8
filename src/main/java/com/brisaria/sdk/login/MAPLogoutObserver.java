/*
 * Callbacks through which logout reports success, after deleting the stored user, or failure.
 */
package com.brisaria.sdk.login;

public interface MAPLogoutObserver {
    void logoutCompleted();

    void logoutFailed();
}
