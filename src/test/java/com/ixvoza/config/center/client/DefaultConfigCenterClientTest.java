/*
 * Drives one DefaultConfigCenterClient for env "daily" against a stub server on two free ports,
 * with local files in a temporary folder. The tests check that a set value is read back and
 * reported to the server, that a listener gets a change and the snapshot follows it, and that
 * ConfigServer's picks cover both stub addresses. They also check that getConfig falls back to the
 * snapshot once the server is down and that a second env is refused. The server and client are
 * shared, so each test uses its own key and polls with short sleeps for results that come later.
 */
package com.ixvoza.config.center.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixvoza.config.center.client.util.LocalFileUtils;
import com.ixvoza.config.center.stub.ConfigCenterStub;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The client's jobs against the config-center stand-in (stubs/) on 127.0.0.1. The client keeps its
 * env and caches in static fields, so it is set up once for the class.
 */
public class DefaultConfigCenterClientTest {

    @ClassRule
    public static TemporaryFolder                   tmp    = new TemporaryFolder();

    private static final int                        APPID  = 1001;

    private static final String                     APPKEY = "k3y-1001";

    private static final Map<Integer, String>       APPS   = Collections.singletonMap(APPID, APPKEY);

    private static ConfigCenterStub                 server;

    private static DefaultConfigCenterClient        client;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Set before the client is built so its snapshot and log files go to the temporary folder.
        LocalFileUtils.rootPath = tmp.getRoot().getPath();
        // Two zero ports give two free ports, and so two addresses for the rotation test.
        server = new ConfigCenterStub(APPS, 0, 0);
        client = new DefaultConfigCenterClient("daily");
        // Only the first address is given, so the second is expected to come from the server list
        // ConfigServer fetches.
        client.setEndpoint(server.getAddresses().get(0));
    }

    @AfterClass
    public static void stopStandIn() {
        server.stop();
    }

    private static String snapshotValue(String key) {
        // Gives null when the snapshot holds no entry for the key.
        Map<String, String> entry = ConfigLocalSave.getInstance().get(APPID, APPKEY, key);
        return entry == null ? null : entry.get("value");
    }

    @Test
    public void getConfigReturnsWhatSetConfigStoredAndReportsIt() throws Exception {
        assertTrue(client.setConfig(APPID, APPKEY, "db.url", "jdbc:one"));

        assertEquals("jdbc:one", client.getConfig(APPID, APPKEY, "db.url", null));
        // Waits at most 50 × 100 ms = 5 s for the report.
        for (int i = 0; i < 50 && server.getReport(APPID, "db.url") == null; i++) {
            Thread.sleep(100);
        }
        assertEquals("jdbc:one", server.getReport(APPID, "db.url"));
    }

    @Test
    public void listenerGetsTheChangedValueAndTheSnapshotKeepsIt() throws Exception {
        final BlockingQueue<String> updates = new LinkedBlockingQueue<String>();
        client.setConfig(APPID, APPKEY, "feature", "off");
        assertEquals("off", client.getConfig(APPID, APPKEY, "feature", new ConfigListener() {

            @Override
            public void update(String value) {
                updates.add(value);
            }
        }));

        client.setConfig(APPID, APPKEY, "feature", "on");

        // poll gives null after 10 s without an update, which fails the assert.
        assertEquals("on", updates.poll(10, TimeUnit.SECONDS));
        // The snapshot may lag the listener, so this polls up to 5 s.
        for (int i = 0; i < 50 && !"on".equals(snapshotValue("feature")); i++) {
            Thread.sleep(100);
        }
        assertEquals("on", snapshotValue("feature"));
    }

    @Test
    public void serverListRotatesOverTheStandInsAddresses() throws Exception {
        client.setConfig(APPID, APPKEY, "any", "value");

        Set<String> seen = new HashSet<String>();
        // Up to 150 × 100 ms = 15 s, stopping once two distinct addresses are seen. The set
        // comparison fails on one address or on an address the stub doesn't have.
        for (int i = 0; i < 150 && seen.size() < 2; i++) {
            seen.add(ConfigServer.getInstance().getOneServer());
            Thread.sleep(100);
        }
        assertEquals(new HashSet<String>(server.getAddresses()), seen);
    }

    @Test
    public void withTheServerStoppedGetConfigFallsBackToTheSnapshot() throws Exception {
        client.setConfig(APPID, APPKEY, "timeout", "3s");
        client.getConfig(APPID, APPKEY, "timeout", null);
        // The value changes after the read, so the fallback must show the snapshot caught up to
        // "5s". This loop waits up to 10 s for that before the server goes down.
        client.setConfig(APPID, APPKEY, "timeout", "5s");
        for (int i = 0; i < 100 && !"5s".equals(snapshotValue("timeout")); i++) {
            Thread.sleep(100);
        }

        // Ports are kept so the replacement stub can bind the same addresses the client already
        // holds. Its store starts empty.
        int[] ports = new int[2];
        for (int i = 0; i < ports.length; i++) {
            String address = server.getAddresses().get(i);
            ports[i] = Integer.parseInt(address.substring(address.indexOf(':') + 1));
        }
        server.stop();
        try {
            // With no server answering, "5s" can only come from the snapshot.
            assertEquals("5s", client.getConfig(APPID, APPKEY, "timeout", null));
            try {
                client.getConfig(APPID, APPKEY, "never.set", null);
                fail("a key with no value anywhere must throw");
            } catch (ConfigException expected) {
            }
        } finally {
            // In finally, so later tests get a server even when an assertion here fails.
            server = new ConfigCenterStub(APPS, ports);
        }
    }

    @Test
    public void aSecondEnvIsRefused() {
        try {
            new DefaultConfigCenterClient("gray");
            fail("a second env must be refused");
        } catch (RuntimeException e) {
            // The env set up for the class is "daily", so any other is refused.
            assertTrue(e.getMessage().startsWith("env is already existed: daily"));
        }
    }
}
