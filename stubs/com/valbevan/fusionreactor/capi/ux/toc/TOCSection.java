// Stand-in for the host's API: only the members that the plug-in calls.
package com.valbevan.fusionreactor.capi.ux.toc;

import java.util.ArrayList;
import java.util.List;

public class TOCSection extends TOCElement {
    private final List<TOCElement> elements = new ArrayList<TOCElement>();
    private String positionName;
    private int positionOrdinal;

    public TOCSection(String name, String link) {
        super(name, link);
    }

    public void setPositionName(String positionName) {
        this.positionName = positionName;
    }

    public void setPositionOrdinal(int positionOrdinal) {
        this.positionOrdinal = positionOrdinal;
    }

    public void add(TOCElement element) {
        elements.add(element);
    }

    public String toString() {
        StringBuilder out = new StringBuilder(super.toString())
                .append(" (position=").append(positionName).append(" #").append(positionOrdinal).append(")");
        for (TOCElement element : elements) {
            out.append("\n  ").append(element.toString().replace("\n", "\n  "));
        }
        return out.toString();
    }
}
