/*
 * Gives a viewable PDF for an SRI document. A stored PDF on disk is used as it is; a document that
 * only has its XML gets a RIDE drawn with PDFBox from the XML data (issuer, buyer, number, access
 * key, items or retained taxes, tax totals and totals) into the generated-pdf folder of the
 * application directory, one folder per company, and the record is pointed at it through
 * SriDocumentRepository.attachGeneratedPdf. The drawing helpers share the open document, page,
 * content stream and cursor, so they only work inside render's try block.
 */
package com.pritelor.taxengine.modules.sri.extractor;

import com.pritelor.taxengine.core.db.Database;
import com.pritelor.taxengine.modules.sri.domain.SriDocumentType;
import com.pritelor.taxengine.modules.sri.domain.SriEmittedDocument;

import java.awt.Color;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

/** RIDE visible de un comprobante SRI: PDF almacenado o reconstruido desde su XML. */
public final class SriPdfRenderService {

    /**
     * Counts returned by exportSelected. exported is copied plus generated. skipped counts
     * documents that had neither file or whose export threw. errors holds one "label: reason" line
     * for each skipped document.
     */
    public record PdfBatchResult(int exported, int copied, int generated, int skipped, List<String> errors) {
    }

    /**
     * The Standard 14 Helvetica fonts need no embedded font file, but they only encode Latin-1,
     * which is why every drawn string first goes through sanitize.
     */
    private static final PDType1Font regularFont = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
    private static final PDType1Font boldFont = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
    /**
     * Both values are PDF points on an A4 page, which is 595 points wide, so a rule runs from 36
     * to 559 and leaves about 36 points on each side.
     */
    private static final float leftMargin = 36;
    private static final float rightEdge = 559;

    private final SriDocumentRepository documentRepository = new SriDocumentRepository();
    private final SriXmlAnalyzer xmlAnalyzer = new SriXmlAnalyzer();

    /**
     * pdf, contentStream and cursorY are the drawing state that the helpers share. They are set
     * only inside render, which is synchronized so two renders on one instance cannot mix their
     * pages. cursorY is the baseline of the next line and counts down from the top of the page.
     */
    private PDDocument pdf;
    private PDPageContentStream contentStream;
    private float cursorY;

    /** El PDF almacenado si existe en disco; si no, el RIDE generado desde el XML. */
    public Path viewablePdf(SriEmittedDocument document) throws Exception {
        // A stored PDF wins over the XML. The RIDE is generated only when pdfPath is null, blank,
        // does not end in .pdf or is not a regular file. Each generation renders again and
        // overwrites the previous file.
        if (document == null) throw new IllegalArgumentException("Seleccione un comprobante.");
        Path stored = existingFile(document.pdfPath(), ".pdf");
        if (stored != null) return stored;
        Path xml = existingFile(document.xmlPath(), ".xml");
        if (xml == null) throw new IllegalStateException("El comprobante no tiene PDF ni XML disponible para generar RIDE.");
        return generate(document, xml);
    }

    /** Vuelve a generar el RIDE de cada comprobante cuyo XML existe en disco; devuelve cuántos. */
    public int regenerateSelected(List<SriEmittedDocument> documents) throws Exception {
        int regenerated = 0;
        // A null list counts as empty. Null documents and documents without an XML file on disk
        // are passed over and not counted. An exception from generate ends the loop and
        // propagates, so the documents after it are not regenerated.
        for (SriEmittedDocument document : documents == null ? List.<SriEmittedDocument>of() : documents) {
            Path xml = document == null ? null : existingFile(document.xmlPath(), ".xml");
            if (xml == null) continue;
            generate(document, xml);
            regenerated++;
        }
        return regenerated;
    }

