/*
 * Draws invoice content top-down into one PDFBox document: the constructor picks the font and
 * opens the first page, then title, line and table each check the space left, draw at the current
 * height y and move it down, starting a new page when a block would cross the bottom margin.
 * content, y and width always describe the current page. toBytes must be the last drawing call, as
 * it finishes the page and saves; close then releases the document, so callers use
 * try-with-resources.
 */
package kd.imc.rim.file.service;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.StringUtils;

/**
 * A simple invoice page drawn with PDFBox: a title, lines of label and value, and a table, on A4
 * pages in landscape that follow one another. The font is the one set in rim_config pdf_font_path,
 * else the first font of the system that has Chinese characters, else a font without them
 * (characters it lacks are drawn as "?").
 */
public class InvoicePdfDocument implements AutoCloseable {

    /**
     * Sizes are PDF points (1/72 inch), so the margin is half an inch on every side.
     */
    private static final float MARGIN = 36f;
    private static final float LINE_HEIGHT = 16f;
    private static final float FONT_SIZE = 10f;
    private static final float TITLE_SIZE = 16f;

    /**
     * Searched recursively after the configured path, in this order, for .ttf and .otf files.
     */
    private static final String[] FONT_DIRS = {"/usr/share/fonts", "/usr/local/share/fonts",
        System.getProperty("user.home") + "/.fonts", "C:/Windows/Fonts", "/System/Library/Fonts", "/Library/Fonts"};

    private final PDDocument document = new PDDocument();

    private final PDFont font;

    private PDPageContentStream content;

    private float y;

    private float width;

    public InvoicePdfDocument() {
        this.font = loadFont();
        newPage();
    }

    /** The font file found for Chinese text; an empty name when there is none. */
    private static volatile File chineseFontFile;

    /**
     * Only the File is cached across instances; the font is loaded into each document, since a
     * PDType0Font belongs to the document it embeds into. A failed load clears the cache so the
     * next document searches again, while this one uses Helvetica.
     */
    private PDFont loadFont() {
        File file = chineseFontFile;
        if (file == null) {
            file = findChineseFont();
            chineseFontFile = file;
        }
        if (!file.getPath().isEmpty()) {
            try {
                return PDType0Font.load(document, file);
            } catch (IOException e) {
                chineseFontFile = null;
            }
        }
        return PDType1Font.HELVETICA;
    }

    private static File findChineseFont() {
        String configured = ImcConfigUtil.getValue("rim_config", "pdf_font_path");
        List<File> candidates = new ArrayList<>();
        if (StringUtils.isNotBlank(configured)) {
            candidates.add(new File(configured));
        }
        for (String dir : FONT_DIRS) {
            collectFonts(new File(dir), candidates);
        }
        // Each candidate is probed in a throwaway document by encoding "发票"; a font lacking those
        // glyphs fails and the next file is tried, so the configured path wins whenever it holds
        // them.
        for (File file : candidates) {
            try (PDDocument probe = new PDDocument()) {
                PDType0Font.load(probe, file).encode("发票");
                return file;
            } catch (IOException | IllegalArgumentException e) {
                // not a font with Chinese characters, the next one is tried
            }
        }
        return new File("");
    }

