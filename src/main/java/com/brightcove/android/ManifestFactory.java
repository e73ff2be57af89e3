package com.brightcove.android;

import android.content.Context;
import android.content.res.AssetManager;

import com.brightcove.android.util.HttpUtil;
import com.brightcove.android.util.IOUtils;
import com.brightcove.android.util.Logger;
import com.brightcove.android.util.Util;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class ManifestFactory {

    /**
     * General error code.
     */
    public final static int GENERAL_ERROR_CODE = 0;

    /**
     * Error code for network error.
     */
    public final static int NETWORK_ERROR_CODE = 10;

    /**
     * Error code for manifest error.
     */
    public final static int MANIFEST_ERROR_CODE = 20;

    /**
     * Error code for malformed url.
     */
    public final static int MALFORMED_URL_ERROR_CODE = 30;

    public final static String JSON_MANIFEST = "manifest.json";

    public final static String XML_MANIFEST = "manifest.xml";

    public final static String DEFAULT_LOCAL_FILE_PATH = "file:///android_asset/";

    private static Logger sLogger = new Logger(ManifestFactory.class);

    public static final int LOCAL_FILE_PATH_LEN = DEFAULT_LOCAL_FILE_PATH.length();

    /**
     * Local stuff.
     * 
     */
    Context mContext = null;

    /**
     * Helper classes.
     */
    HttpUtil mHttpUtil = null;
    Util mUtil = null;

    ManifestJSONParser mJSONParser = null;

    ManifestDOMParser mXMLParser = null;

    /**
     * Constructor that takes a context
     * 
     * @param pContext the application context
     */
    public ManifestFactory(Context pContext)
    {
        // The context is only used for asset reads, so local loading needs a context that is not
        // null.
        mHttpUtil = new HttpUtil();
        mUtil = new Util();
        mContext = pContext;
    }

    /**
     * This method starts async task to load the manifest in separate thread.
     * 
     * @param pCallback the callback to call on success or failure.
     * @param pManifestUrl the manifest url.
     */
    public void loadManifestInSeparateThread(ManifestLoadingCallback pCallback, String pManifestUrl)
    {
        // Arguments must stay in this order: the task reads the url from params[0] and the
        // callback from params[1].
        new ManifestLoadingTask(this).execute(pManifestUrl, pCallback);
    }

    public AppManifest loadDefaultManifestFromLocalDisk()
                                                         throws
                                                            ManifestParsingException,
                                                            ClientProtocolException,
                                                            IOException,
                                                            KatamaException
    {
        AppManifest appmanifest = null;

        sLogger.i("Loading default manifest");

        // Try to get manifest.json from local disk
        appmanifest = loadDefaultManifestFromLocalFile(JSON_MANIFEST);

        if (appmanifest == null) {
            // If above failed, then grab manifest.xml from local disk
            appmanifest = loadDefaultManifestFromLocalFile(XML_MANIFEST);
        }

        return appmanifest;
    }

    /*
     * Loads the manifest from the given asset file; returns null when it cannot be read or parsed.
     */
    private AppManifest loadDefaultManifestFromLocalFile(String manifestFile)
                                                                             throws
                                                                                ManifestParsingException,
                                                                                ClientProtocolException,
                                                                                IOException,
                                                                                KatamaException
    {
        // Any failure is logged and turns into a null return. The caller treats null as "try the
        // next file".
        InputStream is = null;
        AppManifest appManifest = null;

        sLogger.i("Loading default manifest from:" + manifestFile);

        try {
            AssetManager assetManager = mContext.getAssets();
            is = assetManager.open(manifestFile.trim());
            appManifest =
                          loadManifestFromData(IOUtils.toString(is), DEFAULT_LOCAL_FILE_PATH
                                                                     + manifestFile);
            sLogger.i("Successfully loaded default manifest from: " + DEFAULT_LOCAL_FILE_PATH
                      + manifestFile);
        } catch (Exception e) {
            sLogger.w("Could not load the default manifest from %s: %s", manifestFile, e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return appManifest;
    }

    /**
     * Given a url loads the manifest file from the url.
     * 
     * @param url the url of the application
     * @return manifest the default manifest
     * @throws ManifestParsingException manifest parsing exception
     * @throws ClientProtocolException client protocol exception
     * @throws IOException IO Exception
     * @throws KatamaException Katama Exception
     */
    public AppManifest loadManifestFromRemoteUrl(String url)
                                                            throws
                                                                ManifestParsingException,
                                                                ClientProtocolException,
                                                                IOException,
                                                                KatamaException {
        AppManifest appManifest = null;

        if (url == null) {
            throw new KatamaException("Can not find the manifest from empty url");
        }

        // Trimmed before the redirect lookup, so leading or trailing spaces cannot change which
        // branch below is taken.
        url = url.trim();

        url = mHttpUtil.findRedirectedUrl(url);

        // The match is case-sensitive, so "MANIFEST.JSON" falls to the last branch and gets
        // "/manifest.json" appended.
        if (url.endsWith(JSON_MANIFEST) || url.endsWith(XML_MANIFEST)) {
            appManifest = tryToLoadManifest(url);
        } else if (url.endsWith("/")) {

            try {
                // Any failure on the JSON file, whether network, status or parse, moves on to the
                // XML file.
                appManifest = tryToLoadManifest(url + JSON_MANIFEST);
            } catch (Exception e1) {
                try {
                    appManifest = tryToLoadManifest(url + XML_MANIFEST);
                } catch (Exception e2) {
                    // Both attempts failed; the original causes are dropped.
                    throw new KatamaException("Can not find the manifest from url:" + url);
                }
            }

        } else {

            try {
                appManifest = tryToLoadManifest(url + "/" + JSON_MANIFEST);
            } catch (Exception e1) {
                // Unlike the trailing-slash branch, a failure here propagates with its own
                // exception type. Callers then see parsing or protocol errors as they are.
                appManifest = tryToLoadManifest(url + "/" + XML_MANIFEST);
            }
        }

        return appManifest;
    }

    /**
     * Downloads the manifest from the given url and parses it.
     */
    AppManifest tryToLoadManifest(String url)
                                             throws
                                                ManifestParsingException,
                                                ClientProtocolException,
                                                IOException,
                                                KatamaException
    {
        AppManifest appManifest = null;
        InputStream is = null;

        try {
            HttpContext localContext = new BasicHttpContext();

            HttpResponse response = mHttpUtil.makeGetRequest(url, localContext, false);

            int httpStatusCode = mHttpUtil.getHttpStatusCode(response);

            // Only 200 is accepted. Redirects and every other status end in a KatamaException.
            if (httpStatusCode == HttpStatus.SC_OK) {
                is = mHttpUtil.getEntityContent(response);
                appManifest = loadManifestFromData(IOUtils.toString(is), url);
            } else {
                throw new KatamaException("Can not find the manifest for the given url: " + url);
            }
        } finally {
        	if (is != null) {
        	    try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        	}
        }

        return appManifest;
    }

    AppManifest loadManifestFromData(String data, String url) throws ManifestParsingException {
        // The parser is chosen from the url, not from the content. The url must therefore end with
        // the manifest file name.
        ManifestParser manifestParser = getParser(url);

        return manifestParser.parse(data, url);
    }

    // picks the parser from the url's ending
    ManifestParser getParser(String url)
    {
        ManifestParser parser;

        // Case-insensitive. Any url not ending in "json", including one ending in "/", goes to the
        // XML parser.
        if (url.toLowerCase().endsWith("json")) {
            parser = getJSONParser();
        } else {
            parser = getXMLParser();
        }

        return parser;
    }

    ManifestParser getXMLParser()
    {
        // Created lazily and reused, so one factory keeps a single instance of each parser.
        if (mXMLParser == null) {
            mXMLParser = new ManifestDOMParser();
        }
        return mXMLParser;
    }

    ManifestParser getJSONParser()
    {
        if (mJSONParser == null) {
            mJSONParser = new ManifestJSONParser();
        }
        return mJSONParser;
    }

    /**
     * Callback for the result of manifest loading.
     */
    public interface ManifestLoadingCallback {

        /**
         * This method is called when manifest loading is successful.
         * 
         * @param pManifest The manifest to load the app.
         */
        public void onManifestLoadingSuccessed(AppManifest pManifest);

        /**
         * This method is called when manifest loading failed.
         * 
         * @param pErrorCode - The error code for the failure.
         * @param pManifestUrl - The manifest url.
         */
        public void onManifestLoadingFailed(int pErrorCode, String pManifestUrl);
    }

    /**
     * Interface for different types of Manifest parsers.
     */
    public interface ManifestParser {
        public AppManifest parse(String pData, String pUrl) throws ManifestParsingException;
    }
}
