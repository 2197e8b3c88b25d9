/*
 * Runs the client end to end against a live server. It stores two keys with setConfig and reads
 * them back with getConfig, watching one of them with a listener. It then changes the watched key
 * and waits up to 10 s for the listener, prints four picks from the server list, and shows the
 * exception for a key with no value. The CountDownLatch is the only state shared with the listener
 * callback.
 */
package com.ixvoza.config.center.example;

import com.ixvoza.config.center.client.ConfigException;
import com.ixvoza.config.center.client.ConfigListener;
import com.ixvoza.config.center.client.ConfigServer;
import com.ixvoza.config.center.client.DefaultConfigCenterClient;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Uses the library as an application does. Arguments: endpoint appid appkey, for example
 * 127.0.0.1:17001 1001 k3y-1001 against the stand-in server started as the README says.
 */
public class ConfigExample {

    public static void main(String[] args) throws Exception {
        long start = System.currentTimeMillis();
        // Argument order is endpoint, appid, appkey; fewer than three arguments end the run with
        // ArrayIndexOutOfBoundsException.
        int appid = Integer.parseInt(args[1]);
        String appkey = args[2];
        DefaultConfigCenterClient client = new DefaultConfigCenterClient("daily");
        client.setEndpoint(args[0]);

        System.out.println("setConfig db.url: " + client.setConfig(appid, appkey, "db.url", "jdbc:mysql://127.0.0.1/app"));
        System.out.println("setConfig feature: " + client.setConfig(appid, appkey, "feature", "off"));
        System.out.println("getConfig db.url = " + client.getConfig(appid, appkey, "db.url", null));
        final CountDownLatch updated = new CountDownLatch(1);
        System.out.println("getConfig feature = " + client.getConfig(appid, appkey, "feature", new ConfigListener() {

            @Override
            public void update(String value) {
                System.out.println("listener: feature is now " + value);
                updated.countDown();
            }
        }));

        System.out.println("setConfig feature: " + client.setConfig(appid, appkey, "feature", "on"));
        // await returns false on timeout, so a missed update is only printed and the run goes on.
        if (!updated.await(10, TimeUnit.SECONDS)) {
            System.out.println("listener: no update within 10 s");
        }

        // ConfigServer fetches the server's address list 5 s after the client starts, then every 5 s
        Thread.sleep(Math.max(0, start + 6000 - System.currentTimeMillis()));
        // The sleep above waits until 6 s after start: 2.5 s elapsed gives 3.5 s. Math.max keeps
        // the argument from going negative, which Thread.sleep rejects.
        for (int i = 0; i < 4; i++) {
            System.out.println("server: " + ConfigServer.getInstance().getOneServer());
        }

        // Only ConfigException is caught here; any other exception ends main.
        try {
            client.getConfig(appid, appkey, "never.set", null);
        } catch (ConfigException e) {
            System.out.println("getConfig never.set: " + e);
        }
        // Ends the process without waiting for any other threads still running.
        System.exit(0);
    }
}
