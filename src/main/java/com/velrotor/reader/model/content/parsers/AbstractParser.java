/*
 * Runs a SAX parse of an XML stream decoded as UTF-8 and sends events to the handler field, which
 * must be set before parse is called. After a parse attempt the stream is closed, while a null
 * stream returns at once. Parser setup and SAX failures are wrapped in IOException and rethrown
 * unchecked through sneakyThrow, so callers can get an IOException even though parse declares only
 * UnsupportedEncodingException.
 */
package com.velrotor.reader.model.content.parsers;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.image.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.Charsets;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class AbstractParser {

    private static final String TAG = AbstractParser.class.getSimpleName();

    protected DefaultHandler handler;

    protected void parse(InputStream stream) throws UnsupportedEncodingException {
        try {
            // Nothing is parsed and nothing is closed for a null stream.
            if (stream == null) {
                return;
            }
            try {
                SAXParserFactory f = SAXParserFactory.newInstance();
                f.setNamespaceAware(true);
                SAXParser sp = f.newSAXParser();
                XMLReader xmlReader = sp.getXMLReader();
                // The features are set before the handler is attached and parsing starts, so they
                // apply to the whole document.
                disableExternalEntities(xmlReader);
                xmlReader.setContentHandler(handler);
                // A Reader is handed to the parser, so the text is decoded as UTF-8 whatever
                // encoding the XML declares; the buffer size comes from an integer resource.
                xmlReader.parse(new InputSource(new BufferedReader(new InputStreamReader(stream, Charsets.UTF_8.name()), Application.getAppResources().getInteger(R.integer.buffer_size_2k))));
            } catch (ParserConfigurationException pce) {
                throw new IOException(Application.getAppResources().getString(R.string.log_error_xml_exception) + ", Exception caught " + pce.getMessage(), pce);
            } catch (SAXException saxe) {
                throw new IOException(Application.getAppResources().getString(R.string.log_error_xml_exception) + ", Exception caught " + saxe.getMessage(), saxe);
            } finally {
                // Runs on success and on every exception, including the IOExceptions thrown just
                // above.
                Utils.closeQuietly(stream);
            }
        } catch (Throwable t) {
            // The IOException from xmlReader.parse and the wrapped ones above all pass through
            // here unchanged.
            throw sneakyThrow(t);
        }
    }

    // Keeps the reader from resolving external entities in the parsed XML.
    private static void disableExternalEntities(XMLReader xmlReader) {
        try {
            xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException ignored) {
            // The reader does not support these features.
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
