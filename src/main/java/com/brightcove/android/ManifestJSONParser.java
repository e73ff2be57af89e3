/*
 * Turns JSON manifest text into an AppManifest. It reads the required name, description and
 * version, an optional platformConfig.android.nativeNavigation flag, and a non-empty views array
 * whose entries become AppManifest.View objects. Any failure surfaces as a
 * ManifestParsingException wrapping the cause, including a missing required key or a top-level
 * value that is not an object.
 */
package com.brightcove.android;

import com.brightcove.android.util.Logger;
import com.brightcove.android.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ManifestJSONParser implements ManifestFactory.ManifestParser {

    private static Logger sLogger = new Logger(ManifestJSONParser.class);

    @Override
    public AppManifest parse(String data, String manifestUrl) 
        throws ManifestParsingException {

        sLogger.d("parse()");
        AppManifest appManifest = null;

        try {

            // The cast throws ClassCastException when the text starts with an array or a bare
            // value, and the catch below wraps that like any other error.
            JSONObject jsonObject = (JSONObject) new JSONTokener(data).nextValue();

            String manifestName = jsonObject.getString("name");
            String manifestDescription = jsonObject.getString("description");
            String manifestVersion = jsonObject.getString("version");
            appManifest =
                new AppManifest(manifestUrl,
                                manifestName,
                                manifestDescription,
                                manifestVersion);
            // Keeps the raw JSON text on the manifest alongside the parsed fields.
            appManifest.setJsonString(data);

            // get the platformConfig element.
            JSONObject platformConfig = jsonObject.optJSONObject("platformConfig");

            if (platformConfig != null) {
                // get the android element.
                JSONObject androidConfig = platformConfig.optJSONObject("android");

                // optString returns an empty string, not null, when nativeNavigation is absent, so
                // the emptiness check also covers a missing key.
                if (androidConfig != null) {
                    // get attribute
                    String nnavStr = androidConfig.optString("nativeNavigation");

                    // null means does NOT have, empty means has and value is not given
                    if (! StringUtil.isEmptyString(nnavStr)) {
                        // Boolean.valueOf gives true only for "true" in any letter case, so a
                        // value such as "yes" disables native navigation.
                        appManifest.setNativeNavigationEnabled(Boolean.valueOf(nnavStr));
                    }

                }
            }

            JSONArray arrayJSON = jsonObject.getJSONArray("views");

            // throw an exception when no view found.
            if (arrayJSON.length() <= 0) {
                // The catch below also catches this exception and rewraps it, so callers see it as
                // the cause of the generic parsing exception.
                throw new ManifestParsingException("Manifest.xml must have at least one view!");
            }

            for (int i = 0; i < arrayJSON.length(); i++) {
                JSONObject viewElement = arrayJSON.getJSONObject(i);
                String navigationTitle = viewElement.getString("navigationTitle");
                String uri = viewElement.getString("uri");
                // A missing icon becomes an empty string, unlike title and uri, which throw when
                // missing.
                String navigationIcon = viewElement.optString("navigationIcon");
                AppManifest.View view = new AppManifest.View(navigationTitle, uri, navigationIcon);
                appManifest.addView(view);
            }

        } catch (Exception e) {
            throw new ManifestParsingException("Error in parsing the manifest.json", e);
        }

        return appManifest;
    }
}
