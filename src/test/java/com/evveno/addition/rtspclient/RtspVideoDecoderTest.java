/*
 * Checks RtspVideoDecoder against a ShadowMediaCodec decoder that counts configure calls and input
 * buffers. Receive before Init is dropped, Init configures the codec, an Init with equal contents
 * leaves it alone, and a change in size or SPS bytes configures it again.
 */
package com.evveno.addition.rtspclient;

import static org.junit.Assert.assertEquals;

import android.graphics.SurfaceTexture;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class RtspVideoDecoderTest {
    private static final byte[] SPS = {0x67, 0x42, (byte) 0xc0, 0x15};
    private static final byte[] PPS = {0x68, (byte) 0xcb, (byte) 0x8c, (byte) 0xb2};
    private static final byte[] FRAME = {0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84};

    /**
     * Both are filled by the codec callbacks and are instance fields, so each test run starts from
     * empty counts.
     */
    private final List<MediaFormat> configured = new ArrayList<>();
    private int inputs;

    private static RtspVideoDecoder.VideoConfig config(byte[] sps, int width, int height) {
        // Only the SPS and size vary; the PPS is fixed, and the lengths always equal the array
        // lengths.
        return new RtspVideoDecoder.VideoConfig(sps, sps.length, PPS, PPS.length, width, height);
    }

    @Test
    public void receiveNeedsInitAndInitRebuildsOnlyOnAChangedConfig() {
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        configured.add(format);
                    }

                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        inputs++;
                    }
                }));
        RtspVideoDecoder decoder = new RtspVideoDecoder(new Surface(new SurfaceTexture(0)));

        // Without Init nothing reaches the codec, so inputs stays 0.
        decoder.Receive(FRAME, FRAME.length, true, 0);
        assertEquals(0, inputs);
        decoder.Init(config(SPS, 320, 240));
        decoder.Receive(FRAME, FRAME.length, true, 0);
        assertEquals(1, inputs);

        // A clone is a different array with the same bytes, so no reconfigure here shows that
        // configs are compared by content, not identity.
        decoder.Init(config(SPS.clone(), 320, 240));
        assertEquals(1, configured.size());
        decoder.Init(config(SPS, 640, 480));
        assertEquals(2, configured.size());
        assertEquals(640, configured.get(1).getInteger(MediaFormat.KEY_WIDTH));
        // Same size but a different SPS still triggers a third configure.
        decoder.Init(config(new byte[] {0x67, 0x4d, 0x40, 0x1e}, 640, 480));
        assertEquals(3, configured.size());
        decoder.Release();
    }
}
