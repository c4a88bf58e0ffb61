/*
 * Represents one campaign video: it reads its settings from a JSON config, finds a playable file
 * in the app's assets or a per-video cache directory, downloads and unzips it when missing, and
 * plays it through a player on request. Display and click counts and the last-seen time are loaded
 * from local storage under keys built from the video id and written back on each show or click.
 * Showing, hiding and clicking send analytics events and may send an impression request or open
 * the store with a link that gets query parameters appended. videoShouldCache coordinates callers
 * waiting for the file: the first waiter starts a single background download, and all waiters get
 * the result on the UI thread.
 */
package com.privotec.ttplugins.tt_plugins_native_campaign;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.privotec.publishingsdk.core.AppLauncher;
import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.core.utils.ZipDecompress;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration;
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.AppsFlyer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeCampaignVideo {
    /**
     * Receives true when a playable file path was found after the download attempt.
     */
    public interface VideoReadyCallback {
        void onVideoReady(boolean isReady);
    }

    protected static final String TAG = NativeCampaignVideo.class.getSimpleName();
    /**
     * Extra keys that serialize adds on top of the stored config.
     */
    private static final String PSDK_NATIVE_CAMPAIGN_VIDEO_EXISTS_ON_DISK = "existsOnDisk";
    private static final String PSDK_NATIVE_CAMPAIGN_VIDEO_DISPLAY_COUNT = "display";
    private static final String PSDK_NATIVE_CAMPAIGN_VIDEO_CLICK_COUNT = "click";
    private static final String PSDK_NATIVE_CAMPAIGN_VIDEO_LAST_SEEN = "lastSeen";
    private static final String PSDK_NATIVE_CAMPAIGN_VIDEO_IS_INSTALLED = "isInstalled";

    /**
     * UIAction values passed to sendLogEvent; each selects which analytics events are sent.
     */
    private static final String PSDK_NATIVE_CAMPAIGN_VIDEO_IMPRESSION = "Impression";
    private static final String PSDK_NATIVE_CAMPAIGN_VIDEO_CLOSE = "Close";
    private static final String PSDK_NATIVE_CAMPAIGN_VIDEO_CLICK = "Click";

    private final TTPAppInfo mAppInfo;
    private final String mRemoteDir;
    protected final PublishingSDKFileUtils mFileUtils;
    private JSONObject mConfig;
    private String mBundleId;
    private String mVideoUrl;
    private String mTrackingUrl;
    private String mVideoId;
    private String mLocation;
    private String mFileName;
    /**
     * A value of 0 means no checksum, which skips the asset lookup by file name.
     */
    private long mCrc;
    /**
     * Either an asset name (when mIsLocalVideo is true) or an absolute path under the cache
     * directory; null means no playable file.
     */
    private String mFilePathOnDisc;
    private NativeCampaignVideoPlayer mPlayer;
    /**
     * Set by a successful showLocation or onShown; cleared by onHidden or by the player's
     * removeFromView callback.
     */
    private boolean mIsPlaying;
    private String mImpressionUrl;
    private final TTPLocalStorage mLocalStorage;
    private long mLastSeen;
    private int mShows;
    private int mClicks;
    private AssetFileDescriptor mFileAsd;
    private boolean mIsLocalVideo;
    private final String mStore;
    private final Analytics mAnalytics;
    private final AppsFlyer mAppsFlyer;
    /**
     * Enables the two asset lookups in updateExistOnDisk; when false only the cache directory is
     * searched.
     */
    private final boolean mUseLocal;
    /**
     * Guarded by this; a non-empty list means a download is in progress and its result is still
     * pending.
     */
    private final List<VideoReadyCallback> mReadyCallbacks = new ArrayList<>();

    /**
     * Missing config keys default as in updateConfig; the store name defaults to "google" when the
     * global configuration has no "store" value.
     */
    public NativeCampaignVideo(TTPServiceManager.ServiceMap services, JSONObject config, boolean useLocal){
        mAppInfo = (TTPAppInfo) services.getService(TTPAppInfo.class);
        mLocalStorage = (TTPLocalStorage) services.getService(TTPLocalStorage.class);
        mAnalytics = (Analytics) services.getService(Analytics.class);
        mAppsFlyer = (AppsFlyer) services.getService(AppsFlyer.class);
        mRemoteDir = mAppInfo.getActivity().getCacheDir() + "/ttpsdk/nativeCampaign";
        mFileUtils = new PublishingSDKFileUtils();
        mStore = ((TTPConfiguration) services.getService(TTPConfiguration.class)).getConfiguration("global").optString("store", "google");
        mConfig = config;
        mIsLocalVideo = false;
        mUseLocal = useLocal;
        // Must run before the storage reads below, because their keys use mVideoId; with no
        // videoId the keys become "display_null" and so on.
        updateConfig(config);
        mLastSeen = mLocalStorage.getLong("lastSeen_"+mVideoId,0);
        mShows = (int)mLocalStorage.getLong("display_"+mVideoId,0);
        mClicks = (int)mLocalStorage.getLong("click_"+mVideoId,0);
    }

    /**
     * Replaces every config-derived field, using null (or 0 for the CRC) for missing keys, then
     * resolves the file location again. Stored counters are not reset.
     */
    public void updateConfig(JSONObject config){
        mConfig = config;
        mBundleId = mConfig.optString("bundleId", null);
        mVideoUrl = mConfig.optString("videoUrl", null);
        mTrackingUrl = mConfig.optString("trackingUrl", null);
        mVideoId = mConfig.optString("videoId", null);
        mFileName = mConfig.optString("videoFileName", null);
        mCrc = mConfig.optLong("videoCRC32", 0);

        mImpressionUrl = mConfig.optString("impressionUrl", null);

        updateExistOnDisk();
    }

    /**
     * Example: A calls while no file exists, so the list becomes [A] and a download starts; B
     * calls before it ends, so the list becomes [A, B] and no second download starts. If the list
     * is empty and a file is found, the callback runs at once on the caller's thread. While a
     * download is pending, callers wait for it even if a file exists.
     */
    public synchronized void videoShouldCache(VideoReadyCallback callback) {
        if (mReadyCallbacks.isEmpty() && updateExistOnDisk()) {
            callback.onVideoReady(true);
            return;
        }
        // a download already running tells every callback that waits for it
        mReadyCallbacks.add(callback);
        if (mReadyCallbacks.size() == 1) {
            downloadVideo();
        }
    }

    /**
     * isReady is read on the download thread before posting. Callbacks are copied and the list
     * cleared under the lock, so a callback that calls videoShouldCache again starts a new round
     * and does not join this one.
     */
    private void onDownloadEnded() {
        final boolean isReady = mFilePathOnDisc != null;
        mAppInfo.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<VideoReadyCallback> callbacks;
                synchronized (NativeCampaignVideo.this) {
                    callbacks = new ArrayList<>(mReadyCallbacks);
                    mReadyCallbacks.clear();
                }
                Log.d(TAG, "onDownloadEnded: " + mVideoId + " isReady=" + isReady);
                for (VideoReadyCallback callback : callbacks) {
                    callback.onVideoReady(isReady);
                }
            }
        });
    }

    /**
     * Lookup order: an asset named mFileName whose CRC32 matches mCrc, then an asset at the
     * mVideoUrl path, then the first .mp4 in the cache folder for this video id. The path and
     * local flag are reset first, so a failed lookup leaves both cleared. Asset hits return true
     * directly.
     */
    public boolean updateExistOnDisk(){
        boolean existsOnDisk = false;
        mFilePathOnDisc = null;
        mIsLocalVideo = false;
        AssetManager assetManager = mAppInfo.getActivity().getAssets();
        InputStream is;
        try {
            if (mUseLocal && mFileName != null && 0 != mCrc){
                if ((is = assetManager.open(mFileName)) != null) {
                    PublishingSDKFileUtils utils = new PublishingSDKFileUtils();
                    long crc = utils.calcCRC(is);
                    is.close();
                    // On a checksum mismatch the method falls through to the next lookup.
                    if (mCrc == crc) {
                        Log.v(TAG, "found " + mFileName + " that matches given crc. will play video from assets.");
                        mFilePathOnDisc = mFileName;
                        mIsLocalVideo = true;
                        return true;
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "failed to get video from assets manager. exception - " + e.getMessage());
        }

        try {
            // The video URL string is also tried as an asset name, only when local lookups are
            // allowed.
            if (mUseLocal && (is = assetManager.open(mVideoUrl)) != null) {
                is.close();
                mFilePathOnDisc = mVideoUrl;
                mIsLocalVideo = true;
                return true;
            }
        } catch (IOException e) {
            Log.e(TAG, "failed to get video from assets manager. exception - " + e.getMessage());
        }

        File[] files = mFileUtils.listFiles(mRemoteDir+"/"+mVideoId);
        if (files != null && files.length > 0) {
            for (File file : files) {
                if(file.getName().endsWith(".mp4")) {
                    mFilePathOnDisc = file.getAbsolutePath();
                    existsOnDisk = true;
                    break;
                }
            }
        }

        return existsOnDisk;
    }

    /**
     * Runs on a new thread. It clears and recreates the folder for this video id, downloads the
     * URL into it, and expects the archive at that folder plus the URL's last path segment (for
     * example, a URL ending in clip.zip gives localDir/clip.zip). After unzipping it keeps the
     * last .mp4 in the listing, deletes .zip files and the archive, and always calls
     * onDownloadEnded, including when the URL is null or a step fails.
     */
    public void downloadVideo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(mVideoUrl != null){
                    Uri uri = Uri.parse(mVideoUrl);
                    String localDir = mRemoteDir+"/"+mVideoId;
                    String localFilePath = localDir+"/"+uri.getLastPathSegment();

                    mFileUtils.clearDir(localDir);
                    mFileUtils.makeDir(localDir);

                    HttpConnector httpConnector = new HttpConnector();
                    if(httpConnector.startDownload(mVideoUrl, localDir)) {
                        ZipDecompress unzip = new ZipDecompress(localFilePath, localDir);
                        if(unzip.unzip()){
                            File[] files = mFileUtils.listFiles(localDir);
                            if (files != null && files.length > 0) {
                                for (File file : files) {
                                    if(file.getName().endsWith(".mp4")) {
                                        mFilePathOnDisc = file.getAbsolutePath();
                                    } else if(file.getName().endsWith(".zip")) {
                                        mFileUtils.removeFile(file.getAbsolutePath());
                                    }
                                }
                            }
                        } else {
                            Log.e(TAG, "downloadVideo: failed to unzip video zip");
                        }
                        mFileUtils.removeFile(localFilePath);

                    } else {
                        Log.e(TAG, "downloadVideo: failed to download video file");
                    }

                }
                onDownloadEnded();
            }
        }).start();
    }

    public String getVideoId() {
        return mVideoId;
    }

    public boolean isPlaying() {
        return mIsPlaying;
    }

    /**
     * Returns true without showing again if already playing, and false when no file is known.
     * Counters, storage and impression events are updated only when the player reports a
     * successful show.
     */
    public boolean showLocation(String location, float x, float y, float width, float height, float corners,
                                RelativeLayout mainLayout, final ViewGroup  contentView) {
        boolean result;
        if(mIsPlaying) {
            Log.e(TAG, "showLocation::show failed, video already shown");
            return true;
        }
        if (null == mFilePathOnDisc) {
            Log.e(TAG, "showLocation::show failed, video does not exists on disc");
            return false;
        }
        mLocation = location;
        mPlayer = new NativeCampaignVideoPlayer(mAppInfo, mainLayout);

        result = mPlayer.show(x, y, width, height, corners, mFilePathOnDisc, mIsLocalVideo, new NativeCampaignVideoPlayerDelegate() {
            @Override
            public void onClicked() {
                onClickedNewImpl();
            }

            @Override
            public void removeFromView() {
                // Called by the player when it is removed, so a later showLocation can create a
                // new player.
                mPlayer = null;
                mLocation = null;
                mIsPlaying = false;
            }
        },contentView);

        if(result) {
            mIsPlaying = true;
            mShows++;
            // Stored in whole seconds: a millisecond value of 5,999 becomes 5.
            mLastSeen = new DateTime().getMillis()/1000;
            mLocalStorage.setLong("display_"+mVideoId,mShows);
            mLocalStorage.setLong("lastSeen_"+mVideoId,mLastSeen);
            if(mImpressionUrl != null){
                sendAppsFlyerImpression(buildLink(mImpressionUrl));
            }
            sendLogEvent(PSDK_NATIVE_CAMPAIGN_VIDEO_IMPRESSION);
        }
        return result;
    }

    /**
     * Sends a GET request on its own thread; the response is only logged.
     */
    private void sendAppsFlyerImpression(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "sendAppsFlyerImpression url: " + url);
                HttpConnector httpConnector = new HttpConnector();
                String rsp = httpConnector.startDownload(url);
                Log.d(TAG, "sendAppsFlyerImpression " + rsp);
            }
        }).start();
    }

    public void resume() {
        if(mPlayer != null) {
            mPlayer.resume();
        }
    }

    /**
     * Returns false when no player exists. A Close event is sent only while flagged as playing;
     * mIsPlaying is not cleared here but in the player's removeFromView callback.
     */
    public boolean stop() {
        boolean result = false;
        if(mPlayer != null) {
            if(mIsPlaying) {
                sendLogEvent(PSDK_NATIVE_CAMPAIGN_VIDEO_CLOSE);
            }
            result = mPlayer.stop();
        }
        return result;
    }

    /**
     * Copies the config through a toString round trip so the added counters and flags do not
     * change mConfig. Returns null if building the JSON fails.
     */
    public JSONObject serialize() {
        try {
            JSONObject retVal = new JSONObject(mConfig.toString());
            retVal.put(PSDK_NATIVE_CAMPAIGN_VIDEO_CLICK_COUNT, mClicks);
            retVal.put(PSDK_NATIVE_CAMPAIGN_VIDEO_DISPLAY_COUNT, mShows);
            retVal.put(PSDK_NATIVE_CAMPAIGN_VIDEO_LAST_SEEN, mLastSeen);
            if(mBundleId != null && Utils.isPackageInstalled(mBundleId,mAppInfo.getActivity())){
                retVal.put(PSDK_NATIVE_CAMPAIGN_VIDEO_IS_INSTALLED, true);
            } else {
                retVal.put(PSDK_NATIVE_CAMPAIGN_VIDEO_IS_INSTALLED, false);
            }
            retVal.put(PSDK_NATIVE_CAMPAIGN_VIDEO_EXISTS_ON_DISK, mFilePathOnDisc != null);
            return retVal;
        } catch (JSONException e) {
            Log.e(TAG, "failed to create json object. exception - " + e.getMessage());
        }

        return null;
    }

    /**
     * Returns null when no AppsFlyer service is registered; otherwise it appends the advertising
     * id, location and creative name parameters.
     */
    private String buildLink(String url) {
        if(null != mAppsFlyer) {
            String aifa = "advertising_id";
            String adgroup = "af_adset";
            String creative = "af_ad";
            return AddToLink(url, aifa, adgroup, creative);
        } else {
            return null;
        }
    }

    /**
     * Each parameter is joined with '?' if the link has none yet, otherwise with '&'. Example: a
     * link without '?', id "abc", location "menu" and path "/c/clip.mp4" gives
     * "?advertising_id=abc&af_adset=menu&af_ad=clip" appended. Parameters whose values are null
     * are skipped.
     */
    private String AddToLink(String url,String aifa,String adgroup,String creative) {
        if (url != null) {

            String idfa = Utils.getAdvertisingId();
            if (idfa != null) {
                url = url + (url.contains("?") ? "&" : "?") + aifa+"=" + idfa;
            }
            if (mLocation != null) {
                url = url + (url.contains("?") ? "&" : "?") + adgroup+"=" + mLocation;
            }
            if (mFilePathOnDisc != null) {
                String creativeName;
                // The creative name is the text between the last '/' and the last '.', or from the
                // start when the path is a bare asset name.
                int funnelIndex = mFilePathOnDisc.lastIndexOf("/");
                if (funnelIndex < 0) {
                    creativeName = mFilePathOnDisc.substring(0, mFilePathOnDisc.lastIndexOf("."));
                } else {
                    creativeName = mFilePathOnDisc.substring(funnelIndex + 1, mFilePathOnDisc.lastIndexOf("."));
                }

                url = url + (url.contains("?") ? "&" : "?") + creative+"=" + creativeName;
            }
        }

        return url;
    }

    /**
     * Does nothing without an Analytics service. The first event is uiInteraction: Close ends it
     * with endLogEvent, other actions log it, and Impression also logs a Close with the fourth
     * argument true. The second event, with promotion fields, is sent only for Impression and
     * Click.
     */
    public void sendLogEvent(String name){
        if (mAnalytics == null) {
            return;
        }

        // UIName below is this last path segment with its extension removed.
        String creativeName = Uri.parse(mFilePathOnDisc).getLastPathSegment();

        try {
            JSONObject params = new JSONObject();
            params.put("UIAction",name);
            params.put("UILocation",mLocation);
            params.put("UIName",creativeName.substring(0,creativeName.lastIndexOf('.')));
            params.put("UIType","Native");
            params.put("platform","ANDROID");
            if(name.equals(PSDK_NATIVE_CAMPAIGN_VIDEO_CLOSE)){
                mAnalytics.endLogEvent("uiInteraction",params);
            } else {
                mAnalytics.logEvent(6, "uiInteraction", params,false,true);
                if(name.equals(PSDK_NATIVE_CAMPAIGN_VIDEO_IMPRESSION)) {
                    params.put("UIAction",PSDK_NATIVE_CAMPAIGN_VIDEO_CLOSE);
                    mAnalytics.logEvent(6, "uiInteraction", params,true,true);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to create params json. exception - " + e.getMessage());
        }

        try {
            JSONObject param = new JSONObject();
            param.put("psdk in app location",mLocation);
            param.put("promoted app bundle id",mBundleId);
            param.put("ad unit id",mVideoId);
            param.put("promotion page name",mVideoId);
            param.put("ad unit name",mVideoId);
            param.put("promotion page id",mVideoId);
            param.put("automation mode","manual");
            param.put("promotion page type","native_campaign");
            param.put("ad unit type","native_campaign_video");
            param.put("ad unit creative set",mBundleId);

            String eventName = null;
            if(name.equals(PSDK_NATIVE_CAMPAIGN_VIDEO_IMPRESSION)) {
                eventName = "Promotion Page Ad Unit View";
            } else if(name.equals(PSDK_NATIVE_CAMPAIGN_VIDEO_CLICK)) {
                eventName = "Promotion Page Ad Unit Click";
            }
            if(eventName != null) {
                mAnalytics.logEvent(2, eventName, param, false, true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Stores the location so later analytics and links use it; returns null when no file is known.
     */
    public String getPath(String location){
        if (null == mFilePathOnDisc) {
            Log.e(TAG, "showLocation::show failed, video does not exists on disc");
            return null;
        }
        mLocation = location;
        return mFilePathOnDisc;
    }

    /**
     * Performs the same counting, storage writes, impression request and analytics as a successful
     * showLocation, but without creating a player; ignored while already flagged as playing.
     */
    public void onShown() {
        if(mIsPlaying) {
            Log.e(TAG, "showLocation::show failed, video already shown");
            return;
        }
        mIsPlaying = true;
        mShows++;
        mLastSeen = new DateTime().getMillis()/1000;
        mLocalStorage.setLong("display_"+mVideoId,mShows);
        mLocalStorage.setLong("lastSeen_"+mVideoId,mLastSeen);
        if(mImpressionUrl != null){
            sendAppsFlyerImpression(buildLink(mImpressionUrl));
        }
        sendLogEvent(PSDK_NATIVE_CAMPAIGN_VIDEO_IMPRESSION);
    }

    /**
     * Sends Close only if flagged as playing, then always clears the flag.
     */
    public void onHidden() {
        if(mIsPlaying) {
            sendLogEvent(PSDK_NATIVE_CAMPAIGN_VIDEO_CLOSE);
        }
        mIsPlaying = false;
    }

    public void onClicked() {
        onClickedNewImpl();
    }

    /**
     * Counts and stores the click, logs a Click event, then opens the store on the UI thread using
     * the tracking link built by buildLink, which can be null.
     */
    public void onClickedNewImpl() {
        mClicks++;
        mLocalStorage.setLong("click_"+mVideoId, mClicks);
        sendLogEvent(PSDK_NATIVE_CAMPAIGN_VIDEO_CLICK);
        mAppInfo.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppLauncher appLauncher = new AppLauncher();
                appLauncher.OpenAppImpl(mStore, mBundleId, buildLink(mTrackingUrl), mAppInfo.getActivity());
            }
        });
    }

    /**
     * True when mFilePathOnDisc is an asset name rather than a cache file path.
     */
    public boolean isLocalVideo() {
        return mIsLocalVideo;
    }
}
