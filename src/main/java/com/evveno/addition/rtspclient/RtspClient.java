/*
 * Wraps a native RTSP client. The setters validate connection settings and store them in fields,
 * and start() pushes them into the native layer in a fixed order before opening the session.
 * Stream data arrives through the private CFJ_ methods. These pass SPS/PPS info and video samples
 * to an optional RtspVideoDecoder that renders to a Surface, and raw samples to an optional
 * listener. mIsStart keeps start() and stop() from running twice, and every public method is
 * synchronized on the instance.
 */
package com.evveno.addition.rtspclient;

import android.util.Log;
import android.view.Surface;

public class RtspClient {
    private static String TAG = "RtspClient";

    static {
        // The native library must be loaded before nativeClassInit can be bound and called, so the
        // order of these two lines matters.
        System.loadLibrary("RtspClientJni");
        nativeClassInit();
    }

    //调接口设置下面的成员变量
    private String mUrl = null;
    private String mUrlUsername = "admin";
    private String mUrlPassword = "admin";
    private int mUrlPort = 12345;
    private int mUrlProtocol = 0; //取值0或1
    private int mLogLevel = 0; //取值0~5

    //调接口设置下面的成员变量
    private RtspClientListener mListener = null;
    private RtspVideoDecoder mVdec = null;

    private boolean mIsStart = false; //标记会话已启动，避免start重复执行
    private static native void nativeClassInit();
    private long native_rtsp_client_context = 0L;//保存native层上下文指针
    private native long nativeInit();
    private native long nativeRelease();
	private native long nativeSetUrl(String url, int port);
    private native long nativeSetUserNamePassWord(String username, String passwd);
    private native long nativeSetCommunicationProtocol(int protocol);
    private native long nativeSetLogLevel(int level);
    private native long nativeStart();
    private native long nativeStop();

    /**
     * Setters only record values, which reach the native layer at the next start(). A change made
     * while a session runs has no effect until stop() and start(). Each setter returns 0 when it
     * accepts the value and -1 when it rejects it.
     */
    public synchronized long setLogLevel(int level) {
        Log.i(TAG, "setLogLevel: level is " + level);

        if (level >= 0 && level <= 5) {
            mLogLevel = level;
            return 0;
        } else {
            Log.e(TAG, "setLogLevel: invalid parameter");
            return -1;
        }
    }

    public synchronized long setUrl(String url, int port) {
        Log.i(TAG, "setUrl: url is " + url + ", port is " + port);

        if (url == null || !url.contains("rtsp://")) {
            Log.e(TAG, "setUrl: invalid parameter");
            return -1;
        }
        mUrl = url;
        mUrlPort = port;
        return 0;
    }

    public synchronized long setUserNamePassWord(String username, String password) {
        Log.i(TAG, "setUserNamePassWord: username is " + username);

        if (username == null || password == null) {
            Log.e(TAG, "setUserNamePassWord: invalid parameter");
            return -1;
        }
        mUrlUsername = username;
        mUrlPassword = password;
        return 0;
    }

    public synchronized long setCommunicationProtocol(int protocol) {
        Log.i(TAG, "setCommunicationProtocol: protocol is " + protocol);

        if (protocol >= 0 && protocol <=1) {
            mUrlProtocol = protocol;
            return 0;
        } else {
            Log.e(TAG, "setCommunicationProtocol: invalid parameter");
            return -1;
        }
    }

    public synchronized long start(Surface surface, RtspClientListener listener) {
        Log.i(TAG, "start: surface is " + surface + ", listener is " + listener);

        // A second start while running returns 0 without applying new settings, surface or
        // listener.
        if (mIsStart) {
            return 0;
        }

        //创建视频解码器
        if (surface != null) {
            // Without a surface no decoder is made, so video samples go only to the listener.
            mVdec = new RtspVideoDecoder(surface);
        }

        //初始化native层
        if (nativeInit() != 0) {
            Log.e(TAG, "start: native init failed");
            return -1;
        }

        //配置native层的日志等级
        if (nativeSetLogLevel(mLogLevel) != 0) {
            Log.e(TAG, "start: native set log level failed");
            // If this or any later native step fails, the native context just created is released
            // before returning -1. mIsStart stays false, so start can be tried again.
            nativeRelease();
            return -1;
        }

        //配置URL、端口号
        if (nativeSetUrl(mUrl, mUrlPort) != 0) {
            Log.e(TAG, "start: native set url failed");
            nativeRelease();
            return -1;
        }


        //配置用户名、密码
        if (nativeSetUserNamePassWord(mUrlUsername, mUrlPassword) != 0) {
            Log.e(TAG, "start: native set username password failed");
            nativeRelease();
            return -1;
        }

        //配置协议
        if (nativeSetCommunicationProtocol(mUrlProtocol) != 0) {
            Log.e(TAG, "start: native set communication protocol failed");
            nativeRelease();
            return -1;
        }

        //启动RTSP会话
        if (nativeStart() != 0) {
            Log.e(TAG, "start: native start failed");
            nativeRelease();
            return -1;
        }

        // The listener and the started flag are set only after every native step has returned 0.
        mListener = listener;
        mIsStart = true;
        return 0;
    }

    public synchronized long stop() {
        if (mIsStart == false) {
            return 0;
        }

        // The native session is stopped before its context is released, then the codec is freed;
        // the mVdec object itself is kept.
        nativeStop();
        nativeRelease();

        if (mVdec != null) {
            mVdec.Release();
        }

        mIsStart = false;
        return 0;
    }

    private void CFJ_OnVideoData(final byte samples[], final int size, final boolean key, final long pts) {
        // The decoder gets each sample before the listener does, and it ignores samples until
        // video info has created a codec.
        if (mVdec != null) {
            mVdec.Receive(samples, size, key, pts);
        }

        if (mListener != null) {
            mListener.OnVideoData(samples, size);
        }
    }

    private void CFJ_OnAudioData(final byte samples[], final int size, final long pts) {

    }

    private void CFJ_OnVideoInfo(final byte[] sps, final int sps_len,
                                 final byte[] pps, final int pps_len,
                                 final int w, final int h) {
        if (mVdec != null) {
            // Init rebuilds the codec only when this SPS/PPS and size differ from the last config,
            // so repeated identical info keeps the running codec.
            RtspVideoDecoder.VideoConfig config = new RtspVideoDecoder.VideoConfig(sps, sps_len, pps, pps_len, w, h);
            mVdec.Init(config);
        }
    }

    private void CFJ_OnAudioInfo(final int sample, final int channel, final int format) {

    }

    private void CFJ_OnResultCode(final long result) {
		Log.i(TAG, "CFJ_OnResultCode: " + result);
    }

    public interface RtspClientListener {
        void OnVideoData(final byte samples[], final int size);
    }
}
