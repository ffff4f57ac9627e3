// Stand-in for the host's API: only the members that the plug-in calls.
package com.valbevan.fusionreactor.plugin.ux;

import com.valbevan.fusionreactor.plugin.security.Role;

public class UxTocContribution {
    private final String section;
    private final String name;
    private final boolean external;
    private final String link;
    private final boolean inFrame;
    private final Role role;

    public UxTocContribution(String section, String name, boolean external, String link, boolean inFrame, Role role) {
        this.section = section;
        this.name = name;
        this.external = external;
        this.link = link;
        this.inFrame = inFrame;
        this.role = role;
    }

    public String toString() {
        return section + " / " + name + " -> " + link + " (external=" + external + ", inFrame=" + inFrame + ", role=" + role + ")";
    }
}
