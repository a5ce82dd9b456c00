/*
 * Checks a filed tax-return PDF against the period under review and, when an ATS document is
 * supplied, against its totals. analyze extracts the PDF text with PDFBox and normalizes it. It
 * then runs separate detectors for the form type, RUC, period and numbered boxes. Each detector
 * adds one finding sentence and may clear the single ok flag. The findings are joined into the
 * detail of a ControlRecord whose status is OK or REVISAR. Any exception while reading or
 * analysing becomes a REVISAR record instead of propagating, so callers get a record rather than
 * an exception.
 */
package com.pritelor.taxengine.modules.ats.service;

import com.pritelor.taxengine.modules.ats.domain.AtsXmlDocument;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

public final class AtsPeriodControlService {
    /**
     * Result of one analysis. boxes maps box codes to the raw amount text as printed, in
     * first-seen order, and is empty when the PDF could not be read.
     */
    public record ControlRecord(Path file, String form, String ruc, String period,
                                String status, String detail, Map<String, String> boxes) {
        /**
         * Returns an empty name when no file was given, which is the case for the record built
         * from a null path.
         */
        public String fileName() { return file == null ? "" : file.getFileName().toString(); }
        public Path file() { return file; }
        public String form() { return form; }
        public String ruc() { return ruc; }
        public String period() { return period; }
        public String status() { return status; }
        public String detail() { return detail; }
        public Map<String, String> boxes() { return boxes; }
    }

    /**
     * Finds a 13-digit number within 60 characters after the word RUC. The s flag lets the gap
     * cross line breaks, and only the first match is used.
     */
    private static final Pattern rucPattern = Pattern.compile("(?is)\\bRUC\\b.{0,60}?(\\d{13})");
    /**
     * Matches any run of exactly 13 digits that does not touch other digits, so a longer number
     * never yields a match cut from its middle.
     */
    private static final Pattern thirteenDigitPattern = Pattern.compile("(?<!\\d)(\\d{13})(?!\\d)");
    /**
     * Matches a period label, then a month 1–12 within 60 characters, then a 20xx year within 30
     * more. For example, 'PERÍODO FISCAL 03 2025' gives month 3 and year 2025.
     */
    private static final Pattern periodMonthYearPattern = Pattern.compile(
            "(?is)(?:PER[IÍ]ODO(?:\\s+FISCAL)?|MES).{0,60}?\\b(0?[1-9]|1[0-2])\\b.{0,30}?\\b(20\\d{2})\\b");
    /**
     * Same idea with the year before the month; it is tried only when the month-first form is
     * absent.
     */
    private static final Pattern periodYearMonthPattern = Pattern.compile(
            "(?is)(?:PER[IÍ]ODO(?:\\s+FISCAL)?|A[NÑ]O).{0,60}?\\b(20\\d{2})\\b.{0,30}?\\b(0?[1-9]|1[0-2])\\b");
    /**
     * In multiline mode, matches a line that starts with a 3–4 digit box code, has an optional
     * label of up to 70 characters, and ends in a number. For example, '399 TOTAL 1.234,56' gives
     * key 399 and value '1.234,56'.
     */
    private static final Pattern boxLinePattern = Pattern.compile(
            "(?m)^\\s*(\\d{3,4})\\s+(?:[^\\r\\n]{0,70}?\\s+)?(-?\\d[\\d.,]*)\\s*$");

