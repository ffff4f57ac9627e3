// Stand-in for the host's API: only the members that the plug-in calls.
package com.valbevan.fusionreactor.plugin;

import java.util.List;
import java.util.Map;

public interface IPlugin {
    void init(IPluginPlatform platform);

    boolean isConfigurable();

    List getUxPluginConfigurationElements();

    List configure(Map configuredElements);
}
