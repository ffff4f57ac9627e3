// Stand-in for the host's API: only the members that the plug-in calls.
package com.valbevan.fusionreactor.osgi;

import com.valbevan.fusionreactor.plugin.IPlugin;

public interface IPluginService {
    IPlugin getPlugin();
}
