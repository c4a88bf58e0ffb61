/*
 * Counts sessions in local storage and classifies each resume. Construction loads the stored
 * number and starts a session, so the first run stores 1 and isFirstSession is true. A pause
 * counts toward the timeout only if onPause ran before onResume, since onResume resets the pause
 * time to zero.
 */
package com.privotec.ttplugins.ttpcore;

import android.util.Log;

import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;

public class TTPSessionMgr {
    private static final String TAG = TTPSessionMgr.class.getSimpleName();
    private static final String SESSION_NUMBER_KEY = "TTPSessionNumber";
    /**
     * 30 × 60 × 1000 = 1,800,000 ms; the check is strict, so a 31-minute pause gives NEW_SESSION
     * and one of exactly 30 minutes gives RESUME.
     */
    static final long SESSION_TIMEOUT_MILLIS = 30 * 60 * 1000;

    public enum SessionState {
        APP_START,
        NEW_SESSION,
        RESUME
    }

    private final TTPLocalStorage mLocalStorage;
    private long mSessionNumber;
    private boolean mResumedOnce;
    private long mPausedAt;

    public TTPSessionMgr(TTPLocalStorage localStorage) {
        mLocalStorage = localStorage;
        mSessionNumber = mLocalStorage.getLong(SESSION_NUMBER_KEY, 0);
        startNewSession();
    }

    public static boolean isNewSession(SessionState sessionState) {
        return sessionState == SessionState.APP_START || sessionState == SessionState.NEW_SESSION;
    }

    public long getSessionNumber() {
        return mSessionNumber;
    }

    public boolean isFirstSession() {
        return mSessionNumber == 1;
    }

    public SessionState onResume() {
        SessionState state;
        // The first resume reports APP_START without incrementing, because the constructor already
        // counted this session.
        if (!mResumedOnce) {
            mResumedOnce = true;
            state = SessionState.APP_START;
        } else if (mPausedAt > 0 && System.currentTimeMillis() - mPausedAt > SESSION_TIMEOUT_MILLIS) {
            state = SessionState.NEW_SESSION;
            startNewSession();
        } else {
            state = SessionState.RESUME;
        }
        mPausedAt = 0;
        Log.d(TAG, "onResume: state=" + state + " sessionNumber=" + mSessionNumber);
        return state;
    }

    public void onPause() {
        mPausedAt = System.currentTimeMillis();
    }

    private void startNewSession() {
        mSessionNumber++;
        mLocalStorage.setLong(SESSION_NUMBER_KEY, mSessionNumber);
    }
}
