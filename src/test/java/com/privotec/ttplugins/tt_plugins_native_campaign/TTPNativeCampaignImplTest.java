/*
 * Exercises the native campaign service over real HTTP: a local HttpServer serves a zip holding
 * one mp4, and the configuration points a video at it. The first test follows the path from
 * configuration through download and unzip to the ready message. It then checks the shown, clicked
 * and hidden calls, which update counts kept per video id and start the store page. The second
 * test checks that a remote configuration arriving while a video is shown waits until that video
 * is hidden. NativeCampaignVideo objects built again for the same video read back the stored
 * counts, which is how persistence is checked.
 */
package com.privotec.ttplugins.tt_plugins_native_campaign;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.privotec.ttplugins.TestGame;
import com.privotec.ttplugins.ttpcore.interfaces.RemoteConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TTPNativeCampaignImplTest {

    @Test
    public void downloadsTheVideoTellsTheGameAndCountsShownAndClicked() throws Exception {
        byte[] mp4 = "promo video".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("promo.mp4"));
            out.write(mp4);
        }
        // Port 0 picks a free port, read back below to build the video URLs. No context exists for
        // missing.zip, so the server answers that request with 404.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/videos/promo.zip", exchange -> {
            // The declared length equals the zip's size, so the client reads the whole archive.
            exchange.sendResponseHeaders(200, zip.size());
            exchange.getResponseBody().write(zip.toByteArray());
            exchange.close();
        });
        server.start();
        // The finally block stops the server even when an assertion fails.
        try {
            String videos = "http://127.0.0.1:" + server.getAddress().getPort() + "/videos/";
            JSONObject video = video("v1", 1).put("videoUrl", videos + "promo.zip");
            TestGame game = new TestGame(configuration(video)).start();
            TestGame.waitFor(() -> game.received("OnNativeCampaignReady"));

            TTPNativeCampaignImpl campaign = (TTPNativeCampaignImpl) game.manager.getService(TTPNativeCampaignImpl.class);
            JSONObject properties = new JSONObject(campaign.getProperties("mainMenu"));
            assertEquals("v1", properties.getString("videoId"));
            // localFile is false for a video fetched from its URL. The path points to the unzipped
            // mp4, whose bytes must match what was zipped.
            assertFalse(properties.getBoolean("localFile"));
            assertArrayEquals(mp4, Files.readAllBytes(new File(properties.getString("path")).toPath()));

            // Built before onShown, this object gives the state of a video never displayed, where
            // lastSeen is 0.
            assertEquals("never shown", 0, new NativeCampaignVideo(game.manager.getServiceMap(), video, false).serialize().getLong("lastSeen"));
            campaign.onShown("v1");
            campaign.onClicked("v1");
            campaign.onHidden("v1");
            // onClicked starts the store intent for the video's bundleId, which the shadow
            // activity records.
            assertEquals("market://details?id=com.example.v1",
                    shadowOf(game.activity).getNextStartedActivity().getDataString());
            // the counts are kept: the same video configured again serializes them
            JSONObject state = new NativeCampaignVideo(game.manager.getServiceMap(), video, false).serialize();
            // One onShown and one onClicked give display 1 and click 1. existsOnDisk is true
            // because the download above put the file there.
            assertEquals(1, state.getInt("display"));
            assertEquals(1, state.getInt("click"));
            assertTrue(state.getBoolean("existsOnDisk"));

            // configured again to a video that is not on disk and fails to download: not ready, no path of v1
            NativeCampaignVideo other = new NativeCampaignVideo(game.manager.getServiceMap(), video, false);
            // updateConfig moves this object to v2, whose URL gets a 404 from the server.
            other.updateConfig(video("v2", 1).put("videoUrl", videos + "missing.zip"));
            // The boxed array stays null until the callback answers, so "no answer yet" can be
            // told apart from false.
            Boolean[] ready = new Boolean[1];
            other.videoShouldCache(isReady -> ready[0] = isReady);
            TestGame.waitFor(() -> ready[0] != null);
            assertFalse(ready[0]);
            // getPath gives null rather than v1's file, so the old video's path does not carry
            // over to the new one.
            assertNull(other.getPath("mainMenu"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aRemoteConfigurationSwitchesInOnlyAfterTheShownVideoIsHidden() throws Exception {
        RemoteConfig.Listener[] remote = new RemoteConfig.Listener[1];
        TestGame game = new TestGame(configuration(video("v1", 1)));
        game.services.put(RemoteConfig.class, new RemoteConfig() {
            @Override
            public boolean isEnabled() {
                return true;
            }

            @Override
            public void addListener(Listener listener, Set<String> parameterNames) {
                remote[0] = listener;
            }
        });
        // Writing <id>/<id>.mp4 under the cache's ttpsdk/nativeCampaign directory makes both
        // videos count as on disk, so no download is needed.
        for (String videoId : new String[]{"v1", "v2"}) {
            File dir = new File(game.activity.getCacheDir(), "ttpsdk/nativeCampaign/" + videoId);
            dir.mkdirs();
            Files.write(new File(dir, videoId + ".mp4").toPath(), new byte[]{1});
        }
        game.start();
        TTPNativeCampaignImpl campaign = (TTPNativeCampaignImpl) game.manager.getService(TTPNativeCampaignImpl.class);
        assertTrue(game.received("OnNativeCampaignReady"));
        campaign.onShown("v1");

        // The registered remote listener is fired by hand, with content holding only v2.
        remote[0].onRemoteConfigReady(new JSONObject().put("content", new JSONArray().put(video("v2", 1))));
        // While v1 is shown, the service asks the game to hide and keeps v1 as the current video.
        assertTrue(game.received("OnNativeCampaignRequestHide"));
        assertEquals("v1", new JSONObject(campaign.getProperties("mainMenu")).getString("videoId"));

        campaign.onHidden("v1");
        // Once v1 is hidden, the pending configuration takes effect and the game is asked to show
        // again, now with v2.
        assertTrue(game.received("OnNativeCampaignRequestShow"));
        assertEquals("v2", new JSONObject(campaign.getProperties("mainMenu")).getString("videoId"));
    }

    /**
     * bundleId is built from the id, which is why the market URL above ends in com.example.v1.
     */
    private static JSONObject video(String videoId, int priority) throws JSONException {
        return new JSONObject().put("videoId", videoId).put("priority", priority).put("bundleId", "com.example." + videoId)
                .put("videoUrl", "http://127.0.0.1/videos/" + videoId + ".zip");
    }

    private static JSONObject configuration(JSONObject video) throws JSONException {
        return new JSONObject().put("nativeCampaign", new JSONObject().put("content", new JSONArray().put(video)));
    }
}
