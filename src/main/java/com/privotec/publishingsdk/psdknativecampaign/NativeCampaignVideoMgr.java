/*
 * Keeps a registry of campaign videos keyed by video id, rebuilt from a JSON array config, and
 * routes show, stop, resume, lifecycle callbacks and property queries to the matching video. All
 * map reads and writes happen inside synchronized(this), but most methods only look up or copy the
 * map under the lock and call the videos after releasing it. The constructor posts creation of a
 * transparent full-size RelativeLayout to the UI thread; this container is handed to videos when
 * shown and is emptied and detached from the main layout once playback stops. setConfig must
 * populate the registry before any other call can find a video.
 */
package com.privotec.publishingsdk.psdknativecampaign;

import android.graphics.Color;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeCampaignVideoMgr {
    protected static final String TAG = NativeCampaignVideoMgr.class.getSimpleName();
    private final PublishingSDKAppInfo mAppInfo;

    /**
     * Keyed by video id; every access in this class is inside synchronized(this).
     */
    private final Map<String, NativeCampaignVideo> mVideos;
    private final ViewGroup mMainLayout;
    /**
     * Not final because it is assigned later by the UI-thread runnable, so it can still be null
     * right after construction.
     */
    private RelativeLayout mContainerView;

    public NativeCampaignVideoMgr(PublishingSDKAppInfo appInfo, final ViewGroup viewGroup){
        mVideos = new HashMap<>();
        mAppInfo = appInfo;
        mMainLayout = viewGroup;
        // Android views must be created on the UI thread, so the container is built in a posted
        // runnable instead of inline.
        mAppInfo.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mContainerView = new RelativeLayout(mAppInfo.getActivity());
                mContainerView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                mContainerView.setBackgroundColor(Color.TRANSPARENT);
            }
        });
    }

    /**
     * Returns false for a null or unregistered id; otherwise returns whatever the video's own
     * showLocation returns. The lock covers only the map lookup.
     */
    public boolean showLocation(String location, String videoId, float x, float y, float width, float height, float corners) {
        boolean retVal = false;

        if(null == videoId){
            return retVal;
        }

        NativeCampaignVideo video;
        synchronized (this) {
            video = mVideos.get(videoId);
        }

        if (video == null) {
            Log.e(TAG, "NativeCampaignVideoMgr::showLocation no configured video with id " + videoId);
        } else {
            retVal = video.showLocation(location, x, y, width, height, corners, mContainerView, mMainLayout);
        }

        return retVal;
    }


    /**
     * Reconciles the registry with the config. Example: the map holds A and B and the config lists
     * B and C, so B keeps its object (counters, player) and only gets updateConfig, C is added,
     * and A is stopped and removed. An entry that fails to parse adds no id to currentVideos, so
     * an existing video with that id is removed.
     */
    public void setConfig(JSONArray config) {
        if(config == null){
            Log.e(TAG, "NativeCampaignVideoMgr::setConfig no content configured");
            return;
        }

        synchronized (this) {
            final HashSet<String> currentVideos = new HashSet<>();
            for (int i = 0; i < config.length(); ++i) {
                try {
                    JSONObject jObject = config.getJSONObject(i);
                    // A full video object is built for each entry to read its id; for ids already
                    // present it is dropped and the stored video is updated from the same JSON.
                    NativeCampaignVideo newVideo = new NativeCampaignVideo(mAppInfo, jObject);
                    currentVideos.add(newVideo.getVideoId());
                    NativeCampaignVideo video = mVideos.get(newVideo.getVideoId());
                    if (video != null) {
                        video.updateConfig(jObject);
                    } else {
                        mVideos.put(newVideo.getVideoId(), newVideo);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "failed to parse json for video. exception - " + e.getMessage());
                }
            }

            // Iterates over a copy of the keys because removing from a HashMap while iterating its
            // keySet throws ConcurrentModificationException.
            HashSet<String> videos = new HashSet<>(mVideos.keySet());
            for (String videoId : videos) {
                if (!currentVideos.contains(videoId)) {
                    mVideos.get(videoId).stop();
                    mVideos.remove(videoId);
                }
            }
        }
    }

    /**
     * Snapshots the ids, then looks each one up again; a video removed by setConfig in between is
     * skipped by the null check. Output order follows HashSet iteration, not config order.
     */
    public JSONArray serialize(){
        JSONArray retVal = new JSONArray();
        HashSet<String> videoIds;
        synchronized (this) {
            videoIds = new HashSet<>(mVideos.keySet());
        }
        for (String vId : videoIds) {
            NativeCampaignVideo video;
            synchronized (this) {
                video = mVideos.get(vId);
            }
            if(video != null) {
                retVal.put(video.serialize());
            }
        }
        return retVal;
    }

    /**
     * Copies the map so resume() runs without the lock; only videos flagged as playing are
     * resumed.
     */
    public void onResume() {
        Map<String, NativeCampaignVideo> videos;
        synchronized (this) {
            videos = new HashMap<>(mVideos);
        }
        for (Map.Entry<String, NativeCampaignVideo> entry : videos.entrySet()) {
            NativeCampaignVideo video = entry.getValue();
            if (video.isPlaying()) {
                video.resume();
            }
        }
    }

    /**
     * Stops every playing video, then clears and detaches the shared container on the UI thread.
     * Videos stay registered, so they can be shown again.
     */
    public void stop() {
        Map<String, NativeCampaignVideo> videos;
        synchronized (this) {
            videos = new HashMap<>(mVideos);
        }
        for (Map.Entry<String, NativeCampaignVideo> entry : videos.entrySet()) {
            NativeCampaignVideo video = entry.getValue();
            if (video.isPlaying()) {
                video.stop();
            }
        }
        mAppInfo.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mContainerView != null) {
                    mContainerView.removeAllViews();
                }
                if (mMainLayout != null && mContainerView != null) {
                    mMainLayout.removeView(mContainerView);
                }
            }
        });
    }

    /**
     * Result is the stopped video's own stop() result, or false for an unknown id. The container
     * is cleared and detached only when no registered video still reports isPlaying.
     */
    public boolean stopWithId(String id) {

        boolean result = false;
        NativeCampaignVideo video = null;
        synchronized (this) {
            video = mVideos.get(id);
        }
        if (video != null) {
            result = video.stop();
        }

        boolean running = false;
        Map<String, NativeCampaignVideo> videos;
        synchronized (this) {
            videos = new HashMap<>(mVideos);
        }
        for (Map.Entry<String, NativeCampaignVideo> entry : videos.entrySet()) {
            video = entry.getValue();
            if (video.isPlaying()) {
                running = true;
                break;
            }
        }

        if(!running) {
            mAppInfo.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mContainerView != null) {
                        mContainerView.removeAllViews();
                    }
                    if (mMainLayout != null && mContainerView != null) {
                        mMainLayout.removeView(mContainerView);
                    }
                }
            });

        }
        return result;
    }

    /**
     * Returns true only when the id is registered, after the video records the impression.
     */
    boolean onShown(String id) {
        boolean retVal = false;
        NativeCampaignVideo video = getVideo(id);
        if(video != null){
            video.onShown();
            retVal = true;
        }
        return retVal;
    }

    void onClicked(String id) {
        NativeCampaignVideo video = getVideo(id);
        if(video != null){
            video.onClickedNewImpl();
        }
    }

    void onHidden(String id) {
        NativeCampaignVideo video = getVideo(id);
        if(video != null){
            video.onHidden();
        }
    }

    /**
     * Shared lookup: returns null for a null or unregistered id and logs the unregistered case.
     */
    private NativeCampaignVideo getVideo(String id){
        if(null == id){
            return null;
        }

        NativeCampaignVideo video;
        synchronized (this) {
            video = mVideos.get(id);
        }

        if (video == null) {
            Log.e(TAG, "NativeCampaignVideoMgr::showLocation no configured video with id " + id);
            return null;
        }
        return video;
    }

    /**
     * Returns videoId, path and localFile for a registered id, or null otherwise. getPath also
     * stores the location on the video, and path is null when no file was found, in which case put
     * removes the key.
     */
    public JSONObject getProperties(String location, String id){
        NativeCampaignVideo video = getVideo(id);
        if (video != null){
            JSONObject result = new JSONObject();
            try {
                result.put("videoId", id);
                result.put("path", video.getPath(location));
                result.put("localFile", video.isLocalVideo());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        return null;
    }
}
