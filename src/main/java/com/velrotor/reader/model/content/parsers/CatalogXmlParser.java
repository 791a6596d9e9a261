/*
 * Reads a catalog XML document from a stream with the Android pull parser and turns it into a
 * Catalog plus lists of articles, hit zones, sections, categories and enrichments. parse sets up
 * the parser and passes the root element to parseCatalog. parseCatalog hands each child element to
 * its own parse method, and those methods call further methods for their children. The element
 * methods are written to start on their element's START_TAG and return on its END_TAG, so the
 * calling loop just calls next() again. Unknown elements are skipped whole by skipElement, and
 * malformed numbers fall back to defaults with a log line instead of stopping the parse. Results
 * are kept in instance fields that the public getters read after parse returns.
 */
package com.velrotor.reader.model.content.parsers;

import android.text.TextUtils;
import android.util.Xml;

import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Byline;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Category;
import com.velrotor.reader.model.content.Enrichment;
import com.velrotor.reader.model.content.HitZone;
import com.velrotor.reader.model.content.Image;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.content.Titles;
import com.velrotor.reader.model.content.Video;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.image.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One instance keeps the results of its latest parse call in the fields below, so the getters are
 * meant to be read only after parse has returned.
 */
public class CatalogXmlParser {

    /**
     * Passed to every require call; XmlPullParser.require does not check the namespace when it is
     * null, which fits the parser being created with namespace processing turned off.
     */
    private static final String NAMESPACE = null;
    /**
     * Log tag used for every L call in this class.
     */
    private static final String TAG = CatalogXmlParser.class.getSimpleName();

    /**
     * Set only at the very end of parseCatalog, so it stays null if parse throws before the root
     * element has been fully read.
     */
    private Catalog catalog = null;
    /**
     * Each list field, including the four below, stays null until its wrapper element appears
     * under the root, so callers must allow for null as well as for empty lists.
     */
    private List<Article> articles = null;
    private List<HitZone> hitZones = null;
    private List<Section> sections = null;
    private List<Category> categories = null;
    private List<Enrichment> enrichments = null;

