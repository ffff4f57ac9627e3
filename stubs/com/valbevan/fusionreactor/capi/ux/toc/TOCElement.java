// Stand-in for the host's API: only the members that the plug-in calls.
package com.valbevan.fusionreactor.capi.ux.toc;

public abstract class TOCElement {
    protected final String name;
    protected final String link;
    private IVisibilityAuthority visibilityAuthority;

    protected TOCElement(String name, String link) {
        this.name = name;
        this.link = link;
    }

    public void setVisibilityAuthority(IVisibilityAuthority visibilityAuthority) {
        this.visibilityAuthority = visibilityAuthority;
    }

    public String toString() {
        return name + " -> " + link + " [" + visibilityAuthority + "]";
    }
}
