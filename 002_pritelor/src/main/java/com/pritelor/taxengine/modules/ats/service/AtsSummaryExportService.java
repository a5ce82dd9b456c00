/*
 * Builds a multi-sheet Excel workbook that summarises one ATS XML declaration and writes it to a
 * chosen path. `export` checks its inputs, works out the last day of the declared period and asks
 * `AtsSummaryService` for the totals. It then fills a RESUMEN sheet and detail sheets for
 * purchases, AIR retentions, sales, annulled documents and validation issues, all sharing one
 * `CellStyles` set. Before anything is written to disk, `checkTotals` reads key figures back from
 * RESUMEN and throws if any differs from the computed totals. The catalog service supplies the
 * catalog label and the AIR concept lookups for the period.
 */
package com.pritelor.taxengine.modules.ats.service;

import com.pritelor.taxengine.modules.ats.domain.AtsValidationIssue;
import com.pritelor.taxengine.modules.ats.domain.AtsXmlDocument;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.w3c.dom.Element;

public final class AtsSummaryExportService {

    /**
     * Supplies the catalog label on RESUMEN and the AIR concept and rate checks on the RETENCIONES
     * AIR sheet, both keyed by the period end date.
     */
    private final AtsCatalogService catalogService;

    public AtsSummaryExportService(AtsCatalogService catalogService) {
        this.catalogService = catalogService;
    }

    /**
     * Each exporter owns its own summary service, and both `summarize` and `export` go through it.
     */
    private final AtsSummaryService summaryService = new AtsSummaryService();

    /**
     * Computes the counts and amounts without building a workbook, using the same totals that
     * `export` writes and then checks.
     */
    public AtsSummaryService.SummaryTotals summarize(AtsXmlDocument document, List<AtsValidationIssue> issues) {
        return summaryService.summarize(document, issues);
    }

    /**
     * Returns the same path it was given. The file is written only after every sheet is built and
     * `checkTotals` has passed, so a control mismatch throws before the output stream is opened.
     * Any I/O or POI failure propagates to the caller.
     */
    public Path export(AtsXmlDocument document, List<AtsValidationIssue> issues, Path output) throws Exception {
        if (document == null) {
            throw new IllegalArgumentException("No existe un ATS activo.");
        }
        if (output == null) {
            throw new IllegalArgumentException("Indique dónde guardar el resumen ATS.");
        }

        // The path is made absolute first, so a bare file name still has a parent directory to
        // create. Existing directories are accepted as they are.
        Files.createDirectories(output.toAbsolutePath().getParent());
        LocalDate periodEnd = resolvePeriodEnd(document);
        AtsSummaryService.SummaryTotals totals = summarize(document, issues);
        // The workbook is closed by try-with-resources whether writing succeeds or a control check
        // throws.
        try (Workbook workbook = new XSSFWorkbook()) {
            CellStyles styles = new CellStyles(workbook);
            // Sheets are created in this order, which is also their tab order in the file. RESUMEN
            // is kept because `checkTotals` reads it back.
            Sheet resumen = createSummarySheet(workbook, styles, document, issues, periodEnd, totals);
            createPurchasesSheet(workbook, styles, document, periodEnd);
            createAirRetentionsSheet(workbook, styles, document, periodEnd);
            createSalesSheet(workbook, styles, document);
            createAnnulledSheet(workbook, styles, document);
            createValidationSheet(workbook, styles, issues);
            checkTotals(resumen, totals);
            try (OutputStream outputStream = Files.newOutputStream(output)) {
                workbook.write(outputStream);
            }
        }
        return output;
    }

