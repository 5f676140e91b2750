package com.lanmetix.helpers;

/**
 * The interface to process the application lifecycle events.
 */
public interface LifecycleListener {
    /**
     * When the application has moved to the foreground.
     */
    void onForeground();

    /**
     * When the application has moved to the background.
     */
    void onBackground();
}
