// Stand-in for the host's API: only the members that the plug-in calls.
package com.valbevan.fusionreactor.plugin.template.sections.form.fields;

import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class TextField extends JSONObject implements IField {
    private final JSONArray validations = new JSONArray();

    public TextField() {
        put("validations", validations);
    }

    public void setDisabled(boolean disabled) {
        put("disabled", disabled);
    }

    public void addKnownValidation(IControl.Validation validation) {
        validations.add(validation.name());
    }
}
