/*
 * Reads an unzipped EPUB book, either from the file system or from the app's assets, and answers
 * questions about its pages, table of contents and SMIL audio overlays. Callers first call
 * initWithPaths and then openWithLanguageKey. Opening finds the package document through
 * META-INF/container.xml and parses it once into the public fields metadata, coverpath, manifest,
 * spine, guide and pageProgressionDirection. It also records epubContentBasePath, the base that
 * later manifest hrefs are resolved against. The query methods then only read that shared state,
 * and only the SMIL and TOC methods open further files. Every parse goes through one cached
 * DocumentBuilder that is not namespace aware, so element and attribute names are matched
 * literally, prefixes included. Most failures are logged and returned as null or an empty list.
 */
package se.calbedex.polyglutt.models;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// This class opens an ePub3 archive and gives you the content.

// Please use it on one book at the time.
// You can't open two time the same ePub3 file as the book's state
// is being handled as instance variables.

public class Epub3Content {

    /**
     * Thrown by the XML helpers with a message prefixed by the failing method's name; the public
     * methods catch it and log it instead of passing it on.
     */
    public static class Epub3ContentException extends Exception {
        public Epub3ContentException(String message) {
            super(message);
        }
        public Epub3ContentException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private Context context;
    private String epubPath;
    /**
     * Root folder of the unzipped book; a value starting with /android_asset/ makes every derived
     * path read from the APK assets.
     */
    private String unzipFolderPath;
    /**
     * Set only by a successful root-file lookup: the package document's folder with a trailing
     * separator, e.g. "/android_asset/1037/OEBPS/".
     */
    private String epubContentBasePath;

    public Epub3Content(Context context) {
        this.context = context;
    }

    /**
     * Only stores the paths; it must run before openWithLanguageKey, which reads unzipFolderPath
     * to find container.xml.
     */
    public void initWithPaths(String epubPath, String unzipFolderPath) {
        this.epubPath = epubPath;
        this.unzipFolderPath = unzipFolderPath;
    }

    /**
     * Created on the first parse and reused for every later one, so parses on one instance must
     * not run concurrently.
     */
    private DocumentBuilder xmlDocumentBuilder = null;

    // Instance variables to hold information and content about the book

    public Map<String, String> metadata;
    public String coverpath;
    /**
     * Maps a manifest item id to its "href", "media-type" and "media-overlay" values; any of these
     * may be null when the attribute is missing.
     */
    public Map<String, Map<String, String>> manifest;
    // element 0 in the list contains the id of the TOC, or an empty string if there is none
    public List<String> spine;
    /**
     * Raw value of the spine's page-progression-direction attribute, or null when it is absent or
     * the spine is not unique.
     */
    public String pageProgressionDirection;
    /**
     * One map per guide reference with "type", "href" and "title"; null when the package has no
     * single guide element.
     */
    public List<Map<String, String>> guide;

    /**
     * Returns the full package document path, e.g. container full-path "OEBPS/content.opf" under
     * "/android_asset/1037" gives "/android_asset/1037/OEBPS/content.opf" and base
     * "/android_asset/1037/OEBPS/". On failure it returns null and leaves epubContentBasePath
     * unchanged.
     */
    private String setEpubContentBasePathWithLanguageKey(String languageKey) {
        String rootFilePath = rootFileForUnzippedEpub3WithBasePath(unzipFolderPath, languageKey);
        if (rootFilePath == null) {
            debug_log("Root file not found");
            return null;
        }
        rootFilePath = FilenameUtils.concat(unzipFolderPath, rootFilePath);
        epubContentBasePath = FilenameUtils.getFullPath(rootFilePath);
        return rootFilePath;
    }

    /**
     * A null root path makes openInputStream throw, and the catch only logs it. Fields from an
     * earlier open are not cleared, so after a failed open they keep their old values. coverpath
     * is set before the metadata check and the rest only after it.
     */
    public void openWithLanguageKey(String languageKey) {
        String rootFilePath = setEpubContentBasePathWithLanguageKey(languageKey);
        Document rootFileDocument = null;
        // try-with-resources closes the package document stream even when parsing throws.
        try (InputStream rootFileInputStream = openInputStream(rootFilePath)) {
            rootFileDocument = parseXMLDocument(rootFileInputStream);
        } catch (Exception e) {
            debug_log("openWithLanguageKey:error:" + e.getMessage());
        }
        if (rootFileDocument == null) {
            debug_log("openWithLanguageKey:no xml document");
        } else {
            metadata = metadataOfDocument(rootFileDocument);
            coverpath = coverpathOfDocument(rootFileDocument);
            if (metadata == null) {
                debug_log("openWithLanguageKey:metadata not found");
            } else {
                manifest = manifestOfDocument(rootFileDocument);
                spine = spineOfDocument(rootFileDocument);
                guide = guideOfDocument(rootFileDocument);
                pageProgressionDirection = pageProgressionDirectionOfDocument(rootFileDocument);
            }
        }
    }

