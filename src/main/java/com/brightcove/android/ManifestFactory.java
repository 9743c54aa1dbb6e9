/*
 * Declares the one call that yields the manifest; KatamaDroid logs any exception it throws and
 * stops when no manifest results.
 */
package com.brightcove.android;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

/**
 * Builds the AppManifest the app runs: from a remote URL, or from the bundled assets when the URL
 * is not http(s).
 */
public interface ManifestFactory {

    AppManifest create(String url) throws ManifestParsingException, ClientProtocolException, IOException, KatamaException;
}
