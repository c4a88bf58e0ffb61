/*
 * Picks, from a JSON array of video descriptors, the video to show and the video to download next.
 * Both methods sort a copy by ascending priority and walk it, looking only at videos whose
 * promoted app is flagged not installed. A display or click condition keeps a video playable until
 * its counter reaches the limit, and a condition of any other type keeps it out entirely.
 * chooseVideoId also requires the file on disk and falls back to the least over-played exhausted
 * video. getNextDownloadable names only the first playable video, and only if it is not on disk.
 */
package com.privotec.ttplugins.tt_plugins_native_campaign;

import android.util.Log;

import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//video switching algorithm:
//
//var videos = <jsonObject array>;
////jsonObject:
//{
//      videoId //video Id to display for location
//      switchVideo: //condition jsonObject, could be null
//      {
//          condition = display/click
//          count //count of clicks/displays that, when reached, video should be replaced.
//      }
//      priority = <priority number>
//      display //number of times displayed
//      click //number of times clicked
//      existsOnDisk //video exists on device disk
//      isInstalled //app has been install by user or not
//}
class VideoChooser
{
    private static final String TAG = VideoChooser.class.getSimpleName();
    static final String VIDEO_ID_KEY = "videoId";
    static final String SWITCH_VIDEO_CONDITION_OBJECT = "switchVideo";
    static final String PRIORITY_KEY = "priority";
    /**
     * The actual counters use the same strings as the condition type names.
     */
    static final String ACTUAL_CLICK_COUNT_KEY = "click";
    static final String ACTUAL_DISPLAY_COUNT_KEY = "display";
    static final String CAMPAIGN_VIDEO_EXISTS_ON_DISK = "existsOnDisk";
    static final String IS_APP_TO_PROMOTE_INSTALLED = "isInstalled";
    static final String CONDITION_KEY = "condition";

    static final String CONDITION_TYPE_CLICK = "click";
    static final String CONDITION_TYPE_DISPLAY = "display";

    /**
     * Both condition types read their limit from this same key.
     */
    static final String CONDITION_DISPLAY_MAX_COUNT = "count";
    static final String CONDITION_CLICK_MAX_CLICK = "count";

    /**
     * Uses comparisons rather than subtraction, so extreme values such as Integer.MIN_VALUE cannot
     * overflow the result.
     */
    static public int intCompare(int lhs, int rhs)
    {
        return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
    }

