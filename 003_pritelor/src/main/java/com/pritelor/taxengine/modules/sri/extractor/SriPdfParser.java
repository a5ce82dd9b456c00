/*
 * Turns an SRI RIDE/PDF into an emitted-document record using only the PDF's text layer. The text
 * is read with PDFBox sorted by position and normalized, and the 49-digit access key is searched
 * in a whitespace-free copy; the parsed key supplies issuer RUC, type and numbering. Every other
 * field (counterparty, address, dates, VAT totals, payment method, additional info,
 * modified-document data and withholding lines) comes from regex and label searches over the raw
 * text, falling back to "" or 0.0. analyze builds an SriEmittedDocument plus an Analysis record
 * with the extra fields, and parse returns only the document. No mutable state is kept between
 * calls.
 */
package com.pritelor.taxengine.modules.sri.extractor;

import com.pritelor.taxengine.modules.sri.domain.SriDocumentType;
import com.pritelor.taxengine.modules.sri.domain.SriEmittedDocument;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * Lector de RIDE/PDF SRI para documentos emitidos cuando el XML autorizado no está disponible.
 *
 * <ul>
 *     <li>La clave de acceso de 49 dígitos se busca en la capa de texto del PDF.</li>
 *     <li>El PDF se usa como fuente alternativa para los datos principales (contraparte,
 *     fecha, secuencia, totales, forma de pago e información adicional).</li>
 *     <li>Los documentos analizados desde PDF quedan marcados como PDF_ONLY o PDF_NO_IDENTIFICADO.</li>
 * </ul>
 *
 * <p>Además reconstruye taxTotals/retentions desde el texto; las retenciones quedan sin código
 * de retención porque el PDF no lo trae.
 */
public final class SriPdfParser {

    /**
     * The lookarounds reject 49 digits that sit inside a longer digit run. Matching runs on text
     * with all whitespace removed, so a key wrapped over lines or printed in spaced groups is
     * joined back before the search.
     */
    private static final Pattern ACCESS_KEY_PATTERN = Pattern.compile("(?<!\\d)(\\d{49})(?!\\d)");
    /**
     * With (?im), ^ and $ bind per line and case is ignored, so only a line holding nothing but
     * the label and one 8–20 character token of letters, digits or hyphens qualifies.
     */
    private static final Pattern IDENTIFICATION_PATTERN = Pattern.compile("(?im)^\\s*Identificaci[óo]n\\s+([A-Z0-9-]{8,20})\\s*$");
    /**
     * Captures "dd/mm/yyyy h:mm:ss". Only the first such stamp in the text is used, as the
     * authorization date.
     */
    private static final Pattern DATE_TIME_PATTERN = Pattern.compile("(?<!\\d)(\\d{2}/\\d{2}/\\d{4}\\s+\\d{1,2}:\\d{2}:\\d{2})(?!\\d)");

    /**
     * Same result as analyze, minus the side data in Analysis; exceptions from reading the PDF
     * propagate unchanged.
     */
    public SriEmittedDocument parse(Path pdfPath, String importedByUsername) throws Exception {
        return analyze(pdfPath, importedByUsername).document();
    }

