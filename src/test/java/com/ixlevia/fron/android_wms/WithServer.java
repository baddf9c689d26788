package com.ixlevia.fron.android_wms;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import stub.WmsServer;

/** Runs the warehouse server stand-in, fresh from its data file, for each test class. */
public abstract class WithServer {
    static WmsServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = WmsServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }
}