    /** Copia a la carpeta el PDF de cada comprobante, generándolo desde el XML cuando falta. */
    public PdfBatchResult exportSelected(List<SriEmittedDocument> documents, Path targetFolder) throws Exception {
        // The folder is created before the loop, so a failure here throws at once. Failures for
        // single documents are instead caught and recorded.
        Files.createDirectories(targetFolder);
        int copied = 0;
        int generated = 0;
        int skipped = 0;
        List<String> errors = new ArrayList<>();
        for (SriEmittedDocument document : documents == null ? List.<SriEmittedDocument>of() : documents) {
            if (document == null) continue;
            // The label, built from type and number, prefixes every error line for this document.
            String label = document.documentType() + " " + document.documentNumber();
            try {
                Path source = existingFile(document.pdfPath(), ".pdf");
                // fromXml records which branch produced source. source is then replaced by the
                // generated file, and the counters still need to tell copied from generated.
                boolean fromXml = source == null;
                if (fromXml) {
                    Path xml = existingFile(document.xmlPath(), ".xml");
                    if (xml == null) {
                        skipped++;
                        errors.add(label + ": sin PDF ni XML disponible en disco");
                        continue;
                    }
                    source = generate(document, xml);
                }
                // The copy is named by fileName for both stored and generated PDFs. Documents that
                // map to the same name replace one another in the folder, and REPLACE_EXISTING
                // also overwrites a file left by an earlier export.
                Files.copy(source, targetFolder.resolve(fileName(document)), StandardCopyOption.REPLACE_EXISTING);
                if (fromXml) generated++;
                else copied++;
            } catch (Exception ex) {
                // Any exception, whether from the render, the repository or the copy, marks the
                // document as skipped with its message, and the batch goes on.
                skipped++;
                errors.add(label + ": " + ex.getMessage());
            }
        }
        // exported is the sum of the two successful counters. The error list is handed out as an
        // unmodifiable copy.
        return new PdfBatchResult(copied + generated, copied, generated, skipped, List.copyOf(errors));
    }

