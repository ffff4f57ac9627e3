package com.valbevan.fusionreactor.plugin.faconnector.internal;

import com.valbevan.fusionreactor.toolkit.encrypt.Des;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads the parts of a target URL whose user info holds the user name and the Des-encrypted password.
 */
public final class URLUtils {

    /**
     * @return the user part of the URL's user info as it stands, still escaped; "" without user info
     */
    public static String getUsername( final URL url ) {
        final String userInfo = url.getUserInfo();
        if ( userInfo == null ) {
            return "";
        }
        // Only the first colon splits user from password, so a colon in the password stays part of
        // it. The result is still escaped: "fa%20user:x" gives "fa%20user".
        final int colon = userInfo.indexOf( ":" );
        return colon < 0 ? userInfo : userInfo.substring( 0, colon );
    }

    /**
     * @return the password part of the URL's user info, decrypted; "" when it is empty
     */
    public static String getDecodedPassword( final URL url ) {
        final String userInfo = url.getUserInfo();
        // No user info, or no colon in it, gives an empty password, which is returned as ""
        // without calling Des.dec.
        final int colon = userInfo == null ? -1 : userInfo.indexOf( ":" );
        final String password = colon < 0 ? "" : userInfo.substring( colon + 1 );
        return password.equals( "" ) ? "" : Des.dec( password );
    }

    /**
     * @return the same URL without its user info: protocol://host:port/path
     */
    public static URL getURLWithoutAuthority( final URL url ) {
        try {
            // getPort() is -1 when the URL names no port, and this constructor keeps it that way.
            // getFile() keeps the query, but the fragment is dropped.
            return new URL( url.getProtocol(), url.getHost(), url.getPort(), url.getFile() );
        } catch ( final MalformedURLException e ) { // the protocol came from a valid URL
            throw new IllegalArgumentException( e );
        }
    }
}
