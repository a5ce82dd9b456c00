/*
 * Builds a retention-control view of one company's retention vouchers. list turns each voucher in
 * the chosen month or half-year into one row per retention line, or a single blank row when it has
 * none, and tags every row with the voucher's inclusion flag. pendingReceived reuses list for
 * received vouchers and drops rows whose support document matches one the company itself issued in
 * the same period. It then groups the remaining rows by counterparty and support type and adds up
 * their totals. setIncluded and updateLine write changes back through the declaration and
 * auxiliary repositories, and document numbers are compared in a normalized 3-3-9 digit form.
 */
package com.pritelor.taxengine.modules.ats.service;

import com.pritelor.taxengine.modules.sri.domain.SriDocumentType;
import com.pritelor.taxengine.modules.sri.domain.SriEmittedDocument;
import com.pritelor.taxengine.modules.sri.extractor.SriAuxRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriDeclarationRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriDocumentRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriRetentionLine;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AtsRetentionControlService {
    private final SriDocumentRepository documentRepository = new SriDocumentRepository();
    private final SriAuxRepository auxRepository = new SriAuxRepository();
    private final SriDeclarationRepository declarationRepository = new SriDeclarationRepository();

    /**
     * One retention line joined with its parent voucher; lineId is 0 and the support and tax
     * fields are empty when the voucher has no lines, which is how pendingReceived and updateLine
     * tell such rows apart.
     */
    public record RetentionControlRow(long documentId, long lineId, boolean included, String direction, String retentionDocument,
                                      LocalDate issueDate, String counterpartyId, String counterpartyName,
                                      String supportType, String supportDocument, String taxCode, String tax,
                                      String retentionCode, double base, double percentage, double retained) {}
    /**
     * Rows for one counterparty and support type; the two counts are distinct values, and retained
     * amounts go to retainedIncome for tax code 1 and retainedVat for tax code 2.
     */
    public record PendingReceivedGroup(String counterpartyId, String counterpartyName, String supportType,
                                       List<RetentionControlRow> rows, int retentionDocuments,
                                       int supportDocuments, double retainedIncome, double retainedVat) {
        public String key() {
            // Line ids are sorted as strings, so ids 9 and 10 give "10,9"; the key does not depend
            // on row order but changes whenever a line joins or leaves the group.
            String lineIds = rows.stream().map(row -> Long.toString(row.lineId())).sorted().reduce((a, b) -> a + "," + b).orElse("");
            return counterpartyId + "|" + supportType + "|" + lineIds;
        }

        public String originLabel() {
            // The code is trimmed before matching; an unknown code is shown with its raw value,
            // while null or blank gets a generic label.
            return switch (trimOrEmpty(supportType)) {
                case "01" -> "Factura";
                case "04" -> "Nota de crédito";
                case "05" -> "Nota de débito";
                case "12" -> "IFIS / institución financiera";
                default -> supportType == null || supportType.isBlank() ? "Sin tipo identificado" : "Tipo origen " + supportType;
            };
        }
    }

    public List<RetentionControlRow> list(String companyId, int year, int month, String direction) {
        return list(companyId, year, month, direction, false);
    }

    /**
     * Returns an empty list for a blank company; direction matches case-insensitively, and null or
     * blank keeps both directions.
     */
    public List<RetentionControlRow> list(String companyId, int year, int month, String direction, boolean semester) {
        List<RetentionControlRow> rows = new ArrayList<>();
        if (companyId == null || companyId.isBlank()) return rows;
        // In semester mode, month 6 selects January-June; any other month selects July-December.
        int monthFrom = semester ? (month == 6 ? 1 : 7) : month;
        int monthTo = semester ? (month == 6 ? 6 : 12) : month;
        for (SriEmittedDocument document : documentRepository.listForCompany(companyId)) {
            long documentId = document.id() == null ? 0L : document.id();
            // Skips anything that is not a retention voucher or has no issue date, then keeps
            // months monthFrom through monthTo of the year, e.g. semester with month 9 keeps July
            // through December.
            if (document.documentType() != SriDocumentType.COMPROBANTE_RETENCION || document.issueDate() == null || document.issueDate().getYear() != year || document.issueDate().getMonthValue() < monthFrom || document.issueDate().getMonthValue() > monthTo) continue;
            if (direction != null && !direction.isBlank() && !direction.equalsIgnoreCase(document.direction())) continue;
            // For a received voucher the counterparty is the issuer; for any other direction it is
            // the recipient.
            String parentCounterpartyId = "RECIBIDO".equalsIgnoreCase(document.direction()) ? trimOrEmpty(document.issuerRuc()) : trimOrEmpty(document.recipientId());
            String parentCounterpartyName = "RECIBIDO".equalsIgnoreCase(document.direction()) ? trimOrEmpty(document.issuerName()) : trimOrEmpty(document.recipientName());
            List<SriRetentionLine> lines = auxRepository.retentionLines(document.id());
            // A voucher with no lines still yields one row with lineId 0 so it can be listed and
            // toggled.
            if (lines.isEmpty()) {
                rows.add(new RetentionControlRow(documentId, 0L, declarationRepository.isIncludedFor104Ats(documentId), trimOrEmpty(document.direction()), document.documentNumber(), document.issueDate(), parentCounterpartyId, parentCounterpartyName,
                        "", "", "", "", "", 0, 0, 0));
                continue;
            }
            for (SriRetentionLine line : lines) {
                // Rebuilt in 3-3-9 form, e.g. "1", "2", "345" becomes 001-002-000000345, or empty
                // when no part has a digit.
                String supportDocument = formatDocumentNumber(line.supportEstablishment(), line.supportIssuePoint(), line.supportSequential());
                // Each line row carries its parent voucher's inclusion flag, so toggling a voucher
                // affects all its lines.
                rows.add(new RetentionControlRow(documentId, line.id(), declarationRepository.isIncludedFor104Ats(documentId), trimOrEmpty(document.direction()), document.documentNumber(), document.issueDate(), parentCounterpartyId, parentCounterpartyName,
                        trimOrEmpty(line.supportType()), supportDocument, trimOrEmpty(line.taxCode()), line.taxName(), trimOrEmpty(line.retentionCode()), line.baseAmount(), line.percentage(), line.retainedValue()));
            }
        }
        return rows;
    }

    public List<PendingReceivedGroup> pendingReceived(String companyId, int year, int month, boolean semester) {
        if (companyId == null || companyId.isBlank()) return List.of();
        int monthFrom = semester ? (month == 6 ? 1 : 7) : month;
        int monthTo = semester ? (month == 6 ? 6 : 12) : month;
        // Normalized numbers of invoices, credit and debit notes and purchase settlements the
        // company emitted in the period; a received retention citing one of these counts as
        // matched.
        Set<String> issuedSupportDocuments = new HashSet<>();
        for (SriEmittedDocument document : documentRepository.listForCompany(companyId)) {
            if (document.issueDate() == null || document.issueDate().getYear() != year || document.issueDate().getMonthValue() < monthFrom || document.issueDate().getMonthValue() > monthTo) continue;
            if (!"EMITIDO".equalsIgnoreCase(document.direction())) continue;
            if (!isSupportDocumentType(document)) continue;
            String key = documentKey(document);
            // A document with no digits in any number part gives an empty key and is left out.
            if (!key.isBlank()) issuedSupportDocuments.add(key);
        }
        // Keeps included rows that are real lines and either cite no support number or cite one
        // the company did not issue; both sides are normalized, so 1-2-345 matches
        // 001-002-000000345.
        List<RetentionControlRow> received = list(companyId, year, month, "RECIBIDO", semester).stream()
                .filter(RetentionControlRow::included)
                .filter(row -> row.lineId() > 0L)
                .filter(row -> row.supportDocument().isBlank() || !issuedSupportDocuments.contains(normalizeDocumentNumber(row.supportDocument())))
                .toList();
        // Rows with the same trimmed counterparty and support type share one builder, whose name
        // comes from the first row seen for that key.
        Map<GroupKey, PendingGroupBuilder> grouped = new LinkedHashMap<>();
        for (RetentionControlRow row : received) {
            GroupKey key = new GroupKey(trimOrEmpty(row.counterpartyId()), trimOrEmpty(row.supportType()));
            PendingGroupBuilder builder = grouped.computeIfAbsent(key, ignored -> {
                PendingGroupBuilder value = new PendingGroupBuilder();
                value.counterpartyId = key.counterpartyId();
                value.supportType = key.supportType();
                value.counterpartyName = trimOrEmpty(row.counterpartyName());
                return value;
            });
            builder.rows.add(row);
        }
        List<PendingReceivedGroup> groups = new ArrayList<>();
        for (PendingGroupBuilder builder : grouped.values()) {
            // The sets count each voucher and each normalized support document once, even when it
            // appears on several lines.
            Set<Long> retentionDocuments = new HashSet<>();
            Set<String> supportDocuments = new HashSet<>();
            double retainedIncome = 0.0;
            double retainedVat = 0.0;
            for (RetentionControlRow row : builder.rows) {
                retentionDocuments.add(row.documentId());
                if (!row.supportDocument().isBlank()) supportDocuments.add(normalizeDocumentNumber(row.supportDocument()));
                // Rows with tax codes other than 1 or 2 stay in the group but add to neither
                // total.
                if ("1".equals(row.taxCode())) retainedIncome += row.retained();
                else if ("2".equals(row.taxCode())) retainedVat += row.retained();
            }
            // Rows are copied into an unmodifiable list, so later changes to the builder do not
            // reach the group.
            groups.add(new PendingReceivedGroup(builder.counterpartyId, builder.counterpartyName, builder.supportType, List.copyOf(builder.rows), retentionDocuments.size(), supportDocuments.size(), retainedIncome, retainedVat));
        }
        // Sorting never sees null keys, because both fields were trimmed to empty strings when
        // missing.
        groups.sort(Comparator.comparing(PendingReceivedGroup::counterpartyId).thenComparing(PendingReceivedGroup::supportType));
        return List.copyOf(groups);
    }

    /**
     * Inclusion is stored per voucher, not per line.
     */
    public void setIncluded(long documentId, boolean included) { declarationRepository.setIncludedFor104Ats(documentId, included); }

    public void updateLine(RetentionControlRow row, String retentionCode, double base, double percentage, double retained) {
        // Rejects null rows and lineId 0 rows (vouchers without lines), since there is no stored
        // line to update.
        if (row == null || row.lineId() <= 0L) {
            throw new IllegalArgumentException("Seleccione una línea editable.");
        }
        auxRepository.updateRetentionLine(row.lineId(), retentionCode, base, percentage, retained);
    }

    private static String trimOrEmpty(String value) { return value == null ? "" : value.trim(); }

    private static boolean isSupportDocumentType(SriEmittedDocument document) {
        return document != null && (document.documentType() == SriDocumentType.FACTURA
                || document.documentType() == SriDocumentType.NOTA_CREDITO
                || document.documentType() == SriDocumentType.NOTA_DEBITO
                || document.documentType() == SriDocumentType.LIQUIDACION_COMPRA);
    }

    private static String documentKey(SriEmittedDocument document) {
        return formatDocumentNumber(document.establishment(), document.issuePoint(), document.sequential());
    }

    private static String normalizeDocumentNumber(String value) {
        // Values with at least three dash-separated parts are rebuilt from the first three;
        // anything else is only trimmed, so an undashed 001002000000345 stays as it is and does
        // not match a formatted key.
        String[] parts = trimOrEmpty(value).split("-");
        if (parts.length >= 3) return formatDocumentNumber(parts[0], parts[1], parts[2]);
        return trimOrEmpty(value);
    }

    static String formatDocumentNumber(String establishment, String issuePoint, String sequential) {
        String estab = digitsOnly(establishment);
        String point = digitsOnly(issuePoint);
        String seq = digitsOnly(sequential);
        // Empty only when no part has a digit; otherwise an empty part becomes zeros, e.g. "", "",
        // "7" gives 000-000-000000007.
        if (estab.isBlank() && point.isBlank() && seq.isBlank()) return "";
        return padDigits(estab, 3) + "-" + padDigits(point, 3) + "-" + padDigits(seq, 9);
    }

    static String digitsOnly(String value) {
        return trimOrEmpty(value).replaceAll("\\D", "");
    }

    private static String padDigits(String value, int length) {
        String digits = digitsOnly(value);
        // Overlong values keep their rightmost digits, e.g. 1234 padded to 3 becomes 234.
        if (digits.length() > length) digits = digits.substring(digits.length() - length);
        return "0".repeat(Math.max(0, length - digits.length())) + digits;
    }
}
