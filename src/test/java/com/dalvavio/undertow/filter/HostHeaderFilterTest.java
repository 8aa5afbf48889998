/*
 * Tests HostHeaderFilter by starting a real Undertow server on a free port for each request,
 * writing a raw HTTP/1.0 request over a socket, and checking the status line. The reached flag is
 * cleared before each send and set only by next, so a test can tell whether a request got past the
 * filter.
 */
package com.dalvavio.undertow.filter;

import static org.junit.Assert.*;

import io.undertow.Undertow;
import io.undertow.server.HttpHandler;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class HostHeaderFilterTest {

    /**
     * Volatile because next sets it on a server thread while the test thread reads it afterwards.
     */
    private volatile boolean reached;
    private final HttpHandler next = exchange -> {

        reached = true;
        exchange.getResponseSender().send("reached");
    };

    private String send(HostHeaderFilter filter, String headers) throws Exception {

        reached = false;
        // Port 0 lets the system pick a free port, which is read back from the listener info
        // below.
        Undertow server = Undertow.builder().addHttpListener(0, "localhost").setHandler(filter).build();
        server.start();
        try (Socket socket = new Socket("localhost", ((InetSocketAddress) server.getListenerInfo().get(0).getAddress()).getPort())) {

            // An HTTP/1.0 request without keep-alive makes the server close the connection after
            // replying, so readAllBytes returns the whole response. The extra CRLF ends the header
            // block.
            socket.getOutputStream().write(("GET / HTTP/1.0\r\n" + headers + "\r\n").getBytes(StandardCharsets.US_ASCII));
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
        } finally {
            server.stop();
        }
    }

    private HostHeaderFilter allowing(String hosts) {

        HostHeaderFilter filter = new HostHeaderFilter(next);
        filter.setAllowedHosts(hosts);
        return filter;
    }

    @Test
    public void allowedHostsGoThrough() throws Exception {

        HostHeaderFilter filter = allowing("example.com,other.org");

        // The upper-case host still passes, so matching ignores case.
        String response = send(filter, "Host: EXAMPLE.com\r\n");
        assertTrue(response, response.startsWith("HTTP/1.0 200") && response.endsWith("reached"));

        response = send(filter, "Host: example.com\r\nX-Forwarded-Host: other.org\r\n");
        assertTrue(response, response.startsWith("HTTP/1.0 200") && response.endsWith("reached"));
    }

    @Test
    public void otherHostsAreRejected() throws Exception {

        HostHeaderFilter filter = allowing("example.com,other.org");

        assertTrue(send(filter, "Host: evil.com\r\n").startsWith("HTTP/1.0 400"));
        assertFalse(reached);

        // Each host header present must be allowed, not just Host.
        assertTrue(send(filter, "Host: example.com\r\nX-Forwarded-Host: evil.com\r\n").startsWith("HTTP/1.0 400"));
        assertFalse(reached);
    }

    @Test
    public void requestWithoutHostHeadersGoesThrough() throws Exception {

        // Sends no Host header at all.
        assertTrue(send(allowing("example.com"), "").startsWith("HTTP/1.0 200"));
        assertTrue(reached);
    }

    @Test
    public void filterWithoutAllowedHostsRejects() throws Exception {

        // With no allowed hosts ever set, every host is rejected.
        assertTrue(send(new HostHeaderFilter(next), "Host: example.com\r\n").startsWith("HTTP/1.0 400"));
    }

    @Test
    public void emptyAllowedHostsThrow() {

        assertThrows(IllegalArgumentException.class, () -> new HostHeaderFilter(next).setAllowedHosts(null));
        assertThrows(IllegalArgumentException.class, () -> new HostHeaderFilter(next).setAllowedHosts(""));
    }
}
