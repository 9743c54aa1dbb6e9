/*
 * Checks manifest loading three ways: the JSON and XML parsers must give the same view URIs,
 * plugin descriptors and URI-to-index lookups for equivalent input, truncated JSON must raise
 * ManifestParsingException, and ManifestFactoryImpl must fall back to its XML parser when the JSON
 * one fails.
 */
package com.brightcove.android;

import static org.junit.Assert.assertEquals;

import com.brightcove.android.api.PluginDescriptor;
import com.google.common.collect.ImmutableSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {

    /**
     * Both fixtures describe one manifest, with a relative view, an absolute view on another host
     * and one plugin, so every assertion below can run against either parser's result.
     */
    private static final String JSON = "{\"views\": [{\"uri\": \"views/home.html\"}, {\"uri\": \"http://other.test/a.html\"}],"
            + " \"plugins\": [{\"uri\": \"mail\", \"class\": \"x.Mail\"}]}";
    private static final String XML = "<manifest><views><view uri=\"views/home.html\"/>"
            + "<view uri=\"http://other.test/a.html\"/></views>"
            + "<plugins><plugin uri=\"mail\" class=\"x.Mail\"/></plugins></manifest>";

    @Test
    public void jsonAndXmlGiveTheSameViewsAndPlugins() throws Exception {
        String url = "http://host.test/app/manifest.json";
        AppManifest json = new ManifestJSONParser().parse(JSON, url);
        AppManifest xml = new ManifestDOMParser().parse(XML, url);

        // Looping over both results holds the two parsers to a single set of expectations.
        for (AppManifest manifest : new AppManifest[] {json, xml}) {
            // The relative view is resolved against the folder of the URL passed to parse, while
            // the absolute view keeps its own host.
            assertEquals("http://host.test/app/views/home.html", manifest.getViewUri(0));
            assertEquals("http://other.test/a.html", manifest.getViewUri(1));
            assertEquals(ImmutableSet.of(new PluginDescriptor("mail", "x.Mail")), manifest.getPluginDescriptors());
            // A view can be looked up as written in the manifest or in its resolved form; a URI
            // matching no view answers -1.
            assertEquals(0, manifest.getIndexFromUri("views/home.html"));
            assertEquals(0, manifest.getIndexFromUri("http://host.test/app/views/home.html"));
            assertEquals(1, manifest.getIndexFromUri("http://other.test/a.html"));
            assertEquals(-1, manifest.getIndexFromUri("views/none.html"));
        }
    }

    @Test(expected = ManifestParsingException.class)
    public void brokenJsonIsAParsingError() throws Exception {
        new ManifestJSONParser().parse("{\"views\": ", "file:///android_asset/manifest.json");
    }

    @Test
    public void bundledManifestFallsBackToXmlWhenJsonCanNotBeRead() throws Exception {
        // A JSON parser that always throws forces the factory onto its XML parser.
        ManifestParser brokenJson = new ManifestParser() {
            @Override
            public AppManifest parse(String data, String url) throws ManifestParsingException {
                throw new ManifestParsingException("broken", null);
            }
        };
        // With a null URL the factory reads the bundled asset manifest, so the expected values
        // come from the app's own manifest.xml, which has at least two views and exactly two
        // plugins.
        AppManifest manifest = new ManifestFactoryImpl(RuntimeEnvironment.getApplication(), brokenJson,
                new ManifestDOMParser()).create(null);

        assertEquals("file:///android_asset/manifest.xml", manifest.getUrl());
        assertEquals("file:///android_asset/views/second.html", manifest.getViewUri(1));
        assertEquals(2, manifest.getPluginDescriptors().size());
    }
}
