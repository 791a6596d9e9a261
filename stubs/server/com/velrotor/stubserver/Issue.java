// Part of the content-server stand-in: one issue of the data folder, read from its content.xml
// (the catalog XML format the app's CatalogXmlParser reads) with its page images beside it.
package com.velrotor.stubserver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Loads one issue's XML with the JDK DOM parser, copying the root fields, the section ranges and
 * every article into lists that the page lookups then scan in order. A missing tag reads as empty
 * text, so the numeric fields throw NumberFormatException when their tag is absent. An article's
 * zone keeps items 0, 1, 4 and 5 of its comma-separated path attribute. contentXml works on a deep
 * copy, so the parsed document stays unchanged. On that copy it drops an existing hitzones element
 * and adds one hitzone per article. It then writes the copy as UTF-8 and replaces the placeholder
 * with the given base URL.
 */
final class Issue {
    /** Stands for the server's base URL inside stored XML. */
    static final String BASE = "{BASE_URL}";
    static final int PAGE_WIDTH = 1024, PAGE_HEIGHT = 1434;

    final File dir;
    final Document doc;
    final String customer, folder, title, published, type;
    final int catalog, pages, contentVersion;
    final List<Article> articles = new ArrayList<>();
    final List<Section> sections = new ArrayList<>();

    static final class Article {
        String refid, externalId, supertitle, title, subtitle, blurb, content, author, category;
        int page, priority;
        int[] zone; // x0, y0, x1, y1 on the page, in page pixels

        String body() {
            return content.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
        }

        String text() {
            return title + " " + blurb + " " + body();
        }
    }

    static final class Section {
        int first, last;
        String name;
    }

    Issue(File xml) throws Exception {
        dir = xml.getParentFile();
        doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
        Element root = doc.getDocumentElement();
        customer = text(root, "customer");
        folder = text(root, "folder");
        title = text(root, "title");
        published = text(root, "published");
        type = text(root, "type");
        catalog = Integer.parseInt(text(root, "catalog"));
        pages = Integer.parseInt(text(root, "pages"));
        contentVersion = Integer.parseInt(text(root, "content_version"));
        for (Element s : children(root, "sections", "section")) {
            Section section = new Section();
            section.first = Integer.parseInt(s.getAttribute("first"));
            section.last = Integer.parseInt(s.getAttribute("last"));
            section.name = s.getTextContent().trim();
            sections.add(section);
        }
        for (Element e : children(root, "articles", "article")) {
            Article a = new Article();
            a.page = Integer.parseInt(text(e, "page"));
            a.refid = text(e, "refid");
            a.priority = Integer.parseInt(text(e, "priority"));
            a.externalId = text(e, "external_id");
            a.supertitle = text(e, "supertitle");
            a.title = text(e, "title");
            a.subtitle = text(e, "subtitle");
            a.blurb = text(e, "blurb");
            a.content = text(e, "content");
            a.author = text(e, "author");
            a.category = text(e, "category_name");
            String[] p = e.getAttribute("path").split(",");
            a.zone = new int[]{Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[4]), Integer.parseInt(p[5])};
            articles.add(a);
        }
    }

    /** Title key as the app's config names it: customer/folder. */
    String titleKey() {
        return customer + "/" + folder;
    }

    /** True when one of the given title keys names this issue (customer/folder or the bare customer). */
    boolean inTitles(List<String> titles) {
        return titles.contains(titleKey()) || titles.contains(customer);
    }

    boolean isArchive() {
        return "archive".equals(type);
    }

    List<Article> articlesOn(int page) {
        List<Article> list = new ArrayList<>();
        for (Article a : articles) if (a.page == page) list.add(a);
        return list;
    }

    Section sectionOf(int page) {
        for (Section s : sections) if (page >= s.first && page <= s.last) return s;
        return null;
    }

    File file(String name) {
        return new File(dir, name);
    }

    /** The stored XML with a hitzone per article added and the base URL filled in. */
    String contentXml(String baseUrl) throws Exception {
        Document copy = (Document) doc.cloneNode(true);
        Element root = copy.getDocumentElement();
        NodeList old = root.getElementsByTagName("hitzones");
        if (old.getLength() > 0) root.removeChild(old.item(0));
        Element zones = copy.createElement("hitzones");
        for (Element e : children(root, "articles", "article")) {
            Element zone = copy.createElement("hitzone");
            zone.setAttribute("path", e.getAttribute("path"));
            zone.setAttribute("z-position", e.getAttribute("z-position"));
            zone.appendChild(copy.createElement("page")).setTextContent(text(e, "page"));
            zone.appendChild(copy.createElement("refid")).setTextContent(text(e, "refid"));
            zones.appendChild(zone);
        }
        root.appendChild(zones);
        StringWriter out = new StringWriter();
        javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
        t.transform(new DOMSource(copy), new StreamResult(out));
        return out.toString().replace(BASE, baseUrl);
    }

    private static List<Element> children(Element root, String list, String item) {
        List<Element> result = new ArrayList<>();
        NodeList lists = root.getElementsByTagName(list);
        if (lists.getLength() == 0) return result;
        for (Node n = lists.item(0).getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(item)) result.add((Element) n);
        }
        return result;
    }

    private static String text(Element e, String tag) {
        NodeList l = e.getElementsByTagName(tag);
        return l.getLength() > 0 ? l.item(0).getTextContent().trim() : "";
    }
}
