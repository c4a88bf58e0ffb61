/*
 * Shows campaign videos at named screen locations: for a location it asks the downloaded script
 * which video to use, then has NativeCampaignVideoMgr display it. Its "nativeCampaign"
 * configuration section supplies an enable flag, a list of locations (kept in mLocations by name),
 * the script url given to JavacriptManager and the content list given to the video manager. This
 * is applied at construction and again after each configuration fetch. getProperties and
 * showLocation share one gate: no noAds purchase, psdk ready, enabled, script loaded, location
 * known. They then count a report and pass the serialized configuration, locations, content,
 * session and level data to the script. mLocations and both show paths run under the instance
 * lock, and each shown video stamps its location's lastSeen.
 */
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
  /**
   * Set by disable and cleared by reset; separate from enabled, which comes only from
   * configuration.
   */
  protected Boolean mNoAdsPurchased;
  protected final ConfigurationFetcherHelper mConfigurationFetcherHelper;
  protected Boolean enabled;
  protected final NativeCampaignVideoMgr mVideoMgr;
  
  public NativeCampaignImpl(JSONObject config, AppLifeCycleMgr lifeCycleMgr, PublishingSDKAppInfo appInfo, ViewGroup viewGroup)
  {
    lifeCycleMgr.register(this);
    this.mAppInfo = appInfo;
    this.mJsMgr = new JavacriptManager(appInfo);
    this.mVideoMgr = new NativeCampaignVideoMgr(appInfo, viewGroup);
    this.mLocations = new HashMap<>();
    this.mConfigurationFetcherHelper = new ConfigurationFetcherHelper(config, "nativeCampaign");
    // A missing "enable" key counts as enabled.
    this.enabled = this.mConfigurationFetcherHelper.getBool(PSDK_NATIVE_CAMPAIGN_ENABLED, true);
    this.mNoAdsPurchased = false;
    updateLocations();
    // Unlike initialize, the constructor loads locations, script url and content even when the
    // configuration disables the service.
    this.mJsMgr.setUrl(this.mConfigurationFetcherHelper.getString(PSDK_NATIVE_CAMPAIGN_JAVASCRIPT));
    this.mVideoMgr.setConfig(this.mConfigurationFetcherHelper.getJSONArray(PSDK_NATIVE_CAMPAIGN_CONTENT));
    ServiceManager.instance().getConfigurationFetcher().addConfigurationFetcherDelegate(this);
  }
  
  public boolean hideLocation(String locationName)
  {
    synchronized (this)
    {
      if (this.mVideoMgr == null) {
        return false;
      }
      NativeCampaignLocation location = this.mLocations.get(locationName);
      if (location == null) {
        return false;
      }
      String videoId = location.getCurrentVideoIdPlaying();
      // The playing id is cleared first, so the location can be shown again even if stopWithId
      // returns false.
      location.setCurrentVideoIdPlaying(null);
      return this.mVideoMgr.stopWithId(videoId);
    }
  }
  
  public void initialize()
  {
    // Re-read on every call, so a fetched configuration can switch the service on or off.
    this.enabled = this.mConfigurationFetcherHelper.getBool(PSDK_NATIVE_CAMPAIGN_ENABLED, true);
    if (this.enabled)
    {
      updateLocations();
      this.mJsMgr.setUrl(this.mConfigurationFetcherHelper.getString(PSDK_NATIVE_CAMPAIGN_JAVASCRIPT));
      this.mVideoMgr.setConfig(this.mConfigurationFetcherHelper.getJSONArray(PSDK_NATIVE_CAMPAIGN_CONTENT));
      return;
    }
    // When disabled, all locations are dropped and all videos stopped; a later call with enable
    // true rebuilds them from configuration.
    synchronized (this)
    {
      this.mLocations.clear();
    }
    this.mVideoMgr.stop();
  }
  
  public void onConfigurationFetched(boolean success)
  {
    // The success flag is not checked, so a failed fetch also re-applies whatever configuration
    // the helper now holds.
    initialize();
  }
  
  public void onConnectivityChanged() {}
  
  public void onResume(AppLifeCycleResumeState resumeState, Object data)
  {
    if (this.enabled) {
      this.mVideoMgr.onResume();
    }
  }
  
  public void onShown(String videoId, String locationName)
  {
    NativeCampaignLocation location;
    synchronized (this)
    {
      location = this.mLocations.get(locationName);
    }
    if (location == null) {
      return;
    }
    // lastSeen is updated only when the video manager accepts the shown event for that video id.
    if ((this.mVideoMgr != null) && (this.mVideoMgr.onShown(videoId))) {
      location.setLastSeen(new DateTime().getMillis());
    }
  }
  
  public void onHidden(String videoId)
  {
    if (this.mVideoMgr != null) {
      this.mVideoMgr.onHidden(videoId);
    }
  }
  
  public void onClicked(String videoId)
  {
    if (this.mVideoMgr != null) {
      this.mVideoMgr.onClicked(videoId);
    }
  }
  
  public boolean isReady(String locationName)
  {
    // Runs the whole getProperties path, including the script, but with countReport false, so no
    // report is added.
    return getProperties(locationName, false) != null;
  }
  
  public void updateLocations()
  {
    synchronized (this)
    {
      JSONArray locations = this.mConfigurationFetcherHelper.getJSONArray(PSDK_NATIVE_CAMPAIGN_LOCATIONS);
      // Without a locations array the current locations are kept unchanged.
      if (locations == null)
      {
        Log.e(TAG, "NativeCampaignImpl::updateLocations - no locations found locally or remotely");
        return;
      }
      // Keep the currently playing video of locations that survive the update.
      HashMap<String, NativeCampaignLocation> oldLocations = new HashMap<>(this.mLocations);
      this.mLocations.clear();
      // Entries that are not objects are skipped; an object without "name" throws, is logged and
      // skipped, and the loop goes on. With a repeated name the later entry replaces the earlier
      // one.
      for (int i = 0; i < locations.length(); i++) {
        try
        {
          Object item = locations.get(i);
          if ((item != null) && ((item instanceof JSONObject)))
          {
            JSONObject config = (JSONObject)item;
            String locationName = config.getString("name");
            // Each rebuilt location restarts its report count at 0 and reloads lastSeen from
            // storage.
            NativeCampaignLocation location = new NativeCampaignLocation(this.mAppInfo, config);
            NativeCampaignLocation previous = oldLocations.get(locationName);
            if (previous != null) {
              location.setCurrentVideoIdPlaying(previous.getCurrentVideoIdPlaying());
            }
            this.mLocations.put(locationName, location);
          }
        }
        catch (JSONException e)
        {
          Log.e(TAG, "failed to parse locations json. exception - " + e.getMessage());
        }
      }
      return;
    }
  }
  
  protected JSONObject serialize(String locationName)
  {
    try
    {
      // Starts from the campaign configuration object and adds the runtime fields the script
      // reads.
      JSONObject data = this.mConfigurationFetcherHelper.getJSONObject();
      data.put(PSDK_NATIVE_CAMPAIGN_LOCATIONS, serializeLocations());
      data.put(PSDK_NATIVE_CAMPAIGN_CONTENT, this.mVideoMgr.serialize());
      data.put(PSDK_NATIVE_CAMPAIGN_LOCATION_NAME, locationName);
      data.put(PSDK_NATIVE_CAMPAIGN_SESSION_NUMBER, ServiceManager.instance().getAppLifeCycleMgr().getSessionNumber());
      // Times go from milliseconds to whole seconds, e.g. 95500 ms becomes 95.
      data.put(PSDK_NATIVE_CAMPAIGN_SESSION_TIME, (int)(ServiceManager.instance().getPsdkTimeManager().getTotalSessionTime() / 1000L));
      data.put(PSDK_NATIVE_CAMPAIGN_GLOBAL_TIME, (int)(ServiceManager.instance().getPsdkTimeManager().getTotalGameTime() / 1000L));
      data.put(PSDK_NATIVE_CAMPAIGN_LEVEL, ((GlobalData)ServiceManager.instance().getGlobalData()).getLevel());
      
      return data;
    }
    catch (JSONException e)
    {
      Log.e(TAG, "failed to serialize info. exception - " + e.getMessage());
      // A null result makes getVideoId return null without running the script.
      return null;
    }
  }
  
  protected JSONArray serializeLocations()
  {
    JSONArray locations = new JSONArray();
    synchronized (this)
    {
      if (this.mLocations != null)
      {
        for (NativeCampaignLocation location : this.mLocations.values()) {
          locations.put(location.serialize());
        }
      }
      return locations;
    }
  }
  
  public void disable()
  {
    this.mNoAdsPurchased = true;
    Log.d(TAG, "NativeCampaignImpl::disable - noAds purchased, disabling native campaign.");
  }
  
  public void reset()
  {
    this.mNoAdsPurchased = false;
    Log.d(TAG, "NativeCampaignImpl::reset - noAds purchase cancelled, re-enabling native campaign.");
  }
  
  /**
   * Returns the video manager's properties for the video the script picks, as a JSON string, or
   * null at the first check that fails. The checks run in this order: noAds, psdk ready, enabled,
   * script loaded, location configured.
   */
  public String getProperties(String locationName, boolean countReport)
  {
    // Unlike the other checks, the noAds check is made outside the lock.
    if (this.mNoAdsPurchased)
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
      if (!this.enabled)
      {
        Log.e(TAG, "NativeCampaignImpl::getPath - service is disabled due to configuration");
        return null;
      }
      if (this.mJsMgr.getJsCode() == null)
      {
        Log.e(TAG, "NativeCampaignImpl::getPath - missing JS code, will not show");
        return null;
      }
      NativeCampaignLocation location = this.mLocations.get(locationName);
      if (location == null)
      {
        Log.e(TAG, "NativeCampaignImpl::getPath - location " + locationName + " is not configured");
        return null;
      }
      if (countReport) {
        // Counted before serialize, so the script sees a report count that includes this request.
        location.setReports(location.getReports() + 1);
      }
      // The script runs while the instance lock is held, so other calls that take the lock wait
      // for it.
      String videoId = this.mJsMgr.getVideoId(serialize(locationName));
      if (videoId == null)
      {
        Log.e(TAG, "NativeCampaignImpl::getPath - JS code did not return video");
        return null;
      }
      JSONObject properties = this.mVideoMgr.getProperties(locationName, videoId);
      if (properties != null)
      {
        Log.e(TAG, "NativeCampaignImpl::getPath - returned: " + properties.toString());
        return properties.toString();
      }
      return null;
    }
  }
  
  public String getProperties(String locationName)
  {
    // The one-argument form always counts a report.
    return getProperties(locationName, true);
  }
  
  public boolean showLocation(String locationName, float x, float y, float width, float height, float angle)
  {
    synchronized (this)
    {
      if (ServiceManager.instance().getAppLifeCycleMgr().isPsdkReady())
      {
        if (this.mNoAdsPurchased)
        {
          Log.e(TAG, "NativeCampaignImpl::showLocation - service is disabled due to noAds purchase");
          return false;
        }
        if (!this.enabled)
        {
          Log.e(TAG, "NativeCampaignImpl::showLocation - service is disabled due to configuration");
          return false;
        }
        if (this.mJsMgr.getJsCode() == null)
        {
          Log.e(TAG, "NativeCampaignImpl::showLocation - missing JS code, will not show");
          return false;
        }
        NativeCampaignLocation location = this.mLocations.get(locationName);
        if (location != null)
        {
          // A location that already plays a video returns true without asking the script again;
          // hideLocation clears this.
          if (location.getCurrentVideoIdPlaying() != null)
          {
            Log.e(TAG, "NativeCampaignImpl::showLocation - location is already shown");
            return true;
          }
          // The report is counted before the script runs, even if nothing is shown afterwards.
          location.setReports(location.getReports() + 1);
          String videoId = this.mJsMgr.getVideoId(serialize(locationName));
          if (videoId == null)
          {
            Log.e(TAG, "NativeCampaignImpl::showLocation - JS code did not return video");
            return false;
          }
          // Values configured for the location (-1 means not set) override the caller's.
          float actualX = location.getXposition() != -1.0F ? location.getXposition() : x;
          // For example, a location with positionX 0.5 but no positionY, called with x 0.1 and y
          // 0.2, is placed at x 0.5, y 0.2.
          float actualY = location.getYposition() != -1.0F ? location.getYposition() : y;
          float actualWidth = location.getWidth() != -1.0F ? location.getWidth() : width;
          float actualHeight = location.getHeight() != -1.0F ? location.getHeight() : height;
          // The angle comes from the int "tilt" key; -1 there means the float angle argument is
          // used.
          float actualAngle = location.getAngle() != -1 ? location.getAngle() : angle;
          Boolean shown = this.mVideoMgr.showLocation(locationName, videoId, actualX, actualY, actualWidth, actualHeight, actualAngle);
          if (shown)
          {
            // Only a successful show records lastSeen and marks the location as playing, which
            // blocks further shows until hidden.
            location.setLastSeen(new DateTime().getMillis());
            location.setCurrentVideoIdPlaying(videoId);
          }
          return shown;
        }
        Log.e(TAG, "NativeCampaignImpl::showLocation - location " + locationName + " is not configured");
        return false;
      }
      Log.e(TAG, "NativeCampaignImpl::showLocation - psdk is not ready");
    }
    return false;
  }
}
