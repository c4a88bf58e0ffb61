/*
 * Watches connectivity broadcasts from construction until onDestroy and pushes the network state,
 * read through TTPUtils.isNetworkAvailable, to every registered listener.
 */
package com.privotec.ttplugins.ttpcore.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TTPConnectivityManager {
    private static final String TAG = TTPConnectivityManager.class.getSimpleName();

    public interface Listener {
        void onConnectivityChanged(boolean connected);
    }

    private final Context mContext;
    /**
     * Copy-on-write, so a listener can be added while onReceive iterates without a
     * ConcurrentModificationException.
     */
    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver mReceiver;

    public TTPConnectivityManager(Context context) {
        mContext = context;
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast's own extras are ignored; the state is read afresh on each
                // broadcast.
                boolean connected = TTPUtils.isNetworkAvailable(mContext);
                Log.d(TAG, "onReceive: connected=" + connected);
                for (Listener listener : mListeners) {
                    listener.onConnectivityChanged(connected);
                }
            }
        };
        mContext.registerReceiver(mReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    // the game's Activity is destroyed: it keeps no receiver
    public void onDestroy() {
        mContext.unregisterReceiver(mReceiver);
    }

    public void addListener(Listener listener) {
        // A new listener is told the current state at once, on the caller's thread, rather than
        // waiting for the next change.
        mListeners.add(listener);
        listener.onConnectivityChanged(TTPUtils.isNetworkAvailable(mContext));
    }
}
