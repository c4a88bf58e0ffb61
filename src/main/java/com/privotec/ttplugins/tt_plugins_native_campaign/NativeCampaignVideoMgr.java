/*
 * Keeps two maps of campaign videos keyed by id: the current set, which drives readiness, and a
 * pending set that replaces it once the chooser can pick a video from it. The first non-null
 * setConfig fills the current map and later calls fill the pending map. onVideosStateChange then
 * serializes a map to JSON and asks VideoChooser which video to show and which to cache next.
 * Readiness flips and accepted configs go out through the Listener delegate, and a swap accepted
 * while a video is showing waits until onHidden.
 */
package com.privotec.ttplugins.tt_plugins_native_campaign;

import android.util.Log;

import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.interfaces.Elephant;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeCampaignVideoMgr implements Elephant.Listener
{
    protected static final String TAG = NativeCampaignVideoMgr.class.getSimpleName();

    /**
     * Selects which map onVideosStateChange re-evaluates: PENDING for configs after the first,
     * CURRENT for the first one and for runtime events.
     */
    public enum ConfigTarget
    {
        PENDING,
        CURRENT
    }

    /**
     * onVideoMgrReady fires only when readiness flips; onNewConfigSet fires as soon as a pending
     * set is accepted, even when the swap itself is deferred.
     */
    interface Listener
    {
        void onVideoMgrReady(final boolean isReady);
        void onNewConfigSet();
    }

    /**
     * True until the first non-null setConfig runs; it decides whether a config lands in mVideos
     * or mPendingVideos.
     */
    private boolean mFirstInit;
    private final TTPServiceManager.ServiceMap mServices;
    private Elephant mElephant;
    /**
     * newConfigurationIsValid swaps these two fields by reference, so each may end up holding the
     * other's former map object.
     */
    private Map<String, NativeCampaignVideo> mVideos;
    private Map<String, NativeCampaignVideo> mPendingVideos;
    private final VideoChooser mChooser;
    private Listener mDelegate;
    private boolean mIsReady;

    /**
     * Set by onShown and cleared by onHidden; while it is true, an accepted pending config is only
     * flagged through mShouldSetConfigurationOnVideoEnd.
     */
    private boolean mVideoIsShowing;
    private boolean mShouldSetConfigurationOnVideoEnd;

    public NativeCampaignVideoMgr(TTPServiceManager.ServiceMap services, Listener delegate)
    {
        mDelegate = delegate;
        mVideos = new HashMap<>();
        mPendingVideos = new HashMap<>();
        mChooser = new VideoChooser();

        mServices = services;
        // The Elephant service may be absent from the map; then no listener is registered and
        // onInstalledAppsUpdated is never called by it.
        mElephant = (Elephant)(mServices.getService(Elephant.class));

        mFirstInit = true;
        mVideoIsShowing = false;
        if (mElephant != null)
        {
            mElephant.addListener(this);
        }
        mShouldSetConfigurationOnVideoEnd = false;
    }

    /**
     * For CURRENT, recomputes readiness and starts caching the chooser's next downloadable video.
     * For PENDING, accepts the set at once if a video is already choosable, and otherwise caches
     * the next downloadable one and re-checks when it reports ready.
     */
    void onVideosStateChange(ConfigTarget target)
    {
        if (target == ConfigTarget.CURRENT)
        {
            Log.d(TAG, "Updating current config (onVideosStateChange), config:" + serialize(mVideos).toString());
            updateIsReady();
            // Null when the highest-priority playable video is already on disk, so nothing is
            // cached.
            String videoId = mChooser.getNextDownloadable(serialize(mVideos));
            if (videoId != null)
            {
                NativeCampaignVideo video = getVideo(videoId, mVideos);
                // The callback ignores isReady and re-runs updateIsReady, since a newly cached
                // file can change what chooseVideoId returns.
                video.videoShouldCache(new NativeCampaignVideo.VideoReadyCallback() {
                    @Override
                    public void onVideoReady(boolean isReady) {
                        updateIsReady();
                    }
                });
            }
        }
        else
        {
            Log.d(TAG, "Updating pending config (onVideosStateChange): config: " + serialize(mPendingVideos).toString());
            String videoId = mChooser.chooseVideoId(serialize(mPendingVideos));

            //check if available:
            if (videoId != null)
            {
                Log.d(TAG, "Updating pending config (onVideosStateChange) - available video: " + videoId);
                newConfigurationIsValid();
            }

            //if not available, check if can download something that could make the pending available:
            else
            {
                Log.d(TAG, "Updating pending config (onVideosStateChange) - no video. Checking if can download");
                String videoIdToCache = mChooser.getNextDownloadable(serialize(mPendingVideos));
                if (videoIdToCache != null)
                {
                    Log.d(TAG, "Updating pending config (onVideosStateChange) - downloading video: " + videoIdToCache);
                    NativeCampaignVideo video = getVideo(videoIdToCache, mPendingVideos);
                    video.videoShouldCache(new NativeCampaignVideo.VideoReadyCallback() {
                        @Override
                        public void onVideoReady(boolean isReady)
                        {
                            // Only setConfig re-runs the PENDING branch, so a failed cache leaves
                            // this set waiting for the next config.
                            if (isReady)
                            {
                                String videoId = mChooser.chooseVideoId(serialize(mPendingVideos));
                                Log.d(TAG, "Updating pending config (onVideosStateChange) - available video: " + videoId);

                                if (videoId != null)
                                {
                                    Log.d(TAG, "Updating pending config (onVideosStateChange) video was available");
                                    newConfigurationIsValid();
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    private void newConfigurationIsValid()
    {
        Log.d(TAG, "Updating config");
        mDelegate.onNewConfigSet();
        if (!mVideoIsShowing)
        {
            Log.d(TAG, "Updating config. Video not showing. updating is ready if needed.");
            //switch the two:
            Map<String, NativeCampaignVideo> temp = mVideos;
            mVideos = mPendingVideos;
            mPendingVideos = temp;

            //clean up the pending:
            mPendingVideos.clear();
            updateIsReady();
        }
        else
        {
            Log.d(TAG, "Updating config, but waiting for video end to actually switch");
            mShouldSetConfigurationOnVideoEnd = true;
        }
    }

    /**
     * Performs the deferred swap only when no video is showing and a swap was flagged, then clears
     * the flag so it happens once.
     */
    private void updateConfigurationOnVideoEnd()
    {
        if ((!mVideoIsShowing) && (mShouldSetConfigurationOnVideoEnd))
        {
            Log.d(TAG, "Updating config, updateConfigurationOnVideoEnd");
            //switch the two:
            Map<String, NativeCampaignVideo> temp = mVideos;
            mVideos = mPendingVideos;
            mPendingVideos = temp;

            //clean up the pending:
            mPendingVideos.clear();
            updateIsReady();
            mShouldSetConfigurationOnVideoEnd = false;
        }
    }

    /**
     * If the pending set has nothing choosable, the swap flag stays set and no switch happens.
     */
    private void checkIfNewConfigurationIsValid()
    {
        //check if available:
        String videoId = mChooser.chooseVideoId(serialize(mPendingVideos));
        if (videoId != null)
        {
            updateConfigurationOnVideoEnd();
        }
    }

    /**
     * Example: not ready before and a video chosen now calls onVideoMgrReady(true); ready before
     * and still ready calls nothing.
     */
    private void updateIsReady()
    {
        boolean wasReady = mIsReady;
        String videoId = chooseVideoId();
        mIsReady = videoId != null;

        Log.d(TAG, "Updating current is ready. Was Ready:" + wasReady + " isReady:" + mIsReady);

        if ((!wasReady) && (mIsReady))
        {
            Log.d(TAG, "Updating current is ready: true");
            mDelegate.onVideoMgrReady(true);
        }
        else if ((wasReady) && (!mIsReady))
        {
            Log.d(TAG, "Updating current is ready: false");
            mDelegate.onVideoMgrReady(false);
        }
    }

    public boolean wasInitialized()
    {
        return !mFirstInit;
    }

    /**
     * A null config returns before the first-init slot is used. Unparseable entries are logged and
     * skipped, and a repeated id replaces the earlier entry. Later calls merge into pending
     * entries not yet accepted.
     */
    public void setConfig(JSONArray config, boolean useLocal)
    {
        if (null == config)
        {
            Log.e(TAG, "NativeCampaignVideoMgr::setConfig no content configured");
            return;
        }

        // Captured before the lock so the call below, made outside the lock, targets the map this
        // call filled.
        boolean wasInit = mFirstInit;
        synchronized (this)
        {
            if (mFirstInit)
            {
                for (int i = 0; i < config.length(); ++i)
                {
                    try
                    {
                        JSONObject assetProperties = config.getJSONObject(i);
                        NativeCampaignVideo vid = new NativeCampaignVideo(mServices, assetProperties, useLocal);
                        mVideos.put(vid.getVideoId(), vid);
                    }
                    catch (JSONException e)
                    {
                        Log.e(TAG, "failed to parse json for video. exception - " + e.getMessage());
                    }
                }

                mFirstInit = false;
            }
            else
            {
                for (int i = 0; i < config.length(); ++i)
                {
                    try
                    {
                        JSONObject assetProperties = config.getJSONObject(i);
                        NativeCampaignVideo vid = new NativeCampaignVideo(mServices, assetProperties, useLocal);
                        mPendingVideos.put(vid.getVideoId(), vid);
                    }
                    catch (JSONException e)
                    {
                        Log.e(TAG, "failed to parse json for video. exception - " + e.getMessage());
                    }
                }
            }
        }
        if (wasInit)
        {
            onVideosStateChange(ConfigTarget.CURRENT);
        }
        else
        {
            onVideosStateChange(ConfigTarget.PENDING);
        }
    }

    /**
     * Copies the keys under the lock, then fetches each video under the lock and skips ids removed
     * meanwhile; each video's serialize runs unlocked. HashSet iteration leaves the array order
     * unspecified.
     */
    public JSONArray serialize(Map<String, NativeCampaignVideo> videos)
    {
        JSONArray serialized = new JSONArray();
        Set<String> keys;
        synchronized (this)
        {
            keys = new HashSet<>(videos.keySet());
        }
        for (String videoId: keys)
        {
            NativeCampaignVideo vid;
            synchronized (this)
            {
                vid = videos.get(videoId);
            }
            if (vid != null)
            {
                serialized.put(vid.serialize());
            }
        }

        return serialized;
    }

    public void onResume()
    {
        //Do nothing.
    }

    @Override
    public void onInstalledAppsUpdated()
    {
        onVideosStateChange(ConfigTarget.CURRENT);
    }

    /**
     * Returns false for an id missing from the current map; otherwise re-evaluates the current set
     * before marking a video as showing.
     */
    boolean onShown(String videoId)
    {
        NativeCampaignVideo video = getVideo(videoId, mVideos);
        if (null != video)
        {
            video.onShown();
            onVideosStateChange(ConfigTarget.CURRENT);
            mVideoIsShowing = true;
            return true;
        }
        //this code path should not be getting here.
        return false;
    }

    void onClicked(String videoId)
    {
        NativeCampaignVideo video = getVideo(videoId, mVideos);
        if (null != video)
        {
            video.onClicked();
            onVideosStateChange(ConfigTarget.CURRENT);
        }
    }

    /**
     * Unknown ids leave mVideoIsShowing set; known ones clear it and may complete a deferred swap.
     */
    void onHidden(String videoId)
    {
        NativeCampaignVideo video = getVideo(videoId, mVideos);
        if (null != video)
        {
            video.onHidden();
            mVideoIsShowing = false;
            checkIfNewConfigurationIsValid();
        }
    }

    /**
     * Null for an unknown id; a JSONException is printed and the partly filled object is still
     * returned.
     */
    public JSONObject getProperties(String location, String videoId)
    {
        NativeCampaignVideo video =  getVideo(videoId, mVideos);
        if (null != video)
        {
            JSONObject json = new JSONObject();
            try {
                json.put("videoId", videoId);
                json.put("path", video.getPath(location));
                json.put("localFile", video.isLocalVideo());

            } catch (JSONException e)
            {
                e.printStackTrace();
            }
            return json;
        }
        return null;
    }

    /**
     * Null and unknown ids both return null, but only an unknown id is logged.
     */
    private NativeCampaignVideo getVideo(String videoId, Map<String, NativeCampaignVideo> videos)
    {
        if (null == videoId)
        {
            return null;
        }

        NativeCampaignVideo video;
        synchronized (this)
        {
            video = videos.get(videoId);
        }

        if (null == video)
        {
            Log.e(TAG, "NativeCampaignVideoMgr::showLocation no configured video with id " + videoId);
            return null;
        }
        return video;
    }

    public String chooseVideoId()
    {
        return mChooser.chooseVideoId(serialize(mVideos));
    }
}
