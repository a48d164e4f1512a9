package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for Firebase Cloud Messaging (it needs Google's servers): the token is made on the
 * device and topic subscriptions are kept here. No push arrives through it; a push is delivered by
 * handing a RemoteMessage to the app's FirebaseMessagingService.
 */
public class FirebaseMessaging {

    private static final FirebaseMessaging sInstance = new FirebaseMessaging();

    private final String mToken = UUID.randomUUID().toString();
    private final Set<String> mTopics = Collections.synchronizedSet(new HashSet<>());

    public static FirebaseMessaging getInstance() {
        return sInstance;
    }

    public Task<String> getToken() {
        return new Task<>(mToken, null);
    }

    public Task<Void> subscribeToTopic(String topic) {
        mTopics.add(topic);
        return new Task<>(null, null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        mTopics.remove(topic);
        return new Task<>(null, null);
    }
}
