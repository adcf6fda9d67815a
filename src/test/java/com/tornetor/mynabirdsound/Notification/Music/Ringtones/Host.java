/*
 * Gives the tests control of what Android would otherwise do in the background. Service intents
 * queued by the code under test are taken from the shadow application and run on the test thread.
 * Broadcasts are delivered by idling the main looper. Recorder collects the local broadcasts a
 * test registered for. Because Recorders register with the process-wide LocalBroadcastManager,
 * tests call reset afterwards.
 */
package com.tornetor.mynabirdsound.Notification.Music.Ringtones;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: plays the host's part (runs the services that the code starts, delivers local
 * broadcasts) and records the local broadcasts a test asks for.
 */
final class Host {

    /**
     * Package-qualified prefix shared by the actions and extras the tests build.
     */
    static final String PREFIX = "com.tornetor.mynabirdsound.Notification.Music.Ringtones.";
    static final String EXTRA = PREFIX + "extra.";

    static Application app() {

        return RuntimeEnvironment.getApplication();
    }

    /**
     * Drops the process's LocalBroadcastManager with the receivers of this test's services, as a
     * new process would.
     */
    static void reset() throws Exception {

        // Clears the static instance field by reflection, so the next getInstance call builds a
        // fresh manager with no receivers.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static void idle() {

        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until done holds, for work handed to a background thread.
     */
    static void idleUntil(Callable<Boolean> done) throws Exception {

        // Gives up after 500 rounds of 10 ms, about 5 s, without failing; the caller's assertions
        // then report what was missing.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    static Intent nextStarted() {

        // Robolectric removes the intent it returns from the started-service queue, and returns
        // null when nothing was started.
        return shadowOf(app()).getNextStartedService();
    }

    /**
     * Runs the IntentService that the intent names on this thread, as Android runs it on its
     * worker, then delivers the broadcasts it sent.
     */
    @SuppressWarnings("unchecked")
    static void run(Intent intent) throws Exception {

        // The intent must name an explicit IntentService component, since the class is loaded from
        // that name.
        Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
        IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(type, intent).create();
        // onHandleIntent is protected, so it is reached by reflection.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(controller.get(), intent);
        controller.destroy();
        // Idling after destroy delivers the broadcasts the run posted to the main looper.
        idle();
    }

    static void runNextStarted() throws Exception {

        run(nextStarted());
    }

    /**
     * Records the local broadcasts with the given actions (each with CATEGORY_DEFAULT).
     */
    static final class Recorder extends BroadcastReceiver {

        final List<Intent> received = new ArrayList<>();

        Recorder(String... actions) {

            IntentFilter filter = new IntentFilter();
            for (String action : actions) filter.addAction(action);
            // An intent matches only if the filter lists each of its categories, so broadcasts
            // sent with CATEGORY_DEFAULT still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            received.add(intent);
        }

        Intent last() {

            // Returns null when nothing has been received yet.
            return received.isEmpty() ? null : received.get(received.size() - 1);
        }

        List<String> actions() {

            List<String> actions = new ArrayList<>();
            // Keeps only the part after the last dot, so "...broadcast.DELETED" is recorded as
            // "DELETED".
            for (Intent intent : received) actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            return actions;
        }
    }
}