    private static void collectFonts(File dir, List<File> fonts) {
        // listFiles is null for a missing or unreadable directory, which is then skipped.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                collectFonts(file, fonts);
            } else {
                String name = file.getName().toLowerCase();
                if (name.endsWith(".ttf") || name.endsWith(".otf")) {
                    fonts.add(file);
                }
            }
        }
    }

    private void newPage() {
        try {
            if (content != null) {
                content.close();
            }
            // A4 with width and height swapped is landscape, about 842 by 595 points; after the
            // margins, width is about 770 and y starts at about 559.
            PDPage page = new PDPage(new PDRectangle(PDRectangle.A4.getHeight(), PDRectangle.A4.getWidth()));
            document.addPage(page);
            content = new PDPageContentStream(document, page);
            width = page.getMediaBox().getWidth() - 2 * MARGIN;
            y = page.getMediaBox().getHeight() - MARGIN;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void ensureSpace(float height) {
        // For example y 50 and height 16 leave 34, under the 36 margin, so a new page starts.
        if (y - height < MARGIN) {
            newPage();
        }
    }

    /**
     * The text with the characters the font lacks drawn as "?".
     */
    private String printable(Object value) {
        // Line breaks and tabs become spaces so a value is drawn on one line; the loop then tests
        // each code point whole, surrogate pairs included.
        String text = value == null ? "" : value.toString().replace('\n', ' ').replace('\r', ' ').replace('\t', ' ');
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            String ch = new String(Character.toChars(codePoint));
            try {
                font.encode(ch);
                sb.append(ch);
            } catch (IOException | IllegalArgumentException e) {
                sb.append('?');
            }
            i += Character.charCount(codePoint);
        }
        return sb.toString();
    }

    private void text(float x, float baseline, float size, String text) {
        try {
            content.beginText();
            content.setFont(font, size);
            content.newLineAtOffset(x, baseline);
            content.showText(text);
            content.endText();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void title(String title) {
        ensureSpace(TITLE_SIZE * 2);
        String text = printable(title);
        float textWidth = textWidth(text, TITLE_SIZE);
        // Centred: with width 770 and a text 160 wide, x is 36 + 305 = 341; a text wider than the
        // page starts at the margin.
        text(MARGIN + Math.max(0, (width - textWidth) / 2), y - TITLE_SIZE, TITLE_SIZE, text);
        y -= TITLE_SIZE * 2;
    }

    private float textWidth(String text, float size) {
        try {
            // Glyph widths are in thousandths of the font size: 5000 units at 10 points is 50
            // points. A failure yields 0.
            return font.getStringWidth(text) / 1000 * size;
        } catch (IOException | IllegalArgumentException e) {
            return 0;
        }
    }

    /**
     * One line of label and value; a line with an empty value is left out.
     */
    public void line(String label, Object value) {
        if (value == null || value.toString().isEmpty()) {
            return;
        }
        ensureSpace(LINE_HEIGHT);
        text(MARGIN, y - FONT_SIZE, FONT_SIZE, printable(label + "：" + value));
        y -= LINE_HEIGHT;
    }

    /**
     * A table of the rows under the header, the columns of equal width; text longer than its cell
     * is cut.
     */
    public void table(String[] header, List<Object[]> rows) {
        // With eight columns each is about 96 points wide. Room for two lines keeps the header off
        // the last line of a page; later rows break onto new pages without repeating it.
        float columnWidth = width / header.length;
        ensureSpace(LINE_HEIGHT * 2);
        y -= LINE_HEIGHT / 2;
        row(header, columnWidth);
        for (Object[] row : rows) {
            row(row, columnWidth);
        }
        y -= LINE_HEIGHT / 2;
    }

    private void row(Object[] cells, float columnWidth) {
        ensureSpace(LINE_HEIGHT);
        for (int i = 0; i < cells.length; i++) {
            String text = printable(cells[i]);
            // Characters are dropped from the end until the text fits with 4 points to spare,
            // always keeping at least one.
            while (text.length() > 1 && textWidth(text, FONT_SIZE) > columnWidth - 4) {
                text = text.substring(0, text.length() - 1);
            }
            text(MARGIN + i * columnWidth, y - FONT_SIZE, FONT_SIZE, text);
        }
        y -= LINE_HEIGHT;
    }

    /**
     * The PDF of what was drawn.
     */
    public byte[] toBytes() {
        try {
            // The page's stream is closed before saving so its drawing is written, and nulled so
            // close does not close it again.
            content.close();
            content = null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void close() {
        try {
            if (content != null) {
                content.close();
            }
            document.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
