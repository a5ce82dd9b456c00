/*
 * Converts between an Excel workbook and an AtsXmlDocument. The static sheetColumns map fixes the
 * sheet names and header order. exportEmpty writes those headers over 200 text-formatted blank
 * rows, exportExample reopens that file and fills the first data row of the main sheets, and load
 * accepts only a workbook with exactly the same headers. load reads INFORMANTE first to create the
 * document, then COMPRAS, whose rows are indexed by a supplier, establishment, point and
 * sequential key so that RETENCIONES AIR rows can attach to them. It then reads VENTAS, ANULADOS
 * and ESTABLECIMIENTOS and returns counts and warnings in a Preview.
 */
package com.pritelor.taxengine.modules.ats.service;

import com.pritelor.taxengine.modules.ats.domain.AtsXmlDocument;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.w3c.dom.Element;

public final class AtsExcelTemplateService {
    /**
     * Insertion order is the sheet order of exported workbooks, and each array index is the column
     * index that load reads by position. Renaming or reordering a header makes load reject older
     * templates and shifts every positional mapping below.
     */
    private static final Map<String, String[]> sheetColumns = new LinkedHashMap<>();
    static {
        sheetColumns.put("INFORMANTE", new String[]{"RUC informante", "Razón social", "Año", "Mes",
                "Número de establecimientos"});
        sheetColumns.put("COMPRAS", new String[]{"Cod. sustento", "Tipo ID proveedor",
                "Identificación proveedor", "Tipo comprobante", "Parte relacionada SI/NO",
                "Fecha registro dd/MM/yyyy", "Establecimiento", "Punto emisión", "Secuencial",
                "Fecha emisión dd/MM/yyyy", "Autorización", "Base no objeto IVA", "Base tarifa 0%",
                "Base gravada", "Base exenta", "ICE", "IVA", "Forma de pago",
                "Tipo doc. relacionado", "Estab. relacionado", "Pto. relacionado",
                "Sec. relacionado", "Autorización relacionada"});
        // El join con la compra usa proveedor, establecimiento, punto y secuencial,
        // sin depender del número de fila ni de la autorización SRI.
        sheetColumns.put("RETENCIONES AIR", new String[]{"Proveedor ID", "Establecimiento compra",
                "Punto compra", "Secuencial compra", "Código AIR", "Base AIR", "Porcentaje AIR",
                "Valor retenido AIR", "Estab. retención", "Pto. retención", "Sec. retención",
                "Autorización retención", "Fecha retención dd/MM/yyyy"});
        sheetColumns.put("VENTAS", new String[]{"Tipo ID cliente", "Identificación cliente",
                "Parte relacionada SI/NO", "Tipo comprobante", "Tipo emisión",
                "Cantidad comprobantes", "Base no objeto IVA", "Base tarifa 0%", "Base gravada",
                "IVA", "ICE", "Retención IVA", "Retención renta", "Forma de pago"});
        sheetColumns.put("ANULADOS", new String[]{"Tipo comprobante", "Establecimiento",
                "Punto emisión", "Secuencial inicial", "Secuencial final", "Autorización"});
        sheetColumns.put("ESTABLECIMIENTOS", new String[]{"Código establecimiento", "Ventas establecimiento", "IVA compensado"});
    }

    /**
     * Counts only rows that load actually turned into XML elements, so blank rows are never
     * counted. establishments includes the fallback 001 record when that record is created.
     */
    public record Preview(AtsXmlDocument ats, int purchases, int incomeRetentions, int sales,
                          int annulled, int establishments, List<String> warnings) {
        public String summary() {
            return "Compras: %d · AIR: %d · Ventas: %d · Anulados: %d · Establecimientos: %d"
                    .formatted(purchases, incomeRetentions, sales, annulled, establishments);
        }
    }

