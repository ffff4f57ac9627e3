/*
 * Runs testTargetOnSave against a local Fram server and checks the map it returns. The right
 * password must give status 200 and the server's fruid, a wrong one must give 401 and an empty
 * fruid, and a port with nothing listening must give -1.
 */
package com.valbevan.fusionreactor.plugin.faconnector.internal.pages;

import static org.junit.Assert.assertEquals;

import com.valbevan.fusionreactor.toolkit.encrypt.Des;

import java.net.ServerSocket;
import java.net.URL;
import java.util.Map;

import org.junit.Test;

import standin.fram.Fram;

public class TargetOnSaveTest {
    /**
     * Builds the URL in saved form, with the password Des-encrypted in the user info, and passes
     * null as the fetcher service.
     */
    private static Map test(int port, String password) throws Exception {
        return TargetTest.testTargetOnSave(
                new URL("http://restUser:" + Des.enc(password) + "@127.0.0.1:" + port + "/fram/frest.cfm"), null);
    }

    @Test
    public void testsTheTargetWithItsCredentials() throws Exception {
        Fram fram = new Fram(0, "/fram", "restUser", "secret", "abc-123");
        try {
            Map good = test(fram.getPort(), "secret");
            assertEquals(200, good.get("status"));
            assertEquals("abc-123", good.get("fruid"));

            // The wrong password makes the retry with credentials answer 401 as well; only a 200
            // body is parsed, so fruid falls back to "".
            Map wrong = test(fram.getPort(), "wrong");
            assertEquals(401, wrong.get("status"));
            assertEquals("", wrong.get("fruid"));
        } finally {
            fram.stop();
        }
    }

    @Test
    public void nothingListeningGivesMinusOne() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // With nothing listening, the fetcher's status is -1, and testTargetOnSave puts it in the
        // map unchanged.
        assertEquals(-1, test(port, "secret").get("status"));
    }
}
