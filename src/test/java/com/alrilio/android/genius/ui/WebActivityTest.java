/*
 * Checks that the tournament results page for trip 10 loads in the web activity with the signed-in
 * session cookie set for its host. After checking the WebView's last loaded URL, it fetches the
 * same URL over a plain HttpURLConnection carrying that cookie and looks for a results table cell
 * in the body.
 */
package com.alrilio.android.genius.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.alrilio.android.genius.Host;
import com.alrilio.android.genius.R;
import com.alrilio.android.genius.client.GeniusApi;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    @Before
    public void setUp() {
        Host.reset();
    }

    @Test
    public void tournamentResultsLoadWithTheSessionCookie() throws Exception {
        Host.signIn("captain@golftrip.test", "birdie");
        String url = String.format(GeniusApi.URL_TOURNAMENT_RESULTS, 10L);
        Intent intent = DashboardActivityTest.tripIntent(WebActivity.class, "captain").setData(Uri.parse(url));
        WebActivity web = Host.open(WebActivity.class, intent);

        WebView view = (WebView) web.findViewById(R.id.web_webview);
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        // Cookies are looked up by host alone, and the cookie string doubles as the assertion
        // message so a failure shows what was stored.
        String cookie = CookieManager.getInstance().getCookie(Uri.parse(url).getHost());
        assertTrue(cookie, cookie.startsWith("_session="));

        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        page.setRequestProperty("Cookie", cookie);
        // try-with-resources closes the response stream; readAllBytes needs Java 9 or later.
        try (InputStream in = page.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<td>Dana Reyes</td>"));
        }
    }
}
