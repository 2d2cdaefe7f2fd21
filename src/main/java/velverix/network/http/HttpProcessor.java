/*
 * Sends a GET on the calling thread and returns the response body as text, for success and error
 * statuses alike. It keeps the status for getResponseCode. A base address set in a system property
 * takes the place of the built-in one in matching URLs.
 */
package velverix.network.http;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking HTTP calls to the SDK's server. The system property velverix.api.url, when set,
 * replaces the server's base address.
 */
public class HttpProcessor {

    private static final String BASE_URL = "https://api.example/";

    /**
     * Reset to -1 at the start of every execute, so it always describes the latest call.
     */
    private int responseCode = -1;

    public HttpProcessor(Context context) {
    }

    /**
     * Sends a GET and returns the body, or null when the request fails. The caller's thread waits
     * for the answer.
     */
    public String execute(String url, boolean isSync) {
        responseCode = -1;
        String base = System.getProperty("velverix.api.url");
        if (base != null && base.length() > 0 && url.startsWith(BASE_URL)) {
            url = base + url.substring(BASE_URL.length());
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            responseCode = connection.getResponseCode();
            // For a status of 400 or above the body is on the error stream, and getInputStream
            // would throw. getErrorStream may return null, which yields an empty body.
            InputStream in = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    stream.transferTo(body);
                }
            }
            // Decoded as UTF-8, whatever charset the server declares.
            return body.toString("UTF-8");
        } catch (IOException e) {
            // On a network failure the method returns null; responseCode stays -1 unless the
            // status was read before the failure.
            return null;
        } finally {
            if (connection != null) {
                // Runs on every path, so the connection is always released.
                connection.disconnect();
            }
        }
    }

    /**
     * The status of the last request, or -1 when none came back.
     */
    public int getResponseCode() {
        return responseCode;
    }
}
