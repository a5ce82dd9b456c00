/*
 * Renders labor payroll results as Excel workbooks through Apache POI and as PDF documents through
 * PDFBox. It produces three outputs: a global payroll table, a per-worker payslip with income and
 * deduction columns, and an employer provisions table. Each table export writes a title block, a
 * header row, one row per input record and a totals row, summing a double array as it writes the
 * rows. The payslip splits its lines by type into INGRESO and DESCUENTO lists with filterLines and
 * sets them side by side. It takes the totals and net from the PayrollRow, and the short overloads
 * build the lines from that same row through buildSystemLines. Text is passed through
 * normalizeText before it reaches the PDF standard fonts, and amounts go through LaborMoney.round
 * before they are written or formatted.
 */
package com.pritelor.taxengine.modules.labor.service;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.NumberFormat;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * The class has no instance fields. Each public method creates, fills, saves and closes its own
 * workbook or document, so a single instance can serve any number of exports.
 */
public final class LaborPayrollFormatService {
    private static final NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(new Locale("es", "EC"));
    /**
     * Gives the Spanish (Ecuador) full month name followed by a four-digit year. formatPeriod
     * applies it to the first day of a YearMonth and then uppercases the result.
     */
    private static final DateTimeFormatter monthFormatter = DateTimeFormatter.ofPattern("MMMM yyyy", new Locale("es", "EC"));

