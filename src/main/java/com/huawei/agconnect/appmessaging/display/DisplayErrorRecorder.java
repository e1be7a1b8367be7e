/*
 * Process-wide record of the message ids whose display failed, kept in one shared instance.
 */
package com.huawei.agconnect.appmessaging.display;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Ids of messages that failed to show.
 */
public class DisplayErrorRecorder {
    private static final DisplayErrorRecorder INSTANCE = new DisplayErrorRecorder();
    /**
     * A copy-on-write set lets record and hasFailed run concurrently without locks, and a repeated
     * id is stored only once.
     */
    private final Set<Long> failed = new CopyOnWriteArraySet<>();

    public static DisplayErrorRecorder getInstance() {
        return INSTANCE;
    }

    public void record(Long messageId) {
        failed.add(messageId);
    }

    public boolean hasFailed(long messageId) {
        // The long is boxed to a Long for the lookup, so it matches the ids stored by record.
        return failed.contains(messageId);
    }
}
