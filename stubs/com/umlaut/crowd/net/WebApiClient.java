/*
 * Stand-in for the umlaut insight Core SDK's HTTP client (com.umlaut.crowd.net.WebApiClient):
 * makes a real request with HttpURLConnection and returns the status and the body as UTF-8 text.
 * When the system property "whoscalling.update.server" is set (for example
 * "http://127.0.0.1:8123"), its value replaces the URL's scheme, host and port, and the path and
 * query are kept, so requests can go to a server on this machine.
 */
package com.umlaut.crowd.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class WebApiClient {

    /** System property whose value replaces scheme://host:port of every request URL. */
    public static final String SERVER_PROPERTY = "whoscalling.update.server";

    private static final int TIMEOUT_MS = 15000;

    public enum RequestMethod {
        GET
    }

    private WebApiClient() {
    }

    /**
     * Sends the request and reads the whole answer. A status outside 2xx is returned, not thrown.
     *
     * @throws IOException when the server can't be reached or the connection breaks
     */
    public static WebApiResponse sendJsonRequest(RequestMethod method, String url) throws IOException {
        URL target = new URL(url);
        String server = System.getProperty(SERVER_PROPERTY);
        if (server != null && !server.isEmpty()) {
            if (server.endsWith("/")) {
                server = server.substring(0, server.length() - 1);
            }
            target = new URL(server + target.getFile());
        }

        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        try {
            connection.setRequestMethod(method.name());
            connection.setRequestProperty("Accept", "application/json");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new WebApiResponse(code, read(in));
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
