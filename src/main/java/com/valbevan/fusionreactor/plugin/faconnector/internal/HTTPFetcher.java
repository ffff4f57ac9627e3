/*
 * Wraps HttpURLConnection to send one request with the stored headers and form parameters, then
 * record the status code and response headers and return the body as a string. Digest
 * authentication is a two-step sequence: a first fetchData stores the WWW-Authenticate challenge
 * in responseHeaders, addAuthentication then reads realm and nonce from it and stores an
 * Authorization header, and a second fetchData sends that header. The method field is shared
 * between the request line and the digest, so setPostParameter must be called before
 * addAuthentication for the hashes to match the method actually sent.
 */
package com.valbevan.fusionreactor.plugin.faconnector.internal;

import com.valbevan.fusionreactor.plugin.template.helper.HTTPConstants;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP Fetcher
 */
public final class HTTPFetcher {

    public static final String GET = "GET";
    public static final String POST = "POST";
    public static final String RESPONSE_AUTH_HEADER = "WWW-Authenticate";
    public static final String UTF8 = "utf-8";

    /**
     * Used only by the no-argument fetchData and applied as the connect timeout; no read timeout
     * is set.
     */
    private static final int TIME_OUT = 3000;

    private final URL url;
    /**
     * A non-empty map is what makes fetchData write a request body; being a HashMap, the order of
     * pairs in that body is not fixed.
     */
    private final Map<String, String> parameters = new HashMap<String, String>();
    private String encoding = UTF8;
    /**
     * Stays GET until setPostParameter switches it, and is also hashed into the digest response.
     */
    private String method = GET;
    /**
     * Holds 0 before any fetch and -1 after a fetch that threw.
     */
    private int responseCode;
    /**
     * Null until a fetch gets as far as reading headers; a fetch that fails earlier leaves the
     * previous response's headers in place.
     */
    private Map<String, List<String>> responseHeaders;
    private Map<String, String> requestHeaders = new HashMap<String, String>();

    /**
     * Not cleared by a later successful fetch, so it can describe an earlier request.
     */
    private Exception caughtException;

    /**
     * Constructor, remember to set parameters!
     */
    public HTTPFetcher( final String url ) throws MalformedURLException {
        this( new URL( url ) );
    }

    /**
     * Constructor, remember to set parameters!
     */
    public HTTPFetcher( final URL url ) {
        this.url = url;
    }

    /**
     * A repeated key replaces the earlier value, and addAuthentication writes its Authorization
     * header into this same map.
     */
    public final void putHeader( final String key, final String value ) {
        requestHeaders.put( key, value );
    }

    /**
     * Send request with a default timeout
     *
     * @return response body, null if request failed (call getStatusCode to see HTTP returned for all HTTP error codes)
     */
    public final String fetchData() {
        return fetchData( TIME_OUT );
    }

    /**
     * Send request
     *
     * @param timeoutMillis connection timeout, in milliseconds.
     * @return response body, null if request failed (call getStatusCode to see HTTP returned for all HTTP error codes)
     */
    public final String fetchData( final int timeoutMillis ) {
        HttpURLConnection conn = null;
        // Starting from "" means a non-200 reply such as 401 returns an empty string; null is
        // returned only when an exception is thrown.
        String ret = "";

        try {
            conn = ( HttpURLConnection ) url.openConnection();
            conn.setConnectTimeout( timeoutMillis );

            for ( final Map.Entry<String, String> entry : requestHeaders.entrySet() ) {
                conn.setRequestProperty( entry.getKey(), entry.getValue() );
            }

            // The method is set only here, so a request without parameters goes out with the
            // connection's default method regardless of the method field.
            if ( !parameters.isEmpty() ) {
                conn.setRequestMethod( method );
                conn.setDoOutput( true );
                final DataOutputStream dos = new DataOutputStream( conn.getOutputStream() );
                // writeBytes keeps only the low byte of each char, which is lossless because
                // parametersAsString yields URL-encoded ASCII.
                dos.writeBytes( parametersAsString() );
                dos.flush();
                dos.close();
            }

            // Read the response
            responseCode = conn.getResponseCode();
            responseHeaders = conn.getHeaderFields();

            // Only exactly 200 reads the body; other success codes such as 201 or 204 also return
            // "".
            if ( responseCode == 200 ) {
                final InputStream stream = conn.getInputStream();
                if ( stream != null ) {
                    ret = streamToString( stream );
                }
            }
        } catch ( final Exception e ) {
            // The -1 sentinel is what getStatusCodeString turns into "Connection Error".
            responseCode = -1; // indicates a connection error
            caughtException = e;
            return null;
        } finally {
            // Runs on both the normal and the exception path, including after the return null in
            // the catch block.
            if ( conn != null ) {
                conn.disconnect();
            }
        }

        return ret;
    }

