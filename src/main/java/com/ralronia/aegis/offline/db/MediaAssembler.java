/*
 * Rewrites a DASH manifest for offline use. assemble parses the original with a namespace-aware
 * DOM, drops BaseURL at the MPD, period and adaptation-set levels, and keeps only the first
 * Period. It removes each Representation whose packed id is not in trackIds, then each
 * AdaptationSet left empty. A kept representation's BaseURL is cut to a bare file name, and the
 * result is written to outputManifestPath. Non-IO failures are wrapped in an IOException.
 */
package com.ralronia.aegis.offline.db;

import com.ralronia.aegis.player.internal.DebugLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes the manifest of a finished download from the downloaded original: only the selected tracks stay
 * (ids as {@link DashOptionsParser} makes them), and each points at its file beside the manifest.
 */
public final class MediaAssembler {

    private final String originalManifestPath;
    private final String outputManifestPath;
    /**
     * Ids packed by DebugLog.makeTrackId from the period, adaptation-set and representation ids.
     */
    private final int[] trackIds;

    public MediaAssembler(String originalManifestPath, String outputManifestPath, int[] trackIds) {
        this.originalManifestPath = originalManifestPath;
        this.outputManifestPath = outputManifestPath;
        this.trackIds = trackIds;
    }

    public void assemble() throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document doc = factory.newDocumentBuilder().parse(new File(originalManifestPath));
            Element mpd = doc.getDocumentElement();
            removeChildren(mpd, "BaseURL");
            List<Element> periods = children(mpd, "Period");
            for (int p = 0; p < periods.size(); p++) {
                Element period = periods.get(p);
                // Removing a later period inside the loop is safe because children returns a list
                // copied from the DOM.
                if (p > 0) {
                    mpd.removeChild(period);
                    continue;
                }
                // A period without a numeric id counts as 0. A set or representation without one
                // gets -1 and is dropped.
                int periodId = parseIntOr(period.getAttribute("id"), 0);
                removeChildren(period, "BaseURL");
                for (Element set : children(period, "AdaptationSet")) {
                    removeChildren(set, "BaseURL");
                    int setId = parseIntOr(set.getAttribute("id"), -1);
                    for (Element rep : children(set, "Representation")) {
                        int repId = parseIntOr(rep.getAttribute("id"), -1);
                        // Example: period 0, set 1, representation 3 packs to (1 << 12) | 3 =
                        // 4099, so the representation stays only if 4099 is in trackIds.
                        if (setId < 0 || repId < 0 || !selected(DebugLog.makeTrackId(periodId, setId, repId))) {
                            set.removeChild(rep);
                        } else {
                            for (Element baseUrl : children(rep, "BaseURL")) {
                                // A URL such as "a/b/video_720.mp4?t=1" becomes "video_720.mp4",
                                // so the player resolves it relative to the written manifest.
                                baseUrl.setTextContent(fileName(baseUrl.getTextContent().trim()));
                            }
                        }
                    }
                    if (children(set, "Representation").isEmpty()) {
                        period.removeChild(set);
                    }
                }
            }
            TransformerFactory.newInstance().newTransformer()
                    .transform(new DOMSource(doc), new StreamResult(new File(outputManifestPath)));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot assemble " + originalManifestPath, e);
        }
    }

    private boolean selected(int trackId) {
        for (int id : trackIds) {
            if (id == trackId) {
                return true;
            }
        }
        return false;
    }

    private static String fileName(String url) {
        // A URL without '/' comes back without its query and otherwise whole, since lastIndexOf
        // gives -1 and the substring starts at 0.
        int end = url.indexOf('?') >= 0 ? url.indexOf('?') : url.length();
        String path = url.substring(0, end);
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static int parseIntOr(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static List<Element> children(Element parent, String localName) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Matching on getLocalName finds elements whatever namespace prefix the manifest uses.
            // This relies on the factory being namespace-aware.
            if (n instanceof Element && localName.equals(n.getLocalName())) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static void removeChildren(Element parent, String localName) {
        for (Element child : children(parent, localName)) {
            parent.removeChild(child);
        }
    }
}