    public Analysis analyze(Path pdfPath, String importedByUsername) throws Exception {
        // Every later search runs on this normalized text, so non-breaking spaces already count as
        // whitespace for the \s-based patterns.
        String rawText = normalizeText(readPdfText(pdfPath));
        // Used only for the access-key search; all field extraction below works on rawText so that
        // line breaks and column gaps stay usable.
        String squashedText = rawText.replaceAll("\\s+", "");

        Matcher key = ACCESS_KEY_PATTERN.matcher(squashedText);
        // A missing key becomes "", which later selects the "PDF SIN CLAVE" status, the
        // PDF_NO_IDENTIFICADO state and the missing-key note.
        String accessKey = key.find() ? key.group(1) : "";
        SriAccessKey parsedKey = SriAccessKey.parse(accessKey);
        SriDocumentType documentType = parsedKey.type();
        // Keyword detection on the text is used only when the parsed key yields DESCONOCIDO.
        if (documentType == SriDocumentType.DESCONOCIDO) {
            documentType = detectDocumentType(rawText);
        }

        // Withholding receipts take the issuer name from the header block above the recipient
        // label; other types use the repeated-name heuristic over the whole text.
        String issuerName = documentType == SriDocumentType.COMPROBANTE_RETENCION
                ? extractIssuerName(rawText, parsedKey.issuerRuc())
                : findPartyName(rawText, parsedKey.issuerRuc());
        // The issuer RUC is passed so that the issuer's own identification, which also appears on
        // the RIDE, is skipped as a customer candidate.
        String customerId = findCustomerId(rawText, parsedKey.issuerRuc());
        String recipientName = extractRecipientName(rawText);

        // The first pattern that matches wins; cleanValue then cuts the value at the first
        // two-space gap, dropping any neighbouring column on the same line.
        String recipientAddress = findFirstMatch(rawText,
                "(?im)^\\s*Direcci[oó]n\\s*:\\s*(.+?)\\s*$",
                "(?im)^\\s*Direccion\\s*:\\s*(.+?)\\s*$");
        String authorizationDate = findFirstGroup(rawText, DATE_TIME_PATTERN);
        String environment = findFirstMatch(rawText, "(?im)AMBIENTE\\s*:\\s*([^\\r\\n]+)");
        String emissionType = findFirstMatch(rawText, "(?im)EMISI[ÓO]N\\s*:\\s*([^\\r\\n]+)");
        String paymentMethod = extractPaymentMethod(rawText);

        // Each amount is the first number after its label anywhere in the text; a missing label
        // gives 0.0, so absent VAT rates simply contribute nothing.
        double sub0 = extractAmount(rawText, "SUBTOTAL\\s+0%");
        double subNoIva = extractAmount(rawText, "SUBTOTAL\\s+NO\\s+OBJETO\\s+DE\\s+IVA");
        double subExento = extractAmount(rawText, "SUBTOTAL\\s+EXENTO\\s+DE\\s+IVA");
        double sub5 = extractAmount(rawText, "SUBTOTAL\\s+5%");
        double sub8 = extractAmount(rawText, "SUBTOTAL\\s+8%");
        double sub12 = extractAmount(rawText, "SUBTOTAL\\s+12%");
        double sub15 = extractAmount(rawText, "SUBTOTAL\\s+15%");
        double iva5 = extractAmount(rawText, "IVA\\s+5%");
        double iva8 = extractAmount(rawText, "IVA\\s+8%");
        double iva12 = extractAmount(rawText, "IVA\\s+12%");
        double iva15 = extractAmount(rawText, "IVA\\s+15%");
        double subtotalSinImpuestos = extractAmount(rawText, "SUBTOTAL\\s+SIN\\s+IMPUESTOS");
        double discount = extractAmount(rawText, "TOTAL\\s+DESCUENTO");
        double tip = extractAmount(rawText, "PROPINA");
        // The negative lookahead skips a "VALOR TOTAL SIN SUBSIDIO" label, so the total comes from
        // the plain "VALOR TOTAL" row.
        double totalAmount = extractAmount(rawText, "VALOR\\s+TOTAL(?!\\s+SIN\\s+SUBSIDIO)");
        // Only the four IVA amounts make up totalTax; discount and tip are read but do not enter
        // it.
        double totalTax = iva5 + iva8 + iva12 + iva15;
        // When no "SUBTOTAL SIN IMPUESTOS" amount is found (or it reads 0), the seven per-rate
        // subtotals are summed instead, e.g. sub0 = 10.00 and sub15 = 100.00 give 110.00.
        if (subtotalSinImpuestos == 0.0) {
            subtotalSinImpuestos = sub0 + subNoIva + subExento + sub5 + sub8 + sub12 + sub15;
        }

        // Totales por tarifa de IVA reconstruidos desde el RIDE.
        List<SriXmlAnalyzer.TaxTotalData> taxTotals = new ArrayList<>();
        // addTaxTotal returns the next order number and skips empty rates, so the orders stay
        // contiguous: if only sub0 and sub15 are non-zero, they get orders 1 and 2.
        int taxOrder = 1;
        // The call order fixes the row order in taxTotals; each call carries its own literal code
        // and rate, and only the last four carry an IVA value.
        taxOrder = addTaxTotal(taxTotals, taxOrder, "0", 0.0, sub0, 0.0);
        taxOrder = addTaxTotal(taxTotals, taxOrder, "6", 0.0, subNoIva, 0.0);
        taxOrder = addTaxTotal(taxTotals, taxOrder, "7", 0.0, subExento, 0.0);
        taxOrder = addTaxTotal(taxTotals, taxOrder, "5", 5.0, sub5, iva5);
        taxOrder = addTaxTotal(taxTotals, taxOrder, "8", 8.0, sub8, iva8);
        taxOrder = addTaxTotal(taxTotals, taxOrder, "2", 12.0, sub12, iva12);
        taxOrder = addTaxTotal(taxTotals, taxOrder, "4", 15.0, sub15, iva15);

        // Extracted for every document type; each returns "" when its labels are absent.
        String modifiedDocumentNumber = extractModifiedDocumentNumber(rawText);
        String modifiedDocumentDate = extractModifiedDocumentDate(rawText);
        String modificationReason = extractModificationReason(rawText);

        // Withholding lines are reconstructed only for withholding receipts; every other type gets
        // the shared empty value, so retentions and fiscalPeriod come out empty.
        RetentionPdfData retentionData = documentType == SriDocumentType.COMPROBANTE_RETENCION
                ? parseRetentionData(rawText)
                : RetentionPdfData.EMPTY;

        // The returned list is a fresh ArrayList, which is why the status and source entries can
        // be appended below.
        List<SriXmlAnalyzer.AdditionalFieldData> additionalFields = extractAdditionalFields(rawText);
        if (!paymentMethod.isBlank()) {
            additionalFields.add(new SriXmlAnalyzer.AdditionalFieldData("Forma de pago", paymentMethod));
        }
        // Lines built from the PDF always carry an empty retention code, so pendingCodes equals
        // the number of Renta lines (tax code "1"). With no Renta lines but some IVA lines, no
        // status entry is added.
        if (documentType == SriDocumentType.COMPROBANTE_RETENCION) {
            long pendingCodes = retentionData.lines().stream()
                    .filter(line -> "1".equals(line.taxCode()) && (line.retentionCode() == null || line.retentionCode().isBlank()))
                    .count();
            if (pendingCodes > 0) {
                additionalFields.add(new SriXmlAnalyzer.AdditionalFieldData("Estado retención PDF", pendingCodes + " línea(s) de RENTA pendientes de identificar código SRI"));
            } else if (retentionData.lines().isEmpty()) {
                additionalFields.add(new SriXmlAnalyzer.AdditionalFieldData("Estado retención PDF", "PENDIENTE DE REVISAR · no se pudo reconstruir el detalle desde el RIDE"));
            }
        }
        // Appended unconditionally, so it is always the last additional field.
        additionalFields.add(new SriXmlAnalyzer.AdditionalFieldData("Fuente de datos", "RIDE/PDF SRI emitido · XML no disponible al momento de la importación"));

        String xmlStatus = accessKey.isBlank() ? "PDF SIN CLAVE" : "RIDE/PDF";
        String note;
        // Precedence: a missing key wins over everything, then pending Renta codes on a
        // withholding receipt, then the generic note.
        if (accessKey.isBlank()) {
            note = "No se identificó clave de acceso de 49 dígitos";
        } else if (documentType == SriDocumentType.COMPROBANTE_RETENCION
                && retentionData.lines().stream().anyMatch(line -> "1".equals(line.taxCode()) && (line.retentionCode() == null || line.retentionCode().isBlank()))) {
            note = "RIDE/PDF leído; base y valor de retención recuperados. PENDIENTE identificar código de retención SRI antes de ATS/Formulario 103.";
        } else {
            note = "RIDE/PDF SRI leído como fuente alternativa; validar contra XML cuando esté disponible";
        }

        // Chosen purely by length after stripping non-alphanumerics: 13 characters give "04", 10
        // give "05", and anything else, including an empty id, gives "".
        String customerIdType = customerId.length() == 13
                ? "04"
                : (customerId.length() == 10 ? "05" : "");

        // Arguments are positional and must follow the SriEmittedDocument constructor order. The
        // access key fills two slots, the absolute normalized path three, and the import time is
        // the clock at analysis. The final state is PDF_NO_IDENTIFICADO without a key and PDF_ONLY
        // with one.
        SriEmittedDocument document = new SriEmittedDocument(
                null,
                parsedKey.issuerRuc(),
                issuerName,
                documentType,
                accessKey,
                accessKey,
                xmlStatus,
                parsedKey.establishment(),
                parsedKey.issuePoint(),
                parsedKey.sequential(),
                parsedKey.issueDate(),
                customerId,
                recipientName,
                subtotalSinImpuestos,
                discount,
                totalTax,
                totalAmount,
                "DOLAR",
                pdfPath.getFileName().toString(),
                pdfPath.toAbsolutePath().normalize(),
                pdfPath.toAbsolutePath().normalize().toString(),
                LocalDateTime.now(),
                importedByUsername,
                note,
                "PDF",
                null,
                pdfPath.toAbsolutePath().normalize().toString(),
                accessKey.isBlank() ? "PDF_NO_IDENTIFICADO" : "PDF_ONLY",
                "",
                "SIN_CLASIFICAR");
        // List.copyOf makes the three lists unmodifiable; the issuer name is also handed over as
        // commercialName.
        return new Analysis(
                document,
                authorizationDate,
                customerIdType,
                recipientAddress,
                issuerName,
                paymentMethod,
                environment,
                emissionType,
                modifiedDocumentNumber,
                modifiedDocumentDate,
                modificationReason,
                retentionData.fiscalPeriod(),
                List.copyOf(taxTotals),
                List.copyOf(retentionData.lines()),
                List.copyOf(additionalFields));
    }

