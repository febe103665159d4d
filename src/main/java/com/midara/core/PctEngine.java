/*
 * Wraps the native engine in a process-wide singleton. init() validates a PctStrategy, builds the
 * instance, registers its callback with PctJni and runs native initialization on a separate
 * "pct-init" thread. PctJni.init() must already have created the PctJni instance, because
 * PctJni.getInstance() throws otherwise. startTask() hands a Task's request to the native side and
 * files the task in a concurrent map under the returned id. Native callbacks forwarded through
 * PctJni look the task up by that id, feed it data and SLA figures, and drop it when the last
 * chunk arrives. unInit() shuts the native side down and clears the singleton so a later init()
 * starts fresh.
 */
package com.midara.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.midara.core.log.PctLogger;
import com.midara.core.task.Task;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PctEngine {
    /**
     * Written under the class lock in init() and unInit(), but getInstance() reads it without
     * locking.
     */
    private static PctEngine sInstance = null;
    private final PctJni mPctJni;
    private PctStrategy mStrategy;
    /**
     * Latches to true once the native side reports connected, and nothing in this class resets it.
     */
    private boolean mConnected = false;
    /**
     * Concurrent because startTask() inserts from caller threads while native callbacks read and
     * remove entries on their own threads.
     */
    private final Map<Long, Task> mTaskMap = new ConcurrentHashMap<>();
    private HandlerThread mThread = null;
    /**
     * Assigned in onLooperPrepared on the handler thread, so it can still be null right after
     * initEngine() returns.
     */
    private Handler mHandler = null;
    /**
     * Full native version string; mPctVerOnly holds the part before the first comma. Both stay
     * empty until getPctVersion() first runs.
     */
    private String mPctVersion = "";
    private String mPctVerOnly = "";

    /**
     * Validation and log-level setup run on every call, but only a call with no current instance
     * builds one; later calls keep the first strategy. The method returns before initEngine()
     * finishes, since that runs on the pct-init thread.
     */
    public static synchronized void init(final PctStrategy strategy) {
        PctLogger.info("PctEngine::init() enter");
        PctEngine.checkStrategy(strategy);
        PctLogger.setLogLevel(strategy.getLogLevel());
        if (null == PctEngine.sInstance) {
            final PctEngine engine = new PctEngine(strategy, PctJni.getInstance());
            PctEngine.sInstance = engine;
            // Registered before native init starts; without it, PctJni's static forwarders log an
            // error and return -1.
            PctJni.setCallback(engine.mPctJniCallback);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    engine.initEngine();
                }
            }, "pct-init").start();
        } else {
            PctLogger.info("Already initialized PCT Engine instance");
        }
        PctLogger.info("PctEngine::init() exit");
    }

    /**
     * Throws if init() was never called. Afterwards init() builds a new instance.
     */
    public static synchronized void unInit() {
        // Shuts the native engine down and stops the handler thread before dropping the singleton;
        // tasks still in mTaskMap go with the old instance.
        getInstance().unInitEngine();
        PctEngine.sInstance = null;
    }

    public static PctEngine getInstance() {
        if (PctEngine.sInstance == null) {
            throw new RuntimeException("PctEngine is not initialized!");
        }
        return PctEngine.sInstance;
    }

    private PctEngine(PctStrategy strategy, PctJni pctJni) {
        this.mStrategy = strategy;
        this.mPctJni = pctJni;
    }

    /**
     * getCallback() cannot return null because PctStrategy falls back to a logging default, so the
     * callback check only matters if that getter changes.
     */
    private static void checkStrategy(PctStrategy strategy) {
        if (strategy == null) {
            throw new IllegalArgumentException("pct-core: the strategy is null!");
        }
        if (TextUtils.isEmpty(strategy.getWorkPath())) {
            throw new IllegalArgumentException("pct-core: the work path is null!");
        }
        if (strategy.getCallback() == null) {
            throw new IllegalArgumentException("pct-core: the callback is null!");
        }
    }

    /**
     * Flattens the engine params into a query-like string, so {a=1, b=2} becomes "a=1&b=2", in
     * HashMap iteration order. It passes that string and the strategy fields to initializeV2,
     * caches the version, then starts the handler thread once. A nonzero native result is only
     * logged, and the remaining steps still run.
     */
    private synchronized void initEngine() {
        PctLogger.info("init engine: enter...");
        final StringBuilder paramsBuilder = new StringBuilder();
        final Map<String, String> paramsMap = mStrategy.getEngineParams();
        for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
            paramsBuilder.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
        }
        // drop the trailing '&'
        if (paramsBuilder.length() > 0) {
            paramsBuilder.deleteCharAt(paramsBuilder.length() - 1);
        }
        PctLogger.debug("engine parameters: " + paramsBuilder.toString());
        int ret = mPctJni.initializeV2(this.mStrategy.getWorkPath(),
                this.mStrategy.getLogServer(),
                this.mStrategy.getToken(),
                this.mStrategy.getAppKey(),
                this.mStrategy.getTrackerDomains(),
                this.mStrategy.getSeederProxyDomains(),
                paramsBuilder.toString());
        if (ret != 0) {
            PctLogger.error("Failed to init engine: " + ret);
        }
        getPctVersion();
        PctLogger.info("engine initialize ret: %d, version: %s;%s", ret, this.mPctVersion, this.mPctVerOnly);
        // Guards against starting a second handler thread if this runs again on the same instance.
        if (this.mThread != null) {
            PctLogger.info("init engine: already started statistic thread.");
            return;
        }

        this.mThread = new HandlerThread("pct-engine-thread") {
            @Override
            protected void onLooperPrepared() {
                PctLogger.info("init engine: onLooperPrepared");
                Looper tmpLooper = null;
                try {
                    tmpLooper = PctEngine.this.mThread.getLooper();
                    PctEngine.this.mHandler = new Handler(tmpLooper);
                } catch (Exception e) {
                    // Logs 0/1 flags showing whether the looper and the handler were obtained
                    // before the failure.
                    int looper = tmpLooper == null ? 0 : 1;
                    int handler = PctEngine.this.mHandler == null ? 0 : 1;
                    PctLogger.error("pct-core, init engine: onLooperPrepared error: " + looper + ", " + handler);
                }
            }
        };
        PctLogger.info("init engine: start thread...");
        this.mThread.start();
        PctLogger.info("init engine: exit");
    }

    private void unInitEngine() {
        PctLogger.info("unInitEngine......");
        this.mPctJni.unInitialize();
        if (this.mThread != null) {
            this.mThread.quitSafely();
        }
    }

    public PctStrategy getStrategy() {
        return this.mStrategy;
    }

    /**
     * Returns false if building the request body throws or the native side returns an id of zero
     * or less. Only on success is the id set on the task and the task registered, so later
     * callbacks can be routed to it. Example: native returns 42, so setTaskId(42) is called and
     * the map gains 42 → task.
     */
    public boolean startTask(Task task) {
        byte[] bytes = null;
        try {
            bytes = task.requestData();
        } catch (Exception e) {
            return false;
        }
        long taskId = this.mPctJni.doHttpRequest(task.getPctUrl(),
                bytes,
                bytes.length,
                task.getMethod(),
                task.getRspType(),
                task.getTimeOutSec());
        if (taskId <= 0) {
            PctLogger.error("engine return invalid task id for [%s]: id[%s]", task.getPctUrl(), taskId);
            return false;
        }
        task.setTaskId(taskId);
        this.mTaskMap.put(taskId, task);
        return true;
    }

    /**
     * Receives native events that PctJni's static forwarders pass on; these run on whatever thread
     * calls them.
     */
    private final PctJni.ICallback mPctJniCallback = new PctJni.ICallback() {

        @Override
        public void onMetric(String eventName, Map<String, String> metrics) {
            // Copied into a Map<String, Object> because the app-facing metric callback takes
            // Object values.
            final Map<String, Object> map = new HashMap<>();
            map.putAll(metrics);
            PctEngine.this.mStrategy.getCallback().onMetric(eventName, map);
        }

        @Override
        public int onTaskData(long taskId, int result, byte[] data, int size, boolean end) {
            Task task = mTaskMap.get(taskId);
            if (task != null) {
                int res = task.onData(result, data, size, end);
                // The final chunk ends the task. It is removed so later callbacks for the id take
                // the invalid-task branch, and its SLA map goes to the strategy's SLA callback,
                // which is a logging default if none was set.
                if (end) {
                    mTaskMap.remove(taskId);
                    PctEngine.this.mStrategy.getSlaCallback().saveSLA(task.slaMap());
                }
                return res;
            }
            else {
                PctLogger.error("task[%d] get task data, but invalid task or failed", taskId);
                // An unknown id or a finished id returns ERROR_INVALID_TASK (-10) to the native side.
                return Task.ERROR_INVALID_TASK;
            }
        }

        @Override
        public void onTaskSLA(long taskId, float ppr, int requestRetrys, int responseRetryPs, int requestPs, int responsePs, int requestBytes, int responseBytes, int totalChannel, int reqChannel, int respChannel) {
            PctLogger.info("PctEngine onTaskStat: %d, %f, %d, %d, %d, %d, %d, %d, %d, %d, %d!", taskId, ppr, requestRetrys, responseRetryPs, requestPs, responsePs, requestBytes, responseBytes, totalChannel, reqChannel, respChannel);
            // Unknown or finished ids are only logged; this callback returns nothing to the native
            // side.
            Task task = mTaskMap.get(taskId);
            if (task != null) {
                task.onTaskSLA(ppr, requestRetrys, responseRetryPs, requestPs, responsePs, requestBytes, responseBytes, totalChannel, reqChannel, respChannel);
            }
            else {
                PctLogger.error("onPPR: task[%d] get task data, but invalid task", taskId);
                return;
            }
        }
    };

    /**
     * Queries the native state only until it first reads 1; after that the cached true is returned
     * without a native call.
     */
    public synchronized boolean isConnected() {
        if (!mConnected) {
            mConnected = this.mPctJni.queryConnectState() == 1;
        }
        return mConnected;
    }

    /**
     * Forwards per-task metrics under the fixed event name pct_app_task_detail unless the strategy
     * turned saveTaskMetric off.
     */
    public void onTaskMetric(Map<String, Object> map) {
        if (this.mStrategy.isSaveTaskMetric()) {
            this.mStrategy.getCallback().onMetric("pct_app_task_detail", map);
        }
    }


    /**
     * Double-checked lazy load under the class lock. The first call fetches the native version and
     * splits it at the first comma, so "1.2.3,abc" gives mPctVerOnly "1.2.3"; without a comma both
     * fields are equal. An empty native value makes the next call fetch again.
     */
    public String getPctVersion() {
        if (TextUtils.isEmpty(mPctVersion)) {
            synchronized (PctEngine.class) {
                if (TextUtils.isEmpty(mPctVersion)) {
                    mPctVersion = this.mPctJni.getVersion();
                    final int index = mPctVersion.indexOf(',');
                    if (index >= 0) {
                        mPctVerOnly = mPctVersion.substring(0, index);
                    } else {
                        mPctVerOnly = mPctVersion;
                    }
                }
            }
        }
        return mPctVersion;
    }

    /**
     * Empty until getPctVersion() has run, which initEngine() does during initialization.
     */
    public String getPctShortVersion() {
        return mPctVerOnly;
    }

}
