/*
 * Checks VideoChooser on JSON arrays shaped like serialized videos. chooseVideoId picks the lowest
 * priority number that is on disk, not installed and not past its switch condition.
 * getNextDownloadable names the video to fetch only when the one still to play is missing from
 * disk. A single chooser instance serves every assertion, and the helpers build a new array for
 * each call.
 */
package com.privotec.ttplugins.tt_plugins_native_campaign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoChooserTest {
    private final VideoChooser mChooser = new VideoChooser();

    @Test
    public void choosesByPriorityAndSwitchConditionsSkippingInstalledAndMissingVideos() throws JSONException {
        assertEquals("a", choose(video("b", 2), video("a", 1)));
        assertEquals("b", choose(video("b", 2), video("a", 1).put("isInstalled", true)));
        assertEquals("b", choose(video("b", 2), video("a", 1).put("existsOnDisk", false)));
        assertNull(choose(video("a", 1).put("isInstalled", true)));

        // One display of a required two keeps a. At two displays the condition is met and b takes
        // over.
        assertEquals("a", choose(video("b", 2), switchOn(video("a", 1), "display", 2).put("display", 1)));
        assertEquals("b", choose(video("b", 2), switchOn(video("a", 1), "display", 2).put("display", 2)));
        // A click condition of one is unmet at zero clicks and met after one click.
        assertEquals("a", choose(video("b", 2), switchOn(video("a", 1), "click", 1)));
        assertEquals("b", choose(video("b", 2), switchOn(video("a", 1), "click", 1).put("click", 1)));

        // all were seen enough: the one seen least for its count comes next
        assertEquals("b", choose(switchOn(video("a", 1), "display", 2).put("display", 6),
                switchOn(video("b", 2), "display", 2).put("display", 2)));
    }

    @Test
    public void downloadsTheFirstVideoStillToPlayUnlessItIsOnDisk() throws JSONException {
        // Nothing is on disk, so the first by priority, a, is the one to download.
        assertEquals("a", next(video("a", 1).put("existsOnDisk", false), video("b", 2).put("existsOnDisk", false)));
        // a is on disk and still to play, so no download is named even though b is missing.
        assertNull(next(video("a", 1), video("b", 2).put("existsOnDisk", false)));
        // a has met its switch condition, so b plays next, and because it is missing it is
        // returned.
        assertEquals("b", next(switchOn(video("a", 1), "display", 2).put("display", 2), video("b", 2).put("existsOnDisk", false)));
        // An installed a is passed over just like a finished one.
        assertEquals("b", next(video("a", 1).put("isInstalled", true).put("existsOnDisk", false), video("b", 2).put("existsOnDisk", false)));
        // The only video has met its click condition, so nothing is left to play and the result is
        // null.
        assertNull(next(switchOn(video("a", 1), "click", 1).put("click", 1)));
    }

    private String choose(JSONObject... videos) {
        return mChooser.chooseVideoId(new JSONArray(Arrays.asList(videos)));
    }

    private String next(JSONObject... videos) {
        return mChooser.getNextDownloadable(new JSONArray(Arrays.asList(videos)));
    }

    /** A video as NativeCampaignVideo serializes it: on disk, its app not installed, never shown. */
    private static JSONObject video(String id, int priority) throws JSONException {
        return new JSONObject().put("videoId", id).put("priority", priority).put("isInstalled", false)
                .put("existsOnDisk", true).put("display", 0).put("click", 0);
    }

    private static JSONObject switchOn(JSONObject video, String condition, int count) throws JSONException {
        // put changes and returns the same object, so callers keep chaining puts on the result.
        return video.put("switchVideo", new JSONObject().put("condition", condition).put("count", count));
    }
}
