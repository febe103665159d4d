/*
 * Drives PctApi end to end against one-shot local socket peers. A guarded @Before loads the engine
 * named by the pct.engine.so property, initializes PCT once with SLA and metric callbacks that
 * fill static queues, and waits for the engine to connect. Each test starts a peer with peer and
 * answer, sends requests through PctApi.httpRequest, and reads PctResponse objects from the
 * per-instance queue its callback fills. Initialization and the SLA and metric queues outlive each
 * test, so find matches on a task key to skip entries from earlier tasks.
 */
package com.midara.core.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.midara.core.PctEngine;
import com.midara.core.PctJni;
import com.midara.core.api.PctResponse.PctRspCode;
import com.network.rdns.RdnsApi;
import com.network.rdns.RdnsParams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * PctApi as an app uses it, through the stand-in engine. PCT is initialized once for the class.
 */
@RunWith(RobolectricTestRunner.class)
public class PctApiTest {
    /**
     * These queues are static because the callbacks are registered only at the first
     * initialization and keep feeding the same queues for every later test instance.
     */
    private static final BlockingQueue<Object[]> metrics = new LinkedBlockingQueue<>();
    private static final BlockingQueue<Object[]> slas = new LinkedBlockingQueue<>();
    private final BlockingQueue<PctResponse> responses = new LinkedBlockingQueue<>();
    /**
     * Each request gets this callback, so responses belong to the current test instance alone.
     */
    private final PctApi.ITaskCallBack callback = (taskId, response, end) -> responses.add(response);

    @Before
    public void initializePct() throws Exception {
        // The lock and the flag check make initialization run once. Later @Before calls only wait
        // for the connection and clear the queues.
        synchronized (PctApiTest.class) {
            if (!PctApi.isIsInitialize()) {
                PctApi.loadSo(System.getProperty("pct.engine.so"), "");
                // taskTimeoutLockSec(1) sets the one-second lock that errorsReachTheCallback waits
                // out after a timeout.
                PctParams params = new PctParams.Builder().appChannel("test").token("token").key("key")
                        .networkType(PctApi.NetworkType.MOBILE_NET).seedPath("seed").bootDomains("boot")
                        .trackerDomains("tracker.test").seederProxyDomains("seeder.test")
                        .slaCallBack(sla -> slas.add(new Object[]{"sla", sla})).taskTimeoutLockSec(1).build();
                // As with workPath, the setters write into params, so the builder is not kept.
                new PctParams.SdkBuilder(params)
                        .workPath(Files.createTempDirectory("pct").toString())
                        .metricCallBack((type, data) -> metrics.add(new Object[]{type, data}));
                PctApi.initialize(params);
            }
        }
        // Waits at most 100 × 50 ms = 5 s for the connection.
        for (int i = 0; i < 100 && !PctEngine.getInstance().isConnected(); i++) {
            Thread.sleep(50);
        }
        assertTrue(PctEngine.getInstance().isConnected());
        // Clearing here drops metrics from earlier setup, but late ones from earlier tasks can
        // still arrive, hence find.
        metrics.clear();
        slas.clear();
    }

    /** A peer that reads one request to its end, then sends answer and closes; null never answers. */
    private static int peer(byte[] answer) throws Exception {
        // Port 0 lets the system pick a free port, which is returned once the thread is started.
        ServerSocket server = new ServerSocket(0);
        new Thread(() -> {
            // try-with-resources closes the socket and server after a single accept, so each peer
            // serves exactly one connection.
            try (ServerSocket s = server; Socket socket = s.accept()) {
                if (answer == null) {
                    // With no answer the peer holds the connection for 5 s without reading, which
                    // lets a short task timeout fire first.
                    Thread.sleep(5000);
                    return;
                }
                InputStream in = socket.getInputStream();
                // Reads until end of stream, so the answer is sent only after the client has shut
                // its sending side.
                while (in.read(new byte[4096]) >= 0) {
                }
                OutputStream out = socket.getOutputStream();
                out.write(answer);
                out.flush();
            } catch (Exception ignored) {
            }
        }).start();
        return server.getLocalPort();
    }