    // pages

    private Map<String, String> manifestItemForPageWithIndex(int chapter) {
        if (spine == null) { return null; }
        // The chapter index goes straight into the spine, so index 0 is the TOC slot and real
        // pages start at 1.
        if (chapter < 0 || chapter >= spine.size()) { return null; }
        if (manifest == null) {  return null;  }
        String manifestItemID = spine.get(chapter);
        // Rejects the "" placeholder that spineOfDocument puts in slot 0 when the spine has no toc
        // attribute.
        if (manifestItemID == null || manifestItemID.length() == 0) { return null; }
        Map<String, String> manifestItem = manifest.get(manifestItemID);
        return manifestItem;
    }

    /**
     * Resolves the page's href against the package folder, e.g. href "Text/ch1.xhtml" with base
     * "/android_asset/1037/OEBPS/" gives "/android_asset/1037/OEBPS/Text/ch1.xhtml".
     */
    public String urlForPageWithIndex(int chapter) {
        Map<String, String> manifestItem = manifestItemForPageWithIndex(chapter);
        if (manifestItem == null) { return null; }
        String chapterFilename = manifestItem.get("href");
        if (chapterFilename == null) { return null; }
        String chapterFilePath = FilenameUtils.concat(epubContentBasePath, chapterFilename);
        return chapterFilePath;
    }

    // Returns the url of the first audio file of the page together with the SMIL contents in a PageAudioHolder.

    public PageAudioHolder audioUrlForPageWithIndex(int chapter) {
        Map<String, String> manifestItem = manifestItemForPageWithIndex(chapter);
        if (manifestItem == null) { return null; }
        String overlayItemID = manifestItem.get("media-overlay");
        if (overlayItemID == null) { return null; }
        Map<String, String> overlayItem = manifest.get(overlayItemID);
        if (overlayItem == null) { return null; }
        String overlayMediaType = overlayItem.get("media-type");
        if (overlayMediaType == null || !overlayMediaType.equalsIgnoreCase("application/smil+xml")) { return null; }
        String overlayFilePath = overlayItem.get("href");
        if (overlayFilePath == null) { return null; }
        String smilUrl = FilenameUtils.concat(epubContentBasePath, overlayFilePath);
        debug_log("smilUrl:" + smilUrl);
        List<SmilAudioText> smilAudioTextList = contentsOfSMILFile(smilUrl);
        if (smilAudioTextList == null || smilAudioTextList.isEmpty()) { return null; }
        String firstAudioSrc = smilAudioTextList.get(0).getAudioSrc();
        debug_log("firstAudioSrc:" + firstAudioSrc);
        if (firstAudioSrc == null) { return null; }
        // Audio srcs in SMIL are relative to the SMIL file, e.g. "/b/OEBPS/Audio/008.smil" with
        // src "../Audio/008.mp3" normalises to "/b/OEBPS/Audio/008.mp3".
        String basePath = FilenameUtils.getFullPath(smilUrl);
        String url = FilenameUtils.concat(basePath,firstAudioSrc);
        return new PageAudioHolder(url, smilAudioTextList);
    }

    // Unzip ePub helpers

    private InputStream openInputStream(String filePath) throws IOException {
        InputStream inputStream;
        String assetPrefix = "/android_asset/";
        if (filePath.startsWith(assetPrefix)) {
            // AssetManager paths are relative to the assets root, so
            // "/android_asset/1037/META-INF/container.xml" opens asset
            // "1037/META-INF/container.xml".
            filePath = filePath.substring(assetPrefix.length());
            inputStream = context.getAssets().open(filePath);
        } else {
            inputStream = new FileInputStream(filePath);
        }
        return inputStream;
    }

    /**
     * Joins with java.io.File, which keeps "." and ".." segments as written, unlike the
     * FilenameUtils.concat calls used elsewhere.
     */
    private String appendPathToPathString(String basePath, String path) {
        File f1 = new File(basePath);
        File f2 = new File(f1, path);
        return f2.getPath();
    }

    //
    // XML helpers
    //

