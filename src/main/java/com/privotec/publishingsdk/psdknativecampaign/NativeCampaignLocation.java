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
  
  public NativeCampaignLocation(PublishingSDKAppInfo paramPublishingSDKAppInfo, JSONObject paramJSONObject)
  {
    this.mLocalStorage = new LocalStorage(paramPublishingSDKAppInfo.getActivity());
    this.mConfig = paramJSONObject;
    this.mReports = 0;
    ConfigurationFetcherHelper localConfigurationFetcherHelper = new ConfigurationFetcherHelper(paramJSONObject, null);
    this.mName = localConfigurationFetcherHelper.getString("name");
    this.mXposition = localConfigurationFetcherHelper.getFloat("positionX", -1.0F);
    this.mYposition = localConfigurationFetcherHelper.getFloat("positionY", -1.0F);
    this.mWidth = localConfigurationFetcherHelper.getFloat("sizeW", -1.0F);
    this.mHeight = localConfigurationFetcherHelper.getFloat("sizeH", -1.0F);
    this.mAngle = localConfigurationFetcherHelper.getInt("tilt", -1);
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
      JSONObject localJSONObject = new JSONObject(this.mConfig.toString());
      localJSONObject.put("reports", this.mReports);
      if (this.mLastSeen != -1L) {
        localJSONObject.put("lastSeen", this.mLastSeen);
      }
      return localJSONObject;
    }
    catch (JSONException localJSONException)
    {
      localJSONException.printStackTrace();
    }
    return null;
  }
  
  public void setCurrentVideoIdPlaying(String paramString)
  {
    this.mCurrentVideoIdPlaying = paramString;
  }
  
  public void setLastSeen(long paramLong)
  {
    this.mLastSeen = paramLong;
    this.mLocalStorage.setLong("lastSeen_" + this.mName, paramLong);
  }
  
  public void setReports(int paramInt)
  {
    this.mReports = paramInt;
  }
}
