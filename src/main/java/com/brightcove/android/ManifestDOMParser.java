package com.brightcove.android;

import com.brightcove.android.util.Logger;
import com.brightcove.android.util.StringUtil;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ManifestDOMParser implements ManifestFactory.ManifestParser {

    private static Logger sLogger = new Logger(ManifestDOMParser.class);

    @Override
    public AppManifest parse(String data, String manifestUrl) throws ManifestParsingException {

        // Only the parse call below is guarded; setFeature failures are ignored so parsing still
        // runs on parsers that lack these features.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

        // refuse external entities where the parser implementation supports these features
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // the parser does not support these features
        }

        Reader stream = null;
        Document dom = null;

        try {

            // parse the manifest data and convert it into a org.w3c.dom.Document object
            stream = new StringReader(data);
            DocumentBuilder db = dbf.newDocumentBuilder();
            // Any parse or I/O failure here goes to the catch below and comes back out as a
            // ManifestParsingException.
            dom = db.parse(new InputSource(stream));

            // Document.getDocumentElement()
            // Returns the root element of the document for the W3C DOM.
            Element root = dom.getDocumentElement();

            // extract the elements <name>, <description> and <version>
            String manifestName = getUniqueElementString(root, "name");
            // A missing element or one with no child yields null; the manifest is still built with
            // null fields.
            String manifestDescription = getUniqueElementString(root, "description");
            String manifestVersion = getUniqueElementString(root, "version");

            // create an empty manifest.
            AppManifest manifest = new AppManifest(manifestUrl,
                                                   manifestName,
                                                   manifestDescription,
                                                   manifestVersion);

            // get the platformConfig element.
            Element platformConfig = getUniqueElement(root, "platformConfig");

            if (platformConfig != null) {
                // get the android element.
                Element androidConfig = getUniqueElement(platformConfig, "android");

                if (androidConfig != null) {
                    // get attribute
                    String nnavStr = androidConfig.getAttribute("nativeNavigation");

                    // null means does NOT have, empty means has and value is not given
                    if (! StringUtil.isEmptyString(nnavStr)) {
                        // Boolean.valueOf gives true only for "true" in any letter case; any other
                        // non-empty value gives false.
                        manifest.setNativeNavigationEnabled(Boolean.valueOf(nnavStr));
                    }

                }
            }

            // get the view element. Note: we use Document.getElementsByTagName()
            NodeList views = dom.getElementsByTagName("view");

            // throw an exception when no view found.
            if (views.getLength() <= 0) {
                // Thrown inside the try, so the catch below wraps it with the general parsing
                // message.
                throw new ManifestParsingException("Manifest.xml must have at least one view!");
            }

            // Views are taken from the whole document in document order, however deeply nested.
            for (int i = 0; i < views.getLength(); i++) {

                // get the view element, and add it to manifest.
                Element viewElement = (Element) views.item(i);

                // extract the elements <navigationTitle>, <uri> and <navigationIcon>
                String navigationTitle = getUniqueElementString(viewElement, "navigationTitle");
                String uri = getUniqueElementString(viewElement, "uri");
                String navigationIcon = getUniqueElementString(viewElement, "navigationIcon");
                AppManifest.View view = new AppManifest.View(navigationTitle, uri, navigationIcon);
                manifest.addView(view);
            }

            // return the manifest.
            return manifest;

        } catch (Exception e) {
            // Every failure, including the missing-view case, leaves this method as one
            // ManifestParsingException.
            throw new ManifestParsingException("Error in parsing the manifest.xml", e);
        } finally {

            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Utility method for XML manifest
     *
     * @param elm   the parent element to search from
     * @param eName the tag name of the element to find
     * @return the string presentation of the element
     */
    private String getUniqueElementString(Element elm, String eName) {

        // Returns the text of the first child of the first matching descendant. Later duplicates
        // are ignored, and so is text after a nested element.
        sLogger.d("getUniqueElementString() is called: %s.", eName);

        // Element.getElementsByTagName()
        // Returns a NodeList of all descendant Elements with a given tag name, in document order.

        NodeList names = elm.getElementsByTagName(eName);

        Element e = (Element) names.item(0);

        // Node.getFirstChild()
        // The first child of this node. If there is no such node, returns null.

        // Node.getNodeValue()
        // The value of this node, depending on its type. When it is defined to be null, setting
        // it has no effect, including if the node is read-only.

        return (e == null || e.getFirstChild() == null) ? null : e.getFirstChild().getNodeValue();
    }

    /**
     * Utility method for XML manifest
     *
     * @param elm   the parent element to search from
     * @param eName the tag name of the element to find
     * @return the <code>Element</code> presentation of the element
     */
    private Element getUniqueElement(Element elm, String eName) {

        // Returns the first matching descendant in document order, or null when there is none.
        sLogger.d("getUniqueElement() is called: %s.", eName);

        // Element.getElementsByTagName()
        // Returns a NodeList of all descendant Elements with a given tag name, in document order.

        NodeList names = elm.getElementsByTagName(eName);

        return (Element) names.item(0);
    }
}
