// Stand-in for Google's OAuth 2.0 server and the YouTube Live Streaming API (www.googleapis.com)
// with YouTube's live_stats page (www.youtube.com), which cannot be reached from here. It serves,
// with real state, the few requests the app makes; the Google sign-in page is not rebuilt:
// signIn() answers its redirect.
package com.brivodor.klik.host.live;

import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * One Google account with a YouTube channel. Sign-in gives an authorization code for the client
 * and redirect URI of the sign-in URL; the token endpoint exchanges it only for the same pair.
 * Broadcasts go created, ready (bound to a stream), testing, live and complete; a transition
 * that skips a step, or testing before the bound stream receives media on the ingest server, is
 * refused. Viewers' chat messages and the viewer count are set with {@link #chat} and
 * {@link #setViewers}.
 */
public final class YouTubeServer extends WebServer {
    private static final String APPLICATION = "live2";

    private final IngestServer mIngest;
    private final String mName;
    private final Map<String, String[]> mCodes = new LinkedHashMap<>();
    private final Map<String, Boolean> mAccessTokens = new LinkedHashMap<>();
    private final Map<String, Boolean> mRefreshTokens = new LinkedHashMap<>();
    private final Map<String, Broadcast> mBroadcasts = new LinkedHashMap<>();
    private final Map<String, String[]> mStreams = new LinkedHashMap<>();
    private boolean mLiveStreamingEnabled = true;
    private int mNextId;

    private static final class Broadcast {
        String id;
        String title;
        String description;
        String privacy;
        String projection;
        String status = "created";
        String streamId;
        int viewers;
        final List<Map<String, Object>> chat = new ArrayList<>();
    }

    /** The account is the channel of {@code name}; its streams go to {@code ingest}. */
    public YouTubeServer(IngestServer ingest, String name) throws IOException {
        super(null);
        mIngest = ingest;
        mName = name;
    }

    /** Whether the channel may stream live (a new channel must first enable it). */
    public synchronized void setLiveStreamingEnabled(boolean enabled) {
        mLiveStreamingEnabled = enabled;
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

    /** Access tokens run out; clients must refresh them. */
    public synchronized void expireAccessTokens() {
        mAccessTokens.clear();
    }

    /** A viewer writes in the chat of the live broadcast. */
    public synchronized void chat(String author, String text) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("snippet", Map.of("publishedAt", Instant.now().toString(),
                "displayMessage", text));
        message.put("authorDetails", Map.of("displayName", author,
                "profileImageUrl", url() + "photo/" + author.replace(' ', '_')));
        live().chat.add(message);
    }

    /** Sets how many viewers watch the live broadcast. */
    public synchronized void setViewers(int viewers) {
        live().viewers = viewers;
    }

    /** The lifecycle status of the latest broadcast ("created" ... "complete"), or null. */
    public synchronized String latestStatus() {
        Broadcast latest = latest();
        return latest == null ? null : latest.status;
    }

    /** Title, description, privacy status and projection of the latest broadcast. */
    public synchronized String[] latestDetails() {
        Broadcast b = latest();
        return new String[] {b.title, b.description, b.privacy, b.projection};
    }

    private Broadcast latest() {
        return last(mBroadcasts);
    }

    private Broadcast live() {
        Broadcast latest = latest();
        if (latest == null || !"live".equals(latest.status)) {
            throw new IllegalStateException("no live broadcast");
        }
        return latest;
    }

    @Override
    synchronized Reply serve(Request r) {
        String path = r.path;
        if (path.equals("/oauth2/v4/token")) {
            return token(r.form());
        }
        if (path.startsWith("/photo/")) {
            return photo();
        }
        if (path.equals("/live_stats")) {
            Broadcast b = mBroadcasts.get(r.query.get("v"));
            return b == null ? Reply.text(404, "") : Reply.text(200, String.valueOf(b.viewers));
        }
        if (!mAccessTokens.containsKey(r.token())) {
            return error(401, "authError", "Invalid Credentials");
        }
        switch (r.method + " " + path) {
            case "GET /oauth2/v3/userinfo":
                return Reply.json(200, Map.of("name", mName,
                        "picture", url() + "photo/" + mName.replace(' ', '_')));
            case "GET /youtube/v3/liveStreams":
                if (!mLiveStreamingEnabled) {
                    return error(403, "liveStreamingNotEnabled",
                            "The user is not enabled for live streaming.");
                }
                List<Object> items = new ArrayList<>();
                for (String id : mStreams.keySet()) {
                    if (r.query.get("id") == null || r.query.get("id").equals(id)) {
                        items.add(stream(id));
                    }
                }
                return Reply.json(200, Map.of("items", items));
            case "POST /youtube/v3/liveBroadcasts":
                return insertBroadcast(r.json());
            case "POST /youtube/v3/liveStreams":
                return insertStream(r.json());
            case "POST /youtube/v3/liveBroadcasts/bind":
                return bind(mBroadcasts.get(r.query.get("id")), r.query.get("streamId"));
            case "POST /youtube/v3/liveBroadcasts/transition":
                return transition(mBroadcasts.get(r.query.get("id")),
                        r.query.get("broadcastStatus"));
            case "GET /youtube/v3/liveChat/messages":
                return messages(r.query.get("liveChatId"), r.query.get("pageToken"));
            default:
                return error(404, "notFound", "Not Found");
        }
    }

    private Reply token(Map<String, String> form) {
        String grant = form.get("grant_type");
        if ("authorization_code".equals(grant)) {
            String[] issued = mCodes.remove(String.valueOf(form.get("code")));
            if (issued == null || !issued[0].equals(form.get("client_id"))
                    || !issued[1].equals(form.get("redirect_uri"))) {
                return Reply.json(400, Map.of("error", "invalid_grant"));
            }
            String refresh = "refresh-" + ++mNextId;
            mRefreshTokens.put(refresh, true);
            return Reply.json(200, Map.of("access_token", newAccessToken(),
                    "refresh_token", refresh, "expires_in", 3600, "token_type", "Bearer"));
        }
        if ("refresh_token".equals(grant) && form.get("refresh_token") != null
                && mRefreshTokens.containsKey(form.get("refresh_token"))) {
            // As Google does, a refresh gives a new access token and no new refresh token.
            return Reply.json(200, Map.of("access_token", newAccessToken(),
                    "expires_in", 3600, "token_type", "Bearer"));
        }
        return Reply.json(400, Map.of("error", "invalid_grant"));
    }

    private String newAccessToken() {
        String token = "access-" + ++mNextId;
        mAccessTokens.put(token, true);
        return token;
    }

    private Reply insertBroadcast(JsonObject body) {
        if (!mLiveStreamingEnabled) {
            return error(403, "liveStreamingNotEnabled",
                    "The user is not enabled for live streaming.");
        }
        JsonObject snippet = body.getAsJsonObject("snippet");
        Broadcast b = new Broadcast();
        b.id = "broadcast-" + ++mNextId;
        b.title = snippet.get("title").getAsString();
        b.description = snippet.has("description")
                ? snippet.get("description").getAsString() : "";
        b.privacy = body.getAsJsonObject("status").get("privacyStatus").getAsString();
        b.projection = body.getAsJsonObject("contentDetails").get("projection").getAsString();
        mBroadcasts.put(b.id, b);
        return Reply.json(200, broadcast(b));
    }

    private Reply insertStream(JsonObject body) {
        String id = "stream-" + ++mNextId;
        mStreams.put(id, new String[] {"key-" + id,
                body.getAsJsonObject("cdn").get("format").getAsString()});
        return Reply.json(200, stream(id));
    }

    private Reply bind(Broadcast b, String streamId) {
        if (b == null || !mStreams.containsKey(streamId)) {
            return error(404, "notFound", "Broadcast or stream not found");
        }
        b.streamId = streamId;
        if ("created".equals(b.status)) {
            b.status = "ready";
        }
        return Reply.json(200, broadcast(b));
    }

    private Reply transition(Broadcast b, String to) {
        if (b == null) {
            return error(404, "broadcastNotFound", "Broadcast not found");
        }
        boolean active = b.streamId != null && "active".equals(streamStatus(b.streamId));
        boolean allowed = "testing".equals(to) ? "ready".equals(b.status) && active
                : "live".equals(to) ? "testing".equals(b.status) && active
                : "complete".equals(to)
                        && ("testing".equals(b.status) || "live".equals(b.status));
        if (!allowed) {
            return error(403, "invalidTransition",
                    "Invalid transition from " + b.status + " to " + to);
        }
        b.status = to;
        return Reply.json(200, broadcast(b));
    }

    private Reply messages(String chatId, String pageToken) {
        for (Broadcast b : mBroadcasts.values()) {
            if (("chat-" + b.id).equals(chatId)) {
                int from = pageToken == null ? 0 : Integer.parseInt(pageToken);
                return Reply.json(200, Map.of("nextPageToken", String.valueOf(b.chat.size()),
                        "items", new ArrayList<>(b.chat.subList(from, b.chat.size()))));
            }
        }
        return error(404, "liveChatNotFound", "Live chat not found");
    }

    private Map<String, Object> broadcast(Broadcast b) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("kind", "youtube#liveBroadcast");
        json.put("id", b.id);
        json.put("snippet", Map.of("title", b.title, "description", b.description,
                "liveChatId", "chat-" + b.id));
        json.put("status", Map.of("lifeCycleStatus", b.status, "privacyStatus", b.privacy));
        json.put("contentDetails", b.streamId == null ? Map.of("projection", b.projection)
                : Map.of("projection", b.projection, "boundStreamId", b.streamId));
        return json;
    }

    private Map<String, Object> stream(String id) {
        String[] keyAndFormat = mStreams.get(id);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("kind", "youtube#liveStream");
        json.put("id", id);
        json.put("cdn", Map.of("format", keyAndFormat[1], "ingestionType", "rtmp",
                "ingestionInfo", Map.of("streamName", keyAndFormat[0],
                        "ingestionAddress", mIngest.url(APPLICATION))));
        json.put("status", Map.of("streamStatus", streamStatus(id)));
        return json;
    }

    private String streamStatus(String id) {
        return mIngest.isReceiving("/" + APPLICATION + "/" + mStreams.get(id)[0])
                ? "active" : "ready";
    }

    private static Reply error(int code, String reason, String message) {
        return Reply.json(code, Map.of("error", Map.of("code", code, "message", message,
                "errors", List.of(Map.of("reason", reason, "message", message)))));
    }

    /** A profile picture: a small square of one colour. */
    static Reply photo() {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 48; x++) {
                image.setRGB(x, y, Color.ORANGE.getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Reply(200, "image/png", png.toByteArray());
    }
}
