/*
 * A small HTTP client built on HttpURLConnection. post and both GETs go through open for the
 * shared timeouts and Accept header, then through readResponse, and the connection is disconnected
 * in finally even when reading throws. Callers read element 0 for the status and element 1 for the
 * body.
 */
package com.rallelin.iirsi.Util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Every request returns {status code as text, body}. The body of an error response is returned
 * as well, and an empty body is "" rather than null. Connection failures throw IOException.
 */
public class JSONParser {

    /**
     * In milliseconds, so 30 s and 5 s. Each applies separately to connecting and to each read.
     */
    private static final int TIMEOUT = 30000, SHORT_TIMEOUT = 5000;

    public JSONParser(Context context) {
    }

    public String[] post(String url, String jsonBody) throws IOException {
        HttpURLConnection connection = open(url, TIMEOUT);
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // The length comes from the UTF-8 bytes, not from the characters: "é" is one character
            // but two bytes.
            byte[] body = jsonBody.getBytes("UTF-8");
            // Fixed-length streaming sends the body without buffering it and sets Content-Length;
            // writing a different number of bytes fails.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                // The request body must be closed before readResponse asks for the status.
                out.close();
            }
            return readResponse(connection);
        } finally {
            connection.disconnect();
        }
    }

    public String[] get2(String url) throws IOException {
        return get(url, TIMEOUT);
    }

    // Used for the version check, which should not hold up start-up on a slow network.
    public String[] getWithShortTimeout(String url) throws IOException {
        return get(url, SHORT_TIMEOUT);
    }

    private String[] get(String url, int timeout) throws IOException {
        HttpURLConnection connection = open(url, timeout);
        try {
            connection.setRequestMethod("GET");
            return readResponse(connection);
        } finally {
            connection.disconnect();
        }
    }

    private HttpURLConnection open(String url, int timeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setRequestProperty("Accept", "application/json");
        return connection;
    }

    private String[] readResponse(HttpURLConnection connection) throws IOException {
        // getResponseCode sends the request if it has not been sent, and throws IOException when
        // the connection fails.
        int status = connection.getResponseCode();
        // For a status outside 200–299, getInputStream would throw, so the body is read from the
        // error stream. That stream can be null when there is no body, which leaves "".
        InputStream in = status >= 200 && status < 300
                ? connection.getInputStream() : connection.getErrorStream();
        String body = "";
        if (in != null) {
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int count;
                while ((count = in.read(chunk)) != -1) {
                    buffer.write(chunk, 0, count);
                }
                // The bytes are decoded as UTF-8 whatever charset the response declares.
                body = buffer.toString("UTF-8");
            } finally {
                in.close();
            }
        }
        return new String[]{String.valueOf(status), body};
    }
}
