package com.torvirex.lib.sync;

import java.util.LinkedList;

/**
 * Unread inbound messages, newest first, as filled by the message sync. The sync thread refills it
 * while the UI reads it, so every access is synchronized.
 */
public class UnreadMessagesQueue {
    private final LinkedList<Object> mItems = new LinkedList<>();

    public synchronized void addFirst(Object item) {
        mItems.addFirst(item);
    }

    public synchronized Object get(int index) {
        return mItems.get(index);
    }

    public synchronized int size() {
        return mItems.size();
    }

    public synchronized void clear() {
        mItems.clear();
    }
}
