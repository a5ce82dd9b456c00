/*
 * Writes the compliance files of the labor utilities: the thirteenth and fourteenth salary backup
 * CSV, the same rows laid into the columns of an official CSV template the user picks, the
 * profit-sharing rows laid into their template, and one severance liquidation as an xlsx backup.
 * A template keeps its header line, column order, separator, encoding and line ending; each
 * header is recognised by its words and filled from the row and the worker's ministry profile,
 * and the headers that cannot be filled are left empty and reported in CsvExportResult.
 */
package com.pritelor.taxengine.modules.labor.service;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public final class LaborComplianceExportService {
    /**
     * Headers of the template that no row could fill, trimmed, in the order first met and without
     * repeats; the list is empty when every header was filled, and also when there were no rows,
     * because headers are only checked while a row is being filled.
     */
    public record CsvExportResult(List<String> unmappedHeaders) {}

    /**
     * Written before the text only when the template read by fillTemplate began with the same
     * three bytes, so the output keeps the template's marker.
     */
    private static final byte[] UTF8_BOM = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};

    /**
     * Backup CSV of the thirteenth ("D13") or fourteenth (any other code) rows, semicolon
     * separated, UTF-8.
     */
    public void exportBenefitCsv(Path output, String benefit, int year, List<LaborCalculationService.BenefitRow> rows) throws Exception {
        String name = "D13".equals(benefit) ? "DECIMO_TERCERO" : "DECIMO_CUARTO";
        StringBuilder text = new StringBuilder();
        // Fixed eleven-column header with semicolons and CRLF line ends; each row below supplies
        // the same eleven cells in this order, amounts with two decimals and a null note as an
        // empty cell.
        appendLine(text, ";", "\r\n", List.of("Beneficio", "Año", "Cedula", "Nombre", "Modalidad", "Region", "Base",
                "Derecho", "Pagado estimado", "Saldo", "Observacion"));
        for (LaborCalculationService.BenefitRow row : rows) {
            appendLine(text, ";", "\r\n", List.of(name, Integer.toString(year), row.id(), row.name(), row.mode(), row.region(),
                    amount(row.base()), amount(row.entitlement()), amount(row.estimatedPaid()), amount(row.balance()),
                    text(row.note())));
        }
        // Written as UTF-8 without a byte order mark, whereas template output copies whatever the
        // template used.
        write(output, text.toString(), StandardCharsets.UTF_8, false);
    }

    public CsvExportResult exportBenefitCsvFromTemplate(Path template, Path output, String benefit, int year,
                                                        List<LaborCalculationService.BenefitRow> rows,
                                                        Map<String, LaborRepository.MinistryProfile> profiles) throws Exception {
        // Chooses the word in a header that means the benefit itself: tercer for D13, cuarto for
        // any other code.
        boolean thirteenth = "D13".equals(benefit);
        // The outer function is applied once per row and the inner one once per normalized header;
        // the checks run in order and the first hit wins, so a header such as 'valor pagado' gets
        // the estimated paid amount and not the entitlement, because pagado is tested before
        // valor.
        return fillTemplate(template, output, rows, row -> header -> {
            LaborRepository.MinistryProfile profile = profileFor(profiles, row.id(), row.name());
            // The columns every template shares are tried first; the benefit checks below run only
            // when profileValue returns null.
            String common = profileValue(header, profile);
            if (common != null) return common;
            // Writes X when the row's mode text equals the MONTHLY constant's string and an empty
            // cell otherwise, never null, so the column is not reported as unmapped.
            if (header.contains("mensualiz")) return LaborRepository.PaymentMode.MONTHLY.toString().equals(row.mode()) ? "X" : "";
            if (header.contains("retencion") || header.contains("judicial")) return amount(profile.judicialRetention());
            if (header.contains("region")) return row.region();
            if (header.contains("ganado") || header.contains("base")) return amount(row.base());
            if (header.contains("pagado") || header.contains("anticipo")) return amount(row.estimatedPaid());
            if (header.contains("saldo") || header.contains("pendiente")) return amount(row.balance());
            if (header.contains("observ")) return text(row.note());
            if (header.contains("valor") || header.contains("total")
                    || (thirteenth ? header.contains("tercer") : header.contains("cuarto"))) return amount(row.entitlement());
            // An exact match, so a header that merely contains the letters ano inside another word
            // is not taken for the year; normalization has already turned 'Año' into 'ano'.
            if (header.equals("ano") || header.contains("periodo")) return Integer.toString(year);
            // Null marks the header as unmapped; fillTemplate then writes an empty cell and
            // reports the header.
            return null;
        });
    }

    public CsvExportResult exportProfitCsvFromTemplate(Path template, Path output, List<LaborCalculationService.ProfitRow> rows,
                                                       Map<String, LaborRepository.MinistryProfile> profiles) throws Exception {
        // Same profile-first scheme as the benefit export; the rest is filled from the row for
        // dependents, days and the shares, and from the profile for salary, reserve, commissions,
        // benefits, advance and retentions.
        return fillTemplate(template, output, rows, row -> header -> {
            LaborRepository.MinistryProfile profile = profileFor(profiles, row.id(), row.name());
            String common = profileValue(header, profile);
            if (common != null) return common;
            if (header.contains("carga")) return Integer.toString(row.dependents());
            if (header.contains("dias")) return Integer.toString(row.days());
            // Tested before the 5 check and the total check, so 'valor 10%' gets the ten percent
            // share and 'valor 5%' the five percent share, neither of them the total.
            if (header.contains("10")) return amount(row.share10());
            if (header.contains("5")) return amount(row.share5());
            if (header.contains("total") || header.contains("valor")) return amount(row.total());
            if (header.contains("salario") || header.contains("sueldo")) return amount(profile.salaryReceived());
            if (header.contains("fondo") || header.contains("reserva")) return amount(profile.reservePaid());
            if (header.contains("comision")) return amount(profile.commissions());
            if (header.contains("beneficio")) return amount(profile.additionalBenefits());
            if (header.contains("anticipo")) return amount(profile.profitAdvance());
            // judicial comes before the broader retencion test, so a judicial retention column is
            // never filled with the tax retention.
            if (header.contains("judicial")) return amount(profile.judicialRetention());
            if (header.contains("impuesto") || header.contains("retencion")) return amount(profile.taxRetention());
            return null;
        });
    }

    public void exportLiquidationXlsx(Path output, String companyId, String companyName,
                                      LaborCalculationService.LiquidationResult result) throws Exception {
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            CellStyle head = workbook.createCellStyle();
            Font headFont = workbook.createFont();
            headFont.setBold(true);
            head.setFont(headFont);
            Sheet sheet = workbook.createSheet("LIQUIDACION");
            // Running row index: each helper writes at r and returns the next free index, and each
            // bare r++ leaves one empty spacer row.
            int r = 0;
            Row title = sheet.createRow(r++);
            title.createCell(0).setCellValue("LIQUIDACIÓN DE HABERES");
            title.getCell(0).setCellStyle(head);
            r++;
            r = textRow(sheet, r, "Empresa", companyName);
            r = textRow(sheet, r, "RUC / ID", companyId);
            r = textRow(sheet, r, "Cédula", result.id());
            r = textRow(sheet, r, "Trabajador", result.name());
            r = textRow(sheet, r, "Fecha de ingreso", result.hireDate() == null ? "" : result.hireDate().toString());
            r = textRow(sheet, r, "Fecha de salida", result.endDate() == null ? "" : result.endDate().toString());
            r = textRow(sheet, r, "Causa de salida", result.cause());
            r = amountRow(sheet, r, "Último sueldo", result.lastSalary());
            r++;
            Row header = sheet.createRow(r++);
            header.createCell(0).setCellValue("Concepto");
            header.createCell(1).setCellValue("Valor");
            header.getCell(0).setCellStyle(head);
            header.getCell(1).setCellStyle(head);
            r = amountRow(sheet, r, "Sueldo pendiente", result.pendingSalary());
            r = amountRow(sheet, r, "Décimo tercero", result.thirteenth());
            r = amountRow(sheet, r, "Décimo cuarto", result.fourteenth());
            r = amountRow(sheet, r, "Vacaciones", result.vacation());
            r = amountRow(sheet, r, "Fondos de reserva", result.reserve());
            r = amountRow(sheet, r, "Desahucio", result.desahucio());
            r = amountRow(sheet, r, "Despido intempestivo", result.dismissal());
            r = amountRow(sheet, r, "Otros ingresos", result.otherIncome());
            r = amountRow(sheet, r, "(-) Descuentos", result.deductions());
            Row total = sheet.createRow(r++);
            total.createCell(0).setCellValue("TOTAL A RECIBIR");
            total.getCell(0).setCellStyle(head);
            // The total cell holds the result's own total, rounded; it is not summed from the
            // concept rows above.
            total.createCell(1).setCellValue(LaborMoney.round(result.total()));
            // The observation row is added only for a non-blank warning, after one empty row;
            // textRow's returned index is dropped because nothing follows it.
            if (result.warning() != null && !result.warning().isBlank()) {
                r++;
                textRow(sheet, r, "Observación", result.warning());
            }
            // Sized after every row exists, so the widths cover all labels and values.
            sheet.autoSizeColumn(0);
            sheet.autoSizeColumn(1);
            // Made absolute first so that a bare file name still has a parent directory to create.
            Files.createDirectories(output.toAbsolutePath().getParent());
            try (OutputStream out = Files.newOutputStream(output)) {
                workbook.write(out);
            }
        }
    }

    /**
     * The worker's stored ministry profile, or the same default LaborRepository.ministryProfile
     * gives a worker without one: the national id as ministry id, the full name as names and
     * payment type P.
     */
    private static LaborRepository.MinistryProfile profileFor(Map<String, LaborRepository.MinistryProfile> profiles, String id, String name) {
        // A null map and a missing id both lead to the default profile, so callers may pass no
        // profiles at all.
        LaborRepository.MinistryProfile profile = profiles == null ? null : profiles.get(id);
        return profile != null ? profile
                : new LaborRepository.MinistryProfile("", id, id, "", name == null ? "" : name, "", "", "P", false, 0, false, "", 0, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Fields every ministry template shares: identification, names, gender, occupation, payment
     * type, partial time, disability and complementary RUC. Null when the header is none of them.
     */
    private static String profileValue(String header, LaborRepository.MinistryProfile profile) {
        // A null or blank ministry id falls back to the national id; in the default profile both
        // hold the worker id.
        if (header.contains("cedula") || header.contains("identificacion")) {
            return profile.ministryId() == null || profile.ministryId().isBlank() ? text(profile.nationalId()) : profile.ministryId();
        }
        // apellido is tested before nombre, so a combined 'apellidos y nombres' header gets the
        // surnames.
        if (header.contains("apellido")) return text(profile.surnames());
        if (header.contains("nombre")) return text(profile.names());
        if (header.contains("genero") || header.contains("sexo")) return text(profile.gender());
        if (header.contains("ocupacion") || header.contains("cargo")) return text(profile.occupationCode());
        // Both words are required, so a header with only pago or only tipo is left to the caller's
        // own checks.
        if (header.contains("tipo") && header.contains("pago")) return text(profile.paymentType());
        // The hours test comes before the plain parcial test; the hours are written with two
        // decimals only for a permanent partial worker, otherwise the cell is empty.
        if (header.contains("parcial") && header.contains("hora")) return profile.partialPermanent() ? amount(profile.partialHours()) : "";
        if (header.contains("parcial")) return profile.partialPermanent() ? "X" : "";
        if (header.contains("discapacid")) return profile.disability() ? "X" : "";
        if (header.contains("ruc")) return text(profile.complementaryRuc());
        return null;
    }

    private <T> CsvExportResult fillTemplate(Path template, Path output, List<T> rows,
                                             Function<T, Function<String, String>> values) throws Exception {
        // The whole template is read, but only its first line is used; all later lines are dropped
        // from the output.
        byte[] bytes = Files.readAllBytes(template);
        // A leading byte order mark is skipped before decoding and remembered, so that write puts
        // it back.
        boolean bom = bytes.length >= 3 && bytes[0] == UTF8_BOM[0] && bytes[1] == UTF8_BOM[1] && bytes[2] == UTF8_BOM[2];
        Charset charset = StandardCharsets.UTF_8;
        String text;
        if (bom) {
            text = new String(bytes, 3, bytes.length - 3, StandardCharsets.UTF_8);
        } else {
            try {
                // The strict decoder reports malformed bytes instead of replacing them, so a file
                // that is not valid UTF-8 lands in the catch, is read as windows-1252 and is
                // written back in that same charset.
                text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
            } catch (CharacterCodingException notUtf8) {
                charset = Charset.forName("windows-1252");
                text = new String(bytes, charset);
            }
        }
        // With no line feed the whole text is the header line, and the output line ending then
        // defaults to LF.
        int end = text.indexOf('\n');
        String headerLine = end < 0 ? text : text.substring(0, end);
        String newline = headerLine.endsWith("\r") ? "\r\n" : "\n";
        // Carriage returns are removed from the header line before it is split and copied to the
        // output.
        headerLine = headerLine.replace("\r", "");
        if (headerLine.isBlank()) throw new IllegalArgumentException("La plantilla CSV no tiene encabezado.");
        // Semicolon wins ties with comma, even when neither appears; a tab is chosen only when it
        // outnumbers the chosen separator. For 'A;B,C\tD\tE' the counts are 1, 1 and 2, so the tab
        // wins.
        String separator = count(headerLine, ';') >= count(headerLine, ',') ? ";" : ",";
        if (count(headerLine, '\t') > count(headerLine, separator.charAt(0))) separator = "\t";
        // Cells are split with quotes respected, then each is normalized once so that the per-row
        // lookups compare plain lowercase text.
        List<String> headers = splitLine(headerLine, separator.charAt(0));
        List<String> normalized = headers.stream().map(LaborComplianceExportService::normalizeHeader).toList();

        Set<String> unmapped = new LinkedHashSet<>();
        // The header line goes out exactly as read, quotes included; only the data rows are built
        // anew.
        StringBuilder out = new StringBuilder(headerLine).append(newline);
        for (T row : rows) {
            Function<String, String> rowValues = values.apply(row);
            List<String> cells = new ArrayList<>();
            for (int i = 0; i < headers.size(); i++) {
                // A header that normalizes to nothing, such as '---', is never passed to the value
                // function.
                String value = normalized.get(i).isEmpty() ? null : rowValues.apply(normalized.get(i));
                if (value == null) {
                    // Blank headers are not reported; the others are trimmed, and the set keeps
                    // each one once.
                    if (!headers.get(i).isBlank()) unmapped.add(headers.get(i).trim());
                    value = "";
                }
                cells.add(value);
            }
            appendLine(out, separator, newline, cells);
        }
        write(output, out.toString(), charset, bom);
        return new CsvExportResult(List.copyOf(unmapped));
    }

    private static String normalizeHeader(String header) {
        // Quotes are dropped, NFD splits the accents off and the combining marks are removed; for
        // example '"Décimo Tercer (USD)"' becomes 'decimo tercer usd' after lowercasing,
        // collapsing other characters to spaces and trimming.
        String plain = Normalizer.normalize(header.replace("\"", ""), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return plain.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9%]+", " ").trim();
    }

    private static List<String> splitLine(String line, char separator) {
        List<String> cells = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                // Inside quotes a doubled quote yields one literal quote; any other quote opens or
                // closes the quoted part and is not kept.
                if (quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') { cell.append('"'); i++; }
                else quoted = !quoted;
            } else if (c == separator && !quoted) {
                cells.add(cell.toString());
                cell.setLength(0);
            } else {
                cell.append(c);
            }
        }
        // The last cell is added even when it is empty, so 'a;' gives two cells, the second empty,
        // and an empty line gives one empty cell.
        cells.add(cell.toString());
        return cells;
    }

    private static void appendLine(StringBuilder out, String separator, String newline, List<String> cells) {
        for (int i = 0; i < cells.size(); i++) {
            if (i > 0) out.append(separator);
            String value = cells.get(i) == null ? "" : cells.get(i);
            // A cell is quoted when it holds the separator, a quote or a line feed, with inner
            // quotes doubled: 5"x becomes "5""x".
            if (value.contains(separator) || value.contains("\"") || value.contains("\n")) {
                value = "\"" + value.replace("\"", "\"\"") + "\"";
            }
            out.append(value);
        }
        out.append(newline);
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    private static int count(String text, char c) {
        return (int) text.chars().filter(ch -> ch == c).count();
    }

    /**
     * Locale.ROOT keeps a dot as the decimal mark whatever the machine locale, and two decimal
     * places are always printed.
     */
    private static String amount(double value) {
        return String.format(Locale.ROOT, "%.2f", LaborMoney.round(value));
    }

    /**
     * Creates the parent folders first, then writes the optional marker followed by the text
     * encoded in the given charset.
     */
    private static void write(Path output, String text, Charset charset, boolean bom) throws Exception {
        Files.createDirectories(output.toAbsolutePath().getParent());
        try (OutputStream out = Files.newOutputStream(output)) {
            if (bom) out.write(UTF8_BOM);
            out.write(text.getBytes(charset));
        }
    }

    /**
     * A null value becomes an empty text cell; the returned index is the next free row.
     */
    private static int textRow(Sheet sheet, int r, String label, String value) {
        Row row = sheet.createRow(r);
        row.createCell(0).setCellValue(label);
        row.createCell(1).setCellValue(value == null ? "" : value);
        return r + 1;
    }

    private static int amountRow(Sheet sheet, int r, String label, double value) {
        Row row = sheet.createRow(r);
        row.createCell(0).setCellValue(label);
        row.createCell(1).setCellValue(LaborMoney.round(value));
        return r + 1;
    }
}