    private String getNodeAttributeValue(Node node, String attributeName) {
        String value = null;
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            NamedNodeMap attributes = node.getAttributes();
            Node attribute = attributes.getNamedItem(attributeName);
            if (attribute != null) {
                if (attribute.getNodeType() == Node.ATTRIBUTE_NODE) {
                    value = attribute.getNodeValue();
                }
            }
        }
        return value;
    }

    /**
     * DOM does not define an order for a NamedNodeMap, so with several attributes which one sits
     * at index 0 depends on the parser.
     */
    private String getFirstNodeAttributeValue(Node node) {
        String value = null;
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            NamedNodeMap attributes = node.getAttributes();
            if (attributes != null) {
                if (attributes.getLength() > 0) {
                    Node attribute = attributes.item(0);
                    if (attribute != null) {
                        if (attribute.getNodeType() == Node.ATTRIBUTE_NODE) {
                            value = attribute.getNodeValue();
                        }
                    }
                }
            }
        }
        return value;
    }

    /**
     * Namespace and validation switches that cannot be set abort with an exception. The
     * external-entity switches are best effort, so a parser without them still produces a builder.
     */
    private DocumentBuilder getXMLDocumentBuilder() throws Epub3ContentException {
        if (xmlDocumentBuilder == null) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(false);
            factory.setValidating(false);
            try {
                factory.setFeature("http://xml.org/sax/features/namespaces", false);
                factory.setFeature("http://xml.org/sax/features/validation", false);
            } catch (ParserConfigurationException e) {
                throw new Epub3ContentException("getXMLDocumentBuilder:" + e.getMessage());
            }
            try {
                // With these off, entities declared in an external DOCTYPE are not fetched while
                // parsing book files.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                // not every parser supports these features
            }
            try {
                xmlDocumentBuilder = factory.newDocumentBuilder();
            } catch (ParserConfigurationException e) {
                throw new Epub3ContentException("getXMLDocumentBuilder:" + e.getMessage());
            }
        }
        return xmlDocumentBuilder;
    }

    /**
     * Any failure, from builder setup or from parsing, becomes an Epub3ContentException; closing
     * the stream stays with the caller.
     */
    private Document parseXMLDocument(InputStream inputStream) throws Epub3ContentException {
        Document doc;
        try {
            DocumentBuilder builder = getXMLDocumentBuilder();
            doc = builder.parse(inputStream);
        } catch (Exception e) {
            throw new Epub3ContentException("parseXMLDocument:error:" + e.getMessage());
        }
        return doc;
    }

    //
    // Helper to find the root file for a book
    //

    private String rootFileForUnzippedEpub3WithBasePath(String unzippedPath) {
        return rootFileForUnzippedEpub3WithBasePath(unzippedPath, null);
    }

    /**
     * container.xml sits at the fixed location META-INF/container.xml under the unzip folder. The
     * stream is closed in finally whether selection succeeds or not.
     */
    private String rootFileForUnzippedEpub3WithBasePath(String unzippedPath, String languageKey) {
        String containerFilePath = FilenameUtils.concat(unzippedPath, "META-INF/container.xml");
        InputStream containerInputStream = null;
        try {
            containerInputStream = openInputStream(containerFilePath);
        } catch (Exception e) {
            debug_log("rootFileForUnzippedEpub3WithBasePath:file:" + containerFilePath + " error:" + e.getMessage()); return null;
        }
        try {
            return rootFileForUnzippedEpub3WithBasePath(containerInputStream, languageKey);
        } finally {
            IOUtils.closeQuietly(containerInputStream);
        }
    }

    /**
     * With a language key, only rootfile elements whose rendition:language equals it are counted,
     * and the last one's full-path is kept. Without a key every rootfile counts. A result is
     * returned only when exactly one rootfile counted. Example: rootfiles for "sv" and "en" with
     * key "en" give the en path, while key "fr" gives null.
     */
    private String rootFileForUnzippedEpub3WithBasePath(InputStream containerInputStream, String languageKey) {
        Document doc;
        try {
            doc = parseXMLDocument(containerInputStream);
        } catch (Exception e) {
            debug_log("rootFileForUnzippedEpub3WithBasePath:error:" + e.getMessage());
            return null;
        }
        NodeList rootFileNodes = doc.getElementsByTagName("rootfile");
        int count = 0;
        String lastRootFile = null;
        for (int i = 0; i < rootFileNodes.getLength(); i++) {
            Node rootFile = rootFileNodes.item(i);
            if (rootFile.getNodeType() == Node.ELEMENT_NODE) {
                if (languageKey != null) {
                    String lang = getNodeAttributeValue(rootFile, "rendition:language");
                    if (languageKey.equals(lang)) {
                        lastRootFile = getNodeAttributeValue(rootFile, "full-path");
                        count++;
                    }
                } else {
                    lastRootFile = getNodeAttributeValue(rootFile, "full-path");
                    count++;
                }
            }
        }
        // No match, or a matching rootfile without full-path, falls back to counting every
        // rootfile unfiltered. With key "fr" and two rootfiles this reaches count 2 and returns
        // null.
        if (lastRootFile == null) {
            count = 0;
            for (int i = 0; i < rootFileNodes.getLength(); i++) {
                Node rootFile = rootFileNodes.item(i);
                lastRootFile = getNodeAttributeValue(rootFile, "full-path");
                count++;
            }
        }
        // count is at least 1 here whenever lastRootFile is set, so zero means the container has
        // no rootfile at all.
        if (count != 1 || lastRootFile == null) {
            if (count == 0) {
                debug_log("rootFileForUnzippedEpub3WithBasePath:No rootfile found in container.xml");
            } else {
                debug_log("rootFileForUnzippedEpub3WithBasePath:Multiple rootfiles with applied filter found in container.xml");
            }
            return null;
        } else {
            return lastRootFile;
        }
    }

    //
    // root file reader helper methods
    //

    private String coverpathOfDocument(Document doc) {
        NodeList manifestItemNodes = doc.getElementsByTagName("item");
        String coverImagePath = null;
        for (int i = 0; i < manifestItemNodes.getLength(); i++) {
            Node manifestItem = manifestItemNodes.item(i);
            if (manifestItem.getNodeType() == Node.ELEMENT_NODE) {
                String propertiesValue = getNodeAttributeValue(manifestItem, "properties");
                if (propertiesValue != null) {
                    if (propertiesValue.equalsIgnoreCase("cover-image")) {
                        coverImagePath = getNodeAttributeValue(manifestItem, "href");
                        break;
                    }
                }
            }
        }
        if (coverImagePath == null) { // Try epub2 way (with meta name="cover" to the manifest.
            NodeList metaNodes = doc.getElementsByTagName("meta");
            String coverItemID = null;
            for (int i = 0; i < metaNodes.getLength(); i++) {
                Node meta = metaNodes.item(i);
                if (meta.getNodeType() == Node.ELEMENT_NODE) {
                    String nameValue = getNodeAttributeValue(meta, "name");
                    if (nameValue != null) {
                        if (nameValue.equalsIgnoreCase("cover")) {
                            coverItemID = getNodeAttributeValue(meta, "content");
                            break;
                        }
                    }
                }
            }
            if (coverItemID == null) {
                return null;
            } else {
                // we have a coverItemID, lets find the href to get the coverImagePath
                for (int i = 0; i < manifestItemNodes.getLength(); i++) {
                    Node manifestItem = manifestItemNodes.item(i);
                    if (manifestItem.getNodeType() == Node.ELEMENT_NODE) {
                        String idValue = getNodeAttributeValue(manifestItem, "id");
                        if (idValue != null) {
                            if (idValue.equalsIgnoreCase(coverItemID)) {
                                coverImagePath = getNodeAttributeValue(manifestItem, "href");
                                break;
                            }
                        }
                    }
                }
            }
        }
        return coverImagePath;
    }

    /**
     * Collects every meta element into one map. With this builder getLocalName returns null, so
     * the key is usually just the value at attribute index 0 and the value is the element's text.
     * Example: <meta property="rendition:layout">pre-paginated</meta> stores "rendition:layout"
     * mapped to "pre-paginated". A later meta with the same key replaces an earlier one.
     */
    private Map<String, String> metadataOfDocument(Document doc) {
        Map<String, String> metadata = new HashMap();
        NodeList metaNodes = doc.getElementsByTagName("meta");
        for (int i = 0; i < metaNodes.getLength(); i++) {
            Node meta = metaNodes.item(i);
            if (meta.getNodeType() == Node.ELEMENT_NODE) {
                String metaName = meta.getLocalName();
                if (metaName == null) { metaName = ""; }
                String metaTag = getFirstNodeAttributeValue(meta);
                if (metaTag == null) { metaTag = ""; }
                String metaKey = metaName + metaTag; // element name followed by the value of its first attribute
                String metaValue = meta.getTextContent();
                // A meta with neither a local name nor attributes has an empty key and is skipped.
                if (metaKey.length() > 0) {
                    metadata.put(metaKey, metaValue);
                }
            }
        }
        return metadata;
    }

    /**
     * Needs exactly one spine element, otherwise it returns null. Example: <spine
     * toc="ncx"><itemref idref="c1"/><itemref idref="c2"/></spine> gives ["ncx", "c1", "c2"], so
     * chapter 1 is c1.
     */
    private List<String> spineOfDocument(Document doc) {
        List<String> spine = new ArrayList<>();
        NodeList spineNodes = doc.getElementsByTagName("spine"); // Apparently you can get only 1 spine tag in the file...
        if (spineNodes != null) {
            if (spineNodes.getLength() == 1) {
                Node spine1 = spineNodes.item(0);
                String toc = getNodeAttributeValue(spine1, "toc");
                if (toc != null) {
                    spine.add(toc);
                } else {
                    // The placeholder keeps slot 0 reserved when there is no toc attribute, so
                    // content indices still start at 1.
                    spine.add("");
                }
                NodeList spineItemsNodes = spine1.getChildNodes();
                for (int i = 0; i < spineItemsNodes.getLength(); i++) {
                    Node spineItem = spineItemsNodes.item(i);
                    if (spineItem.getNodeType() == Node.ELEMENT_NODE) {
                        String manifestItemID = getNodeAttributeValue(spineItem, "idref");
                        // Children without idref are dropped, so the spine indices of the
                        // following pages move down by one.
                        if (manifestItemID != null) {
                            spine.add(manifestItemID);
                        }
                    }
                }
                return spine;
            }
        }
        debug_log("Invalid spine data in epub");
        return  null;
    }

    /**
     * Uses the same single-spine rule as spineOfDocument, so a missing or duplicated spine gives
     * null and therefore a left-to-right reading.
     */
    private String pageProgressionDirectionOfDocument(Document doc) {
        NodeList spineNodes = doc.getElementsByTagName("spine"); // Apparently you can get only 1 spine tag in the file...
        if (spineNodes != null) {
            if (spineNodes.getLength() == 1) {
                Node spine1 = spineNodes.item(0);
                String pageProgressionAttrValue = getNodeAttributeValue(spine1, "page-progression-direction");
                return pageProgressionAttrValue;
            }
        }
        debug_log("Invalid spine data in epub");
        return  null;
    }

    /**
     * Needs exactly one manifest element and reads only its direct element children. Items without
     * an id are skipped.
     */
    private Map<String, Map<String, String>> manifestOfDocument(Document doc) {
        Map<String, Map<String, String>> manifest = new HashMap();
        NodeList manifestNodes = doc.getElementsByTagName("manifest");
        if (manifestNodes != null) {
            if (manifestNodes.getLength() == 1) {
                Node manifest1 = manifestNodes.item(0);
                NodeList manifestItemsNodes = manifest1.getChildNodes();
                for (int i = 0; i < manifestItemsNodes.getLength(); i++) {
                    Node manifestItem = manifestItemsNodes.item(i);
                    if (manifestItem.getNodeType() == Node.ELEMENT_NODE) {
                        String id = getNodeAttributeValue(manifestItem, "id");
                        String href = getNodeAttributeValue(manifestItem, "href");
                        String mediaType = getNodeAttributeValue(manifestItem, "media-type");
                        String mediaOverlay = getNodeAttributeValue(manifestItem, "media-overlay");
                        if (id != null) {
                            Map<String,String> manifestItemMap = new HashMap();
                            manifestItemMap.put("href", href);
                            manifestItemMap.put("media-type", mediaType);
                            manifestItemMap.put("media-overlay", mediaOverlay);
                            // A duplicate id replaces the earlier entry, so the last item with
                            // that id wins.
                            manifest.put(id, manifestItemMap);
                        }
                    }
                }
                return manifest;
            }
        }
        debug_log("Invalid manifest data in epub");
        return  null;
    }

    //
    // MARK: TOC
    //

    private String tocFilePath() {
        if (manifest == null) { return null; }
        Map<String, String> tocMap = manifest.get("toc");
        if (tocMap == null) { return null; }
        String tocFilePath = tocMap.get("href");
        return tocFilePath;
    }

    /**
     * Finds the EPUB2 NCX only through a manifest item whose id is literally "ncx".
     */
    private String ncxFilePath() {
        if (manifest == null) { return null; }
        Map<String, String> ncx = manifest.get("ncx");
        if (ncx == null) { return null; }
        String ncxFilePath = ncx.get("href");
        return ncxFilePath;
    }

    /**
     * Falls back to the NCX only when no "toc" item exists. A "toc" item whose file cannot be
     * opened yields an empty list with no fallback. The hrefs returned are exactly as written in
     * the navigation file.
     */
    public List<Map<String, String>> tocList() {
        String tocPath = tocFilePath();
        if (tocPath == null) { // epub 2
            return ncxTocList();
        }
        tocPath = FilenameUtils.concat(epubContentBasePath, tocPath);
        InputStream tocFileInputStream = null;
        try {
            tocFileInputStream = openInputStream(tocPath);
        } catch (Exception e) {
            debug_log("tocList:file:" + tocPath + " error:" + e.getMessage());
            return new ArrayList<>();
        }
        try {
            return tocList(tocFileInputStream);
        } finally {
            IOUtils.closeQuietly(tocFileInputStream);
        }
    }

    /**
     * Collects every anchor under any nav whose attribute named type equals toc, at any depth and
     * in document order, so nested entries come out as one flat list. Titles are the anchors' full
     * text content, and missing values become "". Parse or XPath failures return whatever list was
     * built so far, which is empty.
     */
    private List<Map<String, String>> tocList(InputStream inputStream) {
        Document doc;
        List<Map<String, String>> tocList = new ArrayList();
        try {
            doc = parseXMLDocument(inputStream);
        } catch (Exception e) {
            debug_log("tocList:error:" + e.getMessage());
            return tocList;
        }
        XPath xpathObj = XPathFactory.newInstance().newXPath();
        NodeList anchorNodes = null;
        try {
            anchorNodes = (NodeList) xpathObj.evaluate("//nav[@type='toc']//a", doc, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            e.printStackTrace();
        }
        if (anchorNodes == null) {
            return tocList;
        }
        for (int i = 0; i < anchorNodes.getLength(); i++) {
            Node anchor = anchorNodes.item(i);
            if (anchor.getNodeType() == Node.ELEMENT_NODE) {
                String href = getNodeAttributeValue(anchor, "href");
                String title = anchor.getTextContent();
                if (href == null) { href = ""; }
                if (title == null) { title = ""; }
                Map<String,String> tocItemMap = new HashMap();
                tocItemMap.put("title", title);
                tocItemMap.put("href", href);
                tocList.add(tocItemMap);
            }
        }
        return tocList;
    }

    /**
     * Returns an empty list when there is no "ncx" manifest item or its file cannot be opened.
     */
    private List<Map<String, String>> ncxTocList() {
        String ncxPath = ncxFilePath();
        if (ncxPath == null) {
            return new ArrayList<>();
        }
        ncxPath = FilenameUtils.concat(epubContentBasePath, ncxPath);
        InputStream tocFileInputStream = null;
        try {
            tocFileInputStream = openInputStream(ncxPath);
        } catch (Exception e) {
            debug_log("ncxTocList:file:" + ncxPath + " error:" + e.getMessage());
            return new ArrayList<>();
        }
        try {
            return ncxTocArray(tocFileInputStream);
        } finally {
            IOUtils.closeQuietly(tocFileInputStream);
        }
    }


    /**
     * //navPoint matches points at every depth in document order, so child points follow their
     * parent in one flat list. An XPath string over an empty node set is "", so a point without a
     * label or src gets "" for it.
     */
    private List<Map<String, String>> ncxTocArray(InputStream inputStream) {
        Document doc;
        List<Map<String, String>> tocList = new ArrayList();
        try {
            doc = parseXMLDocument(inputStream);
        } catch (Exception e) {
            debug_log("ncxTocArray:error:" + e.getMessage());
            return tocList;
        }
        XPath xpathObj = XPathFactory.newInstance().newXPath();
        NodeList navPointNodes = null;
        try {
            navPointNodes = (NodeList) xpathObj.evaluate("//navPoint", doc, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            e.printStackTrace();
        }
        if (navPointNodes == null) {
            return tocList;
        }
        for (int i = 0; i < navPointNodes.getLength(); i++) {
            Node navPoint = navPointNodes.item(i);
            if (navPoint.getNodeType() == Node.ELEMENT_NODE) {
                String title = "";
                String href = "";
                try {
                    title = xpathObj.evaluate("navLabel/text", navPoint);
                    href = xpathObj.evaluate("content/@src", navPoint);
                } catch (XPathExpressionException e) {
                    e.printStackTrace();
                }
                Map<String,String> navPointMap = new HashMap();
                navPointMap.put("title", title);
                navPointMap.put("href", href);
                tocList.add(navPointMap);
            }
        }
        return tocList;
    }

    /**
     * Must run after a successful open, since manifest and spine are read without null checks. The
     * href must equal a manifest href exactly. Example: "Text/ch2.xhtml" with item c2 and spine
     * ["ncx","c1","c2"] gives 2, while "Text/ch2.xhtml#p3" or null gives 0, the TOC slot.
     */
    public int spineIndexOfTOCHref(String href) {
        if (href == null) {
            return 0;
        }
        String manifestItemID = null;
        for (String key : manifest.keySet()) {
            Map<String,String> map = manifest.get(key);
            String manifestItemHref = map.get("href");
            if (href.equals(manifestItemHref)) {
                manifestItemID = key;
                break;
            }
        }
        if (manifestItemID == null) { return 0; }
        // indexOf gives -1 when the matched manifest item is not in the spine.
        int spineIndex = spine.indexOf(manifestItemID);
        return spineIndex;
    }

    /**
     * Index 0 is the TOC slot and yields "". So do negative indices (a blank page has -1), indices
     * past the end and spine entries without a manifest item or href.
     */
    public String hrefOfSpineIndex(int spineIndex) {
        if (spineIndex <= 0) {
            return "";
        } else if (spineIndex >= spine.size()) {
            return "";
        } else {
            // The raw manifest href is returned, so for any href that spineIndexOfTOCHref finds at
            // index 1 or above, passing that index back here returns the same string.
            String manifestItemID = spine.get(spineIndex);
            Map<String, String> manifestItem = manifest.get(manifestItemID);
            if (manifestItem == null) { return ""; }
            String href = manifestItem.get("href");
            if (href == null) { return ""; }
            return href;
        }
    }

    //
    // GUIDE
    //

    private List<Map<String, String>> guideOfDocument(Document doc) {
        List<Map<String, String>> guide = new ArrayList();
        NodeList guideNodes = doc.getElementsByTagName("guide");
        if (guideNodes != null) {
            if (guideNodes.getLength() == 1) {
                Node guide1 = guideNodes.item(0);
                NodeList guideItemsNodes = guide1.getChildNodes();
                for (int i = 0; i < guideItemsNodes.getLength(); i++) {
                    Node guideItem = guideItemsNodes.item(i);
                    if (guideItem.getNodeType() == Node.ELEMENT_NODE) {
                        String type = getNodeAttributeValue(guideItem, "type");
                        String href = getNodeAttributeValue(guideItem, "href");
                        String title = getNodeAttributeValue(guideItem, "title");
                        if (type != null) {
                            Map<String, String> guideItemMap = new HashMap();
                            guideItemMap.put("type", type);
                            guideItemMap.put("href", href);
                            guideItemMap.put("title", title);
                            guide.add(guideItemMap);
                        }
                    }
                }
                return guide;
            }
        }
        debug_log("Invalid guide data in epub");
        return  null;
    }

    // SMIL media overlays

    public String smilUrlForChapterWithIndex(int chapter) {
        Map<String, String> manifestItem = manifestItemForPageWithIndex(chapter);
        if (manifestItem == null) { return null; }
        String overlayItemID = manifestItem.get("media-overlay");
        if (overlayItemID == null) { return null; }
        Map<String, String> overlayItem = manifest.get(overlayItemID);
        if (overlayItem == null) { return null; }
        String overlayMediaType = overlayItem.get("media-type");
        if (overlayMediaType == null || !overlayMediaType.equalsIgnoreCase("application/smil+xml")) { return null; }
        String overlayFilePath = overlayItem.get("href");
        if (overlayFilePath == null) { return null; }
        String smilUrl = FilenameUtils.concat(epubContentBasePath, overlayFilePath);
        debug_log("smilUrlForChapterWithIndex:" + chapter + ":" + smilUrl);
        return smilUrl;
    }

    /**
     * Returns null when the file cannot be opened or parsed, and an empty list when it has no par
     * elements. Each item's basePath becomes the SMIL file's folder with a trailing separator, so
     * its relative srcs can be resolved later.
     */
    public List<SmilAudioText> smilAudioTextListFromSMILFile(String smilPath) {
        InputStream inputStream = null;
        try {
            inputStream = openInputStream(smilPath);
        } catch (Exception e) {
            debug_log("smilAudioTextListFromSMILFile:file:" + smilPath + " error:" + e.getMessage());
            return null;
        }
        List<SmilAudioText> results;
        try {
            results = contentsOfSMILFile(inputStream);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
        String smilBasePath = FilenameUtils.getFullPath(smilPath);
        if (results == null) {
            return null;
        } else {
            for (SmilAudioText item : results) {
                item.basePath = smilBasePath;
            }
        }
        return results;
    }

    /**
     * Returns null when the chapter has no usable SMIL overlay; otherwise it behaves like
     * smilAudioTextListFromSMILFile.
     */
    public List<SmilAudioText> smilAudioTextListForChapterWithIndex(int chapter) {
        String smilPath = smilUrlForChapterWithIndex(chapter);
        if (smilPath == null) { return null; }
        return smilAudioTextListFromSMILFile(smilPath);
    }

    private List<SmilAudioText> contentsOfSMILFile(String smilPath) {
        InputStream inputStream = null;
        try {
            inputStream = openInputStream(smilPath);
        } catch (Exception e) {
            debug_log("contentsOfSMILFile:file:" + smilPath + " error:" + e.getMessage());
            return null;
        }
        try {
            return contentsOfSMILFile(inputStream);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Returns one entry per par element anywhere in the document, nested ones included, in
     * document order. Child element names are compared case-insensitively, and with several audio
     * children the last one wins. A par lacking text or audio is still added, with those fields
     * left unset here. Returns null only when parsing fails.
     */
    private List<SmilAudioText> contentsOfSMILFile(InputStream inputStream) {
        List<SmilAudioText> parContents = new ArrayList<>();
        Document doc = null;
        try {
            doc = parseXMLDocument(inputStream);
        } catch (Exception e) {
            debug_log("contentsOfSMILFile:error:" + e.getMessage());
            return null;
        }
        NodeList parNodes = doc.getElementsByTagName("par");
        for (int i = 0; i < parNodes.getLength(); i++) {
            Node parNode = parNodes.item(i);
            if (parNode.getNodeType() == Node.ELEMENT_NODE) {
                SmilAudioText parContent = new SmilAudioText();
                String parID = getNodeAttributeValue(parNode, "id");
                if (parID != null) {
                    parContent.id = parID;
                }
                NodeList parNodeChildren = parNode.getChildNodes();
                for (int j = 0; j < parNodeChildren.getLength(); j++) {
                    Node item = parNodeChildren.item(j);
                    if (item.getNodeType() == Node.ELEMENT_NODE) {
                        if (item.getNodeName().equalsIgnoreCase("text")) {
                            String textSrc = getNodeAttributeValue(item, "src");
                            parContent.textSrc = textSrc;
                        } else if (item.getNodeName().equalsIgnoreCase("audio")) {
                            String audioSrc = getNodeAttributeValue(item, "src");
                            parContent.audioSrc = audioSrc;
                            String clipBeginValue = getNodeAttributeValue(item, "clipBegin");
                            // Clip times are converted by SmilAudioText.smilTimeToMillis; a
                            // missing attribute passes null into it.
                            parContent.audioClipBeginMillis = SmilAudioText.smilTimeToMillis(clipBeginValue);
                            String clipEndValue = getNodeAttributeValue(item, "clipEnd");
                            parContent.audioClipEndMillis = SmilAudioText.smilTimeToMillis(clipEndValue);
                        }
                    }
                }
                parContents.add(parContent);
            }
        }
        return parContents;
    }

    // Independent

    public boolean pageProgressionDirectionIsRTL() {
        if (pageProgressionDirection == null) {
            return false;
        } else {
            if (pageProgressionDirection.equals("rtl")) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Reports pre-paginated unless the "rendition:layout" metadata entry is exactly "reflowable".
     * No metadata, a missing entry or an unknown value all give true.
     */
    public boolean renditionLayoutIsPrePaginated() {
        if (metadata == null) {
            return true;
        } else {
            String layout = metadata.get("rendition:layout");
            if (layout == null) {
                return true;
            } else {
                if (layout.equals("pre-paginated")) {
                    return true;
                } else {
                    if (layout.equals("reflowable")) {
                        return false;
                    } else {
                        return true;
                    }
                }
            }
        }
    }

    // for testing

    private void debug_log(String msg) {
        // The log tag is the runtime class's simple name, so a subclass logs under its own name.
        String classTag = getClass().getSimpleName();
        Log.d(classTag, msg);
    }

    /**
     * Opens the book at a fixed asset folder with no language key, so its container must list
     * exactly one rootfile. This overwrites the instance's book state. It then parses one fixed
     * SMIL file, and every exception is caught and logged.
     */
    public void test() {
        try {
            initWithPaths("", "/android_asset/1037");
            openWithLanguageKey(null);
            debug_log("metadata:" + metadata);
            debug_log("coverpath:" + coverpath);
            debug_log("manifest:" + manifest);
            debug_log("spine:" + spine);
            debug_log("guide:" + guide);
            InputStream smilInputStream = openInputStream(FilenameUtils.concat("/android_asset/1037", "OEBPS/Audio/008.smil"));
            List<SmilAudioText> list = contentsOfSMILFile(smilInputStream);
            debug_log(list.toString());
            smilInputStream.close();
        } catch (Exception e) {
            debug_log("test:error:" + e.getMessage());
        }
    }

}
