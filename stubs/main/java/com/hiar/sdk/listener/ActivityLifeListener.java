package com.hiar.sdk.listener;

/*
 * Stand-in for the HiAR AR SDK's (com.hiar.sdk) listener of its scan screen's life; see HiARAPI.
 * The spelling onDestory is the one the app implements.
 */
public interface ActivityLifeListener {
    void onCreate();

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestory();
}
