/*
 * Reads an IESS consolidated payroll workbook and stores one IessRow plus an employee upsert for
 * every valid worker row. findSheet picks the sheet, findColumns locates the header row by
 * matching normalized header text, and importFile walks the rows below it using cellText,
 * parsePeriod, parseAmount and normalizeCedula. While looping it tracks distinct cédulas, the
 * period range and each cédula's relation code from its latest period. After the workbook is
 * closed, cédulas whose latest code is 109 get all three benefit modes set to NOT_APPLICABLE, and
 * a Result with counts and warnings is returned.
 */
package com.pritelor.taxengine.modules.labor.service;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/** Importa el archivo de Consolidado de Planillas IESS y guarda la historia por empleado y periodo. */
public final class IessConsolidatedImporter {

    /**
     * The only shared state; every accepted row causes two writes through it, so a failing write
     * aborts the import after earlier rows were already written.
     */
    private final LaborRepository repository;

    public IessConsolidatedImporter(LaborRepository repository) {
        this.repository = repository;
    }

    /**
     * Both preconditions throw IllegalArgumentException before the file is opened, as does an
     * unrecognized header layout.
     */
    public Result importFile(Path path, String company) throws Exception {
        if (path == null || !Files.isRegularFile(path)) {
            throw new IllegalArgumentException("Seleccione un consolidado IESS válido.");
        }
        if (company == null || company.isBlank()) {
            throw new IllegalArgumentException("Seleccione la empresa antes de importar.");
        }
        int read = 0;
        int saved = 0;
        Set<String> cedulas = new HashSet<>();
        YearMonth first = null;
        YearMonth last = null;
        List<String> warnings = new ArrayList<>();
        // Holds, per cédula, the relation code from the greatest period seen, whatever the row
        // order in the sheet.
        Map<String, LatestPeriod> latestByCedula = new HashMap<>();
        try (InputStream in = Files.newInputStream(path); Workbook wb = WorkbookFactory.create(in)) {
            DataFormatter fmt = new DataFormatter(Locale.US);
            Sheet sheet = findSheet(wb, fmt);
            ColumnLayout cols = findColumns(sheet, fmt);
            if (cols == null) {
                throw new IllegalArgumentException("No se reconocieron las columnas del Consolidado de Planillas IESS. Se esperan al menos Período, Cédula, Nombre y Sueldo.");
            }
            // Data starts just below the detected header row; getLastRowNum is inclusive, hence
            // <=.
            for (int r = cols.headerRow + 1; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                if (row == null) continue;
                String periodText = cellText(row, cols.periodColumn, fmt);
                String cedula = normalizeCedula(cellText(row, cols.cedulaColumn, fmt));
                String name = cellText(row, cols.nameColumn, fmt).trim();
                // Total and subtotal rows are skipped before any parsing and are not counted in
                // read.
                if (normalize(periodText).contains("TOTAL") || normalize(name).contains("TOTAL")) continue;
                YearMonth period = parsePeriod(periodText);
                // Rows with no parsable period, a cédula shorter than 5 characters after
                // normalization, or a blank name are skipped silently and not counted.
                if (period == null || cedula.length() < 5 || name.isBlank()) continue;
                read++;
                String relationCode = cellText(row, cols.relationColumn, fmt).trim();
                // Optional columns not found in the header have index -1, so cellText returns ""
                // and parseAmount yields 0.
                double salary = parseAmount(cellText(row, cols.salaryColumn, fmt));
                LaborRepository.IessRow iess = new LaborRepository.IessRow(company, period, cedula, name, relationCode,
                        salary,
                        parseAmount(cellText(row, cols.employerContributionColumn, fmt)),
                        parseAmount(cellText(row, cols.individualContributionColumn, fmt)),
                        parseAmount(cellText(row, cols.additionalContributionColumn, fmt)),
                        parseAmount(cellText(row, cols.cesantiaColumn, fmt)),
                        parseAmount(cellText(row, cols.cccPercentColumn, fmt)),
                        parseAmount(cellText(row, cols.cccValueColumn, fmt)),
                        parseAmount(cellText(row, cols.totalColumn, fmt)),
                        path.getFileName().toString());
                repository.upsertIess(iess);
                repository.upsertEmployeeFromIess(company, cedula, name, relationCode, period, salary);
                saved++;
                cedulas.add(cedula);
                // The first and last periods span all accepted rows, not a single worker.
                if (first == null || period.isBefore(first)) first = period;
                if (last == null || period.isAfter(last)) last = period;
                LatestPeriod latest = latestByCedula.get(cedula);
                // isAfter is strict, so for two rows with the same period the first row's relation
                // code is kept.
                if (latest == null || period.isAfter(latest.period())) {
                    latestByCedula.put(cedula, new LatestPeriod(period, relationCode));
                }
            }
        }
        if (saved == 0) warnings.add("El archivo se abrió, pero no se encontraron filas válidas de trabajadores.");
        // Only the code from each worker's latest period counts; a worker coded 109 earlier but
        // with another code later is not included.
        List<String> code109 = latestByCedula.entrySet().stream()
                .filter(e -> isCode109(e.getValue().relation()))
                .map(Map.Entry::getKey)
                .toList();
        if (!code109.isEmpty()) {
            repository.setBenefitModes(company, code109,
                    LaborRepository.PaymentMode.NOT_APPLICABLE,
                    LaborRepository.PaymentMode.NOT_APPLICABLE,
                    LaborRepository.ReserveMode.NOT_APPLICABLE);
            warnings.add("Código IESS 109 detectado en el período más reciente para " + code109.size()
                    + " trabajador(es): Décimo 13, Décimo 14 y Fondos de reserva quedaron en No aplica / revisar.");
        }
        // This warning is always added, even when nothing was saved.
        warnings.add("La fecha de ingreso creada desde el primer período IESS es referencial hasta que el usuario la confirme en Empleados.");
        return new Result(read, saved, cedulas.size(), first, last, List.copyOf(warnings));
    }

