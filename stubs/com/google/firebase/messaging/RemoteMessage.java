package com.google.firebase.messaging;

import java.util.Map;

/**
 * Stand-in for Firebase's RemoteMessage (Firebase needs Google's servers): a data push, made with
 * its data and sender. Pushes here carry data only, so getNotification() gives null.
 */
public class RemoteMessage {

    private final Map<String, String> mData;
    private final String mFrom;

    public RemoteMessage(Map<String, String> data, String from) {
        mData = data;
        mFrom = from;
    }

    public String getFrom() {
        return mFrom;
    }

    public Map<String, String> getData() {
        return mData;
    }

    public Notification getNotification() {
        return null;
    }

    public interface Notification {
        String getBody();
    }
}
