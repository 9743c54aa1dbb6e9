/*
 * Holds the parsed manifest in immutable collections. Every view URI is resolved against the
 * manifest URL once, in the constructor, so getIndexFromUri compares resolved strings with
 * resolved strings. Views keep the manifest's order, so a view's index identifies it throughout
 * the app.
 */
package com.brightcove.android;

import com.brightcove.android.api.PluginDescriptor;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.net.URI;
import java.util.List;

/**
 * The app as its manifest describes it: the ordered views (index 0 is the home view) and the
 * external plugins. View URIs are kept resolved against the manifest's own URL.
 */
public class AppManifest {

    private final String mUrl;
    private final ImmutableList<String> mViewUris;
    private final ImmutableSet<PluginDescriptor> mPluginDescriptors;

    public AppManifest(String pUrl, List<String> pViewUris, List<PluginDescriptor> pPluginDescriptors) {
        // resolve reads mUrl, so mUrl must be assigned before the loop below runs.
        mUrl = pUrl;
        ImmutableList.Builder<String> views = ImmutableList.builder();
        for (String uri : pViewUris) {
            views.add(resolve(uri));
        }
        mViewUris = views.build();
        // Copied into an immutable set, so later changes to the caller's list don't reach the
        // manifest.
        mPluginDescriptors = ImmutableSet.copyOf(pPluginDescriptors);
    }

    /**
     * java.net.URI drops the empty authority of file:///, which WebView needs back.
     */
    private String resolve(String pUri) {
        String resolved = URI.create(mUrl).resolve(pUri.trim()).toString();
        return resolved.startsWith("file:/") && !resolved.startsWith("file://") ? "file://" + resolved.substring(5) : resolved;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getViewUri(int pIndex) {
        return mViewUris.get(pIndex);
    }

    /**
     * The index of the view with the given URI, absolute or relative to the manifest; -1 when the
     * manifest has no such view.
     */
    public int getIndexFromUri(String pUri) {
        try {
            // URI.create throws IllegalArgumentException for a malformed URI, which counts as no
            // match; indexOf also gives -1 when the URI is absent, and the first index when a URI
            // appears twice.
            return mViewUris.indexOf(resolve(pUri));
        } catch (IllegalArgumentException e) {
            return -1;
        }
    }

    public ImmutableSet<PluginDescriptor> getPluginDescriptors() {
        return mPluginDescriptors;
    }
}