    /**
     * Consumes the whole stream and closes it whether or not parsing succeeds;
     * XmlPullParserException and IOException still reach the caller after the close.
     */
    public void parse(InputStream in) throws IOException, XmlPullParserException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, element and attribute names are compared as written,
            // prefix included, and attribute lookups below pass null as the namespace.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser work out the encoding from the document itself.
            parser.setInput(in, null);
            // Moves from the start of the document onto the root element's start tag, which
            // parseCatalog then requires to be paper; any non-whitespace text before the root
            // makes nextTag throw.
            parser.nextTag();
            parseCatalog(parser);
        } finally {
            // In the finally block so the stream is closed on both success and failure, and the
            // caller never closes it itself.
            Utils.closeQuietly(in);
        }
    }

    /**
     * Null until a parse call has run to the end of parseCatalog.
     */
    public Catalog getCatalog() {
        return catalog;
    }

    /**
     * Consumes the root paper element. Scalar children go into locals and may appear in any order,
     * while the list children go straight into the instance fields. The Catalog is built only
     * after the root's end tag is reached, and then the lists are linked to it.
     */
    private void parseCatalog(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "paper");
        // Each of these keeps its null or 0 default when its element is absent; the integers also
        // stay 0 when their text is not a plain integer.
        String catalogTitle = null;
        String publishedDate = null;
        String customer = null;
        String type = null;
        String folder = null;
        int pages = 0;
        int catalogNumber = 0;
        int contentVersionInt = 0;
        int height = 0;
        int width = 0;

        // Every handler below returns with the parser on its own element's end tag, so the first
        // END_TAG this loop meets is </paper> itself. Whitespace and other text between children
        // is passed over by the continue.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("title")) {
                catalogTitle = parseTitle(parser);
                L.debug(TAG, "Parsing " + catalogTitle);
            } else if (name.equals("published")) {
                publishedDate = parsePublished(parser);
            } else if (name.equals("pages")) {
                pages = parsePages(parser);
            } else if (name.equals("customer")) {
                customer = parseCustomer(parser);
            } else if (name.equals("catalog")) {
                catalogNumber = parseCatalogNumber(parser);
            } else if (name.equals("folder")) {
                folder = parseFolder(parser);
            } else if (name.equals("width")) {
                width = parseWidth(parser);
            } else if (name.equals("height")) {
                height = parseHeight(parser);
            } else if (name.equals("bytes")) {
                // The value is read only to move the parser past the element and is then dropped.
                parseBytes(parser);
            } else if (name.equals("content_version")) {
                contentVersionInt = parseContentVersion(parser);
            } else if (name.equals("type")) {
                type = parseType(parser);
            } else if (name.equals("articles")) {
                // Assigned straight to the field, so a second articles element under the root
                // would replace the first list rather than add to it.
                articles = parseArticles(parser);
            } else if (name.equals("hitzones")) {
                hitZones = parseHitZones(parser);
            } else if (name.equals("sections")) {
                sections = parseSections(parser);
            } else if (name.equals("categories")) {
                categories = parseCategories(parser);
            } else if (name.equals("enrichments")) {
                enrichments = parseEnrichments(parser);
            } else {
                // Unrecognised children are logged and skipped along with everything nested in
                // them, so an extra element in the feed does not stop the parse.
                L.info(TAG, "Not parsing XML tag: " + name);
                skipElement(parser);
            }

        }

        // The other constructor arguments are fixed values. isArchive turns the type text into a
        // boolean, and PartialContent.Full is passed by its enum constant name as a string.
        catalog = new Catalog(
                -1L,
                customer,
                publishedDate,
                catalogNumber,
                pages,
                contentVersionInt,
                -1,
                height,
                width,
                catalogTitle,
                folder,
                isArchive(type),
                false,
                "",
                AbstractCatalogData.PartialContent.Full.name());

        // Gives each top-level item a back reference to the catalog just built; a null or empty
        // list is passed over. Articles nested under subarticles are not in this list, so this
        // loop does not reach them.
        if (articles != null && articles.size() > 0) {
            for (Article article : articles) {
                article.setCatalog(catalog);
            }
        }

        if (sections != null && sections.size() > 0) {
            for (Section section : sections) {
                section.setCatalog(catalog);
            }
        }

        if (hitZones != null && hitZones.size() > 0) {
            for (HitZone hitzone : hitZones) {
                hitzone.setCatalog(catalog);
            }
        }

        if (categories != null && categories.size() > 0) {
            for (Category category : categories) {
                category.setCatalog(catalog);
            }
        }

        if (enrichments != null && enrichments.size() > 0) {
            for (Enrichment enrichment : enrichments) {
                enrichment.setCatalog(catalog);
            }
        }
    }

    /**
     * Collects enrichment children in document order and skips any other child element.
     */
    private List<Enrichment> parseEnrichments(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "enrichments");
        List<Enrichment> enrichements = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("enrichment")) {
                enrichements.add(parseEnrichment(parser));
            } else {
                skipElement(parser);
            }
        }
        return enrichements;
    }

    /**
     * Attributes can only be read while the parser is on the start tag, so path and z-position are
     * taken before the loop moves into the children.
     */
    private Enrichment parseEnrichment(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "enrichment");

        // page stays 0 and url stays null when their child elements are missing.
        int page = 0;
        String url = null;
        String path = parsePath(parser);
        int zPosition = parseZPosition(parser);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("page")) {
                page = parsePage(parser);
            } else if (name.equals("url")) {
                url = parseUrl(parser);
            } else {
                skipElement(parser);
            }
        }

        // The loop ends on an END_TAG, and each nested child has already consumed its own, so this
        // check confirms the parser is on </enrichment>.
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "enrichment");

        // Built without its catalog link; parseCatalog sets that afterwards through setCatalog.
        return new Enrichment(null, null, path, page, url, zPosition);
    }


    /**
     * An empty url element gives an empty string, not null, because parseText starts from the
     * empty string.
     */
    private String parseUrl(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "url");
        String text = parseText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "url");
        return text;
    }

    /**
     * Keeps document order, and skips any non-category child element.
     */
    private List<Category> parseCategories(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "categories");
        List<Category> categories = new ArrayList<>();

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("category")) {
                Category category = parseCategory(parser);
                // TextUtils.isEmpty is true for both null and the empty string, so a category
                // whose getName() returns either is dropped instead of being added.
                if (!TextUtils.isEmpty(category.getName())) {
                    categories.add(category);
                }
            } else {
                skipElement(parser);
            }
        }
        return categories;
    }

    /**
     * Everything about a category except its text comes from attributes, read before parseText
     * moves off the start tag; the element's text becomes the title. Example: <category first="4"
     * last="9" number="2">Sport</category> gives first 4, last 9, number 2 and title Sport.
     */
    private Category parseCategory(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "category");

        int first = parseFirst(parser);
        int last = parseLast(parser);
        int number = parseNumber(parser);
        String colors = parseColors(parser);
        // After this call the parser is on </category> both when there was text and when the
        // element was empty, so the require below holds in either case.
        String title = parseText(parser);

        parser.require(XmlPullParser.END_TAG, NAMESPACE, "category");

        return new Category(null, first, last, title, colors, number);
    }

    /**
     * Returned as written, or null when the attribute is absent.
     */
    private String parseColors(XmlPullParser parser) {
        return parser.getAttributeValue(null, "colors");
    }

    /**
     * A missing or empty attribute gives 0; so does text such as "two", which also logs a warning.
     */
    private int parseNumber(XmlPullParser parser) {
        String number = parser.getAttributeValue(null, "number");
        if (number != null && number.length() > 0) {
            try {
                return Integer.parseInt(number);
            } catch (NumberFormatException e) {
                L.warn(TAG, "Unable to parse number: " + number);
            }
        }
        return 0;
    }

    /**
     * Collects hitzone children in document order and skips any other child element.
     */
    private List<HitZone> parseHitZones(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "hitzones");
        List<HitZone> hitzones = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("hitzone")) {
                hitzones.add(parseHitZone(parser));
            } else {
                skipElement(parser);
            }
        }
        return hitzones;
    }

    /**
     * Same steps as parseEnrichment but reads refid instead of url. There is no closing require
     * here; the loop still ends on </hitzone> because every child consumes its own end tag.
     */
    private HitZone parseHitZone(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "hitzone");

        // page stays 0 and refid stays null when their children are missing; z-position defaults
        // to -1.
        int page = 0;
        String refid = null;
        String path = parsePath(parser);
        int zPosition = parseZPosition(parser);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("page")) {
                page = parsePage(parser);
            } else if (name.equals("refid")) {
                refid = parseRefid(parser);
            } else {
                skipElement(parser);
            }
        }

        return new HitZone(null, refid, path, page, zPosition);
    }

    private List<Section> parseSections(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "sections");
        List<Section> sections = new ArrayList<>();
        // Section numbers start at 1 and go up only for section elements, so three sections with
        // other elements between them are still numbered 1, 2 and 3.
        int number = 1;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("section")) {
                sections.add(parseSection(parser, number++));
            } else {
                skipElement(parser);
            }
        }
        return sections;
    }

    /**
     * first, last, width and height come from attributes and each defaults to 0; the element's
     * text becomes the title.
     */
    private Section parseSection(XmlPullParser parser, int number) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "section");

        int first = parseFirst(parser);
        int last = parseLast(parser);
        int width = parseWidthAttribute(parser);
        int height = parseHeightAttribute(parser);
        String title = parseText(parser);

        parser.require(XmlPullParser.END_TAG, NAMESPACE, "section");

        return new Section(null, first, last, width, height, title, number);
    }

    /**
     * Returns 0 when the last attribute is missing, empty or not an integer.
     */
    private int parseLast(XmlPullParser parser) {
        String last = parser.getAttributeValue(null, "last");
        if (last != null && last.length() > 0) {
            try {
                return Integer.parseInt(last);
            } catch (NumberFormatException e) {
                L.warn(TAG, "Unable to parse width: " + last);
            }
        }
        return 0;
    }

    /**
     * Returns 0 when the first attribute is missing, empty or not an integer.
     */
    private int parseFirst(XmlPullParser parser) {
        String first = parser.getAttributeValue(null, "first");
        if (first != null && first.length() > 0) {
            try {
                return Integer.parseInt(first);
            } catch (NumberFormatException e) {
                L.warn(TAG, "Unable to parse width: " + first);
            }
        }
        return 0;
    }

    /**
     * The text returned here reaches isArchive unchanged, with no trimming.
     */
    private String parseType(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "type");
        String text = parseText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "type");
        return text;
    }

    /**
     * Like the other integer wrappers, an empty or non-numeric element gives 0.
     */
    private int parseContentVersion(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "content_version");
        int number = parseIntValue(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "content_version");
        return number;
    }

    /**
     * Returns the number, but its only caller ignores it.
     */
    private int parseBytes(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "bytes");
        int number = parseIntValue(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "bytes");
        return number;
    }

    /**
     * Reads the catalog-level height element; sections and images take height from an attribute
     * instead, through parseHeightAttribute.
     */
    private int parseHeight(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "height");
        int number = parseIntValue(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "height");
        return number;
    }

    private int parseWidth(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "width");
        int number = parseIntValue(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "width");
        return number;
    }

    private String parseFolder(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "folder");
        String text = parseText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "folder");
        return text;
    }

    /**
     * Reads the integer text of the catalog element; it gives 0 when the text is missing or not an
     * integer.
     */
    private int parseCatalogNumber(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "catalog");
        int number = parseIntValue(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "catalog");
        return number;
    }

    private String parseCustomer(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "customer");
        String text = parseText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "customer");
        return text;
    }

    private int parsePages(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "pages");
        int number = parseIntValue(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "pages");
        return number;
    }

    /**
     * The date text is returned exactly as written in the document; no date parsing is done.
     */
    private String parsePublished(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "published");
        String title = parseText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "published");
        return title;
    }

    /**
     * Used both for the root's title and for the title inside titles; only the second use passes
     * the text through StringHelper.cleanText.
     */
    private String parseTitle(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "title");
        String title = parseText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "title");
        return title;
    }

    /**
     * Keeps article elements in document order and skips any other child.
     */
    private List<Article> parseArticles(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "articles");
        List<Article> articles = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("article")) {
                articles.add(parseArticle(parser));
            } else {
                skipElement(parser);
            }
        }
        return articles;
    }


    /**
     * Builds one article. Nested subarticles are read by calling back into this method through
     * parseSubarticles, so the nesting depth follows the document. path, z-position and type come
     * from attributes and everything else from child elements.
     */
    private Article parseArticle(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "article");

        // Defaults when a child is absent: page 0, category number and priority -1, and the
        // strings null.
        int page = 0;
        int categoryNumber = -1;
        String refid = null;
        String content = null;
        String articleType = null;
        String blurb = null;
        String externalId = null;
        String categoryName = null;
        int position = -1;

        String path = parsePath(parser);
        int zPosition = parseZPosition(parser);

        // titles, bylines and videos start non-null, and bylines and videos start as immutable
        // empty lists. images and subArticles stay null when their elements are missing, so
        // consumers see different empty states for these fields.
        Titles titles = new Titles();
        List<Byline> bylines = Collections.emptyList();

        String byLine = null;
        List<Image> images = null;
        List<Article> subArticles = null;
        List<Video> videos = Collections.emptyList();

        // Read while the parser is still on the start tag, before the loop's next() moves it on.
        articleType = parseArticleType(parser);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("page")) {
                page = parsePage(parser);
            } else if (name.equals("refid")) {
                refid = parseRefid(parser);
            } else if (name.equals("priority")) {
                // The priority element supplies the article's position argument; without it the
                // position is -1.
                position = parsePriority(parser);
            } else if (name.equals("external_id")) {
                externalId = parseExternalId(parser);
            } else if (name.equals("titles")) {
                titles = parseTitles(parser);
            }

            else if (name.equals("blurb")) {
                blurb = parseBlurb(parser);
            } else if (name.equals("content")) {
                content = parseContent(parser);
            } else if (name.equals("images")) {
                images = parseImages(parser);
            } else if (name.equals("subarticles")) {
                subArticles = parseSubarticles(parser);
            } else if (name.equals("bylines")) {
                // Both a bylines list and a single byline element are accepted. The single one is
                // kept as plain text in byLine, separate from the structured list.
                bylines = parseBylines(parser);
            } else if (name.equals("byline")) {
                byLine = parseText(parser);
            } else if (name.equals("videos")) {
                videos = parseVideos(parser);
            } else if (name.equals("category_number")) {
                categoryNumber = parseCategoryNumber(parser);
            } else if (name.equals("category_name")) {
                categoryName = parseCategoryName(parser);
            } else {
                skipElement(parser);
            }
        }

        // Title, subtitle and supertitle come from the Titles object, which keeps whatever new
        // Titles() holds when no titles element was seen.
        return new Article(
                -1,
                null,
                page,
                refid,
                titles.getTitle(),
                path,
                blurb,
                byLine,
                content,
                null,
                titles.getSubTitle(),
                titles.getSuperTitle(),
                zPosition,
                externalId,
                images,
                position,
                bylines,
                articleType,
                -1,
                subArticles,
                videos,
                categoryNumber,
                categoryName);
    }

    private String parseBlurb(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "blurb");
        String text = parseText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "blurb");
        return text;
    }

    /**
     * Each title text passes through StringHelper.cleanText before it is stored. A repeated child
     * overwrites the earlier value, and a missing one leaves that field of Titles unset.
     */
    private Titles parseTitles(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "titles");
        Titles titles = new Titles();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("supertitle")) {
                titles.setSuperTitle(StringHelper.cleanText(parseSupertitle(parser)));
            } else if (name.equals("title")) {
                titles.setTitle(StringHelper.cleanText(parseTitle(parser)));
            } else if (name.equals("subtitle")) {
                titles.setSubTitle(StringHelper.cleanText(parseSubtitle(parser)));
            } else {
                skipElement(parser);
            }
        }
        return titles;
    }

    private String parseSubtitle(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "subtitle");
        String title = parseText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "subtitle");
        return title;
    }

    private String parseSupertitle(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "supertitle");
        String title = parseText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "supertitle");
        return title;
    }

    /**
     * Collects byline children in document order and skips any other child.
     */
    private List<Byline> parseBylines(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "bylines");
        List<Byline> bylines = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("byline")) {
                bylines.add(parseByline(parser));
            } else {
                skipElement(parser);
            }
        }
        return bylines;
    }

    /**
     * author and email default to empty strings, not null, when their child is missing. Their text
     * is read with parseText directly, without the start and end require checks the other wrappers
     * use.
     */
    private Byline parseByline(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "byline");
        String author = "";
        String email = "";
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("author")) {
                author = parseText(parser);
            } else if (name.equals("email")) {
                email = parseText(parser);
            } else {
                skipElement(parser);
            }
        }
        // -1 is passed as the first constructor argument, the same value given to each new Video.
        return new Byline(-1, author, email);
    }

    /**
     * Each nested article goes through the full parseArticle, so a subarticle can carry its own
     * subarticles, images and videos.
     */
    private List<Article> parseSubarticles(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "subarticles");
        List<Article> subarticles = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("article")) {
                subarticles.add(parseArticle(parser));
            } else {
                skipElement(parser);
            }
        }
        return subarticles;
    }

    /**
     * Collects video children in document order and skips any other child.
     */
    private List<Video> parseVideos(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "videos");
        List<Video> videos = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("video")) {
                videos.add(parseVideo(parser));
            } else {
                skipElement(parser);
            }
        }
        return videos;
    }

    /**
     * video_url and poster_url stay null when their children are missing.
     */
    private Video parseVideo(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "video");
        String video_url = null;
        String poster_url = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("video_url")) {
                video_url = parseVideoUrl(parser);
            } else if (name.equals("poster_url")) {
                poster_url = parsePosterUrl(parser);
            } else {
                skipElement(parser);
            }
        }
        return new Video(-1, video_url, poster_url);
    }


    private String parseVideoUrl(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "video_url");
        String text = parseText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "video_url");
        return text;
    }

    private String parsePosterUrl(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "poster_url");
        String text = parseText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "poster_url");
        return text;
    }

    /**
     * Collects image children in document order and skips any other child.
     */
    private List<Image> parseImages(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "images");
        List<Image> images = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("image")) {
                images.add(parseImage(parser));
            } else {
                skipElement(parser);
            }
        }
        return images;
    }


    /**
     * Width, height and type are attributes read before moving into the children. Width and height
     * default to 0, and type falls back to articleimage.
     */
    private Image parseImage(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "image");

        String medium = null;
        String large = null;
        String caption = null;
        int width = parseWidthAttribute(parser);
        int height = parseHeightAttribute(parser);
        String type = parseImageType(parser);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("medium")) {
                medium = parseMedium(parser);
            } else if (name.equals("large")) {
                large = parseLarge(parser);
            } else if (name.equals("cutline")) {
                // The cutline text is read only to move past the element and is then dropped; only
                // caption reaches the Image.
                parseCutline(parser);
            } else if (name.equals("caption")) {
                caption = parseCaption(parser);
            } else {
                skipElement(parser);
            }
        }

        // medium, large and caption are null when their elements are absent.
        return new Image(null, medium, large, caption, width, height, type);
    }

    private String parseCaption(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "caption");
        String text = parseText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "caption");
        return text;
    }

    private String parseCutline(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "cutline");
        String text = parseText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "cutline");
        return text;
    }

    private String parseLarge(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "large");
        String text = parseText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "large");
        return text;
    }

    private String parseMedium(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "medium");
        String text = parseText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "medium");
        return text;
    }

    /**
     * Shared by sections and images. Returns 0 when the attribute is missing or empty;
     * width="auto" logs a warning and also gives 0.
     */
    private int parseWidthAttribute(XmlPullParser parser) {
        String width = parser.getAttributeValue(null, "width");
        if (width != null && width.length() > 0) {
            try {
                return Integer.parseInt(width);
            } catch (NumberFormatException e) {
                L.warn(TAG, "Unable to parse width: " + width);
            }
        }
        return 0;
    }

    /**
     * Same rules as parseWidthAttribute, applied to the height attribute.
     */
    private int parseHeightAttribute(XmlPullParser parser) {
        String height = parser.getAttributeValue(null, "height");
        if (height != null && height.length() > 0) {
            try {
                return Integer.parseInt(height);
            } catch (NumberFormatException e) {
                L.warn(TAG, "Unable to parse height: " + height);
            }
        }
        return 0;
    }

    /**
     * An absent or empty type attribute becomes articleimage, so every Image gets a non-null type.
     */
    private String parseImageType(XmlPullParser parser) {
        String type = parser.getAttributeValue(null, "type");
        return (type != null && type.length() > 0) ? type : "articleimage";
    }

    /**
     * Defaults to -1, not 0, so a missing value can be told apart from an explicit 0. For example,
     * z-position="3" gives 3, and z-position="top" logs a warning and gives -1.
     */
    private int parseZPosition(XmlPullParser parser) {
        String zPosition = parser.getAttributeValue(null, "z-position");
        if (zPosition != null && zPosition.length() > 0) {
            try {
                return Integer.parseInt(zPosition);
            } catch (NumberFormatException e) {
                L.warn(TAG, "Unable to parse z-position: " + zPosition);
            }

        }
        return -1;
    }

    /**
     * Gives null when the article has no type attribute; it is read only while on the article's
     * start tag.
     */
    private String parseArticleType(XmlPullParser parser) {
        return parser.getAttributeValue(null, "type");
    }

    /**
     * Gives null when the element has no path attribute; it must be called while on the start tag.
     */
    private String parsePath(XmlPullParser parser) {
        return parser.getAttributeValue(null, "path");
    }

    /**
     * The body text is returned as one string, as written.
     */
    private String parseContent(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "content");
        String text = parseText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "content");
        return text;
    }

    private String parseExternalId(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "external_id");
        String title = parseText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "external_id");
        return title;
    }

    /**
     * Surrounding whitespace is trimmed. parseText gives an empty string rather than null for an
     * element without text, so trim always has a string to work on.
     */
    private String parseCategoryName(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "category_name");
        String text = parseText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "category_name");
        return text.trim();
    }

    /**
     * The value becomes the article's position; 0 when the element is empty or not an integer.
     */
    private int parsePriority(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "priority");
        int position = parseIntValue(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "priority");
        return position;
    }

    private String parseRefid(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "refid");
        String refid = parseText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "refid");
        return refid;
    }

    /**
     * Shared by articles, hit zones and enrichments; an empty or non-numeric page gives 0.
     */
    private int parsePage(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "page");
        int page = parseIntValue(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "page");
        return page;
    }

    /**
     * The parsed value replaces the article's -1 default, and becomes 0 if the text is not an
     * integer.
     */
    private int parseCategoryNumber(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "category_number");
        int number = parseIntValue(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "category_number");
        return number;
    }

    /**
     * Moves one event on from the current start tag. If that event is text, the text is returned
     * and nextTag moves on to the closing tag. If the element is empty, the parser is already on
     * its end tag and an empty string is returned. If the element holds a child element, the
     * parser is left on the child's start tag, and the callers' END_TAG require then throws.
     */
    private String parseText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Steps through the element like parseText but converts the text with Integer.parseInt. The
     * text is not trimmed, so <page> 12 </page> fails to convert, is logged as an error and gives
     * 0. An empty element also gives 0.
     */
    private int parseIntValue(XmlPullParser parser) throws IOException, XmlPullParserException {
        int result = 0;
        if (parser.next() == XmlPullParser.TEXT) {
            String text = parser.getText();
            try {
                result = Integer.parseInt(text);
            } catch (NumberFormatException e) {
                L.error(TAG, "Unable to parse " + text + " as an int", e);
            }
            // Runs even after a failed conversion, so the parser still ends on the end tag and the
            // caller's require still holds.
            parser.nextTag();
        }
        return result;
    }

    /**
     * Skips the current element and everything inside it by counting nesting depth. Example for
     * <a><b/><c>x</c></a> starting on <a>: depth 1, then 2 at <b>, 1 at its end, 2 at <c>, the
     * text is ignored, 1 at </c> and 0 at </a>. It returns on the element's own end tag, which is
     * where the callers' loops expect to be.
     */
    private void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        // The depth count starts at 1 for the element being skipped, so it only works from a start
        // tag; any other position throws.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * A missing type element leaves type null, which gives false; only the exact text archive
     * gives true.
     */
    private boolean isArchive(String type) {
        return "archive".equals(type);
    }

    /**
     * Returns the list held in the field itself, or null when the last document had no articles
     * element.
     */
    public List<Article> getArticles() {
        return articles;
    }

    /**
     * Returns the sections list itself, or null when the document had no sections element.
     */
    public List<Section> getSections() {
        return sections;
    }

    /**
     * Returns the kept categories, with empty-named ones already removed, or null when the
     * document had no categories element.
     */
    public List<Category> getCategories() {
        return categories;
    }

    /**
     * Returns the enrichments list itself, or null when the document had no enrichments element.
     */
    public List<Enrichment> getEnrichments() {
        return enrichments;
    }

    /**
     * Returns the hit zone list itself, or null when the document had no hitzones element.
     */
    public List<HitZone> getHitZones() {
        return hitZones;
    }

}
