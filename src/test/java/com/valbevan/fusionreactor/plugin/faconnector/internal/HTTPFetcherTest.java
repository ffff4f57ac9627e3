/*
 * Checks the fetcher against a local Fram server. Without credentials, the first fetch must give
 * an empty body and status 401, and must expose the challenge's realm and path. After
 * addAuthentication, a second fetch on the same fetcher must return the server's JSON and 200.
 * With no server on the port, the fetcher must give a null body, status -1 and the text
 * "Connection Error".
 */
package com.valbevan.fusionreactor.plugin.faconnector.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.ServerSocket;

import org.junit.Test;

import standin.fram.Fram;

public class HTTPFetcherTest {
    @Test
    public void answersTheDigestChallenge() throws Exception {
        // The URL below is built from getPort(), not from the 0 passed here, so it uses whatever
        // port the server reports.
        Fram fram = new Fram(0, "/fram", "restUser", "secret", "abc-123");
        try {
            HTTPFetcher fetcher = new HTTPFetcher("http://127.0.0.1:" + fram.getPort() + "/fram/frest.cfm");
            // An unauthenticated answer gives an empty string, not null; null is what the second
            // test expects when the connection fails.
            assertEquals("", fetcher.fetchData());
            assertEquals(401, fetcher.getStatusCode());
            assertEquals("FRAM", fetcher.getRealm());
            assertEquals("/fram/frest.cfm", fetcher.getPath());

            // The credentials go to the fetcher that has already received the 401, and its next
            // fetch must succeed.
            fetcher.addAuthentication("restUser", "secret");
            assertEquals("{\"fruid\":\"abc-123\"}", fetcher.fetchData());
            assertEquals(200, fetcher.getStatusCode());
        } finally {
            // Stopping in finally releases the server even when an assertion above fails.
            fram.stop();
        }
    }

    @Test
    public void nothingListeningIsAConnectionError() throws Exception {
        // Binding port 0 gets a free port from the system; closing the socket at the end of the
        // try leaves nothing listening there, which is the case under test.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        HTTPFetcher fetcher = new HTTPFetcher("http://127.0.0.1:" + port + "/fram/frest.cfm");
        assertNull(fetcher.fetchData());
        assertEquals(-1, fetcher.getStatusCode());
        assertEquals("Connection Error", fetcher.getStatusCodeString());
    }
}
