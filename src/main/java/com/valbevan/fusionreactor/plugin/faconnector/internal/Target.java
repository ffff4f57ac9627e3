/*
 * Holds one connector target as a URL plus a count, and splits the URL text into host, port,
 * application name and data collector by plain index searches. Each getter takes the URL with its
 * authority removed by URLUtils and skips past the first ':' plus two characters (the '//'). It
 * then cuts at ':' and '/' characters, and any cut that runs off the string yields an empty
 * string. The user name and password come from the URL through URLUtils.
 */
package com.valbevan.fusionreactor.plugin.faconnector.internal;

import com.valbevan.fusionreactor.plugin.template.helper.Formatter;

import java.net.MalformedURLException;
import java.net.URL;

public class Target {
    private long countNumber;
    private URL url;

    /**
     * A malformed URL leaves url null and countNumber 0, because both assignments come after the
     * URL constructor.
     */
    public Target(String url, int countNumber) {
        try {
            this.url = new URL(url);
            this.countNumber = countNumber;
        } catch (MalformedURLException e) {
            // an invalid URL leaves the target without URL and count
        }
    }

    public long getCountNumber() {
        return countNumber;
    }

    public URL getURL() {
        return url;
    }

    public String getUserName() {
        return Formatter.urlUnEscape(URLUtils.getUsername(url));
    }

    public String getPassword() {
        return URLUtils.getDecodedPassword(url);
    }

    public String getHost() {
        try {
            String urls = URLUtils.getURLWithoutAuthority(url).toString();
            urls = urls.substring(urls.indexOf(":") + 3);
            return Formatter.urlUnEscape(urls.substring(0, urls.indexOf(":")));
        } catch (StringIndexOutOfBoundsException e) {
            return "";
        }
    }

    public String getPort() {
        try {
            String urls = URLUtils.getURLWithoutAuthority(url).toString();
            urls = urls.substring(urls.indexOf(":") + 3);
            urls = urls.substring(urls.indexOf(":") + 1);
            return urls.substring(0, urls.indexOf("/"));
        } catch (StringIndexOutOfBoundsException e) {
            return "";
        }
    }

    /**
     * Continuing that example, three '/' skips from 8080/a/b/app/coll reach app/coll, and the text
     * up to the next '/' gives app. Fewer segments make the final cut fail, which returns "".
     */
    public String getApplicationName() {
        try {
            String urls = URLUtils.getURLWithoutAuthority(url).toString();
            urls = urls.substring(urls.indexOf(":") + 3);
            urls = urls.substring(urls.indexOf(":") + 1);
            urls = urls.substring(urls.indexOf("/") + 1);
            urls = urls.substring(urls.indexOf("/") + 1);
            urls = urls.substring(urls.indexOf("/") + 1);
            return Formatter.urlUnEscape(urls.substring(0, urls.indexOf("/")));
        } catch (StringIndexOutOfBoundsException e) {
            return "";
        }
    }

    /**
     * This follows the same walk as getApplicationName but returns everything after the
     * application segment, here coll, including any further '/' segments.
     */
    public String getDataCollector() {
        try {
            String urls = URLUtils.getURLWithoutAuthority(url).toString();
            urls = urls.substring(urls.indexOf(":") + 3);
            urls = urls.substring(urls.indexOf(":") + 1);
            urls = urls.substring(urls.indexOf("/") + 1);
            urls = urls.substring(urls.indexOf("/") + 1);
            urls = urls.substring(urls.indexOf("/") + 1);
            return Formatter.urlUnEscape(urls.substring(urls.indexOf("/") + 1));
        } catch (StringIndexOutOfBoundsException e) {
            return "";
        }
    }

    /**
     * Only the text prefix is tested, so any URL string starting with https counts.
     */
    public boolean isHTTPS() {
        String urls = URLUtils.getURLWithoutAuthority(url).toString();
        return urls.startsWith("https");
    }
}
