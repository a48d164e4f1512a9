package com.google.android.gms.tasks;

/** Stand-in for Google Play services' OnCompleteListener (Play services can't run here). */
public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
