package com.google.android.gms.tasks;

/** Stand-in for Google Play services' OnCanceledListener (Play services can't run here). */
public interface OnCanceledListener {
    void onCanceled();
}
