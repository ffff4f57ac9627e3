// Stand-in for the host's API: only the members that the plug-in calls.
package com.valbevan.fusionreactor.plugin.caps;

import com.valbevan.fusionreactor.plugin.ux.IUxPage;

import java.util.List;
import java.util.Map;

public interface IUxContributor {
    IUxPage getPage(Map parameters, Map requestHeaders, String user, String path, String method);

    List getTocContributions();
}
