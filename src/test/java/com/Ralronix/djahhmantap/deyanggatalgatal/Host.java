/*
 * Makes code that calls startService actually run under Robolectric. runUntil alternates between
 * idling the main looper and turning each recorded start intent into an onStartCommand call, and
 * it polls the condition every 10 ms. start keeps one controller per service class and only
 * creates a new one when the old instance has stopped itself.
 */
package com.Ralronix.djahhmantap.deyanggatalgatal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part under Robolectric, where startService only records the intent: each
 * started service is created once and handed its start intents, until it has stopped itself
 * after its last one, and broadcasts are delivered on the main looper.
 */
final class Host {
    /**
     * Keyed by the class name from the intent's component, so there is at most one live instance
     * per service class.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Start id of the latest command given to each service, compared with the id it passed to
     * stopSelf.
     */
    private final Map<String, Integer> lastStartId = new HashMap<>();
    /**
     * Shared by all services and only ever increases, so ids never repeat within one Host.
     */
    private int startId;

    /**
     * Runs the started services and the main looper until done holds. Returns false if it
     * doesn't within timeoutMillis.
     */
    boolean runUntil(BooleanSupplier done, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // Idles first so broadcasts and work posted in the previous pass are handled before
            // new intents start.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                start(intent);
                // Work posted by each command runs before the next intent is started.
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Checked only after a full pass, so even a condition that is already true still lets
            // queued services run once.
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
    }

    /**
     * Returns the running instance of the service, or null.
     */
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = running.get(serviceClass.getName());
        return controller == null ? null : serviceClass.cast(controller.get());
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller != null) {
            ShadowService shadow = shadowOf(controller.get());
            // Only a stop with the latest id counts: after starts 3 and 4, stopSelf(3) leaves the
            // instance running, while stopSelf(4) gets it destroyed and replaced for this intent.
            if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == lastStartId.get(name)) {
                controller.destroy();
                controller = null;
            }
        }
        if (controller == null) {
            // A new instance gets onCreate here; the intent is delivered again by startCommand
            // below.
            controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            running.put(name, controller);
        }
        lastStartId.put(name, ++startId);
        controller.withIntent(intent).startCommand(0, startId);
    }
}
