/*
 * Builds an Excel workbook from a list of tax documents and writes it to a file, but only after
 * reading the written sheets back and checking them against totals recomputed from the same data.
 * export drives everything. It writes the document, item, monthly-tax and report-service summary
 * sheets, then sums their numeric columns and throws IllegalStateException when a sum differs by
 * more than a cent or two. Only after every check passes does it reorder the tabs and open the
 * output file. Per-document VAT splits and lines come from the aux repository, and 104/ATS
 * inclusion comes from the declaration repository.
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

public final class SriExcelExporter {
    /**
     * Each exporter owns its own repository and report-service instances. One export asks them
     * about the same document id several times: for the document row, the item lines, the monthly
     * totals and both verification passes.
     */
    private final SriAuxRepository auxRepository = new SriAuxRepository();
    private final SriReportService reportService = new SriReportService();
    private final SriDeclarationRepository declarationRepository = new SriDeclarationRepository();

    /**
     * Titles of both document sheets. documentRow must return its values in exactly this order.
     * verifyDocumentSheet finds "Base 0%", "IVA total", "Total" and the rate columns by exact,
     * case-sensitive text, so renaming one of those titles makes the export throw.
     */
    private static final String[] documentHeaders = {"Empresa / RUC", "Sentido", "Considerar 104 / ATS", "RUC emisor", "Razón social emisor", "Nombre comercial", "Versión XML", "Tipo", "Documento", "Documento relacionado", "Fecha doc. relacionado", "Motivo", "Clave de acceso", "Nº autorización", "Estado autorización", "Fecha autorización", "Establecimiento", "Punto emisión", "Secuencial", "Fecha emisión", "Tipo ID receptor", "Identificación receptor", "Razón social receptor", "Forma de pago", "Dir. matriz", "Dir. establecimiento", "Contribuyente especial", "Obligado contabilidad", "Subtotal", "Descuento", "Base 0%", "Base no objeto IVA", "Base exenta IVA", "Base 5%", "IVA 5%", "Base 8%", "IVA 8%", "Base 12%", "IVA 12%", "Base 15%", "IVA 15%", "Base otras tarifas IVA", "IVA otras tarifas", "IVA total", "Propina", "Total", "Moneda", "Formato fuente", "Integridad", "Ruta XML", "Ruta PDF", "Archivo original", "Fecha importación", "SHA-256", "Validación"};

    /**
     * Titles of DETALLE_ITEMS. The value array built in writeItemSheet has to line up with them
     * index by index.
     */
    private static final String[] lineHeaders = {"ID documento", "Tipo", "Documento", "Sentido", "Línea", "Código principal", "Código auxiliar", "Descripción", "Cantidad", "Precio unitario", "Descuento", "Subtotal sin impuesto", "Cód. porcentaje IVA", "Categoría IVA", "% IVA", "Base 0%", "Base no objeto IVA", "Base exenta IVA", "Base 5%", "IVA 5%", "Base 8%", "IVA 8%", "Base 12%", "IVA 12%", "Base 15%", "IVA 15%", "IVA total"};

    /**
     * Titles of RETENCIONES, matched by position to the fields that writeRetentionSheet copies
     * from each SriRetentionReportRow.
     */
    private static final String[] retentionHeaders = {"Nombre de Archivo Cargado", "No. Id Age. Ret.", "Version XML", "Raz. Social Ag. Retención", "No. Id. Suj. Ret", "Tipo Id Suj. Ret.", "Raz. Social Sujeto Retenido", "Tipo Comprobante", "Establecimiento", "Punto Emisión", "Secuencial", "Autorización", "Clave de Acceso", "Fecha Emisión", "Fecha Autorización", "Validacion Plazo emision", "Periodo Fiscal", "Tipo Comp. Sustento", "Estableci. Sustento", "Punto Emi. Sustento", "Secuencial Sustento", "Fecha Emi. Sustento", "Cód. Ret. 1", "Base Ret. 1", "% Ret. 1", "$ Retenido 1", "Cód. Ret. 2", "Base Ret. 2", "% Ret. 2", "$ Retenido 2", "Base IVA 1", "R.IVA1 10%", "R.IVA1 20%", "R.IVA1 30%", "R.IVA1 50%", "R.IVA1 70%", "R.IVA1 100%", "Base IVA 2", "R.IVA2 10%", "R.IVA2 20%", "R.IVA2 30%", "R.IVA2 50%", "R.IVA2 70%", "R.IVA2 100%"};

    /**
     * The order of steps matters. Every sheet must exist before fillDocumentAndTaxSheets reads
     * them back. taxMonths is computed once, so IMPUESTOS and its check share the same figures. A
     * failed check throws before Files.newOutputStream runs, so nothing is written to path in that
     * case. The workbook is closed by try-with-resources either way.
     */
    public void export(Path path, List<SriEmittedDocument> documents) throws Exception {
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            CellStyle style = this.createHeaderStyle(workbook);

            // A document sheet keeps only documents whose type reports isTaxDocument and whose
            // direction is exactly "EMITIDO" or "RECIBIDO". A null direction becomes "" and lands
            // on neither sheet. The same two predicates are repeated in fillDocumentAndTaxSheets
            // and must stay identical, or the row-count check fails.
            this.writeDocumentSheet(workbook, style, "DOC EMITIDOS", documents, document -> SriExcelExporter.isTaxDocument(document) && "EMITIDO".equals(SriExcelExporter.nullToEmpty(document.direction())));
            this.writeDocumentSheet(workbook, style, "DOC RECIBIDOS", documents, document -> SriExcelExporter.isTaxDocument(document) && "RECIBIDO".equals(SriExcelExporter.nullToEmpty(document.direction())));
            this.writeItemSheet(workbook, style, documents);

            // A TreeMap keyed by year and month, so IMPUESTOS rows come out in chronological
            // order. Documents without an issue date are absent from it.
            Map<MonthKey, TaxMonth> taxMonths = this.buildMonthlyTotals(documents);
            this.writeTaxSheet(workbook, style, taxMonths);
            // The report service computes these summaries on its own. Three of their sheets are
            // later compared with totals computed in this class, so both sides must treat the
            // documents the same way.
            this.writeRetentionSheet(workbook, style, this.reportService.retentionRows(documents));
            this.writeRetentionMonthlySheet(workbook, style, this.reportService.retentionMonthly(documents));
            this.writeRetentionSourceSheet(workbook, style, this.reportService.sourceSummary(documents));
            this.writeRetentionVatSheet(workbook, style, this.reportService.vatSummary(documents));
            this.writeVatRateSheet(workbook, style, this.reportService.vatRateSummary(documents));
            this.writeDocumentMonthlySheet(workbook, style, this.reportService.documentMonthly(documents));
            this.writeCounterpartySheet(workbook, style, this.reportService.counterpartySummary(documents));
            // Must run after all sheets exist, because it locates sheets and columns by name and
            // sums what was actually written.
            this.fillDocumentAndTaxSheets(workbook, documents, taxMonths);
            // Until this call, sheets sit in creation order. Reordering happens only after
            // verification has passed.
            this.orderSheets(workbook);

            try (OutputStream outputStream = Files.newOutputStream(path)) {
                workbook.write(outputStream);
            }
        }
    }

    /**
     * Despite its name, this method only reads. It checks both document sheets, compares six
     * IMPUESTOS column sums with totals taken from taxMonths, and then hands over to
     * fillVatSummarySheets. Any mismatch throws IllegalStateException with a Spanish message
     * naming the sheet and column.
     */
    private void fillDocumentAndTaxSheets(Workbook workbook, List<SriEmittedDocument> documents, Map<MonthKey, TaxMonth> taxMonths) {
        this.verifyDocumentSheet(workbook.getSheet("DOC EMITIDOS"), documents, d -> SriExcelExporter.isTaxDocument(d) && "EMITIDO".equals(SriExcelExporter.nullToEmpty(d.direction())));
        this.verifyDocumentSheet(workbook.getSheet("DOC RECIBIDOS"), documents, d -> SriExcelExporter.isTaxDocument(d) && "RECIBIDO".equals(SriExcelExporter.nullToEmpty(d.direction())));

        // getSheet returns null for a missing sheet, and verifySheetTotal turns that null into an
        // exception that names the label.
        Sheet taxes = workbook.getSheet("IMPUESTOS");
        double salesVat = 0.0;
        double salesTotal = 0.0;
        double purchaseVat = 0.0;
        double purchaseTotal = 0.0;
        double incomeRetained = 0.0;
        double vatRetained = 0.0;
        // These sums come from the same TaxMonth objects that writeTaxSheet wrote. The check
        // therefore catches a value written to the wrong row or column, not an error inside
        // buildMonthlyTotals. Example: months with sales VAT 15.00 and 30.00 give 45.00, and the
        // "IVA VENTAS TOTAL" column must sum to within 0.01 of that.
        for (TaxMonth month : taxMonths.values()) {
            salesVat += month.vatSales.vatTotal;
            salesTotal += month.vatSales.total;
            purchaseVat += month.vatPurchases.vatTotal;
            purchaseTotal += month.vatPurchases.total;
            incomeRetained += month.incomeRetained;
            vatRetained += month.totalVatRetained();
        }
        this.verifySheetTotal(taxes, "IVA VENTAS TOTAL", salesVat, "IMPUESTOS · IVA ventas");
        this.verifySheetTotal(taxes, "TOTAL VENTAS", salesTotal, "IMPUESTOS · total ventas");
        this.verifySheetTotal(taxes, "IVA COMPRAS TOTAL", purchaseVat, "IMPUESTOS · IVA compras");
        this.verifySheetTotal(taxes, "TOTAL COMPRAS", purchaseTotal, "IMPUESTOS · total compras");
        // vatRetained holds only the six percentage buckets, just as the "TOTAL RET IVA EMIT"
        // column does, since writeTaxSheet fills it from the same totalVatRetained.
        this.verifySheetTotal(taxes, "TOTAL RET IVA EMIT", vatRetained, "IMPUESTOS · retenciones IVA emitidas");
        this.verifySheetTotal(taxes, "RET RENTA EMIT", incomeRetained, "IMPUESTOS · retenciones renta emitidas");

        this.fillVatSummarySheets(workbook, documents);
    }

    /**
     * Recomputes signed per-rate totals over every tax document in both directions, with credit
     * notes negated. RESUMEN_MENSUAL, RESUMEN_TERCEROS and RESUMEN_IVA_TARIFAS must match them.
     * Unlike IMPUESTOS, documents excluded from 104/ATS are counted here. The check can pass only
     * if the report service sums the same set of documents with the same sign.
     */
    private void fillVatSummarySheets(Workbook workbook, List<SriEmittedDocument> documents) {
        double base0 = 0.0;
        double noObject = 0.0;
        double exempt = 0.0;
        double base5 = 0.0;
        double vat5 = 0.0;
        double base8 = 0.0;
        double vat8 = 0.0;
        double base12 = 0.0;
        double vat12 = 0.0;
        double base15 = 0.0;
        double vat15 = 0.0;
        double otherBase = 0.0;
        double otherVat = 0.0;
        double vatTotal = 0.0;
        double total = 0.0;

        for (SriEmittedDocument document : documents) {
            if (!SriExcelExporter.isTaxDocument(document)) {
                continue;
            }
            // Example: an invoice with a 15% base of 100 and a credit note with a 15% base of 40
            // leave base15 at 100 − 40 = 60.
            double sign = SriExcelExporter.signOf(document);
            // A document without an id adds zero to every rate bucket, but its own vat and total
            // fields are still added below.
            SriVatBreakdown breakdown = document.id() == null ? SriVatBreakdown.ZERO : SriVatBreakdown.from(this.auxRepository.taxTotals(document.id()));
            base0 += sign * breakdown.base0();
            noObject += sign * breakdown.noObjectBase();
            exempt += sign * breakdown.exemptBase();
            base5 += sign * breakdown.base5();
            vat5 += sign * breakdown.vat5();
            base8 += sign * breakdown.base8();
            vat8 += sign * breakdown.vat8();
            base12 += sign * breakdown.base12();
            vat12 += sign * breakdown.vat12();
            base15 += sign * breakdown.base15();
            vat15 += sign * breakdown.vat15();
            otherBase += sign * breakdown.otherBase();
            otherVat += sign * breakdown.otherVat();
            vatTotal += sign * SriExcelExporter.unboxOrZero(document.vat());
            total += sign * SriExcelExporter.unboxOrZero(document.total());
        }

        // Both sheets must reach the same totals in every listed column. Other-rate base and VAT
        // are not checked on them, since neither sheet has such a column. Headers are upper case
        // here because findColumnIndex matches text exactly.
        for (String sheetName : new String[]{"RESUMEN_MENSUAL", "RESUMEN_TERCEROS"}) {
            Sheet sheet = workbook.getSheet(sheetName);
            this.verifySheetTotal(sheet, "BASE 0%", base0, sheetName + " · Base 0%");
            this.verifySheetTotal(sheet, "BASE NO OBJETO IVA", noObject, sheetName + " · No objeto");
            this.verifySheetTotal(sheet, "BASE EXENTA IVA", exempt, sheetName + " · Exenta");
            this.verifySheetTotal(sheet, "BASE 5%", base5, sheetName + " · Base 5%");
            this.verifySheetTotal(sheet, "IVA 5%", vat5, sheetName + " · IVA 5%");
            this.verifySheetTotal(sheet, "BASE 8%", base8, sheetName + " · Base 8%");
            this.verifySheetTotal(sheet, "IVA 8%", vat8, sheetName + " · IVA 8%");
            this.verifySheetTotal(sheet, "BASE 12%", base12, sheetName + " · Base 12%");
            this.verifySheetTotal(sheet, "IVA 12%", vat12, sheetName + " · IVA 12%");
            this.verifySheetTotal(sheet, "BASE 15%", base15, sheetName + " · Base 15%");
            this.verifySheetTotal(sheet, "IVA 15%", vat15, sheetName + " · IVA 15%");
            this.verifySheetTotal(sheet, "IVA TOTAL", vatTotal, sheetName + " · IVA total");
            this.verifySheetTotal(sheet, "TOTAL", total, sheetName + " · Total");
        }

        Sheet rateSheet = workbook.getSheet("RESUMEN_IVA_TARIFAS");
        // BASE IMPONIBLE on the rate sheet must cover every base category, including 0%,
        // no-object, exempt and other rates. The IVA column covers only the taxed rates. Example:
        // base0 50, base15 100 and vat15 15 give rateBase 150 and rateVat 15.
        double rateBase = base0 + noObject + exempt + base5 + base8 + base12 + base15 + otherBase;
        double rateVat = vat5 + vat8 + vat12 + vat15 + otherVat;
        this.verifySheetTotal(rateSheet, "BASE IMPONIBLE", rateBase, "RESUMEN_IVA_TARIFAS · Base imponible");
        this.verifySheetTotal(rateSheet, "IVA", rateVat, "RESUMEN_IVA_TARIFAS · IVA");
    }

    /**
     * Checks one document sheet in three ways. The number of data rows must equal the number of
     * documents the filter accepts. Each document with an id must have a split VAT within 0.02 of
     * its own VAT. Each rate column, "IVA total" and "Total" must sum to unsigned totals, because
     * documentRow writes raw values without the credit-note sign.
     */
    private void verifyDocumentSheet(Sheet sheet, List<SriEmittedDocument> documents, DocFilter filter) {
        if (sheet == null) {
            throw new IllegalStateException("Control Excel: falta una hoja de documentos.");
        }
        List<SriEmittedDocument> selected = documents.stream().filter(filter::accept).toList();
        // getLastRowNum is the zero-based index of the last row. With the header at row 0 and n
        // data rows it equals n. Example: 3 accepted documents fill rows 0..3, so lastRow is 3.
        // Math.max keeps a sheet with no rows from yielding a negative count.
        int lastRow = Math.max(0, sheet.getLastRowNum());
        if (lastRow != selected.size()) {
            throw new IllegalStateException("Control Excel " + sheet.getSheetName() + ": se esperaban " + selected.size() + " registros y se escribieron " + lastRow + ".");
        }
        double base0 = 0.0;
        double noObject = 0.0;
        double exempt = 0.0;
        double base5 = 0.0;
        double vat5 = 0.0;
        double base8 = 0.0;
        double vat8 = 0.0;
        double base12 = 0.0;
        double vat12 = 0.0;
        double base15 = 0.0;
        double vat15 = 0.0;
        double vat = 0.0;
        double total = 0.0;
        for (SriEmittedDocument document : selected) {
            SriVatBreakdown breakdown = document.id() == null ? SriVatBreakdown.ZERO : SriVatBreakdown.from(this.auxRepository.taxTotals(document.id()));
            // Example: a split VAT of 15.01 against a document VAT of 15.00 passes, while 15.03
            // aborts the whole export. Documents without an id are never compared.
            if (document.id() != null && Math.abs(breakdown.vatTotal() - SriExcelExporter.unboxOrZero(document.vat())) > 0.02) {
                throw new IllegalStateException("Control Excel " + sheet.getSheetName() + ": el IVA desagregado no coincide con el IVA del documento " + document.documentNumber() + ". Desagregado " + String.format(Locale.ROOT, "%.2f", breakdown.vatTotal()) + " / documento " + String.format(Locale.ROOT, "%.2f", SriExcelExporter.unboxOrZero(document.vat())) + ".");
            }
            base0 += breakdown.base0();
            noObject += breakdown.noObjectBase();
            exempt += breakdown.exemptBase();
            base5 += breakdown.base5();
            vat5 += breakdown.vat5();
            base8 += breakdown.base8();
            vat8 += breakdown.vat8();
            base12 += breakdown.base12();
            vat12 += breakdown.vat12();
            base15 += breakdown.base15();
            vat15 += breakdown.vat15();
            vat += SriExcelExporter.unboxOrZero(document.vat());
            total += SriExcelExporter.unboxOrZero(document.total());
        }
        this.verifySheetTotal(sheet, "Base 0%", base0, sheet.getSheetName() + " · Base 0%");
        this.verifySheetTotal(sheet, "Base no objeto IVA", noObject, sheet.getSheetName() + " · No objeto");
        this.verifySheetTotal(sheet, "Base exenta IVA", exempt, sheet.getSheetName() + " · Exenta");
        this.verifySheetTotal(sheet, "Base 5%", base5, sheet.getSheetName() + " · Base 5%");
        this.verifySheetTotal(sheet, "IVA 5%", vat5, sheet.getSheetName() + " · IVA 5%");
        this.verifySheetTotal(sheet, "Base 8%", base8, sheet.getSheetName() + " · Base 8%");
        this.verifySheetTotal(sheet, "IVA 8%", vat8, sheet.getSheetName() + " · IVA 8%");
        this.verifySheetTotal(sheet, "Base 12%", base12, sheet.getSheetName() + " · Base 12%");
        this.verifySheetTotal(sheet, "IVA 12%", vat12, sheet.getSheetName() + " · IVA 12%");
        this.verifySheetTotal(sheet, "Base 15%", base15, sheet.getSheetName() + " · Base 15%");
        this.verifySheetTotal(sheet, "IVA 15%", vat15, sheet.getSheetName() + " · IVA 15%");
        this.verifySheetTotal(sheet, "IVA total", vat, sheet.getSheetName() + " · IVA total");
        this.verifySheetTotal(sheet, "Total", total, sheet.getSheetName() + " · Total");
    }

    /**
     * Sums every cell below the header in the column titled header, and throws when the sum
     * differs from expected by more than 0.01. Numeric cells are read directly, so the display
     * format (parentheses, dash for zero) never affects the sum. Text is parsed after commas
     * become dots, and blank or unparsable text adds nothing. Example: cells 10.004 and "5,00" sum
     * to 15.004, which passes against 15.00.
     */
    private void verifySheetTotal(Sheet sheet, String header, double expected, String label) {
        if (sheet == null) {
            throw new IllegalStateException("Control Excel: no existe la hoja requerida para " + label + ".");
        }
        int columnIndex = this.findColumnIndex(sheet, header);
        if (columnIndex < 0) {
            throw new IllegalStateException("Control Excel: no se encontró la columna '" + header + "' en " + sheet.getSheetName() + ".");
        }
        // Locale.ROOT keeps the formatted text the same whatever the machine's locale is.
        DataFormatter formatter = new DataFormatter(Locale.ROOT);
        double actual = 0.0;
        // Starts at row 1 to skip the header. Rows and cells that were never created are skipped
        // rather than failing.
        for (int rowIndex = 1; rowIndex <= sheet.getLastRowNum(); ++rowIndex) {
            Row row = sheet.getRow(rowIndex);
            if (row == null) continue;
            Cell cell = row.getCell(columnIndex);
            if (cell == null) continue;
            if (cell.getCellType() == CellType.NUMERIC) {
                actual += cell.getNumericCellValue();
                continue;
            }
            String text = formatter.formatCellValue(cell).trim();
            if (text.isBlank()) continue;
            try {
                actual += Double.parseDouble(text.replace(",", "."));
            }
            catch (Exception exception) {
            }
        }
        if (Math.abs(actual - expected) > 0.01) {
            throw new IllegalStateException("Control Excel: " + label + " no coincide. Esperado " + String.format(Locale.ROOT, "%.2f", expected) + " / Excel " + String.format(Locale.ROOT, "%.2f", actual) + ".");
        }
    }

    /**
     * Returns the index of the first header cell in row 0 whose trimmed text equals header
     * exactly, or -1 when row 0 is missing or nothing matches. Exact matching keeps "IVA" from
     * hitting "CATEGORÍA IVA" and "TOTAL" from hitting "IVA TOTAL".
     */
    private int findColumnIndex(Sheet sheet, String header) {
        Row row = sheet.getRow(0);
        if (row == null) {
            return -1;
        }
        DataFormatter formatter = new DataFormatter(Locale.ROOT);
        for (Cell cell : row) {
            if (!header.equals(formatter.formatCellValue(cell).trim())) continue;
            return cell.getColumnIndex();
        }
        return -1;
    }
    /**
     * Data rows start at 1 under the header and follow the input order. row ends one past the last
     * data row, which is the bound that formatSheet expects.
     */
    private void writeDocumentSheet(Workbook workbook, CellStyle style, String name, List<SriEmittedDocument> documents, DocFilter filter) {
        Sheet sheet = workbook.createSheet(name);
        this.writeHeader(sheet, style, documentHeaders);
        int row = 1;
        for (SriEmittedDocument document : documents) {
            if (!filter.accept(document)) continue;
            this.writeRow(sheet, row++, this.documentRow(document));
        }
        this.formatSheet(sheet, documentHeaders.length, row);
    }

    /**
     * Builds one row in documentHeaders order. The document type is never null here, because the
     * filter in writeDocumentSheet already required isTaxDocument. "IVA total" takes
     * document.vat() rather than the split total, and verifyDocumentSheet compares the two.
     */
    private Object[] documentRow(SriEmittedDocument document) {
        // A document without an id gets emptyMeta and a breakdown built from an empty list. It is
        // also marked "SÍ" for 104/ATS without the declaration repository being asked.
        SriDocumentMeta meta = document.id() == null ? this.emptyMeta() : this.auxRepository.documentMeta(document.id());
        SriVatBreakdown vat = SriVatBreakdown.from(document.id() == null ? List.of() : this.auxRepository.taxTotals(document.id()));
        return new Object[]{document.companyRuc(), document.direction(),
                document.id() == null || declarationRepository.isIncludedFor104Ats(document.id()) ? "SÍ" : "NO",
                document.issuerRuc(), document.issuerName(), meta.commercialName(), meta.xmlVersion(), document.documentType().display(), document.documentNumber(), meta.relatedDocument(), meta.relatedDate(), meta.reason(), document.accessKey(), document.authorizationNumber(), document.authorizationStatus(), meta.authorizationDate(), document.establishment(), document.issuePoint(), document.sequential(), document.issueDate(), meta.subjectIdType(), document.recipientId(), document.recipientName(), meta.paymentMethods(), meta.matrixAddress(), meta.establishmentAddress(), meta.specialTaxpayer(), meta.obligedAccounting(), document.subtotal(), document.discount(), vat.base0(), vat.noObjectBase(), vat.exemptBase(), vat.base5(), vat.vat5(), vat.base8(), vat.vat8(), vat.base12(), vat.vat12(), vat.base15(), vat.vat15(), vat.otherBase(), vat.otherVat(), document.vat(), meta.tip(), document.total(), document.currency(), document.sourceFormat(), document.integrityStatus(), document.xmlPath(), document.pdfPath(), document.originalFile(), document.importedAt(), document.sha256(), document.validationMessage()};
    }

    /**
     * Writes one unsigned row per document line, for tax documents with an id in both directions.
     * effectiveRate turns each line's code, rate, subtotal and VAT into the rate used for every
     * column. A line that isRate matches to 15, with subtotal 200 and VAT 30, puts 200 under "Base
     * 15%" and 30 under "IVA 15%", with zero in the other rate columns. No-object and exempt bases
     * depend on the code alone. No check reads this sheet.
     */
    private void writeItemSheet(Workbook workbook, CellStyle style, List<SriEmittedDocument> documents) {
        Sheet sheet = workbook.createSheet("DETALLE_ITEMS");
        this.writeHeader(sheet, style, lineHeaders);
        int row = 1;
        for (SriEmittedDocument document : documents) {
            if (document.id() == null || !SriExcelExporter.isTaxDocument(document)) continue;
            for (SriDocumentLine line : this.auxRepository.documentLines(document.id())) {
                String category = line.vatPercentageCode();
                double percentage = line.vatRate();
                double subtotal = line.subtotal();
                double lineVat = line.vatAmount();
                double effectiveRate = SriVatBreakdown.effectiveRate(category, percentage, subtotal, lineVat);
                this.writeRow(sheet, row++, new Object[]{document.id(), document.documentType().display(), document.documentNumber(), document.direction(), line.lineNo(), line.mainCode(), line.auxiliaryCode(), line.description(), line.quantity(), line.unitPrice(), line.discount(), line.subtotal(), category, SriVatBreakdown.categoryLabel(category, effectiveRate), effectiveRate, this.vatForRate(category, effectiveRate, subtotal, 0.0), this.baseForCategory(category, subtotal, "NO_OBJECT"), this.baseForCategory(category, subtotal, "EXEMPT"), this.vatForRate(category, effectiveRate, subtotal, 5.0), this.vatForRateAmount(category, effectiveRate, lineVat, 5.0), this.vatForRate(category, effectiveRate, subtotal, 8.0), this.vatForRateAmount(category, effectiveRate, lineVat, 8.0), this.vatForRate(category, effectiveRate, subtotal, 12.0), this.vatForRateAmount(category, effectiveRate, lineVat, 12.0), this.vatForRate(category, effectiveRate, subtotal, 15.0), this.vatForRateAmount(category, effectiveRate, lineVat, 15.0), lineVat});
            }
        }
        this.formatSheet(sheet, lineHeaders.length, row);
    }

    /**
     * Groups documents by issue year and month into TaxMonth totals for IMPUESTOS. Tax documents
     * go to purchases or sales according to isPurchase, credit notes are negated, and documents
     * with an id that the declaration repository excludes from 104/ATS are dropped. Retention
     * documents with an id then add their lines. Tax code "2" feeds the received and emitted VAT
     * fields, and emitted code "1" feeds the income fields.
     */
    private Map<MonthKey, TaxMonth> buildMonthlyTotals(List<SriEmittedDocument> documents) {
        TreeMap<MonthKey, TaxMonth> result = new TreeMap<>();
        for (SriEmittedDocument document : documents) {
            if (document.issueDate() == null) continue;
            // The month entry is created before any filtering. A month whose documents are all
            // excluded still gets a row of zeros in IMPUESTOS.
            TaxMonth month = (TaxMonth) result.computeIfAbsent(new MonthKey(document.issueDate().getYear(), document.issueDate().getMonthValue()), key -> new TaxMonth());
            if (SriExcelExporter.isTaxDocument(document)) {
                // This continue ends the loop body, so an excluded tax document never reaches the
                // retention block below.
                if (document.id() != null && !declarationRepository.isIncludedFor104Ats(document.id()))
                    continue;
                SriVatBreakdown breakdown = document.id() == null ? SriVatBreakdown.ZERO : SriVatBreakdown.from(this.auxRepository.taxTotals(document.id()));
                double sign = SriExcelExporter.signOf(document);
                if (SriExcelExporter.isPurchase(document)) {
                    month.vatPurchases.accumulate(document, breakdown, sign);
                } else {
                    month.vatSales.accumulate(document, breakdown, sign);
                }
            }
            // Only retention-type documents with an id go on from here.
            if (document.documentType() != SriDocumentType.COMPROBANTE_RETENCION || document.id() == null)
                continue;
            for (SriRetentionLine line : this.auxRepository.retentionLines(document.id())) {
                // A received VAT line counts in full whatever its percentage. An emitted one
                // counts only if addRetainedVat matches a bucket. Example: an emitted 30% line of
                // 9 adds 9 to vatRetained30, while an emitted 25% line is dropped.
                if ("RECIBIDO".equals(SriExcelExporter.nullToEmpty(document.direction())) && "2".equals(line.taxCode())) {
                    month.ivaRetainedReceived += line.retainedValue();
                }
                if ("EMITIDO".equals(SriExcelExporter.nullToEmpty(document.direction())) && "2".equals(line.taxCode())) {
                    month.addRetainedVat(line.percentage(), line.retainedValue());
                }
                // Every line that is not an emitted code "1" line stops here, so received income
                // retentions are summed nowhere in TaxMonth.
                if (!"EMITIDO".equals(SriExcelExporter.nullToEmpty(document.direction())) || !"1".equals(line.taxCode()))
                    continue;
                month.incomeBase += line.baseAmount();
                month.incomeRetained += line.retainedValue();
            }
        }
        return result;
    }

    /**
     * Writes one row per month in map order, with values matching the headers by position. "DIF.
     * IVA DOCUMENTAL" is sales VAT minus purchase VAT: sales 150 and purchases 90 give 60. Six of
     * these titles are summed back by fillDocumentAndTaxSheets, so renaming them means changing
     * that check too.
     */
    private void writeTaxSheet(Workbook workbook, CellStyle style, Map<MonthKey, TaxMonth> months) {
        String[] headers = {"AÑO", "MES", "VENTAS BASE 0%", "VENTAS NO OBJETO", "VENTAS EXENTAS", "VENTAS BASE 5%", "IVA VENTAS 5%", "VENTAS BASE 8%", "IVA VENTAS 8%", "VENTAS BASE 12%", "IVA VENTAS 12%", "VENTAS BASE 15%", "IVA VENTAS 15%", "VENTAS OTRAS BASE", "IVA VENTAS OTRAS", "IVA VENTAS TOTAL", "TOTAL VENTAS", "COMPRAS BASE 0%", "COMPRAS NO OBJETO", "COMPRAS EXENTAS", "COMPRAS BASE 5%", "IVA COMPRAS 5%", "COMPRAS BASE 8%", "IVA COMPRAS 8%", "COMPRAS BASE 12%", "IVA COMPRAS 12%", "COMPRAS BASE 15%", "IVA COMPRAS 15%", "COMPRAS OTRAS BASE", "IVA COMPRAS OTRAS", "IVA COMPRAS TOTAL", "TOTAL COMPRAS", "IVA RETENIDO RECIBIDO (104-609)", "RET IVA EMIT 10% (721)", "RET IVA EMIT 20% (723)", "RET IVA EMIT 30% (725)", "RET IVA EMIT 50% (727)", "RET IVA EMIT 70% (729)", "RET IVA EMIT 100% (731)", "TOTAL RET IVA EMIT", "BASE RET RENTA EMIT", "RET RENTA EMIT", "DIF. IVA DOCUMENTAL", "OBSERVACIÓN"};
        Sheet sheet = workbook.createSheet("IMPUESTOS");
        this.writeHeader(sheet, style, headers);
        int row = 1;
        for (Map.Entry<MonthKey, TaxMonth> entry : months.entrySet()) {
            MonthKey key = entry.getKey();
            TaxMonth month = entry.getValue();
            VatTotals sales = month.vatSales;
            VatTotals purchases = month.vatPurchases;
            this.writeRow(sheet, row++, new Object[]{key.year, key.month, sales.base0, sales.noObjectBase, sales.exemptBase, sales.base5, sales.vat5, sales.base8, sales.vat8, sales.base12, sales.vat12, sales.base15, sales.vat15, sales.otherBase, sales.otherVat, sales.vatTotal, sales.total, purchases.base0, purchases.noObjectBase, purchases.exemptBase, purchases.base5, purchases.vat5, purchases.base8, purchases.vat8, purchases.base12, purchases.vat12, purchases.base15, purchases.vat15, purchases.otherBase, purchases.otherVat, purchases.vatTotal, purchases.total, month.ivaRetainedReceived, month.vatRetained10, month.vatRetained20, month.vatRetained30, month.vatRetained50, month.vatRetained70, month.vatRetained100, month.totalVatRetained(), month.incomeBase, month.incomeRetained, sales.vatTotal - purchases.vatTotal, "Pre-borrador documental. Validar crédito tributario, activos fijos, importaciones, notas de crédito pendientes y valores prellenados por el SRI."});
        }
        this.formatSheet(sheet, headers.length, row);
    }

    /**
     * Copies report-service rows as they come, in retentionHeaders order. No check reads this
     * sheet back.
     */
    private void writeRetentionSheet(Workbook workbook, CellStyle style, List<SriRetentionReportRow> rows) {
        Sheet sheet = workbook.createSheet("RETENCIONES");
        this.writeHeader(sheet, style, retentionHeaders);
        int row = 1;
        for (SriRetentionReportRow item : rows) {
            this.writeRow(sheet, row++, new Object[]{item.fileName(), item.agentId(), item.xmlVersion(), item.agentName(), item.subjectId(), item.subjectIdType(), item.subjectName(), item.documentType(), item.establishment(), item.issuePoint(), item.sequential(), item.authorization(), item.accessKey(), item.issueDate(), item.authorizationDate(), item.deadlineValidation(), item.fiscalPeriod(), item.supportType(), item.supportEstablishment(), item.supportIssuePoint(), item.supportSequential(), item.supportDate(), item.incomeCode1(), item.incomeBase1(), item.incomePct1(), item.incomeValue1(), item.incomeCode2(), item.incomeBase2(), item.incomePct2(), item.incomeValue2(), item.vatBase1(), item.vat10_1(), item.vat20_1(), item.vat30_1(), item.vat50_1(), item.vat70_1(), item.vat100_1(), item.vatBase2(), item.vat10_2(), item.vat20_2(), item.vat30_2(), item.vat50_2(), item.vat70_2(), item.vat100_2()});
        }
        this.formatSheet(sheet, retentionHeaders.length, row);
    }

    /**
     * Straight copy of the monthly retention summary. No check reads this sheet.
     */
    private void writeRetentionMonthlySheet(Workbook workbook, CellStyle style, List<SriReportService.RetentionMonthlySummary> summaries) {
        String[] headers = {"AÑO", "MES", "SENTIDO", "CANTIDAD", "BASE RENTA", "RETENIDO RENTA", "BASE IVA", "RETENIDO IVA", "TOTAL RETENIDO"};
        Sheet sheet = workbook.createSheet("RESUMEN_RETENCIONES");
        this.writeHeader(sheet, style, headers);
        int row = 1;
        for (SriReportService.RetentionMonthlySummary item : summaries) {
            this.writeRow(sheet, row++, new Object[]{item.year(), item.month(), item.direction(), item.count(), item.incomeBase(), item.incomeRetained(), item.vatBase(), item.vatRetained(), item.totalRetained()});
        }
        this.formatSheet(sheet, headers.length, row);
    }

    /**
     * Straight copy of the summary by retention code and percentage. No check reads this sheet.
     */
    private void writeRetentionSourceSheet(Workbook workbook, CellStyle style, List<SriReportService.RetentionSourceSummary> summaries) {
        String[] headers = {"AÑO", "MES", "COD RET", "PORCENTAJE", "BASE", "VALOR RETENIDO"};
        Sheet sheet = workbook.createSheet("RESUMEN_RET_FTE");
        this.writeHeader(sheet, style, headers);
        int row = 1;
        for (SriReportService.RetentionSourceSummary item : summaries) {
            this.writeRow(sheet, row++, new Object[]{item.year(), item.month(), item.code(), item.percentage(), item.base(), item.retained()});
        }
        this.formatSheet(sheet, headers.length, row);
    }

    /**
     * Straight copy of the VAT-retention summary by percentage. No check reads this sheet.
     */
    private void writeRetentionVatSheet(Workbook workbook, CellStyle style, List<SriReportService.RetentionVatSummary> summaries) {
        String[] headers = {"AÑO", "MES", "PORCENTAJE", "BASE", "VALOR RETENIDO"};
        Sheet sheet = workbook.createSheet("RESUMEN_RET_IVA");
        this.writeHeader(sheet, style, headers);
        int row = 1;
        for (SriReportService.RetentionVatSummary item : summaries) {
            this.writeRow(sheet, row++, new Object[]{item.year(), item.month(), item.percentage(), item.base(), item.retained()});
        }
        this.formatSheet(sheet, headers.length, row);
    }

    /**
     * fillVatSummarySheets later sums "BASE IMPONIBLE" and "IVA" over all rows, whatever the
     * direction and rate, and compares them with its own totals.
     */
    private void writeVatRateSheet(Workbook workbook, CellStyle style, List<SriReportService.VatRateSummary> summaries) {
        String[] headers = {"AÑO", "MES", "SENTIDO", "CATEGORÍA IVA", "TARIFA %", "BASE IMPONIBLE", "IVA"};
        Sheet sheet = workbook.createSheet("RESUMEN_IVA_TARIFAS");
        this.writeHeader(sheet, style, headers);
        int row = 1;
        for (SriReportService.VatRateSummary item : summaries) {
            this.writeRow(sheet, row++, new Object[]{item.year(), item.month(), item.direction(), item.category(), item.rate(), item.base(), item.vat()});
        }
        this.formatSheet(sheet, headers.length, row);
    }

    /**
     * fillVatSummarySheets later checks the rate columns, "IVA TOTAL" and "TOTAL" of this sheet.
     * "CANTIDAD" and "SUBTOTAL" are not checked.
     */
    private void writeDocumentMonthlySheet(Workbook workbook, CellStyle style, List<SriReportService.DocumentMonthlySummary> summaries) {
        String[] headers = {"AÑO", "MES", "SENTIDO", "TIPO", "CANTIDAD", "SUBTOTAL", "BASE 0%", "BASE NO OBJETO IVA", "BASE EXENTA IVA", "BASE 5%", "IVA 5%", "BASE 8%", "IVA 8%", "BASE 12%", "IVA 12%", "BASE 15%", "IVA 15%", "IVA TOTAL", "TOTAL"};
        Sheet sheet = workbook.createSheet("RESUMEN_MENSUAL");
        this.writeHeader(sheet, style, headers);
        int row = 1;
        for (SriReportService.DocumentMonthlySummary item : summaries) {
            this.writeRow(sheet, row++, new Object[]{item.year(), item.month(), item.direction(), item.type(), item.count(), item.subtotal(), item.base0(), item.noObjectBase(), item.exemptBase(), item.base5(), item.vat5(), item.base8(), item.vat8(), item.base12(), item.vat12(), item.base15(), item.vat15(), item.vat(), item.total()});
        }
        this.formatSheet(sheet, headers.length, row);
    }

    /**
     * Checked against the same totals and the same column titles as RESUMEN_MENSUAL, so shared
     * titles must stay spelled identically on both sheets.
     */
    private void writeCounterpartySheet(Workbook workbook, CellStyle style, List<SriReportService.CounterpartySummary> summaries) {
        String[] headers = {"SENTIDO", "RUC/CI TERCERO", "CLIENTE / PROVEEDOR", "CANTIDAD", "SUBTOTAL", "BASE 0%", "BASE NO OBJETO IVA", "BASE EXENTA IVA", "BASE 5%", "IVA 5%", "BASE 8%", "IVA 8%", "BASE 12%", "IVA 12%", "BASE 15%", "IVA 15%", "IVA TOTAL", "TOTAL"};
        Sheet sheet = workbook.createSheet("RESUMEN_TERCEROS");
        this.writeHeader(sheet, style, headers);
        int row = 1;
        for (SriReportService.CounterpartySummary item : summaries) {
            this.writeRow(sheet, row++, new Object[]{item.direction(), item.id(), item.name(), item.count(), item.subtotal(), item.base0(), item.noObjectBase(), item.exemptBase(), item.base5(), item.vat5(), item.base8(), item.vat8(), item.base12(), item.vat12(), item.base15(), item.vat15(), item.vat(), item.total()});
        }
        this.formatSheet(sheet, headers.length, row);
    }

    /**
     * Moves each existing sheet to the next free position in the listed order. Missing names are
     * skipped, so positions stay contiguous. The first document sheet present then becomes both
     * the active and the selected tab, so the file opens on it.
     */
    private void orderSheets(Workbook workbook) {
        String[] desired = {"DOC EMITIDOS", "DOC RECIBIDOS", "DETALLE_ITEMS", "IMPUESTOS", "RETENCIONES", "RESUMEN_RETENCIONES", "RESUMEN_RET_FTE", "RESUMEN_RET_IVA", "RESUMEN_IVA_TARIFAS", "RESUMEN_MENSUAL", "RESUMEN_TERCEROS"};
        int position = 0;
        for (String name : desired) {
            if (workbook.getSheet(name) == null) continue;
            workbook.setSheetOrder(name, position++);
        }
        int active = workbook.getSheetIndex("DOC EMITIDOS");
        if (active < 0) {
            active = workbook.getSheetIndex("DOC RECIBIDOS");
        }
        if (active >= 0) {
            workbook.setActiveSheet(active);
            workbook.setSelectedTab(active);
        }
    }

    /**
     * Writes one month's figures into a sheet laid out as a form. Each call looks for a cell whose
     * text is the given code and puts the amount in the cell to its left, with a note. The general
     * rate groups 12%, 15% and other rates: sales base12 100, base15 200 and otherBase 0 put 300
     * beside "411". Zero amounts are skipped by fillCommentedCell, so their cells keep what they
     * had.
     */
    private void writeMonthlyTaxRows(Sheet sheet, MonthKey key, TaxMonth month, int limit) {
        VatTotals sales = month.vatSales;
        VatTotals purchases = month.vatPurchases;
        double salesGeneralBase = sales.base12 + sales.base15 + sales.otherBase;
        double salesGeneralVat = sales.vat12 + sales.vat15 + sales.otherVat;
        double purchaseGeneralBase = purchases.base12 + purchases.base15 + purchases.otherBase;
        double purchaseGeneralVat = purchases.vat12 + purchases.vat15 + purchases.otherVat;

        this.fillCommentedCell(sheet, "411", salesGeneralBase, "Venta neta documental tarifa general · " + this.monthLabel(key), limit);
        this.fillCommentedCell(sheet, "421", salesGeneralVat, "IVA documental tarifa general · " + this.monthLabel(key), limit);
        this.fillCommentedCell(sheet, "420", sales.base8, "Venta neta documental tarifa variable 8% · " + this.monthLabel(key), limit);
        this.fillCommentedCell(sheet, "430", sales.vat8, "IVA documental tarifa variable 8% · " + this.monthLabel(key), limit);
        this.fillCommentedCell(sheet, "435", sales.base5, "Venta neta documental tarifa 5% · " + this.monthLabel(key), limit);
        this.fillCommentedCell(sheet, "445", sales.vat5, "IVA documental tarifa 5% · " + this.monthLabel(key), limit);
        this.fillCommentedCell(sheet, "413", sales.base0, "Venta neta documental tarifa 0% · validar derecho a crédito tributario · " + this.monthLabel(key), limit);
        // No-object and exempt sales share one cell, while purchases give each its own cell below.
        this.fillCommentedCell(sheet, "431", sales.noObjectBase + sales.exemptBase, "Transferencias no objeto/exentas documentales · " + this.monthLabel(key), limit);
        // This total adds the general, 8%, 5% and 0% bases but leaves out no-object and exempt.
        // Example: general 300, 8% 0, 5% 20 and 0% 50 give 370.
        this.fillCommentedCell(sheet, "419", salesGeneralBase + sales.base8 + sales.base5 + sales.base0, "Total bases de ventas documentales gravadas/0% · " + this.monthLabel(key), limit);
        this.fillCommentedCell(sheet, "429", sales.vatTotal, "IVA total ventas documental · " + this.monthLabel(key), limit);

        this.fillCommentedCell(sheet, "510", purchaseGeneralBase, "Compras netas tarifa general · validar derecho a crédito tributario · " + this.monthLabel(key), limit);
        this.fillCommentedCell(sheet, "520", purchaseGeneralVat, "IVA compras tarifa general · validar derecho a crédito tributario · " + this.monthLabel(key), limit);
        this.fillCommentedCell(sheet, "533", purchases.base8, "Compras netas tarifa variable 8% · validar derecho a crédito · " + this.monthLabel(key), limit);
        this.fillCommentedCell(sheet, "534", purchases.vat8, "IVA compras tarifa variable 8% · validar derecho a crédito · " + this.monthLabel(key), limit);
        this.fillCommentedCell(sheet, "550", purchases.base5, "Compras netas tarifa 5% · validar derecho a crédito · " + this.monthLabel(key), limit);
        this.fillCommentedCell(sheet, "560", purchases.vat5, "IVA compras tarifa 5% · validar derecho a crédito · " + this.monthLabel(key), limit);
        this.fillCommentedCell(sheet, "517", purchases.base0, "Compras tarifa 0% documentales · " + this.monthLabel(key), limit);
        this.fillCommentedCell(sheet, "531", purchases.noObjectBase, "Compras no objeto de IVA documentales · " + this.monthLabel(key), limit);
        this.fillCommentedCell(sheet, "532", purchases.exemptBase, "Compras exentas de IVA documentales · " + this.monthLabel(key), limit);
        this.fillCommentedCell(sheet, "519", purchaseGeneralBase + purchases.base8 + purchases.base5 + purchases.base0, "Total bases de adquisiciones documentales · " + this.monthLabel(key), limit);
        this.fillCommentedCell(sheet, "529", purchases.vatTotal, "IVA total compras documental · no equivale automáticamente a crédito tributario · " + this.monthLabel(key), limit);

        // Retention cells use the TaxMonth fields as buildMonthlyTotals filled them: the received
        // total here, then the six emitted buckets, then their sum.
        this.fillCommentedCell(sheet, "606", month.ivaRetainedReceived, "IVA retenido recibido · solo comprobantes RECIBIDOS · " + this.monthLabel(key), limit);
        this.fillCommentedCell(sheet, "721", month.vatRetained10, "IVA retenido 10% EMITIDO · " + this.monthLabel(key), limit);
        this.fillCommentedCell(sheet, "723", month.vatRetained20, "IVA retenido 20% EMITIDO · " + this.monthLabel(key), limit);
        this.fillCommentedCell(sheet, "725", month.vatRetained30, "IVA retenido 30% EMITIDO · " + this.monthLabel(key), limit);
        this.fillCommentedCell(sheet, "727", month.vatRetained50, "IVA retenido 50% EMITIDO · " + this.monthLabel(key), limit);
        this.fillCommentedCell(sheet, "729", month.vatRetained70, "IVA retenido 70% EMITIDO · " + this.monthLabel(key), limit);
        this.fillCommentedCell(sheet, "731", month.vatRetained100, "IVA retenido 100% EMITIDO · " + this.monthLabel(key), limit);
        this.fillCommentedCell(sheet, "799", month.totalVatRetained(), "Total IVA retenido EMITIDO · " + this.monthLabel(key), limit);
    }

    /**
     * Picks the latest year and month among the keys, comparing year then month, and returns
     * without writing when the map is empty. For that month only, it sums base ([0]) and retained
     * ([1]) per code, merging different percentages. Example: code "A" at two percentages with
     * bases 100 and 50 gives 150. Each base goes beside its code label. The retained value is
     * written only if findRetentionCode finds a second label.
     */
    private void writeRetentionIncomeRows(Sheet sheet, Map<RetKey, double[]> retentions, int limit) {
        RetKey newest = retentions.keySet().stream().max(Comparator.comparingInt((RetKey k) -> k.year).thenComparingInt(k -> k.month)).orElse(null);
        if (newest == null) {
            return;
        }
        Map<String, double[]> totals = new TreeMap<>();
        for (Map.Entry<RetKey, double[]> entry : retentions.entrySet()) {
            RetKey key = entry.getKey();
            if (key.year != newest.year || key.month != newest.month) continue;
            double[] values = totals.computeIfAbsent(key.code, c -> new double[2]);
            values[0] += entry.getValue()[0];
            values[1] += entry.getValue()[1];
        }
        for (Map.Entry<String, double[]> entry : totals.entrySet()) {
            String code = entry.getKey() == null ? "" : entry.getKey().trim();
            if (code.isBlank()) {
                continue;
            }
            this.fillCommentedCell(sheet, code, entry.getValue()[0], "Base imponible documental de retenciones IR EMITIDAS · " + this.formatMonth(newest.year, newest.month), limit);
            String retainedHeader = this.findRetentionCode(sheet, code, limit);
            if (retainedHeader == null) {
                continue;
            }
            this.fillCommentedCell(sheet, retainedHeader, entry.getValue()[1], "Valor retenido documental IR EMITIDO · " + this.formatMonth(newest.year, newest.month), limit);
        }
    }

    /**
     * Fills the cell just left of the first cell, scanned row by row, whose trimmed text equals
     * header in a column below limit. It returns false without changing anything for a blank
     * header, a value under 1e-7 in magnitude, no match, or a match in column 0. Only the first
     * match is filled. It returns true once the value is written, with or without a note.
     */
    private boolean fillCommentedCell(Sheet sheet, String header, double value, String comment, int limit) {
        if (header == null || header.isBlank() || Math.abs(value) < 0.0000001) {
            return false;
        }
        DataFormatter formatter = new DataFormatter(Locale.ROOT);
        for (Row row : sheet) {
            for (Cell cell : row) {
                if (cell.getColumnIndex() >= limit || !header.equals(formatter.formatCellValue(cell).trim())) continue;
                // The label sits to the right of its value, so the target column is one less. A
                // label in column 0 has no value cell.
                int column = cell.getColumnIndex() - 1;
                if (column < 0) {
                    return false;
                }
                Cell valueCell = this.cellAt(sheet, row.getRowNum(), column);
                valueCell.setCellValue(value);
                CellStyle existing = valueCell.getCellStyle();
                if (existing != null) {
                    // Clones the cell's current style rather than editing it, because one style
                    // object can be shared by many cells, and changing it would reformat them all.
                    // Each call adds a new style to the workbook.
                    CellStyle numericStyle = sheet.getWorkbook().createCellStyle();
                    numericStyle.cloneStyleFrom(existing);
                    numericStyle.setDataFormat(sheet.getWorkbook().createDataFormat().getFormat("#,##0.00;[Red](#,##0.00);-"));
                    valueCell.setCellStyle(numericStyle);
                }
                if (comment == null || comment.isBlank()) {
                    return true;
                }
                CreationHelper helper = sheet.getWorkbook().getCreationHelper();
                Drawing<?> drawing = sheet.createDrawingPatriarch();
                ClientAnchor anchor = helper.createClientAnchor();
                anchor.setCol1(column);
                // The note covers four columns and three rows starting at the value cell. 16383 is
                // the last zero-based column of the xlsx grid, so the anchor never runs past it.
                anchor.setCol2(Math.min(column + 4, 16383));
                anchor.setRow1(row.getRowNum());
                anchor.setRow2(row.getRowNum() + 3);
                Comment note = drawing.createCellComment(anchor);
                note.setString(helper.createRichTextString("ACME FISCAL: " + comment));
                note.setAuthor("ACME");
                valueCell.setCellComment(note);
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the label for the retained amount that goes with code ir. In each row, it finds the
     * first cell equal to ir, then returns the first cell to its right, below limit, whose text is
     * 3 to 5 digits, starts with ir and differs from it. Example: "123" followed by "1235" returns
     * "1235". Otherwise it falls back to ir+"0", then ir+"1", anywhere on the sheet, or returns
     * null.
     */
    private String findRetentionCode(Sheet sheet, String ir, int limit) {
        DataFormatter formatter = new DataFormatter(Locale.ROOT);
        for (Row row : sheet) {
            int irColumn = -1;
            for (Cell cell : row) {
                if (cell.getColumnIndex() >= limit || !ir.equals(formatter.formatCellValue(cell).trim())) continue;
                irColumn = cell.getColumnIndex();
                break;
            }
            if (irColumn < 0) continue;
            for (Cell cell : row) {
                if (cell.getColumnIndex() <= irColumn || cell.getColumnIndex() >= limit) continue;
                String candidate = formatter.formatCellValue(cell).trim();
                if (!candidate.matches("\\d{3,5}") || !candidate.startsWith(ir) || candidate.equals(ir)) continue;
                return candidate;
            }
        }
        if (this.containsCodeHeader(sheet, ir + "0", limit)) {
            return ir + "0";
        }
        if (this.containsCodeHeader(sheet, ir + "1", limit)) {
            return ir + "1";
        }
        return null;
    }

    /**
     * True when any cell in a column below limit has exactly this trimmed text.
     */
    private boolean containsCodeHeader(Sheet sheet, String code, int limit) {
        DataFormatter formatter = new DataFormatter(Locale.ROOT);
        for (Row row : sheet) {
            for (Cell cell : row) {
                if (cell.getColumnIndex() >= limit || !code.equals(formatter.formatCellValue(cell).trim())) continue;
                return true;
            }
        }
        return false;
    }

    /**
     * Never returns null: a missing row or cell is created, so a value can go into a position the
     * sheet never had.
     */
    private Cell cellAt(Sheet sheet, int rowIndex, int columnIndex) {
        Row row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        Cell cell = row.getCell(columnIndex);
        if (cell == null) {
            cell = row.createCell(columnIndex);
        }
        return cell;
    }

    private String monthLabel(MonthKey key) {
        return this.formatMonth(key.year, key.month);
    }

    /**
     * Zero-padded four-digit year, a dash, then a two-digit month, using Locale.ROOT digits.
     */
    private String formatMonth(int year, int month) {
        return String.format(Locale.ROOT, "%04d-%02d", year, month);
    }

    /**
     * Tolerance 0.001: 9.9995 counts as 10, while 9.998 does not.
     */
    private static boolean isSameRate(double left, double right) {
        return Math.abs(left - right) < 0.001;
    }

    /**
     * Null-safe. A null document or type counts as not a tax document.
     */
    private static boolean isTaxDocument(SriEmittedDocument document) {
        return document != null && document.documentType() != null && document.documentType().isTaxDocument();
    }

    /**
     * Received documents of any type are purchases, except LIQUIDACION_COMPRA, which counts as a
     * purchase when emitted. Direction is upper-cased first, so "recibido" also qualifies.
     * Everything else, a null direction included, counts as a sale.
     */
    private static boolean isPurchase(SriEmittedDocument document) {
        if (document == null || document.documentType() == null) {
            return false;
        }
        String direction = SriExcelExporter.nullToEmpty(document.direction()).toUpperCase(Locale.ROOT);
        if (document.documentType() == SriDocumentType.LIQUIDACION_COMPRA) {
            return "EMITIDO".equals(direction);
        }
        return "RECIBIDO".equals(direction);
    }

    /**
     * Only credit notes subtract. Every other type, and a null type, counts +1.
     */
    private static double signOf(SriEmittedDocument document) {
        return document.documentType() == SriDocumentType.NOTA_CREDITO ? -1.0 : 1.0;
    }

    /**
     * Returns the line's base when isRate puts it at target, else 0. With target 0 it fills the
     * "Base 0%" column.
     */
    private double vatForRate(String code, double percentage, double base, double target) {
        return SriVatBreakdown.isRate(code, percentage, target) ? base : 0.0;
    }

    /**
     * Same rate test as vatForRate, but returns the VAT amount instead of the base.
     */
    private double vatForRateAmount(String code, double percentage, double vatAmount, double target) {
        return SriVatBreakdown.isRate(code, percentage, target) ? vatAmount : 0.0;
    }

    /**
     * expected "NO_OBJECT" tests isNoObject. Any other string tests isExempt.
     */
    private double baseForCategory(String code, double base, String expected) {
        return "NO_OBJECT".equals(expected) ? (SriVatBreakdown.isNoObject(code) ? base : 0.0) : (SriVatBreakdown.isExempt(code) ? base : 0.0);
    }

    /**
     * Blank metadata whose text fields are "" and whose numbers are zero. A row without an id
     * shows empty text and a zero tip instead of nulls.
     */
    private SriDocumentMeta emptyMeta() {
        return new SriDocumentMeta(0L, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", 0.0);
    }

    /**
     * Bold white text on a solid dark-blue fill, wrapped and vertically centred. export creates
     * this style once and shares it across the header row of every sheet.
     */
    private CellStyle createHeaderStyle(Workbook workbook) {
        CellStyle style = workbook.createCellStyle();
        Font font = workbook.createFont();
        font.setBold(true);
        font.setColor(IndexedColors.WHITE.getIndex());
        style.setFont(font);
        style.setFillForegroundColor(IndexedColors.DARK_BLUE.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        style.setWrapText(true);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        return style;
    }

    /**
     * Uses a 32-point row so wrapped titles fit. formatSheet later reads these titles to size the
     * columns, so it must run after this.
     */
    private void writeHeader(Sheet sheet, CellStyle style, String[] headers) {
        Row row = sheet.createRow(0);
        row.setHeightInPoints(32.0f);
        for (int index = 0; index < headers.length; ++index) {
            Cell cell = row.createCell(index);
            cell.setCellValue(headers[index]);
            cell.setCellStyle(style);
        }
    }

    /**
     * Any Number, whatever its boxed type, is stored as a double. null becomes an empty text cell,
     * and every other value, dates included, becomes its String.valueOf text. An empty text cell
     * is skipped by verifySheetTotal as blank.
     */
    private void writeRow(Sheet sheet, int rowIndex, Object[] values) {
        Row row = sheet.createRow(rowIndex);
        for (int index = 0; index < values.length; ++index) {
            Cell cell = row.createCell(index);
            Object value = values[index];
            if (value instanceof Number) {
                Number number = (Number) value;
                cell.setCellValue(number.doubleValue());
                continue;
            }
            cell.setCellValue(value == null ? "" : String.valueOf(value));
        }
    }

    /**
     * rows is one past the last data row. The top row is frozen, and an autofilter is added only
     * when data rows exist. Width is the title length plus 2, clamped to 12–50 characters, and
     * some wide titles get at least 30. Units are 1/256 of a character: "Clave de acceso" has 15
     * characters, so it gets 17 × 256 = 4352.
     */
    private void formatSheet(Sheet sheet, int columns, int rows) {
        sheet.createFreezePane(0, 1);
        if (rows > 1) {
            sheet.setAutoFilter(new CellRangeAddress(0, rows - 1, 0, columns - 1));
        }
        for (int column = 0; column < columns; ++column) {
            String header = sheet.getRow(0).getCell(column).getStringCellValue();
            int width = Math.min(50, Math.max(12, header.length() + 2));
            if (header.contains("Razón") || header.contains("CLIENTE") || header.contains("Descripción") || header.contains("Ruta") || header.contains("OBSERV") || header.contains("VALIDACIÓN")) {
                width = Math.min(50, Math.max(width, 30));
            }
            sheet.setColumnWidth(column, width * 256);
        }
        // Two numeric styles per sheet: year, month, count, line and id columns show whole
        // numbers; every other numeric data cell shows two decimals, zero as "-" and negatives red
        // in parentheses.
        DataFormat format = sheet.getWorkbook().createDataFormat();
        CellStyle numericStyle = sheet.getWorkbook().createCellStyle();
        numericStyle.setDataFormat(format.getFormat("#,##0.00;[Red](#,##0.00);-"));
        CellStyle wholeStyle = sheet.getWorkbook().createCellStyle();
        wholeStyle.setDataFormat(format.getFormat("0"));
        for (int row = 1; row < rows; ++row) {
            Row currentRow = sheet.getRow(row);
            if (currentRow == null) continue;
            for (int column = 0; column < columns; ++column) {
                Cell cell = currentRow.getCell(column);
                if (cell == null || cell.getCellType() != CellType.NUMERIC) continue;
                cell.setCellStyle(isWholeNumberColumn(sheet.getRow(0).getCell(column).getStringCellValue()) ? wholeStyle : numericStyle);
            }
        }
    }

    private static boolean isWholeNumberColumn(String header) {
        return "AÑO".equals(header) || "MES".equals(header) || "CANTIDAD".equals(header) || "Línea".equals(header) || "ID documento".equals(header);
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Null amounts count as zero in every sum and comparison.
     */
    private static double unboxOrZero(Double value) {
        return value == null ? 0.0 : value;
    }

    /**
     * Lets the direction filters be passed as lambdas to both writeDocumentSheet and
     * verifyDocumentSheet.
     */
    private interface DocFilter {
        boolean accept(SriEmittedDocument document);
    }

    /**
     * Running signed sums for one direction within one month, laid out like the IMPUESTOS columns.
     * vatTotal and total come from each document's own vat and total fields, not from the split,
     * so vatTotal need not equal the sum of the rate VATs.
     */
    private static final class VatTotals {
        double base0;
        double noObjectBase;
        double exemptBase;
        double base5;
        double vat5;
        double base8;
        double vat8;
        double base12;
        double vat12;
        double base15;
        double vat15;
        double otherBase;
        double otherVat;
        double vatTotal;
        double total;

        /**
         * Every bucket adds sign × value. Example: a credit note with vat 12 lowers vatTotal by
         * 12.
         */
        void accumulate(SriEmittedDocument document, SriVatBreakdown vat, double sign) {
            base0 += sign * vat.base0();
            noObjectBase += sign * vat.noObjectBase();
            exemptBase += sign * vat.exemptBase();
            base5 += sign * vat.base5();
            vat5 += sign * vat.vat5();
            base8 += sign * vat.base8();
            vat8 += sign * vat.vat8();
            base12 += sign * vat.base12();
            vat12 += sign * vat.vat12();
            base15 += sign * vat.base15();
            vat15 += sign * vat.vat15();
            otherBase += sign * vat.otherBase();
            otherVat += sign * vat.otherVat();
            vatTotal += sign * SriExcelExporter.unboxOrZero(document.vat());
            total += sign * SriExcelExporter.unboxOrZero(document.total());
        }
    }

    /**
     * All figures for one month. Sales and purchases are kept apart, the retained VAT is bucketed
     * by percentage, and income retentions appear only as emitted totals.
     */
    private static final class TaxMonth {
        final VatTotals vatSales = new VatTotals();
        final VatTotals vatPurchases = new VatTotals();
        double ivaRetainedReceived;
        double vatRetained10;
        double vatRetained20;
        double vatRetained30;
        double vatRetained50;
        double vatRetained70;
        double vatRetained100;
        double incomeBase;
        double incomeRetained;

        /**
         * Matches the percentage to a bucket within 0.001. A percentage outside the six buckets
         * adds nothing anywhere.
         */
        void addRetainedVat(double percentage, double value) {
            if (SriExcelExporter.isSameRate(percentage, 10.0)) {
                this.vatRetained10 += value;
            } else if (SriExcelExporter.isSameRate(percentage, 20.0)) {
                this.vatRetained20 += value;
            } else if (SriExcelExporter.isSameRate(percentage, 30.0)) {
                this.vatRetained30 += value;
            } else if (SriExcelExporter.isSameRate(percentage, 50.0)) {
                this.vatRetained50 += value;
            } else if (SriExcelExporter.isSameRate(percentage, 70.0)) {
                this.vatRetained70 += value;
            } else if (SriExcelExporter.isSameRate(percentage, 100.0)) {
                this.vatRetained100 += value;
            }
        }

        /**
         * Sums only the six emitted buckets. Received VAT and income retentions are not part of
         * it.
         */
        double totalVatRetained() {
            return this.vatRetained10 + this.vatRetained20 + this.vatRetained30 + this.vatRetained50 + this.vatRetained70 + this.vatRetained100;
        }
    }

    /**
     * Map key ordered by year, then month, so month 12 of one year sorts before month 1 of the
     * next. equals and hashCode use the same two fields, consistent with compareTo.
     */
    private static final class MonthKey implements Comparable<MonthKey> {
        final int year;
        final int month;

        MonthKey(int year, int month) {
            this.year = year;
            this.month = month;
        }

        @Override
        public int compareTo(MonthKey other) {
            int byYear = Integer.compare(this.year, other.year);
            return byYear != 0 ? byYear : Integer.compare(this.month, other.month);
        }

        @Override
        public boolean equals(Object object) {
            return object instanceof MonthKey && this.year == ((MonthKey) object).year && this.month == ((MonthKey) object).month;
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.year, this.month);
        }
    }

    /**
     * Ordered by year, month, code in string order, then percentage, so the entries of one month
     * with one code sit next to each other.
     */
    private static final class RetKey implements Comparable<RetKey> {
        final int year;
        final int month;
        final String code;
        final double percentage;

        RetKey(int year, int month, String code, double percentage) {
            this.year = year;
            this.month = month;
            this.code = code;
            this.percentage = percentage;
        }

        @Override
        public int compareTo(RetKey other) {
            int byYear = Integer.compare(this.year, other.year);
            if (byYear != 0) return byYear;
            int byMonth = Integer.compare(this.month, other.month);
            if (byMonth != 0) return byMonth;
            int byCode = this.code.compareTo(other.code);
            return byCode != 0 ? byCode : Double.compare(this.percentage, other.percentage);
        }
    }
}
