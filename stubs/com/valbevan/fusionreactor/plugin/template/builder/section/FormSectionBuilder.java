// Stand-in for the host's API: only the members that the plug-in calls.
package com.valbevan.fusionreactor.plugin.template.builder.section;

import com.valbevan.fusionreactor.plugin.template.sections.form.fields.IField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.PasswordField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.TextField;

import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class FormSectionBuilder extends JSONObject {
    public enum Position {
        Bottom
    }

    private final JSONArray fields = new JSONArray();

    public FormSectionBuilder(String name, String title) {
        put("name", name);
        put("title", title);
        put("fields", fields);
    }

    public void setSelectedTab(String selectedTab) {
        put("selectedTab", selectedTab);
    }

    public void setShowHeader(boolean showHeader) {
        put("showHeader", showHeader);
    }

    public void setSubmitButton(String label, String link, Position position) {
        put("submitButton", entries(new JSONObject(), "label", label, "link", link, "position", position.name()));
    }

    public void addHeader(String title) {
        add(new JSONObject(), "type", "header", "title", title);
    }

    public void addHeader(String id, String title) {
        add(new JSONObject(), "type", "header", "id", id, "title", title);
    }

    public void addDropDownSelector(String name, String label, String description, Map<String, String> values,
            String value, String prefix, String suffix, IField.SpecialClass specialClass, boolean disabled,
            boolean multiple) {
        add(new JSONObject(), "type", "dropdown", "name", name, "label", label, "description", description,
                "values", new JSONObject(values), "value", value, "prefix", prefix, "suffix", suffix,
                "specialClass", specialClass.name(), "disabled", disabled, "multiple", multiple);
    }

    public void addDescriptionField(String description) {
        add(new JSONObject(), "type", "description", "description", description);
    }

    public void addBooleanSelector(String name, String label, String description, String trueLabel,
            String falseLabel, boolean value) {
        add(new JSONObject(), "type", "boolean", "name", name, "label", label, "description", description,
                "trueLabel", trueLabel, "falseLabel", falseLabel, "value", value);
    }

    public TextField addTextField(String name, String label, String description, String value) {
        return add(new TextField(), "type", "text", "name", name, "label", label, "description", description,
                "value", value);
    }

    public PasswordField addPasswordTextField(String name, String label, String description) {
        return add(new PasswordField(), "type", "password", "name", name, "label", label, "description", description);
    }

    public void addButtonField(String name, String label, String description, String action) {
        add(new JSONObject(), "type", "button", "name", name, "label", label, "description", description,
                "action", action);
    }

    private <T extends JSONObject> T add(T field, Object... keysAndValues) {
        fields.add(entries(field, keysAndValues));
        return field;
    }

    private static <T extends JSONObject> T entries(T field, Object... keysAndValues) {
        for (int i = 0; i < keysAndValues.length; i += 2) {
            field.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return field;
    }
}
