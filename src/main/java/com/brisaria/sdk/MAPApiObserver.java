package com.brisaria.sdk;

/**
 * Told on the main thread how an SDK API call ended.
 */
public interface MAPApiObserver {

    void apiCallFinished();

    void apiCallFailed();
}
