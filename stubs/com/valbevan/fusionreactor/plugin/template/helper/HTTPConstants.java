// Stand-in for the host's API: only the members that the plug-in calls.
package com.valbevan.fusionreactor.plugin.template.helper;

import java.util.Locale;

import org.apache.http.impl.EnglishReasonPhraseCatalog;

public class HTTPConstants {
    public static String getStringCode(int code) {
        return code + " " + EnglishReasonPhraseCatalog.INSTANCE.getReason(code, Locale.ENGLISH);
    }
}
