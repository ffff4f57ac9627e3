/*
 * Checks how Target splits a saved target URL. The user name and application name come back
 * unescaped, the password comes back Des-decrypted, the port comes back as a string, and the last
 * two path segments give the application name and the data collector. For a malformed string,
 * getURL must be null and the count must be 0, not the value passed in.
 */
package com.valbevan.fusionreactor.plugin.faconnector.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.valbevan.fusionreactor.toolkit.encrypt.Des;

import org.junit.Test;

public class TargetURLTest {
    @Test
    public void readsEachPartOfATargetURL() {
        // %20 in both the user info and the path is expected back as a space, and the Des.enc
        // password must come back as "s3cret".
        Target target = new Target("http://fa%20user:" + Des.enc("s3cret") + "@127.0.0.1:8087/fam/fa/my%20app/dc", 4);
        assertEquals("fa user", target.getUserName());
        assertEquals("s3cret", target.getPassword());
        assertEquals("127.0.0.1", target.getHost());
        assertEquals("8087", target.getPort());
        assertEquals("my app", target.getApplicationName());
        assertEquals("dc", target.getDataCollector());
        assertFalse(target.isHTTPS());
        assertEquals(4, target.getCountNumber());
    }

    @Test
    public void malformedURLLeavesNoURL() {
        // The count passed is 4, but 0 is expected back once parsing fails.
        Target target = new Target("not a url", 4);
        assertNull(target.getURL());
        assertEquals(0, target.getCountNumber());
    }
}
