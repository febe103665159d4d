package com.network.rdns;

import com.midara.core.PctJni;
import com.midara.core.api.PctApi;
import com.midara.core.log.PctLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RdnsApi {
    public static final String RDNS_SEED_PATH_KEY = "RDNS_SEEDER_PATH";
    public static final String RDNS_BOOT_DOMAINS_KEY = "RDNS_BOOT_DOMAINS";
    public static final String VNO_ID_KEY = "VNO_ID";
    public static final String R_HASH_KEY = "r_hash";

    private static volatile boolean isInitialize = false;

    public static synchronized void loadSo(String soPath, String bikCorePath) {
        PctJni.init(soPath,bikCorePath,true);
    }
    public static boolean isIsInitialize() {
        return isInitialize;
    }

    public static boolean initialize(RdnsParams params) {
        // The check passes if either this class or PctApi has been initialized, so after a PctApi
        // start this returns true without applying params or installing the metric callback.
        if(PctApi.isIsInitialize() || RdnsApi.isIsInitialize()) {
            PctLogger.warn("Rdns already initialize");
            return true;
        }
        // seedPath and bootDomains have no defaults in the builder, so a params object built
        // without them throws NullPointerException here instead of returning false.
        if(params.seedPath.isEmpty() || params.bootDomains.length() == 0) {
            PctLogger.error("Error parameter for initialize rdns, please check");
            return false;
        }

        // Insertion order is kept because RdnsJni joins the entries into "key=value&..." in
        // iteration order.
        Map<String,String> engineParams = new LinkedHashMap<>();
        engineParams.put(RDNS_SEED_PATH_KEY,params.seedPath);
        engineParams.put(RDNS_BOOT_DOMAINS_KEY,params.bootDomains);
        engineParams.put(VNO_ID_KEY,params.vnoId);
        // r_hash is sent only when non-empty; other values go in even when null and are then
        // rendered as the text "null".
        if(params.resHash !=null && !params.resHash.equals(""))
        {
            engineParams.put(R_HASH_KEY,params.resHash);
        }
        boolean res = RdnsJni.getInstance().initialize(params.workPath, params.logServer,engineParams);
        if (res) {
            // The flag is set only on native success, but the callback below is installed either
            // way.
            isInitialize = true;
        }
        // Metrics are copied into a Map<String, Object> because the caller's callback takes that
        // type; task data and SLA callbacks are ignored.
        PctJni.ICallback callback = new PctJni.ICallback() {
            @Override
            public void onMetric(String eventName, Map<String, String> metrics) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.putAll(metrics);
                if (params.metricCallBack != null) {
                    params.metricCallBack.onMetric(eventName, m);
                }
            }

            @Override
            public int onTaskData(long taskId, int result, byte[] data, int size, boolean end) {
                return 0;
            }

            @Override
            public void onTaskSLA(long taskId, float ppr, int requestRetrys, int responseRetryPs, int requestPs, int responsePs, int requestBytes, int responseBytes, int totalChannel, int reqChannel, int respChannel) {

            }
        };
        PctJni.setCallback(callback);
        return res;
    }

    public static void updateConfig(String json) {
        RdnsJni.getInstance().updateConfig(json);
    }

    public enum RdnsEvent {
        /* DNS Parser Event */
        CACHE_HIT_EVENT(1, "缓存命中"),
        // Including event: DNS_NEW_IP_EVENT and DNS_END_ONE_EVENT
        DNS_END_EVENT(4, "DNS 解析完成"),

        /* DHT Parser Event */
        DHT_END_EVENT(5, "DHT 解析完成"),
        /* Unexpected situation */
        UNEXPECTED(-1, "异常情况");

        private final int idx;
        private final String msg;

        RdnsEvent(int idx, String msg) {
            this.idx = idx;
            this.msg = msg;
        }

        public int getIdx() {
            return idx;
        }

        /**
         * Engine ids 2 through 4 all collapse to DNS_END_EVENT; UNEXPECTED is never returned, and
         * unknown ids give null, so toString on such an entry throws.
         */
        public static RdnsEvent get(int eventId) {
            if (eventId == CACHE_HIT_EVENT.getIdx()) {
                return CACHE_HIT_EVENT;
            } else if (eventId > CACHE_HIT_EVENT.getIdx() && eventId <= DNS_END_EVENT.getIdx()) {
                return DNS_END_EVENT;
            } else if (eventId == DHT_END_EVENT.getIdx()) {
                return DHT_END_EVENT;
            }
            return null;
        }
    }

    public enum RecordType {
        A, CNAME
    }

    public static class RdnsEntry {
        private final String domain;
        private final RdnsEvent event;
        private final RecordType recordType;
        private final String ipAddrString;
        private final List<String> addrList;

        /**
         * A "cname:" prefix marks a CNAME result, and every occurrence of the prefix is removed.
         * For example, "cname:a.com,b.com" gives CNAME with the list [a.com, b.com].
         */
        public RdnsEntry(String domain, RdnsEvent event, String ipAddrString) {
            this.domain = domain;
            this.event = event;

            String addrString;
            final String cnamePrefix = "cname:";
            if(ipAddrString.startsWith(cnamePrefix)) {
                recordType = RecordType.CNAME;
                addrString = ipAddrString.replace(cnamePrefix,"");
            } else{
                recordType = RecordType.A;
                addrString = ipAddrString;
            }

            this.ipAddrString = addrString;
            // An empty string gives an empty mutable list rather than [""], which split would
            // produce; the split branch's list is fixed-size.
            if (addrString.isEmpty()) {
                addrList = new ArrayList<>();
            } else{
                addrList = Arrays.asList(addrString.split(","));
            }
        }

        public RdnsEvent getEvent() {
            return event;
        }

        public RecordType getRecordType() {
            return recordType;
        }

        public String getIpAddrString() {
            return ipAddrString;
        }

        public List<String> getAddrList() {
            return addrList;
        }

        public int getAddrNum() {
            return addrList.size();
        }

        /**
         * Failure means no address text at all, including the UNEXPECTED entry made before
         * initialization.
         */
        public boolean isFailed() {
            return ipAddrString.isEmpty();
        }

        @Override
        public String toString() {
            return String.format("RdnsEntry[domain = %s, eventId = %d, type = %s, ipAddrString = %s, size = %d]", domain, event.idx, recordType, ipAddrString, addrList.size());
        }
    }

    public interface RdnsCallBack {
        void processEvent(String domain, RdnsEntry entry);
    }

    public static void dnsGetHostByNameAsync(String domain, int tmSecs, RdnsCallBack callBack, String blackIp) {
        // Before initialization the callback runs synchronously on the caller's thread with a
        // failed UNEXPECTED entry, and the engine is never called.
        if(!PctApi.isIsInitialize() && !RdnsApi.isIsInitialize()) {
            callBack.processEvent(domain, new RdnsEntry(domain, RdnsEvent.UNEXPECTED, ""));
            return;
        }
        RdnsJni.getInstance().dnsGetHostByNameAsync(domain, tmSecs, callBack, blackIp);
    }
    public static void dnsGetHostByNameAsync(String domain, int tmSecs, RdnsCallBack callBack) {
        dnsGetHostByNameAsync(domain,tmSecs,callBack,null);
    }

    public static void dhtGetHostByNameAsync(String domain, int tmSecs, RdnsCallBack callBack, String blackIp) {
        if(!PctApi.isIsInitialize() && !RdnsApi.isIsInitialize()) {
            callBack.processEvent(domain, new RdnsEntry(domain, RdnsEvent.UNEXPECTED, ""));
            return;
        }
        RdnsJni.getInstance().dhtGetHostByNameAsync(domain, tmSecs, callBack,blackIp);
    }
    public static void dhtGetHostByNameAsync(String domain, int tmSecs, RdnsCallBack callBack) {
        dhtGetHostByNameAsync(domain,tmSecs,callBack,null);
    }

}
