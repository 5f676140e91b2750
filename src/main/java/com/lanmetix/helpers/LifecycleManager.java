package com.lanmetix.helpers;

/**
 * Application-wide source of foreground and background events. An implementation may apply
 * register and unregister after the call returns.
 */
public interface LifecycleManager {
    /**
     * Register the listener to handle the application lifecycle events. If this listener is already registered, calling
     * this method has no effect.
     *
     * @param listener A listener
     */
    void register(LifecycleListener listener);

    /**
     * Unregister the listener that no longer needs to receive application lifecycle events. If this listener was not
     * registered before, calling this method has no effect.
     *
     * @param listener A listener
     */
    void unregister(LifecycleListener listener);
}
