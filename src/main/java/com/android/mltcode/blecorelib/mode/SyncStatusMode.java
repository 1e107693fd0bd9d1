package com.android.mltcode.blecorelib.mode;

/**
 * Start and finish markers reported through onSyncStatusReceived.
 */
public enum SyncStatusMode {
    START, FINISH
}
