/*
 * Wraps each test in a server on a port picked at start (0 asks for any free one) and sends the
 * app's plain HTTP to it as a proxy. Both properties are cleared afterwards.
 */
package com.evrenor.evrenor;

import com.evrenor.server.AppServer;

import org.junit.rules.ExternalResource;

/**
 * Starts the server stand-in on a free loopback port for each test and points the app at it the
 * way the README does: the JVM's http.proxyHost / http.proxyPort setting.
 */
public class AppServerRule extends ExternalResource {
    private AppServer server;

    @Override
    protected void before() throws Throwable {
        server = AppServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @Override
    protected void after() {
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