    /**
     * Returns the first playable video in priority order, else the best exhausted fallback, else
     * null; an empty array yields null.
     */
    String chooseVideoId(JSONArray videos)
    {
        final int length = videos.length();

        JSONObject[] sortedVideos = new JSONObject[length];

        try
        {
            for (int i = 0; i < videos.length(); i++)
            {
                // A null entry makes get throw JSONException, which ends the method with null.
                sortedVideos[i] = (JSONObject) videos.get(i);
            }
            // Lower priority numbers come first and a missing priority counts as 0. Arrays.sort on
            // objects is stable, so ties keep input order, which serialize leaves unspecified.
            Arrays.sort(sortedVideos, new Comparator<JSONObject>()
            {
                private static final String KEY_NAME = PRIORITY_KEY;

                @Override
                public int compare(JSONObject a, JSONObject b)
                {
                    int valA1 = a.optInt(KEY_NAME);
                    int valB1 = b.optInt(KEY_NAME);

                    return intCompare(valA1, valB1);
                }
            });
        } catch (JSONException e)
        {
            Log.d(TAG, "TTPNativeCampaignImpl::chooseVideo id Warning: malformed JSONArray.");
            e.printStackTrace();
            return null;
        }

        //remove all that exist but not displayable due to condition:
        String chosenVideo = null;
        String bestNextVideoId = null;  //in case all videos were played "enough" according to conditions
        // Lower scores win; MAX_VALUE means no fallback has been recorded yet.
        int bestScore = Integer.MAX_VALUE;
        for (int i = 0; i < length; ++i)
        {
            JSONObject video = sortedVideos[i];
            String videoId = video.optString(VIDEO_ID_KEY);
            // The installed flag defaults to true and the disk flag to false, so a video lacking
            // either key is skipped.
            if (!video.optBoolean(IS_APP_TO_PROMOTE_INSTALLED, true) && video.optBoolean(CAMPAIGN_VIDEO_EXISTS_ON_DISK, false))
            {
                //check if should play, and if so according to condition:
                boolean shouldPlay = false;
                JSONObject conditionObject = video.optJSONObject(SWITCH_VIDEO_CONDITION_OBJECT);
                // A missing condition object or empty condition string means no limit. A type
                // other than display or click leaves shouldPlay false and never records a
                // fallback.
                if (null != conditionObject && !conditionObject.optString(CONDITION_KEY).isEmpty())
                {
                    String nextVideoCondition = conditionObject.optString(CONDITION_KEY);
                    if (nextVideoCondition.compareTo(CONDITION_TYPE_DISPLAY) == 0)
                    {
                        int desiredDisplayCount;
                        try
                        {
                            desiredDisplayCount = conditionObject.getInt(CONDITION_DISPLAY_MAX_COUNT);
                        }
                        catch (JSONException e)
                        {
                            Log.d(TAG, "TTPNativeCampaignImpl::chooseVideo id Warning: bad structure - switch condition was display but had no 'count' property. Treating as if no condition.");
                            // Returns this id immediately, ignoring the remaining videos and any
                            // fallback already recorded.
                            return videoId;
                        }

                        int actualDisplayCount;
                        try
                        {
                            actualDisplayCount = video.getInt(ACTUAL_DISPLAY_COUNT_KEY);
                            // Reaching the limit exhausts the video; from then on it competes only
                            // as a fallback.
                            if ((desiredDisplayCount <= actualDisplayCount))
                            {
                                if (desiredDisplayCount != 0)
                                {
                                    //mark next best video in case all video were played "enough"
                                    int score = actualDisplayCount / desiredDisplayCount;
                                    // Score is how many whole times the video has run its limit.
                                    // Example: 7 displays against 3 scores 2 and 4 against 4
                                    // scores 1, so the second wins. A tie keeps the earlier,
                                    // higher-priority video.
                                    if (score < bestScore)
                                    {
                                        bestScore = score;
                                        bestNextVideoId = videoId;
                                    }

                                }
                                else
                                {
                                    //for our potential success case in case all video were played "enough"
                                    if (Integer.MAX_VALUE - 1 < bestScore)
                                    {
                                        // A limit of 0 cannot be divided, so such a video takes
                                        // MAX_VALUE - 1, and only if no fallback exists yet. A
                                        // later video with a lower score replaces it, and a later
                                        // zero-limit video does not.
                                        bestScore = Integer.MAX_VALUE - 1;
                                        bestNextVideoId = videoId;
                                    }
                                }
                            }
                            else
                            {
                                shouldPlay = true;
                            }
                        }
                        catch (JSONException e)
                        {
                            Log.d(TAG, "TTPNativeCampaignImpl::chooseVideo id Warning: No actual display count. Treating as 0. (pass).");
                            // A missing counter counts as never displayed, so the video plays.
                            shouldPlay = true;
                        }
                    }
                    else if (nextVideoCondition.compareTo(CONDITION_TYPE_CLICK) == 0)
                    {
                        // The click branch applies the display rules to the click counter and the
                        // click limit.
                        int desiredClickCount;
                        try
                        {
                            desiredClickCount = conditionObject.getInt(CONDITION_CLICK_MAX_CLICK);
                        }
                        catch (JSONException e)
                        {
                            Log.d(TAG, "TTPNativeCampaignImpl::chooseVideo id Warning: bad structure - switch condition was click but had no 'click' property. Treating as if no condition.");
                            // As in the display branch, a missing limit returns this id at once.
                            return videoId;
                        }

                        int actualClickCount;
                        try
                        {
                            actualClickCount = video.getInt(ACTUAL_CLICK_COUNT_KEY);
                            if ((desiredClickCount <= actualClickCount))
                            {
                                if (desiredClickCount != 0)
                                {
                                    //mark next best video in case all video were played "enough"
                                    int score = actualClickCount / desiredClickCount;
                                    if (score < bestScore)
                                    {
                                        bestScore = score;
                                        bestNextVideoId = videoId;
                                    }
                                }
                                else
                                {
                                    //for our potential success case in case all video were played "enough"
                                    if (Integer.MAX_VALUE - 1 < bestScore)
                                    {
                                        bestScore = Integer.MAX_VALUE - 1;
                                        bestNextVideoId = videoId;
                                    }
                                }
                            }
                            else
                            {
                                shouldPlay = true;
                            }
                        }
                        catch (JSONException e)
                        {
                            Log.d(TAG, "TTPNativeCampaignImpl::chooseVideo id Warning: No actual click count. Treating as 0. (pass).");
                            shouldPlay = true;
                        }
                    }
                }
                else
                {
                    shouldPlay = true;
                }

                // Videos are in priority order, so the first playable one wins and the walk stops.
                if (shouldPlay)
                {
                    chosenVideo = videoId;
                    break;
                }
            }
        }

        if (chosenVideo != null)
        {
            return chosenVideo;
        }

        // Null when nothing was playable and no fallback was recorded, for example when no video
        // is uninstalled and on disk.
        return bestNextVideoId;
    }

