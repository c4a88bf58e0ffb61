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
  private static final String PSDK_NATIVE_CAMPAIGN_CACHE_URL = "nativeCampaignJavascriptUrl";
  private static final String PSDK_NATIVE_CAMPAIGN_LOCAL_FILE_NAME = "nativeCampaignJavascript.js";
  private static final String TAG = JavacriptManager.class.getSimpleName();
  private final PublishingSDKAppInfo mAppInfo;
  private String mJsCode;
  private final String mJsFileDir;
  private final LocalStorage mLocalStorage;
  private JsMgrState mState;
  private String mUrl;
  
  public JavacriptManager(PublishingSDKAppInfo paramPublishingSDKAppInfo)
  {
    this.mAppInfo = paramPublishingSDKAppInfo;
    this.mState = JsMgrState.PSDK_JS_NONE;
    this.mJsFileDir = (this.mAppInfo.getCacheDir() + "/ttpsdk/nativeCampaign/javascript");
    this.mLocalStorage = new LocalStorage(this.mAppInfo.getActivity());
    this.mUrl = this.mLocalStorage.getString("nativeCampaignJavascriptUrl");
    initJSCode();
  }
  
  private void initJSCode()
  {
    new Thread(new Runnable()
    {
      public void run()
      {
        PublishingSDKFileUtils localPublishingSDKFileUtils = new PublishingSDKFileUtils();
        File[] arrayOfFile = localPublishingSDKFileUtils.listFiles(JavacriptManager.this.mJsFileDir);
        String str1 = null;
        if (arrayOfFile != null)
        {
          int i = arrayOfFile.length;
          int j = 0;
          while (j < i)
          {
            File localFile = arrayOfFile[j];
            if (localFile.getName().endsWith(".js")) {
              str1 = localFile.getAbsolutePath();
            }
            j++;
          }
        }
        if (str1 != null)
        {
          if (JavacriptManager.this.initJsCode(localPublishingSDKFileUtils.getStringFromFile(str1)))
          {
            JavacriptManager.this.mState = JavacriptManager.JsMgrState.PSDK_JS_READY;
            Log.v(JavacriptManager.TAG, "initJSCode found remote js");
            
            return;
          }
        }
        AssetManager localAssetManager = JavacriptManager.this.mAppInfo.getActivity().getAssets();
        try
        {
          InputStream localInputStream = localAssetManager.open("nativeCampaignJavascript.js");
          if (JavacriptManager.this.initJsCode(localPublishingSDKFileUtils.convertStreamToString(localInputStream)))
          {
            JavacriptManager.this.mState = JavacriptManager.JsMgrState.PSDK_JS_READY;
            Log.v(JavacriptManager.TAG, "initJSCode found local js (native)");
            
            return;
          }
        }
        catch (IOException localIOException)
        {
          Log.e(JavacriptManager.TAG, "initJSCode failed to read local js. e - " + localIOException.getMessage());
        }
        Log.e(JavacriptManager.TAG, "initJSCode did not find js.");
      }
    }).start();
  }
  
  // The script found at start; one that a download has set meanwhile stays.
  private synchronized boolean initJsCode(String paramString)
  {
    if (this.mJsCode == null) {
      this.mJsCode = paramString;
    }
    return this.mJsCode != null;
  }
  
  private void sendLogEvent(String paramString)
  {
    Log.e(TAG, "sendLogEvent:: " + paramString);
    JSONObject localJSONObject = new JSONObject();
    try
    {
      localJSONObject.put("reason", paramString);
    }
    catch (JSONException localJSONException)
    {
      localJSONException.printStackTrace();
    }
    ServiceManager.instance().getAnalytics().logEvent(2L, "javascriptDownloadFailed", localJSONObject, false);
  }
  
  // Downloads the zipped script into a temp folder, unpacks it and replaces the cached script folder with it.
  private void startDownloading(final String paramString)
  {
    new Thread(new Runnable()
    {
      public void run()
      {
        String str1 = JavacriptManager.this.mAppInfo.getCacheDir() + "/ttpsdk/nativeCampaign/tmpJavascript";
        PublishingSDKFileUtils localPublishingSDKFileUtils = new PublishingSDKFileUtils();
        localPublishingSDKFileUtils.clearDir(str1);
        if (!localPublishingSDKFileUtils.isFileExist(str1)) {
          localPublishingSDKFileUtils.makeDir(str1);
        }
        new HttpConnector().startDownload(paramString, str1);
        String str2 = str1 + "/" + paramString.substring(paramString.lastIndexOf("/") + 1);
        if (localPublishingSDKFileUtils.isFileExist(str2))
        {
          if (new ZipDecompress(str2, str1).unzip())
          {
            localPublishingSDKFileUtils.removeFile(str2);
            localPublishingSDKFileUtils.removeDir(JavacriptManager.this.mJsFileDir);
            if (!localPublishingSDKFileUtils.rename(str1, JavacriptManager.this.mJsFileDir))
            {
              JavacriptManager.this.sendLogEvent("startDownloading: failed to rename tmp folder.");
              JavacriptManager.this.mState = JavacriptManager.this.mJsCode != null ? JavacriptManager.JsMgrState.PSDK_JS_READY : JavacriptManager.JsMgrState.PSDK_JS_NONE;
              return;
            }
            File[] arrayOfFile = localPublishingSDKFileUtils.listFiles(JavacriptManager.this.mJsFileDir);
            String str3 = null;
            if (arrayOfFile != null)
            {
              int i = arrayOfFile.length;
              int j = 0;
              while (j < i)
              {
                File localFile = arrayOfFile[j];
                if (localFile.getName().endsWith(".js")) {
                  str3 = localFile.getAbsolutePath();
                }
                j++;
              }
            }
            if (str3 != null)
            {
              String str4 = localPublishingSDKFileUtils.getStringFromFile(str3);
              synchronized (JavacriptManager.this)
              {
                if (str4 != null)
                {
                  JavacriptManager.this.mState = JavacriptManager.JsMgrState.PSDK_JS_READY;
                  JavacriptManager.this.mJsCode = str4;
                  JavacriptManager.this.mUrl = paramString;
                  JavacriptManager.this.mLocalStorage.setString("nativeCampaignJavascriptUrl", paramString);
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
  
  public String getVideoId(JSONObject paramJSONObject)
  {
    if ((paramJSONObject != null) && (this.mJsCode != null))
    {
      Log.d(TAG, "serializedData" + paramJSONObject.toString());
      
      String localJsCode;
      synchronized (this)
      {
        localJsCode = this.mJsCode;
      }
      JSExecutor localJSExecutor = (JSExecutor)ServiceManager.instance().getJSExecutor();
      String str = "getVideoId";
      Object[] arrayOfObject = new Object[1];
      arrayOfObject[0] = paramJSONObject;
      JSONObject localJSONObject = localJSExecutor.execJSON(localJsCode, str, arrayOfObject);
      Log.d(TAG, "jsonResult:" + localJSONObject);
      if (localJSONObject != null)
      {
        Log.v(TAG, "result from js code - " + localJSONObject.toString());
        if (localJSONObject.has("show")) {
          return localJSONObject.optString("videoId", null);
        }
        Log.e(TAG, "getVideoId script result failure - " + localJSONObject.toString());
      }
      else
      {
        Log.e(TAG, "getVideoId script js code failed - did not recieve json response");
      }
    }
    return null;
  }
  
  public void setUrl(String paramString)
  {
    switch (this.mState)
    {
    case PSDK_JS_NONE: 
    case PSDK_JS_READY: 
      if (paramString != null) {
        synchronized (this)
        {
          if ((this.mUrl == null) || (!paramString.equals(this.mUrl)))
          {
            this.mState = JsMgrState.PSDK_JS_LOADING;
            startDownloading(paramString);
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
  
  private static enum JsMgrState
  {
    PSDK_JS_NONE,  PSDK_JS_LOADING,  PSDK_JS_READY;
  }
}
