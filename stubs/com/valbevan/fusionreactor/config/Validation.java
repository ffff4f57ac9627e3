// Stand-in for the host's API: only the members that the plug-in calls.
package com.valbevan.fusionreactor.config;

public class Validation {
    public static class ConfigurationInvalidException extends Exception {
        public ConfigurationInvalidException(String message) {
            super(message);
        }
    }
}