    public void exportEmpty(Path target) throws Exception {
        try (var workbook = new XSSFWorkbook()) {
            var header = workbook.createCellStyle();
            header.setFillForegroundColor(IndexedColors.DARK_TEAL.getIndex());
            header.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            var headerFont = workbook.createFont(); headerFont.setBold(true);
            headerFont.setColor(IndexedColors.WHITE.getIndex()); header.setFont(headerFont);
            var text = workbook.createCellStyle();
            // The "@" format marks the cells as text, so identifiers typed as "001" or "000000123"
            // keep their leading zeros.
            text.setDataFormat(workbook.createDataFormat().getFormat("@"));
            for (var definition : sheetColumns.entrySet()) {
                Sheet sheet = workbook.createSheet(definition.getKey());
                Row row = sheet.createRow(0);
                String[] headers = definition.getValue();
                for (int i = 0; i < headers.length; i++) {
                    Cell cell = row.createCell(i, CellType.STRING);
                    cell.setCellValue(headers[i]); cell.setCellStyle(header);
                    // The width is the header length plus 3, clamped to 19..42 characters, times
                    // 256 because POI measures widths in 1/256 of a character. For example, "ICE"
                    // gets 19, "Autorización relacionada" (24 chars) gets 27, and a 50-char header
                    // gets 42.
                    sheet.setColumnWidth(i, Math.min(42, Math.max(19, headers[i].length() + 3)) * 256);
                }
                // Freezes row 0 so the headers stay visible while scrolling.
                sheet.createFreezePane(0, 1);
                sheet.setAutoFilter(new CellRangeAddress(0, 0, 0, headers.length - 1));
                // Rows 1 to 200 are pre-created as blank text cells. load skips them through
                // isEmptyRow, so an untouched template imports with no data rows.
                for (int r = 1; r <= 200; r++) {
                    Row dataRow = sheet.createRow(r);
                    for (int i = 0; i < headers.length; i++) dataRow.createCell(i, CellType.BLANK).setCellStyle(text);
                }
            }
            try (OutputStream output = Files.newOutputStream(target)) { workbook.write(output); }
        }
    }

    /** Plantilla con una fila de ejemplo ficticia en cada hoja principal. */
    public void exportExample(Path target) throws Exception {
        // Writes the empty template first, then reads it back into memory and rewrites the same
        // target. target therefore ends up holding the headers plus the example rows.
        exportEmpty(target);
        try (InputStream input = Files.newInputStream(target);
             var workbook = new XSSFWorkbook(input)) {
            fillExampleRow(workbook, "INFORMANTE", new String[]{
                    "1799999999001", "EMPRESA DEMOSTRACION ATS (FICTICIA)", "2026", "10", "1"});
            fillExampleRow(workbook, "COMPRAS", new String[]{
                    "01", "04", "1798888888001", "01", "NO", "15/10/2026", "001",
                    "001", "000000123", "15/10/2026",
                    "1510202601179888888800120010010000001231234567810",
                    "0.00", "0.00", "100.00", "0.00", "0.00", "15.00", "20",
                    "", "", "", "", ""});
            fillExampleRow(workbook, "RETENCIONES AIR", new String[]{
                    "1798888888001", "001", "001", "000000123", "332", "100.00", "2.00", "2.00",
                    "001", "001", "000000045",
                    "1610202607179999999900120010010000000451234567816",
                    "16/10/2026"});
            fillExampleRow(workbook, "VENTAS", new String[]{
                    "05", "0999999999", "NO", "01", "E", "1", "0.00", "0.00", "200.00",
                    "30.00", "0.00", "0.00", "0.00", "20"});
            // ANULADOS gets no example row and keeps only blank rows.
            fillExampleRow(workbook, "ESTABLECIMIENTOS", new String[]{"001", "230.00", "0.00"});
            try (OutputStream output = Files.newOutputStream(target)) { workbook.write(output); }
        }
    }

    private static void fillExampleRow(Workbook workbook,
                                       String sheetName, String[] values) {
        // Index 1 is the first data row, shown as row 2 in Excel. The row and cells are created
        // only if they are missing.
        var sheet = workbook.getSheet(sheetName); var row = sheet.getRow(1);
        if (row == null) row = sheet.createRow(1);
        for (int i = 0; i < values.length; i++) {
            var cell = row.getCell(i); if (cell == null) cell = row.createCell(i);
            // Every value, amounts included, is stored as a string. load reads it back as text and
            // normalizes amounts through formatAmount.
            cell.setCellValue(values[i]);
        }
    }

