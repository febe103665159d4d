package com.network.rdns;

import com.midara.core.log.PctLogger;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class RdnsJni {
    /**
     * These ids must match those the native engine passes to eventCallBack and returns from
     * getHostByName.
     */
    private enum RdnsEvent {
        /* DNS Parser Event */
        CACHE_HIT_EVENT(1, "缓存命中"),
        DNS_NEW_IP_EVENT(2, "DNS 解析返回新 IP"),
        DNS_END_ONE_EVENT(3, "某个 DNS 服务器解析完成"),
        DNS_END_EVENT(4, "DNS 解析完成"),

        /* DHT Parser Event */
        DHT_END_EVENT(5, "DHT 解析完成");

        private final int idx;
        private final String msg;

        RdnsEvent(int idx, String msg) {
            this.idx = idx;
            this.msg = msg;
        }

        public int getIdx() {
            return idx;
        }
    }
    private enum RdnsMode {
        DNS_MODE(0, "DNS 域名解析模式"),
        DHT_MODE(1, "DHT 域名解析模式");

        private final int idx;
        private final String msg;

        RdnsMode(int idx, String msg) {
            this.idx = idx;
            this.msg = msg;
        }

        public int getIdx() {
            return idx;
        }
    }

    /**
     * These maps are keyed by the normalized domain, and are synchronized, since they are written
     * from caller threads and read from native callbacks. A second request for the same normalized
     * domain replaces the first one's callback.
     */
    private static final Map<String, String> domainMap = Collections.synchronizedMap(new HashMap<>());
    private static final Map<String, RdnsApi.RdnsCallBack> domainCallBackMap = Collections.synchronizedMap(new HashMap<>());
    private static final Map<String, StringBuilder> domainDnsMap = Collections.synchronizedMap(new LinkedHashMap<>());
    private static final int OUT_BUF_LEN = 1024;
    private static volatile RdnsJni sInstance;

    public static RdnsJni getInstance() {
        if(sInstance == null) {
            synchronized (RdnsJni.class) {
                if(sInstance == null) {
                    sInstance = new RdnsJni();
                }
            }
        }
        return sInstance;
    }

    private RdnsJni() {
    }

    public boolean initialize(String workPath, String logServer,Map<String,String> params) {
        if (logServer == null) {
            logServer = "";
        }
        StringBuilder paramsBuilder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            paramsBuilder.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
        }
        // This drops the trailing "&". An empty params map would throw here, but RdnsApi always
        // supplies at least three keys.
        paramsBuilder.deleteCharAt(paramsBuilder.length() - 1);
        return initialize(workPath, logServer,paramsBuilder.toString());
    }
    private native boolean initialize(String workPath, String logServer,String params);

    public native void updateConfig(String json);

    private native int getHostByName(boolean sync, String domain, int tmSecs, String blackIp, byte[] outBuffer, int mode);

    private String extractIpAddrString(byte[] buffer) {
        int endIndex = 0;
        // The native side writes a NUL-terminated string into the fixed 1024-byte buffer; with no
        // NUL, the whole buffer is read.
        while (endIndex < buffer.length && buffer[endIndex] != '\0') {
            endIndex++;
        }
        return new String(buffer, 0, endIndex, StandardCharsets.UTF_8);
    }

    private RdnsApi.RdnsEntry getHostByNameSync(String domain, int tmSecs, int mode,String blackIp) {
        byte[] outBuffer = new byte[OUT_BUF_LEN];
        int eventId = getHostByName(true, domain, tmSecs,blackIp, outBuffer, mode);
        return new RdnsApi.RdnsEntry(domain, RdnsApi.RdnsEvent.get(eventId), extractIpAddrString(outBuffer));
    }

    public void getHostByNameAsync(String domain, int tmSecs, RdnsApi.RdnsCallBack callBack, int mode,String blackIp) {
        // The callback is registered before the native call because native code may call
        // eventCallBack before getHostByName returns.
        String preDomain = domainPreProcessing(domain);
        domainCallBackMap.put(preDomain, callBack);
        domainMap.put(preDomain, domain);
        byte[] outBuffer = new byte[OUT_BUF_LEN];
        // In async mode the buffer is unused, and results arrive only through eventCallBack.
        int eventId = getHostByName(false, domain, tmSecs,blackIp, outBuffer, mode);
        if(eventId < 0) {
            PctLogger.error("Error eventId[%d] occur in rdns domain[%s]", eventId, domain);
        }
    }

    public RdnsApi.RdnsEntry dnsGetHostByNameSync(String domain, int tmSecs,String blackIp) {
        return getHostByNameSync(domain, tmSecs, RdnsMode.DNS_MODE.getIdx(),blackIp);
    }

    public void dnsGetHostByNameAsync(String domain, int tmSecs, RdnsApi.RdnsCallBack callBack,String blackIp) {
        getHostByNameAsync(domain, tmSecs, callBack, RdnsMode.DNS_MODE.getIdx(),blackIp);
    }

    public RdnsApi.RdnsEntry dhtGetHostByNameSync(String domain, int tmSecs,String blackIp) {
        return getHostByNameSync(domain, tmSecs, RdnsMode.DHT_MODE.getIdx(),blackIp);
    }

    public void dhtGetHostByNameAsync(String domain, int tmSecs, RdnsApi.RdnsCallBack callBack,String blackIp) {
        getHostByNameAsync(domain, tmSecs, callBack, RdnsMode.DHT_MODE.getIdx(),blackIp);
    }

    /**
     *  域名预处理
     *  允许传入的域名带 http:// 以及 https://，去除掉这些相关字符
     * @param domain 待处理域名
     * @return 前处理字符串
     */
    private static String domainPreProcessing(String domain) {
        if(domain == null) {
            return "";
        }
        if(domain.startsWith("http://")) {
            domain = domain.replace("http://", "");
        }
        if(domain.startsWith("https://")) {
            domain = domain.replace("https://", "");
        }
        domain = domain.split(":")[0];
        return domain.trim().toUpperCase();
    }

    private static String getUserDomain(String preDomain) {
        return domainMap.get(preDomain);
    }

    private static RdnsApi.RdnsCallBack getCallBack(String preDomain) {
        return domainCallBackMap.get(preDomain);
    }

    private static void remove(String preDomain) {
        domainMap.remove(preDomain);
        domainDnsMap.remove(preDomain);
        domainCallBackMap.remove(preDomain);
    }

    // Called from native code
    @SuppressWarnings("unused")
    private static void eventCallBack(String preDomain, int eventId, String dnsIpString, String ipString) {
        RdnsApi.RdnsCallBack rdnsCallBack = getCallBack(preDomain);
        if(rdnsCallBack == null) {
            PctLogger.error("Rdns call back is null: %s", preDomain);
            return;
        }
        String domain = getUserDomain(preDomain);
        if(eventId == RdnsEvent.CACHE_HIT_EVENT.getIdx()) {
            rdnsCallBack.processEvent(domain, new RdnsApi.RdnsEntry(domain, RdnsApi.RdnsEvent.CACHE_HIT_EVENT, ipString));
        } else if(eventId == RdnsEvent.DNS_NEW_IP_EVENT.getIdx()) {
            // DNS addresses accumulate across several DNS_NEW_IP events and are delivered only
            // once DNS_END arrives.
            if(!domainDnsMap.containsKey(preDomain)) {
                domainDnsMap.put(preDomain, new StringBuilder());
                domainDnsMap.get(preDomain).append(dnsIpString);
            } else{
                if (Arrays.asList(domainDnsMap.get(preDomain).toString().split(",")).contains(dnsIpString)) {
                    return;
                }
                domainDnsMap.get(preDomain).append(",").append(dnsIpString);
            }
        } else if(eventId == RdnsEvent.DNS_END_EVENT.getIdx()) {
            String ipAddrString = "";
            if(domainDnsMap.containsKey(preDomain)) {
                ipAddrString = Objects.requireNonNull(domainDnsMap.get(preDomain)).toString();
            }
            rdnsCallBack.processEvent(domain, new RdnsApi.RdnsEntry(domain, RdnsApi.RdnsEvent.DNS_END_EVENT, ipAddrString));
        } else if (eventId == RdnsEvent.DNS_END_ONE_EVENT.getIdx()) {
            // A single DNS server finishing needs no handling
        } else if (eventId == RdnsEvent.DHT_END_EVENT.getIdx()) {
            rdnsCallBack.processEvent(domain, new RdnsApi.RdnsEntry(domain, RdnsApi.RdnsEvent.DHT_END_EVENT, ipString));
        } else {
            PctLogger.error("Invalid event id: %d", eventId);
        }

        // Only terminal events clear the state; DNS_NEW_IP and DNS_END_ONE keep the request
        // pending.
        if(eventId == RdnsEvent.CACHE_HIT_EVENT.getIdx() ||
                eventId == RdnsEvent.DNS_END_EVENT.getIdx() || eventId == RdnsEvent.DHT_END_EVENT.getIdx()) {
            remove(preDomain);
        }
    }
}
