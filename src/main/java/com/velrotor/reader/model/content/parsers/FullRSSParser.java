/*
 * Turns an XML feed stream into a list of FullRSS items, sorted by descending formatted-date
 * string. The constructor installs a SAX handler as the inherited handler, runs the inherited
 * parse over the stream, then sorts the collected items, so getItems returns a list that is
 * already ordered. The handler tracks which field element is open with one boolean per field and
 * appends character data to that field's builder. On each closing item tag it builds a FullRSS
 * from the builders and starts them fresh. A type element's text sets the parser's limited flag
 * instead of going into an item.
 */
package com.velrotor.reader.model.content.parsers;

import android.text.Html;

import com.velrotor.reader.model.content.FullRSS;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class FullRSSParser extends AbstractParser {

    private static final String TAG = FullRSSParser.class.getSimpleName();

    /**
     * Set from the text of the most recent closing type element: true only when that text is
     * exactly "limited". Each later type element overwrites it.
     */
    private boolean limited = false;

    /**
     * Sorting runs only after parse returns, so getItems hands out the already ordered list. If
     * parse throws, no parser instance is created.
     */
    public FullRSSParser(InputStream xml) throws UnsupportedEncodingException {
        handler = new FullRSSHandler();
        parse(xml);
        ((FullRSSHandler) handler).sortItems();
    }

    public List<FullRSS> getItems() {
        return ((FullRSSHandler) handler).getItems();
    }

    /**
     * Flags stay set from an element's start tag to its end tag and are not cleared at item
     * boundaries, so more than one can be true when field elements nest.
     */
    private class FullRSSHandler extends DefaultHandler {

        private List<FullRSS> items = new ArrayList<FullRSS>();

        private StringBuilder guid = new StringBuilder();
        private StringBuilder title = new StringBuilder();
        private StringBuilder category = new StringBuilder();
        private StringBuilder source = new StringBuilder();
        private StringBuilder url = new StringBuilder();
        private StringBuilder published = new StringBuilder();
        private StringBuilder type = new StringBuilder();
        private StringBuilder description = new StringBuilder();
        private StringBuilder image = new StringBuilder();

        private boolean inGuid = false;
        private boolean inTitle = false;
        private boolean inCategory = false;
        private boolean inSource = false;
        private boolean inUrl = false;
        private boolean inPublished = false;
        private boolean inType = false;
        private boolean inDescription = false;
        private boolean inImage = false;

        /**
         * Only the flag for a recognised field is raised, so text inside an unknown element still
         * goes to whichever field element encloses it. The type builder is not in the item reset
         * list; it is cleared at its own end tag.
         */
        @Override
        public final void startElement(final String uri, final String localName, final String qName, final Attributes attributes) {
            // Matching uses localName, which the parser reports since AbstractParser parses
            // namespace-aware.
            if ("guid".equals(localName)) {
                inGuid = true;
            } else if ("title".equals(localName)) {
                inTitle = true;
            } else if ("category".equals(localName)) {
                inCategory = true;
            } else if ("source".equals(localName)) {
                inSource = true;
            } else if ("url".equals(localName)) {
                inUrl = true;
            } else if ("published".equals(localName)) {
                inPublished = true;
            } else if ("type".equals(localName)) {
                inType = true;
            } else if ("description".equals(localName)) {
                inDescription = true;
            } else if ("image".equals(localName)) {
                inImage = true;
            } else if ("item".equals(localName)) {
                // Text read outside an item, such as the channel title, is dropped here.
                for (StringBuilder b : new StringBuilder[] {guid, title, category, source, url, published, description, image}) b.setLength(0);
            }
        }

        /**
         * When several flags are set, the first in this chain wins: text in an image nested inside
         * a title goes to title, because inTitle is checked before inImage. SAX may split one text
         * node across several calls, which is why each call appends rather than assigns.
         */
        @Override
        public final void characters(final char ch[], final int start, final int length) {
            if (inGuid) {
                guid.append(ch, start, length);
            } else if (inTitle) {
                title.append(ch, start, length);
            } else if (inCategory) {
                category.append(ch, start, length);
            } else if (inSource) {
                source.append(ch, start, length);
            } else if (inUrl) {
                url.append(ch, start, length);
            } else if (inPublished) {
                published.append(ch, start, length);
            } else if (inType) {
                type.append(ch, start, length);
            } else if (inDescription) {
                description.append(ch, start, length);
            } else if (inImage) {
                image.append(ch, start, length);
            }
        }

        @Override
        public final void endElement(final String uri, final String localName, final String qName) {
            if ("item".equals(localName)) {
                // Only the title goes through Html.fromHtml, which turns markup and entities into
                // plain text. Every other field is stored exactly as accumulated, including any
                // whitespace around the text.
                FullRSS item = new FullRSS(guid.toString(), Html.fromHtml(title.toString()).toString(), category.toString(), source.toString(), url.toString(), published.toString(), description.toString(), image.toString());
                items.add(item);
                // New builders keep one item's text from leaking into the next.
                guid = new StringBuilder();
                title = new StringBuilder();
                category = new StringBuilder();
                source = new StringBuilder();
                url = new StringBuilder();
                published = new StringBuilder();
                description = new StringBuilder();
                image = new StringBuilder();
            } else if ("guid".equals(localName)) {
                inGuid = false;
            } else if ("title".equals(localName)) {
                inTitle = false;
            } else if ("category".equals(localName)) {
                inCategory = false;
            } else if ("source".equals(localName)) {
                inSource = false;
            } else if ("url".equals(localName)) {
                inUrl = false;
            } else if ("published".equals(localName)) {
                inPublished = false;
            } else if ("description".equals(localName)) {
                inDescription = false;
            } else if ("image".equals(localName)) {
                inImage = false;
            } else if ("type".equals(localName)) {
                limited = "limited".equals(type.toString());
                type = new StringBuilder();
                inType = false;
            }
        }

        public List<FullRSS> getItems() {
            return items;
        }

        public void sortItems() {
            // Sorts in place, so the list returned by getItems is this same reordered list.
            Collections.sort(items, new PublishedComparator());
        }

        @SuppressWarnings("unchecked")
        public class PublishedComparator implements Comparator {

            public int compare (final Object obj1, final Object obj2) {
                return comparePublished((FullRSS) obj1, (FullRSS) obj2);
            }

            public int comparePublished (final FullRSS rss1, final FullRSS rss2) {
                String date1 = rss1.getFormattedDate();
                String date2 = rss2.getFormattedDate();
                // The arguments are reversed so the larger string sorts first: compare("a", "b")
                // is positive, which puts "b" ahead. The order is plain String ordering of
                // getFormattedDate, not a parsed date.
                return date2.compareTo(date1);
            }

        }
    }
}
