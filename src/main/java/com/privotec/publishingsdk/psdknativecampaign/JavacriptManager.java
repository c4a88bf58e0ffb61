/*
 * Keeps one campaign script string, which getVideoId runs through the JS executor to pick a video
 * id. At construction a background thread loads the script from the cached folder of the last
 * download, or else from a bundled asset. setUrl starts a background download only for a url that
 * differs from the last successful one, which is kept in LocalStorage. State moves from NONE or
 * READY to LOADING, then back to READY or NONE, and setUrl calls made while LOADING are ignored.
 * mJsCode is read and written under the instance lock; getVideoId copies it under the lock and
 * runs it outside.
 */
package com.privotec.publishingsdk.psdknativecampaign;

import android.content.res.AssetManager;
import android.util.Log;

import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.LocalStorage;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.utils.ZipDecompress;
import com.privotec.publishingsdk.services.JSExecutor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class JavacriptManager
{
  /**
   * LocalStorage key for the url of the last successful download; setUrl compares new urls with
   * it, including after a restart, to skip fetching the same script again.
   */
  private static final String PSDK_NATIVE_CAMPAIGN_CACHE_URL = "nativeCampaignJavascriptUrl";
  private static final String PSDK_NATIVE_CAMPAIGN_LOCAL_FILE_NAME = "nativeCampaignJavascript.js";
  private static final String TAG = JavacriptManager.class.getSimpleName();
  private final PublishingSDKAppInfo mAppInfo;
  /**
   * Null while no script is loaded; callers treat a null getJsCode as "do not show".
   */
  private String mJsCode;
  private final String mJsFileDir;
  private final LocalStorage mLocalStorage;
  private JsMgrState mState;
  private String mUrl;
  
  public JavacriptManager(PublishingSDKAppInfo appInfo)
  {
    this.mAppInfo = appInfo;
    this.mState = JsMgrState.PSDK_JS_NONE;
    // Holds the unpacked script of the last download; each successful download replaces the whole
    // folder.
    this.mJsFileDir = (this.mAppInfo.getCacheDir() + "/ttpsdk/nativeCampaign/javascript");
    this.mLocalStorage = new LocalStorage(this.mAppInfo.getActivity());
    this.mUrl = this.mLocalStorage.getString(PSDK_NATIVE_CAMPAIGN_CACHE_URL);
    // The load runs on its own thread after the constructor returns, so getJsCode can be null for
    // a while after construction.
    initJSCode();
  }
  
  private void initJSCode()
  {
    new Thread(new Runnable()
    {
      public void run()
      {
        PublishingSDKFileUtils fileUtils = new PublishingSDKFileUtils();
        File[] files = fileUtils.listFiles(JavacriptManager.this.mJsFileDir);
        String jsFilePath = null;
        if (files != null)
        {
          int i = files.length;
          int j = 0;
          // If several .js files are present, the last one met in the listing is used.
          while (j < i)
          {
            File file = files[j];
            if (file.getName().endsWith(".js")) {
              jsFilePath = file.getAbsolutePath();
            }
            j++;
          }
        }
        if (jsFilePath != null)
        {
          // initJsCode also returns true when a download has already set the script, so a failed
          // read here falls through to the asset only if no script is held.
          if (JavacriptManager.this.initJsCode(fileUtils.getStringFromFile(jsFilePath)))
          {
            JavacriptManager.this.mState = JavacriptManager.JsMgrState.PSDK_JS_READY;
            Log.v(JavacriptManager.TAG, "initJSCode found remote js");
            
            return;
          }
        }
        AssetManager assetManager = JavacriptManager.this.mAppInfo.getActivity().getAssets();
        try
        {
          InputStream inputStream = assetManager.open(JavacriptManager.PSDK_NATIVE_CAMPAIGN_LOCAL_FILE_NAME);
          if (JavacriptManager.this.initJsCode(fileUtils.convertStreamToString(inputStream)))
          {
            JavacriptManager.this.mState = JavacriptManager.JsMgrState.PSDK_JS_READY;
            Log.v(JavacriptManager.TAG, "initJSCode found local js (native)");
            
            return;
          }
        }
        catch (IOException e)
        {
          Log.e(JavacriptManager.TAG, "initJSCode failed to read local js. e - " + e.getMessage());
        }
        // Reached when neither source gave a script; mState is not touched here.
        Log.e(JavacriptManager.TAG, "initJSCode did not find js.");
      }
    }).start();
  }
  
  // The script found at start; one that a download has set meanwhile stays.
  private synchronized boolean initJsCode(String jsCode)
  {
    if (this.mJsCode == null) {
      this.mJsCode = jsCode;
    }
    // False only when both the held script and the given one are null.
    return this.mJsCode != null;
  }
  
  private void sendLogEvent(String reason)
  {
    Log.e(TAG, "sendLogEvent:: " + reason);
    JSONObject params = new JSONObject();
    try
    {
      params.put("reason", reason);
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
    // Each download failure is reported as a javascriptDownloadFailed analytics event carrying the
    // reason.
    ServiceManager.instance().getAnalytics().logEvent(2L, "javascriptDownloadFailed", params, false);
  }
  
  // Downloads the zipped script into a temp folder, unpacks it and replaces the cached script folder with it.
  private void startDownloading(final String url)
  {
    new Thread(new Runnable()
    {
      public void run()
      {
        String tmpDir = JavacriptManager.this.mAppInfo.getCacheDir() + "/ttpsdk/nativeCampaign/tmpJavascript";
        PublishingSDKFileUtils fileUtils = new PublishingSDKFileUtils();
        // Removes leftovers from an earlier attempt so the folder holds only this download.
        fileUtils.clearDir(tmpDir);
        if (!fileUtils.isFileExist(tmpDir)) {
          fileUtils.makeDir(tmpDir);
        }
        new HttpConnector().startDownload(url, tmpDir);
        // The zip name is the url part after the last slash, e.g. a url ending in /v2/camp.zip
        // gives tmpDir + "/camp.zip"; a url ending in "/" gives an empty name.
        String zipPath = tmpDir + "/" + url.substring(url.lastIndexOf("/") + 1);
        // Success of the download is judged only by that file being present.
        if (fileUtils.isFileExist(zipPath))
        {
          if (new ZipDecompress(zipPath, tmpDir).unzip())
          {
            fileUtils.removeFile(zipPath);
            // The old folder is deleted before the rename, so if the rename fails no cached script
            // remains on disk, though the script in memory is kept.
            fileUtils.removeDir(JavacriptManager.this.mJsFileDir);
            if (!fileUtils.rename(tmpDir, JavacriptManager.this.mJsFileDir))
            {
              JavacriptManager.this.sendLogEvent("startDownloading: failed to rename tmp folder.");
              JavacriptManager.this.mState = JavacriptManager.this.mJsCode != null ? JavacriptManager.JsMgrState.PSDK_JS_READY : JavacriptManager.JsMgrState.PSDK_JS_NONE;
              return;
            }
            File[] files = fileUtils.listFiles(JavacriptManager.this.mJsFileDir);
            String jsFilePath = null;
            if (files != null)
            {
              int i = files.length;
              int j = 0;
              while (j < i)
              {
                File file = files[j];
                if (file.getName().endsWith(".js")) {
                  jsFilePath = file.getAbsolutePath();
                }
                j++;
              }
            }
            if (jsFilePath != null)
            {
              String jsCode = fileUtils.getStringFromFile(jsFilePath);
              // The lock makes the swap of script, url and state one step as seen by getJsCode,
              // getVideoId and initJsCode.
              synchronized (JavacriptManager.this)
              {
                if (jsCode != null)
                {
                  JavacriptManager.this.mState = JavacriptManager.JsMgrState.PSDK_JS_READY;
                  JavacriptManager.this.mJsCode = jsCode;
                  JavacriptManager.this.mUrl = url;
                  // The url is stored only after success, so after a failure a later setUrl with
                  // the same url downloads again.
                  JavacriptManager.this.mLocalStorage.setString(JavacriptManager.PSDK_NATIVE_CAMPAIGN_CACHE_URL, url);
                  Log.d(JavacriptManager.TAG, "startDownloading: finished successfully");
                }
                else
                {
                  JavacriptManager.this.mState = JavacriptManager.JsMgrState.PSDK_JS_NONE;
                }
              }
              return;
            }
            JavacriptManager.this.sendLogEvent("startDownloading: failed to find js file in unzipped folder");
          }
          else
          {
            JavacriptManager.this.sendLogEvent("startDownloading: failed to unzip js extension");
          }
        }
        else {
          JavacriptManager.this.sendLogEvent("startDownloading: failed to download js extension");
        }
        // Every failure path ends here and leaves LOADING: READY if an earlier script is still
        // held, else NONE, so setUrl accepts urls again.
        if (JavacriptManager.this.mJsCode != null) {
          JavacriptManager.this.mState = JavacriptManager.JsMgrState.PSDK_JS_READY;
        } else {
          JavacriptManager.this.mState = JavacriptManager.JsMgrState.PSDK_JS_NONE;
        }
      }
    }).start();
  }
  
  public synchronized String getJsCode()
  {
    return this.mJsCode;
  }
  
  public String getVideoId(JSONObject data)
  {
    // Returns null without running anything when data is null or no script is loaded.
    if ((data != null) && (this.mJsCode != null))
    {
      Log.d(TAG, "serializedData" + data.toString());
      
      String jsCode;
      synchronized (this)
      {
        jsCode = this.mJsCode;
      }
      JSExecutor jsExecutor = (JSExecutor)ServiceManager.instance().getJSExecutor();
      // Calls the script function getVideoId with the serialized data as its only argument.
      JSONObject result = jsExecutor.execJSON(jsCode, "getVideoId", new Object[] { data });
      Log.d(TAG, "jsonResult:" + result);
      if (result != null)
      {
        Log.v(TAG, "result from js code - " + result.toString());
        // A result counts only with a "show" key; its "videoId" is returned, or null when that key
        // is absent.
        if (result.has("show")) {
          return result.optString("videoId", null);
        }
        Log.e(TAG, "getVideoId script result failure - " + result.toString());
      }
      else
      {
        Log.e(TAG, "getVideoId script js code failed - did not recieve json response");
      }
    }
    return null;
  }
  
  public void setUrl(String url)
  {
    switch (this.mState)
    {
    case PSDK_JS_NONE: 
    case PSDK_JS_READY: 
      if (url != null) {
        synchronized (this)
        {
          // A null url, or the same url as the last successful download, starts nothing; e.g.
          // setUrl with the stored url after each configuration fetch does nothing.
          if ((this.mUrl == null) || (!url.equals(this.mUrl)))
          {
            // The state is set to LOADING before the thread starts, so later setUrl calls are
            // ignored until the download ends.
            this.mState = JsMgrState.PSDK_JS_LOADING;
            startDownloading(url);
          }
        }
      }
      break;
    case PSDK_JS_LOADING: 
      Log.e(TAG, "setUrl allready in loading state , ignoring.");
      break;
    default: 
      Log.e(TAG, "setUrl unknown state , ignoring.");
      break;
    }
  }
  
  /**
   * NONE: no script; LOADING: download running; READY: script held.
   */
  private static enum JsMgrState
  {
    PSDK_JS_NONE,  PSDK_JS_LOADING,  PSDK_JS_READY;
  }
}
