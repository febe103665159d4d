/*
 * Holds the settings that PctApi.initialize reads, filled through chained builders. The fields are
 * package-private and read directly, with no validation or defaults applied here, so unset strings
 * stay null and taskTimeoutLockSec stays 0. Builder covers the common settings; SdkBuilder wraps
 * an existing instance and adds the log server, work path, vnoId and metric callback.
 */
package com.midara.core.api;

public class PctParams {

    String workPath;
    String logServer;
    String appChannel;

    String vnoId;
    String token;
    String key;
    PctApi.NetworkType networkType;
    String seedPath;
    String bootDomains;
    String trackerDomains;
    String seederProxyDomains;

    PctApi.IMetricCallBack metricCallBack;
    PctApi.ISlaCallBack slaCallBack;

    // max lock period, time in seconds
    int taskTimeoutLockSec;

    String resHash;

    /**
     * Private so that instances come only through the builders.
     */
    private PctParams() {

    }

    public static class Builder {
        /**
         * Protected so SdkBuilder can put in the instance it was given; every setter writes into
         * this one object.
         */
        protected PctParams params;

        public Builder() {
            this.params = new PctParams();
        }

        /**
         * 设置渠道号
         */
        public Builder appChannel(String appChannel) {
            params.appChannel = appChannel;
            return this;
        }

        /**
         * 设置鉴权token，和key配套使用
         */
        public Builder token(String token) {
            params.token = token;
            return this;
        }

        /**
         * 设置鉴权key，和token配套使用
         */
        public Builder key(String key) {
            params.key = key;
            return this;
        }

        /**
         * 设置pct所在网络
         */
        public Builder networkType(PctApi.NetworkType networkType) {
            params.networkType = networkType;
            return this;
        }

        /**
         * 设置种子文件路径
         */
        public Builder seedPath(String seedPath) {
            params.seedPath = seedPath;
            return this;
        }

        /**
         * 设置启动域名
         */
        public Builder bootDomains(String bootDomains) {
            params.bootDomains = bootDomains;
            return this;
        }

        /**
         * 设置seederProxy域名，多个域名用","分割
         */
        public Builder seederProxyDomains(String seederProxyDomains) {
            params.seederProxyDomains = seederProxyDomains;
            return this;
        }

        /**
         * 设置tracker域名，多个域名用","分割
         */
        public Builder trackerDomains(String trackerDomains) {
            params.trackerDomains = trackerDomains;
            return this;
        }

        /**
         * ISlaCallBack 回调
         */
        public Builder slaCallBack(PctApi.ISlaCallBack slaCallBack) {
            params.slaCallBack = slaCallBack;
            return this;
        }

        /**
         * 设置锁定时间
         * <p>
         * 单位：秒
         */
        public Builder taskTimeoutLockSec(int taskTimeoutLockSec) {
            params.taskTimeoutLockSec = taskTimeoutLockSec;
            return this;
        }

        /**
         * 设置校验值
         */
        public Builder resHash(String resHash) {
            params.resHash = resHash;
            return this;
        }

        /**
         * Returns the same object the setters wrote to, not a copy, so further builder calls still
         * change params already returned.
         */
        public PctParams build() {
            return this.params;
        }
    }

    /**
     * Shares the passed instance, so Builder settings made earlier are kept. Inherited setters
     * return Builder, so in one chain the SdkBuilder-only setters such as workPath must come
     * before any inherited one.
     */
    public static class SdkBuilder extends Builder {
        public SdkBuilder(PctParams params) {
            this.params = params;
        }

        /**
         * 设置日志服务域名
         */
        public SdkBuilder logServer(String logServer) {
            params.logServer = logServer;
            return this;
        }

        /**
         * 设置工作目录
         */
        public SdkBuilder workPath(String workPath) {
            params.workPath = workPath;
            return this;
        }

        /**
         * 设置供应商id
         */
        public SdkBuilder vnoId(String vnoId) {
            params.vnoId = vnoId;
            return this;
        }

        /**
         * 设置指标回调接口
         */
        public SdkBuilder metricCallBack(PctApi.IMetricCallBack metricCallBack) {
            params.metricCallBack = metricCallBack;
            return this;
        }

    }
}
