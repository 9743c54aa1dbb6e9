/*
 * Parses XML manifest text with the platform DOM parser into view URIs and plugin descriptors,
 * which AppManifest then resolves against the manifest URL.
 */
package com.brightcove.android;

import com.brightcove.android.api.PluginDescriptor;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads {@code <manifest><views><view uri="home.html"/></views>
 * <plugins><plugin uri="..." class="..."/></plugins></manifest>}.
 */
public class ManifestDOMParser implements ManifestParser {

    @Override
    public AppManifest parse(String data, String url) throws ManifestParsingException {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(data)));
            List<String> views = new ArrayList<String>();
            // getElementsByTagName searches the whole document in document order, so view elements
            // are found at any depth and keep their order; the first one becomes the home view.
            NodeList viewNodes = doc.getElementsByTagName("view");
            for (int i = 0; i < viewNodes.getLength(); i++) {
                // getAttribute returns "" for a missing attribute, so a view without a uri is kept
                // with an empty URI instead of being skipped.
                views.add(((Element) viewNodes.item(i)).getAttribute("uri"));
            }
            List<PluginDescriptor> plugins = new ArrayList<PluginDescriptor>();
            NodeList pluginNodes = doc.getElementsByTagName("plugin");
            for (int i = 0; i < pluginNodes.getLength(); i++) {
                Element plugin = (Element) pluginNodes.item(i);
                plugins.add(new PluginDescriptor(plugin.getAttribute("uri"), plugin.getAttribute("class")));
            }
            return new AppManifest(url, views, plugins);
        } catch (Exception e) {
            throw new ManifestParsingException("Invalid XML manifest: " + url, e);
        }
    }
}
