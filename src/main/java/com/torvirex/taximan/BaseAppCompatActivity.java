/*
 * Base activity that tracks whether it is resumed and lets other code watch for resumes through an
 * Observable. mResumed turns true after super.onPostResume and false at the start of onPause.
 * PostResumeObservable reads this flag both when an observer is added and when it notifies, so an
 * observer that arrives late still hears of the current resume.
 */
package com.torvirex.taximan;

import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.Observable;
import java.util.Observer;

public class BaseAppCompatActivity extends AppCompatActivity {
    private boolean mResumed;

    /**
     * Notified after each onPostResume. An observer added while the activity is resumed is
     * notified on the next turn of the main loop.
     */
    private class PostResumeObservable extends Observable {
        @Override
        public synchronized void addObserver(Observer o) {
            super.addObserver(o);
            // The post notifies every registered observer, not only the new one. notifyResumed
            // checks mResumed again, so nothing is sent if a pause came first.
            if (mResumed)
                new Handler(Looper.getMainLooper()).post(this::notifyResumed);
        }

        void notifyResumed() {
            if (mResumed) {
                setChanged();
                notifyObservers();
            }
        }
    }

    private final PostResumeObservable mOnPostResumeObservable = new PostResumeObservable();

    public Observable getOnPostResumeObservable() {
        return mOnPostResumeObservable;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        mResumed = true;
        mOnPostResumeObservable.notifyResumed();
    }

    @Override
    protected void onPause() {
        mResumed = false;
        super.onPause();
    }

    public void applyCustomActionbarStyle() {
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.actionbar_bg)));
    }
}