    /**
     * Layout is two columns: a label in column 0 and a value in column 1. A merged title row comes
     * first, then a blank row, then the declarant data, then one titled block per section with a
     * blank row between blocks. `row` is advanced after every row it writes, and bare `row++`
     * lines leave blank spacer rows. The column-0 labels are what `checkTotals` searches for, so
     * renaming a checked label here requires the same change there.
     */
    private Sheet createSummarySheet(Workbook workbook, CellStyles styles, AtsXmlDocument document,
                                     List<AtsValidationIssue> issues, LocalDate periodEnd,
                                     AtsSummaryService.SummaryTotals totals) {
        Sheet sheet = workbook.createSheet("RESUMEN");
        int row = 0;
        writeTitleRow(sheet, row++, "SISTEMA EJEMPLO · TALÓN RESUMEN ATS", styles);
        row++;

        // `Período` is month/year with zero padding, so month 3 is shown as "03/" followed by the
        // four-digit year. For semiannual declarations, a period ending in month 6 is labelled as
        // the first half and any other month as the second half.
        for (String[] fixed : new String[][] {
                {"RUC informante", document.header("IdInformante")},
                {"Razón social", document.header("razonSocial")},
                {"Período", String.format(Locale.ROOT, "%02d/%04d", periodEnd.getMonthValue(), periodEnd.getYear())},
                {"Periodicidad", document.isSemiannual()
                        ? (periodEnd.getMonthValue() == 6 ? "Semestral RIMPE · enero-junio" : "Semestral RIMPE · julio-diciembre")
                        : "Mensual"},
                {"regimenMicroempresa", document.header("regimenMicroempresa")},
                {"Catálogo aplicado", catalogService.activeCatalogLabel(periodEnd)}
        }) {
            Row fixedRow = sheet.createRow(row++);
            writeCell(fixedRow, 0, fixed[0], styles.labelStyle);
            writeCell(fixedRow, 1, fixed[1], styles.textStyle);
        }
        row++;

        writeSectionRow(sheet, row++, "REGISTROS", styles);
        writeCountRow(sheet, row++, "Compras", totals.purchases(), styles);
        writeCountRow(sheet, row++, "Registros consolidados de ventas", totals.sales(), styles);
        writeCountRow(sheet, row++, "Comprobantes de venta informados", totals.saleDocuments(), styles);
        writeCountRow(sheet, row++, "Retenciones AIR", totals.retentions(), styles);
        writeCountRow(sheet, row++, "Comprobantes anulados", totals.anulled(), styles);
        row++;

        writeSectionRow(sheet, row++, "COMPRAS", styles);
        writeAmountRow(sheet, row++, "Base no objeto IVA", totals.purchaseNoObject(), styles);
        writeAmountRow(sheet, row++, "Base tarifa 0%", totals.purchaseBase0(), styles);
        writeAmountRow(sheet, row++, "Base gravada diferente de 0%", totals.purchaseGrav(), styles);
        writeAmountRow(sheet, row++, "Base exenta IVA", totals.purchaseExempt(), styles);
        writeAmountRow(sheet, row++, "TOTAL BASES COMPRAS", totals.purchaseBaseTotal(), styles);
        writeAmountRow(sheet, row++, "ICE compras", totals.purchaseIce(), styles);
        writeAmountRow(sheet, row++, "IVA compras", totals.purchaseIva(), styles);
        row++;

        writeSectionRow(sheet, row++, "RETENCIONES DE IVA EN COMPRAS", styles);
        writeAmountRow(sheet, row++, "Retención IVA 10%", totals.retVat10(), styles);
        writeAmountRow(sheet, row++, "Retención IVA 20%", totals.retVat20(), styles);
        writeAmountRow(sheet, row++, "Retención IVA 30%", totals.retVat30(), styles);
        writeAmountRow(sheet, row++, "Retención IVA 50%", totals.retVat50(), styles);
        writeAmountRow(sheet, row++, "Retención IVA 70%", totals.retVat70(), styles);
        writeAmountRow(sheet, row++, "Retención IVA 100%", totals.retVat100(), styles);
        writeAmountRow(sheet, row++, "TOTAL RETENCIONES IVA", totals.retVatTotal(), styles);
        row++;

        writeSectionRow(sheet, row++, "RETENCIONES AIR", styles);
        writeAmountRow(sheet, row++, "Base sujeta a retención AIR", totals.airBase(), styles);
        writeAmountRow(sheet, row++, "Valor retenido AIR", totals.airRetained(), styles);
        row++;

        writeSectionRow(sheet, row++, "VENTAS", styles);
        writeAmountRow(sheet, row++, "Base no objeto IVA", totals.saleNoObject(), styles);
        writeAmountRow(sheet, row++, "Base tarifa 0%", totals.saleBase0(), styles);
        writeAmountRow(sheet, row++, "Base gravada diferente de 0%", totals.saleGrav(), styles);
        writeAmountRow(sheet, row++, "TOTAL BASES VENTAS REPORTADAS", totals.saleBaseTotal(), styles);
        writeAmountRow(sheet, row++, "ICE ventas", totals.saleIce(), styles);
        writeAmountRow(sheet, row++, "IVA ventas", totals.saleIva(), styles);
        writeAmountRow(sheet, row++, "IVA retenido informado en ventas", totals.saleRetIva(), styles);
        writeAmountRow(sheet, row++, "Renta retenida informada en ventas", totals.saleRetRenta(), styles);
        writeAmountRow(sheet, row++, "totalVentas cabecera ATS", totals.totalVentasHeader(), styles);
        row++;

        writeSectionRow(sheet, row++, "VALIDACIÓN", styles);
        writeCountRow(sheet, row++, "Errores", totals.errors(), styles);
        writeCountRow(sheet, row++, "Advertencias", totals.warnings(), styles);
        writeCountRow(sheet, row++, "Informativos", totals.info(), styles);
        // Widths are given in characters, 38 for the label column and 62 for the value column.
        setColumnWidths(sheet, 38, 62);
        return sheet;
    }

