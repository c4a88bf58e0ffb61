package com.privotec.publishingsdk.psdknativecampaign;

import android.util.Log;
import android.view.ViewGroup;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;
import com.privotec.publishingsdk.services.InternalDisableable;
import com.privotec.publishingsdk.services.NativeCampaign;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeCampaignImpl
  extends AppLifeCycleDelegate
  implements ConfigurationFetcherDelegate, NativeCampaign, InternalDisableable
{
  private static final String PSDK_NATIVE_CAMPAIGN_CONTENT = "content";
  private static final String PSDK_NATIVE_CAMPAIGN_ENABLED = "enable";
  private static final String PSDK_NATIVE_CAMPAIGN_GLOBAL_TIME = "globalTime";
  private static final String PSDK_NATIVE_CAMPAIGN_JAVASCRIPT = "javascriptUrl";
  private static final String PSDK_NATIVE_CAMPAIGN_LEVEL = "level";
  private static final String PSDK_NATIVE_CAMPAIGN_LOCATIONS = "locations";
  private static final String PSDK_NATIVE_CAMPAIGN_LOCATION_NAME = "locationName";
  private static final String PSDK_NATIVE_CAMPAIGN_SESSION_NUMBER = "sessionNumber";
  private static final String PSDK_NATIVE_CAMPAIGN_SESSION_TIME = "sessionTime";
  protected static final String TAG = NativeCampaignImpl.class.getSimpleName();
  protected final PublishingSDKAppInfo mAppInfo;
  protected final JavacriptManager mJsMgr;
  protected final Map<String, NativeCampaignLocation> mLocations;
  protected Boolean mNoAdsPurchased;
  protected final ConfigurationFetcherHelper mConfigurationFetcherHelper;
  protected Boolean enabled;
  protected final NativeCampaignVideoMgr mVideoMgr;
  
  public NativeCampaignImpl(JSONObject paramJSONObject, AppLifeCycleMgr paramAppLifeCycleMgr, PublishingSDKAppInfo paramPublishingSDKAppInfo, ViewGroup paramViewGroup)
  {
    paramAppLifeCycleMgr.register(this);
    this.mAppInfo = paramPublishingSDKAppInfo;
    this.mJsMgr = new JavacriptManager(paramPublishingSDKAppInfo);
    this.mVideoMgr = new NativeCampaignVideoMgr(paramPublishingSDKAppInfo, paramViewGroup);
    this.mLocations = new HashMap();
    this.mConfigurationFetcherHelper = new ConfigurationFetcherHelper(paramJSONObject, "nativeCampaign");
    this.enabled = Boolean.valueOf(this.mConfigurationFetcherHelper.getBool("enable", true));
    this.mNoAdsPurchased = Boolean.valueOf(false);
    updateLocations();
    this.mJsMgr.setUrl(this.mConfigurationFetcherHelper.getString("javascriptUrl"));
    this.mVideoMgr.setConfig(this.mConfigurationFetcherHelper.getJSONArray("content"));
    ServiceManager.instance().getConfigurationFetcher().addConfigurationFetcherDelegate(this);
  }
  
  public boolean hideLocation(String paramString)
  {
    synchronized (this)
    {
      if (this.mVideoMgr == null) {
        return false;
      }
      NativeCampaignLocation localNativeCampaignLocation = (NativeCampaignLocation)this.mLocations.get(paramString);
      if (localNativeCampaignLocation == null) {
        return false;
      }
      String str = localNativeCampaignLocation.getCurrentVideoIdPlaying();
      localNativeCampaignLocation.setCurrentVideoIdPlaying(null);
      return this.mVideoMgr.stopWithId(str);
    }
  }
  
  public void initialize()
  {
    this.enabled = Boolean.valueOf(this.mConfigurationFetcherHelper.getBool("enable", true));
    if (this.enabled.booleanValue())
    {
      updateLocations();
      this.mJsMgr.setUrl(this.mConfigurationFetcherHelper.getString("javascriptUrl"));
      this.mVideoMgr.setConfig(this.mConfigurationFetcherHelper.getJSONArray("content"));
      return;
    }
    synchronized (this)
    {
      this.mLocations.clear();
    }
    this.mVideoMgr.stop();
  }
  
  public void onConfigurationFetched(boolean paramBoolean)
  {
    initialize();
  }
  
  public void onConnectivityChanged() {}
  
  public void onResume(AppLifeCycleResumeState paramAppLifeCycleResumeState, Object paramObject)
  {
    if (this.enabled.booleanValue()) {
      this.mVideoMgr.onResume();
    }
  }
  
  public void onShown(String paramString1, String paramString2)
  {
    NativeCampaignLocation localNativeCampaignLocation;
    synchronized (this)
    {
      localNativeCampaignLocation = (NativeCampaignLocation)this.mLocations.get(paramString2);
    }
    if (localNativeCampaignLocation == null) {
      return;
    }
    if ((this.mVideoMgr != null) && (this.mVideoMgr.onShown(paramString1))) {
      localNativeCampaignLocation.setLastSeen(new DateTime().getMillis());
    }
  }
  
  public void onHidden(String paramString)
  {
    if (this.mVideoMgr != null) {
      this.mVideoMgr.onHidden(paramString);
    }
  }
  
  public void onClicked(String paramString)
  {
    if (this.mVideoMgr != null) {
      this.mVideoMgr.onClicked(paramString);
    }
  }
  
  public boolean isReady(String paramString)
  {
    return getProperties(paramString, false) != null;
  }
  
  public void updateLocations()
  {
    synchronized (this)
    {
      JSONArray localJSONArray = this.mConfigurationFetcherHelper.getJSONArray("locations");
      if (localJSONArray == null)
      {
        Log.e(TAG, "NativeCampaignImpl::updateLocations - no locations found locally or remotely");
        return;
      }
      // Keep the currently playing video of locations that survive the update.
      HashMap localHashMap = new HashMap(this.mLocations);
      this.mLocations.clear();
      for (int i = 0; i < localJSONArray.length(); i++) {
        try
        {
          Object localObject = localJSONArray.get(i);
          if ((localObject != null) && ((localObject instanceof JSONObject)))
          {
            JSONObject localJSONObject = (JSONObject)localObject;
            String str = localJSONObject.getString("name");
            NativeCampaignLocation localNativeCampaignLocation1 = new NativeCampaignLocation(this.mAppInfo, localJSONObject);
            NativeCampaignLocation localNativeCampaignLocation2 = (NativeCampaignLocation)localHashMap.get(str);
            if (localNativeCampaignLocation2 != null) {
              localNativeCampaignLocation1.setCurrentVideoIdPlaying(localNativeCampaignLocation2.getCurrentVideoIdPlaying());
            }
            this.mLocations.put(str, localNativeCampaignLocation1);
          }
        }
        catch (JSONException localJSONException)
        {
          Log.e(TAG, "failed to parse locations json. exception - " + localJSONException.getMessage());
        }
      }
      return;
    }
  }
  
  protected JSONObject serialize(String paramString)
  {
    try
    {
      JSONObject localJSONObject = this.mConfigurationFetcherHelper.getJSONObject();
      localJSONObject.put("locations", serializeLocations());
      localJSONObject.put("content", this.mVideoMgr.serialize());
      localJSONObject.put("locationName", paramString);
      localJSONObject.put("sessionNumber", ServiceManager.instance().getAppLifeCycleMgr().getSessionNumber());
      localJSONObject.put("sessionTime", (int)(ServiceManager.instance().getPsdkTimeManager().getTotalSessionTime() / 1000L));
      localJSONObject.put("globalTime", (int)(ServiceManager.instance().getPsdkTimeManager().getTotalGameTime() / 1000L));
      localJSONObject.put("level", ((GlobalData)ServiceManager.instance().getGlobalData()).getLevel());
      
      return localJSONObject;
    }
    catch (JSONException localJSONException)
    {
      Log.e(TAG, "failed to serialize info. exception - " + localJSONException.getMessage());
      return null;
    }
  }
  
  protected JSONArray serializeLocations()
  {
    JSONArray localJSONArray = new JSONArray();
    synchronized (this)
    {
      if (this.mLocations != null)
      {
        for (NativeCampaignLocation localNativeCampaignLocation : this.mLocations.values()) {
          localJSONArray.put(localNativeCampaignLocation.serialize());
        }
      }
      return localJSONArray;
    }
  }
  
  public void disable()
  {
    this.mNoAdsPurchased = Boolean.valueOf(true);
    Log.d(TAG, "NativeCampaignImpl::disable - noAds purchased, disabling native campaign.");
  }
  
  public void reset()
  {
    this.mNoAdsPurchased = Boolean.valueOf(false);
    Log.d(TAG, "NativeCampaignImpl::reset - noAds purchase cancelled, re-enabling native campaign.");
  }
  
  public String getProperties(String paramString, boolean paramBoolean)
  {
    if (this.mNoAdsPurchased.booleanValue())
    {
      Log.e(TAG, "NativeCampaignImpl::getPath - service is disabled due to noAds purchase");
      return null;
    }
    synchronized (this)
    {
      if (!ServiceManager.instance().getAppLifeCycleMgr().isPsdkReady())
      {
        Log.e(TAG, "NativeCampaignImpl::getPath - psdk is not ready");
        return null;
      }
      if (!this.enabled.booleanValue())
      {
        Log.e(TAG, "NativeCampaignImpl::getPath - service is disabled due to configuration");
        return null;
      }
      if (this.mJsMgr.getJsCode() == null)
      {
        Log.e(TAG, "NativeCampaignImpl::getPath - missing JS code, will not show");
        return null;
      }
      NativeCampaignLocation localNativeCampaignLocation = (NativeCampaignLocation)this.mLocations.get(paramString);
      if (localNativeCampaignLocation == null)
      {
        Log.e(TAG, "NativeCampaignImpl::getPath - location " + paramString + " is not configured");
        return null;
      }
      if (paramBoolean) {
        localNativeCampaignLocation.setReports(localNativeCampaignLocation.getReports() + 1);
      }
      String str = this.mJsMgr.getVideoId(serialize(paramString));
      if (str == null)
      {
        Log.e(TAG, "NativeCampaignImpl::getPath - JS code did not return video");
        return null;
      }
      JSONObject localJSONObject = this.mVideoMgr.getProperties(paramString, str);
      if (localJSONObject != null)
      {
        Log.e(TAG, "NativeCampaignImpl::getPath - returned: " + localJSONObject.toString());
        return localJSONObject.toString();
      }
      return null;
    }
  }
  
  public String getProperties(String paramString)
  {
    return getProperties(paramString, true);
  }
  
  public boolean showLocation(String paramString, float paramFloat1, float paramFloat2, float paramFloat3, float paramFloat4, float paramFloat5)
  {
    synchronized (this)
    {
      if (ServiceManager.instance().getAppLifeCycleMgr().isPsdkReady())
      {
        if (this.mNoAdsPurchased.booleanValue())
        {
          Log.e(TAG, "NativeCampaignImpl::showLocation - service is disabled due to noAds purchase");
          return false;
        }
        if (!this.enabled.booleanValue())
        {
          Log.e(TAG, "NativeCampaignImpl::showLocation - service is disabled due to configuration");
          return false;
        }
        if (this.mJsMgr.getJsCode() == null)
        {
          Log.e(TAG, "NativeCampaignImpl::showLocation - missing JS code, will not show");
          return false;
        }
        NativeCampaignLocation localNativeCampaignLocation = (NativeCampaignLocation)this.mLocations.get(paramString);
        if (localNativeCampaignLocation != null)
        {
          if (localNativeCampaignLocation.getCurrentVideoIdPlaying() != null)
          {
            Log.e(TAG, "NativeCampaignImpl::showLocation - location is already shown");
            return true;
          }
          localNativeCampaignLocation.setReports(localNativeCampaignLocation.getReports() + 1);
          String str = this.mJsMgr.getVideoId(serialize(paramString));
          if (str == null)
          {
            Log.e(TAG, "NativeCampaignImpl::showLocation - JS code did not return video");
            return false;
          }
          // Values configured for the location (-1 means not set) override the caller's.
          float f1 = localNativeCampaignLocation.getXposition() != -1.0F ? localNativeCampaignLocation.getXposition() : paramFloat1;
          float f2 = localNativeCampaignLocation.getYposition() != -1.0F ? localNativeCampaignLocation.getYposition() : paramFloat2;
          float f3 = localNativeCampaignLocation.getWidth() != -1.0F ? localNativeCampaignLocation.getWidth() : paramFloat3;
          float f4 = localNativeCampaignLocation.getHeight() != -1.0F ? localNativeCampaignLocation.getHeight() : paramFloat4;
          float f5 = localNativeCampaignLocation.getAngle() != -1 ? localNativeCampaignLocation.getAngle() : paramFloat5;
          Boolean localBoolean = this.mVideoMgr.showLocation(paramString, str, f1, f2, f3, f4, f5);
          if (localBoolean.booleanValue())
          {
            localNativeCampaignLocation.setLastSeen(new DateTime().getMillis());
            localNativeCampaignLocation.setCurrentVideoIdPlaying(str);
          }
          return localBoolean.booleanValue();
        }
        Log.e(TAG, "NativeCampaignImpl::showLocation - location " + paramString + " is not configured");
        return false;
      }
      Log.e(TAG, "NativeCampaignImpl::showLocation - psdk is not ready");
    }
    return false;
  }
}
