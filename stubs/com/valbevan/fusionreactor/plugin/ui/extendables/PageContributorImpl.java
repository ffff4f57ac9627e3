// Stand-in for the host's API: only the members that the plug-in calls.
package com.valbevan.fusionreactor.plugin.ui.extendables;

import java.util.HashMap;
import java.util.Map;

public abstract class PageContributorImpl {
    protected Map parameters = new HashMap();
    private String pageString;

    public abstract void doCommand() throws Exception;

    protected abstract String getPageUrlId();

    protected abstract String getRequiredUserLevel();

    public void setParameters(Map parameters) {
        this.parameters = parameters;
    }

    protected void setPageString(String pageString) {
        this.pageString = pageString;
    }

    public String getPageString() {
        return pageString;
    }

    protected String buildBundleResourceLink(String resource) {
        return "resources" + resource;
    }
}
