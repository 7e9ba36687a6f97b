/*
 * Stand-in for the phone's browser: opens a URL the app handed out, follows redirects as a browser
 * would, and stops at the app's own lanvarex: link, which the caller hands to the activity. A
 * loopback redirect is requested over plain HTTP like any page.
 */
package app.lanvarex.stubs;

import java.net.HttpURLConnection;
import java.net.URL;

public final class Browser {
    /** Returns the last address reached: a page, or the app link the browser would open. */
    public static String open(String url) throws Exception {
        for (int hop = 0; hop < 10 && !url.startsWith("lanvarex:"); hop++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            int status = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            (status < 400 ? connection.getInputStream() : connection.getErrorStream()).readAllBytes();
            connection.disconnect();
            if (status / 100 != 3 || location == null) return url;
            url = location.startsWith("lanvarex:") ? location : new URL(new URL(url), location).toString();
        }
        return url;
    }
}
