/*
 * Helpers that play the parts of the Android runtime the app needs under Robolectric. reset
 * restarts the stub server and clears ServiceManager. runServices feeds every started service
 * intent to a GeniusService built by Robolectric, and settle drains the main looper while work on
 * other threads finishes. open, next and signIn build a screen and then run its services, so the
 * returned activity has its data; serverGet reads the server directly to check what the app stored
 * there.
 */
package com.alrilio.android.genius;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.alrilio.android.genius.service.GeniusService;
import com.alrilio.android.genius.service.ServiceManager;
import com.alrilio.android.genius.ui.LoginActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * The part of Android that Robolectric leaves out: it hands the services the app starts to
 * GeniusService, and waits for results and loaders to reach the screens.
 */
public final class Host {

    private Host() { }

    /**
     * A fresh stand-in server and a ServiceManager with no tasks left from an earlier test. Every
     * test calls it first, so that genius.server is set before GeniusApi loads.
     */
    public static void reset() {
        // StubServer goes first because its restart sets the genius.server property that the app
        // reads.
        StubServer.reset();
        ServiceManager.getInstance().destroy();
    }

    /** Runs every service intent the app has started, as Android would, until none is left. */
    public static void runServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Capped at 50 rounds so a chain of services starting further services ends the loop
        // instead of hanging the test; anything still queued after that is left unrun.
        for (int i = 0; i < 50; i++) {
            // Settling before each take lets the previous service's results reach the screens,
            // which may start the next service.
            settle();
            Intent intent = app.getNextStartedService();
            if (intent == null) {
                return;
            }
            // Each intent gets a freshly built service that is created, run and destroyed, one
            // intent per instance.
            Robolectric.buildIntentService(GeniusService.class, intent).create().handleIntent().destroy();
        }
    }

    /** Idles the main looper, giving loaders on their own threads time to deliver. */
    public static void settle() {
        // Eight rounds of 100 ms of looper time, each followed by a 25 ms real sleep, give threads
        // outside the looper about 200 ms to post their results; the last idle runs whatever they
        // posted.
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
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
        // Matched on the component's class name, so a missing intent or one for another activity
        // fails with the started intent in the message.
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

    /** Signs in through the login screen; returns it once the login task has finished. */
    public static LoginActivity signIn(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_edit_username)).setText(email);
        ((EditText) login.findViewById(R.id.login_edit_password)).setText(password);
        login.findViewById(R.id.login_btn_login).performClick();
        runServices();
        return login;
    }

    /** What the stand-in serves at the given path under /api/ to the captain. */
    public static String serverGet(String path) throws IOException {
        // The base comes from the genius.server property set by StubServer, so this works only
        // after reset.
        URL url = new URL(System.getProperty("genius.server") + "/api/" + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Sends Basic authentication for the same account the tests sign in with.
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                "captain@golftrip.test:birdie".getBytes(StandardCharsets.UTF_8)));
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
