// Stand-in for the host's API: only the members that the plug-in calls.
package com.valbevan.fusionreactor.capi;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;

public interface IFRAPI {
    IConfiguration getRunningConfiguration();
}
