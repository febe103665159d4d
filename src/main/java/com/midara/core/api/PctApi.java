/*
 * Exposes the static entry points of the PCT channel: loading the native library, one-time
 * initialization, runtime updates and HTTP requests. initialize copies a PctParams into an engine
 * parameter map and a PctStrategy, hands them to PctEngine.init, and only then marks the API
 * initialized. httpRequest wraps each request in a PctTask, checks connection and lock state, and
 * passes the task to the engine. Results come back to the caller through the task's onData and the
 * ITaskCallBack it was given.
 */
package com.midara.core.api;

import android.util.Log;

import com.network.rdns.RdnsApi;
import com.midara.core.PctEngine;
import com.midara.core.PctJni;
import com.midara.core.PctStrategy;
import com.midara.core.log.PctLogger;

import java.util.HashMap;
import java.util.Map;

public class PctApi {

    /**
     * Keys of the string map handed to the engine as engineParams; initialize fills them from
     * PctParams.
     */
    private static final String HARDWARE_TYPE_KEY       = "HARDWARE_TYPE";
    private static final String APP_CHANNEL_KEY         = "APP_CHANNEL";
    private static final String RDNS_SEED_PATH_KEY      = "RDNS_SEEDER_PATH";
    private static final String RDNS_BOOT_DOMAINS_KEY   = "RDNS_BOOT_DOMAINS";
    private static final String VNO_ID_KEY              = "VNO_ID";
    private static final String R_HASH_KEY              = "r_hash";
    private static final String TASK_TM_LOCK_SEC_KEY    = "TASK_TM_LOCK_SEC";

    /**
     * Selects how PctTask delivers data: ALL_END buffers every chunk and calls back once at end,
     * while PIECE calls back for each chunk; idx is the value getIdx exposes.
     */
    public enum RspType {
        ALL_END(0, "所有结束再推送"),
        PIECE(2, "及时分片推送");

//        0 ：所有结束再推送  2：及时分片推送
        private final int idx;
        private final String msg;

        public int getIdx() {
            return idx;
        }

        RspType(int idx, String msg) {
            this.idx = idx;
            this.msg = msg;
        }
    }

    /**
     * The v string is what the engine receives, both as HARDWARE_TYPE at initialize and through
     * updateNetworkType.
     */
    public enum NetworkType {
        NONE("none", "不指定"),
        MOBILE_NET("mobile", "移动网络"),
        NON_MOBILE_NET("stb", "非移动网络");

        private final String v;

        private final String msg;

        NetworkType(String v, String msg) {
            this.v = v;
            this.msg = msg;
        }
    }

    public interface ISlaCallBack {
        void saveSLA(Map<String, Object> slas);
    }

    /**
     * 指标回调接口
     */
    public interface IMetricCallBack {
        /**
         * 指标回调接口
         * @param type 指标类型
         * @param data 指标数据
         */
        void onMetric(String type, Map<String, Object> data);
    }

    public interface ITaskCallBack {
        void onData(long taskId, PctResponse response, boolean end);
    }

    /**
     * Set only after PctEngine.init returns and never cleared; it blocks a second initialize and
     * gates updateNetworkType.
     */
    private static volatile boolean isInitialize = false;

    /**
     * Returned by httpRequest when the channel is not connected, and also when the engine refuses
     * to start the task.
     */
    public static final int PCT_UNCONNECTED = -1;

    public static final int PCT_LOCK_PERIOD = -2;

    public static synchronized void loadSo(final String soPath, final String bikCorePath) {
        PctJni.init(soPath, bikCorePath, true);
    }

    public static boolean isIsInitialize() {
        return isInitialize;
    }

