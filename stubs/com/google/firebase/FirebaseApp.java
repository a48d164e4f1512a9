package com.google.firebase;

import android.content.Context;

/**
 * Stand-in for Firebase's FirebaseApp (Firebase needs Google's servers): the one default app, with
 * nothing to set up.
 */
public class FirebaseApp {

    private static final FirebaseApp sDefault = new FirebaseApp();

    public static FirebaseApp initializeApp(Context context) {
        return sDefault;
    }
}
