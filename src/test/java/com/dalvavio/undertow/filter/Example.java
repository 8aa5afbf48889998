package com.dalvavio.undertow.filter;

import io.undertow.Undertow;

/**
 * Starts a server on localhost at the port args[0], allowing the hosts args[1], in front of a handler saying hello.
 */
public class Example {

    public static void main(String[] args) {

        HostHeaderFilter filter = new HostHeaderFilter(exchange -> exchange.getResponseSender().send("Hello"));
        filter.setAllowedHosts(args[1]);

        Undertow.builder().addHttpListener(Integer.parseInt(args[0]), "localhost").setHandler(filter).build().start();
    }
}
