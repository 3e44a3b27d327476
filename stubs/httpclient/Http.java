/* Stand-in for the host SDK's HTTP client: sends the request with a JSON body in the background. */
package httpclient;

import android.content.Context;

import com.google.gson.Gson;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Http {
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    private String method = "GET";
    private String url;
    private int timeout = 10000;
    private Object body;

    private Http() {
    }

    public static Http with(Context context) {
        return new Http();
    }

    public Http load(String method, String url) {
        this.method = method;
        this.url = url;
        return this;
    }

    public Http setTimeout(int timeoutMillis) {
        this.timeout = timeoutMillis;
        return this;
    }

    public Http setBody(Object body) {
        this.body = body;
        return this;
    }

    public void send() {
        final byte[] data = body == null ? null : new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        IO.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod(method);
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                if (data != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(data);
                    }
                }
                connection.getResponseCode();
                connection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
