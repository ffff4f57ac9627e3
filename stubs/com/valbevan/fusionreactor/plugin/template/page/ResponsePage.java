// Stand-in for the host's API: only the members that the plug-in calls.
package com.valbevan.fusionreactor.plugin.template.page;

import org.json.simple.JSONObject;

public class ResponsePage extends JSONObject {
    private ResponsePage(String status, String message) {
        put("status", status);
        put("message", message);
    }

    public static ResponsePage successResponse(String message) {
        return new ResponsePage("success", message);
    }

    public static ResponsePage warningResponse(String message) {
        return new ResponsePage("warning", message);
    }

    public static ResponsePage errorResponse(String message) {
        return new ResponsePage("error", message);
    }

    public static ResponsePage exceptionResponse(Exception exception) {
        return new ResponsePage("exception", exception.toString());
    }

    public ResponsePage setTimeout(int timeout) {
        put("timeout", timeout);
        return this;
    }
}