    /**
     * Writes one row per purchase element. Rows start at 1 because row 0 holds the headers. The
     * indices in the numeric set must match the header positions: 9 to 20 are the base, ICE, IVA
     * and retention columns. Inserting a column shifts them.
     */
    private void createPurchasesSheet(Workbook workbook, CellStyles styles, AtsXmlDocument document, LocalDate periodEnd) {
        Sheet sheet = workbook.createSheet("COMPRAS");
        String[] headers = {
                "Sustento", "Tipo ID", "Identificación proveedor", "Proveedor", "Tipo comprobante",
                "Fecha registro", "Fecha emisión", "Documento", "Autorización",
                "Base no objeto", "Base 0%", "Base gravada", "Base exenta", "ICE", "IVA",
                "Ret. IVA 10%", "Ret. IVA 20%", "Ret. IVA 30%", "Ret. IVA 50%", "Ret. IVA 70%", "Ret. IVA 100%",
                "Formas de pago"
        };
        writeHeaderRow(sheet, headers, styles);
        int row = 1;
        for (Element compra : document.purchases()) {
            Row r = sheet.createRow(row++);
            // Builds the establecimiento-puntoEmision-secuencial number with 3/3/9 digit padding;
            // see `formatDocumentNumber`.
            String documento = formatDocumentNumber(document, compra);
            writeDataRow(r, new String[] {
                    document.text(compra, "codSustento"),
                    document.text(compra, "tpIdProv"),
                    document.text(compra, "idProv"),
                    document.text(compra, "denoProv"),
                    document.text(compra, "tipoComprobante"),
                    document.text(compra, "fechaRegistro"),
                    document.text(compra, "fechaEmision"),
                    documento,
                    document.text(compra, "autorizacion"),
                    document.text(compra, "baseNoGraIva"),
                    document.text(compra, "baseImponible"),
                    document.text(compra, "baseImpGrav"),
                    document.text(compra, "baseImpExe"),
                    document.text(compra, "montoIce"),
                    document.text(compra, "montoIva"),
                    document.text(compra, "valRetBien10"),
                    document.text(compra, "valRetServ20"),
                    document.text(compra, "valorRetBienes"),
                    document.text(compra, "valRetServ50"),
                    document.text(compra, "valorRetServicios"),
                    document.text(compra, "valRetServ100"),
                    String.join(", ", document.values(compra, "formasDePago", "formaPago"))
            }, styles, Set.of(9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20));
        }
        // Must run after all rows exist, because the filter range is taken from the last row and
        // the header width.
        applyFilterAndFreeze(sheet);
        autoSizeColumns(sheet, headers.length, 14, 34);
    }

