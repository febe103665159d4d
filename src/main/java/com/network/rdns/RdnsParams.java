package com.network.rdns;

import com.midara.core.api.PctApi;

/**
 * Fields are package-private so RdnsApi reads them directly; any field not set stays null.
 */
public class RdnsParams {

    String workPath,logServer,vnoId,seedPath,bootDomains,resHash;
    PctApi.IMetricCallBack metricCallBack;
    private RdnsParams()
    {

    }

    public static class Builder {
        protected RdnsParams params;

        public Builder() {
            params = new RdnsParams();
        }

        public Builder seedPath(String seedPath) {
            params.seedPath = seedPath;
            return this;
        }

        public Builder bootDomains(String bootDomains) {
            params.bootDomains = bootDomains;
            return this;
        }

        public Builder resHash(String resHash) {
            params.resHash = resHash;
            return this;
        }

        public RdnsParams build() {
            return params;
        }
    }
    public static class SdkBuilder extends Builder {

        /**
         * This wraps an existing params object so later calls mutate that same instance; build
         * returns that instance without copying.
         */
        public SdkBuilder(RdnsParams params) {
            this.params = params;
        }

        public SdkBuilder logServer(String logServer) {
            params.logServer = logServer;
            return this;
        }

        public SdkBuilder workPath(String workPath) {
            params.workPath = workPath;
            return this;
        }

        public SdkBuilder vnoId(String vnoId) {
            params.vnoId = vnoId;
            return this;
        }

        public SdkBuilder metricCallBack(PctApi.IMetricCallBack metricCallBack) {
            params.metricCallBack = metricCallBack;
            return this;
        }
    }
}
