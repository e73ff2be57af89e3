/*
 * Checks how ManifestFactory loads app manifests, in JSON or XML, from a local test server or from
 * given text. It covers how view and icon uris are resolved, which manifests are refused, which
 * file is tried when the url names a folder, how redirects and status codes are handled, and which
 * error code each failure gives the callback.
 */
package com.brightcove.android;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {

    /**
     * Two views: a relative uri with a relative icon, and an absolute uri without an icon, so both
     * resolving and the missing-icon case are covered.
     */
    static final String JSON = "{\"name\":\"Remote\",\"description\":\"d\",\"version\":\"2\",\"views\":["
        + "{\"navigationTitle\":\"One\",\"uri\":\"one.html\",\"navigationIcon\":\"i/one.png\"},"
        + "{\"navigationTitle\":\"Two\",\"uri\":\"http://other.example/two.html\"}]}";
    /**
     * One view, nativeNavigation turned off under platformConfig, and a non-ASCII name that must
     * come through the server's UTF-8 bytes intact.
     */
    static final String XML = "<manifest><name>É</name>"
        + "<platformConfig><android nativeNavigation=\"false\"/></platformConfig>"
        + "<views><view><navigationTitle>Only</navigationTitle><uri>page.html</uri></view></views></manifest>";

    Helpers.Server mServer;
    ManifestFactory mFactory = new ManifestFactory(RuntimeEnvironment.getApplication());
    List<Object> mResults = new ArrayList<Object>();
    /**
     * Records the manifest or the error code in arrival order, for load to pick up.
     */
    ManifestFactory.ManifestLoadingCallback mCallback = new ManifestFactory.ManifestLoadingCallback() {
        public void onManifestLoadingSuccessed(AppManifest pManifest) { mResults.add(pManifest); }
        public void onManifestLoadingFailed(int pErrorCode, String pUrl) { mResults.add(pErrorCode); }
    };

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        mServer = new Helpers.Server();
    }

    @After
    public void tearDown() {
        mServer.close();
    }

    private Object load(String pUrl) {
        // With tasks run inline by setUp, loading finishes here; idling the main looper then
        // delivers the callback, and the first recorded result is taken.
        mFactory.loadManifestInSeparateThread(mCallback, pUrl);
        ShadowLooper.idleMainLooper();
        return mResults.remove(0);
    }

    @Test
    public void remoteJsonManifestReachesTheCallback() {
        mServer.answer("/app/manifest.json", 200, JSON);
        AppManifest manifest = (AppManifest) load(mServer.url("/app/manifest.json"));
        assertEquals("Remote", manifest.getName());
        assertTrue(manifest.isNativeNavigationEnabled());
        // Relative uris resolve against the folder of the manifest's url: /app/manifest.json with
        // one.html gives /app/one.html, and i/one.png gives /app/i/one.png.
        assertEquals(mServer.url("/app/one.html"), manifest.getViewUri(0));
        assertEquals(mServer.url("/app/i/one.png"), manifest.getViewIconUri(0));
        assertEquals("http://other.example/two.html", manifest.getViewUri(1));
        // A JSON view with no icon reports an empty string, while the XML test below expects null
        // for the same case.
        assertEquals("", manifest.getViewIconUri(1));
    }

    @Test
    public void xmlManifestTurnsNativeNavigationOff() throws Exception {
        mServer.answer("/manifest.xml", 200, XML);
        AppManifest manifest = mFactory.loadManifestFromRemoteUrl(mServer.url("/manifest.xml"));
        // The android element's nativeNavigation="false" is what turns it off here.
        assertFalse(manifest.isNativeNavigationEnabled());
        assertEquals(1, manifest.getNumberOfViews());
        assertEquals(mServer.url("/page.html"), manifest.getViewUri(0));
        assertEquals(null, manifest.getViewIconUri(0));
    }

    @Test
    public void manifestsMissingARequiredKeyOrViewsAreRefused() {
        // Each case drops one required part: the version, a view's uri, every view of a JSON
        // manifest, every view of an XML one; the second column is the file name matching the
        // data's format.
        String[][] bad = {
            {JSON.replace("\"version\":\"2\",", ""), "manifest.json"},
            {JSON.replace("\"uri\":\"one.html\",", ""), "manifest.json"},
            {"{\"name\":\"n\",\"description\":\"d\",\"version\":\"1\",\"views\":[]}", "manifest.json"},
            {"<manifest><name>n</name><views/></manifest>", "manifest.xml"}};
        for (String[] manifest : bad) {
            try {
                mFactory.loadManifestFromData(manifest[0], "http://h/" + manifest[1]);
                fail(manifest[0]);
            } catch (ManifestParsingException expected) {
            }
        }
    }

    @Test
    public void jsonIsTriedFirstThenXml() throws Exception {
        mServer.answer("/a/manifest.xml", 200, XML);
        // A url naming a folder, with or without a trailing slash, finds /a/manifest.xml when
        // manifest.json there answers 404.
        assertEquals("É", mFactory.loadManifestFromRemoteUrl(mServer.url("/a/")).getName());
        assertEquals("É", mFactory.loadManifestFromRemoteUrl(mServer.url("/a")).getName());
        mServer.answer("/a/manifest.json", 200, JSON);
        // Once manifest.json exists, it wins over the XML file.
        assertEquals("Remote", mFactory.loadManifestFromRemoteUrl(mServer.url("/a/")).getName());
        try {
            mFactory.loadManifestFromRemoteUrl(mServer.url("/none/"));
            fail();
        } catch (KatamaException expected) {
        }
    }

    @Test
    public void redirectIsFollowedAndOnly200IsAccepted() throws Exception {
        // A 302 to an absolute url, then a 301 with a relative Location resolved against /moved,
        // ends at /new/manifest.json.
        mServer.answer("/old", 302, "", mServer.url("/moved"));
        mServer.answer("/moved", 301, "", "/new/manifest.json");
        mServer.answer("/new/manifest.json", 200, JSON);
        AppManifest manifest = mFactory.loadManifestFromRemoteUrl(mServer.url("/old"));
        // View uris resolve against the url finally reached, not the one asked for.
        assertEquals(mServer.url("/new/one.html"), manifest.getViewUri(0));

        // A 500 is refused even though its body is a valid manifest.
        mServer.answer("/broken/manifest.json", 500, JSON);
        try {
            mFactory.loadManifestFromRemoteUrl(mServer.url("/broken/manifest.json"));
            fail();
        } catch (KatamaException expected) {
        }
    }

    @Test
    public void failuresReachTheCallbackWithTheirErrorCode() {
        // An empty url counts as malformed, a truncated JSON body as a manifest error, and an
        // unreachable server as a general error.
        assertEquals(ManifestFactory.MALFORMED_URL_ERROR_CODE, load(""));
        mServer.answer("/bad/manifest.json", 200, "{\"name\":");
        assertEquals(ManifestFactory.MANIFEST_ERROR_CODE, load(mServer.url("/bad/manifest.json")));
        String gone = mServer.url("/manifest.json");
        mServer.close();
        assertEquals(ManifestFactory.GENERAL_ERROR_CODE, load(gone));

        KatamaDroid activity = Robolectric.buildActivity(KatamaDroid.class).setup().get();
        // With KatamaDroid as the callback, a failure is shown as a toast naming the url.
        mFactory.loadManifestInSeparateThread(activity, gone);
        ShadowLooper.idleMainLooper();
        assertEquals("Error loading manifest from: " + gone, ShadowToast.getTextOfLatestToast());
    }
}
