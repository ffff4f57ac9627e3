// Stand-in for the host's API: only the members that the plug-in calls.
package com.valbevan.fusionreactor.plugin.template.helper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class Formatter {
    public static String urlUnEscape(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