    public ControlRecord analyze(Path path, String expectedRuc, int year, int month, AtsXmlDocument ats) {
        // A missing path yields REVISAR with the expected period and no boxes, without touching
        // the file system.
        if (path == null) {
            return new ControlRecord(null, "", "", formatPeriod(year, month), "REVISAR",
                    "Archivo no disponible.", Map.of());
        }
        try {
            String text = readPdfText(path);
            // Tabs and spaces are collapsed but line breaks are kept, because boxLinePattern
            // anchors on line starts and ends.
            String normalized = text == null ? "" : text.replace('\u00A0', ' ')
                    .replaceAll("[\\t ]+", " ");
            // The upper-cased copy is used only for form detection; the other detectors search the
            // normalized text with case-insensitive patterns.
            String upper = normalized.toUpperCase(new Locale("es", "EC"));
            String form = detectForm(upper);
            String ruc = detectRuc(normalized, expectedRuc);
            int[] period = detectPeriod(normalized, year, month);
            // A zero year from detectPeriod marks the period as undetected.
            String detectedPeriod = period[0] > 0 ? formatPeriod(period[0], period[1]) : "NO DETECTADO";
            Map<String, String> boxes = parseBoxes(normalized);
            List<String> findings = new ArrayList<>();
            boolean ok = true;
            if (form.isBlank()) {
                ok = false;
                findings.add("No se identificó Formulario 103/104.");
            } else {
                findings.add("Formulario " + form + " identificado.");
            }
            // The RUC counts as matching when no expected RUC is given, or when both agree after
            // stripping non-alphanumerics. For example, '1790012345-001' equals '1790012345001'.
            if (ruc.isBlank()) {
                ok = false;
                findings.add("RUC no detectado.");
            } else if (expectedRuc != null && !expectedRuc.isBlank()
                    && !stripNonAlphanumeric(expectedRuc).equals(stripNonAlphanumeric(ruc))) {
                ok = false;
                findings.add("RUC PDF " + ruc + " no coincide con " + expectedRuc + ".");
            } else {
                findings.add("RUC coincide.");
            }
            // An undetected period is only reported and leaves ok unchanged, whereas a mismatched
            // period clears it.
            if (period[0] == 0) {
                findings.add("Período no detectado automáticamente.");
            } else if (period[0] != year || period[1] != month) {
                ok = false;
                findings.add("Período PDF " + detectedPeriod + " no coincide con "
                        + formatPeriod(year, month) + ".");
            } else {
                findings.add("Período coincide.");
            }
            if (ats != null) {
                if ("103".equals(form)) {
                    // Adds the valRetAir of every ATS retention element to get the withheld total
                    // to compare with box 399.
                    double atsWithholding = ats.retentions().stream()
                            .mapToDouble(item -> AtsXmlDocument.num(ats.text(
                                    item.retention(), "valRetAir")))
                            .sum();
                    OptionalDouble casillero399 = readBoxAmount(boxes, "399");
                    if (casillero399.isPresent()) {
                        double diff = casillero399.getAsDouble() - atsWithholding;
                        findings.add("Control 103: AIR ATS " + AtsXmlDocument.money(atsWithholding)
                                + " · casillero 399 PDF "
                                + AtsXmlDocument.money(casillero399.getAsDouble())
                                + " · diferencia " + AtsXmlDocument.money(diff) + ".");
                        // Box 399 must equal the ATS total within two cents. For example, 1000.00
                        // against 999.97 differs by 0.03 and sets REVISAR.
                        if (Math.abs(diff) > 0.02) ok = false;
                    } else {
                        // An unreadable box 399 is reported but does not clear ok.
                        findings.add("Control 103: AIR ATS "
                                + AtsXmlDocument.money(atsWithholding)
                                + "; casillero 399 no pudo leerse del PDF.");
                    }
                } else if ("104".equals(form)) {
                    double atsVat = ats.sales().stream()
                            .mapToDouble(item -> AtsXmlDocument.num(ats.text(item, "montoIva")))
                            .sum();
                    // The sales base adds the three base fields of each sale element.
                    double atsBase = ats.sales().stream()
                            .mapToDouble(item -> AtsXmlDocument.num(ats.text(item, "baseNoGraIva"))
                                    + AtsXmlDocument.num(ats.text(item, "baseImponible"))
                                    + AtsXmlDocument.num(ats.text(item, "baseImpGrav")))
                            .sum();
                    OptionalDouble casillero429 = readBoxAmount(boxes, "429");
                    findings.add("Control 104: base ventas ATS " + AtsXmlDocument.money(atsBase)
                            + " · IVA ventas ATS " + AtsXmlDocument.money(atsVat) + ".");
                    // The box 429 difference is informational only and never changes ok.
                    if (casillero429.isPresent()) {
                        double diff = casillero429.getAsDouble() - atsVat;
                        findings.add("Casillero 429 PDF "
                                + AtsXmlDocument.money(casillero429.getAsDouble())
                                + " · diferencia referencial IVA "
                                + AtsXmlDocument.money(diff) + ".");
                    }
                }
            }
            // boxes is wrapped in an unmodifiable view so callers cannot alter the parsed values.
            return new ControlRecord(path, form, ruc, detectedPeriod,
                    ok ? "OK" : "REVISAR", String.join(" ", findings),
                    Collections.unmodifiableMap(boxes));
        } catch (Exception ex) {
            // The exception class name is used when the message is null, so the detail is never
            // left without a reason.
            return new ControlRecord(path, "", "", formatPeriod(year, month), "REVISAR",
                    "No fue posible leer el PDF: " + (ex.getMessage() == null
                    ? ex.getClass().getSimpleName() : ex.getMessage()), Map.of());
        }
    }

    private String readPdfText(Path path) throws Exception {
        // Try-with-resources closes the document even when text extraction fails. Sorting by
        // position makes the extracted lines follow the page layout, which the box parser relies
        // on.
        try (PDDocument document = Loader.loadPDF(path.toFile())) {
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setSortByPosition(true);
            return stripper.getText(document);
        }
    }

    private String detectForm(String upperText) {
        // Checks run in order and the first hit wins: explicit form titles, then form code plus
        // keyword, then generic return titles. A text containing both explicit titles is therefore
        // classified as 103.
        if (upperText.contains("FORMULARIO 103")
                || upperText.contains("1031") && upperText.contains("RETENC")) {
            return "103";
        }
        if (upperText.contains("FORMULARIO 104")
                || upperText.contains("1041") && upperText.contains("VALOR AGREGADO")) {
            return "104";
        }
        if (upperText.contains("RETENCIONES EN LA FUENTE")
                && upperText.contains("DECLAR")) {
            return "103";
        }
        if (upperText.contains("IMPUESTO AL VALOR AGREGADO")
                && upperText.contains("DECLAR")) {
            return "104";
        }
        // An empty result means the form is unidentified, and analyze then reports REVISAR.
        return "";
    }