    /**
     * Writes one row per retention reference, pairing each retention with its parent purchase. The
     * catalog is queried with the period end, so a code can be recognised in one period and not in
     * another.
     */
    private void createAirRetentionsSheet(Workbook workbook, CellStyles styles, AtsXmlDocument document, LocalDate periodEnd) {
        Sheet sheet = workbook.createSheet("RETENCIONES AIR");
        String[] headers = {
                "Documento compra", "Proveedor", "Código AIR", "Concepto", "Base", "% registrado",
                "% / regla vigente", "Valor retenido", "Estado"
        };
        writeHeaderRow(sheet, headers, styles);
        int row = 1;
        for (AtsXmlDocument.RetentionRef ref : document.retentions()) {
            Element compra = ref.purchase();
            Element retencion = ref.retention();
            String code = document.text(retencion, "codRetAir");
            String rate = document.text(retencion, "porcentajeAir");
            Optional<AtsCatalogService.AirConcept> concept = catalogService.airConcept(code, periodEnd);
            // If no concept exists for the code in this period, the description and expected rate
            // show fixed fallback texts.
            String description = concept.map(AtsCatalogService.AirConcept::description).orElse("No reconocido para el período");
            String expected = concept.map(AtsCatalogService.AirConcept::rateLabel).orElse("REVISAR");
            // Status is "OK" only when the concept was found and the catalog says the recorded
            // rate matches it. A missing concept or a mismatched rate both give "REVISAR".
            String status = concept.isPresent() && catalogService.rateMatches(concept.get(), rate) ? "OK" : "REVISAR";
            Row r = sheet.createRow(row++);
            // The provider column falls back to `idProv` when `denoProv` is blank. Only Base (4),
            // % registrado (5) and Valor retenido (7) are converted to numbers, while the
            // expected-rate label in column 6 stays text.
            writeDataRow(r, new String[] {
                    formatDocumentNumber(document, compra),
                    document.text(compra, "denoProv").isBlank() ? document.text(compra, "idProv") : document.text(compra, "denoProv"),
                    code,
                    description,
                    document.text(retencion, "baseImpAir"),
                    rate,
                    expected,
                    document.text(retencion, "valRetAir"),
                    status
            }, styles, Set.of(4, 5, 7));
        }
        applyFilterAndFreeze(sheet);
        autoSizeColumns(sheet, headers.length, 14, 44);
    }

    /**
     * Sales rows are consolidated records. Column 5, `numeroComprobantes`, is treated as numeric
     * along with the amount columns 6 to 12, so it also gets the two-decimal format.
     */
    private void createSalesSheet(Workbook workbook, CellStyles styles, AtsXmlDocument document) {
        Sheet sheet = workbook.createSheet("VENTAS");
        String[] headers = {
                "Tipo ID cliente", "Identificación cliente", "Cliente", "Tipo comprobante", "Tipo emisión",
                "Número comprobantes", "Base no objeto", "Base 0%", "Base gravada", "ICE", "IVA",
                "IVA retenido", "Renta retenida", "Formas de pago"
        };
        writeHeaderRow(sheet, headers, styles);
        int row = 1;
        for (Element venta : document.sales()) {
            Row r = sheet.createRow(row++);
            writeDataRow(r, new String[] {
                    document.text(venta, "tpIdCliente"),
                    document.text(venta, "idCliente"),
                    document.text(venta, "DenoCli"),
                    document.text(venta, "tipoComprobante"),
                    document.text(venta, "tipoEmision"),
                    document.text(venta, "numeroComprobantes"),
                    document.text(venta, "baseNoGraIva"),
                    document.text(venta, "baseImponible"),
                    document.text(venta, "baseImpGrav"),
                    document.text(venta, "montoIce"),
                    document.text(venta, "montoIva"),
                    document.text(venta, "valorRetIva"),
                    document.text(venta, "valorRetRenta"),
                    String.join(", ", document.values(venta, "formasDePago", "formaPago"))
            }, styles, Set.of(5, 6, 7, 8, 9, 10, 11, 12));
        }
        applyFilterAndFreeze(sheet);
        autoSizeColumns(sheet, headers.length, 14, 34);
    }

    /**
     * The empty numeric set writes every column as text, so establishment, emission point and
     * sequential values appear exactly as they are in the XML.
     */
    private void createAnnulledSheet(Workbook workbook, CellStyles styles, AtsXmlDocument document) {
        Sheet sheet = workbook.createSheet("ANULADOS");
        String[] headers = {
                "Tipo comprobante", "Establecimiento", "Punto emisión", "Secuencial desde",
                "Secuencial hasta", "Autorización"
        };
        writeHeaderRow(sheet, headers, styles);
        int row = 1;
        for (Element anulado : document.anulled()) {
            Row r = sheet.createRow(row++);
            writeDataRow(r, new String[] {
                    document.text(anulado, "tipoComprobante"),
                    document.text(anulado, "establecimiento"),
                    document.text(anulado, "puntoEmision"),
                    document.text(anulado, "secuencialInicio"),
                    document.text(anulado, "secuencialFin"),
                    document.text(anulado, "autorizacion")
            }, styles, Set.of());
        }
        applyFilterAndFreeze(sheet);
        autoSizeColumns(sheet, headers.length, 14, 32);
    }