    /**
     * Checks rows 0 to 30 of each sheet in order for a row mentioning both CONSOLIDADO and
     * PLANILLA; if none matches, the first sheet is used.
     */
    private Sheet findSheet(Workbook wb, DataFormatter fmt) {
        for (int s = 0; s < wb.getNumberOfSheets(); s++) {
            Sheet sheet = wb.getSheetAt(s);
            for (int r = 0; r <= Math.min(sheet.getLastRowNum(), 30); r++) {
                Row row = sheet.getRow(r);
                if (row == null) continue;
                String txt = normalize(rowText(row, fmt));
                if (txt.contains("CONSOLIDADO") && txt.contains("PLANILLA")) return sheet;
            }
        }
        return wb.getSheetAt(0);
    }

    /**
     * Scans rows 0 to 50, and the first row that yields all four required columns becomes the
     * header; optional columns not found stay at -1.
     */
    private ColumnLayout findColumns(Sheet sheet, DataFormatter fmt) {
        for (int r = 0; r <= Math.min(sheet.getLastRowNum(), 50); r++) {
            Row row = sheet.getRow(r);
            if (row == null) continue;
            // If two headers normalize to the same text, the later column overwrites the earlier
            // one.
            Map<String, Integer> map = new HashMap<>();
            for (int c = 0; c < row.getLastCellNum(); c++) {
                String key = normalize(cellText(row, c, fmt));
                if (!key.isBlank()) map.put(key, c);
            }
            int period = findColumnIndex(map, "PERIODO", "MES");
            int cedula = findColumnIndex(map, "CEDULA", "IDENTIFICACION");
            int name = findColumnIndex(map, "NOMBRE", "AFILIADO");
            int salary = findColumnIndex(map, "SUELDO", "REMUNERACION");
            if (period >= 0 && cedula >= 0 && name >= 0 && salary >= 0) {
                // Header "Rel. Trabajo" normalizes to "REL TRABAJO", matching the first relation
                // candidate.
                return new ColumnLayout(r, period, cedula, name,
                        findColumnIndex(map, "REL TRABAJO", "RELACION TRABAJO", "RELACION"),
                        salary,
                        findColumnIndex(map, "PATRONAL", "APORTE PATRONAL"),
                        findColumnIndex(map, "INDIVIDUAL", "APORTE INDIVIDUAL"),
                        findColumnIndex(map, "APORTE ADIC", "ADICIONAL"),
                        findColumnIndex(map, "CESANTIA"),
                        findColumnIndex(map, "% CCC", "CCC %", "PORCENTAJE CCC"),
                        findColumnIndex(map, "VALOR CCC"),
                        findColumnIndex(map, "TOTAL APORTE", "TOTAL"));
            }
        }
        return null;
    }

