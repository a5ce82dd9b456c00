/*
 * Builds an .xlsx workbook from a list of imported tax documents: separate sheets for emitted and
 * received tax documents, their item lines, a monthly tax-preparation sheet, retention details and
 * several summaries supplied by the report service. Per-document metadata, tax breakdowns, item
 * lines and retention lines are looked up by document id through the shared aux repository, and a
 * declaration flag decides which documents enter the monthly totals. After every sheet is written,
 * totals are recomputed from the documents and compared with column sums read back from the sheets
 * by exact header text, and any mismatch throws IllegalStateException. Only when all checks pass
 * are the sheets put in a fixed order and the workbook written to the target path.
 */
package com.pritelor.taxengine.modules.sri.extractor;

import com.pritelor.taxengine.modules.sri.domain.SriDocumentType;
import com.pritelor.taxengine.modules.sri.domain.SriEmittedDocument;
import com.pritelor.taxengine.modules.sri.reports.SriReportService;
import com.pritelor.taxengine.modules.sri.reports.SriRetentionReportRow;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Exporta datos SRI/XML a Excel con hojas operativas y de control conciliable.
 * Los totales de las hojas de documentos, impuestos y resúmenes se validan contra los documentos importados
 * antes de escribir el archivo.
 */
public final class SriExcelExporter {

    /**
     * Looked up by document id for metadata, stored tax totals, item lines and retention lines;
     * one instance serves every method of this exporter.
     */
    private final SriAuxRepository aux = new SriAuxRepository();
    /**
     * Supplies the ready-made rows for the retention sheet and the summary sheets; this class
     * copies them without recomputing them.
     */
    private final SriReportService reports = new SriReportService();
    /**
     * Answers whether a document id is marked for the 104/ATS declarations; that answer fills a
     * column of the document sheets and filters documents out of the monthly totals.
     */
    private final SriDeclarationRepository declarationRepo = new SriDeclarationRepository();

    /**
     * Order must match the array built in documentValues position by position, because row()
     * places values by index. validateDocumentSheet finds columns by the exact, case-sensitive
     * text of entries such as "Base 0%", "IVA total" and "Total", so renaming one of them makes
     * the export fail with a missing-column error.
     */
    private static final String[] DOC_HEADERS = {
            "Empresa / RUC", "Sentido", "Considerar 104 / ATS", "RUC emisor", "Razón social emisor", "Nombre comercial",
            "Versión XML", "Tipo", "Documento", "Documento relacionado", "Fecha doc. relacionado", "Motivo",
            "Clave de acceso", "Nº autorización", "Estado autorización", "Fecha autorización", "Establecimiento",
            "Punto emisión", "Secuencial", "Fecha emisión", "Tipo ID receptor", "Identificación receptor",
            "Razón social receptor", "Forma de pago", "Dir. matriz", "Dir. establecimiento", "Contribuyente especial",
            "Obligado contabilidad", "Subtotal", "Descuento", "Base 0%", "Base no objeto IVA", "Base exenta IVA",
            "Base 5%", "IVA 5%", "Base 8%", "IVA 8%", "Base 12%", "IVA 12%", "Base 15%", "IVA 15%",
            "Base otras tarifas IVA", "IVA otras tarifas", "IVA total", "Propina", "Total", "Moneda", "Formato fuente",
            "Integridad", "Ruta XML", "Ruta PDF", "Archivo original", "Fecha importación", "SHA-256", "Validación"
    };

    /**
     * Order must match the value array in writeLines. The texts "Línea" and "ID documento" also
     * select the whole-number format in finish through isWholeColumn.
     */
    private static final String[] LINE_HEADERS = {
            "ID documento", "Tipo", "Documento", "Sentido", "Línea", "Código principal", "Código auxiliar", "Descripción",
            "Cantidad", "Precio unitario", "Descuento", "Subtotal sin impuesto", "Cód. porcentaje IVA",
            "Categoría IVA", "% IVA", "Base 0%", "Base no objeto IVA", "Base exenta IVA", "Base 5%", "IVA 5%",
            "Base 8%", "IVA 8%", "Base 12%", "IVA 12%", "Base 15%", "IVA 15%", "IVA total"
    };

    /**
     * Order must match the value array in writeRetentions; none of these columns is read back by
     * the validation step.
     */
    private static final String[] RET_HEADERS = {
            "Nombre de Archivo Cargado", "No. Id Age. Ret.", "Version XML", "Raz. Social Ag. Retención",
            "No. Id. Suj. Ret", "Tipo Id Suj. Ret.", "Raz. Social Sujeto Retenido", "Tipo Comprobante",
            "Establecimiento", "Punto Emisión", "Secuencial", "Autorización", "Clave de Acceso",
            "Fecha Emisión", "Fecha Autorización", "Validacion Plazo emision", "Periodo Fiscal",
            "Tipo Comp. Sustento", "Estableci. Sustento", "Punto Emi. Sustento", "Secuencial Sustento",
            "Fecha Emi. Sustento", "Cód. Ret. 1", "Base Ret. 1", "% Ret. 1", "$ Retenido 1", "Cód. Ret. 2",
            "Base Ret. 2", "% Ret. 2", "$ Retenido 2", "Base IVA 1", "R.IVA1 10%", "R.IVA1 20%",
            "R.IVA1 30%", "R.IVA1 50%", "R.IVA1 70%", "R.IVA1 100%", "Base IVA 2", "R.IVA2 10%",
            "R.IVA2 20%", "R.IVA2 30%", "R.IVA2 50%", "R.IVA2 70%", "R.IVA2 100%"
    };

