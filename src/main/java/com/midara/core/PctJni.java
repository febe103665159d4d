/*
 * Java side of the native engine. Native methods carry calls into the loaded library, and static
 * methods forward events to the single ICallback set by setCallback(). init() must run first: it
 * creates the singleton and, when asked, initializes BikCore and loads the engine library. Until
 * then getInstance() throws. Events arriving with no ICallback registered are logged, and those
 * that return a value answer -1.
 */
package com.midara.core;

import android.annotation.SuppressLint;
import android.util.Log;

import com.bikcore.BikCore;
import com.midara.core.log.PctLogger;

import java.util.Map;

public class PctJni {
    private static PctJni sInstance;
    /**
     * Static so the static forwarders can reach it; each setCallback() call replaces it, so the
     * last registration wins.
     */
    private static ICallback sCallback;
    /**
     * Checked outside and again inside the class lock in loadLib(); once true, later load attempts
     * return at once.
     */
    private boolean haveLoadLib = false;
    private String libPath = "";

    public static PctJni getInstance() {
        if (PctJni.sInstance == null) {
            throw new RuntimeException("PctJni is not initialized!");
        }
        return PctJni.sInstance;
    }

    public static void setCallback(ICallback jniCallback) {
        PctJni.sCallback = jniCallback;
    }

    /**
     * Creates the instance only once; repeat calls keep the existing one.
     */
    private static void createInstance() {
        if (null != PctJni.sInstance) {
            return;
        }
        sInstance = new PctJni();
    }

    public native int initializeV2(String workPath, String logServer, String token, String appKey, String[] trackerDomains, String[] seederProxyDomains, String params);

    public native void updateConfig(String config);

    public native void updateLogServer(String logServer);

    public native void updateNetworkType(String networkType);

    public native int unInitialize();

    public native int queryConnectState();

    public native long doHttpRequest(String url, byte[] data, int size, String method, int rspType, int timeOutSec);

    public native String getVersion();

    public native int setTaskTimeout(long timeout);

    public native boolean isInLockPeriod();

    public native void sendLog(long id, String log);

    @SuppressLint("UnsafeDynamicallyLoadedCode")
    private void loadLib(String engineSoPath, final String defSoName) {
        if (this.haveLoadLib) {
            return;
        }
        synchronized (PctJni.class) {
            if (this.haveLoadLib) {
                return;
            }

            if (engineSoPath != null && engineSoPath.length() > 0) {
                try {
                    System.load(engineSoPath);
                    this.haveLoadLib = true;
                    this.libPath = engineSoPath;
                    PctLogger.info("Load so[" + defSoName + "] OK: " + this.libPath);
                    return;
                } catch (Exception | Error e) {
                    PctLogger.error(e, "load so error: " + engineSoPath);
                }
            }

            try {
                System.loadLibrary(defSoName);
            } catch (Exception ex) {
                PctLogger.error(ex, "load default so exception, try again! " + defSoName);
                System.loadLibrary(defSoName);
            } catch (Error e) {
                PctLogger.error(e, "load default so error, try again! " + defSoName);
                System.loadLibrary(defSoName);
            }

            this.haveLoadLib = true;
            // Records that the library came from the default search path rather than an explicit
            // file.
            this.libPath = "default";
            PctLogger.info("Load so[" + defSoName + "] OK:" + this.libPath);
        }
    }

    /**
     * namePct is the library path given to loadLib and nameBikCore goes to BikCore.init. Neither
     * may be null, since their lengths are logged first. When loadDependInApp is false, only the
     * instance is created and no library is loaded here.
     */
    public static synchronized void init(String namePct, String nameBikCore, boolean loadDependInApp) {
        PctLogger.info("PCT Engine name: " + namePct + ", size: " + namePct.length());
        PctLogger.info("Bikcore name: " + nameBikCore + ", size: " + nameBikCore.length());

        createInstance();
        if (PctJni.sInstance == null) {
            PctLogger.info("Pct Jni creating instance fails.");
            return;
        }
        if (loadDependInApp) {
            PctLogger.info("Pct Jni to load so...");
            Log.i("GibbsTest", "soPath = " + namePct);
            BikCore.init(nameBikCore);
            PctJni.sInstance.loadLib(namePct, "pctEngine");
        }
    }

    /**
     * Implemented by PctEngine; its methods mirror the static forwarders below.
     */
    public interface ICallback {
        void onTaskSLA(long taskId, float ppr, int requestRetrys, int responseRetryPs, int requestPs, int responsePs, int requestBytes, int responseBytes, int totalChannel, int reqChannel, int respChannel);

        int onTaskData(long taskId, int result, byte[] buf, int size, boolean end);

        void onMetric(String event, Map<String, String> map);
    }

    public static int onTaskData(long taskId, int result, byte[] data, int size, boolean end) {
        if (PctJni.sCallback != null) {
            return sCallback.onTaskData(taskId, result, data, size, end);
        }
        PctLogger.error("onTaskData:%s, callback is null!", taskId);
        // -1 means no receiver was registered, separate from the task-level codes an ICallback
        // returns.
        return -1;
    }

    public static int onMetric(String event, Map<String, String> map) {
        if (sCallback != null) {
            sCallback.onMetric(event, map);
            return 0;
        }
        PctLogger.error("onMetric: callback is null!");
        return -1;
    }

    /**
     * Only logs; PctEngine.isConnected() gets its state from queryConnectState() instead.
     */
    public static void onConnected() {
        PctLogger.info("pct connected!");
    }

    public static void onTaskSLA(long taskId,
                                  float ppr,
                                  int requestRetrys,
                                  int responseRetryPs,
                                  int requestPs,
                                  int responsePs,
                                  int requestBytes,
                                  int responseBytes,
                                  int totalChannel,
                                  int reqChannel,
                                  int respChannel) {
        PctLogger.info("PCT JNI onTaskMetric: %d, %f, %d, %d, %d, %d, %d, %d, %d, %d, %d!", taskId, ppr, requestRetrys, responseRetryPs, requestPs, responsePs, requestBytes, responseBytes, totalChannel, reqChannel, respChannel);
        if (sCallback != null) {
            sCallback.onTaskSLA(taskId, ppr, requestRetrys, responseRetryPs, requestPs, responsePs, requestBytes, responseBytes, totalChannel, reqChannel, respChannel);
        }
        else {
            PctLogger.error("onPPR:%d, callback is null!", taskId);
        }
    }
}
