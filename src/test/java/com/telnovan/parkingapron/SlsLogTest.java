/*
 * Checks the cloud log from the application's own start. SlsServerStandIn on port 18930 serves the
 * log settings and tokens and records each delivered log, while SlsLogger stays one per process
 * across the tests. The methods run by name: a sees logging kept local and leaves a usable
 * endpoint, b sees the next start initialise SLS and checks the posted JSON, and c shortens a
 * token's life so the app must fetch a new one. Each wait goes through waitFor, which fails after
 * 5 s.
 */
package com.telnovan.parkingapron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.garsalix.base.util.DeviceUtil;
import com.garsalix.fslog.Logs;
import com.garsalix.fslog.SlsLogManager;
import com.garsalix.fslog.sls.SlsLogger;
import com.garsalix.fslog.sls.SlsSettings;
import com.google.gson.JsonObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.function.BooleanSupplier;

import standin.SlsServerStandIn;

/**
 * The cloud log as the app starts it, against the servers' stand-in on the port of the app's
 * setting sls_server_2. SlsLogger is a process-wide singleton, so the tests run in name order:
 * first while it can't be initialised, then once it is.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SlsLogTest {

    private static SlsServerStandIn server;

    /** Before the first application start: the served settings keep the cloud log closed. */
    @BeforeClass
    public static void startServer() throws Exception {
        // The closed flag must be in place before the first application start, because that start
        // fetches the settings.
        server = new SlsServerStandIn(18930, null);
        server.setOpenFlag(false);
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Test
    public void a_closedFlagOrIncompleteSettingsLeaveLoggingLocal() throws Exception {
        // The start asks for the settings once; with the flag closed it must neither ask for a
        // token nor initialise SLS.
        waitFor(() -> server.getConfigRequests() == 1);
        Thread.sleep(300);
        assertEquals(0, server.getTokenRequests());
        assertFalse(SlsLogger.getInstance().isInitialized());

        server.setOpenFlag(true);
        // An empty endpoint passes the open flag but fails LogProducerConfig's https?://.+ check,
        // so the token is fetched and initialisation still fails.
        server.setEndpoint("");
        SlsLogManager.getInstance().setServerType(2);
        waitFor(() -> server.getTokenRequests() == 1);
        Thread.sleep(300);
        assertFalse(SlsLogger.getInstance().isInitialized());

        // Without SLS the line still reaches logcat under the FsLog tag and must not reach the
        // server within 300 ms.
        Logs.log("只在本地");
        assertTrue(ShadowLog.getLogsForTag("FsLog").stream().anyMatch(log -> log.msg.equals("只在本地")));
        Thread.sleep(300);
        assertTrue(server.getLogs().isEmpty());

        // Leaves a valid endpoint for b, whose fresh application start then initialises SLS.
        server.setEndpoint("http://127.0.0.1:18930");
    }

    @Test
    public void b_logsReachTheStoreWithTheCommonFieldsOnceTheStartInitialisedSls() throws Exception {
        // Robolectric builds a new application for each test, and its start reads the settings
        // that a left behind.
        waitFor(() -> SlsLogger.getInstance().isInitialized());
        Logs.log("机库已就绪");
        waitFor(() -> server.getLogs().stream().anyMatch(log -> content(log, "content").equals("机库已就绪")));

        JsonObject log = server.getLogs().stream()
                .filter(l -> content(l, "content").equals("机库已就绪")).findFirst().get();
        // project, logstore and topic sit at the top of the posted body; the other fields are read
        // from its contents.
        assertEquals("parkingapron", log.get("project").getAsString());
        assertEquals("apron-log", log.get("logstore").getAsString());
        assertEquals("apron", log.get("topic").getAsString());
        assertEquals("V", content(log, "level"));
        assertEquals(DeviceUtil.getSerial(), content(log, "apron_id"));
        assertEquals("1.6.3.211112||23", content(log, "app_version"));
        assertEquals("YOUR_TOKEN", content(log, "git_version_short"));
        // The record time has a colon, not a dot, before the three millisecond digits.
        assertTrue(content(log, "record").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d:\\d{3}"));
        assertTrue(ShadowLog.getLogsForTag("FsLog").stream().anyMatch(l -> l.msg.equals("机库已就绪")));
    }

    @Test
    public void c_aNewTokenIsFetchedWhenTheCurrentOneExpires() throws Exception {
        waitFor(() -> SlsLogger.getInstance().isInitialized());
        // The next token lives 1 s; refreshToken fetches it and its value is kept to compare
        // against later.
        server.setTokenLifetimeSeconds(1);
        assertTrue(SlsLogManager.getInstance().refreshToken());
        String expiring = SlsSettings.securityToken;
        int fetched = server.getTokenRequests();

        // Once that token expires the app fetches another on its own; restoring 3600 s keeps the
        // following token valid through the rest of the test.
        waitFor(() -> server.getTokenRequests() > fetched);
        server.setTokenLifetimeSeconds(3600);
        waitFor(() -> !expiring.equals(SlsSettings.securityToken));
        Thread.sleep(1500);
        Logs.log("换了令牌");
        waitFor(() -> server.getLogs().stream().anyMatch(log -> content(log, "content").equals("换了令牌")));
        JsonObject log = server.getLogs().stream()
                .filter(l -> content(l, "content").equals("换了令牌")).findFirst().get();
        // The producer reads the credentials at sending time, so this log must carry the new token
        // and not the expired one.
        assertNotEquals(expiring, log.get("securityToken").getAsString());
        assertEquals(SlsSettings.securityToken, log.get("securityToken").getAsString());
    }

    private static String content(JsonObject log, String key) {
        JsonObject contents = log.getAsJsonObject("contents");
        // Gson keeps nulls in the posted JSON, so a null value arrives as JSON null and is
        // returned as null instead of failing getAsString.
        return contents.get(key).isJsonNull() ? null : contents.get(key).getAsString();
    }

    /**
     * Checks every 20 ms and fails with the message once 5 s have passed.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not met within 5 s", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
