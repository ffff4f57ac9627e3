// Stand-in for the host's API: only the members that the plug-in calls.
package com.valbevan.fusionreactor.plugin.template.helper;

public class Link {
    public static String reactorCommand(String cmd, String extraParams) {
        return "fhtml?mode=" + cmd + extraParams;
    }

    public static String reactorCommandHref(String cmd, String extraParams, String text) {
        return "<a href=\"" + reactorCommand(cmd, extraParams) + "\">" + text + "</a>";
    }

    public static String reactorTocCommand(String cmd, String extraParams, String section) {
        return reactorCommand(cmd, extraParams + "&section=" + section);
    }

    public static String reactorTocCommand(String cmd, String section) {
        return reactorTocCommand(cmd, "", section);
    }
}