    /**
     * try-with-resources closes the PDDocument even when text extraction fails; load or read
     * errors propagate to the caller.
     */
    private String readPdfText(Path pdfPath) throws Exception {
        try (PDDocument document = Loader.loadPDF(pdfPath.toFile())) {
            PDFTextStripper stripper = new PDFTextStripper();
            // Position sorting keeps cells of one visual row on one text line, which the
            // label-then-value regexes and the column splits on runs of spaces depend on.
            stripper.setSortByPosition(true);
            return stripper.getText(document);
        }
    }

    /**
     * Rows whose base and value are both within 1e-6 of zero are skipped and the same order is
     * returned; otherwise a row with the fixed first code "2" is added and order + 1 is returned.
     */
    private int addTaxTotal(List<SriXmlAnalyzer.TaxTotalData> target, int order, String codigoPorcentaje,
                            double tarifa, double baseImponible, double valor) {
        if (Math.abs(baseImponible) < 0.000001 && Math.abs(valor) < 0.000001) {
            return order;
        }
        target.add(new SriXmlAnalyzer.TaxTotalData(order, "2", codigoPorcentaje, tarifa, baseImponible, valor));
        return order + 1;
    }

    /**
     * Checks run in a fixed order and the first hit wins. "FACTURA" comes last, so a credit note
     * or withholding receipt that also names an invoice is still classified by its specific title.
     */
    private SriDocumentType detectDocumentType(String rawText) {
        // Both the accented and the plain spelling are checked below, so the title is found either
        // way after upper-casing.
        String normalized = rawText.toUpperCase(Locale.ROOT);
        if (normalized.contains("NOTA DE CRÉDITO") || normalized.contains("NOTA DE CREDITO")) {
            return SriDocumentType.NOTA_CREDITO;
        }
        if (normalized.contains("NOTA DE DÉBITO") || normalized.contains("NOTA DE DEBITO")) {
            return SriDocumentType.NOTA_DEBITO;
        }
        if (normalized.contains("GUÍA DE REMISIÓN") || normalized.contains("GUIA DE REMISION")) {
            return SriDocumentType.GUIA_REMISION;
        }
        if (normalized.contains("COMPROBANTE DE RETENCIÓN") || normalized.contains("COMPROBANTE DE RETENCION")) {
            return SriDocumentType.COMPROBANTE_RETENCION;
        }
        if (normalized.contains("LIQUIDACIÓN DE COMPRA") || normalized.contains("LIQUIDACION DE COMPRA")) {
            return SriDocumentType.LIQUIDACION_COMPRA;
        }
        if (normalized.contains("FACTURA")) {
            return SriDocumentType.FACTURA;
        }
        return SriDocumentType.DESCONOCIDO;
    }

    /**
     * Two passes: first the strict whole-line "Identificación" pattern, then a looser label search
     * anywhere in the text. Candidates are compared after keepAlphanumeric, so a hyphenated id
     * equal to the issuer RUC is also skipped. Returns "" when both passes find nothing else.
     */
    private String findCustomerId(String rawText, String issuerRuc) {
        Matcher matcher = IDENTIFICATION_PATTERN.matcher(rawText);
        while (matcher.find()) {
            String candidate = keepAlphanumeric(matcher.group(1));
            if (!candidate.isBlank() && !candidate.equals(issuerRuc)) {
                return candidate;
            }
        }
        // With (?i) the character class also accepts lowercase letters; the first candidate that
        // differs from the issuer RUC is returned.
        matcher = Pattern.compile("(?i)(?:RUC|CEDULA|CÉDULA|IDENTIFICACI[ÓO]N)\\s*[:#]?\\s*([A-Z0-9-]{8,20})").matcher(rawText);
        while (matcher.find()) {
            String candidate = keepAlphanumeric(matcher.group(1));
            if (!candidate.isBlank() && !candidate.equals(issuerRuc)) {
                return candidate;
            }
        }
        return "";
    }

