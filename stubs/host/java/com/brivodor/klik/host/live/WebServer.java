// Stand-in base for the live services' web servers (YouTube Data API and Google OAuth, Periscope
// API and chat socket, Facebook Graph), which cannot be reached from here: a small HTTP/1.1 server
// on 127.0.0.1 (over TLS when given a context) that answers one request per connection and can
// hand a connection over as a WebSocket.
package com.brivodor.klik.host.live;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;

/** Serves each request with {@link #serve}; WebSocket upgrades go to {@link #accept}. */
abstract class WebServer implements Closeable {
    static final Gson GSON = new Gson();
    private static final String WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    private final ServerSocket mSocket;
    private final String mScheme;
    private final ExecutorService mThreads = Executors.newCachedThreadPool();

    WebServer(SSLContext tls) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        mSocket = tls == null ? new ServerSocket(0, 50, loopback)
                : tls.getServerSocketFactory().createServerSocket(0, 50, loopback);
        mScheme = tls == null ? "http" : "https";
        mThreads.execute(() -> {
            while (!mSocket.isClosed()) {
                try {
                    Socket connection = mSocket.accept();
                    mThreads.execute(() -> answer(connection));
                } catch (IOException e) {
                    // closed
                }
            }
        });
    }

    /** The server's base URL, e.g. {@code http://127.0.0.1:40123/}. */
    public String url() {
        return mScheme + "://127.0.0.1:" + port() + "/";
    }

    int port() {
        return mSocket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        mSocket.close();
        mThreads.shutdownNow();
    }

    /** One request as received. */
    static final class Request {
        String method;
        String path;
        final Map<String, String> query = new LinkedHashMap<>();
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body = new byte[0];

        String header(String name) {
            return headers.get(name.toLowerCase());
        }

        /** The bearer token of the Authorization header, or the access_token parameter. */
        String token() {
            String auth = header("authorization");
            if (auth != null && auth.startsWith("Bearer ")) {
                return auth.substring(7);
            }
            return query.containsKey("access_token") ? query.get("access_token")
                    : form().get("access_token");
        }

        JsonObject json() {
            return GSON.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
        }

        /** The parameters of a url-encoded or multipart form body. */
        Map<String, String> form() {
            String type = header("content-type");
            String text = new String(body, StandardCharsets.UTF_8);
            Map<String, String> form = new LinkedHashMap<>();
            if (type != null && type.startsWith("multipart/form-data")) {
                String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
                for (String part : text.split(boundary)) {
                    int name = part.indexOf("name=\"");
                    int value = part.indexOf("\r\n\r\n");
                    if (name >= 0 && value > name) {
                        form.put(part.substring(name + 6, part.indexOf('"', name + 6)),
                                part.substring(value + 4, part.lastIndexOf("\r\n")));
                    }
                }
            } else if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseParameters(text, form);
            }
            return form;
        }
    }

    /** The reply to a request. */
    static final class Reply {
        final int mCode;
        final String mType;
        final byte[] mBody;

        Reply(int code, String type, byte[] body) {
            mCode = code;
            mType = type;
            mBody = body;
        }

        static Reply json(int code, Object body) {
            return new Reply(code, "application/json; charset=UTF-8",
                    GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
        }

        static Reply text(int code, String body) {
            return new Reply(code, "text/plain; charset=UTF-8",
                    body.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Answers a request; runs on the connection's thread. */
    abstract Reply serve(Request request);

    /**
     * Takes over a connection upgraded to a WebSocket (the handshake is answered); it stays open
     * until the client closes it or the server closes the socket. Refused unless overridden.
     */
    boolean accept(Request request, Socket socket) {
        return false;
    }

    private void answer(Socket connection) {
        try {
            InputStream in = connection.getInputStream();
            Request request = read(in);
            OutputStream out = connection.getOutputStream();
            if ("websocket".equalsIgnoreCase(request.header("upgrade"))) {
                String accept = Base64.getEncoder().encodeToString(
                        MessageDigest.getInstance("SHA-1").digest(
                                (request.header("sec-websocket-key") + WS_GUID)
                                        .getBytes(StandardCharsets.US_ASCII)));
                out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\n"
                        + "Connection: Upgrade\r\nSec-WebSocket-Accept: " + accept + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.flush();
                if (accept(request, connection)) {
                    // Reads (and drops) the client's frames until it goes away or closes: the app
                    // sends no other frame, so a close frame's first byte (FIN, opcode 8) ends it.
                    int b;
                    while ((b = in.read()) != -1 && b != 0x88) {
                        // nothing to do
                    }
                }
                connection.close();
                return;
            }
            Reply reply = serve(request);
            // Unlike an ordinary HTTP/1.1 server, this one never keeps a connection alive: each
            // connection gets one request and one reply marked Connection: close. Its status line
            // carries only "OK" below 300 and "Error" otherwise, in place of the usual reason
            // phrase for each code.
            out.write(("HTTP/1.1 " + reply.mCode + " " + (reply.mCode < 300 ? "OK" : "Error")
                    + "\r\nContent-Type: " + reply.mType + "\r\nContent-Length: "
                    + reply.mBody.length + "\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            out.write(reply.mBody);
            out.flush();
            connection.close();
        } catch (IOException | NoSuchAlgorithmException | RuntimeException e) {
            try {
                connection.close();
            } catch (IOException ignored) {
                // already gone
            }
        }
    }

    /** Sends one text frame to a WebSocket client. */
    static void sendText(Socket socket, String text) throws IOException {
        byte[] payload = text.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x81);
        // Only the one-byte and two-byte (126) length forms are written, so a frame is correct
        // only up to 65535 payload bytes, where a WebSocket server would switch to the 8-byte
        // (127) form.
        if (payload.length < 126) {
            frame.write(payload.length);
        } else {
            frame.write(126);
            frame.write(payload.length >> 8);
            frame.write(payload.length);
        }
        frame.write(payload);
        synchronized (socket) {
            socket.getOutputStream().write(frame.toByteArray());
            socket.getOutputStream().flush();
        }
    }

    private static Request read(InputStream in) throws IOException {
        Request request = new Request();
        String[] line = readLine(in).split(" ");
        request.method = line[0];
        String target = line[1];
        int q = target.indexOf('?');
        request.path = URLDecoder.decode(q < 0 ? target : target.substring(0, q),
                StandardCharsets.UTF_8);
        if (q >= 0) {
            parseParameters(target.substring(q + 1), request.query);
        }
        for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
            int colon = header.indexOf(':');
            request.headers.put(header.substring(0, colon).trim().toLowerCase(),
                    header.substring(colon + 1).trim());
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Only chunked, Content-Length and gzip bodies are understood; a request with neither
        // length header is read as having an empty body.
        if ("chunked".equalsIgnoreCase(request.header("transfer-encoding"))) {
            for (int size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16); size > 0;
                    size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) {
                body.write(in.readNBytes(size));
                readLine(in);
            }
            readLine(in);
        } else if (request.header("content-length") != null) {
            body.write(in.readNBytes(Integer.parseInt(request.header("content-length"))));
        }
        request.body = body.toByteArray();
        if ("gzip".equalsIgnoreCase(request.header("content-encoding"))
                && request.body.length > 0) {
            request.body = new GZIPInputStream(new ByteArrayInputStream(request.body))
                    .readAllBytes();
        }
        return request;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c == -1) {
                throw new IOException("connection closed");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    /** The decoded query parameters of a URL, e.g. of a sign-in page. */
    static Map<String, String> queryOf(String url) {
        Map<String, String> query = new LinkedHashMap<>();
        parseParameters(URI.create(url).getRawQuery(), query);
        return query;
    }

    /** The value put last into an insertion-ordered map, or null. */
    static <V> V last(Map<?, V> map) {
        V last = null;
        for (V value : map.values()) {
            last = value;
        }
        return last;
    }

    private static void parseParameters(String text, Map<String, String> into) {
        for (String pair : text.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq),
                                StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1),
                                StandardCharsets.UTF_8));
            }
        }
    }
}
