/*
 * Holds one configured location. Placement and tilt are read once from its JSON config, with -1
 * when a key is absent. A report counter starts at 0 and lives only in memory, as does the id of
 * the video now playing. lastSeen is persisted in LocalStorage under "lastSeen_" plus the name, so
 * it survives rebuilt instances and restarts. serialize returns the config with "reports" and,
 * when known, "lastSeen" added, for the script to read.
 */
package com.privotec.publishingsdk.psdknativecampaign;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocalStorage;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeCampaignLocation
{
  private static final String PSDK_NATIVE_CAMPAIGN_LOCATION_LAST_SEEN = "lastSeen";
  private final int mAngle;
  private String mCurrentVideoIdPlaying;
  private final JSONObject mConfig;
  private long mLastSeen;
  private final LocalStorage mLocalStorage;
  private final float mHeight;
  private final String mName;
  private int mReports;
  private final float mWidth;
  private final float mXposition;
  private final float mYposition;
  
  public NativeCampaignLocation(PublishingSDKAppInfo appInfo, JSONObject config)
  {
    this.mLocalStorage = new LocalStorage(appInfo.getActivity());
    this.mConfig = config;
    this.mReports = 0;
    ConfigurationFetcherHelper configHelper = new ConfigurationFetcherHelper(config, null);
    this.mName = configHelper.getString("name");
    this.mXposition = configHelper.getFloat("positionX", -1.0F);
    this.mYposition = configHelper.getFloat("positionY", -1.0F);
    this.mWidth = configHelper.getFloat("sizeW", -1.0F);
    this.mHeight = configHelper.getFloat("sizeH", -1.0F);
    this.mAngle = configHelper.getInt("tilt", -1);
    // -1 means never seen; serialize then leaves out the lastSeen key.
    this.mLastSeen = this.mLocalStorage.getLong("lastSeen_" + this.mName, -1L);
  }
  
  public int getAngle()
  {
    return this.mAngle;
  }
  
  public String getCurrentVideoIdPlaying()
  {
    return this.mCurrentVideoIdPlaying;
  }
  
  public float getHeight()
  {
    return this.mHeight;
  }
  
  public String getName()
  {
    return this.mName;
  }
  
  public int getReports()
  {
    return this.mReports;
  }
  
  public float getWidth()
  {
    return this.mWidth;
  }
  
  public float getXposition()
  {
    return this.mXposition;
  }
  
  public float getYposition()
  {
    return this.mYposition;
  }
  
  public JSONObject serialize()
  {
    try
    {
      // Built from the config's string form, so the added keys go into a new object and mConfig is
      // left unchanged.
      JSONObject result = new JSONObject(this.mConfig.toString());
      result.put("reports", this.mReports);
      if (this.mLastSeen != -1L) {
        result.put(PSDK_NATIVE_CAMPAIGN_LOCATION_LAST_SEEN, this.mLastSeen);
      }
      return result;
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
    return null;
  }
  
  public void setCurrentVideoIdPlaying(String videoId)
  {
    this.mCurrentVideoIdPlaying = videoId;
  }
  
  public void setLastSeen(long lastSeen)
  {
    this.mLastSeen = lastSeen;
    // Written to storage on every call, so a location rebuilt by a configuration update gets the
    // value back.
    this.mLocalStorage.setLong("lastSeen_" + this.mName, lastSeen);
  }
  
  public void setReports(int reports)
  {
    this.mReports = reports;
  }
}