    /**
     * A null issue list yields a sheet with only the header row, which still gets its filter and
     * freeze. Severity is written by its enum constant name.
     */
    private void createValidationSheet(Workbook workbook, CellStyles styles, List<AtsValidationIssue> issues) {
        Sheet sheet = workbook.createSheet("VALIDACIONES");
        String[] headers = {"Nivel", "Sección", "Referencia", "Detalle"};
        writeHeaderRow(sheet, headers, styles);
        int row = 1;
        if (issues != null) {
            for (AtsValidationIssue issue : issues) {
                Row r = sheet.createRow(row++);
                writeDataRow(r, new String[] {
                        issue.severity().name(),
                        issue.section(),
                        issue.reference(),
                        issue.message()
                }, styles, Set.of());
            }
        }
        applyFilterAndFreeze(sheet);
        autoSizeColumns(sheet, headers.length, 14, 60);
    }

    /**
     * Each label must match a column-0 label on RESUMEN exactly. A missing label throws just like
     * a wrong value.
     */
    private void checkTotals(Sheet resumen, AtsSummaryService.SummaryTotals totals) {
        checkControlTotal(resumen, "TOTAL BASES COMPRAS", totals.purchaseBaseTotal());
        checkControlTotal(resumen, "IVA compras", totals.purchaseIva());
        checkControlTotal(resumen, "TOTAL RETENCIONES IVA", totals.retVatTotal());
        checkControlTotal(resumen, "Valor retenido AIR", totals.airRetained());
        checkControlTotal(resumen, "TOTAL BASES VENTAS REPORTADAS", totals.saleBaseTotal());
        checkControlTotal(resumen, "IVA ventas", totals.saleIva());
        checkControlTotal(resumen, "totalVentas cabecera ATS", totals.totalVentasHeader());
    }

    /**
     * Scans rows top to bottom and checks only the first row whose trimmed column-0 text equals
     * the label. A numeric value cell is read directly, a text cell is parsed with `num`, and an
     * absent cell counts as 0. The tolerance is half a cent: if 100.00 is expected, 100.004 passes
     * and 100.006 throws. The message shows both values with two decimals.
     */
    private void checkControlTotal(Sheet sheet, String label, double expected) {
        DataFormatter formatter = new DataFormatter(Locale.ROOT);
        for (Row row : sheet) {
            Cell first = row.getCell(0);
            if (first == null || !label.equals(formatter.formatCellValue(first).trim())) continue;
            Cell second = row.getCell(1);
            double actual = second == null ? 0
                    : second.getCellType() == CellType.NUMERIC
                    ? second.getNumericCellValue()
                    : num(formatter.formatCellValue(second));
            if (Math.abs(actual - expected) > 0.005) {
                throw new IllegalStateException("Control del resumen ATS: " + label
                        + " no coincide. Esperado " + money(expected) + " / Excel " + money(actual));
            }
            return;
        }
        throw new IllegalStateException("Control del resumen ATS: no se encontró el campo " + label + " en el Excel generado.");
    }

    /**
     * Returns the last day of the header's Anio/Mes month, so Mes 4 gives day 30 and Mes 2 gives
     * day 28 or 29 depending on the year. Any failure, whether a non-numeric header, a month
     * outside 1 to 12 or an exception from the header lookup, falls back to the last day of the
     * current month.
     */
    private static LocalDate resolvePeriodEnd(AtsXmlDocument document) {
        try {
            int year = Integer.parseInt(document.header("Anio"));
            int month = Integer.parseInt(document.header("Mes"));
            LocalDate start = LocalDate.of(year, month, 1);
            return start.withDayOfMonth(start.lengthOfMonth());
        } catch (Exception ignored) {
            LocalDate today = LocalDate.now();
            return today.withDayOfMonth(today.lengthOfMonth());
        }
    }

