package com.alrilio.android.genius;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.alrilio.android.genius.service.GeniusService;
import com.alrilio.android.genius.service.ServiceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * The part of Android that Robolectric leaves out: it hands the services the app starts to
 * GeniusService, and waits for results and loaders to reach the screens.
 */
public final class Host {

    private Host() { }

    /** A fresh stand-in server and a ServiceManager with no tasks left from an earlier test. */
    public static void reset() {
        StubServer.reset();
        ServiceManager.getInstance().destroy();
    }

    /** Runs every service intent the app has started, as Android would, until none is left. */
    public static void runServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 50; i++) {
            settle();
            Intent intent = app.getNextStartedService();
            if (intent == null) {
                return;
            }
            Robolectric.buildIntentService(GeniusService.class, intent).create().handleIntent().destroy();
        }
    }

    /** Idles the main looper, giving loaders on their own threads time to deliver. */
    public static void settle() {
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that from last asked for, and returns it once it has loaded. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + ", started " + intent);
        }
        return open(type, intent);
    }

    /** Starts an activity with the given intent, runs the services it starts and settles. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        runServices();
        return activity;
    }
}