    private static byte[] answer(String status, byte[] body) {
        // Content-Length is the body's byte count, for example 9 for "hello pct".
        byte[] head = ("HTTP/1.1 " + status + "\r\nContent-Length: " + body.length + "\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8);
        // copyOf widens the head with zero bytes, which arraycopy then overwrites with the body.
        byte[] all = Arrays.copyOf(head, head.length + body.length);
        System.arraycopy(body, 0, all, head.length, body.length);
        return all;
    }

    private static PctRequest get(int port) {
        return new PctRequest("127.0.0.1:" + port, "/", PctRequest.Method.GET, new HashMap<>(), null);
    }

    /** The first map of the type whose key holds value; one of an earlier test's tasks may come first. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> find(BlockingQueue<Object[]> queue, String type, String key, Object value)
            throws InterruptedException {
        // Each poll waits up to 10 s; null comes back only after a full 10 s with no new entry.
        for (Object[] m; (m = queue.poll(10, TimeUnit.SECONDS)) != null; ) {
            // equals is type-sensitive: the SLA task_id is matched as a Long, while the metric
            // task_id is matched as a String.
            if (type.equals(m[0]) && value.equals(((Map<String, Object>) m[1]).get(key))) {
                return (Map<String, Object>) m[1];
            }
        }
        return null;
    }

    @Test
    public void wholeResponseReachesCallbackSlaAndMetric() throws Exception {
        // The network type is switched before the request so its metric records "stb" for
        // NON_MOBILE_NET.
        PctApi.updateNetworkType(PctApi.NetworkType.NON_MOBILE_NET);
        long taskId = PctApi.httpRequest(get(peer(answer("200 OK", "hello pct".getBytes()))), callback);
        // A positive id means the request was accepted.
        assertTrue(taskId > 0);
        PctResponse response = responses.poll(10, TimeUnit.SECONDS);
        assertEquals(PctRspCode.HTTP_OK, response.getCode());
        assertEquals("hello pct", response.getDataString());

        Map<String, Object> sla = find(slas, "sla", "task_id", taskId);
        assertEquals(200, sla.get("result_code"));
        assertEquals(false, sla.get("isTaskFailed"));
        assertEquals("stb", find(metrics, "pct_task", "task_id", String.valueOf(taskId)).get("network_type"));

        // An empty body still counts as success, with a size of 0.
        PctApi.httpRequest(get(peer(answer("200 OK", new byte[0]))), callback);
        PctResponse empty = responses.poll(10, TimeUnit.SECONDS);
        assertEquals(PctRspCode.HTTP_OK, empty.getCode());
        assertEquals(0, empty.getSize());
    }

    @Test
    public void piecesArriveInOrderAndMakeTheBody() throws Exception {
        // 40000 bytes cycling through a to z, large enough that the test requires more than one
        // piece.
        byte[] body = new byte[40000];
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) ('a' + i % 26);
        }
        PctApi.httpRequest(get(peer(answer("200 OK", body))), PctApi.RspType.PIECE, 10, callback);
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        int pieces = 0;
        PctResponse response;
        // Every piece, including the final HTTP_OK one, adds its first getSize bytes; the loop
        // ends on the first code other than CONTINUE.
        do {
            response = responses.poll(10, TimeUnit.SECONDS);
            joined.write(response.getDataBytes(), 0, response.getSize());
            pieces++;
        } while (response.getCode() == PctRspCode.CONTINUE);
        assertEquals(PctRspCode.HTTP_OK, response.getCode());
        assertTrue(pieces > 1);
        assertArrayEquals(body, joined.toByteArray());
    }

    @Test
    public void errorsReachTheCallback() throws Exception {
        // A 404 arrives as HTTP_CODE with raw code 404 and no data, and it also yields a
        // pct_failed_task metric whose result is the Integer 404.
        PctApi.httpRequest(get(peer(answer("404 Not Found", new byte[0]))), callback);
        PctResponse notFound = responses.poll(10, TimeUnit.SECONDS);
        assertEquals(PctRspCode.HTTP_CODE, notFound.getCode());
        assertEquals(404, notFound.getResultCode());
        assertNull(notFound.getDataBytes());
        assertNotNull(find(metrics, "pct_failed_task", "result", 404));

        // Binding and then closing yields a port where nothing listens.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        PctApi.httpRequest(get(closed.getLocalPort()), callback);
        assertEquals(PctRspCode.ERR_NO_IDENTITY, responses.poll(10, TimeUnit.SECONDS).getCode());

        // 10 × 1024 × 1024 + 1 = 10485761 bytes, one more than 10 MiB.
        byte[] big = new byte[10 * 1024 * 1024 + 1];
        PctApi.httpRequest(get(peer(answer("200 OK", big))), callback);
        assertEquals(PctRspCode.ERR_BUFFER_OVERFLOW, responses.poll(10, TimeUnit.SECONDS).getCode());
        // An overflow delivers its error once, so no second response may follow within 1 s.
        assertNull(responses.poll(1, TimeUnit.SECONDS));

        // The peer never answers, so the task ends with ERR_TIMEOUT.
        PctApi.httpRequest(get(peer(null)), PctApi.RspType.ALL_END, 1, callback);
        assertEquals(PctRspCode.ERR_TIMEOUT, responses.poll(10, TimeUnit.SECONDS).getCode());
        // Right after the timeout, httpRequest returns PCT_LOCK_PERIOD instead of a task id, so
        // port 1 is never contacted.
        assertEquals(PctApi.PCT_LOCK_PERIOD, PctApi.httpRequest(get(1), callback));
        // The lock lasts the 1 s set at setup; the loop allows up to 40 × 50 ms = 2 s.
        for (int i = 0; i < 40 && PctJni.getInstance().isInLockPeriod(); i++) {
            Thread.sleep(50);
        }
        assertFalse(PctJni.getInstance().isInLockPeriod());
    }

    @Test
    public void versionsComeFromTheEngine() {
        // The full version and the short one are checked; the short one is the part before the
        // comma.
        assertEquals("0.1.0,pct-engine stand-in", PctEngine.getInstance().getPctVersion());
        assertEquals("0.1.0", PctEngine.getInstance().getPctShortVersion());
    }

    @Test
    public void rdnsBesidePctUsesTheSameEngine() throws Exception {
        // With PCT already up, initialize returns true even with empty seed and boot values, yet
        // isIsInitialize stays false, unlike the no-engine case in CoreRulesTest.
        assertTrue(RdnsApi.initialize(new RdnsParams.Builder().seedPath("").bootDomains("").build()));
        assertFalse(RdnsApi.isIsInitialize());
        BlockingQueue<RdnsApi.RdnsEntry> entries = new LinkedBlockingQueue<>();
        RdnsApi.dnsGetHostByNameAsync("localhost", 2, (domain, entry) -> entries.add(entry));
        // The lookup still resolves, through the engine that PCT loaded.
        assertEquals(Collections.singletonList("127.0.0.1"), entries.poll(10, TimeUnit.SECONDS).getAddrList());
    }
}
