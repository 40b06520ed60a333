// Stand-in for the Facebook Graph API (graph.facebook.com), which cannot be reached from here. It
// serves over HTTPS on 127.0.0.1, with real state, the few requests the app and the Facebook SDK
// make; the Facebook login dialog is not rebuilt: signIn() answers its redirect.
package com.brivodor.klik.host.live;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * One Facebook user with the pages they manage. Sign-in grants the permissions the login dialog
 * asks for, added to those granted before, in a new user token. Live videos are created on the
 * user's timeline (with publish_actions) or on a page (with the page's token), are LIVE until
 * ended, and collect what viewers do ({@link #comment}, {@link #react}, {@link #setLiveViews}).
 * The server's certificate is made for each run; {@link #trustManager()} trusts it.
 */
public final class GraphServer extends WebServer {
    private static final Pattern VERSION = Pattern.compile("^/v\\d+\\.\\d+");
    private static final String USER_ID = "100001";
    private static final char[] PASSWORD = UUID.randomUUID().toString().toCharArray();

    private final X509TrustManager mTrust;
    private final String mName;
    private final Set<String> mGranted = new HashSet<>();
    private final Map<String, Set<String>> mUserTokens = new LinkedHashMap<>();
    private final Map<String, String[]> mPages = new LinkedHashMap<>();
    private final Map<String, Video> mVideos = new LinkedHashMap<>();
    private final IngestServer mIngest;
    private int mNextId;

    /** A live video as the server keeps it. */
    public static final class Video {
        public String id;
        public String owner;
        public String status = "LIVE";
        public final Map<String, String> params = new LinkedHashMap<>();
        final List<Map<String, Object>> comments = new ArrayList<>();
        final List<Map<String, Object>> reactions = new ArrayList<>();
        int liveViews;
    }

    /** The user is {@code name}; live videos' streams go to {@code ingest}. */
    public GraphServer(IngestServer ingest, String name) throws IOException,
            GeneralSecurityException, InterruptedException {
        this(ingest, name, selfSigned());
    }

    private GraphServer(IngestServer ingest, String name, KeyStore keys) throws IOException,
            GeneralSecurityException {
        this(ingest, name, keys, trustManager(keys));
    }

    private GraphServer(IngestServer ingest, String name, KeyStore keys, X509TrustManager trust)
            throws IOException, GeneralSecurityException {
        super(tls(keys, trust));
        mTrust = trust;
        mIngest = ingest;
        mName = name;
    }

    /** Trusts this server's certificate (and nothing else). */
    public X509TrustManager trustManager() {
        return mTrust;
    }

    /** A TLS context that trusts this server's certificate. */
    public SSLContext clientTls() throws GeneralSecurityException {
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, new TrustManager[] {mTrust}, null);
        return tls;
    }

    /**
     * The domain to give the Facebook SDK: its Graph URL becomes {@code https://graph.<domain>},
     * here {@code https://graph.facebook.com@127.0.0.1:<port>}, i.e. this server.
     */
    public String domain() {
        return "facebook.com@127.0.0.1:" + port();
    }

    /** The user manages a page; returns its id. */
    public synchronized String addPage(String name) {
        String id = "page" + ++mNextId;
        mPages.put(id, new String[] {name, "pagetoken-" + id});
        return id;
    }

    /**
     * The user logs in on the dialog at {@code dialogUrl}, granting what it asks: returns the
     * redirect the dialog sends its web view to, with a new user token.
     */
    public synchronized String signIn(String dialogUrl) {
        Map<String, String> query = queryOf(dialogUrl);
        mGranted.addAll(Arrays.asList(query.get("scope").split(",")));
        String token = "usertoken-" + ++mNextId;
        mUserTokens.put(token, new HashSet<>(mGranted));
        String payload = Base64.getEncoder().encodeToString(
                ("{\"algorithm\":\"HMAC-SHA256\",\"user_id\":\"" + USER_ID + "\"}")
                        .getBytes(StandardCharsets.UTF_8));
        return query.get("redirect_uri") + "#access_token=" + token + "&expires_in=5184000"
                + "&granted_scopes=" + String.join(",", mGranted) + "&denied_scopes="
                + "&signed_request=sig." + payload;
    }

    /** The latest live video, or null. */
    public synchronized Video latest() {
        return last(mVideos);
    }

    /** A viewer comments on the live video. */
    public synchronized void comment(String name, String message) {
        Map<String, Object> comment = new LinkedHashMap<>();
        comment.put("created_time",
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date()));
        comment.put("from", Map.of("id", "u" + ++mNextId, "name", name));
        comment.put("message", message);
        comment.put("id", "c" + mNextId);
        live().comments.add(comment);
    }

    /** A viewer reacts to the live video ("LIKE", "LOVE", ...). */
    public synchronized void react(String name, String type) {
        live().reactions.add(Map.of("id", "u" + ++mNextId, "name", name, "type", type,
                "time", System.currentTimeMillis() / 1000));
    }

    /** Sets how many watch the live video. */
    public synchronized void setLiveViews(int views) {
        live().liveViews = views;
    }

    private Video live() {
        Video latest = latest();
        if (latest == null || !"LIVE".equals(latest.status)) {
            throw new IllegalStateException("no live video");
        }
        return latest;
    }

    @Override
    synchronized Reply serve(Request r) {
        // Graph paths are read as Facebook does: an optional version first, slashes collapsed.
        String path = r.path.replaceAll("/+", "/");
        Matcher version = VERSION.matcher(path);
        path = version.find() ? path.substring(version.end()) : path;
        Map<String, String> params = new LinkedHashMap<>(r.query);
        params.putAll(r.form());
        String token = params.get("access_token");
        Set<String> permissions = mUserTokens.get(token);
        String pageId = pageOf(token);
        if (permissions == null && pageId == null) {
            return error(190, "Invalid OAuth access token.");
        }
        String me = pageId != null ? pageId : USER_ID;
        path = path.replaceFirst("^/me(?=/|$)", "/" + me);
        String[] parts = path.substring(1).split("/");
        if (r.method.equals("GET") && path.equals("/" + USER_ID + "/accounts")) {
            if (!permissions.contains("manage_pages")) {
                return error(200, "Requires manage_pages permission");
            }
            List<Object> data = new ArrayList<>();
            for (Map.Entry<String, String[]> page : mPages.entrySet()) {
                data.add(Map.of("id", page.getKey(), "name", page.getValue()[0],
                        "access_token", page.getValue()[1]));
            }
            return Reply.json(200, Map.of("data", data));
        }
        if (r.method.equals("GET") && path.equals("/" + USER_ID)) {
            String[] names = mName.split(" ");
            return Reply.json(200, Map.of("id", USER_ID, "name", mName, "first_name", names[0],
                    "last_name", names[names.length - 1],
                    "link", "https://www.facebook.com/" + USER_ID));
        }
        if (r.method.equals("POST") && parts.length == 2 && parts[1].equals("live_videos")) {
            boolean allowed = parts[0].equals(me)
                    && (pageId != null || permissions.contains("publish_actions"));
            if (!allowed) {
                return error(200, "Requires publish_actions permission");
            }
            Video video = new Video();
            video.id = "v" + ++mNextId;
            video.owner = parts[0];
            video.params.putAll(params);
            video.params.remove("access_token");
            mVideos.put(video.id, video);
            return Reply.json(200, Map.of("id", video.id,
                    "stream_url", mIngest.url("rtmp") + "/" + video.id + "?s_ps=1"));
        }
        Video video = mVideos.get(parts[0]);
        if (video == null || parts.length != 1) {
            return error(100, "Unknown path components: " + path);
        }
        if (r.method.equals("POST") && "true".equals(params.get("end_live_video"))) {
            video.status = "VOD";
            return Reply.json(200, Map.of("id", video.id, "success", true));
        }
        return Reply.json(200, fields(video, String.valueOf(params.get("fields"))));
    }

    /** The fields asked: live_views, comments[.after(cursor)], reactions[.since(seconds)]. */
    private static Map<String, Object> fields(Video video, String fields) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", video.id);
        for (String field : fields.split(",")) {
            String arg = field.contains("(") ? field.substring(field.indexOf('(') + 1,
                    field.indexOf(')')) : null;
            if (field.equals("live_views")) {
                json.put("live_views", video.liveViews);
            } else if (field.startsWith("comments")) {
                int from = arg == null ? 0 : Integer.parseInt(arg);
                List<Map<String, Object>> data =
                        new ArrayList<>(video.comments.subList(from, video.comments.size()));
                Collections.reverse(data);
                json.put("comments", Map.of("data", data, "paging", Map.of("cursors",
                        Map.of("after", String.valueOf(video.comments.size())))));
            } else if (field.startsWith("reactions")) {
                long since = arg == null ? 0 : Long.parseLong(arg);
                List<Map<String, Object>> data = new ArrayList<>();
                for (Map<String, Object> reaction : video.reactions) {
                    if ((Long) reaction.get("time") >= since) {
                        data.add(reaction);
                    }
                }
                json.put("reactions", Map.of("data", data));
            }
        }
        return json;
    }

    private String pageOf(String token) {
        for (Map.Entry<String, String[]> page : mPages.entrySet()) {
            if (page.getValue()[1].equals(token)) {
                return page.getKey();
            }
        }
        return null;
    }

    private static Reply error(int code, String message) {
        return Reply.json(400, Map.of("error", Map.of("message", message,
                "type", "OAuthException", "code", code)));
    }

    /** A key and self-signed certificate for 127.0.0.1, made with the JDK's keytool. */
    private static KeyStore selfSigned() throws IOException, GeneralSecurityException,
            InterruptedException {
        File store = File.createTempFile("graph", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "graph", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", new String(PASSWORD)).redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, PASSWORD);
        }
        store.delete();
        return keys;
    }

    private static X509TrustManager trustManager(KeyStore keys) throws GeneralSecurityException {
        TrustManagerFactory tm = TrustManagerFactory.getInstance("PKIX");
        tm.init(keys);
        return (X509TrustManager) tm.getTrustManagers()[0];
    }

    private static SSLContext tls(KeyStore keys, X509TrustManager trust)
            throws GeneralSecurityException {
        KeyManagerFactory km = KeyManagerFactory.getInstance("SunX509");
        km.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(km.getKeyManagers(), new TrustManager[] {trust}, null);
        return tls;
    }
}
