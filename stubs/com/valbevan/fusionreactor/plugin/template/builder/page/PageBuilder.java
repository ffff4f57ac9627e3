// Stand-in for the host's API: only the members that the plug-in calls.
package com.valbevan.fusionreactor.plugin.template.builder.page;

import com.valbevan.fusionreactor.plugin.template.builder.section.FormSectionBuilder;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class PageBuilder extends JSONObject {
    private final JSONArray javaScriptSources = new JSONArray();
    private final JSONArray jsSources = new JSONArray();
    private final JSONArray sections = new JSONArray();

    public PageBuilder(String id, String title) {
        put("id", id);
        put("title", title);
        put("javaScriptSources", javaScriptSources);
        put("jsSources", jsSources);
        put("sections", sections);
    }

    public void addJavaScriptSource(String source) {
        javaScriptSources.add(source);
    }

    public void addJsSource(String source) {
        jsSources.add(source);
    }

    public FormSectionBuilder addFormSection(String name, String title) {
        FormSectionBuilder section = new FormSectionBuilder(name, title);
        sections.add(section);
        return section;
    }
}