    /**
     * First tries the value on the same line as the label. Failing that, it scans up to nine
     * following lines within 900 characters and takes the first line that has a letter, is not
     * only digits and punctuation, and does not start with another header label.
     */
    private String extractRecipientName(String rawText) {
        String line = findFirstMatch(rawText, "(?im)^\\s*Raz[oó]n\\s+Social\\s*/\\s*Nombres\\s+y\\s+Apellidos\\s*:\\s*(.+?)\\s*$");
        if (!line.isBlank()) {
            return cleanValue(line);
        }
        // Math.max takes whichever spelling is present; both are -1 when neither is found.
        int index = Math.max(indexOfIgnoreCase(rawText, "Razón Social / Nombres y Apellidos"),
                indexOfIgnoreCase(rawText, "Razon Social / Nombres y Apellidos"));
        if (index < 0) {
            return "";
        }
        String segment = rawText.substring(index, Math.min(rawText.length(), index + 900));
        String[] lines = segment.split("\\R");
        // Starts at 1 because lines[0] holds the label itself.
        for (int i = 1; i < Math.min(lines.length, 10); i++) {
            String candidate = cleanValue(lines[i].trim());
            if (candidate.isBlank()) {
                continue;
            }
            String upper = candidate.toUpperCase(Locale.ROOT);
            if (!upper.startsWith("IDENTIFICACI") && !upper.startsWith("FECHA")
                    && !upper.startsWith("GUIA") && !upper.startsWith("DIRECCI")
                    && !candidate.matches("[0-9 .:/-]+") && candidate.matches(".*[A-Za-zÁÉÍÓÚÑáéíóúñ].*")) {
                return candidate;
            }
        }
        return "";
    }

    /**
     * The header is the text before the recipient label, or the first 1800 characters when that
     * label is missing or sits at index 0. Three strategies are tried in turn: a name column
     * beside the authorization or date heading, any all-uppercase first column, and then
     * findPartyName limited to the header.
     */
    private String extractIssuerName(String rawText, String issuerRuc) {
        int recipientIndex = indexOfIgnoreCase(rawText, "Razón Social / Nombres y Apellidos");
        if (recipientIndex < 0) recipientIndex = indexOfIgnoreCase(rawText, "Razon Social / Nombres y Apellidos");
        String header = rawText.substring(0, recipientIndex > 0 ? recipientIndex : Math.min(rawText.length(), 1800));
        // Targets a header row where the issuer name is the left column, separated by three or
        // more spaces from an "AUTORIZACIÓN" or "FECHA Y HORA" heading.
        Matcher matcher = Pattern.compile("(?im)^\\s*([A-ZÁÉÍÓÚÑ][A-ZÁÉÍÓÚÑ .,&'-]{5,100}?)\\s{3,}(?:AUTORIZACI[ÓO]N|FECHA\\s+Y\\s+HORA)").matcher(header);
        if (matcher.find() && isPlausibleName(matcher.group(1).trim(), issuerRuc)) {
            return matcher.group(1).trim();
        }
        String[] lines = header.split("\\R");
        for (String line : lines) {
            // A three-space gap is treated as a column break; single-column lines are skipped
            // because they carry no layout cue.
            String[] columns = line.split("\\s{3,}");
            if (columns.length < 2) continue;
            String candidate = columns[0].trim();
            if (candidate.equals(candidate.toUpperCase(Locale.ROOT))
                    && candidate.matches("[A-ZÁÉÍÓÚÑ][A-ZÁÉÍÓÚÑ .,&'-]{5,100}")
                    && isPlausibleName(candidate, issuerRuc)) {
                return candidate;
            }
        }
        return findPartyName(header, issuerRuc);
    }

    /**
     * Every column (split on two or more spaces) that passes isPlausibleName is counted. Among
     * names seen at least twice, the longest wins regardless of count, so a 20-character name seen
     * twice beats a 12-character one seen three times. The stable sort over the LinkedHashMap
     * keeps first-seen order on equal lengths.
     */
    private String findPartyName(String rawText, String issuerRuc) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        String[] lines = rawText.split("\\R");
        for (String line : lines) {
            String[] columns = line.split("\\s{2,}");
            for (String column : columns) {
                String candidate = column.trim();
                if (isPlausibleName(candidate, issuerRuc)) {
                    counts.merge(candidate, 1, Integer::sum);
                }
            }
        }
        String repeated = counts.entrySet().stream()
                .filter(entry -> entry.getValue() >= 2)
                .sorted((a, b) -> Integer.compare(b.getKey().length(), a.getKey().length()))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse("");
        if (!repeated.isBlank()) return repeated;

