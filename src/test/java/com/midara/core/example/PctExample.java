package com.midara.core.example;

import com.midara.core.PctEngine;
import com.midara.core.api.PctApi;
import com.midara.core.api.PctParams;
import com.midara.core.api.PctRequest;
import com.midara.core.api.PctResponse;
import com.network.rdns.RdnsApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The library's short example, used as an app uses it. Run it (see the README) with
 * {@code mvn -B test -Dtest=PctExample -Dpct.peer=localhost:8000 -Dpct.domain=localhost}: it sends
 * one GET for / to the peer through PctApi, prints the answer, then resolves the domain through
 * RdnsApi and prints the entry.
 */
@RunWith(RobolectricTestRunner.class)
public class PctExample {

    @Test
    public void run() throws Exception {
        // The defaults apply when the properties are not set.
        String peer = System.getProperty("pct.peer", "localhost:8000");
        String domain = System.getProperty("pct.domain", "localhost");

        // 1. Load the engine, initialize PCT and wait until it is connected.
        PctApi.loadSo(System.getProperty("pct.engine.so"), "");
        PctParams params = new PctParams.Builder().networkType(PctApi.NetworkType.NONE)
                .trackerDomains("tracker.example").seederProxyDomains("seeder.example").build();
        // The builder's result is unused. It must write workPath and the metric callback into
        // params before initialize.
        new PctParams.SdkBuilder(params)
                .workPath(Files.createTempDirectory("pct-example").toString())
                .metricCallBack((type, data) -> System.out.println("metric " + type + ": " + data));
        PctApi.initialize(params);
        // Waits up to 100 × 50 ms = 5 s. The example stops if the engine is still not connected.
        for (int i = 0; i < 100 && !PctEngine.getInstance().isConnected(); i++) {
            Thread.sleep(50);
        }
        if (!PctEngine.getInstance().isConnected()) {
            System.out.println("FAILED: the engine did not connect");
            return;
        }

        // 2. One GET for / to the peer.
        BlockingQueue<PctResponse> responses = new LinkedBlockingQueue<>();
        PctRequest request = new PctRequest(peer, "/", PctRequest.Method.GET, new HashMap<>(), null);
        long taskId = PctApi.httpRequest(request, (id, response, end) -> responses.add(response));
        // A negative task id means the request was refused and no callback will come. The poll
        // gives null after 20 s.
        PctResponse response = taskId < 0 ? null : responses.poll(20, TimeUnit.SECONDS);
        if (response == null) {
            System.out.println("FAILED: GET / from " + peer + " got no response (task " + taskId + ")");
        } else if (response.getCode() != PctResponse.PctRspCode.HTTP_OK) {
            // The raw code, e.g. 404. It is compared with ERR_NO_IDENTITY's number to add the hint
            // about an unreachable address.
            int code = response.getResultCode();
            System.out.println("FAILED: GET / from " + peer + " gave code " + code
                    + (code == PctResponse.PctRspCode.ERR_NO_IDENTITY.getCode() ? " (nothing answers at that address)" : ""));
        } else {
            System.out.println("GET / from " + peer + ": code " + response.getResultCode() + "\n"
                    + response.getDataString());
        }

        // 3. Resolve the domain.
        BlockingQueue<RdnsApi.RdnsEntry> entries = new LinkedBlockingQueue<>();
        RdnsApi.dnsGetHostByNameAsync(domain, 5, (name, entry) -> entries.add(entry));
        // Only the first entry is used. It is null if none arrives within 20 s.
        RdnsApi.RdnsEntry entry = entries.poll(20, TimeUnit.SECONDS);
        if (entry == null || entry.isFailed()) {
            System.out.println("FAILED: " + domain + " did not resolve" + (entry == null ? "" : ": " + entry));
        } else {
            System.out.println("lookup of " + domain + ": " + entry);
        }
    }
}
