/*
 * Lets a request through to the wrapped handler only when each non-empty Host and X-Forwarded-Host
 * value equals, ignoring case, an entry of the allowed list; otherwise it logs the offending
 * header and answers 400. The list comes from setAllowedHosts, and until that is called any
 * request carrying either header is rejected.
 */
package com.dalvavio.undertow.filter;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;
import io.undertow.util.StatusCodes;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostHeaderFilter implements HttpHandler {

    private final static String REJECTED_REQUEST_BECAUSE_OF_INVALID_HEADER = "Rejected request because of invalid {} header: {}";
    private final static Logger LOGGER = LoggerFactory.getLogger(HostHeaderFilter.class);


    private HttpHandler next;
    private List<String> allowedHosts;

    public HostHeaderFilter(HttpHandler next) {

        this.next = next;

        LOGGER.info("Initialized HostHeaderFilter");
    }

    @Override
    public void handleRequest(HttpServerExchange exchange) throws Exception {

        String host = exchange.getRequestHeaders().getFirst(Headers.HOST);
        String xHost = exchange.getRequestHeaders().getFirst(Headers.X_FORWARDED_HOST);

        boolean ignoreHost = host == null || host.isEmpty();
        boolean ignoreXHost = xHost == null || xHost.isEmpty();


        //Both headers are empty, fall through, request is ok
        if(ignoreHost && ignoreXHost){

            next.handleRequest(exchange);
            return;
        }

        boolean hostValid = false;
        boolean xhostValid = false;

        if(allowedHosts != null){

            // Each header is checked against every entry independently, so the two may match
            // different entries; the loop exits once both have matched.
            for(String allowedHost: allowedHosts){

                // An absent header counts as valid, e.g. Host "A.com", no X-Forwarded-Host, list
                // [b.com, a.com]: the first entry sets only xhostValid, the second sets hostValid
                // and the request passes.
                hostValid = hostValid || (ignoreHost ? true : allowedHost.equalsIgnoreCase(host));
                xhostValid = xhostValid || (ignoreXHost ? true : allowedHost.equalsIgnoreCase(xHost));

                //finish as soon as both are ok, fall through, request is ok
                if(hostValid && xhostValid){

                    next.handleRequest(exchange);
                    return;
                }
            }
        }

        // Only headers that were present and unmatched are logged.
        if(!ignoreHost && !hostValid)
            LOGGER.warn(REJECTED_REQUEST_BECAUSE_OF_INVALID_HEADER, Headers.HOST, host);
        if(!ignoreXHost && !xhostValid)
            LOGGER.warn(REJECTED_REQUEST_BECAUSE_OF_INVALID_HEADER, Headers.X_FORWARDED_HOST, xHost);

        exchange.setStatusCode(StatusCodes.BAD_REQUEST);
        exchange.endExchange();
    }

    public void setAllowedHosts(String hosts) {

        if(hosts != null && !hosts.isEmpty()){

            allowedHosts = new ArrayList<>();

            // Tokens are not trimmed, so "a.com, b.com" stores " b.com", which a Host of "b.com"
            // never matches.
            StringTokenizer tokenizer = new StringTokenizer(hosts, ",");

            while (tokenizer.hasMoreTokens()){

                allowedHosts.add(tokenizer.nextToken());
            }

            LOGGER.info("Allowed hosts are: {} ", String.join(", ", allowedHosts));
        } else{
            // An empty string is rejected too, not only null.
            throw new IllegalArgumentException("Allowed hosts must not be null");
        }
    }
}