    /**
     * Builds one sheet with the title block in rows 0–3, headers in row 5, workers from row 6 and
     * a TOTALES row right after the last worker. A null destination is rejected before any
     * workbook exists. rows is iterated directly and must not be null, and an empty list leaves
     * the totals row at row 6 with every amount at zero. The method returns the path it was given.
     */
    public Path payrollGlobalXlsx(Path destination, String ruc, String company, YearMonth month, List<LaborCalculationService.PayrollRow> rows) throws Exception {
        if (destination == null) {
            throw new IllegalArgumentException("Seleccione el archivo de destino.");
        }

        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet("ROL_GLOBAL");
            TableStyles styles = new TableStyles(workbook);

            writeSheetHeader(sheet, styles, company, ruc, "ROL DE PAGOS GLOBAL", month);

            // There are two text columns and then ten amount columns. The ten amount headers must
            // line up by position with the values array and with the totals array, so adding a
            // column means changing all three.
            String[] headers = {"Cédula", "Trabajador", "Sueldo", "Horas extra", "Décimo 13", "Décimo 14", "Fondos reserva", "Otros ingresos", "Total ingresos", "IESS individual", "Otros descuentos", "Neto a pagar"};
            Row headerRow = sheet.createRow(5);
            for (int i = 0; i < headers.length; i++) {
                setTextCell(headerRow, i, headers[i], styles.headerStyle);
            }

            int rowIndex = 6;
            // Holds one running sum per amount column, and index i is written to sheet column i +
            // 2 because the id and name take columns 0 and 1. Example: salaries of 500 and 450
            // leave totals[0] at 950, which lands in column 2 of the totals row.
            double[] totals = new double[10];
            for (LaborCalculationService.PayrollRow item : rows) {
                Row row = sheet.createRow(rowIndex++);
                int col = 0;
                setTextCell(row, col++, item.id(), styles.textStyle);
                setTextCell(row, col++, item.name(), styles.textStyle);

                // The order must follow the headers after Cédula and Trabajador. Gross and net are
                // taken as stored in the row and summed; they are not recomputed from the other
                // columns.
                double[] values = {item.salary(), item.overtime(), item.thirteenth(), item.fourteenth(), item.reserve(), item.otherIncome(), item.gross(), item.individualIess(), item.otherDeductions(), item.net()};
                for (int i = 0; i < values.length; i++) {
                    setNumberCell(row, col++, values[i], styles.amountStyle);
                    // The sums use the values as passed in, and setNumberCell rounds each cell and
                    // each total only when it writes it.
                    totals[i] += values[i];
                }
            }

            Row totalRow = sheet.createRow(rowIndex);
            setTextCell(totalRow, 0, "TOTALES", styles.totalStyle);
            // This cell is blank but styled, so the yellow fill and the borders of the totals row
            // also cover the name column.
            setTextCell(totalRow, 1, "", styles.totalStyle);
            for (int i = 0; i < totals.length; i++) {
                setNumberCell(totalRow, i + 2, totals[i], styles.totalAmountStyle);
            }

            // Freezes columns 0–1 and rows 0–5, so the id, the name and the header row stay in
            // view while scrolling the data.
            sheet.createFreezePane(2, 6);
            // This runs after every row exists because autoSizeColumn measures only the cells that
            // are already written.
            autoSizeColumns(sheet, headers.length);
            saveWorkbook(workbook, destination);
        }
        return destination;
    }

    /**
     * Builds the payslip lines from the PayrollRow fields, leaves the observations empty and
     * passes the company name as the signer. With a null payroll, buildSystemLines returns an
     * empty list and the full overload then throws.
     */
    public Path payrollIndividualXlsx(Path destination, String ruc, String company, YearMonth month, LaborRepository.Employee employee, LaborCalculationService.PayrollRow payroll) throws Exception {
        return payrollIndividualXlsx(destination, ruc, company, month, employee, payroll, buildSystemLines(payroll), "", company);
    }

    /**
     * Lays out a six-column payslip. The title and company are merged across columns 0–5, the RUC
     * and period sit in row 3, the employee data in rows 5–6, and from row 8 INGRESOS occupies
     * columns 0–2 and EGRESOS columns 3–5. A null destination or payroll throws. A null employee
     * leaves position and contract blank, and null lines produce empty income and deduction lists.
     */
    public Path payrollIndividualXlsx(Path destination, String ruc, String company, YearMonth month, LaborRepository.Employee employee, LaborCalculationService.PayrollRow payroll, List<LaborRepository.PayrollLine> lines, String observations, String signer) throws Exception {
        if (destination == null || payroll == null) {
            throw new IllegalArgumentException("Seleccione un trabajador del rol.");
        }

        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet("ROL_INDIVIDUAL");
            PayrollStyles styles = new PayrollStyles(workbook);

            setTextCell(sheet.createRow(0), 0, "ROL DE PAGOS", styles.titleStyle);
            sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, 5));
            // Row 1 is never created, which leaves a blank spacer under the title.
            setTextCell(sheet.createRow(2), 0, company, styles.subtitleStyle);
            sheet.addMergedRegion(new CellRangeAddress(2, 2, 0, 5));

            Row infoRow = sheet.createRow(3);
            setTextCell(infoRow, 0, "RUC / ID:", styles.labelStyle);
            setTextCell(infoRow, 1, ruc, styles.valueStyle);
            setTextCell(infoRow, 3, "PERÍODO:", styles.labelStyle);
            setTextCell(infoRow, 4, formatPeriod(month), styles.valueStyle);
            // The period value spans columns 4–5. Only cell 4 is written because the merged area
            // shows the first cell's content.
            sheet.addMergedRegion(new CellRangeAddress(3, 3, 4, 5));

            Row employeeRow = sheet.createRow(5);
            setTextCell(employeeRow, 0, "EMPLEADO:", styles.labelStyle);
            setTextCell(employeeRow, 1, payroll.name(), styles.valueStyle);
            sheet.addMergedRegion(new CellRangeAddress(5, 5, 1, 2));
            setTextCell(employeeRow, 3, "CÉDULA / ID:", styles.labelStyle);
            setTextCell(employeeRow, 4, payroll.id(), styles.valueStyle);
            sheet.addMergedRegion(new CellRangeAddress(5, 5, 4, 5));

            Row roleRow = sheet.createRow(6);
            setTextCell(roleRow, 0, "CARGO:", styles.labelStyle);
            setTextCell(roleRow, 1, employee == null ? "" : employee.position(), styles.valueStyle);
            sheet.addMergedRegion(new CellRangeAddress(6, 6, 1, 2));
            setTextCell(roleRow, 3, "CONTRATO:", styles.labelStyle);
            setTextCell(roleRow, 4, employee == null ? "" : employee.contractType(), styles.valueStyle);
            sheet.addMergedRegion(new CellRangeAddress(6, 6, 4, 5));

            // Row 7 stays empty as a spacer. rowNumber is post-incremented on every use, so it
            // always names the next free row.
            int rowNumber = 8;
            Row sectionRow = sheet.createRow(rowNumber++);
            setMergedTextCell(sheet, sectionRow, 0, 2, "INGRESOS", styles.sectionStyle);
            setMergedTextCell(sheet, sectionRow, 3, 5, "EGRESOS", styles.sectionStyle);

            List<LaborRepository.PayrollLine> incomes = filterLines(lines, "INGRESO");
            List<LaborRepository.PayrollLine> deductions = filterLines(lines, "DESCUENTO");
            // Incomes and deductions share rows, so the body is as tall as the longer list.
            // Example: three incomes and one deduction give three rows, and the last two show an
            // empty deduction name with 0.00.
            int maxRows = Math.max(incomes.size(), deductions.size());

            for (int index = 0; index < maxRows; index++) {
                Row row = sheet.createRow(rowNumber++);
                if (index < incomes.size()) {
                    LaborRepository.PayrollLine item = incomes.get(index);
                    setMergedTextCell(sheet, row, 0, 1, item.name(), styles.itemTextStyle);
                    setNumberCell(row, 2, item.amount(), styles.itemAmountStyle);
                } else {
                    setMergedTextCell(sheet, row, 0, 1, "", styles.itemTextStyle);
                    setNumberCell(row, 2, 0.0, styles.itemAmountStyle);
                }

                if (index < deductions.size()) {
                    LaborRepository.PayrollLine item = deductions.get(index);
                    setMergedTextCell(sheet, row, 3, 4, item.name(), styles.itemTextStyle);
                    setNumberCell(row, 5, item.amount(), styles.itemAmountStyle);
                } else {
                    setMergedTextCell(sheet, row, 3, 4, "", styles.itemTextStyle);
                    setNumberCell(row, 5, 0.0, styles.itemAmountStyle);
                }
            }

            Row totalRow = sheet.createRow(rowNumber++);
            setMergedTextCell(sheet, totalRow, 0, 1, "TOTAL INGRESOS", styles.totalLabelStyle);
            // The totals come from payroll rather than from the listed lines. TOTAL EGRESOS is the
            // individual IESS plus the other deductions. Example: 47.25 and 20.00 show 67.25.
            setNumberCell(totalRow, 2, payroll.gross(), styles.totalAmountStyle);
            setMergedTextCell(sheet, totalRow, 3, 4, "TOTAL EGRESOS", styles.totalLabelStyle);
            setNumberCell(totalRow, 5, payroll.individualIess() + payroll.otherDeductions(), styles.totalAmountStyle);

            Row netRow = sheet.createRow(rowNumber++);
            setMergedTextCell(sheet, netRow, 0, 4, "TOTAL A RECIBIR", styles.netLabelStyle);
            setNumberCell(netRow, 5, payroll.net(), styles.netAmountStyle);

            // Skips one row to separate the net line from the observations block.
            rowNumber++;
            setMergedTextCell(sheet, sheet.createRow(rowNumber++), 0, 5, "OBSERVACIONES", styles.labelStyle);
            Row obsRow = sheet.createRow(rowNumber++);
            setMergedTextCell(sheet, obsRow, 0, 5, observations == null ? "" : observations, styles.notesStyle);
            // A taller row gives the wrapped, top-aligned observations several visible lines
            // inside the merged cell.
            obsRow.setHeightInPoints(42);

            // Two empty rows leave room to sign above the underscore lines.
            rowNumber += 2;
            Row signatureRow = sheet.createRow(rowNumber++);
            setMergedTextCell(sheet, signatureRow, 0, 2, "_______________________________", styles.signatureStyle);
            setMergedTextCell(sheet, signatureRow, 3, 5, "_______________________________", styles.signatureStyle);
            Row labelRow = sheet.createRow(rowNumber++);
            setMergedTextCell(sheet, labelRow, 0, 2, "EMPLEADOR / RESPONSABLE", styles.signatureStyle);
            setMergedTextCell(sheet, labelRow, 3, 5, "TRABAJADOR", styles.signatureStyle);
            Row nameRow = sheet.createRow(rowNumber);
            setMergedTextCell(sheet, nameRow, 0, 2, signer == null ? "" : signer, styles.signatureStyle);
            setMergedTextCell(sheet, nameRow, 3, 5, payroll.name(), styles.signatureStyle);

            // Uses fixed widths instead of autosizing, because the merged cells would not size
            // well. POI measures widths in 1/256 of a character, hence the factor 256. Columns 0–2
            // mirror columns 3–5 so both halves of the payslip match.
            int[] widths = {20, 28, 14, 20, 28, 14};
            for (int col = 0; col < widths.length; col++) {
                sheet.setColumnWidth(col, widths[col] * 256);
            }
            saveWorkbook(workbook, destination);
        }
        return destination;
    }

    /**
     * Follows the same pattern as payrollGlobalXlsx with nine columns. It rejects a null
     * destination, writes headers in row 5, data from row 6 and a totals row at the end, and
     * freezes the same panes.
     */
    public Path provisionsXlsx(Path destination, String ruc, String company, YearMonth month, List<LaborCalculationService.ProvisionRow> rows) throws Exception {
        if (destination == null) {
            throw new IllegalArgumentException("Seleccione el archivo de destino.");
        }

        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            TableStyles styles = new TableStyles(workbook);
            Sheet sheet = workbook.createSheet("PROVISIONES");

            writeSheetHeader(sheet, styles, company, ruc, "ROL DE PROVISIONES", month);

            String[] headers = {"Cédula", "Trabajador", "Sueldo", "Décimo 13", "Décimo 14", "Vacaciones", "Fondos reserva", "IESS patronal", "Total provisión"};
            Row headerRow = sheet.createRow(5);
            for (int i = 0; i < headers.length; i++) {
                setTextCell(headerRow, i, headers[i], styles.headerStyle);
            }

            int rowIndex = 6;
            // Holds seven sums for columns 2–8, from salary through the total provision, in the
            // same order as the values array below.
            double[] totals = new double[7];
            for (LaborCalculationService.ProvisionRow item : rows) {
                Row row = sheet.createRow(rowIndex++);
                int col = 0;
                setTextCell(row, col++, item.id(), styles.textStyle);
                setTextCell(row, col++, item.name(), styles.textStyle);

                double[] values = {item.salary(), item.thirteenth(), item.fourteenth(), item.vacation(), item.reserve(), item.employerIess(), item.total()};
                for (int i = 0; i < values.length; i++) {
                    setNumberCell(row, col++, values[i], styles.amountStyle);
                    totals[i] += values[i];
                }
            }

            Row totalRow = sheet.createRow(rowIndex);
            setTextCell(totalRow, 0, "TOTALES", styles.totalStyle);
            setTextCell(totalRow, 1, "", styles.totalStyle);
            for (int i = 0; i < totals.length; i++) {
                setNumberCell(totalRow, i + 2, totals[i], styles.totalAmountStyle);
            }

            sheet.createFreezePane(2, 6);
            autoSizeColumns(sheet, headers.length);
            saveWorkbook(workbook, destination);
        }
        return destination;
    }

    /**
     * Draws a landscape table through PdfTableWriter, which opens a new page with the title block
     * whenever the next row would fall below its bottom threshold. destination is only touched at
     * save, after every page is drawn.
     */
    public Path payrollGlobalPdf(Path destination, String ruc, String company, YearMonth month, List<LaborCalculationService.PayrollRow> rows) throws Exception {
        try (PDDocument document = new PDDocument()) {
            PdfTableWriter writer = new PdfTableWriter(document, true, company, ruc, "ROL DE PAGOS GLOBAL", month);
            String[] headers = {"Cédula", "Trabajador", "Sueldo", "H. extra", "D13", "D14", "Fondos", "Otros ing.", "Ingresos", "IESS", "Desc.", "Neto"};
            // The widths are in points and sum to 679. That fits inside the roughly 842 pt width
            // of landscape A4 after the 24 pt left margin.
            float[] widths = {55, 145, 48, 48, 42, 42, 48, 48, 52, 48, 48, 55};
            // The header row is drawn once. Pages that addRow starts later carry the title block
            // but not the column headers.
            writer.addHeader(headers, widths);

            double[] totals = new double[10];
            for (LaborCalculationService.PayrollRow item : rows) {
                // Cells show amounts through formatMoney, with comma grouping and two decimals,
                // while the totals keep the raw doubles from the row.
                writer.addRow(new String[]{item.id(), item.name(), formatMoney(item.salary()), formatMoney(item.overtime()), formatMoney(item.thirteenth()), formatMoney(item.fourteenth()), formatMoney(item.reserve()), formatMoney(item.otherIncome()), formatMoney(item.gross()), formatMoney(item.individualIess()), formatMoney(item.otherDeductions()), formatMoney(item.net())}, widths, false);
                double[] values = {item.salary(), item.overtime(), item.thirteenth(), item.fourteenth(), item.reserve(), item.otherIncome(), item.gross(), item.individualIess(), item.otherDeductions(), item.net()};
                for (int i = 0; i < values.length; i++) {
                    totals[i] += values[i];
                }
            }

            // The totals row is bold, with a blank first cell and TOTALES in the name column,
            // whereas the XLSX totals row puts the label in column 0.
            writer.addRow(new String[]{"", "TOTALES", formatMoney(totals[0]), formatMoney(totals[1]), formatMoney(totals[2]), formatMoney(totals[3]), formatMoney(totals[4]), formatMoney(totals[5]), formatMoney(totals[6]), formatMoney(totals[7]), formatMoney(totals[8]), formatMoney(totals[9])}, widths, true);
            // This must run before save because it closes the content stream of the last page.
            writer.finish();
            document.save(destination.toFile());
        }
        return destination;
    }

    /**
     * Builds the lines from the PayrollRow, with empty observations and the company name as the
     * signer, as the XLSX overload does.
     */
    public Path payrollIndividualPdf(Path destination, String ruc, String company, YearMonth month, LaborRepository.Employee employee, LaborCalculationService.PayrollRow payroll) throws Exception {
        return payrollIndividualPdf(destination, ruc, company, month, employee, payroll, buildSystemLines(payroll), "", company);
    }

    /**
     * Draws a portrait A4 payslip directly. Each pass of the outer loop makes one page: the header
     * block, then table rows from rowIndex while space remains, then either a continuation note or
     * the totals, net, observations and signatures. Only payroll is checked for null. Null lines
     * or a null employee give empty tables or blank fields.
     */
    public Path payrollIndividualPdf(Path destination, String ruc, String company, YearMonth month, LaborRepository.Employee employee, LaborCalculationService.PayrollRow payroll, List<LaborRepository.PayrollLine> lines, String observations, String signer) throws Exception {
        if (payroll == null) {
            throw new IllegalArgumentException("Seleccione un trabajador del rol.");
        }

        // Filtering happens before drawing so maxRows is known; it decides how many pages the
        // table needs.
        List<LaborRepository.PayrollLine> incomes = filterLines(lines, "INGRESO");
        List<LaborRepository.PayrollLine> deductions = filterLines(lines, "DESCUENTO");
        int maxRows = Math.max(incomes.size(), deductions.size());

        try (PDDocument document = new PDDocument()) {
            PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            PDType1Font fontBold = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
            float left = 36;
            float rightColumn = 306;
            float tableWidth = 253;
            int rowIndex = 0;
            // Forces at least one page, because with no lines maxRows is zero and rowIndex <
            // maxRows alone would never enter the loop.
            boolean firstPage = true;

            while (firstPage || rowIndex < maxRows) {
                firstPage = false;
                PDPage page = new PDPage(PDRectangle.A4);
                document.addPage(page);
                boolean continuedToNext = false;

                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    // PDF y grows upward and A4 is about 842 pt tall. Starting at 806 leaves a top
                    // margin, and every step below subtracts from y.
                    float y = 806;
                    // rowIndex is still zero only on the first page, so later pages get the
                    // continuation title.
                    showCenteredText(content, fontBold, 14, PDRectangle.A4.getWidth() / 2, y, rowIndex == 0 ? "ROL DE PAGOS" : "ROL DE PAGOS · CONTINUACIÓN");
                    y -= 34;
                    showCenteredText(content, fontBold, 11, PDRectangle.A4.getWidth() / 2, y, normalizeText(company));
                    y -= 18;
                    showText(content, fontBold, 8, left, y, "RUC / ID:");
                    showText(content, font, 8, left + 55, y, normalizeText(ruc));
                    showText(content, fontBold, 8, 350, y, "PERÍODO:");
                    showText(content, font, 8, 410, y, formatPeriod(month));
                    y -= 28;
                    showText(content, fontBold, 8, left, y, "EMPLEADO:");
                    showText(content, font, 8, left + 62, y, normalizeText(payroll.name()));
                    showText(content, fontBold, 8, 350, y, "CÉDULA / ID:");
                    showText(content, font, 8, 420, y, normalizeText(payroll.id()));
                    y -= 16;
                    showText(content, fontBold, 8, left, y, "CARGO:");
                    showText(content, font, 8, left + 62, y, normalizeText(employee == null ? "" : employee.position()));
                    showText(content, fontBold, 8, 350, y, "CONTRATO:");
                    showText(content, font, 8, 420, y, normalizeText(employee == null ? "" : employee.contractType()));
                    y -= 24;

                    float headerHeight = 18;
                    // drawBox treats y as the top edge, so this header box occupies y down to y -
                    // 18.
                    drawBox(content, left, y, tableWidth, headerHeight);
                    drawBox(content, rightColumn, y, tableWidth, headerHeight);
                    showCenteredText(content, fontBold, 9, left + tableWidth / 2, y - 12, "INGRESOS");
                    showCenteredText(content, fontBold, 9, rightColumn + tableWidth / 2, y - 12, "EGRESOS");
                    y -= headerHeight;

                    float rowHeight = 18;
                    int renderedRows = 0;
                    // Rows stop once y drops below 150, keeping room for the note or the totals.
                    // Example: the header ends at y 668 (806 − 34 − 18 − 28 − 16 − 24 − 18), so
                    // rows start at 668, 650 and so on, and 29 rows fit before y reaches 146.
                    while (rowIndex < maxRows && y >= 150) {
                        drawBox(content, left, y, tableWidth, rowHeight);
                        drawBox(content, rightColumn, y, tableWidth, rowHeight);
                        if (rowIndex < incomes.size()) {
                            LaborRepository.PayrollLine item = incomes.get(rowIndex);
                            // Names longer than 34 characters are cut to 31 characters plus "...",
                            // so they stay inside the 253 pt column at 7 pt.
                            showText(content, font, 7, left + 3, y - 12, truncate(item.name(), 34));
                            showRightText(content, font, 7, left + tableWidth - 4, y - 12, formatMoney(item.amount()));
                        }
                        if (rowIndex < deductions.size()) {
                            LaborRepository.PayrollLine item = deductions.get(rowIndex);
                            showText(content, font, 7, rightColumn + 3, y - 12, truncate(item.name(), 34));
                            showRightText(content, font, 7, rightColumn + tableWidth - 4, y - 12, formatMoney(item.amount()));
                        }
                        y -= rowHeight;
                        rowIndex++;
                        renderedRows++;
                    }

                    // When lines remain, the next outer pass starts a fresh page from rowIndex.
                    // The totals appear only on the page that finishes the table.
                    if (rowIndex < maxRows) {
                        showText(content, font, 7, left, y - 8, "Continúa en la siguiente página...");
                    } else {
                        drawBox(content, left, y, tableWidth, 20);
                        drawBox(content, rightColumn, y, tableWidth, 20);
                        showText(content, fontBold, 8, left + 3, y - 13, "TOTAL INGRESOS");
                        showRightText(content, fontBold, 8, left + tableWidth - 4, y - 13, formatMoney(payroll.gross()));
                        showText(content, fontBold, 8, rightColumn + 3, y - 13, "TOTAL EGRESOS");
                        showRightText(content, fontBold, 8, rightColumn + tableWidth - 4, y - 13, formatMoney(payroll.individualIess() + payroll.otherDeductions()));
                        y -= 20;

                        // The net box spans both columns and the 17 pt gap between them (306 − 36
                        // − 253), so 253 × 2 + 17 = 523 ends at the right table's edge.
                        drawBox(content, left, y, tableWidth * 2 + 17, 22);
                        String netText = "TOTAL A RECIBIR: " + formatMoney(payroll.net());
                        // Centers on (36 + 306 + 253) / 2 = 297.5, the midpoint between the left
                        // table's start and the right table's end.
                        showCenteredText(content, fontBold, 10, (left + rightColumn + tableWidth) / 2, y - 15, netText);
                        y -= 34;

                        String obs = normalizeText(observations == null ? "" : observations);
                        List<String> obsLines = wrapText(obs, 95);
                        // Estimates the height as 24 for the label, 11 per wrapped line (at least
                        // one) and 75 for the signature block. Example: three lines need 24 + 33 +
                        // 75 = 132, so at y 300 the block fits because 300 − 132 = 168 is at least
                        // 45.
                        float needed = 24 + Math.max(1, obsLines.size()) * 11 + 75;
                        // Observations and signatures go to a page of their own when they do not fit here.
                        if (y - needed < 45) {
                            // The extra page is added only after this page's content stream closes
                            // at the end of the try block.
                            continuedToNext = true;
                        } else {
                            showText(content, fontBold, 8, left, y, "OBSERVACIONES:");
                            y -= 12;
                            for (String line : obsLines) {
                                showText(content, font, 8, left, y, line);
                                y -= 11;
                            }
                            // The signature lines sit 28 pt below the last observation but never
                            // below 55, which keeps the two captions, drawn 13 and 27 pt lower, on
                            // the page.
                            float signY = Math.max(55, y - 28);
                            drawLine(content, left, signY, left + 190, signY);
                            // The right line runs from 365 to 555, centered at 460 (rightColumn +
                            // 154). The left line runs from 36 to 226, centered at 131 (left +
                            // 95), where the captions are centered.
                            drawLine(content, rightColumn + 59, signY, rightColumn + 249, signY);
                            showCenteredText(content, font, 8, left + 95, signY - 13, "EMPLEADOR / RESPONSABLE");
                            showCenteredText(content, font, 8, rightColumn + 154, signY - 13, "TRABAJADOR");
                            showCenteredText(content, font, 8, left + 95, signY - 27, normalizeText(signer == null ? "" : signer));
                            showCenteredText(content, font, 8, rightColumn + 154, signY - 27, normalizeText(payroll.name()));
                        }
                    }
                }

                // continuedToNext is set only after all rows are drawn, so this page is always the
                // last one and the outer loop ends after it.
                if (continuedToNext) {
                    PDPage extraPage = new PDPage(PDRectangle.A4);
                    document.addPage(extraPage);
                    try (PDPageContentStream content = new PDPageContentStream(document, extraPage)) {
                        float y = 806;
                        showCenteredText(content, fontBold, 14, PDRectangle.A4.getWidth() / 2, y, "ROL DE PAGOS · OBSERVACIONES Y FIRMAS");
                        y -= 34;
                        showCenteredText(content, fontBold, 11, PDRectangle.A4.getWidth() / 2, y, normalizeText(company));
                        y -= 18;
                        // Repeats the period, worker and id on one line so the separate page can
                        // still be matched to its payslip.
                        showText(content, font, 8, left, y, "Período: " + formatPeriod(month) + "   |   Trabajador: " + normalizeText(payroll.name()) + "   |   Cédula / ID: " + normalizeText(payroll.id()));
                        y -= 32;
                        showText(content, fontBold, 8, left, y, "OBSERVACIONES:");
                        y -= 14;
                        for (String line : wrapText(observations == null ? "" : observations, 95)) {
                            showText(content, font, 8, left, y, line);
                            y -= 11;
                        }
                        // The signatures go 45 pt below the observations but never lower than 80
                        // pt from the page bottom.
                        y = Math.max(80, y - 45);
                        drawLine(content, left, y, left + 190, y);
                        drawLine(content, rightColumn + 59, y, rightColumn + 249, y);
                        showCenteredText(content, font, 8, left + 95, y - 13, "EMPLEADOR / RESPONSABLE");
                        showCenteredText(content, font, 8, rightColumn + 154, y - 13, "TRABAJADOR");
                        showCenteredText(content, font, 8, left + 95, y - 27, normalizeText(signer == null ? "" : signer));
                        showCenteredText(content, font, 8, rightColumn + 154, y - 27, normalizeText(payroll.name()));
                    }
                }
            }

            // Saving happens once, after every page and its content stream are complete.
            document.save(destination.toFile());
        }
        return destination;
    }

    /**
     * Draws the same landscape table as payrollGlobalPdf with nine columns. The widths sum to 655
     * pt and seven amounts are totaled.
     */
    public Path provisionsPdf(Path destination, String ruc, String company, YearMonth month, List<LaborCalculationService.ProvisionRow> rows) throws Exception {
        try (PDDocument document = new PDDocument()) {
            PdfTableWriter writer = new PdfTableWriter(document, true, company, ruc, "ROL DE PROVISIONES", month);
            String[] headers = {"Cédula", "Trabajador", "Sueldo", "D13", "D14", "Vacaciones", "Fondos", "IESS pat.", "Total"};
            float[] widths = {65, 175, 60, 55, 55, 60, 60, 60, 65};
            writer.addHeader(headers, widths);

            double[] totals = new double[7];
            for (LaborCalculationService.ProvisionRow item : rows) {
                writer.addRow(new String[]{item.id(), item.name(), formatMoney(item.salary()), formatMoney(item.thirteenth()), formatMoney(item.fourteenth()), formatMoney(item.vacation()), formatMoney(item.reserve()), formatMoney(item.employerIess()), formatMoney(item.total())}, widths, false);
                double[] values = {item.salary(), item.thirteenth(), item.fourteenth(), item.vacation(), item.reserve(), item.employerIess(), item.total()};
                for (int i = 0; i < values.length; i++) {
                    totals[i] += values[i];
                }
            }

            writer.addRow(new String[]{"", "TOTALES", formatMoney(totals[0]), formatMoney(totals[1]), formatMoney(totals[2]), formatMoney(totals[3]), formatMoney(totals[4]), formatMoney(totals[5]), formatMoney(totals[6])}, widths, true);
            writer.finish();
            document.save(destination.toFile());
        }
        return destination;
    }

    /**
     * Keeps the lines whose type equals the given type, ignoring case. A null type never matches
     * and null lines return an empty list. The result is sorted by sortOrder and then by name, so
     * lines with equal order fall back to alphabetical order.
     */
    private static List<LaborRepository.PayrollLine> filterLines(List<LaborRepository.PayrollLine> lines, String type) {
        List<LaborRepository.PayrollLine> result = new ArrayList<>();
        if (lines != null) {
            for (LaborRepository.PayrollLine line : lines) {
                if (type.equalsIgnoreCase(line.type())) {
                    result.add(line);
                }
            }
        }
        result.sort(Comparator.comparingInt(LaborRepository.PayrollLine::sortOrder).thenComparing(LaborRepository.PayrollLine::name));
        return result;
    }

    /**
     * Turns the PayrollRow amounts into eight fixed lines, six incomes and two deductions, even
     * when an amount is zero. The sortOrder values 10–90 put salary first and the "other" lines
     * last on each side. Only the salary line sets the four boolean arguments to true.
     */
    private static List<LaborRepository.PayrollLine> buildSystemLines(LaborCalculationService.PayrollRow payroll) {
        if (payroll == null) {
            return List.of();
        }
        return List.of(
                new LaborRepository.PayrollLine("SYS_SUELDO", "SUELDO FIJO", "INGRESO", payroll.salary(), true, true, true, true, "SISTEMA", "", 10),
                new LaborRepository.PayrollLine("SYS_HORAS_EXTRA", "HORAS SUPLEMENTARIAS / EXTRAORDINARIAS", "INGRESO", payroll.overtime(), false, false, false, false, "SISTEMA", "", 20),
                new LaborRepository.PayrollLine("SYS_DECIMO13", "DÉCIMO TERCERO MENSUALIZADO", "INGRESO", payroll.thirteenth(), false, false, false, false, "SISTEMA", "", 30),
                new LaborRepository.PayrollLine("SYS_DECIMO14", "DÉCIMO CUARTO MENSUALIZADO", "INGRESO", payroll.fourteenth(), false, false, false, false, "SISTEMA", "", 40),
                new LaborRepository.PayrollLine("SYS_FONDOS", "FONDOS DE RESERVA", "INGRESO", payroll.reserve(), false, false, false, false, "SISTEMA", "", 50),
                new LaborRepository.PayrollLine("SYS_OTROS_ING", "OTROS INGRESOS", "INGRESO", payroll.otherIncome(), false, false, false, false, "SISTEMA", "", 90),
                new LaborRepository.PayrollLine("SYS_IESS_PERSONAL", "APORTE PERSONAL IESS", "DESCUENTO", payroll.individualIess(), false, false, false, false, "SISTEMA", "", 10),
                new LaborRepository.PayrollLine("SYS_OTROS_DESC", "OTROS DESCUENTOS", "DESCUENTO", payroll.otherDeductions(), false, false, false, false, "SISTEMA", "", 90)
        );
    }

    /**
     * Fills rows 0–3, merging the title and company across columns 0–5, and leaves row 4 blank.
     * Both callers start their header row at 5 and freeze panes at that row.
     */
    private static void writeSheetHeader(Sheet sheet, TableStyles styles, String company, String ruc, String title, YearMonth month) {
        setTextCell(sheet.createRow(0), 0, title, styles.titleStyle);
        sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, 5));
        setTextCell(sheet.createRow(1), 0, company, styles.subtitleStyle);
        sheet.addMergedRegion(new CellRangeAddress(1, 1, 0, 5));
        setTextCell(sheet.createRow(2), 0, "RUC / ID: " + ruc, styles.textStyle);
        setTextCell(sheet.createRow(3), 0, "Período: " + formatPeriod(month), styles.textStyle);
    }

    /**
     * Creates any missing parent directories first. toAbsolutePath makes a bare file name resolve
     * against the working directory, so the parent is found. Files.newOutputStream with no options
     * creates the file or truncates an existing one.
     */
    private static void saveWorkbook(Workbook workbook, Path destination) throws Exception {
        Path parent = destination.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        try (OutputStream out = Files.newOutputStream(destination)) {
            workbook.write(out);
        }
    }

    /**
     * A null value is stored as an empty string, so the cell is always a string cell and carries
     * the style.
     */
    private static void setTextCell(Row row, int col, String value, CellStyle style) {
        Cell cell = row.createCell(col);
        cell.setCellValue(value == null ? "" : value);
        cell.setCellStyle(style);
    }

    /**
     * The value is rounded by LaborMoney.round before it is stored. Grouping and decimals come
     * from the cell style's number format.
     */
    private static void setNumberCell(Row row, int col, double value, CellStyle style) {
        Cell cell = row.createCell(col);
        cell.setCellValue(LaborMoney.round(value));
        cell.setCellStyle(style);
    }

    /**
     * Every cell in the span gets the style so the borders appear across the whole merged area.
     * Only the first cell holds the text.
     */
    private static void setMergedTextCell(Sheet sheet, Row row, int firstCol, int lastCol, String value, CellStyle style) {
        setTextCell(row, firstCol, value, style);
        for (int col = firstCol + 1; col <= lastCol; col++) {
            setTextCell(row, col, "", style);
        }
        sheet.addMergedRegion(new CellRangeAddress(row.getRowNum(), row.getRowNum(), firstCol, lastCol));
    }

    /**
     * autoSizeColumn measures the current content. Then 500 units of padding are added and the
     * width is clamped between 2800 and 18000, about 11 to 70 characters at 256 units per
     * character.
     */
    private static void autoSizeColumns(Sheet sheet, int columnCount) {
        for (int col = 0; col < columnCount; col++) {
            sheet.autoSizeColumn(col);
            sheet.setColumnWidth(col, Math.min(18000, Math.max(2800, sheet.getColumnWidth(col) + 500)));
        }
    }

    /**
     * Locale.US gives comma grouping and dot decimals whatever the default locale is. Example:
     * 1234.5 becomes "1,234.50".
     */
    private static String formatMoney(double value) {
        return String.format(Locale.US, "%,.2f", LaborMoney.round(value));
    }

    /**
     * A null month gives an empty string, so headers still render with a blank period.
     */
    private static String formatPeriod(YearMonth month) {
        return month == null ? "" : monthFormatter.format(month.atDay(1)).toUpperCase(new Locale("es", "EC"));
    }

    /**
     * Maps en and em dashes to a hyphen, curly double quotes to straight quotes and the right
     * single quote to an apostrophe. A null value gives an empty string. Every other character,
     * including accented letters, is left as is.
     */
    private static String normalizeText(String value) {
        if (value == null) {
            return "";
        }
        return value.replace('–', '-').replace('—', '-').replace('“', '"').replace('”', '"').replace('’', '\'');
    }

    /**
     * The result never exceeds maxLength when maxLength is 3 or more. Example: with 34, a
     * 40-character name keeps its first 31 characters plus "...". A maxLength below 3 yields just
     * "...".
     */
    private static String truncate(String value, int maxLength) {
        String normalized = normalizeText(value);
        if (normalized.length() <= maxLength) {
            return normalized;
        }
        return normalized.substring(0, Math.max(0, maxLength - 3)) + "...";
    }

    /**
     * Breaks at the last space at or before width and trims the remainder. When there is no such
     * space, the text is cut hard at width. Null or blank input returns one empty line, so callers
     * always get at least one. Example: width 10 and "hola mundo grande" give "hola mundo" and
     * "grande".
     */
    private static List<String> wrapText(String value, int width) {
        List<String> lines = new ArrayList<>();
        String remaining = value == null ? "" : value.trim();
        if (remaining.isEmpty()) {
            lines.add("");
            return lines;
        }
        while (remaining.length() > width) {
            int breakAt = remaining.lastIndexOf(' ', width);
            if (breakAt < 1) {
                breakAt = width;
            }
            lines.add(remaining.substring(0, breakAt));
            remaining = remaining.substring(breakAt).trim();
        }
        lines.add(remaining);
        return lines;
    }

    /**
     * Every text drawing in the PDF passes through here, so all output is normalized even when the
     * caller already normalized it.
     */
    private static void showText(PDPageContentStream content, PDType1Font font, float size, float x, float y, String text) throws Exception {
        content.beginText();
        content.setFont(font, size);
        content.newLineAtOffset(x, y);
        content.showText(normalizeText(text));
        content.endText();
    }

    private static void showCenteredText(PDPageContentStream content, PDType1Font font, float size, float centerX, float y, String text) throws Exception {
        String normalized = normalizeText(text);
        // getStringWidth is in thousandths of the font size, so dividing by 1000 and multiplying
        // by size gives points. Example: a width of 5000 at size 8 is 40 pt, so the text starts 20
        // pt left of centerX.
        float width = font.getStringWidth(normalized) / 1000 * size;
        showText(content, font, size, centerX - width / 2, y, normalized);
    }

    private static void showRightText(PDPageContentStream content, PDType1Font font, float size, float rightX, float y, String text) throws Exception {
        String normalized = normalizeText(text);
        float width = font.getStringWidth(normalized) / 1000 * size;
        // Starts the text one full width left of rightX, so its end meets rightX. Example: 30 pt
        // of text ending at 285 starts at 255.
        showText(content, font, size, rightX - width, y, normalized);
    }

    private static void drawBox(PDPageContentStream content, float x, float y, float width, float height) throws Exception {
        // Callers pass the top edge while PDF rectangles start at the lower-left corner, hence y -
        // height.
        content.addRect(x, y - height, width, height);
        content.stroke();
    }

    private static void drawLine(PDPageContentStream content, float x1, float y1, float x2, float y2) throws Exception {
        content.moveTo(x1, y1);
        content.lineTo(x2, y2);
        content.stroke();
    }

    /**
     * Returns the next baseline, one font size plus a 3 pt gap below. Example: a 13 pt title at
     * 567 returns 551.
     */
    private static float drawTextRow(PDPageContentStream content, PDType1Font font, float size, float x, float y, String text) throws Exception {
        showText(content, font, size, x, y, text);
        return y - size - 3;
    }

    /**
     * Holds the styles for the single-worker payslip sheet. The title, subtitle and bold fonts are
     * created once and shared by several styles.
     */
    private static final class PayrollStyles {
        final CellStyle titleStyle;
        final CellStyle subtitleStyle;
        final CellStyle valueStyle;
        final CellStyle labelStyle;
        final CellStyle sectionStyle;
        final CellStyle itemTextStyle;
        final CellStyle itemAmountStyle;
        final CellStyle totalLabelStyle;
        final CellStyle totalAmountStyle;
        final CellStyle netLabelStyle;
        final CellStyle netAmountStyle;
        final CellStyle notesStyle;
        final CellStyle signatureStyle;

        /**
         * Creates every style up front so cells reuse a fixed set instead of adding a new style
         * per cell to the workbook.
         */
        PayrollStyles(Workbook workbook) {
            Font title = workbook.createFont();
            title.setBold(true);
            title.setFontHeightInPoints((short) 14);

            Font subtitle = workbook.createFont();
            subtitle.setBold(true);
            subtitle.setFontHeightInPoints((short) 11);

            Font bold = workbook.createFont();
            bold.setBold(true);

            titleStyle = workbook.createCellStyle();
            titleStyle.setFont(title);
            titleStyle.setAlignment(HorizontalAlignment.CENTER);

            subtitleStyle = workbook.createCellStyle();
            subtitleStyle.setFont(subtitle);
            subtitleStyle.setAlignment(HorizontalAlignment.CENTER);

            valueStyle = workbook.createCellStyle();
            valueStyle.setWrapText(true);

            labelStyle = workbook.createCellStyle();
            labelStyle.setFont(bold);
            labelStyle.setWrapText(true);

            sectionStyle = createStyle(workbook, bold, HorizontalAlignment.CENTER);
            itemTextStyle = createStyle(workbook, null, HorizontalAlignment.LEFT);
            itemAmountStyle = createStyle(workbook, null, HorizontalAlignment.RIGHT);
            // The format "#,##0.00" shows grouping and two decimals while the cell keeps its
            // numeric value.
            itemAmountStyle.setDataFormat(workbook.createDataFormat().getFormat("#,##0.00"));

            totalLabelStyle = createStyle(workbook, bold, HorizontalAlignment.LEFT);
            totalAmountStyle = createStyle(workbook, bold, HorizontalAlignment.RIGHT);
            totalAmountStyle.setDataFormat(workbook.createDataFormat().getFormat("#,##0.00"));

            netLabelStyle = createStyle(workbook, bold, HorizontalAlignment.CENTER);
            netAmountStyle = createStyle(workbook, bold, HorizontalAlignment.RIGHT);
            netAmountStyle.setDataFormat(workbook.createDataFormat().getFormat("#,##0.00"));

            notesStyle = createStyle(workbook, null, HorizontalAlignment.LEFT);
            notesStyle.setWrapText(true);
            notesStyle.setVerticalAlignment(VerticalAlignment.TOP);

            signatureStyle = workbook.createCellStyle();
            signatureStyle.setAlignment(HorizontalAlignment.CENTER);
            signatureStyle.setFont(bold);
            signatureStyle.setWrapText(true);
        }

        /**
         * Builds a bordered, vertically centered, wrapping style. A null font keeps the workbook
         * default.
         */
        private static CellStyle createStyle(Workbook workbook, Font font, HorizontalAlignment alignment) {
            CellStyle style = workbook.createCellStyle();
            if (font != null) {
                style.setFont(font);
            }
            style.setAlignment(alignment);
            style.setVerticalAlignment(VerticalAlignment.CENTER);
            style.setWrapText(true);
            TableStyles.applyBorders(style);
            return style;
        }
    }

    /**
     * Holds the styles for the global and provisions sheets. Its applyBorders is also used by
     * PayrollStyles.
     */
    private static final class TableStyles {
        final CellStyle titleStyle;
        final CellStyle subtitleStyle;
        final CellStyle headerStyle;
        final CellStyle textStyle;
        final CellStyle amountStyle;
        final CellStyle totalStyle;
        final CellStyle totalAmountStyle;

        TableStyles(Workbook workbook) {
            Font title = workbook.createFont();
            title.setBold(true);
            title.setFontHeightInPoints((short) 14);

            Font subtitle = workbook.createFont();
            subtitle.setBold(true);
            subtitle.setFontHeightInPoints((short) 11);

            Font header = workbook.createFont();
            header.setBold(true);
            header.setColor(IndexedColors.WHITE.getIndex());

            Font totalFont = workbook.createFont();
            totalFont.setBold(true);

            titleStyle = workbook.createCellStyle();
            titleStyle.setFont(title);

            subtitleStyle = workbook.createCellStyle();
            subtitleStyle.setFont(subtitle);

            headerStyle = workbook.createCellStyle();
            headerStyle.setFont(header);
            // The fill color shows only with a fill pattern, which is set on the next line.
            headerStyle.setFillForegroundColor(IndexedColors.DARK_BLUE.getIndex());
            headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            applyBorders(headerStyle);
            headerStyle.setAlignment(HorizontalAlignment.CENTER);

            textStyle = workbook.createCellStyle();
            applyBorders(textStyle);

            amountStyle = workbook.createCellStyle();
            applyBorders(amountStyle);
            amountStyle.setDataFormat(workbook.createDataFormat().getFormat("#,##0.00"));
            amountStyle.setAlignment(HorizontalAlignment.RIGHT);

            totalStyle = workbook.createCellStyle();
            totalStyle.setFont(totalFont);
            totalStyle.setFillForegroundColor(IndexedColors.LIGHT_YELLOW.getIndex());
            totalStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            applyBorders(totalStyle);

            totalAmountStyle = workbook.createCellStyle();
            // Copies font, fill and borders from totalStyle, so this must follow that style's
            // setup. The amount then overrides only the number format and alignment.
            totalAmountStyle.cloneStyleFrom(totalStyle);
            totalAmountStyle.setDataFormat(workbook.createDataFormat().getFormat("#,##0.00"));
            totalAmountStyle.setAlignment(HorizontalAlignment.RIGHT);
        }

        static void applyBorders(CellStyle style) {
            style.setBorderTop(BorderStyle.THIN);
            style.setBorderBottom(BorderStyle.THIN);
            style.setBorderLeft(BorderStyle.THIN);
            style.setBorderRight(BorderStyle.THIN);
        }
    }

    /**
     * Keeps a drawing cursor over a document: page, stream and y mark where the next row goes.
     * Calls must follow the order constructor, then addHeader or addRow, then finish, because the
     * last page's stream stays open until finish.
     */
    private static final class PdfTableWriter {
        final PDDocument document;
        final boolean landscape;
        final String company;
        final String ruc;
        final String title;
        final YearMonth month;
        final PDType1Font font;
        final PDType1Font fontBold;

        PDPage page;
        PDPageContentStream stream;
        float pageWidth;
        float y;
        /**
         * The left margin where the title block and every row start.
         */
        float left = 24;

        PdfTableWriter(PDDocument document, boolean landscape, String company, String ruc, String title, YearMonth month) throws Exception {
            this.document = document;
            this.landscape = landscape;
            this.company = company;
            this.ruc = ruc;
            this.title = title;
            this.month = month;
            this.font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            this.fontBold = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
            startPage();
        }

        /**
         * Closes the previous page's stream before opening a new one, because each page needs its
         * own content stream. Landscape swaps the A4 sides. The title block moves y from about 567
         * down to about 520.
         */
        void startPage() throws Exception {
            if (stream != null) {
                stream.close();
            }
            PDRectangle size = landscape ? new PDRectangle(PDRectangle.A4.getHeight(), PDRectangle.A4.getWidth()) : PDRectangle.A4;
            page = new PDPage(size);
            document.addPage(page);
            stream = new PDPageContentStream(document, page);
            pageWidth = size.getWidth();
            y = size.getHeight() - 28;

            y = drawTextRow(stream, fontBold, 13, left, y, title);
            y = drawTextRow(stream, fontBold, 9, left, y, normalizeText(company));
            y = drawTextRow(stream, font, 8, left, y, "RUC / ID: " + normalizeText(ruc) + "   |   Período: " + LaborPayrollFormatService.formatPeriod(month));
            y -= 8;
        }

        void addHeader(String[] headers, float[] widths) throws Exception {
            // Starts a new page below 70 so the header fits with room for rows under it.
            if (y < 70) {
                startPage();
            }
            float x = left;
            for (int i = 0; i < headers.length; i++) {
                drawCell(headers[i], x, y, widths[i], 16, true, true);
                x += widths[i];
            }
            y -= 16;
        }

        void addRow(String[] values, float[] widths, boolean bold) throws Exception {
            // Below 46 a new page starts, so a 15 pt row's bottom stays at least 31 pt above the
            // page edge.
            if (y < 46) {
                startPage();
            }
            float x = left;
            for (int i = 0; i < values.length; i++) {
                drawCell(values[i], x, y, widths[i], 15, bold, false);
                x += widths[i];
            }
            y -= 15;
        }

        /**
         * Draws the border, then drops characters from the end until the text fits within the
         * width minus 5. Example: a 55 pt cell allows 50 pt of text. The text is offset 2 pt from
         * the left and its baseline 4 pt above the bottom.
         */
        void drawCell(String text, float x, float top, float width, float height, boolean bold, boolean header) throws Exception {
            stream.addRect(x, top - height, width, height);
            stream.stroke();

            float fontSize = header ? 6.2F : 6;
            PDType1Font currentFont = header || bold ? fontBold : font;
            String safeText = normalizeText(text);
            while (!safeText.isEmpty() && currentFont.getStringWidth(safeText) / 1000 * fontSize > width - 5) {
                safeText = safeText.substring(0, safeText.length() - 1);
            }

            stream.beginText();
            stream.setFont(currentFont, fontSize);
            stream.newLineAtOffset(x + 2, top - height + 4);
            stream.showText(safeText);
            stream.endText();
        }

        /**
         * Clears stream after closing, so a second call does nothing.
         */
        void finish() throws Exception {
            if (stream != null) {
                stream.close();
                stream = null;
            }
        }
    }
}
