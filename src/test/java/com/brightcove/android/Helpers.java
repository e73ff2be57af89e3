/*
 * Gives tests a small local HTTP server whose answers each test sets per path, and a web view
 * shadow that records loaded urls so tests can check the javascript the app injects.
 */
package com.brightcove.android;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

public final class Helpers {

    /** A server on 127.0.0.1: a path answers what a test set, else 404; it keeps "METHOD path body". */
    public static class Server implements AutoCloseable {
        /**
         * Written from the server's handler threads while the test reads them, hence the
         * synchronized list and the concurrent map.
         */
        public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
        private final Map<String, String[]> mAnswers = new ConcurrentHashMap<String, String[]>();
        private final HttpServer mServer;

        public Server() throws IOException {
            // Port 0 lets the system pick a free port; url reads the port actually bound.
            mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            mServer.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                requests.add(exchange.getRequestMethod() + " " + path + " "
                             + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
                // Answers are found by path alone, so a query string is ignored; an unknown path
                // gets 404 with no body.
                String[] answer = mAnswers.getOrDefault(path, new String[] {"404", ""});
                if (answer.length > 2) {
                    exchange.getResponseHeaders().add("Location", answer[2]);
                }
                // Asks the client not to reuse the connection for a following request.
                exchange.getResponseHeaders().add("Connection", "close");
                byte[] body = answer[1].getBytes(UTF_8);
                // A length of -1 tells HttpServer there is no body, since 0 would mean a chunked
                // one; answer("/x", 302, "", loc) thus sends 302 with only the Location header.
                exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            mServer.start();
        }

        public String url(String pPath) {
            return "http://127.0.0.1:" + mServer.getAddress().getPort() + pPath;
        }

        public void answer(String pPath, int pStatus, String pBody, String... pLocation) {
            // Only the first location is used; the status is kept as text and parsed back on each
            // request.
            mAnswers.put(pPath, pLocation.length == 0 ? new String[] {"" + pStatus, pBody}
                                                      : new String[] {"" + pStatus, pBody, pLocation[0]});
        }

        @Override
        public void close() {
            mServer.stop(0);
        }
    }

    /** Keeps every url a web view loads, javascript: ones included. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        public final List<String> urls = new ArrayList<String>();

        @Implementation
        @Override
        protected void loadUrl(String pUrl) {
            urls.add(pUrl);
            // The url is recorded and the normal shadow behaviour still runs afterwards.
            super.loadUrl(pUrl);
        }
    }

    public static List<String> urls(WebView pView) {
        // Works only in tests whose Config installs RecordingWebView as the WebView shadow;
        // otherwise the cast fails.
        return ((RecordingWebView) Shadow.extract(pView)).urls;
    }
}
