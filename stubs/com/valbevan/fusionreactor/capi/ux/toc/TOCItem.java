// Stand-in for the host's API: only the members that the plug-in calls.
package com.valbevan.fusionreactor.capi.ux.toc;

public class TOCItem extends TOCElement {
    private final boolean external;
    private final boolean inFrame;

    public TOCItem(String name, boolean external, String link, boolean inFrame) {
        super(name, link);
        this.external = external;
        this.inFrame = inFrame;
    }

    public String toString() {
        return super.toString() + " (external=" + external + ", inFrame=" + inFrame + ")";
    }
}
