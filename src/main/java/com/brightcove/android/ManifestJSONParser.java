/*
 * Parses JSON manifest text into ordered view URIs and plugin descriptors, which AppManifest then
 * resolves against the manifest URL.
 */
package com.brightcove.android;

import com.brightcove.android.api.PluginDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads {"views": [{"uri": "home.html"}, ...], "plugins": [{"uri": "...", "class": "..."}, ...]}.
 */
public class ManifestJSONParser implements ManifestParser {

    @Override
    public AppManifest parse(String data, String url) throws ManifestParsingException {
        try {
            JSONObject json = new JSONObject(data);
            List<String> views = new ArrayList<String>();
            // views is required: a missing array, or a view without a uri, makes the whole
            // manifest invalid.
            JSONArray viewArray = json.getJSONArray("views");
            for (int i = 0; i < viewArray.length(); i++) {
                views.add(viewArray.getJSONObject(i).getString("uri"));
            }
            List<PluginDescriptor> plugins = new ArrayList<PluginDescriptor>();
            // plugins is optional; the null test in the loop condition makes a missing array mean
            // no plugins, while a plugin lacking uri or class still fails.
            JSONArray pluginArray = json.optJSONArray("plugins");
            for (int i = 0; pluginArray != null && i < pluginArray.length(); i++) {
                JSONObject plugin = pluginArray.getJSONObject(i);
                plugins.add(new PluginDescriptor(plugin.getString("uri"), plugin.getString("class")));
            }
            return new AppManifest(url, views, plugins);
        } catch (JSONException e) {
            throw new ManifestParsingException("Invalid JSON manifest: " + url, e);
        }
    }
}