    /**
     * Steps run in a fixed order: every sheet is created first, then validateWorkbook reads those
     * sheets back by name, and only if it throws nothing do orderSheets and the write run. Because
     * the output stream is opened after validation, a mismatch never opens or truncates the target
     * file. Any exception propagates to the caller, and try-with-resources closes the workbook on
     * every path.
     */
    public void export(Path target, List<SriEmittedDocument> docs) throws Exception {
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            // One header style is created here and passed to every sheet instead of a new one per
            // sheet.
            CellStyle header = headerStyle(wb);

            // Hojas principales. No existe totalización global: documentos emitidos y recibidos no se suman.
            writeDocumentSheet(wb, header, "DOC EMITIDOS", docs, d -> isCommercial(d) && "EMITIDO".equals(n(d.direction())));
            // Both document sheets keep only tax documents and split on the exact direction text
            // "EMITIDO" or "RECIBIDO", so a document with any other or a null direction appears on
            // neither. validateWorkbook repeats these same two predicates; a change here must be
            // mirrored there or the row-count check fails.
            writeDocumentSheet(wb, header, "DOC RECIBIDOS", docs, d -> isCommercial(d) && "RECIBIDO".equals(n(d.direction())));
            // Item lines of both directions go into one sheet, and that sheet is not checked by
            // validateWorkbook.
            writeLines(wb, header, docs);

            // The month map is built once and used both to write IMPUESTOS and, in
            // validateWorkbook, as the expected totals for that sheet.
            Map<MonthKey, TaxMonth> taxMonths = buildTaxMonths(docs);
            writeTaxPreparation(wb, header, taxMonths);
            // Retention rows come from the report service and are written as they are; nothing
            // compares them with the documents.
            List<SriRetentionReportRow> retentionRows = reports.retentionRows(docs);
            writeRetentions(wb, header, retentionRows);

            // Resúmenes calculados por el servicio de reportes.
            writeRetentionMonthly(wb, header, reports.retentionMonthly(docs));
            // The retention summaries written on these lines are not validated; only the VAT-rate,
            // monthly and counterparty summaries below are recomputed later.
            writeRetentionSourceSummary(wb, header, reports.sourceSummary(docs));
            writeRetentionVatSummary(wb, header, reports.vatSummary(docs));
            // RESUMEN_IVA_TARIFAS, RESUMEN_MENSUAL and RESUMEN_TERCEROS must exist under exactly
            // these names, because validateSummaryReports looks them up by name and throws if one
            // is missing.
            writeVatRateSummary(wb, header, reports.vatRateSummary(docs));
            writeMonthly(wb, header, reports.documentMonthly(docs));
            writeCounterparties(wb, header, reports.counterpartySummary(docs));

            validateWorkbook(wb, docs, taxMonths);
            // Reordering happens after validation; validation finds sheets by name, so sheet
            // position has no effect on it.
            orderSheets(wb);

            try (OutputStream out = Files.newOutputStream(target)) {
                // The whole workbook is serialized into the stream here; closing the stream
                // afterwards completes the file.
                wb.write(out);
            }
        }
    }

    /**
     * Throws IllegalStateException on the first mismatch; the document sheets are checked first,
     * then IMPUESTOS, then the report summaries.
     */
    private void validateWorkbook(Workbook wb, List<SriEmittedDocument> docs, Map<MonthKey, TaxMonth> taxMonths) {
        validateDocumentSheet(wb.getSheet("DOC EMITIDOS"), docs, d -> isCommercial(d) && "EMITIDO".equals(n(d.direction())));
        validateDocumentSheet(wb.getSheet("DOC RECIBIDOS"), docs, d -> isCommercial(d) && "RECIBIDO".equals(n(d.direction())));

        // IMPUESTOS is compared with the same TaxMonth values that wrote it, so this part confirms
        // that the monthly figures landed in the expected columns rather than re-deriving them
        // from the documents. Example: two months with sales VAT 15.00 and 30.00 give salesVat
        // 45.00, which must match the sum of column "IVA VENTAS TOTAL" within 0.01.
        Sheet tax = wb.getSheet("IMPUESTOS");
        double salesVat = 0.0;
        double salesTotal = 0.0;
        double purchaseVat = 0.0;
        double purchaseTotal = 0.0;
        double retIncome = 0.0;
        double retVat = 0.0;
        for (TaxMonth m : taxMonths.values()) {
            salesVat += m.sales.vat;
            salesTotal += m.sales.total;
            purchaseVat += m.purchases.vat;
            purchaseTotal += m.purchases.total;
            retIncome += m.incomeRetentionValue;
            // Uses vatWithheldTotal, so only retained VAT that fell into one of the six percentage
            // buckets is counted, exactly as it was written.
            retVat += m.vatWithheldTotal();
        }
        checkColumnTotal(tax, "IVA VENTAS TOTAL", salesVat, "IMPUESTOS · IVA ventas");
        checkColumnTotal(tax, "TOTAL VENTAS", salesTotal, "IMPUESTOS · total ventas");
        checkColumnTotal(tax, "IVA COMPRAS TOTAL", purchaseVat, "IMPUESTOS · IVA compras");
        checkColumnTotal(tax, "TOTAL COMPRAS", purchaseTotal, "IMPUESTOS · total compras");
        checkColumnTotal(tax, "TOTAL RET IVA EMIT", retVat, "IMPUESTOS · retenciones IVA emitidas");
        checkColumnTotal(tax, "RET RENTA EMIT", retIncome, "IMPUESTOS · retenciones renta emitidas");

        // The summary sheets are checked against an independent recomputation from the documents,
        // not against the report service's own numbers.
        validateSummaryReports(wb, docs);
    }

    /**
     * Recomputes signed totals over all tax documents of both directions, so emitted and received
     * amounts are added together and credit notes subtract; each checked summary sheet must hold
     * the same net sums across all its rows. Unlike buildTaxMonths, this pass does not consult
     * declarationRepo, so documents not marked for 104/ATS still count here.
     */
    private void validateSummaryReports(Workbook wb, List<SriEmittedDocument> docs) {
        double b0 = 0.0, noObj = 0.0, ex = 0.0, b5 = 0.0, i5 = 0.0, b8 = 0.0, i8 = 0.0, b12 = 0.0, i12 = 0.0, b15 = 0.0, i15 = 0.0, otherBase = 0.0, otherVat = 0.0, vat = 0.0, total = 0.0;
        for (SriEmittedDocument d : docs) {
            if (!isCommercial(d)) continue;
            // Example: a credit note with a 15% base of 100.00 and VAT 15.00 subtracts 100.00 from
            // b15 and 15.00 from i15.
            double sg = sign(d);
            // A document without id adds zero to every base and rate column, but its own vat and
            // total are still added below.
            SriVatBreakdown b = d.id() == null ? SriVatBreakdown.ZERO : SriVatBreakdown.from(aux.taxTotals(d.id()));
            b0 += sg * b.base0(); noObj += sg * b.noObjectBase(); ex += sg * b.exemptBase();
            b5 += sg * b.base5(); i5 += sg * b.vat5(); b8 += sg * b.base8(); i8 += sg * b.vat8();
            b12 += sg * b.base12(); i12 += sg * b.vat12(); b15 += sg * b.base15(); i15 += sg * b.vat15();
            otherBase += sg * b.otherBase(); otherVat += sg * b.otherVat();
            vat += sg * nz(d.vat()); total += sg * nz(d.total());
        }
        // Both sheets use the same upper-case headers, so one set of expected totals is checked
        // against each; they have no columns for other rates, so otherBase and otherVat are used
        // only for the rate sheet.
        for (String sheetName : new String[]{"RESUMEN_MENSUAL", "RESUMEN_TERCEROS"}) {
            Sheet sh = wb.getSheet(sheetName);
            checkColumnTotal(sh, "BASE 0%", b0, sheetName + " · Base 0%");
            checkColumnTotal(sh, "BASE NO OBJETO IVA", noObj, sheetName + " · No objeto");
            checkColumnTotal(sh, "BASE EXENTA IVA", ex, sheetName + " · Exenta");
            checkColumnTotal(sh, "BASE 5%", b5, sheetName + " · Base 5%");
            checkColumnTotal(sh, "IVA 5%", i5, sheetName + " · IVA 5%");
            checkColumnTotal(sh, "BASE 8%", b8, sheetName + " · Base 8%");
            checkColumnTotal(sh, "IVA 8%", i8, sheetName + " · IVA 8%");
            checkColumnTotal(sh, "BASE 12%", b12, sheetName + " · Base 12%");
            checkColumnTotal(sh, "IVA 12%", i12, sheetName + " · IVA 12%");
            checkColumnTotal(sh, "BASE 15%", b15, sheetName + " · Base 15%");
            checkColumnTotal(sh, "IVA 15%", i15, sheetName + " · IVA 15%");
            checkColumnTotal(sh, "IVA TOTAL", vat, sheetName + " · IVA total");
            checkColumnTotal(sh, "TOTAL", total, sheetName + " · Total");
        }
        Sheet rates = wb.getSheet("RESUMEN_IVA_TARIFAS");
        // The rate sheet spreads amounts over category rows with one base column and one VAT
        // column, so the base column must sum to every base category together and the VAT column
        // to every rate's VAT. Example: b0 10, b15 100, otherBase 5 and no other bases give
        // expectedRateBase 115.
        double expectedRateBase = b0 + noObj + ex + b5 + b8 + b12 + b15 + otherBase;
        double expectedRateVat = i5 + i8 + i12 + i15 + otherVat;
        checkColumnTotal(rates, "BASE IMPONIBLE", expectedRateBase, "RESUMEN_IVA_TARIFAS · Base imponible");
        checkColumnTotal(rates, "IVA", expectedRateVat, "RESUMEN_IVA_TARIFAS · IVA");
    }

    /**
     * Checks one document sheet: first the row count, then per document that the breakdown VAT
     * agrees with the document VAT, then each amount column against sums over the same filtered
     * documents. Sums here are unsigned, like the values documentValues writes.
     */
    private void validateDocumentSheet(Sheet sh, List<SriEmittedDocument> docs, DocFilter filter) {
        // A null sheet means the sheet was never created under the name passed in.
        if (sh == null) throw new IllegalStateException("Control Excel: falta una hoja de documentos.");
        List<SriEmittedDocument> expected = docs.stream().filter(filter::accept).toList();
        // getLastRowNum is the zero-based index of the last row and the header sits in row 0, so N
        // data rows give N; a negative result is clamped to zero. Example: three documents occupy
        // rows 1 to 3 and actualRows is 3.
        int actualRows = Math.max(0, sh.getLastRowNum());
        if (actualRows != expected.size()) {
            throw new IllegalStateException("Control Excel " + sh.getSheetName() + ": se esperaban "
                    + expected.size() + " registros y se escribieron " + actualRows + ".");
        }
        double b0 = 0.0, noObj = 0.0, ex = 0.0, b5 = 0.0, i5 = 0.0, b8 = 0.0, i8 = 0.0, b12 = 0.0, i12 = 0.0, b15 = 0.0, i15 = 0.0, vat = 0.0, total = 0.0;
        for (SriEmittedDocument d : expected) {
            SriVatBreakdown b = d.id() == null ? SriVatBreakdown.ZERO : SriVatBreakdown.from(aux.taxTotals(d.id()));
            // The per-document tolerance is 0.02, wider than the 0.01 used for column totals: a
            // breakdown of 11.99 against document VAT 12.00 passes, 11.97 fails. Documents without
            // id skip this check because their breakdown is zero.
            if (d.id() != null && Math.abs(b.vatTotal() - nz(d.vat())) > 0.02) {
                throw new IllegalStateException("Control Excel " + sh.getSheetName()
                        + ": el IVA desagregado no coincide con el IVA del documento " + d.documentNumber()
                        + ". Desagregado " + String.format(Locale.ROOT, "%.2f", b.vatTotal())
                        + " / documento " + String.format(Locale.ROOT, "%.2f", nz(d.vat())) + ".");
            }
            b0 += b.base0(); noObj += b.noObjectBase(); ex += b.exemptBase();
            b5 += b.base5(); i5 += b.vat5(); b8 += b.base8(); i8 += b.vat8();
            b12 += b.base12(); i12 += b.vat12(); b15 += b.base15(); i15 += b.vat15();
            vat += nz(d.vat()); total += nz(d.total());
        }
        // These headers are the mixed-case DOC_HEADERS texts and must match them exactly after
        // trimming.
        checkColumnTotal(sh, "Base 0%", b0, sh.getSheetName() + " · Base 0%");
        checkColumnTotal(sh, "Base no objeto IVA", noObj, sh.getSheetName() + " · No objeto");
        checkColumnTotal(sh, "Base exenta IVA", ex, sh.getSheetName() + " · Exenta");
        checkColumnTotal(sh, "Base 5%", b5, sh.getSheetName() + " · Base 5%");
        checkColumnTotal(sh, "IVA 5%", i5, sh.getSheetName() + " · IVA 5%");
        checkColumnTotal(sh, "Base 8%", b8, sh.getSheetName() + " · Base 8%");
        checkColumnTotal(sh, "IVA 8%", i8, sh.getSheetName() + " · IVA 8%");
        checkColumnTotal(sh, "Base 12%", b12, sh.getSheetName() + " · Base 12%");
        checkColumnTotal(sh, "IVA 12%", i12, sh.getSheetName() + " · IVA 12%");
        checkColumnTotal(sh, "Base 15%", b15, sh.getSheetName() + " · Base 15%");
        checkColumnTotal(sh, "IVA 15%", i15, sh.getSheetName() + " · IVA 15%");
        checkColumnTotal(sh, "IVA total", vat, sh.getSheetName() + " · IVA total");
        checkColumnTotal(sh, "Total", total, sh.getSheetName() + " · Total");
    }

    /**
     * Sums the column under header over rows 1 to the last row, skipping the header, missing rows
     * and missing cells. Numeric cells add their value; other cells are formatted to text, a comma
     * becomes a decimal point and the text is parsed, so "1,5" adds 1.5 while blank or non-numeric
     * text adds nothing. A missing sheet or column throws, and so does any difference from
     * expected above 0.01, with both values shown to two decimals.
     */
    private void checkColumnTotal(Sheet sh, String header, double expected, String label) {
        if (sh == null) throw new IllegalStateException("Control Excel: no existe la hoja requerida para " + label + ".");
        int col = findHeaderColumn(sh, header);
        if (col < 0) throw new IllegalStateException("Control Excel: no se encontró la columna '" + header + "' en " + sh.getSheetName() + ".");
        DataFormatter fmt = new DataFormatter(Locale.ROOT);
        double actual = 0.0;
        for (int r = 1; r <= sh.getLastRowNum(); r++) {
            Row row = sh.getRow(r);
            if (row == null) continue;
            Cell c = row.getCell(col);
            if (c == null) continue;
            if (c.getCellType() == CellType.NUMERIC) {
                actual += c.getNumericCellValue();
            } else {
                String v = fmt.formatCellValue(c).trim();
                if (!v.isBlank()) {
                    try { actual += Double.parseDouble(v.replace(",", ".")); } catch (Exception ignored) { }
                }
            }
        }
        if (Math.abs(actual - expected) > 0.01) {
            throw new IllegalStateException("Control Excel: " + label + " no coincide. Esperado "
                    + String.format(Locale.ROOT, "%.2f", expected) + " / Excel "
                    + String.format(Locale.ROOT, "%.2f", actual) + ".");
        }
    }

    /**
     * Returns the index of the first header cell, scanning left to right, whose trimmed text
     * equals header exactly and case-sensitively, or -1 when row 0 is missing or no cell matches.
     * "Total" and "TOTAL" are therefore different columns, and "IVA total" never matches "Total".
     */
    private int findHeaderColumn(Sheet sh, String header) {
        Row row = sh.getRow(0);
        if (row == null) return -1;
        DataFormatter fmt = new DataFormatter(Locale.ROOT);
        for (Cell c : row) {
            if (header.equals(fmt.formatCellValue(c).trim())) return c.getColumnIndex();
        }
        return -1;
    }

    /**
     * Data rows start at index 1 under the header; afterwards r is one past the last written row,
     * the value finish expects. Example: two accepted documents leave r at 3.
     */
    private void writeDocumentSheet(Workbook wb, CellStyle h, String name, List<SriEmittedDocument> docs, DocFilter filter) {
        Sheet sh = wb.createSheet(name);
        header(sh, h, DOC_HEADERS);
        int r = 1;
        for (SriEmittedDocument d : docs) {
            if (!filter.accept(d)) continue;
            row(sh, r++, documentValues(d));
        }
        finish(sh, DOC_HEADERS.length, r);
    }

    private Object[] documentValues(SriEmittedDocument d) {
        // Documents without id get blank metadata from emptyMeta and an empty tax list, so every
        // breakdown column is zero and no repository lookup is made for them.
        SriDocumentMeta m = d.id() == null ? emptyMeta() : aux.documentMeta(d.id());
        SriVatBreakdown b = SriVatBreakdown.from(d.id() == null ? List.of() : aux.taxTotals(d.id()));
        // The 104/ATS column shows "NO" only when the document has an id that the declaration
        // repository reports as not included; a document without id shows "SÍ". Breakdown columns
        // come from stored tax totals, while "IVA total" and "Total" come from the document record
        // itself.
        return new Object[]{
                d.companyRuc(), d.direction(), d.id() != null && !declarationRepo.isIncludedFor104Ats(d.id().longValue()) ? "NO" : "SÍ", d.issuerRuc(), d.issuerName(), m.commercialName(), m.xmlVersion(), d.documentType().display(),
                d.documentNumber(), m.relatedDocument(), m.relatedDate(), m.reason(), d.accessKey(), d.authorizationNumber(),
                d.authorizationStatus(), m.authorizationDate(), d.establishment(), d.issuePoint(), d.sequential(),
                d.issueDate(), m.subjectIdType(), d.recipientId(), d.recipientName(), m.paymentMethods(), m.matrixAddress(),
                m.establishmentAddress(), m.specialTaxpayer(), m.obligedAccounting(), d.subtotal(), d.discount(),
                b.base0(), b.noObjectBase(), b.exemptBase(), b.base5(), b.vat5(), b.base8(), b.vat8(), b.base12(), b.vat12(),
                b.base15(), b.vat15(), b.otherBase(), b.otherVat(), d.vat(), m.tip(), d.total(), d.currency(), d.sourceFormat(),
                d.integrityStatus(), d.xmlPath(), d.pdfPath(), d.originalFile(), d.importedAt(), d.sha256(), d.validationMessage()
        };
    }

    /**
     * Only documents with an id and a tax-document type are expanded into their stored lines; each
     * line becomes one row, and rows are numbered continuously across documents.
     */
    private void writeLines(Workbook wb, CellStyle h, List<SriEmittedDocument> docs) {
        Sheet sh = wb.createSheet("DETALLE_ITEMS");
        header(sh, h, LINE_HEADERS);
        int r = 1;
        for (SriEmittedDocument d : docs) {
            if (d.id() == null || !isCommercial(d)) continue;
            for (SriDocumentLine l : aux.documentLines(d.id())) {
                String code = l.vatPercentageCode();
                double rawRate = l.vatRate();
                double base = l.subtotal();
                double vat = l.vatAmount();
                // Lines are classified by the rate from effectiveRate, which receives the
                // percentage code, the stored rate, the base and the VAT; the stored rate itself
                // is not written. Each rate column receives the line's base or VAT only when
                // isRate accepts code and rate for that target, else 0, and the no-object and
                // exempt columns depend on the code alone. Example: if isRate accepts only target
                // 15, subtotal 100 and VAT 15 fill Base 15% and IVA 15% and the 0, 5, 8 and 12
                // columns hold 0.
                double rate = SriVatBreakdown.effectiveRate(code, rawRate, base, vat);
                row(sh, r++, new Object[]{
                        d.id(), d.documentType().display(), d.documentNumber(), d.direction(), l.lineNo(), l.mainCode(),
                        l.auxiliaryCode(), l.description(), l.quantity(), l.unitPrice(), l.discount(), l.subtotal(),
                        code, SriVatBreakdown.categoryLabel(code, rate), rate,
                        baseRate(code, rate, base, 0), baseSpecial(code, base, "NO_OBJECT"), baseSpecial(code, base, "EXEMPT"),
                        baseRate(code, rate, base, 5), vatRate(code, rate, vat, 5), baseRate(code, rate, base, 8),
                        vatRate(code, rate, vat, 8), baseRate(code, rate, base, 12), vatRate(code, rate, vat, 12),
                        baseRate(code, rate, base, 15), vatRate(code, rate, vat, 15), vat
                });
            }
        }
        finish(sh, LINE_HEADERS.length, r);
    }

    /**
     * Groups documents by the year and month of their issue date in a TreeMap, so months come out
     * in chronological order; documents with no issue date are ignored entirely.
     */
    private Map<MonthKey, TaxMonth> buildTaxMonths(List<SriEmittedDocument> docs) {
        Map<MonthKey, TaxMonth> map = new TreeMap<>();
        for (SriEmittedDocument d : docs) {
            if (d.issueDate() == null) continue;
            MonthKey key = new MonthKey(d.issueDate().getYear(), d.issueDate().getMonthValue());
            // The month entry is created before any filtering, so a month whose documents are all
            // excluded still gets a row of zeros.
            TaxMonth m = map.computeIfAbsent(key, k -> new TaxMonth());
            if (isCommercial(d)) {
                // Tax documents whose id is marked as not included for 104/ATS are dropped here,
                // and the continue also skips the retention block below for that document.
                // Documents without id stay, with a zero breakdown but their own VAT and total
                // counted.
                if (d.id() != null && !declarationRepo.isIncludedFor104Ats(d.id())) continue;
                SriVatBreakdown b = d.id() == null ? SriVatBreakdown.ZERO : SriVatBreakdown.from(aux.taxTotals(d.id()));
                double sign = sign(d);
                // isPurchase sends emitted purchase settlements and other received documents to
                // purchases and everything else to sales; sign makes credit notes subtract.
                // Example: a received credit note with VAT 6.00 lowers purchases.vat by 6.00.
                if (isPurchase(d)) m.purchases.add(d, b, sign);
                else m.sales.add(d, b, sign);
            }
            // Retention lines are split by direction and tax code, both compared as exact text:
            // code "2" received adds to VAT retained by others, code "2" emitted is bucketed by
            // percentage, and code "1" emitted adds to the income-tax base and value. Any other
            // combination, such as received code "1", is not recorded here.
            if (d.documentType() == SriDocumentType.COMPROBANTE_RETENCION && d.id() != null) {
                for (SriRetentionLine l : aux.retentionLines(d.id())) {
                    if ("RECIBIDO".equals(n(d.direction())) && "2".equals(l.taxCode())) m.vatRetentionReceived += l.retainedValue();
                    if ("EMITIDO".equals(n(d.direction())) && "2".equals(l.taxCode())) m.addVatWithheld(l.percentage(), l.retainedValue());
                    if ("EMITIDO".equals(n(d.direction())) && "1".equals(l.taxCode())) {
                        m.incomeRetentionBase += l.baseAmount();
                        m.incomeRetentionValue += l.retainedValue();
                    }
                }
            }
        }
        return map;
    }

    private void writeTaxPreparation(Workbook wb, CellStyle h, Map<MonthKey, TaxMonth> months) {
        // Order must match the value array below. "IVA VENTAS TOTAL", "TOTAL VENTAS", "IVA COMPRAS
        // TOTAL", "TOTAL COMPRAS", "TOTAL RET IVA EMIT" and "RET RENTA EMIT" are looked up
        // verbatim by validateWorkbook, and "AÑO" and "MES" get the whole-number format in finish.
        String[] heads = {
                "AÑO", "MES", "VENTAS BASE 0%", "VENTAS NO OBJETO", "VENTAS EXENTAS", "VENTAS BASE 5%", "IVA VENTAS 5%",
                "VENTAS BASE 8%", "IVA VENTAS 8%", "VENTAS BASE 12%", "IVA VENTAS 12%", "VENTAS BASE 15%", "IVA VENTAS 15%",
                "VENTAS OTRAS BASE", "IVA VENTAS OTRAS", "IVA VENTAS TOTAL", "TOTAL VENTAS",
                "COMPRAS BASE 0%", "COMPRAS NO OBJETO", "COMPRAS EXENTAS", "COMPRAS BASE 5%", "IVA COMPRAS 5%",
                "COMPRAS BASE 8%", "IVA COMPRAS 8%", "COMPRAS BASE 12%", "IVA COMPRAS 12%", "COMPRAS BASE 15%",
                "IVA COMPRAS 15%", "COMPRAS OTRAS BASE", "IVA COMPRAS OTRAS", "IVA COMPRAS TOTAL", "TOTAL COMPRAS",
                "IVA RETENIDO RECIBIDO (104-609)", "RET IVA EMIT 10% (721)", "RET IVA EMIT 20% (723)",
                "RET IVA EMIT 30% (725)", "RET IVA EMIT 50% (727)", "RET IVA EMIT 70% (729)",
                "RET IVA EMIT 100% (731)", "TOTAL RET IVA EMIT", "BASE RET RENTA EMIT", "RET RENTA EMIT",
                "DIF. IVA DOCUMENTAL", "OBSERVACIÓN"
        };
        Sheet sh = wb.createSheet("IMPUESTOS");
        header(sh, h, heads);
        int r = 1;
        for (Map.Entry<MonthKey, TaxMonth> e : months.entrySet()) {
            MonthKey k = e.getKey();
            TaxMonth m = e.getValue();
            VatTotals s = m.sales;
            VatTotals p = m.purchases;
            // DIF. IVA DOCUMENTAL is the month's sales VAT minus purchase VAT, e.g. 150.00 - 90.00
            // = 60.00; the same advisory text is repeated in the last cell of every row.
            row(sh, r++, new Object[]{
                    k.year, k.month,
                    s.base0, s.noObject, s.exempt, s.base5, s.vat5, s.base8, s.vat8, s.base12, s.vat12, s.base15, s.vat15,
                    s.otherBase, s.otherVat, s.vat, s.total,
                    p.base0, p.noObject, p.exempt, p.base5, p.vat5, p.base8, p.vat8, p.base12, p.vat12, p.base15, p.vat15,
                    p.otherBase, p.otherVat, p.vat, p.total,
                    m.vatRetentionReceived, m.vat10, m.vat20, m.vat30, m.vat50, m.vat70, m.vat100, m.vatWithheldTotal(),
                    m.incomeRetentionBase, m.incomeRetentionValue, s.vat - p.vat,
                    "Pre-borrador documental. Validar crédito tributario, activos fijos, importaciones, notas de crédito pendientes y valores prellenados por el SRI."
            });
        }
        finish(sh, heads.length, r);
    }

    /**
     * Copies report-service rows one to one in RET_HEADERS order; no values are derived here.
     */
    private void writeRetentions(Workbook wb, CellStyle h, List<SriRetentionReportRow> rows) {
        Sheet sh = wb.createSheet("RETENCIONES");
        header(sh, h, RET_HEADERS);
        int r = 1;
        for (SriRetentionReportRow x : rows) {
            row(sh, r++, new Object[]{
                    x.fileName(), x.agentId(), x.xmlVersion(), x.agentName(), x.subjectId(), x.subjectIdType(),
                    x.subjectName(), x.documentType(), x.establishment(), x.issuePoint(), x.sequential(), x.authorization(),
                    x.accessKey(), x.issueDate(), x.authorizationDate(), x.deadlineValidation(), x.fiscalPeriod(),
                    x.supportType(), x.supportEstablishment(), x.supportIssuePoint(), x.supportSequential(), x.supportDate(),
                    x.incomeCode1(), x.incomeBase1(), x.incomePct1(), x.incomeValue1(), x.incomeCode2(), x.incomeBase2(),
                    x.incomePct2(), x.incomeValue2(), x.vatBase1(), x.vat10_1(), x.vat20_1(), x.vat30_1(), x.vat50_1(), x.vat70_1(),
                    x.vat100_1(), x.vatBase2(), x.vat10_2(), x.vat20_2(), x.vat30_2(), x.vat50_2(), x.vat70_2(), x.vat100_2()
            });
        }
        finish(sh, RET_HEADERS.length, r);
    }

    /**
     * This and the following summary writers copy report-service records field by field; each
     * header array must stay in the same order as its value array because row() places values by
     * index.
     */
    private void writeRetentionMonthly(Workbook wb, CellStyle h, List<SriReportService.RetentionMonthlySummary> rows) {
        String[] heads = {"AÑO", "MES", "SENTIDO", "CANTIDAD", "BASE RENTA", "RETENIDO RENTA", "BASE IVA", "RETENIDO IVA", "TOTAL RETENIDO"};
        Sheet sh = wb.createSheet("RESUMEN_RETENCIONES");
        header(sh, h, heads);
        int r = 1;
        for (SriReportService.RetentionMonthlySummary x : rows) {
            row(sh, r++, new Object[]{x.year(), x.month(), x.direction(), x.count(), x.incomeBase(), x.incomeRetained(), x.vatBase(), x.vatRetained(), x.totalRetained()});
        }
        finish(sh, heads.length, r);
    }

    private void writeRetentionSourceSummary(Workbook wb, CellStyle h, List<SriReportService.RetentionSourceSummary> rows) {
        String[] heads = {"AÑO", "MES", "COD RET", "PORCENTAJE", "BASE", "VALOR RETENIDO"};
        Sheet sh = wb.createSheet("RESUMEN_RET_FTE");
        header(sh, h, heads);
        int r = 1;
        for (SriReportService.RetentionSourceSummary x : rows) {
            row(sh, r++, new Object[]{x.year(), x.month(), x.code(), x.percentage(), x.base(), x.retained()});
        }
        finish(sh, heads.length, r);
    }

    private void writeRetentionVatSummary(Workbook wb, CellStyle h, List<SriReportService.RetentionVatSummary> rows) {
        String[] heads = {"AÑO", "MES", "PORCENTAJE", "BASE", "VALOR RETENIDO"};
        Sheet sh = wb.createSheet("RESUMEN_RET_IVA");
        header(sh, h, heads);
        int r = 1;
        for (SriReportService.RetentionVatSummary x : rows) {
            row(sh, r++, new Object[]{x.year(), x.month(), x.percentage(), x.base(), x.retained()});
        }
        finish(sh, heads.length, r);
    }

    /**
     * "BASE IMPONIBLE" and "IVA" are the exact headers validateSummaryReports sums for this sheet,
     * over rows of both directions together.
     */
    private void writeVatRateSummary(Workbook wb, CellStyle h, List<SriReportService.VatRateSummary> rows) {
        String[] heads = {"AÑO", "MES", "SENTIDO", "CATEGORÍA IVA", "TARIFA %", "BASE IMPONIBLE", "IVA"};
        Sheet sh = wb.createSheet("RESUMEN_IVA_TARIFAS");
        header(sh, h, heads);
        int r = 1;
        for (SriReportService.VatRateSummary x : rows) {
            row(sh, r++, new Object[]{x.year(), x.month(), x.direction(), x.category(), x.rate(), x.base(), x.vat()});
        }
        finish(sh, heads.length, r);
    }

    /**
     * The headers from "BASE 0%" to "TOTAL" here and in writeCounterparties are the exact texts
     * validateSummaryReports sums, so both arrays must keep them spelled identically.
     */
    private void writeMonthly(Workbook wb, CellStyle h, List<SriReportService.DocumentMonthlySummary> rows) {
        String[] heads = {"AÑO", "MES", "SENTIDO", "TIPO", "CANTIDAD", "SUBTOTAL", "BASE 0%", "BASE NO OBJETO IVA", "BASE EXENTA IVA",
                "BASE 5%", "IVA 5%", "BASE 8%", "IVA 8%", "BASE 12%", "IVA 12%", "BASE 15%", "IVA 15%", "IVA TOTAL", "TOTAL"};
        Sheet sh = wb.createSheet("RESUMEN_MENSUAL");
        header(sh, h, heads);
        int r = 1;
        for (SriReportService.DocumentMonthlySummary x : rows) {
            row(sh, r++, new Object[]{x.year(), x.month(), x.direction(), x.type(), x.count(), x.subtotal(), x.base0(), x.noObjectBase(),
                    x.exemptBase(), x.base5(), x.vat5(), x.base8(), x.vat8(), x.base12(), x.vat12(), x.base15(), x.vat15(), x.vat(), x.total()});
        }
        finish(sh, heads.length, r);
    }

    /**
     * One row per counterparty; "CLIENTE / PROVEEDOR" contains "CLIENTE", which finish widens to
     * at least 30 characters.
     */
    private void writeCounterparties(Workbook wb, CellStyle h, List<SriReportService.CounterpartySummary> rows) {
        String[] heads = {"SENTIDO", "RUC/CI TERCERO", "CLIENTE / PROVEEDOR", "CANTIDAD", "SUBTOTAL", "BASE 0%", "BASE NO OBJETO IVA",
                "BASE EXENTA IVA", "BASE 5%", "IVA 5%", "BASE 8%", "IVA 8%", "BASE 12%", "IVA 12%", "BASE 15%", "IVA 15%", "IVA TOTAL", "TOTAL"};
        Sheet sh = wb.createSheet("RESUMEN_TERCEROS");
        header(sh, h, heads);
        int r = 1;
        for (SriReportService.CounterpartySummary x : rows) {
            row(sh, r++, new Object[]{x.direction(), x.id(), x.name(), x.count(), x.subtotal(), x.base0(), x.noObjectBase(), x.exemptBase(),
                    x.base5(), x.vat5(), x.base8(), x.vat8(), x.base12(), x.vat12(), x.base15(), x.vat15(), x.vat(), x.total()});
        }
        finish(sh, heads.length, r);
    }

    /**
     * Moves each existing sheet to the next free position in the listed order; absent names are
     * skipped, so positions stay contiguous. The emitted-documents sheet, or the received one when
     * the first is absent, becomes both the active and the selected tab, so the file opens on it.
     */
    private void orderSheets(Workbook wb) {
        String[] order = {"DOC EMITIDOS", "DOC RECIBIDOS", "DETALLE_ITEMS", "IMPUESTOS", "RETENCIONES",
                "RESUMEN_RETENCIONES", "RESUMEN_RET_FTE", "RESUMEN_RET_IVA", "RESUMEN_IVA_TARIFAS", "RESUMEN_MENSUAL",
                "RESUMEN_TERCEROS"};
        int pos = 0;
        for (String name : order) if (wb.getSheet(name) != null) wb.setSheetOrder(name, pos++);
        int first = wb.getSheetIndex("DOC EMITIDOS");
        if (first < 0) first = wb.getSheetIndex("DOC RECIBIDOS");
        if (first >= 0) { wb.setActiveSheet(first); wb.setSelectedTab(first); }
    }

    private void fill104Form(Sheet sh, MonthKey k, TaxMonth m, int beforeColumn) {
        VatTotals s = m.sales; VatTotals p = m.purchases;
        double salesGeneralBase = s.base12 + s.base15 + s.otherBase;
        double salesGeneralVat = s.vat12 + s.vat15 + s.otherVat;
        double purchaseGeneralBase = p.base12 + p.base15 + p.otherBase;
        double purchaseGeneralVat = p.vat12 + p.vat15 + p.otherVat;

        setFormValue(sh, "411", salesGeneralBase, "Venta neta documental tarifa general · " + period(k), beforeColumn);
        setFormValue(sh, "421", salesGeneralVat, "IVA documental tarifa general · " + period(k), beforeColumn);
        setFormValue(sh, "420", s.base8, "Venta neta documental tarifa variable 8% · " + period(k), beforeColumn);
        setFormValue(sh, "430", s.vat8, "IVA documental tarifa variable 8% · " + period(k), beforeColumn);
        setFormValue(sh, "435", s.base5, "Venta neta documental tarifa 5% · " + period(k), beforeColumn);
        setFormValue(sh, "445", s.vat5, "IVA documental tarifa 5% · " + period(k), beforeColumn);
        setFormValue(sh, "413", s.base0, "Venta neta documental tarifa 0% · validar derecho a crédito tributario · " + period(k), beforeColumn);
        setFormValue(sh, "431", s.noObject + s.exempt, "Transferencias no objeto/exentas documentales · " + period(k), beforeColumn);
        setFormValue(sh, "419", salesGeneralBase + s.base8 + s.base5 + s.base0, "Total bases de ventas documentales gravadas/0% · " + period(k), beforeColumn);
        setFormValue(sh, "429", s.vat, "IVA total ventas documental · " + period(k), beforeColumn);

        setFormValue(sh, "510", purchaseGeneralBase, "Compras netas tarifa general · validar derecho a crédito tributario · " + period(k), beforeColumn);
        setFormValue(sh, "520", purchaseGeneralVat, "IVA compras tarifa general · validar derecho a crédito tributario · " + period(k), beforeColumn);
        setFormValue(sh, "533", p.base8, "Compras netas tarifa variable 8% · validar derecho a crédito · " + period(k), beforeColumn);
        setFormValue(sh, "534", p.vat8, "IVA compras tarifa variable 8% · validar derecho a crédito · " + period(k), beforeColumn);
        setFormValue(sh, "550", p.base5, "Compras netas tarifa 5% · validar derecho a crédito · " + period(k), beforeColumn);
        setFormValue(sh, "560", p.vat5, "IVA compras tarifa 5% · validar derecho a crédito · " + period(k), beforeColumn);
        setFormValue(sh, "517", p.base0, "Compras tarifa 0% documentales · " + period(k), beforeColumn);
        setFormValue(sh, "531", p.noObject, "Compras no objeto de IVA documentales · " + period(k), beforeColumn);
        setFormValue(sh, "532", p.exempt, "Compras exentas de IVA documentales · " + period(k), beforeColumn);
        setFormValue(sh, "519", purchaseGeneralBase + p.base8 + p.base5 + p.base0, "Total bases de adquisiciones documentales · " + period(k), beforeColumn);
        setFormValue(sh, "529", p.vat, "IVA total compras documental · no equivale automáticamente a crédito tributario · " + period(k), beforeColumn);

        setFormValue(sh, "606", m.vatRetentionReceived, "IVA retenido recibido · solo comprobantes RECIBIDOS · " + period(k), beforeColumn);
        setFormValue(sh, "721", m.vat10, "IVA retenido 10% EMITIDO · " + period(k), beforeColumn);
        setFormValue(sh, "723", m.vat20, "IVA retenido 20% EMITIDO · " + period(k), beforeColumn);
        setFormValue(sh, "725", m.vat30, "IVA retenido 30% EMITIDO · " + period(k), beforeColumn);
        setFormValue(sh, "727", m.vat50, "IVA retenido 50% EMITIDO · " + period(k), beforeColumn);
        setFormValue(sh, "729", m.vat70, "IVA retenido 70% EMITIDO · " + period(k), beforeColumn);
        setFormValue(sh, "731", m.vat100, "IVA retenido 100% EMITIDO · " + period(k), beforeColumn);
        setFormValue(sh, "799", m.vatWithheldTotal(), "Total IVA retenido EMITIDO · " + period(k), beforeColumn);
    }

    private void fill103Form(Sheet sh, Map<RetKey, double[]> map, int beforeColumn) {
        RetKey latest = map.keySet().stream()
                .max(Comparator.comparingInt((RetKey x) -> x.year).thenComparingInt(x -> x.month))
                .orElse(null);
        if (latest == null) return;
        Map<String, double[]> byCode = new TreeMap<>();
        for (Map.Entry<RetKey, double[]> e : map.entrySet()) {
            RetKey k = e.getKey();
            if (k.year != latest.year || k.month != latest.month) continue;
            double[] a = byCode.computeIfAbsent(k.code, x -> new double[2]);
            a[0] += e.getValue()[0];
            a[1] += e.getValue()[1];
        }
        for (Map.Entry<String, double[]> e : byCode.entrySet()) {
            String baseCode = e.getKey() == null ? "" : e.getKey().trim();
            if (baseCode.isBlank()) continue;
            setFormValue(sh, baseCode, e.getValue()[0], "Base imponible documental de retenciones IR EMITIDAS · " + period(latest.year, latest.month), beforeColumn);
            String retainedCode = findPaired103Code(sh, baseCode, beforeColumn);
            if (retainedCode != null) setFormValue(sh, retainedCode, e.getValue()[1], "Valor retenido documental IR EMITIDO · " + period(latest.year, latest.month), beforeColumn);
        }
    }

    private boolean setFormValue(Sheet sh, String code, double value, String commentText, int beforeColumn) {
        if (code == null || code.isBlank() || Math.abs(value) < 0.0000001) return false;
        DataFormatter fmt = new DataFormatter(Locale.ROOT);
        for (Row row : sh) {
            for (Cell codeCell : row) {
                if (codeCell.getColumnIndex() >= beforeColumn) continue;
                String v = fmt.formatCellValue(codeCell).trim();
                if (!code.equals(v)) continue;
                int targetCol = codeCell.getColumnIndex() - 1;
                if (targetCol < 0) return false;
                Cell target = getCell(sh, row.getRowNum(), targetCol);
                target.setCellValue(value);
                // Se conserva el estilo de la celda, se fuerza formato numérico y se agrega un comentario.
                CellStyle style = target.getCellStyle();
                if (style != null) {
                    CellStyle copy = sh.getWorkbook().createCellStyle();
                    copy.cloneStyleFrom(style);
                    copy.setDataFormat(sh.getWorkbook().createDataFormat().getFormat("#,##0.00;[Red](#,##0.00);-"));
                    target.setCellStyle(copy);
                }
                if (commentText != null && !commentText.isBlank()) {
                    CreationHelper helper = sh.getWorkbook().getCreationHelper();
                    Drawing<?> drawing = sh.createDrawingPatriarch();
                    ClientAnchor anchor = helper.createClientAnchor();
                    anchor.setCol1(targetCol); anchor.setCol2(Math.min(targetCol + 4, 16383));
                    anchor.setRow1(row.getRowNum()); anchor.setRow2(row.getRowNum() + 3);
                    Comment comment = drawing.createCellComment(anchor);
                    comment.setString(helper.createRichTextString("CONTOSO FISCAL: " + commentText));
                    comment.setAuthor("CONTOSO");
                    target.setCellComment(comment);
                }
                return true;
            }
        }
        return false;
    }

    private String findPaired103Code(Sheet sh, String baseCode, int beforeColumn) {
        DataFormatter fmt = new DataFormatter(Locale.ROOT);
        for (Row row : sh) {
            int baseCol = -1;
            for (Cell cell : row) {
                if (cell.getColumnIndex() >= beforeColumn) continue;
                if (baseCode.equals(fmt.formatCellValue(cell).trim())) { baseCol = cell.getColumnIndex(); break; }
            }
            if (baseCol < 0) continue;
            String best = null;
            for (Cell cell : row) {
                if (cell.getColumnIndex() <= baseCol || cell.getColumnIndex() >= beforeColumn) continue;
                String v = fmt.formatCellValue(cell).trim();
                if (v.matches("\\d{3,5}") && v.startsWith(baseCode) && !v.equals(baseCode)) { best = v; break; }
            }
            if (best != null) return best;
        }
        if (findFormCode(sh, baseCode + "0", beforeColumn)) return baseCode + "0";
        if (findFormCode(sh, baseCode + "1", beforeColumn)) return baseCode + "1";
        return null;
    }

    private boolean findFormCode(Sheet sh, String code, int beforeColumn) {
        DataFormatter fmt = new DataFormatter(Locale.ROOT);
        for (Row row : sh) for (Cell c : row) if (c.getColumnIndex() < beforeColumn && code.equals(fmt.formatCellValue(c).trim())) return true;
        return false;
    }

    private Cell getCell(Sheet sh, int rowIndex, int columnIndex) {
        Row row = sh.getRow(rowIndex);
        if (row == null) row = sh.createRow(rowIndex);
        Cell cell = row.getCell(columnIndex);
        return cell == null ? row.createCell(columnIndex) : cell;
    }

    private String period(MonthKey k) { return period(k.year, k.month); }
    private String period(int year, int month) { return String.format(Locale.ROOT, "%04d-%02d", year, month); }

    /**
     * A null document or a null type is never treated as a tax document.
     */
    private static boolean isCommercial(SriEmittedDocument d) {
        return d != null && d.documentType() != null && d.documentType().isTaxDocument();
    }

    /**
     * Direction is compared case-insensitively here, unlike the exact comparisons elsewhere. A
     * purchase settlement counts as a purchase when emitted; any other type counts as one when
     * received.
     */
    private static boolean isPurchase(SriEmittedDocument d) {
        if (d == null || d.documentType() == null) return false;
        String dir = n(d.direction()).toUpperCase(Locale.ROOT);
        if (d.documentType() == SriDocumentType.LIQUIDACION_COMPRA) return "EMITIDO".equals(dir);
        return "RECIBIDO".equals(dir);
    }

    /**
     * Only credit notes get -1; every other type, including a null type, gets +1.
     */
    private static double sign(SriEmittedDocument d) {
        return d.documentType() == SriDocumentType.NOTA_CREDITO ? -1.0 : 1.0;
    }

    /**
     * Predicate passed as a lambda to writeDocumentSheet and validateDocumentSheet.
     */
    private interface DocFilter { boolean accept(SriEmittedDocument d); }

    /**
     * Per-month accumulator for one side of trade. Rate fields hold signed sums of stored
     * breakdown amounts, while vat and total hold signed sums of the documents' own amounts, so
     * vat need not equal the sum of the rate VAT fields.
     */
    private static final class VatTotals {
        double base0, noObject, exempt, base5, vat5, base8, vat8, base12, vat12, base15, vat15, otherBase, otherVat, vat, total;
        void add(SriEmittedDocument d, SriVatBreakdown b, double sign) {
            base0 += sign * b.base0(); noObject += sign * b.noObjectBase(); exempt += sign * b.exemptBase(); base5 += sign * b.base5();
            vat5 += sign * b.vat5(); base8 += sign * b.base8(); vat8 += sign * b.vat8(); base12 += sign * b.base12();
            vat12 += sign * b.vat12(); base15 += sign * b.base15(); vat15 += sign * b.vat15(); otherBase += sign * b.otherBase();
            otherVat += sign * b.otherVat(); vat += sign * nz(d.vat()); total += sign * nz(d.total());
        }
    }

    /**
     * One month of IMPUESTOS data: sales and purchase totals plus the retention sums that
     * buildTaxMonths fills from retention lines.
     */
    private static final class TaxMonth {
        final VatTotals sales = new VatTotals();
        final VatTotals purchases = new VatTotals();
        double vatRetentionReceived, vat10, vat20, vat30, vat50, vat70, vat100, incomeRetentionBase, incomeRetentionValue;
        /**
         * Adds value to the bucket whose percentage lies within 0.001 of pct; a percentage outside
         * 10, 20, 30, 50, 70 and 100, such as 25, lands in no bucket and is therefore absent from
         * vatWithheldTotal as well.
         */
        void addVatWithheld(double pct, double value) {
            if (close(pct, 10)) vat10 += value; else if (close(pct, 20)) vat20 += value;
            else if (close(pct, 30)) vat30 += value; else if (close(pct, 50)) vat50 += value;
            else if (close(pct, 70)) vat70 += value; else if (close(pct, 100)) vat100 += value;
        }
        double vatWithheldTotal() { return vat10 + vat20 + vat30 + vat50 + vat70 + vat100; }
    }

    /**
     * TreeMap key ordered by year, then month; equals and hashCode agree with that order, so
     * documents from the same month share one entry.
     */
    private static final class MonthKey implements Comparable<MonthKey> {
        final int year; final int month;
        MonthKey(int y, int m) { year = y; month = m; }
        public int compareTo(MonthKey o) { int c = Integer.compare(year, o.year); return c != 0 ? c : Integer.compare(month, o.month); }
        public boolean equals(Object o) { return o instanceof MonthKey k && year == k.year && month == k.month; }
        public int hashCode() { return Objects.hash(year, month); }
    }

    private static final class RetKey implements Comparable<RetKey> {
        final int year, month; final String code; final double pct;
        RetKey(int y, int m, String c, double p) { year = y; month = m; code = c; pct = p; }
        public int compareTo(RetKey o) {
            int c = Integer.compare(year, o.year); if (c != 0) return c;
            c = Integer.compare(month, o.month); if (c != 0) return c;
            c = code.compareTo(o.code); return c != 0 ? c : Double.compare(pct, o.pct);
        }
    }

    /**
     * Tolerance comparison for retention percentages, used by addVatWithheld.
     */
    private static boolean close(double a, double b) { return Math.abs(a - b) < 0.001; }

    /**
     * Each returns the line's full base or VAT when isRate accepts code and rate for target, else
     * 0; writeLines calls them once per rate column.
     */
    private double baseRate(String code, double rate, double base, double target) { return SriVatBreakdown.isRate(code, rate, target) ? base : 0; }
    private double vatRate(String code, double rate, double vat, double target) { return SriVatBreakdown.isRate(code, rate, target) ? vat : 0; }
    /**
     * Any kind other than "NO_OBJECT" is handled as the exempt check.
     */
    private double baseSpecial(String code, double base, String kind) {
        return "NO_OBJECT".equals(kind) ? (SriVatBreakdown.isNoObject(code) ? base : 0) : (SriVatBreakdown.isExempt(code) ? base : 0);
    }

    /**
     * Metadata with blank text and zero numbers, used for documents without id so their metadata
     * columns print as empty strings.
     */
    private SriDocumentMeta emptyMeta() { return new SriDocumentMeta(0L, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", 0.0); }

    /**
     * Bold white text on a solid dark blue fill, wrapped and vertically centered.
     */
    private CellStyle headerStyle(Workbook wb) {
        CellStyle s = wb.createCellStyle();
        Font f = wb.createFont(); f.setBold(true); f.setColor(IndexedColors.WHITE.getIndex());
        s.setFont(f); s.setFillForegroundColor(IndexedColors.DARK_BLUE.getIndex()); s.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        s.setWrapText(true); s.setVerticalAlignment(VerticalAlignment.CENTER); return s;
    }

    /**
     * Headers always go in row 0: findHeaderColumn reads that row, and checkColumnTotal and finish
     * start their data at row 1.
     */
    private void header(Sheet sh, CellStyle style, String[] heads) {
        Row r = sh.createRow(0); r.setHeightInPoints(32);
        for (int i = 0; i < heads.length; i++) { Cell c = r.createCell(i); c.setCellValue(heads[i]); c.setCellStyle(style); }
    }

    /**
     * Numbers become numeric cells holding double values, so they can be summed and formatted; any
     * other value becomes its String.valueOf text and null becomes an empty string. Text cells
     * receive no number format in finish and count in checkColumnTotal only if their text parses.
     */
    private void row(Sheet sh, int r, Object[] vals) {
        Row row = sh.createRow(r);
        for (int i = 0; i < vals.length; i++) {
            Cell c = row.createCell(i); Object v = vals[i];
            if (v instanceof Number n) c.setCellValue(n.doubleValue());
            else c.setCellValue(v == null ? "" : String.valueOf(v));
        }
    }

    /**
     * rows is one past the last data row. Freezes the header row, adds an autofilter from row 0 to
     * rows - 1 only when at least one data row exists, and sizes each column from its header:
     * length plus 2, clamped to 12..50, e.g. "Total" gives 12 and "Fecha doc. relacionado" gives
     * 24. Headers containing one of the listed words get at least 30. Widths are set in 1/256ths
     * of a character, hence the multiplication by 256.
     */
    private void finish(Sheet sh, int cols, int rows) {
        sh.createFreezePane(0, 1);
        if (rows > 1) sh.setAutoFilter(new CellRangeAddress(0, rows - 1, 0, cols - 1));
        for (int i = 0; i < cols; i++) {
            String head = sh.getRow(0).getCell(i).getStringCellValue();
            int width = Math.min(50, Math.max(12, head.length() + 2));
            if (head.contains("Razón") || head.contains("CLIENTE") || head.contains("Descripción") || head.contains("Ruta") || head.contains("OBSERV") || head.contains("VALIDACIÓN")) width = Math.min(50, Math.max(width, 30));
            sh.setColumnWidth(i, width * 256);
        }
        DataFormat df = sh.getWorkbook().createDataFormat();
        // Two numeric styles are created per sheet. Year, month, count, line and id columns get a
        // whole-number format and every other numeric cell in the data rows gets the amount format.
        CellStyle num = sh.getWorkbook().createCellStyle(); num.setDataFormat(df.getFormat("#,##0.00;[Red](#,##0.00);-"));
        CellStyle whole = sh.getWorkbook().createCellStyle(); whole.setDataFormat(df.getFormat("0"));
        // Only numeric cells are restyled, replacing whatever style they had; text cells keep the
        // default style.
        for (int r = 1; r < rows; r++) {
            Row row = sh.getRow(r); if (row == null) continue;
            for (int c = 0; c < cols; c++) { Cell cell = row.getCell(c); if (cell != null && cell.getCellType() == CellType.NUMERIC) cell.setCellStyle(isWholeColumn(sh.getRow(0).getCell(c).getStringCellValue()) ? whole : num); }
        }
    }

    /**
     * Exact, case-sensitive header texts whose numbers are identifiers or counts: "Línea" and "ID
     * documento" cover the item sheet, while "AÑO", "MES" and "CANTIDAD" cover the upper-case
     * sheets.
     */
    private static boolean isWholeColumn(String head) {
        return "AÑO".equals(head) || "MES".equals(head) || "CANTIDAD".equals(head) || "Línea".equals(head) || "ID documento".equals(head);
    }

    /**
     * n turns a null string into an empty one so direction comparisons do not throw; nz treats a
     * null amount as zero in every sum.
     */
    private static String n(String s) { return s == null ? "" : s; }
    private static double nz(Double d) { return d == null ? 0.0 : d; }
}
