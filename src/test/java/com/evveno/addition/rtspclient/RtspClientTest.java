/*
 * Tests RtspClient end to end against a local Python RTSP server that is started once for the
 * whole class and stopped after the last test. The helper client() builds a client on the server's
 * port with asserted setters. receivesFrames and logged turn asynchronous listener calls and log
 * output into booleans with timeouts. The surface test registers a ShadowMediaCodec decoder so it
 * can inspect what the client configures and feeds into it. Every test depends on port, which is
 * read only after the server has printed it.
 */
package com.evveno.addition.rtspclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;

/** Runs RtspClient's native session against the stand-in camera stubs/rtsp_server.py. */
@RunWith(RobolectricTestRunner.class)
public class RtspClientTest {
    private static final String URL = "rtsp://127.0.0.1/test";
    private static Process server;
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        // The script gets "0", "admin" and "secret" as arguments; stderr is inherited so the
        // script's errors appear in the test output, while stdout stays piped for reading the
        // port.
        server = new ProcessBuilder("/usr/bin/python3", "stubs/rtsp_server.py", "0", "admin", "secret")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // readLine blocks until the script prints its first line, so no test runs before the port
        // is known; a non-numeric line makes parseInt throw and fails the whole class.
        port = Integer.parseInt(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /**
     * Each setter is asserted to return 0, so a bad configuration fails here rather than inside
     * start; the port is passed separately from URL, which carries none.
     */
    private static RtspClient client(String password, int protocol) {
        RtspClient client = new RtspClient();
        assertEquals(0, client.setUrl(URL, port));
        assertEquals(0, client.setUserNamePassWord("admin", password));
        assertEquals(0, client.setCommunicationProtocol(protocol));
        return client;
    }

    /** Starts the client and tells whether ten frames reach its listener within 20 s. */
    private static boolean receivesFrames(RtspClient client) throws InterruptedException {
        // Any ten listener calls count, whatever their size, so this checks delivery, not content.
        CountDownLatch frames = new CountDownLatch(10);
        assertEquals(0, client.start(null, (samples, size) -> frames.countDown()));
        return frames.await(20, TimeUnit.SECONDS);
    }

    /** Tells whether a message that begins with the prefix is logged within 10 s. */
    private static boolean logged(String prefix) throws InterruptedException {
        // 100 polls spaced 100 ms apart give the 10 s bound; the match is on prefix only, so the
        // code that follows the prefix may vary.
        for (int i = 0; i < 100; i++) {
            if (ShadowLog.getLogsForTag("RtspClient").stream().anyMatch(item -> item.msg.startsWith(prefix))) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    public void settersReturnMinusOneOnBadValues() {
        RtspClient client = new RtspClient();
        assertEquals(-1, client.setUrl(null, 554));
        assertEquals(-1, client.setUrl("http://127.0.0.1/test", 554));
        assertEquals(0, client.setUrl(URL, 554));
        assertEquals(-1, client.setUserNamePassWord(null, "secret"));
        assertEquals(-1, client.setUserNamePassWord("admin", null));
        assertEquals(0, client.setUserNamePassWord("admin", ""));
        assertEquals(-1, client.setCommunicationProtocol(-1));
        assertEquals(-1, client.setCommunicationProtocol(2));
        assertEquals(0, client.setCommunicationProtocol(1));
        assertEquals(-1, client.setLogLevel(-1));
        assertEquals(-1, client.setLogLevel(6));
        assertEquals(0, client.setLogLevel(5));
    }

    @Test
    public void tcpSessionPlaysStopsAndStartsAgain() throws Exception {
        RtspClient client = client("secret", 0);
        // stop on a client that was never started still returns 0.
        assertEquals(0, client.stop());
        assertTrue(receivesFrames(client));
        assertTrue(logged("CFJ_OnResultCode: 0"));
        // A second start on a running client also returns 0; the following stop and start show
        // that a stopped session can be started again.
        assertEquals(0, client.start(null, null));
        assertEquals(0, client.stop());
        assertTrue(receivesFrames(client));
        assertEquals(0, client.stop());
    }

    @Test
    public void surfaceSessionDecodesFramesOnTheSurface() throws Exception {
        List<MediaFormat> formats = new CopyOnWriteArrayList<>();
        List<Surface> surfaces = new CopyOnWriteArrayList<>();
        List<byte[]> inputs = new CopyOnWriteArrayList<>();
        // Input and output buffers are 1 << 20 bytes; the callbacks record the configured format
        // and surface and copy each input's remaining bytes.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        formats.add(format);
                        surfaces.add(surface);
                    }

                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        byte[] input = new byte[in.remaining()];
                        in.get(input);
                        inputs.add(input);
                    }
                }));
        Surface surface = new Surface(new SurfaceTexture(0));
        RtspClient client = client("secret", 0);
        assertEquals(0, client.start(surface, null));
        // Waits at most 200 × 100 ms = 20 s, leaving early once 30 inputs have arrived.
        for (int i = 0; i < 200 && inputs.size() < 30; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, client.stop());

        // Exactly one configure call means the decoder is not rebuilt while a steady stream plays.
        assertEquals(1, formats.size());
        MediaFormat format = formats.get(0);
        assertEquals("video/avc", format.getString(MediaFormat.KEY_MIME));
        assertEquals(320, format.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(240, format.getInteger(MediaFormat.KEY_HEIGHT));
        assertSame(surface, surfaces.get(0));
        // ISO-8859-1 maps each byte to one char, so string matching here compares raw bytes;
        // array() needs the csd buffers to be array-backed.
        String sps = latin1(format.getByteBuffer("csd-0").array());
        String pps = latin1(format.getByteBuffer("csd-1").array());
        // Each must start with the four-byte start code, followed by one of three accepted first
        // bytes and at least one further byte.
        assertTrue(sps.matches("\\00\\00\\00\\01[\\x27\\x47\\x67][\\s\\S]+"));
        assertTrue(pps.matches("\\00\\00\\00\\01[\\x28\\x48\\x68][\\s\\S]+"));
        assertTrue(inputs.size() >= 30);
        // The key frames carry the stream's SPS and PPS in front of their IDR slices.
        assertTrue(inputs.stream().map(RtspClientTest::latin1)
                .anyMatch(frame -> frame.contains(sps) && frame.contains(pps) && frame.contains("\0\0\1\u0065")));
    }

    private static String latin1(byte[] bytes) {
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    @Test
    public void udpSessionPlays() throws Exception {
        RtspClient client = client("secret", 1);
        assertTrue(receivesFrames(client));
        assertEquals(0, client.stop());
    }

    @Test
    public void wrongPasswordGivesNoFramesAndNegativeResultCode() throws Exception {
        // Protocol 0 is the TCP session, as the test names show; only the password differs from
        // the passing setup.
        RtspClient client = client("wrong", 0);
        CountDownLatch frames = new CountDownLatch(1);
        assertEquals(0, client.start(null, (samples, size) -> frames.countDown()));
        assertTrue(logged("CFJ_OnResultCode: -"));
        // A latch of one means even a single frame fails the test; the check runs only after the
        // negative code is logged.
        assertFalse(frames.await(1, TimeUnit.SECONDS));
        assertEquals(0, client.stop());
    }

    @Test
    public void startWithoutUrlFails() {
        // start fails with -1 when setUrl was never called, even with a listener.
        assertEquals(-1, new RtspClient().start(null, (samples, size) -> { }));
    }
}
