/*
 * Renders a reference summary PDF of an ATS XML document with PDFBox. It draws a header, purchase
 * totals grouped by document type, IVA withholding totals by rate, financial-yield rows and two
 * notes. During export the drawing helpers share the open document, current page, content stream,
 * vertical cursor and page counter, so they only work while export's try block holds the document.
 * Each block calls ensureSpace before drawing, which starts a fresh page when the cursor would
 * drop below the bottom limit. endPage stamps the footer and closes the stream, and it must run
 * before save.
 */
package com.pritelor.taxengine.modules.ats.ui;

import com.pritelor.taxengine.modules.ats.domain.AtsXmlDocument;
import com.pritelor.taxengine.modules.ats.service.AtsCatalogService;

import java.awt.Color;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class AtsTalonPdfService {

    /**
     * Standard 14 Helvetica fonts only encode a limited character set, which is why every drawn
     * string goes through sanitize first.
     */
    private static final PDType1Font regularFont = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
    private static final PDType1Font boldFont = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
    private static final Color primaryColor = new Color(0, 80, 145);
    private static final Color highlightColor = new Color(211, 234, 244);
    /**
     * Coordinates are PDF points from the bottom-left corner; on landscape A4 (about 842 wide) the
     * tables span 34 to 808, so tableWidth is 774.
     */
    private static final float leftMargin = 34;
    private static final float rightEdge = 808;
    private static final float tableWidth = rightEdge - leftMargin;

    private PDDocument document;
    private PDPage currentPage;
    private PDPageContentStream contentStream;
    /**
     * Top y of the next block to draw; it decreases as content is added because the PDF origin is
     * at the bottom.
     */
    private float cursorY;
    private int pageNumber;
    private final AtsCatalogService catalogService = new AtsCatalogService();

    public void export(Path output, AtsXmlDocument data) throws Exception {
        // toAbsolutePath makes sure a bare file name still has a parent directory to create.
        Files.createDirectories(output.toAbsolutePath().normalize().getParent());
        try (PDDocument pdf = new PDDocument()) {
            // Stored in the field so the drawing helpers, which take no document argument, can add
            // pages to it.
            document = pdf;
            startPage();
            writeHeader(data);
            writeNote("Reporte referencial generado desde la información de DEMO TRIBUTARIO. Verifique el contenido antes de declarar en el portal del SRI.");
            // Extra gap between the opening note and the first table.
            cursorY -= 7f;
            writePurchasesSection(data);
            writeWithholdingSection(data);
            writeYieldSection(data);
            ensureSpace(18f);
            writeNote("DECLARACIÓN DE RESPONSABILIDAD: la información de este documento se deriva del ATS en edición. No es un comprobante oficial ni acredita presentación ante el SRI.");
            // Closes the last content stream and draws its footer; saving with the stream still
            // open would lose that page's drawing.
            endPage();
            document.save(output.toFile());
        }
    }

    // Starts a new landscape A4 page, closing the current one first
    private void startPage() throws Exception {
        // Finishes the previous page, footer included, before any new page is added.
        if (contentStream != null) {
            endPage();
        }
        // Passing A4 height as width gives a landscape page of about 842 x 595 points.
        currentPage = new PDPage(new PDRectangle(PDRectangle.A4.getHeight(), PDRectangle.A4.getWidth()));
        document.addPage(currentPage);
        contentStream = new PDPageContentStream(document, currentPage);
        pageNumber++;
        // Every new page restarts content at y 560, leaving a top margin.
        cursorY = 560f;
    }

    private void endPage() throws Exception {
        // The null guard makes a second call harmless, so export's final endPage is safe after
        // startPage already closed earlier pages.
        if (contentStream == null) {
            return;
        }
        // The footer sits at y 20, below the 45-point limit kept by ensureSpace, so it never
        // overlaps content.
        drawText("DEMO TRIBUTARIO | Talón referencial ATS | Página " + pageNumber, leftMargin, 20f, 8f, regularFont, new Color(95, 105, 115));
        contentStream.close();
        contentStream = null;
    }

    private void ensureSpace(float requiredHeight) throws Exception {
        // For example, cursorY 60 with a 21-point row leaves 39, under 45, so a new page is
        // started.
        if (cursorY - requiredHeight < 45f) {
            startPage();
        }
    }

    private void drawText(String text, float x, float y, float size, PDType1Font font, Color color) throws Exception {
        // Sanitizing first means showText only receives characters kept by sanitize's final
        // filter.
        String clean = sanitize(text);
        contentStream.beginText();
        contentStream.setFont(font, size);
        contentStream.setNonStrokingColor(color);
        contentStream.newLineAtOffset(x, y);
        contentStream.showText(clean);
        contentStream.endText();
    }

    // Replaces characters the standard fonts cannot encode
    private String sanitize(String text) {
        // Known punctuation is mapped to ASCII first; anything else outside printable ASCII and
        // the 0xA0-0xFF range becomes '?', so accented Spanish letters such as Ó are kept.
        return (text == null ? "" : text)
                .replace('\n', ' ')
                .replace('\r', ' ')
                .replace('\t', ' ')
                .replace('–', '-')
                .replace('—', '-')
                .replace('•', '-')
                .replace('✓', 'V')
                .replace('€', 'E')
                .replace('’', '\'')
                .replaceAll("[^\\x20-\\x7E\\xA0-\\xFF]", "?");
    }

    private String truncate(String value, int maxLength) {
        String clean = sanitize(value);
        // Over-long text keeps maxLength - 2 characters plus "..", e.g. "ABCDEFGHIJ" with 7 gives
        // "ABCDE.."; maxLength must be at least 2.
        return clean.length() <= maxLength ? clean : clean.substring(0, maxLength - 2) + "..";
    }

    private void fillRect(float x, float y, float width, float height, Color color) throws Exception {
        contentStream.setNonStrokingColor(color);
        // y is the top edge, so the rectangle is drawn downward from the cursor.
        contentStream.addRect(x, y - height, width, height);
        contentStream.fill();
    }

    private void drawLine(float x1, float y1, float x2, float y2, Color color) throws Exception {
        contentStream.setStrokingColor(color);
        contentStream.setLineWidth(0.45f);
        contentStream.moveTo(x1, y1);
        contentStream.lineTo(x2, y2);
        contentStream.stroke();
    }

    private void writeHeader(AtsXmlDocument data) throws Exception {
        drawText("DEMO TRIBUTARIO", leftMargin, cursorY, 18f, boldFont, primaryColor);
        drawText("TALÓN RESUMEN ATS", 310f, cursorY, 12f, boldFont, primaryColor);
        cursorY -= 22f;
        drawText("ANEXO TRANSACCIONAL SIMPLIFICADO | REPORTE REFERENCIAL", leftMargin, cursorY, 9f, boldFont, Color.DARK_GRAY);
        cursorY -= 18f;
        drawText("Contribuyente: " + truncate(data.header("razonSocial"), 96), leftMargin, cursorY, 10f, boldFont, Color.BLACK);
        cursorY -= 15f;
        drawText("RUC: " + data.header("IdInformante") + "   |   Período: " + data.header("Mes") + "/" + data.header("Anio") + "   |   Generado: " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")), leftMargin, cursorY, 9f, regularFont, Color.DARK_GRAY);
        cursorY -= 19f;
        drawLine(leftMargin, cursorY, rightEdge, cursorY, primaryColor);
        cursorY -= 17f;
    }

    private void writeNote(String text) throws Exception {
        ensureSpace(32f);
        drawText(truncate(text, 145), leftMargin, cursorY, 8f, regularFont, Color.DARK_GRAY);
        cursorY -= 15f;
    }

    private void writeSectionTitle(String title) throws Exception {
        ensureSpace(36f);
        fillRect(leftMargin, cursorY, tableWidth, 18f, primaryColor);
        // White title text sits 12 points below the top of the 18-point band.
        drawText(title, leftMargin + 9f, cursorY - 12f, 10f, boldFont, Color.WHITE);
        cursorY -= 20f;
    }

    private void writeRow(String[] values, int[] max, float[] widths, boolean header, boolean total) throws Exception {
        // Reserves the 16-point row plus a margin, so a row is never split across pages; a header
        // row can still end up alone at a page bottom.
        ensureSpace(21f);
        float rowHeight = 16f;
        // Header rows get the highlight color, total rows a pale blue and plain rows white.
        Color background = header ? highlightColor : (total ? new Color(235, 243, 247) : Color.WHITE);
        fillRect(leftMargin, cursorY, tableWidth, rowHeight, background);
        float x = leftMargin;
        for (int i = 0; i < values.length; i++) {
            drawText(truncate(values[i], max[i]), x + 5f, cursorY - 11f, header ? 8f : 8f, (header || total) ? boldFont : regularFont, header ? new Color(22, 44, 65) : Color.DARK_GRAY);
            x += widths[i];
            // Draws the separator at each column's right edge; every table's widths sum to 774, so
            // the last separator lands on rightEdge.
            drawLine(x, cursorY, x, cursorY - rowHeight, new Color(185, 203, 214));
        }
        drawLine(leftMargin, cursorY - rowHeight, rightEdge, cursorY - rowHeight, new Color(185, 203, 214));
        cursorY -= rowHeight;
    }

    private String money(double value) {
        // Locale.US forces a dot decimal separator whatever the default locale is.
        return String.format(Locale.US, "%.2f", value);
    }

    private double getAmount(AtsXmlDocument data, Element element, String fieldName) {
        return AtsXmlDocument.num(data.text(element, fieldName));
    }

    /**
     * Repeats the period rule of the edit dialog: end of the month from Anio and Mes, falling back
     * to today and clamping the month to 1..12.
     */
    private String lookupDocumentDescription(String code, AtsXmlDocument data) {
        int year;
        try {
            year = Integer.parseInt(data.header("Anio"));
        } catch (Exception exception) {
            year = java.time.LocalDate.now().getYear();
        }
        int month;
        try {
            month = Integer.parseInt(data.header("Mes"));
        } catch (Exception exception) {
            month = java.time.LocalDate.now().getMonthValue();
        }
        java.time.LocalDate endDate = java.time.LocalDate.of(
                year,
                Math.max(1, Math.min(12, month)),
                1).plusMonths(1).minusDays(1);
        // Codes are compared exactly as stored; with no catalog match the row shows "Tipo de
        // comprobante" plus the code.
        return catalogService.options(AtsCatalogService.Category.DOCUMENT, endDate).stream()
                .filter(option -> option.code().equals(code))
                .map(AtsCatalogService.Option::description)
                .findFirst()
                .orElse("Tipo de comprobante " + code);
    }

    private void writePurchasesSection(AtsXmlDocument data) throws Exception {
        writeSectionTitle("COMPRAS / COMPROBANTES");
        float[] widths = {56, 180, 89, 100, 120, 120, 109};
        int[] max = {7, 28, 13, 16, 18, 18, 16};
        writeRow(new String[]{"Cód.", "Transacción", "Nº registros", "BI tarifa 0%", "BI otra tarifa", "BI no objeto", "Valor IVA"}, max, widths, true, false);
        // TreeMap orders groups by code text, which is lexicographic, e.g. "10" sorts before "2".
        Map<String, List<Element>> byDocument = new TreeMap<>();
        for (Element purchase : data.purchases()) {
            byDocument.computeIfAbsent(data.text(purchase, "tipoComprobante"), ignored -> new ArrayList<>()).add(purchase);
        }
        int totalRecords = 0;
        double totalZero = 0, totalOther = 0, totalNoObject = 0, totalIva = 0;
        for (Map.Entry<String, List<Element>> entry : byDocument.entrySet()) {
            double zero = 0, other = 0, no = 0, iva = 0;
            for (Element purchase : entry.getValue()) {
                zero += getAmount(data, purchase, "baseImponible");
                other += getAmount(data, purchase, "baseImpGrav");
                no += getAmount(data, purchase, "baseNoGraIva");
                iva += getAmount(data, purchase, "montoIva");
            }
            // The description is looked up once per group, and each lookup parses the period
            // again.
            writeRow(new String[]{entry.getKey(), lookupDocumentDescription(entry.getKey(), data), String.valueOf(entry.getValue().size()), money(zero), money(other), money(no), money(iva)}, max, widths, false, false);
            totalRecords += entry.getValue().size();
            totalZero += zero;
            totalOther += other;
            totalNoObject += no;
            totalIva += iva;
        }
        writeRow(new String[]{"", "TOTAL", String.valueOf(totalRecords), money(totalZero), money(totalOther), money(totalNoObject), money(totalIva)}, max, widths, false, true);
        cursorY -= 12f;
    }

    private void writeWithholdingSection(AtsXmlDocument data) throws Exception {
        writeSectionTitle("RETENCIONES EN LA FUENTE DE IVA - COMPRAS");
        float[] widths = {270, 300, 204};
        int[] max = {40, 40, 27};
        writeRow(new String[]{"Operación", "Concepto de retención", "Valor retenido"}, max, widths, true, false);
        // labels and fields are parallel arrays: label i describes the amount summed from field i.
        String[] labels = {"10%", "20%", "30%", "50%", "70%", "100%", "NC"};
        String[] fields = {"valRetBien10", "valRetServ20", "valorRetBienes", "valRetServ50", "valorRetServicios", "valRetServ100", "valorRetencionNc"};
        double total = 0;
        for (int i = 0; i < labels.length; i++) {
            double value = 0;
            // Every rate rescans all purchases, so the purchases list is traversed seven times.
            for (Element purchase : data.purchases()) {
                value += getAmount(data, purchase, fields[i]);
            }
            total += value;
            writeRow(new String[]{"COMPRA", "Retención IVA " + labels[i], money(value)}, max, widths, false, false);
        }
        writeRow(new String[]{"", "TOTAL", money(total)}, max, widths, false, true);
        cursorY -= 12f;
    }

    private void writeYieldSection(AtsXmlDocument data) throws Exception {
        writeSectionTitle("RENDIMIENTOS FINANCIEROS");
        float[] widths = {80, 325, 120, 120, 129};
        int[] max = {10, 49, 18, 18, 19};
        writeRow(new String[]{"Cód.", "Concepto", "Nº registros", "Base imponible", "Valor retenido"}, max, widths, true, false);
        // Only the first rendFinancieros element in the document is read, and each of its child
        // elements becomes one row.
        NodeList rendFinancieros = data.root().getElementsByTagName("rendFinancieros");
        int totalRecords = 0;
        double totalBase = 0;
        double totalRetained = 0;
        if (rendFinancieros.getLength() > 0 && rendFinancieros.item(0) instanceof Element container) {
            NodeList children = container.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                if (children.item(i) instanceof Element yield) {
                    // Alternative tag names are tried in order and the first non-blank one wins,
                    // so the same row layout serves whichever tag a yield element uses.
                    String code = firstNonBlankText(data, yield, "codRetAir", "codRendFinanciero", "codRendFin", "codRend");
                    String concept = firstNonBlankText(data, yield, "concepto", "descripcion", "tipoRendFinanciero");
                    double base = numericValue(data, yield, "baseImponible", "baseImp", "baseImponibleRendFin");
                    double retained = numericValue(data, yield, "valorRetenido", "valRetAir", "valorRet", "valorRetencion");
                    // Each yield element counts as one record; a blank concept is shown as the
                    // generic "Rendimiento financiero".
                    writeRow(new String[]{code, concept.isBlank() ? "Rendimiento financiero" : concept, "1", money(base), money(retained)}, max, widths, false, false);
                    totalRecords++;
                    totalBase += base;
                    totalRetained += retained;
                }
            }
        }
        // With no yield elements a placeholder row with zero amounts replaces the total row.
        if (totalRecords == 0) {
            writeRow(new String[]{"", "Sin movimientos de rendimientos en este ATS", "0", "0.00", "0.00"}, max, widths, false, false);
        } else {
            writeRow(new String[]{"", "TOTAL", Integer.toString(totalRecords), money(totalBase), money(totalRetained)}, max, widths, false, true);
        }
        cursorY -= 12f;
    }

    // Returns the first non-blank value among the given child elements
    private String firstNonBlankText(AtsXmlDocument data, Element element, String... fields) {
        for (String field : fields) {
            String value = data.text(element, field);
            if (value != null && !value.isBlank()) {
                return value;
            }
        }
        return "";
    }

    private double numericValue(AtsXmlDocument data, Element element, String... fields) {
        // When every field is blank, num receives an empty string.
        return AtsXmlDocument.num(firstNonBlankText(data, element, fields));
    }

}
