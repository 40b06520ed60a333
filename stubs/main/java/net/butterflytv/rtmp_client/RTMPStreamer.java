// Stand-in for net.butterflytv.rtmp_client.RTMPStreamer, the native RTMP publisher the live
// stream uses (its calls match no published rtmp-client version). It rebuilds no RTMP protocol:
// it opens a plain TCP connection to the rtmp URL's host and port and writes each frame it is
// given with a small header.
package net.butterflytv.rtmp_client;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Publishes a stream to {@code rtmp://host[:port]/path} (port 1935 by default). Connecting and
 * writing happen on the given looper's thread; the caller's writes are queued meanwhile.
 *
 * <p>On the wire every packet is: payload length (4 bytes, big-endian), type (1 byte: 18 for the
 * stream path sent first, 9 video, 8 audio, as the FLV tag types), timestamp in ms (4 bytes,
 * big-endian), then the payload. Video payloads are H.264 in Annex B (the first one holds SPS and
 * PPS), audio payloads raw AAC frames.</p>
 */
public class RTMPStreamer {
    private static final String TAG = "RTMPStreamer";

    private static final int DEFAULT_PORT = 1935;
    private static final int CONNECT_TIMEOUT_MS = 5000;

    private static final int TYPE_AUDIO = 8;
    private static final int TYPE_VIDEO = 9;
    private static final int TYPE_STREAM_PATH = 18;

    private final Handler mHandler;
    private final AtomicInteger mQueueSize = new AtomicInteger();

    private volatile Socket mSocket;
    private volatile boolean mStopped;
    private DataOutputStream mOutput;

    public RTMPStreamer(Looper looper) {
        mHandler = new Handler(looper);
    }

    /** Connects to the url on the looper's thread; frames written before that are queued. */
    public void open(final String url) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                connect(url);
            }
        });
    }

    private void connect(String url) {
        if (mStopped) {
            return;
        }
        Socket socket = new Socket();
        try {
            URI uri = new URI(url);
            int port = uri.getPort() != -1 ? uri.getPort() : DEFAULT_PORT;
            socket.connect(new InetSocketAddress(uri.getHost(), port), CONNECT_TIMEOUT_MS);
            socket.setTcpNoDelay(true);
            mSocket = socket;
            mOutput = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            String path = uri.getRawPath() != null ? uri.getRawPath() : "";
            writePacket(TYPE_STREAM_PATH, path.getBytes(StandardCharsets.UTF_8), 0);
            Log.i(TAG, "Connected to " + uri.getHost() + ":" + port);
        } catch (URISyntaxException | IllegalArgumentException | IOException e) {
            Log.e(TAG, "Unable to connect to " + url + ": " + e);
            close(socket);
        }
    }

    private void writePacket(int type, byte[] payload, int timestampMs) throws IOException {
        mOutput.writeInt(payload.length);
        mOutput.writeByte(type);
        mOutput.writeInt(timestampMs);
        mOutput.write(payload);
        mOutput.flush();
    }

    private void enqueue(final int type, byte[] data, int length, final int timestampMs) {
        if (mStopped) {
            return;
        }
        final byte[] payload = Arrays.copyOf(data, length);
        mQueueSize.incrementAndGet();
        boolean posted = mHandler.post(new Runnable() {
            @Override
            public void run() {
                mQueueSize.decrementAndGet();
                if (mStopped || !isConnected()) {
                    return;
                }
                try {
                    writePacket(type, payload, timestampMs);
                } catch (IOException e) {
                    Log.e(TAG, "Write failed, connection closed: " + e);
                    close(mSocket);
                }
            }
        });
        if (!posted) {
            mQueueSize.decrementAndGet();
        }
    }

    public void writeVideo(byte[] data, int length, int timestampMs) {
        enqueue(TYPE_VIDEO, data, length, timestampMs);
    }

    public void writeAudio(byte[] data, int length, int timestampMs) {
        enqueue(TYPE_AUDIO, data, length, timestampMs);
    }

    /** Number of frames written by the caller and not yet sent. */
    public int getQueueSize() {
        return mQueueSize.get();
    }

    public boolean isConnected() {
        Socket socket = mSocket;
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    /** Closes the connection at once; frames still queued are dropped. */
    public void stopMuxer() {
        mStopped = true;
        close(mSocket);
    }

    private void close(Socket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException e) {
            Log.w(TAG, "Error closing connection: " + e);
        }
    }
}
