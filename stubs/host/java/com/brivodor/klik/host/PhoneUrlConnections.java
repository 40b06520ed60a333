// Stands in for the phone's java.net HTTP stack under Robolectric. On the phone, URL connections
// are Android's HttpURLConnection, built on OkHttp; the test JVM's own (sun.net) refuses what
// Android's accepts, e.g. reading a GET that was put in chunked streaming mode, which the Facebook
// SDK does for every Graph request.
package com.brivodor.klik.host;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.security.cert.Certificate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** http and https URLs open connections that OkHttp carries out, as on the phone. */
public final class PhoneUrlConnections implements URLStreamHandlerFactory {
    private static boolean sInstalled;
    private static OkHttpClient sClient = new OkHttpClient();

    private PhoneUrlConnections() {
    }

    /** Puts the phone's stack in place of the JVM's; the JVM allows this once. */
    public static synchronized void install() {
        if (!sInstalled) {
            URL.setURLStreamHandlerFactory(new PhoneUrlConnections());
            sInstalled = true;
        }
    }

    /** Connections trust the given certificates (null: the JVM's default trust again). */
    public static synchronized void trust(SSLContext tls, X509TrustManager trustManager) {
        sClient = tls == null ? new OkHttpClient() : new OkHttpClient.Builder()
                .sslSocketFactory(tls.getSocketFactory(), trustManager).build();
    }

    private static synchronized OkHttpClient client() {
        return sClient;
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (!protocol.equals("http") && !protocol.equals("https")) {
            return null;
        }
        return new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) {
                return new Connection(url);
            }
        };
    }

    /** Collects the request; the first look at the response carries it out. */
    private static final class Connection extends HttpsURLConnection {
        private ByteArrayOutputStream mBody;
        private Response mResponse;

        Connection(URL url) {
            super(url);
        }

        private Response response() throws IOException {
            if (mResponse == null) {
                Request.Builder request = new Request.Builder().url(url.toString());
                for (Map.Entry<String, List<String>> header
                        : getRequestProperties().entrySet()) {
                    for (String value : header.getValue()) {
                        request.addHeader(header.getKey(), value);
                    }
                }
                RequestBody body = mBody == null && !method.equals("POST") ? null
                        : RequestBody.create(MediaType.parse(String.valueOf(
                                getRequestProperty("Content-Type"))),
                        mBody == null ? new byte[0] : mBody.toByteArray());
                // As Android's does, a connection with a body and no method set posts it.
                request.method(body != null && method.equals("GET") ? "POST" : method, body);
                OkHttpClient client = client().newBuilder()
                        .connectTimeout(getConnectTimeout(), TimeUnit.MILLISECONDS)
                        .readTimeout(getReadTimeout(), TimeUnit.MILLISECONDS)
                        .followRedirects(getInstanceFollowRedirects())
                        .build();
                connected = true;
                mResponse = client.newCall(request.build()).execute();
            }
            return mResponse;
        }

        @Override
        public void connect() throws IOException {
            response();
        }

        @Override
        public void disconnect() {
            if (mResponse != null) {
                mResponse.close();
            }
        }

        /**
         * This stub always answers false, whereas the platform's connection reports whether the
         * request actually went through a proxy.
         */
        @Override
        public boolean usingProxy() {
            return false;
        }

        /**
         * The body is only collected in memory, whatever chunked or fixed-length streaming mode
         * was set, and it goes out in one piece when the response is first needed; the platform's
         * connection streams it in those modes. This stub never refuses the stream, even after the
         * response has been read, where the platform's connection throws ProtocolException.
         */
        @Override
        public OutputStream getOutputStream() {
            if (mBody == null) {
                mBody = new ByteArrayOutputStream();
            }
            return mBody;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            if (response().code() >= 400) {
                throw new FileNotFoundException(url.toString());
            }
            return mResponse.body().byteStream();
        }

        @Override
        public InputStream getErrorStream() {
            return mResponse != null && mResponse.code() >= 400
                    ? mResponse.body().byteStream() : null;
        }

        @Override
        public int getResponseCode() throws IOException {
            return response().code();
        }

        @Override
        public String getResponseMessage() throws IOException {
            return response().message();
        }

        @Override
        public String getHeaderField(String name) {
            try {
                return response().header(name);
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        public String getHeaderFieldKey(int n) {
            try {
                return n == 0 || n > response().headers().size() ? null
                        : mResponse.headers().name(n - 1);
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        public String getHeaderField(int n) {
            try {
                return n == 0 ? response().protocol().toString().toUpperCase() + " "
                        + mResponse.code() + " " + mResponse.message()
                        : n > response().headers().size() ? null
                        : mResponse.headers().value(n - 1);
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        public Map<String, List<String>> getHeaderFields() {
            try {
                Map<String, List<String>> fields = new LinkedHashMap<>();
                fields.put(null, List.of(getHeaderField(0)));
                fields.putAll(response().headers().toMultimap());
                return fields;
            } catch (IOException e) {
                return Map.of();
            }
        }

        @Override
        public String getCipherSuite() {
            return mResponse == null || mResponse.handshake() == null ? null
                    : mResponse.handshake().cipherSuite().javaName();
        }

        @Override
        public Certificate[] getLocalCertificates() {
            return mResponse == null || mResponse.handshake() == null ? null
                    : mResponse.handshake().localCertificates().toArray(new Certificate[0]);
        }

        @Override
        public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
            if (mResponse == null || mResponse.handshake() == null) {
                throw new SSLPeerUnverifiedException("no handshake");
            }
            return mResponse.handshake().peerCertificates().toArray(new Certificate[0]);
        }
    }
}