        // Alternativa: primer nombre plausible que aparece después de la clave de acceso.
        String[] normalLines = rawText.split("\\R");
        boolean afterKey = false;
        for (String line : normalLines) {
            String candidate = cleanValue(line.trim());
            if (candidate.isBlank()) continue;
            if (candidate.matches("\\d{49}")) {
                afterKey = true;
                continue;
            }
            if (afterKey && isPlausibleName(candidate, issuerRuc)) {
                return candidate;
            }
        }
        return "";
    }

    /**
     * Rejects null, anything under five characters, the issuer RUC, any slash or digit, and text
     * with no letter. It then excludes known RIDE labels and fixed values by upper-cased prefix or
     * exact match.
     */
    private boolean isPlausibleName(String candidate, String issuerRuc) {
        if (candidate == null || candidate.length() < 5 || candidate.equals(issuerRuc)) return false;
        if (candidate.contains("/") || candidate.matches(".*\\d.*")) return false;
        if (!candidate.matches(".*[A-Za-zÁÉÍÓÚÑáéíóúñ].*")) return false;
        String upper = candidate.toUpperCase(Locale.ROOT);
        return !upper.startsWith("R.U.C")
                && !upper.equals("FACTURA")
                && !upper.startsWith("NO.")
                && !upper.contains("AUTORIZACI")
                && !upper.contains("FECHA Y HORA")
                && !upper.startsWith("AMBIENTE")
                && !upper.startsWith("EMISI")
                && !upper.startsWith("CLAVE DE ACCESO")
                && !upper.startsWith("DIRECCI")
                && !upper.startsWith("OBLIGADO")
                && !upper.startsWith("RAZÓN SOCIAL")
                && !upper.startsWith("RAZON SOCIAL")
                && !upper.startsWith("IDENTIFICACI")
                && !upper.startsWith("INFORMACIÓN ADICIONAL")
                && !upper.startsWith("INFORMACION ADICIONAL")
                && !upper.startsWith("FORMA DE PAGO")
                && !upper.startsWith("SUBTOTAL")
                && !upper.startsWith("VALOR TOTAL")
                && !upper.equals("NORMAL")
                && !upper.equals("PRODUCCIÓN")
                && !upper.equals("PRODUCCION");
    }

    /**
     * Carries the fields that do not fit SriEmittedDocument. Its lists are unmodifiable copies,
     * and retentions and fiscalPeriod are empty for every type except withholding receipts.
     */
    public record Analysis(
            SriEmittedDocument document,
            String authorizationDate,
            String subjectIdType,
            String recipientAddress,
            String commercialName,
            String paymentMethods,
            String environment,
            String emissionType,
            String relatedDocument,
            String relatedDate,
            String reason,
            String fiscalPeriod,
            List<SriXmlAnalyzer.TaxTotalData> taxTotals,
            List<SriXmlAnalyzer.RetentionData> retentions,
            List<SriXmlAnalyzer.AdditionalFieldData> additionalInfo) {}

    private record RetentionPdfData(String fiscalPeriod, List<SriXmlAnalyzer.RetentionData> lines) {
        /**
         * Shared empty result, used when the withholding table header is not found or the type is
         * not a withholding receipt.
         */
        private static final RetentionPdfData EMPTY = new RetentionPdfData("", List.of());
    }

    /**
     * The section runs from the table header to "Información Adicional", or to the end of the text
     * when that label is missing or comes before the header. Whitespace is collapsed to single
     * spaces so a table row wrapped over several lines reads as one run.
     */
    private RetentionPdfData parseRetentionData(String rawText) {
        int start = indexOfIgnoreCase(rawText, "Base Imponible para");
        if (start < 0) {
            start = indexOfIgnoreCase(rawText, "la Retención Impuesto");
        }
        if (start < 0) {
            return RetentionPdfData.EMPTY;
        }
        int end = indexOfIgnoreCase(rawText, "Información Adicional");
        if (end < 0 || end <= start) {
            end = rawText.length();
        }
        String section = rawText.substring(start, end).replaceAll("\\s+", " ").trim();

        String supportType = "";
        String establishment = "";
        String issuePoint = "";
        String sequential = "";
        String supportDate = "";
        String fiscalPeriod = "";
        int rentaStart = 0;

        // First layout: document label, a number of 8–28 digits, spaces or hyphens, an issue date
        // and an "mm/yyyy" period. The last 15 digits split 3/3/9, e.g. "001-002-000000123" gives
        // 001, 002, 000000123. With fewer than 15 digits the numbering stays empty but the date
        // and period are kept.
        Matcher renta = Pattern.compile("(?i)\\b(FACTURA|NOTA\\s+DE\\s+CR[ÉE]DITO|NOTA\\s+DE\\s+D[ÉE]BITO|LIQUIDACI[ÓO]N\\s+DE\\s+COMPRA)\\s+([0-9\\s-]{8,28}?)\\s+(\\d{2}/\\d{2}/\\d{4})\\s+(\\d{2}/\\d{4})").matcher(section);
        if (renta.find()) {
            supportType = mapDocumentCode(renta.group(1));
            String digits = renta.group(2).replaceAll("\\D", "");
            if (digits.length() >= 15) {
                String supportKey15 = digits.substring(digits.length() - 15);
                establishment = supportKey15.substring(0, 3);
                issuePoint = supportKey15.substring(3, 6);
                sequential = supportKey15.substring(6);
            }
            supportDate = renta.group(3);
            fiscalPeriod = renta.group(4);
            // Amount patterns then search only after this header row, so its own numbers cannot
            // form a fake triple.
            rentaStart = renta.end();
        } else {
            // Second layout: a 13-digit run before the label, with a trailing 1–2 digit number
            // padded to two places to complete the 15 digits. For example, "0010020000001" plus
            // "23" gives 001, 002, 000000123. rentaStart stays 0, so amounts are searched over the
            // whole section.
            Matcher keyed = Pattern.compile("(?i)(?<!\\d)(\\d{13})\\s+(?:Renta\\s+)?(FACTURA|NOTA\\s+DE\\s+CR[ÉE]DITO|NOTA\\s+DE\\s+D[ÉE]BITO|LIQUIDACI[ÓO]N\\s+DE\\s+COMPRA)\\s+(\\d{2}/\\d{2}/\\d{4})\\s+(\\d{2}/\\d{4})\\s+(\\d{1,2})(?!\\d)").matcher(section);
            if (keyed.find()) {
                String supportKey15 = keyed.group(1) + String.format(Locale.ROOT, "%02d", Integer.parseInt(keyed.group(5)));
                supportType = mapDocumentCode(keyed.group(2));
                establishment = supportKey15.substring(0, 3);
                issuePoint = supportKey15.substring(3, 6);
                sequential = supportKey15.substring(6);
                supportDate = keyed.group(3);
                fiscalPeriod = keyed.group(4);
                rentaStart = 0;
            } else {
                // Same as the previous layout, except the short number sits between the label and
                // the dates.
                Matcher keyedTableOrder = Pattern.compile("(?i)(?<!\\d)(\\d{13})\\s+(?:Impuesto\\s+a\\s+la\\s+)?(FACTURA|NOTA\\s+DE\\s+CR[ÉE]DITO|NOTA\\s+DE\\s+D[ÉE]BITO|LIQUIDACI[ÓO]N\\s+DE\\s+COMPRA)\\s+(\\d{1,2})\\s+(\\d{2}/\\d{2}/\\d{4})\\s+(\\d{2}/\\d{4})").matcher(section);
                if (keyedTableOrder.find()) {
                    String supportKey15 = keyedTableOrder.group(1) + String.format(Locale.ROOT, "%02d", Integer.parseInt(keyedTableOrder.group(3)));
                    supportType = mapDocumentCode(keyedTableOrder.group(2));
                    establishment = supportKey15.substring(0, 3);
                    issuePoint = supportKey15.substring(3, 6);
                    sequential = supportKey15.substring(6);
                    supportDate = keyedTableOrder.group(4);
                    fiscalPeriod = keyedTableOrder.group(5);
                    rentaStart = 0;
                } else {
                    // Last resort: only the first "mm/yyyy" period is taken, and amounts are
                    // searched after it. Support type, numbering and date remain empty.
                    Matcher period = Pattern.compile("(?<!\\d)(\\d{2}/\\d{4})(?!\\d)").matcher(section);
                    if (period.find()) {
                        fiscalPeriod = period.group(1);
                        rentaStart = period.end();
                    }
                }
            }
        }

        // The substring is used only when rentaStart falls inside the section; otherwise the whole
        // section is scanned.
        String afterHeader = rentaStart > 0 && rentaStart < section.length() ? section.substring(rentaStart) : section;
        // seq is threaded through every call so that numbers keep rising across patterns;
        // deduplicateRetentions renumbers them at the end anyway.
        int seq = 1;
        List<SriXmlAnalyzer.RetentionData> retentions = new ArrayList<>();

        // Cada patrón captura tres importes; solo se aceptan si base, porcentaje y valor retenido cuadran.
        seq = addRetentionLines(retentions, seq, afterHeader,
                Pattern.compile("(?i)([0-9][0-9.,]*)\\s+([0-9][0-9.,]*)\\s+([0-9][0-9.,]*)\\s+Impuesto\\s+a\\s+la\\s+Renta"),
                true, supportType, establishment, issuePoint, sequential, supportDate, "1");
        // Here the base comes before the label and the percentage and value after it. Groups are
        // still read as base, percentage and value in that order.
        seq = addRetentionLines(retentions, seq, afterHeader,
                Pattern.compile("(?i)([0-9][0-9.,]*)\\s+Impuesto\\s+a\\s+la\\s+Renta\\s+([0-9][0-9.,]*)\\s+([0-9][0-9.,]*)"),
                false, supportType, establishment, issuePoint, sequential, supportDate, "1");
        // Also matches rows already caught by the "Impuesto a la Renta" pattern, since that text
        // ends in "Renta"; the duplicates are removed by deduplicateRetentions.
        seq = addRetentionLines(retentions, seq, afterHeader,
                Pattern.compile("(?i)([0-9][0-9.,]*)\\s+([0-9][0-9.,]*)\\s+([0-9][0-9.,]*)\\s+Renta\\b"),
                true, supportType, establishment, issuePoint, sequential, supportDate, "1");
        // The IVA variants tag their lines with tax code "2", whereas the Renta patterns use "1".
        seq = addRetentionLines(retentions, seq, afterHeader,
                Pattern.compile("(?i)([0-9][0-9.,]*)\\s+IVA\\s+([0-9][0-9.,]*)\\s+([0-9][0-9.,]*)"),
                false, supportType, establishment, issuePoint, sequential, supportDate, "2");
        seq = addRetentionLines(retentions, seq, afterHeader,
                Pattern.compile("(?i)([0-9][0-9.,]*)\\s+([0-9][0-9.,]*)\\s+([0-9][0-9.,]*)\\s+IVA\\b"),
                true, supportType, establishment, issuePoint, sequential, supportDate, "2");

        // Deduplication happens before the immutable copy, so both the stored lines and their
        // sequence numbers reflect unique rows only.
        return new RetentionPdfData(fiscalPeriod, List.copyOf(deduplicateRetentions(retentions)));
    }

    /**
     * Each match is parsed as base, percentage and retained value, and only triples that pass
     * isConsistentRetention are kept. The retention code is always "" because the RIDE text does
     * not carry it. Returns the next unused sequence number.
     */
    private int addRetentionLines(List<SriXmlAnalyzer.RetentionData> target, int startSequence, String text,
                                  Pattern pattern, boolean baseFirst, String supportType,
                                  String establishment, String issuePoint, String sequential,
                                  String supportDate, String taxCode) {
        Matcher matcher = pattern.matcher(text);
        int sequence = startSequence;
        while (matcher.find()) {
            double baseImponible = parseAmount(matcher.group(1));
            double porcentaje = parseAmount(matcher.group(2));
            double retencion = parseAmount(matcher.group(3));
            if (!isConsistentRetention(baseImponible, porcentaje, retencion)) {
                continue;
            }
            target.add(new SriXmlAnalyzer.RetentionData(
                    sequence++,
                    supportType,
                    establishment,
                    issuePoint,
                    sequential,
                    supportDate,
                    taxCode,
                    "",
                    baseImponible,
                    porcentaje,
                    retencion));
        }
        return sequence;
    }

    /**
     * Rejects non-finite values, non-positive amounts and percentages above 100. Otherwise it
     * rounds base × percentage / 100 to cents and allows a difference of 0.011. For example,
     * 1234.56 at 10% gives 123.456, which rounds to 123.46, so a value of 123.45 or 123.47 is
     * accepted.
     */
    private boolean isConsistentRetention(double base, double porcentaje, double valorRetenido) {
        if (!Double.isFinite(base) || !Double.isFinite(porcentaje) || !Double.isFinite(valorRetenido)) return false;
        if (base <= 0 || porcentaje <= 0 || porcentaje > 100 || valorRetenido <= 0) return false;
        double expected = Math.round((base * porcentaje / 100d) * 100d) / 100d;
        return Math.abs(expected - valorRetenido) <= 0.011d;
    }

    /**
     * Rows are keyed on tax code plus base, percentage and value at four decimals; the first
     * occurrence is kept and the survivors are renumbered from 1. Two separate rows with identical
     * code and amounts therefore collapse into one.
     */
    private List<SriXmlAnalyzer.RetentionData> deduplicateRetentions(List<SriXmlAnalyzer.RetentionData> lines) {
        List<SriXmlAnalyzer.RetentionData> result = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        int sequence = 1;
        for (SriXmlAnalyzer.RetentionData line : lines) {
            // Locale.US fixes '.' as the decimal separator so the keys do not depend on the
            // default locale.
            String key = line.taxCode() + "|" + String.format(Locale.US, "%.4f|%.4f|%.4f", line.baseAmount(), line.percentage(), line.retainedValue());
            if (!seen.add(key)) continue;
            result.add(new SriXmlAnalyzer.RetentionData(sequence++, line.supportType(), line.supportEstablishment(),
                    line.supportIssuePoint(), line.supportSequential(), line.supportDate(), line.taxCode(),
                    line.retentionCode(), line.baseAmount(), line.percentage(), line.retainedValue()));
        }
        return result;
    }

    /**
     * Accents on É and Ó are removed before matching, so both spellings map alike; null, "FACTURA"
     * and any unmatched label fall through to "01".
     */
    private String mapDocumentCode(String label) {
        String upper = label == null ? "" : label.toUpperCase(Locale.ROOT).replace('É', 'E').replace('Ó', 'O');
        if (upper.contains("NOTA DE CREDITO")) return "04";
        if (upper.contains("NOTA DE DEBITO")) return "05";
        if (upper.contains("LIQUIDACION")) return "03";
        return "01";
    }

    /**
     * The three patterns are tried in order, and the first capture then has all whitespace
     * removed, e.g. "001 - 002 - 123" becomes "001-002-123".
     */
    private String extractModifiedDocumentNumber(String text) {
        String value = findFirstMatch(text,
                "(?im)(?:COMPROBANTE\\s+QUE\\s+SE\\s+MODIFICA|COMPROBANTE\\s+MODIFICADO|N[ÚU]MERO\\s+DE\\s+COMPROBANTE\\s+MODIFICADO)\\s*:?\\s*(?:(?:FACTURA|NOTA\\s+DE\\s+CR[ÉE]DITO|NOTA\\s+DE\\s+D[ÉE]BITO|LIQUIDACI[ÓO]N\\s+DE\\s+COMPRA)\\s*:?\\s*)?([0-9]{3}\\s*-\\s*[0-9]{3}\\s*-\\s*[0-9]{1,9})",
                "(?im)(?:COMPROBANTE\\s+QUE\\s+SE\\s+MODIFICA|COMPROBANTE\\s+MODIFICADO)\\s*:?\\s*(?:(?:FACTURA|NOTA\\s+DE\\s+CR[ÉE]DITO|NOTA\\s+DE\\s+D[ÉE]BITO)\\s*:?\\s*)?([0-9-]{9,25})",
                "(?im)(?:NUMERO|N[ÚU]MERO)\\s*:?\\s*([0-9]{3}-[0-9]{3}-[0-9]{1,9})");
        return value == null ? "" : value.replaceAll("\\s+", "").trim();
    }

    /**
     * Same-line label patterns come first; failing those, a date is searched within 360 characters
     * after any of the label spellings, which covers a date printed on a later line.
     */
    private String extractModifiedDocumentDate(String text) {
        String value = findFirstMatch(text,
                "(?im)FECHA\\s+(?:DE\\s+)?EMISI[ÓO]N\\s*\\(\\s*COMPROBANTE\\s+A\\s+MODIFICAR\\s*\\)\\s*:?\\s*(\\d{2}/\\d{2}/\\d{4})",
                "(?im)FECHA\\s+(?:DE\\s+)?EMISI[ÓO]N\\s+(?:DEL\\s+)?COMPROBANTE\\s+(?:A\\s+)?MODIFICAR\\s*:?\\s*(\\d{2}/\\d{2}/\\d{4})",
                "(?im)FECHA\\s+COMPROBANTE\\s+MODIFICADO\\s*:?\\s*(\\d{2}/\\d{2}/\\d{4})");
        if (!value.isBlank()) {
            return value;
        }
        return findDateAfterLabel(text, 360,
                "Fecha Emisión (Comprobante a modificar)",
                "Fecha Emision (Comprobante a modificar)",
                "Fecha de Emisión (Comprobante a modificar)",
                "Fecha de Emision (Comprobante a modificar)",
                "Fecha comprobante modificado");
    }

    /**
     * The rest of the line after "Razón de Modificación" or "Motivo" is tried first; the
     * label-window search only runs when that is blank.
     */
    private String extractModificationReason(String text) {
        String value = findFirstMatch(text,
                "(?im)RAZ[ÓO]N\\s+DE\\s+MODIFICACI[ÓO]N\\s*:?\\s*([^\\r\\n]+)",
                "(?im)MOTIVO\\s*:?\\s*([^\\r\\n]+)");
        if (!value.isBlank()) {
            return value;
        }
        return findFirstLineAfterLabel(text, 360,
                "Razón de Modificación", "Razon de Modificacion", "Motivo");
    }

    /**
     * Labels are tried in order, using only the first occurrence of each; a label whose window
     * holds no date falls through to the next label.
     */
    private String findDateAfterLabel(String text, int nextChars, String... labels) {
        for (String label : labels) {
            int index = indexOfIgnoreCase(text, label);
            if (index < 0) continue;
            int start = Math.min(text.length(), index + label.length());
            String segment = text.substring(start, Math.min(text.length(), start + nextChars));
            Matcher matcher = Pattern.compile("(?<!\\d)(\\d{2}/\\d{2}/\\d{4})(?!\\d)").matcher(segment);
            if (matcher.find()) return matcher.group(1).trim();
        }
        return "";
    }

    /**
     * A leading colon (ASCII or full-width) and whitespace after the label are removed. The first
     * non-blank cleaned line not starting with CÓDIGO, INFORMACIÓN or SUBTOTAL is returned.
     */
    private String findFirstLineAfterLabel(String text, int nextChars, String... labels) {
        for (String label : labels) {
            int index = indexOfIgnoreCase(text, label);
            if (index < 0) continue;
            int start = Math.min(text.length(), index + label.length());
            String segment = text.substring(start, Math.min(text.length(), start + nextChars));
            String[] lines = segment.replaceFirst("(?s)^\\s*[:：]?\\s*", "").split("\\R");
            for (String line : lines) {
                String value = cleanValue(line.trim());
                if (value.isBlank()) continue;
                String normalized = value.toUpperCase(Locale.ROOT);
                if (normalized.startsWith("CÓDIGO") || normalized.startsWith("CODIGO")
                        || normalized.startsWith("INFORMACIÓN") || normalized.startsWith("INFORMACION")
                        || normalized.startsWith("SUBTOTAL")) continue;
                return value;
            }
        }
        return "";
    }

    /**
     * Needs both labels with "Forma de pago" after "Información Adicional", otherwise it returns
     * an empty mutable list. Each "name: value" line inside that span, with a name of 2–60
     * characters and no colon, becomes one field.
     */
    private List<SriXmlAnalyzer.AdditionalFieldData> extractAdditionalFields(String text) {
        List<SriXmlAnalyzer.AdditionalFieldData> fields = new ArrayList<>();
        int start = indexOfIgnoreCase(text, "Información Adicional");
        int end = indexOfIgnoreCase(text, "Forma de pago");
        if (start < 0 || end <= start) {
            return fields;
        }
        String section = text.substring(start + "Información Adicional".length(), end);
        Matcher matcher = Pattern.compile("(?m)^\\s*([^:\\r\\n]{2,60})\\s*:\\s*(.+?)\\s*$").matcher(section);
        while (matcher.find()) {
            String name = matcher.group(1).trim();
            String value = cleanValue(matcher.group(2));
            // Cuando la tabla de totales queda en la misma línea que el último campo adicional,
            // recortar desde "SUBTOTAL/IVA/..." en adelante.
            value = value.replaceFirst("\\s{3,}(SUBTOTAL|IVA|ICE|IRBPNR|PROPINA|VALOR\\s+TOTAL).*$", "").trim();
            if (!name.isBlank() && !value.isBlank()) {
                fields.add(new SriXmlAnalyzer.AdditionalFieldData(name, value));
            }
        }
        return fields;
    }

    /**
     * Looks at most 700 characters past the label and returns the first line starting with a
     * two-digit code and a hyphen, rebuilt as "NN - description".
     */
    private String extractPaymentMethod(String text) {
        int start = indexOfIgnoreCase(text, "Forma de pago");
        if (start < 0) {
            return "";
        }
        String segment = text.substring(start, Math.min(text.length(), start + 700));
        Matcher matcher = Pattern.compile("(?m)^\\s*(\\d{2})\\s*-\\s*([^\\r\\n]+)").matcher(segment);
        if (matcher.find()) {
            return matcher.group(1) + " - " + cleanValue(matcher.group(2));
        }
        return "";
    }

    private double extractAmount(String text, String labelRegex) {
        // The label must be followed by whitespace and then a number, and only the first match
        // counts. Multiline and case-insensitive flags apply to every label passed in.
        Pattern pattern = Pattern.compile("(?im)" + labelRegex + "\\s+([0-9][0-9.,]*)");
        Matcher matcher = pattern.matcher(text);
        if (!matcher.find()) {
            return 0.0;
        }
        return parseAmount(matcher.group(1));
    }

    /**
     * With both separators present, the one that appears last is taken as the decimal point, so
     * "1.234,56" and "1,234.56" both give 1234.56. A lone comma is treated as decimal, so "12,5"
     * gives 12.5. Any text that still fails to parse yields 0.0.
     */
    private double parseAmount(String raw) {
        if (raw == null) return 0.0;
        String value = raw.trim().replace(" ", "");
        try {
            if (value.contains(",") && value.contains(".")) {
                value = value.lastIndexOf(',') > value.lastIndexOf('.')
                        ? value.replace(".", "").replace(',', '.')
                        : value.replace(",", "");
            } else if (value.contains(",")) {
                value = value.replace(',', '.');
            }
            return Double.parseDouble(value);
        } catch (Exception ignored) {
            return 0.0;
        }
    }

    /**
     * Regexes are compiled on each call and tried in order; the first one that matches supplies
     * its cleaned group 1, otherwise "" is returned, never null.
     */
    private String findFirstMatch(String text, String... regexes) {
        for (String regex : regexes) {
            Matcher matcher = Pattern.compile(regex).matcher(text);
            if (matcher.find()) {
                return cleanValue(matcher.group(1));
            }
        }
        return "";
    }

    private String findFirstGroup(String text, Pattern pattern) {
        Matcher matcher = pattern.matcher(text);
        return matcher.find() ? matcher.group(1).trim() : "";
    }

    /**
     * Both sides are lower-cased with Locale.ROOT, so accented labels must match the PDF's accents
     * exactly apart from case.
     */
    private int indexOfIgnoreCase(String text, String token) {
        return text.toLowerCase(Locale.ROOT).indexOf(token.toLowerCase(Locale.ROOT));
    }

    /**
     * Keeps ASCII letters and digits only, so hyphens and spaces in ids are dropped before
     * comparing with the issuer RUC.
     */
    private String keepAlphanumeric(String value) {
        return value == null ? "" : value.replaceAll("[^A-Za-z0-9]", "");
    }

    /**
     * Cuts everything from the first run of two or more whitespace characters, which in
     * position-sorted text separates columns, then trims. A value that starts with such a run
     * becomes "", which is why callers trim first or capture after \s*.
     */
    private String cleanValue(String value) {
        if (value == null) return "";
        return value.replaceAll("\\s{2,}.*$", "").trim();
    }

    /**
     * Java's \s does not match U+00A0, so non-breaking spaces are turned into plain spaces for the
     * regexes, and byte-order marks are removed.
     */
    private String normalizeText(String value) {
        return value == null ? "" : value.replace('\u00A0', ' ').replace("\uFEFF", "");
    }
}
