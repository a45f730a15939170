/*
 * Decodes H.264 into a Surface with Android MediaCodec. Init builds a codec from a VideoConfig
 * that holds start-code-prefixed SPS and PPS plus the frame size, and rebuilds it only when the
 * config changes. It uses the first non-"OMX.google." decoder for video/avc, or the platform
 * default if there is none. Receive queues one sample into an input buffer and tries to dequeue
 * one output buffer, rendering it to the Surface. Release frees the codec, and until Init succeeds
 * Receive does nothing. The synchronized public methods guard the shared codec, its input-buffer
 * array and BufferInfo.
 */
package com.evveno.addition.rtspclient;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * H.264视频解码器
 * Android 5.0及以上通过getInputBuffer的方式访问输入缓冲区
 * Android 5.0以下通过ByteBuffer[]的方式访问输入缓冲区
 * 优先选用非OMX.google.的硬件解码器
 */
public class RtspVideoDecoder {
    private static String TAG = "RtspVideoDecoder";

    private static String mMime = "video/avc";

    //以下静态成员是为解码配置
    private static final int DEQUEUE_INPUT_TIMEOUT = 8*1000;
    /**
     * MediaCodec timeouts are in microseconds, so these mean 8 ms per input attempt and 30 ms per
     * output wait.
     */
    private static final int DEQUEUE_OUTPUT_TIMEOUT = 30*1000;

    //以下成员变量是为解码服务
    private Surface mSurface;
    private VideoConfig mVideoConfig;
    private MediaCodec mMediaCodec;
    private ByteBuffer[] mInputBuffers;
    /**
     * Created with each new codec and reused for every output dequeue.
     */
    MediaCodec.BufferInfo mBufferInfo;  //存储帧信息

    public static class VideoConfig {
        private final static byte[] mStartCode = new byte[] {0, 0, 0, 1};

        private byte[] mSps;
        private byte[] mPps;
        private int mSpsLen;
        private int mPpsLen;
        private int mWidth;
        private int mHeight;

        VideoConfig(final byte[] sps, final int sps_len,
                    final byte[] pps, final int pps_len,
                    final int w, final int h) {
            //在sps/pps前加上起始码
            if (sps != null && sps_len > 0) {
                // The arrays carry the 4-byte Annex B start code, while mSpsLen and mPpsLen keep
                // the raw lengths. For sps_len 10, mSps holds 14 bytes and mSpsLen is 10. A null
                // or empty input leaves the array null.
                mSps = new byte[4 + sps_len];
                System.arraycopy(mStartCode, 0, mSps, 0, 4);
                System.arraycopy(sps, 0, mSps, 4, sps_len);
            }

            if (pps != null && pps_len > 0) {
                mPps = new byte[4 + pps_len];
                System.arraycopy(mStartCode, 0, mPps, 0, 4);
                System.arraycopy(pps, 0, mPps, 4, pps_len);
            }

            mSpsLen = sps_len;
            mPpsLen = pps_len;
            mWidth = w;
            mHeight = h;
        }

        boolean IsEqual(final VideoConfig config) {
            // Lengths and size are compared first as cheap early exits; Arrays.equals treats two
            // null arrays as equal.
            if (mSpsLen != config.mSpsLen || mPpsLen != config.mPpsLen) {
                return false;
            }

            if (mWidth != config.mWidth || mHeight != config.mHeight) {
                return false;
            }

            if (Arrays.equals(mSps, config.mSps) == false || Arrays.equals(mPps, config.mPps) == false) {
                return false;
            }

            return true;
        }
    }

    RtspVideoDecoder(Surface surface) {
        mSurface = surface;
    }

    public synchronized void Init(final VideoConfig config) {
        //仅在配置变化时重建解码器
        if (mMediaCodec != null && mVideoConfig != null && (mVideoConfig.IsEqual(config) == false)) {
            Log.i(TAG, "Init: delete old codec and will recreate it");
            DeleteDecoder(mMediaCodec);
            mMediaCodec = null;
        }

        if (mMediaCodec == null) {
            mMediaCodec = CreateDecoder(ChooseHwDecoder(mMime), config, mSurface);
            mVideoConfig = config;
        }
    }

    public synchronized void Receive(final byte[] samples, final int size,
                                     final boolean key, final long pts) {
        // With no codec yet the sample is dropped. Otherwise each call queues one input and makes
        // a single output dequeue attempt.
        if (mMediaCodec != null) {
            QueueInput(mMediaCodec, samples, size, key, pts);
            DequeueOutput(mMediaCodec, mBufferInfo);
        }
    }

    public synchronized void Release() {
        DeleteDecoder(mMediaCodec);
        mMediaCodec = null;
    }

