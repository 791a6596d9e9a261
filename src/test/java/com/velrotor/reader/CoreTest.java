package com.velrotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velrotor.reader.model.config.Config;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.HitZone;
import com.velrotor.reader.model.content.Pages;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.content.parsers.CatalogXmlParser;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.parsers.Glyph;
import com.velrotor.reader.parsers.PageParser;
import com.velrotor.reader.utilities.AppConfig;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.UserConfig;
import com.velrotor.reader.utilities.strings.Replace;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/** The model layer: content XML into the database, the app config, URL templates, page vectors. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    /**
     * Runs the whole content path: parse the catalog XML, insert the catalog, read it back by
     * customer key and number, save its articles, sections, categories, enrichments and hit zones,
     * then query them.
     */
    @Test
    public void catalogXmlIsParsedStoredAndReadBack() throws Exception {
        CatalogXmlParser parser = new CatalogXmlParser();
        parser.parse(getClass().getResourceAsStream("/content/paper.xml"));
        Catalog parsed = parser.getCatalog();
        assertEquals(101, parsed.getCatalog());
        assertEquals(2, parsed.getPages());
        assertEquals(800, parsed.getWidth());

        DatabaseHelper db = DatabaseHelper.getInstance();
        db.insert(parsed);
        // Values checked on the catalog read back from the database show that the insert stored
        // them and not only the parser.
        Catalog stored = db.getCatalog("velro", 101);
        assertEquals("Morning Post", stored.getTitle());
        assertEquals(1100, stored.getHeight());
        // The content is saved against the catalog read back from the database, so the insert and
        // lookup must come first, and the later queries take that same stored catalog.
        db.saveCatalogContent(stored, parser.getArticles(), parser.getSections(), parser.getCategories(),
                parser.getEnrichments(), parser.getHitZones());

        List<Article> articles = db.getArticles(stored, null);
        assertEquals(2, articles.size());
        assertEquals("Bridge reopens", articles.get(0).getHighlightedTitle());
        assertEquals(1, articles.get(0).getPage());
        List<HitZone> zones = db.getHitZones(stored, new Pages(1, 0));
        assertEquals(1, zones.size());
        assertEquals("a1", zones.get(0).getName());
        List<Section> sections = db.getSections(stored);
        assertEquals(2, sections.size());
    }

    @Test
    public void appConfigFindsItsKiosk() {
        Config config = AppConfig.getConfig();
        String kioskId = config.getKioskConfigs().getKioskConfigAt(0).optString("id");
        assertTrue(kioskId.length() > 0);
        assertEquals(kioskId, config.getKioskConfigs().getKioskConfig(kioskId).optString("id"));
        assertTrue(UserConfig.getTitles(kioskId).length > 0);
    }

    @Test
    public void urlTemplateIsFilledAndAnUnfilledTokenIsRefused() {
        // The credentials are saved first because applyReplacements fills the EMAIL and PASSWORD
        // tokens from them. The assertion expects them percent-encoded, so @ becomes %40 and &
        // becomes %26, with PLATFORM filled as android.
        User.saveCredentials("ann@example.com", "p&ss");
        String url = URLHelper.applyReplacements(Replace.from("https://h/auth?e={EMAIL}&p={PASSWORD}&os={PLATFORM}&c={CUSTOMER}"))
                .put(URLHelper.CUSTOMER, "velro").format().toString();
        assertEquals("https://h/auth?e=ann%40example.com&p=p%26ss&os=android&c=velro", url);
        try {
            // No value is put for CATALOG, so format() must throw.
            Replace.from("https://h/{CATALOG}").format();
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void pageVectorFileIsParsed() throws Exception {
        // header, then: colour, a shape of a move and two lines, finished, then that shape again at (5,6)
        String header = "1#1#800#1100";
        // The header "1#1#800#1100" is 12 characters, so the number after G comes to 20. That is
        // the header length passed to parseContent plus the 8 characters of "S112233B" before the
        // shape's M, so changing either the header or that prefix changes the number.
        String body = "S112233B" + "M000A0014" + "L00140014" + "L0014001E" + "F" + "G" + (header.length() + 1 + 7) + "#0#5#6!";
        List<Glyph> glyphs = new ArrayList<>();
        StringReader reader = new StringReader(body);
        PageParser.parseContent(reader, glyphs, header.length());
        assertEquals(2, glyphs.size());
        assertNotNull(glyphs.get(0).path);
        assertEquals(glyphs.get(0).path, glyphs.get(1).path);
        assertEquals(5f, glyphs.get(1).position.x, 0f);
        // The expected colour is the six hex digits after S with a fully opaque alpha added.
        assertEquals(0xFF112233, glyphs.get(0).paint.getColor());
    }
}
