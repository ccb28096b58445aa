/*
 * Builds GET requests with a fluent ServerRequest and runs each one on a fresh thread. execute
 * joins the base URL, the request name and the encoded parameters, and get does the blocking
 * fetch. A Handler on the main looper carries the result or the exception message back to the
 * callback.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.synetro.dragoneggs.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The game server's client: HTTP GET of server_url + name + "?" + params off the main thread, with
 * the answer delivered on the main thread.
 */
public class ServerApi {

    public interface ResponseCallback {
        void onSuccess(String response);

        void onError(String errorMessage);
    }

    public static ServerRequest request(String name) {
        return new ServerRequest(name);
    }

    public static class ServerRequest {
        private final String name;
        private final StringBuilder params = new StringBuilder();

        ServerRequest(String name) {
            this.name = name;
        }

        /**
         * Key and value are form-encoded as UTF-8 and joined with '&': addParam("id",
         * 7).addParam("name", "a b") gives id=7&name=a+b.
         */
        public ServerRequest addParam(String key, String value) {
            try {
                params.append(params.length() > 0 ? "&" : "").append(URLEncoder.encode(key, "UTF-8"))
                        .append('=').append(URLEncoder.encode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // Java requires every runtime to support UTF-8, so this branch is not reached in
                // practice.
                throw new IllegalStateException(e);
            }
            return this;
        }

        public ServerRequest addParam(String key, int value) {
            return addParam(key, String.valueOf(value));
        }

        public void execute(final ResponseCallback callback) {
            // Built when execute runs, so params added afterwards are not sent; with no params the
            // URL ends in a bare '?'.
            final String url = AppContext.get().getString(R.string.server_url) + name + "?" + params;
            // Tied to the main looper, not the caller's, so callbacks reach the main thread
            // whichever thread calls execute.
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            // One thread per request with no way to cancel it, so the callback is delivered even
            // if the caller has gone away.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final String response = get(url);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(response);
                            }
                        });
                    } catch (final IOException e) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(e.getMessage());
                            }
                        });
                    }
                }
            }).start();
        }
    }

    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status other than 200, including 204, is reported as an error carrying the
            // status and the URL.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new DataIOException("HTTP " + connection.getResponseCode() + " for " + url);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until read returns -1 at end of stream; the body is then decoded as UTF-8.
            for (int n; (n = in.read(buffer)) > 0; )
                body.write(buffer, 0, n);
            return body.toString("UTF-8");
        } finally {
            // Runs on success and failure alike.
            connection.disconnect();
        }
    }
}
