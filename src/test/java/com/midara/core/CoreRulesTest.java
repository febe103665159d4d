/*
 * Checks library rules under Robolectric with no engine behind them. It covers PctLogger's level
 * filter and format handling as captured by ShadowLog, the wire bytes PctRequest builds, how
 * PctResponse maps numbers to kinds, and RdnsEntry parsing. It also checks the failures PctApi and
 * RdnsApi give before setup. The callback test writes into RdnsJni's static callback map and calls
 * its eventCallBack method by reflection, so it depends on those member names and signatures.
 */
package com.midara.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Log;

import com.midara.core.api.PctApi;
import com.midara.core.api.PctParams;
import com.midara.core.api.PctRequest;
import com.midara.core.api.PctResponse;
import com.midara.core.api.PctResponse.PctRspCode;
import com.midara.core.log.PctLogger;
import com.network.rdns.RdnsApi;
import com.network.rdns.RdnsJni;
import com.network.rdns.RdnsParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rules that need no engine. This class never initializes PCT or RDNS.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    @Test
    public void loggerDropsBelowLevelAndKeepsPercentWithoutArgs() {
        // The level is held in a static field that this test never resets.
        PctLogger.setLogLevel(Log.WARN);
        // INFO is below WARN, so log returns before any formatting or stack walk.
        PctLogger.info("dropped");
        // Args are given, so the text goes through String.format and becomes "kept 7".
        PctLogger.warn("kept %d", 7);
        // No args, so String.format is skipped and the bare '%' reaches the log untouched instead
        // of being read as a format.
        PctLogger.error("100% plain");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("pct-core");
        // Two of the three calls pass the filter, so the dropped info leaves only the warn and the
        // error.
        assertEquals(2, logs.size());
        assertEquals(Log.WARN, logs.get(0).type);
        // traceStack skips PctLogger's own frames, so the first outside frame is this test method,
        // and its class.method comes before ": kept 7".
        assertTrue(logs.get(0).msg, logs.get(0).msg.endsWith(
                CoreRulesTest.class.getName() + ".loggerDropsBelowLevelAndKeepsPercentWithoutArgs: kept 7"));
        assertTrue(logs.get(1).msg, logs.get(1).msg.endsWith(": 100% plain"));
    }

    @Test
    public void requestBytesAddHostOnlyWhenMissingAndAppendBody() {
        // With an empty header map and a null body, the Host line is taken from the address
        // "peer:80" and nothing follows the blank line.
        String get = new String(new PctRequest("peer:80", "/a", PctRequest.Method.GET,
                new HashMap<>(), null).getBytes(), StandardCharsets.UTF_8);
        assertEquals("GET /a HTTP/1.1\r\nHost: peer:80\r\n\r\n", get);

        Map<String, String> header = new HashMap<>();
        // A caller's Host header is used instead of the address and appears trimmed (" given "
        // becomes "given"), with no second Host line.
        header.put("Host", " given ");
        String post = new String(new PctRequest("peer:80", "/b", PctRequest.Method.POST, header,
                "xyz".getBytes(StandardCharsets.UTF_8)).getBytes(), StandardCharsets.UTF_8);
        // The body bytes "xyz" come right after the CRLF that ends the headers.
        assertEquals("POST /b HTTP/1.1\r\nHost: given\r\n\r\nxyz", post);
    }

    @Test
    public void responseCodesMapToTheirKinds() {
        // Each number below lands on the named kind, as getCode reports it.
        assertEquals(PctRspCode.HTTP_OK, new PctResponse(200, null, 0).getCode());
        assertEquals(PctRspCode.CONTINUE, new PctResponse(199, null, 0).getCode());
        assertEquals(PctRspCode.ERR_TIMEOUT, new PctResponse(905, null, 0).getCode());
        assertEquals(PctRspCode.ERR_NO_IDENTITY, new PctResponse(907, null, 0).getCode());
        assertEquals(PctRspCode.UN_CONNECTED, new PctResponse(998, null, 0).getCode());
        assertEquals(PctRspCode.LOCK_PERIOD, new PctResponse(997, null, 0).getCode());
        // These two are kept to show that getResultCode returns the raw number (404, 42) even when
        // the kind is the broad HTTP_CODE or NONE.
        PctResponse notFound = new PctResponse(404, null, 0);
        PctResponse none = new PctResponse(42, null, 0);
        assertEquals(PctRspCode.HTTP_CODE, new PctResponse(500, null, 0).getCode());
        assertEquals(PctRspCode.NONE, new PctResponse(43, null, 0).getCode());
        assertEquals(404, notFound.getResultCode());
        assertEquals(42, none.getResultCode());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void rdnsKeepsAnAddressThatIsPartOfAnother() throws Exception {
        List<RdnsApi.RdnsEntry> entries = new ArrayList<>();
        // The map is static, so Field.get takes null; "X.TEST" is the key eventCallBack uses to
        // find the callback.
        Field callbacks = RdnsJni.class.getDeclaredField("domainCallBackMap");
        callbacks.setAccessible(true);
        ((Map<String, RdnsApi.RdnsCallBack>) callbacks.get(null)).put("X.TEST", (domain, entry) -> entries.add(entry));
        Method event = RdnsJni.class.getDeclaredMethod("eventCallBack", String.class, int.class, String.class, String.class);
        event.setAccessible(true);
        event.invoke(null, "X.TEST", 2, "10.0.0.12", "");
        event.invoke(null, "X.TEST", 2, "10.0.0.1", "");
        event.invoke(null, "X.TEST", 2, "10.0.0.1", "");
        event.invoke(null, "X.TEST", 4, "", "");
        assertEquals(Arrays.asList("10.0.0.12", "10.0.0.1"), entries.get(0).getAddrList());
    }

    @Test
    public void rdnsEntriesAndEventsParse() {
        // The "cname:" prefix selects CNAME, and the rest is split on commas into two names.
        RdnsApi.RdnsEntry cname = new RdnsApi.RdnsEntry("x", RdnsApi.RdnsEvent.DNS_END_EVENT, "cname:a.com,b.com");
        assertEquals(RdnsApi.RecordType.CNAME, cname.getRecordType());
        assertEquals(Arrays.asList("a.com", "b.com"), cname.getAddrList());
        // Empty text yields a failed entry with no addresses.
        RdnsApi.RdnsEntry empty = new RdnsApi.RdnsEntry("x", RdnsApi.RdnsEvent.DNS_END_EVENT, "");
        assertTrue(empty.isFailed());
        assertEquals(0, empty.getAddrNum());
        // Ids 2, 3 and 4 all map to DNS_END_EVENT.
        for (int id = 2; id <= 4; id++) {
            assertEquals(RdnsApi.RdnsEvent.DNS_END_EVENT, RdnsApi.RdnsEvent.get(id));
        }
    }

    @Test
    public void pctInitializeRejectsAnEmptyWorkPath() {
        PctParams params = new PctParams.Builder().networkType(PctApi.NetworkType.NONE)
                .trackerDomains("tracker.test").seederProxyDomains("seeder.test").build();
        // The builder is discarded, so the test relies on workPath writing into params itself.
        new PctParams.SdkBuilder(params).workPath("");
        try {
            PctApi.initialize(params);
            fail();
        } catch (IllegalArgumentException expected) {
            // The rejected call throws before PCT counts as initialized.
            assertFalse(PctApi.isIsInitialize());
        }
    }

    @Test
    public void rdnsBeforeInitializeFailsAtOnceAndNeedsASeedPath() {
        List<RdnsApi.RdnsEntry> entries = new ArrayList<>();
        RdnsApi.dnsGetHostByNameAsync("localhost", 2, (domain, entry) -> entries.add(entry));
        // The callback ran before dnsGetHostByNameAsync returned, since the entry is already there
        // with no wait.
        assertEquals(1, entries.size());
        assertEquals(RdnsApi.RdnsEvent.UNEXPECTED, entries.get(0).getEvent());
        assertTrue(entries.get(0).isFailed());

        // An empty seed path makes initialize return false rather than throw, and RDNS stays
        // uninitialized.
        assertFalse(RdnsApi.initialize(new RdnsParams.Builder().seedPath("").bootDomains("boot").build()));
        assertFalse(RdnsApi.isIsInitialize());
    }
}