    /**
     * Returns without effect, logging an error, if RDNS was initialized first or PCT already was.
     * networkType, trackerDomains and seederProxyDomains are dereferenced directly, so they must
     * be set on params beforehand; for example trackerDomains "a.com,b.com" becomes the array
     * [a.com, b.com].
     */
    public static void initialize(PctParams params) {
        if (RdnsApi.isIsInitialize()) {
            PctLogger.error("You have already initialized RDNS. If you want to use PCT, " +
                    "please initialize RDNS separately!!!");
            return;
        }
        if (isInitialize) {
            PctLogger.error("PCT api already initialize");
            return;
        }
        HashMap<String, String> engineParams = new HashMap<>();
        engineParams.put(HARDWARE_TYPE_KEY, params.networkType.v);
        engineParams.put(APP_CHANNEL_KEY, params.appChannel);
        engineParams.put(RDNS_SEED_PATH_KEY, params.seedPath);
        engineParams.put(RDNS_BOOT_DOMAINS_KEY, params.bootDomains);
        engineParams.put(VNO_ID_KEY, params.vnoId);
        // An unset taskTimeoutLockSec is sent as the string "0".
        engineParams.put(TASK_TM_LOCK_SEC_KEY, String.valueOf(params.taskTimeoutLockSec));
        // r_hash is only sent when resHash is non-null and non-empty.
        if (params.resHash != null && !params.resHash.equals("")) {
            engineParams.put(R_HASH_KEY, params.resHash);
        }
        // Log level and task metric saving are fixed here rather than taken from params; a null
        // logServer is passed on as an empty string.
        PctStrategy strategy = new PctStrategy()
                .workPath(params.workPath)
                .token(params.appChannel)
                .trackerDomains(params.trackerDomains.split(","))
                .seederProxyDomains(params.seederProxyDomains.split(","))
                .engineParams(engineParams)
                .logLevel(Log.INFO)
                .saveTaskMetric(true)
                .callback(params.metricCallBack)
                .slaCallback(params.slaCallBack)
                .appKey(params.key)
                .token(params.token)
                .logServer(params.logServer == null ? "" : params.logServer);

        PctEngine.init(strategy);

        isInitialize = true;
    }

    /**
     * Before initialize the update is silently dropped.
     */
    public static void updateNetworkType(NetworkType networkType) {
        if (!isIsInitialize()) {
            return;
        }
        PctJni.getInstance().updateNetworkType(networkType.v);
    }

    /**
     * Null is normalized to an empty string before reaching the native layer; no initialization
     * check is made here.
     */
    public static void updateLogServer(String logServer) {
        if (logServer == null) {
            logServer = "";
        }
        PctJni.getInstance().updateLogServer(logServer);
    }

    /**
     * Null is likewise sent as an empty string.
     */
    public static void updateConfig(String json) {
        if (json == null) {
            json = "";
        }
        PctJni.getInstance().updateConfig(json);
    }

    /**
     * 发送一个http请求到服务端，等待所有数据接收完成再回调taskCallBack，超时时间15秒
     *
     * @param request      待发送的Http请求
     * @param taskCallBack 数据到达时的回调
     * @return taskId 任务Id, return < 0, 表示没有请求成功
     */
    public static long httpRequest(PctRequest request, ITaskCallBack taskCallBack) {
        return httpRequest(request, RspType.ALL_END, 15, taskCallBack);
    }

    /**
     * 发送一个http请求到服务端
     *
     * @param request      待发送的Http请求
     * @param rspType      数据回调类型,
     *                     等待所有数据接收完成再推送taskCallBack；或及时分片推送taskCallBack
     * @param timeOutSec   超时时间
     * @param taskCallBack 数据到达时的回调taskCallBack
     * @return taskId 任务Id, return < 0, 表示没有请求成功：-1 通道未连接或任务启动失败，-2 通道锁定
     */
    public static long httpRequest(PctRequest request, RspType rspType, int timeOutSec, ITaskCallBack taskCallBack) {
        // The task is built before the checks so that a refused request can still report a
        // pct_failed_task metric carrying its webId.
        PctTask task = new PctTask(request, rspType, timeOutSec, taskCallBack);
        // Connection is checked before lock state, so a disconnected channel returns -1 even
        // during a lock period.
        if (!PctEngine.getInstance().isConnected()) {
            task.reportFailedTask(PctResponse.PctRspCode.UN_CONNECTED.getCode());
            PctLogger.warn("PCT is not connected, please try later");
            return PCT_UNCONNECTED;
        }

        if (PctJni.getInstance().isInLockPeriod()) {
            task.reportFailedTask(PctResponse.PctRspCode.LOCK_PERIOD.getCode());
            PctLogger.warn("PCT is in lock period, please try later");
            return PCT_LOCK_PERIOD;
        }

        // A start failure is logged but reports no failed-task metric, and returns the same -1 as
        // an unconnected channel.
        boolean res = PctEngine.getInstance().startTask(task);
        if (!res) {
            PctLogger.warn("PCT failed to start task, please try later");
        }
        return res ? task.getTaskId() : PCT_UNCONNECTED;
    }
}
