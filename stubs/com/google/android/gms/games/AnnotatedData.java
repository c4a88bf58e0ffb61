// Stand-in for Google Play Games' AnnotatedData (play-services-games is not served here): data a load returns.
package com.google.android.gms.games;

/**
 * Lacks the SDK's isStale.
 */
public class AnnotatedData<T> {
    private final T mData;

    AnnotatedData(T data) {
        mData = data;
    }

    public T get() {
        return mData;
    }
}
