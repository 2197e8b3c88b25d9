package com.ixvoza.config.center.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/** In a JVM of its own (surefire's reuseForks=false): no env has been set here yet. */
public class DefaultConfigCenterClientEnvTest {

    @Test
    public void anUnknownEnvIsRefused() {
        try {
            // Runs in a JVM of its own, because once any env is set a second one gets a different
            // message.
            new DefaultConfigCenterClient("nowhere");
            fail("an unknown env must be refused");
        } catch (RuntimeException e) {
            assertEquals("env is invalid: nowhere", e.getMessage());
        }
    }
}
