package com.norvelia.util;

/** Interface definition for a callback to be invoked when an ad has been shown. */
public interface OnShowAdCompleteListener {
    /**
     * Also invoked when no ad could be shown at all.
     */
    void onShowAdComplete();
    /**
     * Invoked once the full-screen ad has appeared.
     */
    void onStartShowAd();
}
