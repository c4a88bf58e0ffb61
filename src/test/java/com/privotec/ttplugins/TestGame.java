package com.privotec.ttplugins;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/** A game for the tests: an Activity that starts TTPServiceManager and records the Unity messages it gets. */
public class TestGame {
    /**
     * A Robolectric Activity that is already created, started and resumed.
     */
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Copy-on-write, because messages can arrive from other threads.
     */
    public final List<String> messages = new CopyOnWriteArrayList<>();
    public final TTPServiceManager.ServiceMap services = new TTPServiceManager.ServiceMap();
    public TTPServiceManager manager;

    /** The configurations come from the game's assets (example/assets), or from configs when given. */
    public TestGame(JSONObject configs) {
        if (configs != null) {
            // Serves the given JSON. A missing name yields an empty object, which keeps that
            // plug-in off.
            services.put(TTPConfiguration.class, new TTPConfiguration(activity) {
                @Override
                public JSONObject getConfiguration(String name) {
                    JSONObject config = configs.optJSONObject(name);
                    return config != null ? config : new JSONObject();
                }
            });
        }
    }

    /** Creates the manager: services handed in beforehand are found there. */
    public TestGame create() {
        // Records "method message", so received() can match on a prefix.
        manager = new TTPServiceManager(activity, (method, message) -> messages.add(method + " " + message), services);
        return this;
    }

    /** Creates the manager unless created, then runs start and resume. */
    public TestGame start() {
        if (manager == null) {
            create();
        }
        manager.onStart();
        manager.onResume();
        return this;
    }

    public boolean received(String message) {
        // Prefix match: a message name matches whatever payload follows it.
        return messages.stream().anyMatch(m -> m.startsWith(message));
    }

    /** Runs the main looper until the condition holds: ads post their callbacks, some from other threads. */
    public static void waitFor(BooleanSupplier condition) {
        // Five seconds of real time; the 10 ms sleeps let background threads progress between
        // looper runs.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Checks once more, so a condition met on the last pass still passes.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
