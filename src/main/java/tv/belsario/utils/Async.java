/*
 * Runs SDK work off the main thread and performs HTTP requests through HttpURLConnection. Every
 * public AsyncHttp method funnels into request, which submits a task to AsyncManager's shared pool
 * of daemon threads. That task opens the connection, writes any body, gathers the status, headers
 * and body, and calls the handler on that same pool thread. A 2xx status goes to onSuccess, any
 * other status to onFailure with a null error, and a thrown exception to onFailure with status 0
 * and null headers and body. AsyncXMLHttpResponseHandler sits between request and a caller and
 * feeds a 2xx body to a SAX handler before reporting.
 */
package tv.belsario.utils;

import android.os.Handler;
import android.os.Looper;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.xml.parsers.SAXParserFactory;

/**
 * Threads and HTTP for the SDK: the main looper, a shared pool of daemon threads, and HTTP
 * requests over HttpURLConnection whose answers arrive on the pool thread.
 */
public class Async {

    public static class AsyncManager {

        /**
         * A cached pool reuses idle threads and creates new ones on demand, so simultaneous
         * requests never queue behind each other; daemon threads do not keep the JVM alive at
         * exit.
         */
        private static final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "belsario-async");
            thread.setDaemon(true);
            return thread;
        });

        /**
         * A new Handler bound to the main looper is made on each call, so the runnable is queued
         * for the UI thread from any caller thread and never runs inline.
         */
        public static void runOnUI(Runnable runnable) {
            new Handler(Looper.getMainLooper()).post(runnable);
        }

        /**
         * Returns the Future so a caller can cancel or wait; request ignores it.
         */
        public static Future<?> runInBackground(Runnable runnable) {
            return pool.submit(runnable);
        }
    }

    /**
     * Both callbacks run on the pool thread that made the request, not on the UI thread.
     */
    public static abstract class AsyncHttpResponseHandler {

        public abstract void onSuccess(int statusCode, Header[] headers, byte[] responseBody);

        public abstract void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error);
    }

    /**
     * Parses a 2xx body into the SAX handler, then reports onSuccess(status, headers).
     */
    public static abstract class AsyncXMLHttpResponseHandler<T extends DefaultHandler> extends AsyncHttpResponseHandler {

        /**
         * Thrown by a handler that has read all it needs; counts as a successful parse.
         */
        public static class SAXParserSuccessInterruptionException extends SAXException {
        }

        /**
         * The same handler instance receives the events of every response this wrapper parses;
         * nothing here resets its state between calls.
         */
        private final T handler;

        public AsyncXMLHttpResponseHandler(T handler) {
            this.handler = handler;
        }

        public abstract void onSuccess(int statusCode, Header[] headers);

        public abstract void onFailure(int statusCode, Header[] headers, Throwable error);

        /**
         * Each call builds a fresh namespace-aware parser. A null body becomes an empty stream,
         * which a standard parser rejects for lacking a root element, so it ends in onFailure.
         */
        @Override
        public final void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setNamespaceAware(true);
                factory.newSAXParser().parse(new ByteArrayInputStream(null == responseBody ? new byte[0] : responseBody), handler);
            } catch (SAXParserSuccessInterruptionException done) {
                // parsed enough
            } catch (Exception e) {
                // A parse or parser-setup error is reported with the HTTP status of the otherwise
                // successful response; the return keeps onSuccess from also firing.
                onFailure(statusCode, headers, e);
                return;
            }
            onSuccess(statusCode, headers);
        }

        /**
         * The raw body is dropped, and error is null when the failure was a non-2xx status rather
         * than an exception.
         */
        @Override
        public final void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            onFailure(statusCode, headers, error);
        }
    }

    public static class AsyncHttp {

        /**
         * Applied separately to connecting and to reading, so the total time of one request is not
         * capped at this value.
         */
        private static final int TIMEOUT_MS = 15000;
        private static final int FAST_TIMEOUT_MS = 3000;

        private static AsyncHttp instance;

        /**
         * Created lazily; synchronized so concurrent first calls share one instance.
         */
        public static synchronized AsyncHttp getInstance() {
            if (null == instance) {
                instance = new AsyncHttp();
            }
            return instance;
        }

        public void get(String url, AsyncHttpResponseHandler handler) {
            request("GET", url, null, null, null, TIMEOUT_MS, handler);
        }

        public void getFast(String url, AsyncHttpResponseHandler handler) {
            request("GET", url, null, null, null, FAST_TIMEOUT_MS, handler);
        }

        /**
         * The empty array still makes request open the output stream and send a zero-length body;
         * no Content-Type is set because contentType is null.
         */
        public void put(String url, AsyncHttpResponseHandler handler) {
            request("PUT", url, null, null, new byte[0], TIMEOUT_MS, handler);
        }

        public void delete(String url, AsyncHttpResponseHandler handler) {
            request("DELETE", url, null, null, null, TIMEOUT_MS, handler);
        }

        /**
         * Keys are written as-is and values URL-encoded, in the map's iteration order: {a="x y",
         * b=null} becomes "a=x+y&b=null".
         */
        public void post(String url, Map<String, String> params, AsyncHttpResponseHandler handler) {
            request("POST", url, null, "application/x-www-form-urlencoded", join(params, true).getBytes(), TIMEOUT_MS, handler);
        }

        /**
         * Same joining without encoding, so "x y" stays "x y" and any '&' or '=' inside a value is
         * not escaped.
         */
        public void postText(String url, Map<String, String> params, AsyncHttpResponseHandler handler) {
            request("POST", url, null, "text/plain", join(params, false).getBytes(), TIMEOUT_MS, handler);
        }

        /**
         * String.getBytes() encodes with the platform default charset.
         */
        public void postJSON(String url, Header[] headers, JSONObject json, AsyncHttpResponseHandler handler) {
            request("POST", url, headers, "application/json", json.toString().getBytes(), TIMEOUT_MS, handler);
        }

        public void postXML(String url, Header[] headers, String xml, AsyncHttpResponseHandler handler) {
            request("POST", url, headers, "text/xml; charset=utf-8", xml.getBytes(), TIMEOUT_MS, handler);
        }

        /**
         * A null or empty map yields "", so post still sends an empty body.
         */
        private static String join(Map<String, String> params, boolean encode) {
            StringBuilder body = new StringBuilder();
            if (null != params) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (body.length() > 0) {
                        body.append('&');
                    }
                    // String.valueOf turns a null value into "null" instead of passing null to the
                    // encoder.
                    String value = String.valueOf(entry.getValue());
                    body.append(entry.getKey()).append('=').append(encode ? URLEncoder.encode(value) : value);
                }
            }
            return body.toString();
        }

        private void request(final String method, final String url, final Header[] headers, final String contentType,
                             final byte[] body, final int timeoutMs, final AsyncHttpResponseHandler handler) {
            AsyncManager.runInBackground(() -> {
                int status;
                Header[] responseHeaders;
                byte[] responseBody;
                try {
                    // A MalformedURLException, or a ClassCastException when the URL does not open
                    // an HTTP connection, lands in the catch below and is reported with status 0.
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod(method);
                    connection.setConnectTimeout(timeoutMs);
                    connection.setReadTimeout(timeoutMs);
                    if (null != headers) {
                        for (Header header : headers) {
                            connection.setRequestProperty(header.getName(), header.getValue());
                        }
                    }
                    // Only put and the post methods pass a body; get, getFast and delete pass
                    // null, so no output stream is opened for them.
                    if (null != body) {
                        connection.setDoOutput(true);
                        if (null != contentType) {
                            // Set after the caller's headers, so it replaces any Content-Type
                            // among them.
                            connection.setRequestProperty("Content-Type", contentType);
                        }
                        // Closing the stream finishes the request body before the response is
                        // read.
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(body);
                        }
                    }
                    // Sends the request if it is not yet sent and blocks up to the read timeout
                    // for the status line.
                    status = connection.getResponseCode();
                    List<Header> headerList = new ArrayList<>();
                    // HttpURLConnection lists the status line under a null key, which is skipped;
                    // each value of a repeated header becomes its own BasicHeader.
                    for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                        if (null != field.getKey()) {
                            for (String value : field.getValue()) {
                                headerList.add(new BasicHeader(field.getKey(), value));
                            }
                        }
                    }
                    responseHeaders = headerList.toArray(new Header[0]);
                    // For 4xx and 5xx getInputStream throws, so the body comes from the error
                    // stream, which is null when the server sent none.
                    InputStream in = (status < 400) ? connection.getInputStream() : connection.getErrorStream();
                    responseBody = (null == in) ? new byte[0] : readAll(in);
                    connection.disconnect();
                } catch (Exception e) {
                    // Timeouts, connection errors and I/O failures all end here; the return skips
                    // the status dispatch below.
                    Logger.w("AsyncHttp", method + " " + url + " failed: " + e);
                    handler.onFailure(0, null, null, e);
                    return;
                }
                // A 3xx that HttpURLConnection did not follow goes to onFailure too; for example a
                // 404 gives onFailure(404, headers, body, null).
                if (status >= 200 && status < 300) {
                    handler.onSuccess(status, responseHeaders, responseBody);
                } else {
                    handler.onFailure(status, responseHeaders, responseBody, null);
                }
            });
        }

        /**
         * Reads in 4 KB chunks until end of stream and closes the stream in every case.
         */
        private static byte[] readAll(InputStream in) throws java.io.IOException {
            try (InputStream input = in) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = input.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            }
        }
    }
}