    /**
     * Joins the three parts with hyphens. For example, establecimiento "1", puntoEmision "2" and
     * secuencial "345" give "001-002-000000345".
     */
    private static String formatDocumentNumber(AtsXmlDocument document, Element element) {
        String est = padDigits(document.text(element, "establecimiento"), 3);
        String pto = padDigits(document.text(element, "puntoEmision"), 3);
        String sec = padDigits(document.text(element, "secuencial"), 9);
        return String.join("-", est, pto, sec);
    }

    /**
     * Only all-digit values are padded. Null becomes empty, anything with a non-digit is returned
     * trimmed but unchanged, and a value already longer than `length` is left as it is.
     */
    private static String padDigits(String value, int length) {
        String clean = value == null ? "" : value.trim();
        // An empty string fails the `\d+` match, so blank input comes back as "".
        if (!clean.matches("\\d+")) return clean;
        // For "12" with length 3, the padding is one zero, giving "012".
        return "0".repeat(Math.max(0, length - clean.length())) + clean;
    }

    /**
     * Commas are turned into dots before parsing, so "12,50" reads as 12.5. Null, blank or
     * unparseable text returns 0 instead of throwing.
     */
    private static double num(String value) {
        try { return Double.parseDouble((value == null ? "" : value).replace(",", ".")); }
        catch (Exception ignored) { return 0; }
    }

    /**
     * Always uses a dot and two decimals through `Locale.ROOT`, independent of the JVM's default
     * locale.
     */
    private static String money(double value) { return String.format(Locale.ROOT, "%.2f", value); }

    private static void writeTitleRow(Sheet sheet, int rowNumber, String title, CellStyles styles) {
        Row row = sheet.createRow(rowNumber);
        writeCell(row, 0, title, styles.titleStyle);
        // The merge spans columns 0 and 1 of the title row, matching the two-column RESUMEN
        // layout.
        sheet.addMergedRegion(new CellRangeAddress(rowNumber, rowNumber, 0, 1));
    }

    /**
     * Section rows use the header style in both columns, with "VALOR" over the value column.
     */
    private static void writeSectionRow(Sheet sheet, int rowNumber, String section, CellStyles styles) {
        Row row = sheet.createRow(rowNumber);
        writeCell(row, 0, section, styles.headerStyle);
        writeCell(row, 1, "VALOR", styles.headerStyle);
    }

    /**
     * The count is stored as a numeric cell with the "0" format, so `checkControlTotal` could read
     * it as a number.
     */
    private static void writeCountRow(Sheet sheet, int rowNumber, String label, long value, CellStyles styles) {
        Row row = sheet.createRow(rowNumber);
        writeCell(row, 0, label, styles.labelStyle);
        Cell valueCell = row.createCell(1);
        valueCell.setCellValue(value);
        valueCell.setCellStyle(styles.integerStyle);
    }

    /**
     * The amount is stored as a number with the "#,##0.00" format. The cell keeps the full double,
     * and only the display is rounded.
     */
    private static void writeAmountRow(Sheet sheet, int rowNumber, String label, double value, CellStyles styles) {
        Row row = sheet.createRow(rowNumber);
        writeCell(row, 0, label, styles.labelStyle);
        Cell valueCell = row.createCell(1);
        valueCell.setCellValue(value);
        valueCell.setCellStyle(styles.decimalStyle);
    }

    /**
     * Always writes row 0, which `applyFilterAndFreeze` depends on being present.
     */
    private static void writeHeaderRow(Sheet sheet, String[] headers, CellStyles styles) {
        Row row = sheet.createRow(0);
        for (int col = 0; col < headers.length; col++) {
            writeCell(row, col, headers[col], styles.headerStyle);
        }
    }

    /**
     * Null values become "". A column in `numericColumns` holding non-blank text is parsed after
     * swapping commas for dots and written as a decimal cell. If parsing fails, the loop falls
     * through and writes the original text, so a bad value never stops the export. Blank numeric
     * columns are written as empty text cells.
     */
    private static void writeDataRow(Row row, String[] values, CellStyles styles, Set<Integer> numericColumns) {
        for (int col = 0; col < values.length; col++) {
            String value = values[col] == null ? "" : values[col];
            if (numericColumns.contains(col) && !value.isBlank()) {
                try {
                    Cell cell = row.createCell(col);
                    cell.setCellValue(Double.parseDouble(value.replace(',', '.')));
                    cell.setCellStyle(styles.decimalStyle);
                    continue;
                } catch (Exception ignored) {
                    // Se escribe como texto más adelante.
                }
            }
            writeCell(row, col, value, styles.textStyle);
        }
    }

