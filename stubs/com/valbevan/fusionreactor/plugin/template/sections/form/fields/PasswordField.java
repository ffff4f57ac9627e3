// Stand-in for the host's API: only the members that the plug-in calls.
package com.valbevan.fusionreactor.plugin.template.sections.form.fields;

import org.json.simple.JSONObject;

public class PasswordField extends JSONObject implements IField {
    public void setValue(String value) {
        put("value", value);
    }
}
