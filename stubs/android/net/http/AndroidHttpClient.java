// Stand-in for android.net.http.AndroidHttpClient of the device's legacy Apache HTTP library
// (org.apache.http.legacy), which Android hands to apps that target below API 28 and which
// Robolectric's SDK jar lacks. Volley names it only for devices older than Android 2.3, so here the
// class only has to exist; org.apache.http.client.HttpClient comes from httpclient (provided).
package android.net.http;

import org.apache.http.client.HttpClient;

public abstract class AndroidHttpClient implements HttpClient {

    /**
     * Throws, unlike Android, which returns a client.
     */
    public static AndroidHttpClient newInstance(String userAgent) {
        throw new UnsupportedOperationException("AndroidHttpClient is used only before Android 2.3");
    }
}