    private String detectRuc(String text, String expectedRuc) {
        String expected = stripNonAlphanumeric(expectedRuc);
        // When the expected RUC appears anywhere in the whitespace-free text, it is returned in
        // stripped form, even if the PDF split it with spaces.
        if (!expected.isBlank() && text.replaceAll("\\s+", "").contains(expected)) {
            return expected;
        }
        Matcher labeled = rucPattern.matcher(text);
        // Without an expected match, the labeled RUC is preferred over any bare 13-digit number.
        if (labeled.find()) return labeled.group(1);
        Matcher matcher = thirteenDigitPattern.matcher(text);
        while (matcher.find()) {
            String candidate = matcher.group(1);
            // Among unlabeled 13-digit numbers, only the first one ending in 001 is accepted.
            if (candidate.endsWith("001")) return candidate;
        }
        return "";
    }

    private int[] detectPeriod(String text, int fallbackYear, int fallbackMonth) {
        String compact = text.replaceAll("\\s+", " ");
        String mmYyyySlash = String.format(Locale.ROOT, "%02d/%04d", fallbackMonth, fallbackYear);
        String mmYyyyDash = String.format(Locale.ROOT, "%02d-%04d", fallbackMonth, fallbackYear);
        String yyyyMmDash = String.format(Locale.ROOT, "%04d-%02d", fallbackYear, fallbackMonth);
        // The expected period written as MM/YYYY, MM-YYYY or YYYY-MM is accepted before any
        // pattern is tried. For example, year 2025 and month 3 match '03/2025', '03-2025' or
        // '2025-03'.
        if (compact.contains(mmYyyySlash) || compact.contains(mmYyyyDash)
                || compact.contains(yyyyMmDash)) {
            return new int[]{fallbackYear, fallbackMonth};
        }
        Matcher monthFirst = periodMonthYearPattern.matcher(compact);
        if (monthFirst.find()) {
            // Here the groups are month then year, so they are swapped to return {year, month}.
            return new int[]{Integer.parseInt(monthFirst.group(2)),
                    Integer.parseInt(monthFirst.group(1))};
        }
        Matcher yearFirst = periodYearMonthPattern.matcher(compact);
        if (yearFirst.find()) {
            return new int[]{Integer.parseInt(yearFirst.group(1)),
                    Integer.parseInt(yearFirst.group(2))};
        }
        // {0, 0} signals that no period was found; analyze tests the first element for zero.
        return new int[]{0, 0};
    }

    private Map<String, String> parseBoxes(String text) {
        LinkedHashMap<String, String> output = new LinkedHashMap<>();
        Matcher matcher = boxLinePattern.matcher(text);
        while (matcher.find()) {
            String key = matcher.group(1);
            String value = matcher.group(2);
            // putIfAbsent keeps the first value seen for each box code, so a later line with the
            // same code does not overwrite it.
            if (key.matches("\\d{3,4}") && value.matches("-?\\d[\\d.,]*")) {
                output.putIfAbsent(key, value);
            }
        }
        return output;
    }

    private OptionalDouble readBoxAmount(Map<String, String> boxes, String box) {
        String raw = boxes.get(box);
        // Missing, blank or unparseable amounts give an empty result rather than an exception.
        if (raw == null || raw.isBlank()) return OptionalDouble.empty();
        try {
            return OptionalDouble.of(parseAmount(raw));
        } catch (Exception ignored) {
            return OptionalDouble.empty();
        }
    }

    // The last separator present is taken as the decimal separator.
    private double parseAmount(String raw) {
        // For example, '1.234,56' ends with a comma, so dots are dropped and it becomes 1234.56.
        // '1,234.56' drops its commas, and '12,5' becomes 12.5. A leftover that is not a number
        // makes Double.parseDouble throw, which readBoxAmount turns into empty.
        String value = raw.trim().replace(" ", "");
        if (value.contains(",") && value.contains(".")) {
            if (value.lastIndexOf(',') > value.lastIndexOf('.')) {
                value = value.replace(".", "").replace(',', '.');
            } else {
                value = value.replace(",", "");
            }
        } else if (value.contains(",")) {
            value = value.replace(',', '.');
        }
        return Double.parseDouble(value);
    }

    private static String formatPeriod(int year, int month) {
        // Produces MM/YYYY; for example, year 2025 and month 3 give '03/2025'.
        return String.format(Locale.ROOT, "%02d/%04d", month, year);
    }

    private static String stripNonAlphanumeric(String value) {
        // Null becomes an empty string, so callers can compare or call isBlank without a null
        // guard.
        return value == null ? "" : value.replaceAll("[^A-Za-z0-9]", "");
    }
}
