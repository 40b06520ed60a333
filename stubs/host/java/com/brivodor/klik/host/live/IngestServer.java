// Stand-in for the live services' RTMP ingest servers, which cannot be reached from here. It takes
// the stream as the RTMPStreamer stand-in (stubs/main) sends it over TCP: packets of payload
// length (4 bytes), type (18 stream path, 9 video, 8 audio), timestamp in ms (4 bytes), payload.
package com.brivodor.klik.host.live;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Accepts streams on 127.0.0.1 and keeps, by stream path (e.g. {@code /live2/key}), the video
 * that arrived (audio is read and dropped). A stalled server stops reading, as a congested
 * network would; {@link #dropConnections} cuts every stream off.
 */
public final class IngestServer implements Closeable {
    private static final int TYPE_VIDEO = 9;
    private static final int TYPE_STREAM_PATH = 18;

    /** The video one stream path has received. */
    public static final class Stream {
        public volatile int videoPackets;
        /** The first video packet: the parameter sets (SPS and PPS). */
        public volatile byte[] firstVideo;
        public volatile boolean connected;
    }

    private final ServerSocket mSocket;
    private final ExecutorService mThreads = Executors.newCachedThreadPool();
    private final Map<String, Stream> mStreams = new ConcurrentHashMap<>();
    private final List<Socket> mConnections = new CopyOnWriteArrayList<>();
    private boolean mStalled;
    private volatile Stream mLatest;

    public IngestServer() throws IOException {
        mSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        mThreads.execute(() -> {
            while (!mSocket.isClosed()) {
                try {
                    Socket connection = mSocket.accept();
                    mConnections.add(connection);
                    mThreads.execute(() -> receive(connection));
                } catch (IOException e) {
                    // closed
                }
            }
        });
    }

    /** The RTMP address of an application on this server, e.g. {@code rtmp://127.0.0.1:P/live2}. */
    public String url(String application) {
        return "rtmp://127.0.0.1:" + mSocket.getLocalPort() + "/" + application;
    }

    /** The stream that connected last, or null. */
    public Stream latest() {
        return mLatest;
    }

    /** Whether media is arriving on a stream path: a connected stream that has sent video. */
    public boolean isReceiving(String path) {
        Stream stream = mStreams.get(path);
        return stream != null && stream.connected && stream.videoPackets > 0;
    }

    /** Stops (or resumes) reading from the streams. */
    public synchronized void stall(boolean stalled) {
        mStalled = stalled;
        notifyAll();
    }

    /** Closes every stream connection. */
    public void dropConnections() throws IOException {
        for (Socket connection : mConnections) {
            connection.close();
        }
    }

    @Override
    public void close() throws IOException {
        stall(false);
        mSocket.close();
        dropConnections();
        mThreads.shutdownNow();
    }

    private void receive(Socket connection) {
        Stream stream = null;
        try (DataInputStream in = new DataInputStream(connection.getInputStream())) {
            while (true) {
                synchronized (this) {
                    while (mStalled) {
                        wait();
                    }
                }
                int length = in.readInt();
                int type = in.readUnsignedByte();
                in.readInt(); // the timestamp, not kept
                byte[] payload = new byte[length];
                in.readFully(payload);
                if (type == TYPE_STREAM_PATH) {
                    stream = new Stream();
                    stream.connected = true;
                    mStreams.put(new String(payload, StandardCharsets.UTF_8), stream);
                    mLatest = stream;
                } else if (stream != null && type == TYPE_VIDEO) {
                    if (stream.firstVideo == null) {
                        stream.firstVideo = payload;
                    }
                    stream.videoPackets++;
                }
            }
        } catch (IOException | InterruptedException e) {
            // the stream ended
        } finally {
            mConnections.remove(connection);
            if (stream != null) {
                stream.connected = false;
            }
        }
    }
}
