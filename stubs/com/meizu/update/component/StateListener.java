/*
 * Stand-in for com.meizu.update.component.StateListener of the Meizu update SDK (vendor library
 * that no registry serves). The misspelt onPorgressChanged is the SDK's name.
 */
package com.meizu.update.component;

/**
 * Told about the update's state, on a worker thread. States: 1 checking; 2 check ended without an
 * update (flag set when the check failed); 3 update found; 4 downloading; 5 downloaded, ready to
 * install; 6 download failed; 7 download cancelled; 8 installing; 9 install failed.
 */
public interface StateListener {
    void onStateChanged(int state, boolean flag);

    void onPorgressChanged(int progress);
}
