package com.lanmetix.helpers;

/**
 * Public access point to the shared package-private lifecycle manager.
 */
public class LifecycleManagers {
    public static LifecycleManager getInstance() {
        return LifecycleManagerImpl.getInstance();
    }
}