    private String ChooseHwDecoder(String mime) {
        String codecName = null;
        boolean findDecoder = false;

        // Walks codecs in list order and returns the first decoder for the mime whose name lacks
        // "OMX.google.". If none matches, or every match has that prefix, it returns null.
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            if (codecInfo.isEncoder()) {
                continue;
            }

            String[] types = codecInfo.getSupportedTypes();
            for (String type : types) {
                if (type.equals(mime)) {
                    if (codecInfo.getName().contains("OMX.google.") == false) {
                        codecName = codecInfo.getName();
                        findDecoder = true;
                    }
                }
            }

            if (findDecoder) {
                return codecName;
            }
        }

        return codecName;
    }

    private void QueueInput(MediaCodec mediaCodec, final byte[] samples, final int size,
                            final boolean key, final long pts) {
        int index;
        int queue_size = 0;
        int queue_flags = 0;
        int try_again = 0;

        //先申请输入buffer，超时则重试
        do {
            // The loop makes up to 4 attempts, which is about 32 ms in total.
            index = mediaCodec.dequeueInputBuffer(DEQUEUE_INPUT_TIMEOUT);
        } while (index == MediaCodec.INFO_TRY_AGAIN_LATER && try_again++ < 3);

        if (index >= 0) {
            ByteBuffer buffer = null;

            // A null or empty sample is queued as a zero-length end-of-stream buffer instead of
            // frame data.
            if (samples != null && size > 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    buffer = mediaCodec.getInputBuffer(index);
                     // BUFFER_FLAG_KEY_FRAME exists from API 21, so older releases queue key
                     // frames without it and read from the array cached in CreateDecoder.
                     queue_flags |= key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                } else {
                    buffer = mInputBuffers[index];
                }

                buffer.put(samples, 0, size);
                queue_size = size;
            } else {
                queue_flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
            }

            mediaCodec.queueInputBuffer(index, 0, queue_size, pts / 10, queue_flags);
        } else {
            Log.e(TAG, "QueueInput: dequeue input buffer failed " + index);
        }
    }

    private void DequeueOutput(MediaCodec mediaCodec, MediaCodec.BufferInfo bufferInfo) {
        // INFO_ status codes are only logged. A non-negative index is a decoded frame, and
        // releasing it with true renders it to the Surface.
        int index = mediaCodec.dequeueOutputBuffer(bufferInfo, DEQUEUE_OUTPUT_TIMEOUT);

        if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            Log.w(TAG, "DequeueOutput: INFO_OUTPUT_BUFFERS_CHANGED");
        } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            Log.w(TAG, "DequeueOutput: INFO_OUTPUT_FORMAT_CHANGED");
        } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
            Log.i(TAG, "DequeueOutput: INFO_TRY_AGAIN_LATER");
        } else if (index >= 0) {
            mediaCodec.releaseOutputBuffer(index, true);
        } else {
            Log.e(TAG, "DequeueOutput: dequeue output buffer failed " + index);
        }
    }

    private MediaCodec CreateDecoder(String name, VideoConfig config, Surface surface) {
        MediaFormat format = MediaFormat.createVideoFormat(mMime, config.mWidth, config.mHeight);

        //csd-0为sps，csd-1为pps
        if (config.mSps != null && config.mSpsLen > 0) {
            format.setByteBuffer("csd-0", ByteBuffer.wrap(config.mSps));
        }

        if (config.mPps != null && config.mPpsLen > 0) {
            format.setByteBuffer("csd-1", ByteBuffer.wrap(config.mPps));
        }

        Log.i(TAG, String.format("CreateDecoder: size %dx%d, sps %d, pps %d",
                config.mWidth, config.mHeight, config.mSpsLen, config.mPpsLen));

        MediaCodec mediaCodec = null;
        try {
            // A null name from ChooseHwDecoder falls back to the platform's default decoder for
            // the mime.
            if (name != null) {
                mediaCodec = MediaCodec.createByCodecName(name);
            } else {
                mediaCodec = MediaCodec.createDecoderByType(mMime);
            }
            mediaCodec.configure(format, surface, null, 0);
            mediaCodec.start();
        } catch (Exception e) {
            Log.e(TAG, "CreateDecoder: failed with " + e.toString());
            // Any failure in create, configure or start releases a partly built codec and returns
            // null, which Init stores as no codec.
            if (mediaCodec != null) {
                mediaCodec.release();
            }
            return null;
        }

        // Before API 21, input buffers can only be reached through this array, so it must be
        // refreshed for every new codec.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mInputBuffers = mediaCodec.getInputBuffers();
        }

        mBufferInfo = new MediaCodec.BufferInfo();
        return mediaCodec;
    }

    private void DeleteDecoder(MediaCodec mediaCodec) {
        if (mediaCodec != null) {
            try {
                // Exceptions from flush and stop are logged and not rethrown; release still runs.
                mediaCodec.flush();
                mediaCodec.stop();
            } catch (Exception e) {
                Log.e(TAG, "DeleteDecoder: failed with " + e.toString());
            }
            mediaCodec.release();

        }
    }
}