    /**
     * Decodes with the encoding field in 4096-char chunks until read returns -1; an unsupported
     * encoding fails in the reader constructor before anything is read, so the result is then "".
     */
    private String streamToString( final InputStream stream ) throws IOException {
        final char[] buffer = new char[ 4096 ];
        final StringBuilder out = new StringBuilder();
        try {
            final Reader in = new InputStreamReader( stream, encoding );
            try {
                int rsz = 0;
                while ( ( rsz = in.read( buffer, 0, buffer.length ) ) >= 0 ) {
                    out.append( buffer, 0, rsz );
                }
            } finally {
                in.close();
            }
        } catch ( final UnsupportedEncodingException ignored ) { // ignored
        }
        return out.toString();
    }

    /**
     * Joins pairs as key=value separated by '&', skipping null keys and sending null values as
     * empty; for example {a:"x y", b:null} gives "a=x+y&b=" in some order.
     */
    private String parametersAsString() {
        String key, value;
        String enKey, enValue;

        final StringBuilder post = new StringBuilder();
        for ( final Map.Entry<String, String> entry : parameters.entrySet() ) {
            key = entry.getKey();
            value = entry.getValue();

            if ( key == null ) {
                continue;
            }

            if ( value == null ) {
                value = "";
            }

            try {
                enKey = URLEncoder.encode( key, encoding );
                enValue = URLEncoder.encode( value, encoding );
            } catch ( final UnsupportedEncodingException e ) { // we're doomed, just encode stuff in platform default
                enKey = entry.getKey();
                enValue = entry.getValue();
                if ( enKey == null ) {
                    continue;
                }

                if ( enValue == null ) {
                    enValue = "";
                }

                enKey = URLEncoder.encode( enKey );
                enValue = URLEncoder.encode( enValue );
            }

            post.append( enKey ).append( "=" ).append( enValue ).append( "&" );
        }
        // Needed when every key was null: the string is empty and trimming the last character
        // would call substring(0, -1).
        if ( post.length() == 0 ) {
            return post.toString();
        }
        return post.substring( 0, post.length() - 1 );
    }

    /**
     * @return response code (HTTP), -1 if connection failed completely
     */
    public final int getStatusCode() {
        return responseCode;
    }

    /**
     * @return headers of the response
     */
    public Map<String, List<String>> getResponseHeaders() {
        return responseHeaders;
    }

    public List<String> getResponseHeader( final String key ) {
        return responseHeaders != null ? responseHeaders.get( key ) : null;
    }

    /**
     * @return string version of the status code, "Connection Error" if the connection failed
     */
    public final String getStatusCodeString() {
        // Checked first so the sentinel never reaches the status-code lookup.
        if ( responseCode == -1 ) { // indicates a connection error
            return "Connection Error";
        }
        return HTTPConstants.getStringCode( responseCode );
    }

    /**
     * Set parameters for the request
     *
     * @param key
     * @param value
     */
    public final void setPostParameter( final String key, final String value ) {
        // Any parameter forces POST; setting the same key again replaces its value.
        method = POST;
        parameters.put( key, value );
    }

    /**
     * Set the encoding of the request/response contents.
     */
    public void setEncoding( final String encoding ) {
        this.encoding = encoding;
    }

    /***
     * add authentication parameters to this request, including the authentication string in headers
     *
     * @param userName
     * @param password
     */
    public final void addAuthentication( final String userName, final String password ) {
        // Takes realm and nonce from the last response's challenge, so a fetch must come first;
        // without a WWW-Authenticate header both are null and are hashed as the text "null".
        final String realm = getRealm();
        final String nonce = getNonce();
        final String path = getPath();

        addAuthentication( userName, password, path, nonce, realm );
    }

