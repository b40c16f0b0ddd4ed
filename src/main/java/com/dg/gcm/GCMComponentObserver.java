package com.dg.gcm;

/**
 * GCMComponent observer
 */
public interface GCMComponentObserver {
    /**
     * Callback method
     */
    void gcmSyncComplete(String syncStatus);
}
