package com.torvirex.taximan.lib.arch.lifecycle;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

/**
 * Follows the given source while it has observers, keeping its last value.
 */
public class MemoLiveData<T> extends MediatorLiveData<T> {
    public MemoLiveData(LiveData<T> source) {
        addSource(source, this::setValue);
    }
}
