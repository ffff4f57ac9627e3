// Stand-in for the host's API: only the members that the plug-in calls.
package com.valbevan.fusionreactor.plugin.template.sections.form.fields;

public interface IField {
    enum SpecialClass {
        Info
    }
}
