/*
 * Stand-in for Android's AndroidHttpClient, which Robolectric's android-all lacks: hands on to
 * Apache httpclient 4.5 and honours the standard http.proxyHost/http.proxyPort settings.
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

/**
 * unlike luaL_openlibs, which LuaJava's openLibs calls, no io, debug or coroutine library is
 * loaded here.
 */
public final class AndroidHttpClient {
    private final CloseableHttpClient client;

    private AndroidHttpClient(CloseableHttpClient client) {
        this.client = client;
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        // Only "http" is registered: android-all's old SSL classes break httpclient 4.5's default.
        BasicHttpClientConnectionManager manager = new BasicHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
        return new AndroidHttpClient(HttpClientBuilder.create().useSystemProperties()
                .setUserAgent(userAgent).setConnectionManager(manager).build());
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        // Requests share one connection here, where Android's own client uses a thread-safe pooled
        // manager, so a response must be consumed before the next execute.
        return client.execute(request);
    }

    public void close() {
        try {
            client.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
