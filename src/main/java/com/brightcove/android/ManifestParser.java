/*
 * Declares how fetched manifest text becomes an AppManifest for callers.
 */
package com.brightcove.android;

/**
 * Reads manifest text fetched from url; relative view URIs resolve against url.
 */
public interface ManifestParser {

    AppManifest parse(String data, String url) throws ManifestParsingException;
}