    /**
     * A null style leaves the cell with the workbook default style.
     */
    private static void writeCell(Row row, int column, String value, CellStyle style) {
        Cell cell = row.createCell(column);
        cell.setCellValue(value == null ? "" : value);
        if (style != null) cell.setCellStyle(style);
    }

    /**
     * Freezing at row 1 keeps the header row visible while scrolling. The filter covers rows 0 to
     * the last row and columns 0 to the header's last cell. `getLastCellNum` is one past the last
     * index, hence the minus one. On a sheet with no data rows, the range is just the header row.
     */
    private static void applyFilterAndFreeze(Sheet sheet) {
        sheet.createFreezePane(0, 1);
        sheet.setAutoFilter(new CellRangeAddress(0, Math.max(0, sheet.getLastRowNum()), 0,
                Math.max(0, sheet.getRow(0).getLastCellNum() - 1)));
    }

    /**
     * Widths are in characters and are multiplied by 256 because POI measures column width in
     * 1/256ths of a character. Each value is capped at 255, the maximum column width in
     * characters.
     */
    private static void setColumnWidths(Sheet sheet, int... widths) {
        for (int i = 0; i < widths.length; i++) {
            sheet.setColumnWidth(i, Math.min(255, widths[i]) * 256);
        }
    }

    /**
     * Auto-sizes each column, adds two characters of margin, then clamps between `minWidth` and
     * `maxWidth`. For example, with limits 14 and 34, an auto width of 20 becomes 22, one of 5
     * becomes 14 and one of 50 becomes 34.
     */
    private static void autoSizeColumns(Sheet sheet, int columns, int minWidth, int maxWidth) {
        for (int i = 0; i < columns; i++) {
            sheet.autoSizeColumn(i);
            int width = sheet.getColumnWidth(i) / 256;
            sheet.setColumnWidth(i, Math.min(maxWidth, Math.max(minWidth, width + 2)) * 256);
        }
    }

    /**
     * Cell styles and fonts belong to a workbook, so one instance is built per workbook and shared
     * by every sheet. Reusing styles instead of creating one per cell keeps the workbook's style
     * count fixed.
     */
    private static final class CellStyles {
        final CellStyle titleStyle;
        final CellStyle headerStyle;
        final CellStyle labelStyle;
        final CellStyle textStyle;
        final CellStyle decimalStyle;
        final CellStyle integerStyle;

        /**
         * Creates three fonts, a 14-point bold title font and two plain bold fonts, then derives
         * six styles from them. Header and label styles share the grey solid fill, and the header
         * adds a thin bottom border and text wrapping.
         */
        CellStyles(Workbook workbook) {
            Font title = workbook.createFont();
            title.setBold(true);
            title.setFontHeightInPoints((short) 14);
            Font bold = workbook.createFont();
            bold.setBold(true);
            Font label = workbook.createFont();
            label.setBold(true);

            titleStyle = workbook.createCellStyle();
            titleStyle.setFont(title);

            headerStyle = workbook.createCellStyle();
            headerStyle.setFont(bold);
            headerStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
            headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            headerStyle.setBorderBottom(BorderStyle.THIN);
            headerStyle.setWrapText(true);

            labelStyle = workbook.createCellStyle();
            labelStyle.setFont(label);
            labelStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
            labelStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

            textStyle = workbook.createCellStyle();
            textStyle.setWrapText(true);
            textStyle.setVerticalAlignment(VerticalAlignment.TOP);

            decimalStyle = workbook.createCellStyle();
            // The "#,##0.00" format shows thousands separators and two decimals, and the integer
            // format "0" shows no decimals.
            decimalStyle.setDataFormat(workbook.createDataFormat().getFormat("#,##0.00"));
            decimalStyle.setVerticalAlignment(VerticalAlignment.TOP);

            integerStyle = workbook.createCellStyle();
            integerStyle.setDataFormat(workbook.createDataFormat().getFormat("0"));
            integerStyle.setVerticalAlignment(VerticalAlignment.TOP);
        }
    }
}