    /***
     * add authentication parameters to this request, including the authentication string in headers
     *
     * @param userName
     * @param password
     */
    public final void addAuthentication( final String userName, final String password,
            final String urlPath, final String nonce, final String realm ) {
        // Digest without qop, nc or cnonce: HA1 = MD5(user:realm:password), HA2 = MD5(method:uri),
        // response = MD5(HA1:nonce:HA2), each as lowercase hex.
        final String A1 = new StringBuffer().append( userName ).append( ":" ).append( realm ).append( ":" ).append( password )
                .toString();
        // Reads the method at call time, so a later setPostParameter would leave the header hashed
        // for GET.
        final String A2 = new StringBuffer().append( method ).append( ":" ).append( urlPath ).toString();
        final String ha1 = hash( A1 );
        final String ha2 = hash( A2 );
        final String kd = new StringBuffer().append( ha1 ).append( ":" ).append( nonce ).append( ":" ).append( ha2 ).toString();

        requestHeaders.put( "Authorization", new StringBuffer()
                .append( "Digest realm=\"" ).append( realm )
                .append( "\",username=\"" ).append( userName )
                .append( "\",uri=\"" ).append( urlPath )
                .append( "\",nonce=\"" ).append( nonce )
                .append( "\",response=\"" ).append( hash( kd ) )
                .append( "\",opaque=\"OPAQUE\"" )
                .toString()
        );
    }

    /**
     * Bytes come from the platform default charset, not the encoding field; returns null if the
     * MD5 algorithm is unavailable.
     */
    private static String hash( final String string ) {
        try {
            final MessageDigest md5 = MessageDigest.getInstance( "MD5" );
            md5.update( string.getBytes() );
            return getHex( md5.digest() ).toLowerCase();
        } catch ( final NoSuchAlgorithmException e ) {
            e.printStackTrace();
        }
        return null;
    }

    private static final String HEXES = "0123456789ABCDEF";

    /**
     * Emits two uppercase hex digits per byte, high nibble first; masking before the shift avoids
     * sign extension, so byte -1 gives 0xF0 >> 4 = 15 and 0x0F, that is "FF".
     */
    private static String getHex( final byte[] raw ) {
        if ( raw == null ) {
            return null;
        }
        final StringBuilder hex = new StringBuilder( 2 * raw.length );
        for ( final byte b : raw ) {
            hex.append( HEXES.charAt( ( b & 0xF0 ) >> 4 ) )
                    .append( HEXES.charAt( ( b & 0x0F ) ) );
        }
        return hex.toString();
    }

    /**
     * @return the authentication challenge headers of the response
     */
    private List<String> getResponseAuthHeader() {
        return getResponseHeader( RESPONSE_AUTH_HEADER );
    }

    /***
     * @return get the path part of the URL
     */
    public String getPath() {
        return getPath( url.toString() );
    }

    /***
     * @return get the path part of the URL
     */
    public static String getPath( final String url ) {
        final String hostAndPath = url.substring( url.indexOf( "://" ) + 3 );
        return hostAndPath.substring( hostAndPath.indexOf( "/" ) );
    }

    /***
     * @return get the nonce part in header
     */
    public String getNonce() {
        // Returns null when the header is absent, whereas the static overload returns "" for an
        // empty list.
        final List<String> header = getResponseAuthHeader();
        if ( header == null ) {
            return null;
        }
        return getNonce( header );
    }

    /***
     * @return get the nonce part in header
     */
    public static String getNonce( final List<String> header ) {
        if ( header == null || header.size() == 0 ) {
            return "";
        }
        // Only the first header value is searched; the greedy leading .* backtracks, so the last
        // nonce="..." occurrence in that value is the one captured.
        return getFromHeader( header.get( 0 ), ".*nonce=\"(.+?)\"" );
    }

    /***
     * @return get the realm part in header
     */
    public String getRealm() {
        final List<String> header = getResponseAuthHeader();
        if ( header == null ) {
            return null;
        }
        return getRealm( header );
    }

    /***
     * @return get the realm part in header
     */
    public static String getRealm( final List<String> header ) {
        if ( header == null || header.size() == 0 ) {
            return null;
        }
        // Unlike getNonce, an empty or null list gives null here.
        return getFromHeader( header.get( 0 ), ".*realm=\"(.+?)\"" );
    }

    private static String getFromHeader(
            final String header, final String regex ) {
        // The pattern is compiled on every call; group 1 is the quoted text the callers' regexes
        // capture.
        final Pattern pattern = Pattern.compile( regex );
        final Matcher matcher = pattern.matcher( header );
        if ( matcher.find() ) {
            return matcher.group( 1 );
        }
        return null;
    }

    /**
     * Holds the exception from the most recent failed fetchData, or null if none has failed yet.
     */
    public Exception getCaughtException() {
        return caughtException;
    }
}
