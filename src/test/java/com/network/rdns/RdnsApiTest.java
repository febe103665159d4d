/*
 * Exercises RdnsApi on its own. A guarded @Before loads the engine with empty arguments,
 * initializes RDNS once with a temp work path and a metric callback that fills a static queue,
 * then clears that queue for each test. Async lookups go through dns, which returns the entry
 * after also taking the matching rdns_lookup metric and storing it in lookup. Sync lookups call
 * RdnsJni directly.
 */
package com.network.rdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * RdnsApi alone, as an app uses it, through the stand-in engine loaded by name. Each test looks
 * up its own names, since the engine's cache is process-wide.
 */
@RunWith(RobolectricTestRunner.class)
public class RdnsApiTest {
    /**
     * Static because the metric callback is registered once, at the first initialization, and
     * serves every later test instance.
     */
    private static final BlockingQueue<Object[]> metrics = new LinkedBlockingQueue<>();
    private final BlockingQueue<RdnsApi.RdnsEntry> entries = new LinkedBlockingQueue<>();
    private final RdnsApi.RdnsCallBack callback = (domain, entry) -> entries.add(entry);
    /**
     * The matching metric of the latest dns call, or null if none came in time.
     */
    private Map<?, ?> lookup;

    @Before
    public void initializeRdns() throws Exception {
        synchronized (RdnsApiTest.class) {
            if (!RdnsApi.isIsInitialize()) {
                // Both arguments are empty strings.
                RdnsApi.loadSo("", "");
                RdnsParams params = new RdnsParams.Builder().seedPath("seed").bootDomains("boot").build();
                new RdnsParams.SdkBuilder(params)
                        .workPath(Files.createTempDirectory("rdns").toString())
                        .metricCallBack((type, data) -> metrics.add(new Object[]{type, data}));
                assertTrue(RdnsApi.initialize(params));
                assertTrue(RdnsApi.isIsInitialize());
            }
        }
        metrics.clear();
    }

    /**
     * The entry of one async DNS lookup, once the engine has also sent its metric: RdnsJni clears
     * a domain's callback only after handing on the entry, so the next lookup of that domain waits.
     */
    private RdnsApi.RdnsEntry dns(String domain, String blackIp) throws InterruptedException {
        // blackIp is passed through to the lookup; null adds no address to exclude.
        RdnsApi.dnsGetHostByNameAsync(domain, 2, callback, blackIp);
        RdnsApi.RdnsEntry entry = entries.poll(10, TimeUnit.SECONDS);
        // Reset so the loop runs and a stale metric from an earlier call is never returned.
        lookup = null;
        // Stops at the first matching metric, or when 10 s pass with no metric at all.
        for (Object[] m; lookup == null && (m = metrics.poll(10, TimeUnit.SECONDS)) != null; ) {
            Map<?, ?> data = (Map<?, ?>) m[1];
            // Only an rdns_lookup metric for this exact domain string with mode "0" counts.
            lookup = "rdns_lookup".equals(m[0]) && domain.equals(data.get("domain")) && "0".equals(data.get("mode"))
                    ? data : null;
        }
        return entry;
    }

    @Test
    public void dnsLookupsResolveThenHitTheCache() throws Exception {
        // The config text set here is expected to come back in the lookup metric's "config" field.
        RdnsApi.updateConfig("{\"rdns\":1}");
        RdnsApi.RdnsEntry entry = dns("localhost", null);
        assertEquals(RdnsApi.RdnsEvent.DNS_END_EVENT, entry.getEvent());
        assertEquals(RdnsApi.RecordType.A, entry.getRecordType());
        assertEquals(Collections.singletonList("127.0.0.1"), entry.getAddrList());

        // The second lookup of the same name is served from the cache.
        assertEquals(RdnsApi.RdnsEvent.CACHE_HIT_EVENT, dns("localhost", null).getEvent());
        // A URL with scheme and port resolves to the same address as the bare host.
        assertEquals(Collections.singletonList("127.0.0.1"), dns("http://localhost:8080", null).getAddrList());
        assertTrue(dns("localhost", "127.0.0.1").isFailed());
        // lookup comes from the latest dns call, the one that excluded 127.0.0.1.
        assertEquals("{\"rdns\":1}", lookup.get("config"));
    }

    @Test
    public void dhtLookupAnswersWithTheAddresses() throws Exception {
        // The DHT path needs no metric wait and reports DHT_END_EVENT.
        RdnsApi.dhtGetHostByNameAsync("localhost", 2, callback);
        RdnsApi.RdnsEntry entry = entries.poll(10, TimeUnit.SECONDS);
        assertEquals(RdnsApi.RdnsEvent.DHT_END_EVENT, entry.getEvent());
        assertEquals(Collections.singletonList("127.0.0.1"), entry.getAddrList());
    }

    @Test
    public void syncLookupsReturnTheEntry() {
        // The sync call returns the entry itself, and an address literal resolves to itself.
        RdnsApi.RdnsEntry dns = RdnsJni.getInstance().dnsGetHostByNameSync("127.0.0.2", 2, null);
        assertEquals(RdnsApi.RdnsEvent.DNS_END_EVENT, dns.getEvent());
        assertEquals(Collections.singletonList("127.0.0.2"), dns.getAddrList());
        // The same sync lookup repeated is answered from the cache.
        assertEquals(RdnsApi.RdnsEvent.CACHE_HIT_EVENT,
                RdnsJni.getInstance().dnsGetHostByNameSync("127.0.0.2", 2, null).getEvent());
        RdnsApi.RdnsEntry dht = RdnsJni.getInstance().dhtGetHostByNameSync("localhost", 2, null);
        assertEquals(RdnsApi.RdnsEvent.DHT_END_EVENT, dht.getEvent());
        assertEquals(Collections.singletonList("127.0.0.1"), dht.getAddrList());
    }
}