    /**
     * Candidates are tried in the order given, so a header containing an earlier candidate wins
     * over an exact match for a later one; the equals test is already covered by contains.
     */
    private int findColumnIndex(Map<String, Integer> map, String... candidates) {
        for (String candidate : candidates) {
            String n = normalize(candidate);
            for (Map.Entry<String, Integer> e : map.entrySet()) {
                if (e.getKey().equals(n) || e.getKey().contains(n)) return e.getValue();
            }
        }
        return -1;
    }

    /**
     * Blank cells are treated like absent ones, so both give "" instead of formatted whitespace.
     */
    private String cellText(Row row, int col, DataFormatter fmt) {
        if (row == null || col < 0) return "";
        Cell cell = row.getCell(col, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL);
        return cell == null ? "" : fmt.formatCellValue(cell).trim();
    }

    /**
     * Used only for keyword search, so the leading space before each cell is harmless.
     */
    private String rowText(Row row, DataFormatter fmt) {
        StringBuilder sb = new StringBuilder();
        for (Cell c : row) sb.append(' ').append(fmt.formatCellValue(c));
        return sb.toString();
    }

    /**
     * Tries year-then-month first, then month-then-year, accepting only years 2000 to 2099; for
     * example "2024-03" gives March 2024 and "15/03/2024" matches "03/2024" in the second pattern,
     * also March 2024.
     */
    private YearMonth parsePeriod(String value) {
        String text = value == null ? "" : value.trim();
        Matcher iso = Pattern.compile("(20\\d{2})[-/ ](1[0-2]|0?[1-9])").matcher(text);
        if (iso.find()) return YearMonth.of(Integer.parseInt(iso.group(1)), Integer.parseInt(iso.group(2)));
        Matcher reversed = Pattern.compile("(0?[1-9]|1[0-2])[-/ ](20\\d{2})").matcher(text);
        if (reversed.find()) return YearMonth.of(Integer.parseInt(reversed.group(2)), Integer.parseInt(reversed.group(1)));
        return null;
    }

    /**
     * Whichever separator comes last is treated as the decimal point: "1.234,56" becomes 1234.56
     * and "1,234.56" becomes 1234.56, while "12,5" becomes 12.5; anything unparsable gives 0.
     */
    private double parseAmount(String value) {
        if (value == null || value.isBlank()) return 0d;
        String s = value.trim().replace("$", "").replace(" ", "");
        try {
            if (s.contains(",") && s.contains(".")) {
                if (s.lastIndexOf(',') > s.lastIndexOf('.')) s = s.replace(".", "").replace(',', '.');
                else s = s.replace(",", "");
            } else if (s.contains(",")) {
                s = s.replace(',', '.');
            }
            return Double.parseDouble(s);
        } catch (Exception ex) {
            return 0d;
        }
    }

    /**
     * A trailing ".0" from numeric formatting is removed, then every non-alphanumeric character,
     * so "091234567-8" becomes "0912345678".
     */
    private String normalizeCedula(String value) {
        if (value == null) return "";
        return value.trim().replaceAll("\\.0$", "").replaceAll("[^A-Za-z0-9]", "");
    }

    /**
     * Strips accents through NFD decomposition, uppercases, and collapses everything except
     * letters, digits and % into single spaces, so "Período" becomes "PERIODO" and "% CCC" stays
     * "% CCC".
     */
    private static String normalize(String s) {
        String n = Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        return n.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9%]+", " ").trim().replaceAll("\\s+", " ");
    }

    /**
     * A null or blank value is false; the word-boundary pattern accepts "109 - Jornada parcial"
     * but rejects "1090".
     */
    private static boolean isCode109(String value) {
        String v = value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
        return v.equals("109") || v.startsWith("109 ") || v.startsWith("109-") || v.startsWith("109/") || v.matches(".*\\b109\\b.*");
    }

    private record LatestPeriod(YearMonth period, String relation) {}

    /**
     * rowsRead and rowsSaved count the same accepted rows; employeesTouched is the number of
     * distinct cédulas.
     */
    public record Result(int rowsRead, int rowsSaved, int employeesTouched, YearMonth firstPeriod, YearMonth lastPeriod, List<String> warnings) {}

    /**
     * Every index is a zero-based cell position, with -1 for an optional column that was not
     * found.
     */
    private record ColumnLayout(int headerRow, int periodColumn, int cedulaColumn, int nameColumn,
                                int relationColumn, int salaryColumn, int employerContributionColumn,
                                int individualContributionColumn, int additionalContributionColumn,
                                int cesantiaColumn, int cccPercentColumn, int cccValueColumn,
                                int totalColumn) {}
}
