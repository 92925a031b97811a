/*
 * Keeps one DOM tree under a "config" root that grows as CONFIG record XML is merged in, and
 * answers path lookups into it. merge parses the XML and walks it alongside the held tree,
 * matching children by tag name and index attribute. find resolves a path step by step with the
 * same kind of matching, and every getter reads through find, so a lookup sees every merge done
 * before it. The calibration set is built with this object and asks it for chip serial numbers, so
 * calibrations resolved after a merge use the merged values.
 */
package org.quasafen.io.kpixreader;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.quasafen.io.kpixreader.calibration.KpixCalibrationSet;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The run configuration: the parameters of every CONFIG record read so far, as nested elements.
 * A path such as "cntrlFpga[0]/kpixAsic[3]/SerialNumber" names one element: each step a child,
 * "name[i]" the one with index="i", "name" alone the first of that name.
 */
public class KpixConfig {

    private final Element root;
    /**
     * The set's constructor only stores this reference, so its address-to-serial lookups read
     * whatever the tree holds at the time of each lookup.
     */
    private final KpixCalibrationSet calibrationSet = new KpixCalibrationSet(this);

    public KpixConfig() {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            root = document.createElement("config");
            document.appendChild(root);
        } catch (ParserConfigurationException x) {
            throw new IllegalStateException(x);
        }
    }

    /**
     * Merges the parameters of a CONFIG record's XML: a value it names replaces the one held at
     * the same path.
     */
    void merge(String xml) throws IOException {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml)));
            // The CONFIG record's own root tag is not kept: its children are merged as children of
            // the held root.
            merge(root, document.getDocumentElement());
        } catch (ParserConfigurationException | SAXException x) {
            // Malformed XML surfaces as an IOException, the same type readRecord throws for read
            // failures, so callers handle one kind of error.
            throw new IOException("Invalid configuration XML: " + x.getMessage(), x);
        }
    }

    /**
     * For each source child, a held child with the same tag and the same index attribute counts as
     * a match; two elements that both lack the attribute also match, since getAttribute gives ""
     * for both. A match is merged into when the source child has element children, and otherwise
     * is replaced whole, text and children alike. A child with no match is appended. For example,
     * merging kpixAsic index=3 that holds only SerialNumber 77 keeps that chip's other parameters
     * and changes just the serial.
     */
    private void merge(Element target, Element source) {
        for (Element child : children(source, null)) {
            Element held = null;
            // The held list is rebuilt for each source child, so a name and index repeated in one
            // record match the copy added for the first one.
            for (Element candidate : children(target, child.getTagName())) {
                if (candidate.getAttribute("index").equals(child.getAttribute("index"))) {
                    held = candidate;
                    break;
                }
            }
            if (held != null && !children(child, null).isEmpty()) {
                merge(held, child);
            } else {
                // importNode copies the node into the held document; appending the parsed node
                // itself would fail, because DOM nodes belong to the document that created them.
                Node copy = target.getOwnerDocument().importNode(child, true);
                if (held != null) {
                    target.replaceChild(copy, held);
                } else {
                    target.appendChild(copy);
                }
            }
        }
    }

    /**
     * Text, whitespace and comment nodes are skipped; a null name keeps every element child, in
     * document order.
     */
    private static List<Element> children(Element parent, String name) {
        List<Element> out = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || ((Element) n).getTagName().equals(name))) {
                out.add((Element) n);
            }
        }
        return out;
    }

    /**
     * Index strings are compared as written, so kpixAsic[03] does not match index="3", and a step
     * without an index takes the first child of that name whatever its index. A step that matches
     * nothing throws IllegalArgumentException naming the whole path; a "[" without a "]" throws
     * StringIndexOutOfBoundsException instead.
     */
    private Element find(String path) {
        Element current = root;
        for (String step : path.split("/")) {
            String name = step;
            String index = null;
            int open = step.indexOf('[');
            if (open >= 0) {
                name = step.substring(0, open);
                index = step.substring(open + 1, step.indexOf(']'));
            }
            Element next = null;
            for (Element child : children(current, name)) {
                if (index == null || child.getAttribute("index").equals(index)) {
                    next = child;
                    break;
                }
            }
            if (next == null) {
                throw new IllegalArgumentException("Unknown configuration parameter: " + path);
            }
            current = next;
        }
        return current;
    }

    public String getParameter(String path) {
        // getTextContent joins all descendant text, so a path that ends at an element with
        // children returns that joined text instead of failing; trimming turns " b.bin " into
        // "b.bin".
        return find(path).getTextContent().trim();
    }

    public int getParameterInt(String path) {
        // Parse failures throw NumberFormatException, a subclass of IllegalArgumentException, so a
        // malformed value is caught the same way as an unknown path.
        return Integer.parseInt(getParameter(path));
    }

    public double getParameterDouble(String path) {
        return Double.parseDouble(getParameter(path));
    }

    /**
     * True, true or 1 is true; False, false or 0 is false.
     */
    public boolean getParameterBoolean(String path) {
        String value = getParameter(path);
        if (value.equalsIgnoreCase("true") || value.equals("1")) {
            return true;
        }
        if (value.equalsIgnoreCase("false") || value.equals("0")) {
            return false;
        }
        throw new IllegalArgumentException("Not a boolean: " + path + " = " + value);
    }

    /**
     * The sorted index values of the elements that the last step of the path names, under the
     * element that the rest of the path names.
     */
    public int[] getParameterIndices(String path) {
        // With no slash, the whole path is a tag name under the root. The last step is used as a
        // bare tag name, so an index written on it matches nothing and yields an empty array.
        int slash = path.lastIndexOf('/');
        Element parent = slash < 0 ? root : find(path.substring(0, slash));
        return indices(children(parent, path.substring(slash + 1)));
    }

    /**
     * The sorted addresses of all kpixAsic elements.
     */
    public int[] getChipAddresses() {
        // getElementsByTagName searches every depth, so chips under every cntrlFpga are gathered,
        // and an address used under two FPGAs appears once.
        NodeList chips = root.getElementsByTagName("kpixAsic");
        List<Element> list = new ArrayList<Element>();
        for (int i = 0; i < chips.getLength(); i++) {
            list.add((Element) chips.item(i));
        }
        return indices(list);
    }

    /**
     * Elements without an index attribute are skipped, the TreeSet sorts the indices and drops
     * duplicates, and a non-numeric index throws NumberFormatException.
     */
    private static int[] indices(List<Element> elements) {
        TreeSet<Integer> sorted = new TreeSet<Integer>();
        for (Element e : elements) {
            if (e.hasAttribute("index")) {
                sorted.add(Integer.parseInt(e.getAttribute("index").trim()));
            }
        }
        int[] out = new int[sorted.size()];
        int i = 0;
        for (int index : sorted) {
            out[i++] = index;
        }
        return out;
    }

    public KpixCalibrationSet getCalibrationSet() {
        return calibrationSet;
    }
}
