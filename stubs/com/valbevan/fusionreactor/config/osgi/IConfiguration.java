// Stand-in for the host's API: only the members that the plug-in calls.
package com.valbevan.fusionreactor.config.osgi;

import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;

import java.util.Map;

public interface IConfiguration {
    String getStringValue(String key);

    boolean getBooleanValue(String key);

    void applyChanges(Map changes) throws ConfigurationInvalidException;
}