    public Preview load(Path source) throws Exception {
        try (InputStream input = Files.newInputStream(source); Workbook workbook = WorkbookFactory.create(input)) {
            for (var definition : sheetColumns.entrySet()) {
                Sheet sheet = workbook.getSheet(definition.getKey());
                if (sheet == null) throw new IllegalArgumentException("Falta la hoja " + definition.getKey());
                for (int i = 0; i < definition.getValue().length; i++) {
                    // Each header must match after trimming; a missing header row gives "" and
                    // fails. The check runs for every sheet before any data is read.
                    if (!definition.getValue()[i].equals(cellText(sheet.getRow(0), i))) {
                        throw new IllegalArgumentException("Encabezado incompatible en " + definition.getKey()
                                + ", columna " + (i + 1) + ". Descargue la plantilla vigente.");
                    }
                }
            }
            // Only the first data row of INFORMANTE is read; any further rows are ignored.
            Row info = workbook.getSheet("INFORMANTE").getRow(1);
            String ruc = cellText(info, 0), name = cellText(info, 1), yearText = cellText(info, 2),
                    monthText = cellText(info, 3), establishmentText = cellText(info, 4);
            // Year must be 2000 to 2099. Month accepts 1 to 12 with an optional leading zero, so
            // "7" and "07" pass while "00" and "13" fail.
            if (!ruc.matches("[0-9]{13}") || name.isBlank() || !yearText.matches("20[0-9]{2}")
                    || !monthText.matches("0?[1-9]|1[0-2]")) {
                throw new IllegalArgumentException("En INFORMANTE, fila 2, complete RUC de 13 dígitos, razón social, año y mes.");
            }
            int year = Integer.parseInt(yearText), month = Integer.parseInt(monthText);
            // A blank cell counts as 1, and non-integer text throws.
            int declaredEstablishments = parseCount(establishmentText, 1);
            if (declaredEstablishments < 1 || declaredEstablishments > 999) {
                throw new IllegalArgumentException("Número de establecimientos debe estar entre 1 y 999.");
            }
            AtsXmlDocument document = AtsXmlDocument.create(ruc, name, year, month, declaredEstablishments);
            List<String> warnings = new ArrayList<>();
            int purchases = 0, airRows = 0, sales = 0, annulled = 0, establishments = 0;
            Map<String, Element> purchaseByKey = new HashMap<>();
            for (Row row : dataRows(workbook.getSheet("COMPRAS"))) {
                if (isEmptyRow(row)) continue;
                // Columns 2, 6, 7 and 8 are supplier ID, establishment, point and sequential. The
                // same key is rebuilt from columns 0 to 3 of RETENCIONES AIR, so both sheets must
                // spell those values identically.
                String key = purchaseKey(cellText(row, 2), cellText(row, 6), cellText(row, 7), cellText(row, 8));
                if (cellText(row, 2).isBlank() || cellText(row, 6).isBlank() || cellText(row, 7).isBlank() || cellText(row, 8).isBlank()) {
                    throw new IllegalArgumentException("COMPRAS fila " + (row.getRowNum() + 1) + ": proveedor y número de comprobante obligatorios.");
                }
                // A second row with the same key is rejected, because retention rows could not
                // tell the two purchases apart.
                if (purchaseByKey.containsKey(key)) throw new IllegalArgumentException("Compra duplicada en fila " + (row.getRowNum() + 1) + ": " + key);
                Element purchase = document.addPurchase();
                // The array position is the source column, from 0 to 16. Positions 11 to 16 (Base
                // no objeto IVA through IVA) are the ones isAmountColumn routes through
                // formatAmount.
                String[] mapped = {"codSustento", "tpIdProv", "idProv", "tipoComprobante", "parteRel",
                        "fechaRegistro", "establecimiento", "puntoEmision", "secuencial", "fechaEmision",
                        "autorizacion", "baseNoGraIva", "baseImponible", "baseImpGrav", "baseImpExe", "montoIce", "montoIva"};
                for (int i = 0; i < mapped.length; i++) {
                    document.set(purchase, mapped[i], isAmountColumn(i) ? formatAmount(cellText(row, i)) : cellText(row, i));
                }
                // A blank related-party flag is stored as "NO".
                if (document.text(purchase, "parteRel").isBlank()) document.set(purchase, "parteRel", "NO");
                if (!cellText(row, 17).isBlank()) document.set(purchase, "formasDePago/formaPago", cellText(row, 17));
                String[] related = {"docModificado", "estabModificado", "ptoEmiModificado", "secModificado", "autModificado"};
                // Columns 18 to 22 map in order to the related-document fields, and each is set
                // only when the cell is non-blank.
                for (int i = 0; i < related.length; i++) if (!cellText(row, 18 + i).isBlank()) document.set(purchase, related[i], cellText(row, 18 + i));
                // Every imported purchase gets the same fixed pagoExterior block, with "01" for
                // the first two fields and "NA" for the other four, whatever the sheet holds.
                document.set(purchase, "pagoExterior/pagoLocExt", "01");
                document.set(purchase, "pagoExterior/tipoRegi", "01");
                for (String field : List.of("paisEfecPagoGen", "paisEfecPago", "aplicConvDobTrib", "pagExtSujRetNorLeg")) {
                    document.set(purchase, "pagoExterior/" + field, "NA");
                }
                purchaseByKey.put(key, purchase); purchases++;
                // The check reads the value back from the document, so it warns whenever column 10
                // was blank.
                if (document.text(purchase, "autorizacion").isBlank()) {
                    warnings.add("Compra " + key + ": falta autorización.");
                }
            }
            for (Row row : dataRows(workbook.getSheet("RETENCIONES AIR"))) {
                if (isEmptyRow(row)) continue;
                String key = purchaseKey(cellText(row, 0), cellText(row, 1), cellText(row, 2), cellText(row, 3));
                // Purchases are indexed before this loop, so a retention row always needs a
                // matching COMPRAS row; sheet order has no effect.
                Element purchase = purchaseByKey.get(key);
                if (purchase == null) throw new IllegalArgumentException("RETENCIONES AIR fila " + (row.getRowNum() + 1) + ": no existe la compra de sustento " + key);
                Element detail = document.addRetention(purchase);
                String[] fields = {"codRetAir", "baseImpAir", "porcentajeAir", "valRetAir"};
                // Column 4 (the AIR code) is copied as text, while columns 5 to 7 (base,
                // percentage and withheld value) go through formatAmount, so "2" becomes "2.00".
                for (int i = 0; i < fields.length; i++) document.set(detail, fields[i], i == 0 ? cellText(row, 4) : formatAmount(cellText(row, 4 + i)));
                String[] retention = {"estabRetencion1", "ptoEmiRetencion1", "secRetencion1", "autRetencion1", "fechaEmiRet1"};
                // The retention voucher fields are written on the purchase, not on the detail.
                // With several AIR rows for one purchase, a later non-blank value replaces an
                // earlier one.
                for (int i = 0; i < retention.length; i++) if (!cellText(row, 8 + i).isBlank()) document.set(purchase, retention[i], cellText(row, 8 + i));
                airRows++;
            }
            for (Row row : dataRows(workbook.getSheet("VENTAS"))) {
                if (isEmptyRow(row)) continue;
                Element saleRow = document.addSale();
                String[] fields = {"tpIdCliente", "idCliente", "parteRelVtas", "tipoComprobante", "tipoEmision",
                        "numeroComprobantes", "baseNoGraIva", "baseImponible", "baseImpGrav", "montoIva", "montoIce",
                        "valorRetIva", "valorRetRenta"};
                // Columns 0 to 4 are copied as text, and columns 5 to 12 pass through
                // formatAmount, so a blank cell there becomes "0.00".
                for (int i = 0; i < fields.length; i++) document.set(saleRow, fields[i], i >= 5 ? formatAmount(cellText(row, i)) : cellText(row, i));
                if (!cellText(row, 13).isBlank()) document.set(saleRow, "formasDePago/formaPago", cellText(row, 13));
                sales++;
            }
            for (Row row : dataRows(workbook.getSheet("ANULADOS"))) {
                if (isEmptyRow(row)) continue;
                Element annulledRow = document.addAnulled();
                String[] fields = {"tipoComprobante", "establecimiento", "puntoEmision", "secuencialInicio", "secuencialFin", "autorizacion"};
                // Every ANULADOS column is copied as trimmed text, with no amount formatting.
                for (int i = 0; i < fields.length; i++) document.set(annulledRow, fields[i], cellText(row, i));
                annulled++;
            }
            for (Row row : dataRows(workbook.getSheet("ESTABLECIMIENTOS"))) {
                if (isEmptyRow(row)) continue;
                Element establishment = document.addSalesEstablishment();
                document.set(establishment, "codEstab", cellText(row, 0));
                document.set(establishment, "ventasEstab", formatAmount(cellText(row, 1)));
                document.set(establishment, "ivaComp", formatAmount(cellText(row, 2)));
                establishments++;
            }
            // If no establishment rows exist, one 001 record with zero amounts is added. It counts
            // toward the comparison with the declared number below.
            if (establishments == 0) {
                Element establishment = document.addSalesEstablishment();
                document.set(establishment, "codEstab", "001");
                document.set(establishment, "ventasEstab", "0.00");
                document.set(establishment, "ivaComp", "0.00");
                establishments++;
                warnings.add("No se ingresaron establecimientos; se creó un registro 001 para revisión.");
            }
            // A mismatch with the declared number only adds a warning; the import still succeeds.
            if (declaredEstablishments != establishments) {
                warnings.add("INFORMANTE declara " + declaredEstablishments
                        + " establecimientos, pero la hoja contiene " + establishments + ".");
            }
            // This runs only after every sheet has been read, so all sales and establishment rows
            // are already in the document.
            document.recalculateTotalVentas();
            document.setGeneratedFromSri(false);
            return new Preview(document, purchases, airRows, sales, annulled, establishments, warnings);
        }
    }
    private static boolean isAmountColumn(int index) { return index >= 11 && index <= 16; }
    /**
     * Blank becomes "0.00". A comma decimal is turned into a dot and Locale.ROOT keeps the output
     * dot-separated, so "1234,5" gives "1234.50". "1.234,50" becomes "1.234.50", which does not
     * parse and throws.
     */
    private static String formatAmount(String value) {
        if (value.isBlank()) return "0.00";
        try { return String.format(Locale.ROOT, "%.2f", Double.parseDouble(value.replace(",", "."))); }
        catch (Exception ignored) { throw new IllegalArgumentException("Importe no numérico: " + value); }
    }
    private static String cellText(Row row, int index) {
        // A null row or a missing cell reads as "", so short or absent rows behave like blank
        // cells.
        if (row == null || row.getCell(index) == null) return "";
        Cell cell = row.getCell(index);
        if (cell.getCellType() == CellType.STRING) return cell.getStringCellValue().trim();
        // Non-string cells are rendered with DataFormatter in Locale.ROOT, so a numeric 100 reads
        // as "100".
        return new DataFormatter(Locale.ROOT).formatCellValue(cell).trim();
    }
    private static int parseCount(String value, int fallback) {
        // Blank returns the fallback, and any parse failure becomes IllegalArgumentException.
        try { return value.isBlank() ? fallback : Integer.parseInt(value); }
        catch (Exception ignored) { throw new IllegalArgumentException("Número inválido: " + value); }
    }
    private static List<Row> dataRows(Sheet sheet) {
        List<Row> rows = new ArrayList<>();
        // Starts at 1 to skip the header row and leaves out rows that were never created.
        for (int i = 1; i <= sheet.getLastRowNum(); i++) if (sheet.getRow(i) != null) rows.add(sheet.getRow(i));
        return rows;
    }
    private static boolean isEmptyRow(Row row) {
        // getLastCellNum is -1 for a row with no cells, so such a row counts as empty.
        for (int i = 0; i < row.getLastCellNum(); i++) if (!cellText(row, i).isBlank()) return false;
        return true;
    }
    private static String purchaseKey(String supplier, String establishment, String point, String sequential) {
        return supplier + "|" + establishment + "|" + point + "|" + sequential;
    }
}
