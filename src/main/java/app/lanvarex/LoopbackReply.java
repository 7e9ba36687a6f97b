/*
 * Reads the request line of one HTTP request arriving on ChatGptLogin's loopback socket and
 * answers it with a small HTML page. The request line is read with a byte cap, and every reply
 * closes the connection.
 */
package app.lanvarex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

final class LoopbackReply {
    /**
     * Longest request line accepted; a longer one throws before its end is read.
     */
    private static final int LIMIT = 8192;

    /**
     * Returns the target of "GET /auth/callback?code=C HTTP/1.1", here /auth/callback?code=C.
     */
    static String requestTarget(InputStream input) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int value; (value = input.read()) != '\n'; ) {
            if (value == -1 || line.length() >= LIMIT) throw new IOException("request");
            if (value != '\r') line.append((char) value);
        }
        String[] parts = line.toString().split(" ");
        if (parts.length != 3 || !parts[2].startsWith("HTTP/")) throw new IOException("request");
        return parts[1];
    }

    static void send(OutputStream output, String message, boolean closeWindow) throws IOException {
        String escaped = message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
        byte[] body = ("<!doctype html><html><head><meta charset=\"utf-8\"></head><body><p>" + escaped
                + "</p>" + (closeWindow ? "<script>window.close()</script>" : "") + "</body></html>")
                .getBytes(StandardCharsets.UTF_8);
        output.write(("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: "
                + body.length + "\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        output.write(body);
        output.flush();
    }
}
