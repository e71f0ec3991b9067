// Base of the online photo services' stand-ins (InstagramServer, FlickrServer, ...): an HTTP server on a free
// loopback port of this machine, which a test routes the service's hosts to.
package com.zalrolix.backend;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public abstract class LoopbackServer {
    protected final HttpServer http;

    protected LoopbackServer(HttpServer http) {
        this.http = http;
    }

    /** A server on a free loopback port, not started yet. */
    protected static HttpServer loopback() throws IOException {
        return HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }
}
