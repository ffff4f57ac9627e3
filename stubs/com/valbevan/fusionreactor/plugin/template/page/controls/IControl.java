// Stand-in for the host's API: only the members that the plug-in calls.
package com.valbevan.fusionreactor.plugin.template.page.controls;

public interface IControl {
    enum Validation {
        isPort, isRequired
    }
}