    /** Borra los RIDE generados de una empresa; los PDF originales no se tocan. */
    public void clearGeneratedForCompany(String companyRuc) {
        // Only this company's folder under generated-pdf is touched. companyFolder maps a null or
        // blank RUC to SIN_EMPRESA, so clearing with null clears that shared folder.
        Path target = generatedRoot().resolve(companyFolder(companyRuc));
        if (!Files.exists(target)) return;
        try (Stream<Path> stream = Files.walk(target)) {
            // Files.walk yields a directory before its contents, so reverse path order puts
            // children first. That empties each directory before its own delete, and the company
            // folder goes last. A delete that fails leaves its entry, and the walk continues.
            stream.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (Exception ignored) {
                    // Un archivo bloqueado no detiene la limpieza.
                }
            });
        } catch (Exception ignored) {
        }
    }

    private Path generate(SriEmittedDocument document, Path xml) throws Exception {
        // The path is generated-pdf/<company folder>/RIDE_<name>.pdf under the application
        // directory. The same document always maps to the same path, so regenerating replaces the
        // earlier file.
        Path output = generatedRoot().resolve(companyFolder(document.companyRuc())).resolve(fileName(document));
        Files.createDirectories(output.getParent());
        // A parse or render failure throws before the repository call, so the record is only
        // pointed at a file that was saved.
        render(xmlAnalyzer.analyze(xml), output);
        // A document without an id still gets its file, but no record is updated.
        if (document.id() != null) documentRepository.attachGeneratedPdf(document.id(), output);
        // The returned path has the same absolute, normalized form that existingFile gives for
        // stored PDFs.
        return output.toAbsolutePath().normalize();
    }

    /**
     * The page is built in a fixed order: header, buyer, then withholding lines for a retention
     * voucher or item lines for any other type, then additional info. Totals come last and are
     * skipped for retention vouchers.
     */
    private synchronized void render(SriXmlAnalyzer.Analysis data, Path output) throws Exception {
        try (PDDocument document = new PDDocument()) {
            pdf = document;
            startPage();
            writeHeader(data);
            writeBuyer(data);
            if (data.documentType() == SriDocumentType.COMPROBANTE_RETENCION) writeRetentions(data);
            else writeDetails(data);
            writeAdditionalInfo(data);
            if (data.documentType() != SriDocumentType.COMPROBANTE_RETENCION) writeTotals(data);
            // The last page's stream is closed before save so its content is written. It is then
            // nulled so the finally block does not close it a second time.
            contentStream.close();
            contentStream = null;
            document.save(output.toFile());
        } finally {
            // Here the stream is still open only if drawing threw. Clearing the fields lets the
            // next render start from a blank state.
            if (contentStream != null) contentStream.close();
            contentStream = null;
            pdf = null;
        }
    }

    private void writeHeader(SriXmlAnalyzer.Analysis data) throws Exception {
        text(data.issuerName(), leftMargin, 13, boldFont);
        // The commercial name is printed only when present and different from the legal name, so
        // the same name never appears twice.
        if (!data.commercialName().isBlank() && !data.commercialName().equals(data.issuerName())) text(data.commercialName(), leftMargin, 10, regularFont);
        text("Dirección Matriz: " + data.address(), leftMargin, 8, regularFont);
        if (!data.establishmentAddress().isBlank()) text("Dirección Establecimiento: " + data.establishmentAddress(), leftMargin, 8, regularFont);
        if (!data.specialTaxpayer().isBlank()) text("Contribuyente Especial Nro: " + data.specialTaxpayer(), leftMargin, 8, regularFont);
        if (!data.obligedAccounting().isBlank()) text("OBLIGADO A LLEVAR CONTABILIDAD: " + data.obligedAccounting(), leftMargin, 8, regularFont);
        if (!data.rimpeRegime().isBlank()) text(data.rimpeRegime(), leftMargin, 8, regularFont);
        if (!data.retentionAgent().isBlank()) text("Agente de Retención Resolución No.: " + data.retentionAgent(), leftMargin, 8, regularFont);
        // This adds 6 points of space between the issuer block and the document identity block.
        cursorY -= 6;
        text("R.U.C.: " + data.issuerRuc(), leftMargin, 11, boldFont);
        text(data.documentType().display().toUpperCase(Locale.ROOT), leftMargin, 12, boldFont);
        text("No. " + String.join("-", data.establishment(), data.issuePoint(), data.sequential()), leftMargin, 10, regularFont);
        text("NÚMERO DE AUTORIZACIÓN", leftMargin, 8, boldFont);
        // When the authorization number is blank, the access key is printed in its place.
        text(data.authorizationNumber().isBlank() ? data.accessKey() : data.authorizationNumber(), leftMargin, 8, regularFont);
        if (!data.authorizationDate().isBlank()) text("FECHA Y HORA DE AUTORIZACIÓN: " + data.authorizationDate(), leftMargin, 8, regularFont);
        // Environment code 2 prints as production and 1 as tests; any other value prints as it is.
        // The same applies to emission code 1, shown on the next line as NORMAL.
        text("AMBIENTE: " + ("2".equals(data.environment()) ? "PRODUCCIÓN" : "1".equals(data.environment()) ? "PRUEBAS" : data.environment()), leftMargin, 8, regularFont);
        text("EMISIÓN: " + ("1".equals(data.emissionType()) ? "NORMAL" : data.emissionType()), leftMargin, 8, regularFont);
        text("CLAVE DE ACCESO", leftMargin, 8, boldFont);
        text(data.accessKey(), leftMargin, 9, regularFont);
        rule();
    }

    private void writeBuyer(SriXmlAnalyzer.Analysis data) throws Exception {
        text("Razón Social / Nombres y Apellidos: " + data.recipientName(), leftMargin, 9, regularFont);
        text("Identificación: " + data.recipientId(), leftMargin, 9, regularFont);
        text("Fecha Emisión: " + data.issueDate(), leftMargin, 9, regularFont);
        if (!data.recipientAddress().isBlank()) text("Dirección: " + data.recipientAddress(), leftMargin, 9, regularFont);
        if (!data.fiscalPeriod().isBlank()) text("Período Fiscal: " + data.fiscalPeriod(), leftMargin, 9, regularFont);
        if (!data.relatedDocument().isBlank()) text("Comprobante que se modifica: " + data.relatedDocument(), leftMargin, 9, regularFont);
        if (!data.relatedDate().isBlank()) text("Fecha Emisión (Comprobante a modificar): " + data.relatedDate(), leftMargin, 9, regularFont);
        if (!data.reason().isBlank()) text("Razón de Modificación: " + data.reason(), leftMargin, 9, regularFont);
        rule();
    }

    private void writeDetails(SriXmlAnalyzer.Analysis data) throws Exception {
        // Column x positions are in points. Descriptions are cut to 48 characters, so a
        // 60-character description prints as its first 46 characters plus "..".
        float[] columns = {leftMargin, 110, 160, 390, 450, 505};
        row(columns, boldFont, "Cod. Principal", "Cantidad", "Descripción", "P. Unitario", "Descuento", "Precio Total");
        for (SriXmlAnalyzer.DetailData detail : data.details()) {
            row(columns, regularFont, detail.mainCode(), amount(detail.quantity()), truncate(detail.description(), 48),
                    amount(detail.unitPrice()), amount(detail.discount()), amount(detail.subtotal()));
        }
        rule();
    }

    private void writeRetentions(SriXmlAnalyzer.Analysis data) throws Exception {
        float[] columns = {leftMargin, 120, 205, 270, 330, 400, 460, 510};
        row(columns, boldFont, "Comprobante", "Número", "Fecha Emisión", "Ejercicio Fiscal", "Base Imponible", "Impuesto", "Porcentaje", "Valor Retenido");
        for (SriXmlAnalyzer.RetentionData line : data.retentions()) {
            // The support number joins establishment, issue point and sequential with no
            // separator. Every line shows the document's own fiscal period. Tax code 1 shows
            // "Renta" with the retention code, and any other code shows "IVA".
            row(columns, regularFont, SriDocumentType.fromCode(line.supportType()).display(),
                    line.supportEstablishment() + line.supportIssuePoint() + line.supportSequential(), line.supportDate(),
                    data.fiscalPeriod(), amount(line.baseAmount()), "1".equals(line.taxCode()) ? "Renta " + line.retentionCode() : "IVA",
                    amount(line.percentage()), amount(line.retainedValue()));
        }
        rule();
    }

    private void writeAdditionalInfo(SriXmlAnalyzer.Analysis data) throws Exception {
        if (!data.additionalInfo().isEmpty()) {
            text("Información Adicional", leftMargin, 9, boldFont);
            for (SriXmlAnalyzer.AdditionalFieldData field : data.additionalInfo()) text(field.name() + ": " + field.value(), leftMargin, 8, regularFont);
        }
        if (!data.payments().isEmpty()) {
            text("Forma de pago", leftMargin, 9, boldFont);
            for (SriXmlAnalyzer.PaymentData payment : data.payments()) text(payment.code() + " - Valor: " + amount(payment.total()), leftMargin, 8, regularFont);
        }
    }

    private void writeTotals(SriXmlAnalyzer.Analysis data) throws Exception {
        // Totals use two columns on the right half of the page: the caption at 340 and the value
        // at 500.
        float[] columns = {340, 500};
        for (SriXmlAnalyzer.TaxTotalData tax : data.taxTotals()) {
            // Only tax code 2 entries produce a subtotal by rate. Percentage codes 6 and 7 are
            // named as not subject to IVA and exempt from IVA; any other code shows its numeric
            // rate.
            if ("2".equals(tax.taxCode())) {
                String rate = "6".equals(tax.percentageCode()) ? "NO OBJETO DE IVA" : "7".equals(tax.percentageCode()) ? "EXENTO DE IVA" : rate(tax.rate());
                row(columns, regularFont, "SUBTOTAL " + rate, amount(tax.taxableBase()));
            }
        }
        row(columns, regularFont, "SUBTOTAL SIN IMPUESTOS", amount(data.subtotal()));
        row(columns, regularFont, "TOTAL DESCUENTO", amount(data.discount()));
        for (SriXmlAnalyzer.TaxTotalData tax : data.taxTotals()) {
            // IVA lines appear only for non-zero values. Codes 3 and 5 always print, as ICE and
            // IRBPNR, and any other tax code is not printed.
            if ("2".equals(tax.taxCode()) && tax.value() != 0) row(columns, regularFont, "IVA " + rate(tax.rate()), amount(tax.value()));
            else if ("3".equals(tax.taxCode())) row(columns, regularFont, "ICE", amount(tax.value()));
            else if ("5".equals(tax.taxCode())) row(columns, regularFont, "IRBPNR", amount(tax.value()));
        }
        row(columns, regularFont, "PROPINA", amount(data.tip()));
        row(columns, boldFont, "VALOR TOTAL", amount(data.total()));
    }

    private void startPage() throws Exception {
        // The previous page's stream must be closed before the next page gets its own. The cursor
        // restarts at 800, about 42 points below the top of the 842-point A4 height.
        if (contentStream != null) contentStream.close();
        PDPage page = new PDPage(PDRectangle.A4);
        pdf.addPage(page);
        contentStream = new PDPageContentStream(pdf, page);
        cursorY = 800;
    }

    private void text(String value, float x, float size, PDType1Font font) throws Exception {
        // Below 50 points a new page starts before drawing. Each line then moves down by the font
        // size plus 4, so 8-point text advances 12 points.
        if (cursorY < 50) startPage();
        draw(value, x, size, font);
        cursorY -= size + 4;
    }

    private void row(float[] columns, PDType1Font font, String... values) throws Exception {
        if (cursorY < 50) startPage();
        // Values beyond the number of columns are dropped. Every row is drawn at 7.5 points and
        // advances 11 points, whatever the font.
        for (int i = 0; i < values.length && i < columns.length; i++) draw(values[i], columns[i], 7.5f, font);
        cursorY -= 11;
    }

    private void draw(String value, float x, float size, PDType1Font font) throws Exception {
        // Each value is its own text object placed at absolute coordinates, so nothing but the
        // fill colour carries over between draws.
        contentStream.beginText();
        contentStream.setFont(font, size);
        contentStream.setNonStrokingColor(Color.BLACK);
        contentStream.newLineAtOffset(x, cursorY);
        contentStream.showText(sanitize(value));
        contentStream.endText();
    }

    private void rule() throws Exception {
        // The line sits 4 points below the previous baseline, and the next text lands 12 points
        // below it.
        cursorY -= 2;
        contentStream.setStrokingColor(Color.GRAY);
        contentStream.setLineWidth(0.5f);
        contentStream.moveTo(leftMargin, cursorY + 6);
        contentStream.lineTo(rightEdge, cursorY + 6);
        contentStream.stroke();
        cursorY -= 10;
    }

    /** Standard 14 fonts only encode Latin-1, so anything else becomes '?'. */
    private static String sanitize(String value) {
        // Line breaks and tabs become spaces first, so text stays on one line. Then anything
        // outside printable ASCII and 0xA0-0xFF turns into '?': "Ñ" is kept and "€" becomes "?".
        // null draws as an empty string.
        return (value == null ? "" : value).replaceAll("[\\r\\n\\t]", " ").replaceAll("[^\\x20-\\x7E\\xA0-\\xFF]", "?");
    }

    private static String truncate(String value, int maxLength) {
        String clean = value == null ? "" : value;
        // With a limit of 48, a 50-character value becomes its first 46 characters plus "..",
        // which is 48 in all.
        return clean.length() <= maxLength ? clean : clean.substring(0, maxLength - 2) + "..";
    }

    private static String amount(double value) {
        // Locale.US fixes the decimal point whatever the machine's locale. 1234.5 prints as
        // "1234.50", with no grouping.
        return String.format(Locale.US, "%.2f", value);
    }

    private static String rate(double rate) {
        // Whole rates print without decimals: 15.0 gives "15%" and 12.5 gives "12.5%".
        return (rate == Math.rint(rate) ? String.valueOf((long) rate) : String.valueOf(rate)) + "%";
    }

    private static Path generatedRoot() {
        return Database.get().appDir().resolve("generated-pdf");
    }

    private static String companyFolder(String companyRuc) {
        // Every character that is not a letter or digit is removed, so "17 9001-2345001" gives
        // "1790012345001". A null RUC, or one with nothing left, becomes SIN_EMPRESA.
        String folder = companyRuc == null ? "" : companyRuc.replaceAll("[^A-Za-z0-9]", "");
        return folder.isBlank() ? "SIN_EMPRESA" : folder;
    }

    private static String fileName(SriEmittedDocument document) {
        // The base is the access key when present, else the document number, else "documento_"
        // plus the id. Anything other than letters, digits and hyphens becomes '_', so
        // "001-001-000000123" gives RIDE_001-001-000000123.pdf.
        String base = document.accessKey() != null && !document.accessKey().isBlank() ? document.accessKey()
                : document.documentNumber().isBlank() ? "documento_" + document.id() : document.documentNumber();
        return "RIDE_" + base.replaceAll("[^A-Za-z0-9-]", "_") + ".pdf";
    }

    private static Path existingFile(String path, String extension) {
        // The extension check ignores case, so "FACTURA.PDF" counts. A path string that Path.of
        // rejects is treated as missing rather than thrown.
        if (path == null || path.isBlank() || !path.toLowerCase(Locale.ROOT).endsWith(extension)) return null;
        try {
            Path file = Path.of(path).toAbsolutePath().normalize();
            return Files.isRegularFile(file) ? file : null;
        } catch (Exception ex) {
            return null;
        }
    }
}
