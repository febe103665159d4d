/*
 * Chainable configuration handed to PctEngine.init(): each setter stores a value and returns this.
 * PctEngine keeps this same instance, so later reads such as isSaveTaskMetric() see changes made
 * after init(). Metric and SLA callbacks fall back to logging defaults when unset, so
 * getCallback() and getSlaCallback() never return null.
 */
package com.midara.core;

import android.util.Log;

import com.midara.core.api.PctApi;
import com.midara.core.log.PctLogger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class PctStrategy {
    private String workPath;
    private String logServer;
    private String appKey;
    private String token;
    private String[] trackerDomains;
    private String[] seederProxyDomains;
    private Map<String, String> pctUrlMap = new HashMap<>();
    /**
     * Five minutes in milliseconds: 5*60*1000 = 300000.
     */
    private long statisticPostInterval = 5*60*1000;
    /**
     * The reference is final, and setters replace its contents; getEngineParams() returns this map
     * itself, so callers can change it.
     */
    private final Map<String, String> engineParams = new HashMap<>();
    /**
     * PctEngine.init() passes this to PctLogger.setLogLevel; defaults to android.util.Log.INFO.
     */
    private int logLevel = Log.INFO;
    private PctApi.IMetricCallBack callback;
    private PctApi.ISlaCallBack slaCallback;
    private boolean saveTaskMetric = true;

    public PctStrategy workPath(String path) {
        this.workPath = path;
        return this;
    }

    public PctStrategy logServer(String server) {
        this.logServer = server;
        return this;
    }

    public PctStrategy appKey(String appKey) {
        this.appKey = appKey;
        return this;
    }

    public PctStrategy token(String token) {
        this.token = token;
        return this;
    }

    public PctStrategy trackerDomains(String[] domains) {
        this.trackerDomains = domains;
        return this;
    }

    public PctStrategy seederProxyDomains(String[] domains) {
        this.seederProxyDomains = domains;
        return this;
    }

    /**
     * Clears then copies, so a second call replaces the earlier params rather than merging; a null
     * map makes putAll throw.
     */
    public PctStrategy engineParams(Map<String, String> params) {
        this.engineParams.clear();
        this.engineParams.putAll(params);
        return this;
    }

    public PctStrategy callback(PctApi.IMetricCallBack callback) {
        this.callback = callback;
        return this;
    }

    public PctStrategy slaCallback(PctApi.ISlaCallBack callback) {
        this.slaCallback = callback;
        return this;
    }

    public PctStrategy logLevel(int level) {
        this.logLevel = level;
        return this;
    }

    public PctStrategy statisticPostInterval(long interval) {
        this.statisticPostInterval = interval;
        return this;
    }

    public PctStrategy saveTaskMetric(boolean isSaveTaskMetric) {
        this.saveTaskMetric = isSaveTaskMetric;
        return this;
    }

    /**
     * Same replace-not-merge rule as engineParams; a null map throws from putAll.
     */
    public PctStrategy pctUrlMap(Map<String, String> map) {
        this.pctUrlMap.clear();
        this.pctUrlMap.putAll(map);
        return this;
    }

    public String getWorkPath() {
        return this.workPath;
    }

    public String getLogServer() {
        return this.logServer;
    }

    public String getAppKey() {
        return this.appKey;
    }

    public String getToken() {
        return this.token;
    }

    public Map<String, String> getEngineParams() {
        return this.engineParams;
    }

    public String[] getTrackerDomains() {
        return this.trackerDomains;
    }

    public String[] getSeederProxyDomains() {
        return this.seederProxyDomains;
    }

    public PctApi.IMetricCallBack getCallback() {
        if (this.callback != null) {
            return this.callback;
        }
        return this.defaultCallback;
    }

    public PctApi.ISlaCallBack getSlaCallback() {
        if (this.slaCallback != null) {
            return this.slaCallback;
        }
        return this.defaultSlaCallBack;
    }

    public int getLogLevel() {
        return this.logLevel;
    }

    public long getStatisticPostInterval() {
        return statisticPostInterval;
    }

    public boolean isSaveTaskMetric() {
        return this.saveTaskMetric;
    }

    /**
     * Domain arrays are copied into new arrays and engine params go into the copy's own map, while
     * strings and the metric callback reference are shared. Both domain arrays must be non-null,
     * since their lengths are read.
     */
    public PctStrategy copy() {
        final PctStrategy strategy = new PctStrategy();
        strategy.workPath = this.workPath;
        strategy.appKey = this.appKey;
        strategy.token = this.token;
        strategy.engineParams.putAll(this.engineParams);
        strategy.trackerDomains = Arrays.copyOf(this.trackerDomains, this.trackerDomains.length);
        strategy.seederProxyDomains = Arrays.copyOf(this.seederProxyDomains, this.seederProxyDomains.length);
        strategy.callback = this.callback;
        strategy.logLevel = this.logLevel;
        strategy.statisticPostInterval = this.statisticPostInterval;
        strategy.saveTaskMetric = this.saveTaskMetric;
        return strategy;
    }

    /**
     * Logs the action name, then each metric as one "key: value" line.
     */
    PctApi.IMetricCallBack defaultCallback = (action, metrics) -> {
        StringBuilder sb = new StringBuilder();
        sb.append("onMetric---").append(action).append(":\n");
        for (Map.Entry<String, Object> entry: metrics.entrySet()) {
            sb.append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
        }
        PctLogger.info(sb.toString());
    };

    /**
     * Logs each SLA entry as one "key: value" line under a fixed saveSLA header.
     */
    PctApi.ISlaCallBack defaultSlaCallBack = metrics -> {
        StringBuilder sb = new StringBuilder();
        sb.append("saveSLA---").append(":\n");
        for (Map.Entry<String, Object> entry: metrics.entrySet()) {
            sb.append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
        }
        PctLogger.info(sb.toString());
    };
}
