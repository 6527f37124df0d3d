/*
 * Exercises NetworkRequest against the stub server with the app's real HTTP client. A content
 * handler that throws on its first response must be called again, and a request group must run the
 * requests added to it.
 */
package com.alrilio.android.genius.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alrilio.android.genius.Host;
import com.alrilio.android.genius.client.GeniusApi;
import com.alrilio.android.genius.service.GeniusService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkRequestTest {

    @Before
    public void setUp() {
        Host.reset();
    }

    @Test
    public void aFailedAttemptIsRetriedUntilTheResponseIsHandled() throws Exception {
        List<String> responses = new ArrayList<>();
        // The handler throws only on the first response, so two recorded responses mean exactly
        // one retry, and the second must be a JSON object.
        new ContentRequest(GeniusApi.URL_BASE + "user?source=android&version=1", content -> {
            responses.add(content);
            if (responses.size() == 1) {
                throw new IllegalStateException("first response dropped");
            }
        }).execute(GeniusService.getHttpClient(RuntimeEnvironment.getApplication()));
        assertEquals(2, responses.size());
        assertTrue(responses.get(1).startsWith("{"));
    }

    @Test
    public void aGroupBuiltWithAUrlAndHandlerRunsTheRequestsAddedToIt() throws Exception {
        List<String> responses = new ArrayList<>();
        // The group's own handler is null, so only the added request's handler records anything;
        // one entry means that request ran once.
        NetworkRequestGroup group = new NetworkRequestGroup(GeniusApi.URL_BASE + "trips", null);
        group.addRequest(new ContentRequest(GeniusApi.URL_BASE + "user?source=android&version=1", responses::add));
        group.execute(GeniusService.getHttpClient(RuntimeEnvironment.getApplication()));
        assertEquals(1, responses.size());
    }
}
