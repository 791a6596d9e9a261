// Part of the content-server stand-in: the page files. Writes the vector text layer of a page in the
// format the app's parsers.PageParser reads (header "w#h#0#0!", S colour, B/M/L/C/F shapes and G
// reuse of a shape at an offset; 16 units a pixel of a 1024 px wide page), drawing the page's
// article headlines and first words with java.awt font outlines, and the one-colour placeholder JPEGs.
package com.velrotor.stubserver;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

final class Pages {
    private static final int UNITS = 16;
    private static final FontRenderContext FRC = new FontRenderContext(null, true, true);
    private static final int[] COLOURS = {0xF4E9D8, 0xDCE8F2, 0xE3F1DF, 0xF6DEDE, 0xEDE3F5, 0xFFF4C9};

    private final StringBuilder out = new StringBuilder();
    private final Map<String, int[]> shapes = new HashMap<>(); // glyph key -> {offset of B, x, y}

    /** The vector layer of a page: a header line, then each article's headline and first words in its zone. */
    static String vector(Issue issue, int page) {
        Pages p = new Pages();
        p.out.append(Issue.PAGE_WIDTH * UNITS).append('#').append(Issue.PAGE_HEIGHT * UNITS).append("#0#0!");
        p.out.append("S1a1a1a");
        Issue.Section section = issue.sectionOf(page);
        p.text(issue.title + "  -  " + (section != null ? section.name + "  -  " : "") + page,
                new Font(Font.SANS_SERIF, Font.PLAIN, 22), 48, 40, Issue.PAGE_WIDTH - 96, 1);
        for (Issue.Article a : issue.articlesOn(page)) {
            int[] z = a.zone;
            int y = p.text(a.title, new Font(Font.SERIF, Font.BOLD, 44), z[0] + 16, z[1] + 16, z[2] - z[0] - 32, 3);
            p.text(a.blurb, new Font(Font.SANS_SERIF, Font.PLAIN, 24), z[0] + 16, y + 12, z[2] - z[0] - 32, 4);
        }
        return p.out.toString();
    }

    /** Draws text wrapped to width from (x, top), at most maxLines lines; returns the bottom y. */
    private int text(String text, Font font, int x, int top, int width, int maxLines) {
        List<String> lines = new ArrayList<>();
        String line = "";
        for (String word : text.split("\\s+")) {
            String next = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && font.getStringBounds(next, FRC).getWidth() > width) {
                lines.add(line);
                line = word;
            } else {
                line = next;
            }
        }
        lines.add(line);
        float height = font.getSize2D() * 1.25f;
        float y = top;
        for (int n = 0; n < Math.min(maxLines, lines.size()); n++) {
            y += height;
            GlyphVector gv = font.createGlyphVector(FRC, lines.get(n));
            for (int g = 0; g < gv.getNumGlyphs(); g++) {
                Point2D pos = gv.getGlyphPosition(g);
                glyph(font.getFontName() + font.getSize() + ":" + gv.getGlyphCode(g), gv.getGlyphOutline(g, x, y),
                        Math.round((float) (x + pos.getX()) * UNITS), Math.round((float) (y + pos.getY()) * UNITS));
            }
        }
        return Math.round(y + height * 0.3f);
    }

    /** A glyph seen before is a G of its first shape moved by the difference; a new one is a B..F shape. */
    private void glyph(String key, Shape outline, int x, int y) {
        int[] first = shapes.get(key);
        if (first != null) {
            out.append('G').append(first[0]).append("#0#").append(x - first[1]).append('#').append(y - first[2]).append('!');
            return;
        }
        if (outline.getBounds2D().isEmpty()) return;
        shapes.put(key, new int[]{out.length(), x, y});
        out.append('B');
        float[] c = new float[6];
        float sx = 0, sy = 0, lx = 0, ly = 0;
        for (PathIterator it = outline.getPathIterator(null); !it.isDone(); it.next()) {
            switch (it.currentSegment(c)) {
                case PathIterator.SEG_MOVETO:
                    point('M', sx = lx = c[0], sy = ly = c[1]);
                    break;
                case PathIterator.SEG_LINETO:
                    point('L', lx = c[0], ly = c[1]);
                    break;
                case PathIterator.SEG_QUADTO: // as the cubic with the same curve
                    out.append('C');
                    hex(lx + 2 * (c[0] - lx) / 3, ly + 2 * (c[1] - ly) / 3);
                    hex(c[2] + 2 * (c[0] - c[2]) / 3, c[3] + 2 * (c[1] - c[3]) / 3);
                    hex(lx = c[2], ly = c[3]);
                    break;
                case PathIterator.SEG_CUBICTO:
                    out.append('C');
                    hex(c[0], c[1]);
                    hex(c[2], c[3]);
                    hex(lx = c[4], ly = c[5]);
                    break;
                default: // SEG_CLOSE
                    point('L', lx = sx, ly = sy);
            }
        }
        out.append('F');
    }

    private void point(char command, float x, float y) {
        out.append(command);
        hex(x, y);
    }

    private void hex(float x, float y) {
        int ux = Math.max(0, Math.min(0x7FFF, Math.round(x * UNITS)));
        int uy = Math.max(0, Math.min(0xFFFF, Math.round(y * UNITS)));
        out.append(String.format("%08x", (ux << 16) | uy));
    }

    /** Writes any missing one-colour page_N.jpg (200x280) and thumb_N.jpg (100x140) of an issue. */
    static void writePlaceholders(Issue issue) throws IOException {
        for (int page = 1; page <= issue.pages; page++) {
            Color colour = new Color(COLOURS[(issue.catalog + page) % COLOURS.length]);
            jpeg(issue.file("page_" + page + ".jpg"), colour, 200, 280);
            jpeg(issue.file("thumb_" + page + ".jpg"), colour, 100, 140);
        }
    }

    static void jpeg(File file, Color colour, int width, int height) throws IOException {
        if (file.exists()) return;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ImageIO.write(image, "jpg", file);
    }
}
