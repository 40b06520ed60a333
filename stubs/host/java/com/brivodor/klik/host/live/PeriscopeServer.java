// Stand-in for the Periscope API (api.pscp.tv) and its chat socket (api-ws.pscp.tv), which cannot
// be reached from here. It serves, with real state, the few requests the app makes; the Periscope
// sign-in page is not rebuilt: signIn() answers its redirect.
package com.brivodor.klik.host.live;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One Periscope account. Sign-in gives an authorization code for the client and redirect URI of
 * the sign-in URL; the token endpoint exchanges it only for the same pair. Broadcasts are created
 * in a region, then published (RUNNING) and stopped (ENDED). Access tokens last until
 * {@link #expireTokens}; a refresh gives a new one. Clients connected to a running
 * broadcast's chat get what viewers do ({@link #chat}, {@link #setViewers}).
 */
public final class PeriscopeServer extends WebServer {
    private static final String APPLICATION = "x";
    private static final String REGION = "eu-central-1";

    private final IngestServer mIngest;
    private final String mUsername;
    private final Map<String, String[]> mCodes = new LinkedHashMap<>();
    private final Map<String, Boolean> mAccessTokens = new LinkedHashMap<>();
    private final Map<String, Boolean> mRefreshTokens = new LinkedHashMap<>();
    private final Map<String, Broadcast> mBroadcasts = new LinkedHashMap<>();
    private int mNextId;

    /** A broadcast as the server keeps it. */
    public static final class Broadcast {
        public String id;
        public String region;
        public boolean is360;
        public String state = "NOT_STARTED";
        public String title;
        public boolean shouldNotTweet;
        final List<Socket> chat = new CopyOnWriteArrayList<>();

        /** Number of clients connected to this broadcast's chat. */
        public int chatClients() {
            return (int) chat.stream().filter(socket -> !socket.isClosed()).count();
        }
    }

    /** The account is {@code username}'s; its streams go to {@code ingest}. */
    public PeriscopeServer(IngestServer ingest, String username) throws IOException {
        super(null);
        mIngest = ingest;
        mUsername = username;
    }

    /** The chat socket URL format ({@code %s} is the broadcast id). */
    public String chatUrl() {
        return url() + "v1/chat/connect?broadcast_id=%s";
    }

    /**
     * The user signs in on the page at {@code authorizationUrl}: returns the redirect the page
     * sends the browser to, with a new authorization code.
     */
    public synchronized String signIn(String authorizationUrl) {
        Map<String, String> query = queryOf(authorizationUrl);
        String code = "code-" + ++mNextId;
        mCodes.put(code, new String[] {query.get("client_id"), query.get("redirect_uri")});
        return query.get("redirect_uri") + "?code=" + code;
    }

    /** The latest broadcast, or null. */
    public synchronized Broadcast latest() {
        return last(mBroadcasts);
    }

    /** The access tokens given so far expire (a refresh gives a new one). */
    public synchronized void expireTokens() {
        mAccessTokens.clear();
    }

    /** A viewer writes in the running broadcast's chat. */
    public void chat(String username, String text) throws IOException {
        send(Map.of("type", "chat", "text", text, "user", user(username)));
    }

    /** Tells the running broadcast's chat how many watch it live. */
    public void setViewers(int live) throws IOException {
        send(Map.of("type", "viewer_count", "live", live));
    }

    private void send(Map<String, Object> message) throws IOException {
        Broadcast b = latest();
        if (b == null || !"RUNNING".equals(b.state)) {
            throw new IllegalStateException("no running broadcast");
        }
        for (Socket socket : b.chat) {
            sendText(socket, GSON.toJson(message));
        }
    }

    private Map<String, Object> user(String username) {
        return Map.of("username", username, "display_name", username,
                "profile_image_urls", List.of(Map.of("url", url() + "photo/" + username)));
    }

    @Override
    public synchronized void close() throws IOException {
        super.close();
        for (Broadcast b : mBroadcasts.values()) {
            for (Socket socket : b.chat) {
                socket.close();
            }
        }
    }

    @Override
    synchronized boolean accept(Request r, Socket socket) {
        Broadcast b = mBroadcasts.get(r.query.get("broadcast_id"));
        if (!r.path.equals("/v1/chat/connect") || b == null
                || !mAccessTokens.containsKey(String.valueOf(r.token()))) {
            return false;
        }
        b.chat.add(socket);
        return true;
    }

    @Override
    synchronized Reply serve(Request r) {
        if (r.method.equals("POST") && r.path.equals("/v1/oauth/token")) {
            return token(r.json());
        }
        if (r.path.startsWith("/photo/")) {
            return YouTubeServer.photo();
        }
        if (!mAccessTokens.containsKey(String.valueOf(r.token()))) {
            return Reply.json(401, Map.of("error", "unauthorized"));
        }
        if (r.method.equals("GET") && r.path.equals("/v1/region")) {
            return Reply.json(200, Map.of("region", REGION));
        }
        if (!r.method.equals("POST")) {
            return Reply.json(404, Map.of("error", "not found"));
        }
        JsonObject body = r.json();
        if (r.path.equals("/v1/broadcast/create")) {
            Broadcast b = new Broadcast();
            b.id = "p" + ++mNextId;
            b.region = body.get("region").getAsString();
            b.is360 = body.has("is_360") && body.get("is_360").getAsBoolean();
            mBroadcasts.put(b.id, b);
            return Reply.json(200, Map.of("broadcast", broadcast(b),
                    "encoder", Map.of("rtmp_url", mIngest.url(APPLICATION),
                            "stream_key", "key-" + b.id)));
        }
        Broadcast b = mBroadcasts.get(body.get("broadcast_id").getAsString());
        if (b == null) {
            return Reply.json(404, Map.of("error", "broadcast not found"));
        }
        if (r.path.equals("/v1/broadcast/publish") && b.state.equals("NOT_STARTED")) {
            b.state = "RUNNING";
            b.title = body.has("title") ? body.get("title").getAsString() : "";
            b.shouldNotTweet = body.get("should_not_tweet").getAsBoolean();
            return Reply.json(200, Map.of("broadcast", broadcast(b)));
        }
        if (r.path.equals("/v1/broadcast/stop") && b.state.equals("RUNNING")) {
            b.state = "ENDED";
            return Reply.json(200, Map.of("broadcast", broadcast(b)));
        }
        return Reply.json(400, Map.of("error", "broadcast is " + b.state));
    }

    private Reply token(JsonObject body) {
        String grant = body.get("grant_type").getAsString();
        String[] issued = body.has("code") ? mCodes.remove(body.get("code").getAsString()) : null;
        boolean codeOk = "authorization_code".equals(grant) && issued != null
                && issued[0].equals(body.get("client_id").getAsString())
                && issued[1].equals(body.get("redirect_uri").getAsString());
        boolean refreshOk = "refresh_token".equals(grant) && body.has("refresh_token")
                && mRefreshTokens.containsKey(body.get("refresh_token").getAsString());
        if (!codeOk && !refreshOk) {
            return Reply.json(400, Map.of("error", "invalid_grant"));
        }
        String access = "access-" + ++mNextId;
        mAccessTokens.put(access, true);
        if (refreshOk) {
            // A refresh keeps its refresh token, so the reply carries none.
            return Reply.json(200, Map.of("access_token", access, "token_type", "Bearer",
                    "expires_in", 3600, "user", user(mUsername)));
        }
        String refresh = "refresh-" + ++mNextId;
        mRefreshTokens.put(refresh, true);
        return Reply.json(200, Map.of("access_token", access, "refresh_token", refresh,
                "token_type", "Bearer", "expires_in", 3600, "user", user(mUsername)));
    }

    private static Map<String, Object> broadcast(Broadcast b) {
        return Map.of("id", b.id, "state", b.state, "title", b.title == null ? "" : b.title);
    }
}