    /**
     * Only the first playable video in priority order decides the result: its id if it is not on
     * disk, null if it is. Example: priorities 1 and 2 both playable with priority 1 on disk gives
     * null, so priority 2 is not fetched while priority 1 stays playable.
     */
    String getNextDownloadable(JSONArray videos)
    {
        final int length = videos.length();

        JSONObject[] sortedVideos = new JSONObject[length];

        try
        {
            for (int i = 0; i < videos.length(); i++)
            {
                sortedVideos[i] = (JSONObject) videos.get(i);
            }
            Arrays.sort(sortedVideos, new Comparator<JSONObject>()
            {
                private static final String KEY_NAME = PRIORITY_KEY;

                @Override
                public int compare(JSONObject a, JSONObject b)
                {
                    int valA1 = a.optInt(KEY_NAME);
                    int valB1 = b.optInt(KEY_NAME);

                    return intCompare(valA1, valB1);
                }
            });
        } catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }

        for (int i = 0; i < length; ++i)
        {
            JSONObject video = sortedVideos[i];
            String videoId = video.optString(VIDEO_ID_KEY);
            // Unlike in chooseVideoId, the disk flag is not a filter here; it only decides the
            // answer once the first playable video is found.
            if (!video.optBoolean(IS_APP_TO_PROMOTE_INSTALLED, true))
            {
                boolean existsOnDisk = video.optBoolean(CAMPAIGN_VIDEO_EXISTS_ON_DISK, false);
                JSONObject conditionObject = video.optJSONObject(SWITCH_VIDEO_CONDITION_OBJECT);
                if (null != conditionObject && !conditionObject.optString(CONDITION_KEY).isEmpty())
                {
                    String nextVideoCondition = conditionObject.optString(CONDITION_KEY);
                    if (nextVideoCondition.compareTo(CONDITION_TYPE_DISPLAY) == 0)
                    {
                        int desiredDisplayCount;
                        try
                        {
                            desiredDisplayCount = conditionObject.getInt(CONDITION_DISPLAY_MAX_COUNT);
                        }
                        catch (JSONException e)
                        {
                            Log.d(TAG, "TTPNativeCampaignImpl::chooseVideo id Warning: bad structure - switch condition was display but had no 'count' property. Treating as if no condition.");
                            // A missing limit makes the video count as playable, so it decides the
                            // result.
                            return existsOnDisk ? null : videoId;
                        }

                        try
                        {
                            int actualDisplayCount = video.getInt(ACTUAL_DISPLAY_COUNT_KEY);
                            //first unavailable makes it blocking:
                            if (actualDisplayCount < desiredDisplayCount)
                            {
                                return existsOnDisk ? null : videoId;
                            }
                        } catch (JSONException e)
                        {
                            Log.d(TAG, "TTPNativeCampaignImpl::chooseVideo id Warning: No actual display count. Treating as 0. (pass).");
                            // A missing counter counts as 0, so the video is playable and decides
                            // the result.
                            return existsOnDisk ? null : videoId;
                        }
                    }
                    else if (nextVideoCondition.compareTo(CONDITION_TYPE_CLICK) == 0)
                    {
                        int desiredClickCount;
                        try
                        {
                            desiredClickCount = conditionObject.getInt(CONDITION_CLICK_MAX_CLICK);
                        }
                        catch (JSONException e)
                        {
                            Log.d(TAG, "TTPNativeCampaignImpl::chooseVideo id Warning: bad structure - switch condition was click but had no 'count' property. Treating as if no condition.");
                            return existsOnDisk ? null : videoId;
                        }

                        try
                        {
                            int actualClickCount = video.getInt(ACTUAL_CLICK_COUNT_KEY);
                            // Same rule as the display branch, applied to the click counter and
                            // click limit.
                            if (actualClickCount < desiredClickCount)
                            {
                                return existsOnDisk ? null : videoId;
                            }
                        } catch (JSONException e)
                        {
                            Log.d(TAG, "TTPNativeCampaignImpl::chooseVideo id Warning: No actual click count. Treating as 0. (pass).");
                            return existsOnDisk ? null : videoId;
                        }
                    }
                }
                else
                {
                    // With no usable condition the video is playable, so it decides the result.
                    return existsOnDisk ? null : videoId;
                }
            }
        }
        // Reached when no video is flagged not installed, or every such video is exhausted or has
        // an unrecognized condition type.
        return null;
    }
}
