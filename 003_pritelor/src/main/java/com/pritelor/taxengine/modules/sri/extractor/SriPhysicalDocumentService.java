/*
 * Records a paper tax document for a company and reads it back. save validates the form data,
 * works out which side the company is on, rejects an identical manual record and computes the
 * totals. It then writes the header through SriDocumentRepository and, in a separate transaction,
 * replaces every detail row keyed by that header's id. For a received document the third party is
 * the issuer and the company the recipient; for an emitted one the roles swap. load reverses this
 * mapping from the header, tax total rows, meta and sri_manual_documents row, so saving and then
 * loading returns the same buckets.
 */
package com.pritelor.taxengine.modules.sri.extractor;

import com.pritelor.taxengine.core.db.Database;
import com.pritelor.taxengine.modules.sri.domain.SriDocumentType;
import com.pritelor.taxengine.modules.sri.domain.SriEmittedDocument;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.UUID;

/**
 * Holds no per-document state beyond the repository. Every other database step opens its own
 * connection from Database.get().
 */
public final class SriPhysicalDocumentService {

    /**
     * Form values for one manual document. A null documentId means a new record; a non-null one
     * means editing that existing manual record. validateInput rejects any negative monetary
     * field. The explicit accessors return the components unchanged, just like the generated ones.
     */
    public record ManualDocumentData(
            Long documentId,
            String direction,
            SriDocumentType documentType,
            LocalDate issueDate,
            String thirdPartyId,
            String thirdPartyName,
            String establishment,
            String issuePoint,
            String sequential,
            String authorization,
            String supportCode,
            String paymentMethods,
            double base0,
            double noObjectBase,
            double exemptBase,
            double base5,
            double vat5,
            double base8,
            double vat8,
            double base12,
            double vat12,
            double base15,
            double vat15,
            double otherBase,
            double otherRate,
            double otherVat,
            double ice,
            double totalDocument,
            String notes
    ) {
        public Long documentId() { return documentId; }
        public String direction() { return direction; }
        public SriDocumentType documentType() { return documentType; }
        public LocalDate issueDate() { return issueDate; }
        public String thirdPartyId() { return thirdPartyId; }
        public String thirdPartyName() { return thirdPartyName; }
        public String establishment() { return establishment; }
        public String issuePoint() { return issuePoint; }
        public String sequential() { return sequential; }
        public String authorization() { return authorization; }
        public String supportCode() { return supportCode; }
        public String paymentMethods() { return paymentMethods; }
        public double base0() { return base0; }
        public double noObjectBase() { return noObjectBase; }
        public double exemptBase() { return exemptBase; }
        public double base5() { return base5; }
        public double vat5() { return vat5; }
        public double base8() { return base8; }
        public double vat8() { return vat8; }
        public double base12() { return base12; }
        public double vat12() { return vat12; }
        public double base15() { return base15; }
        public double vat15() { return vat15; }
        public double otherBase() { return otherBase; }
        public double otherRate() { return otherRate; }
        public double otherVat() { return otherVat; }
        public double ice() { return ice; }
        public double totalDocument() { return totalDocument; }
        public String notes() { return notes; }
    }

    /**
     * Used for the insert, the update and every lookup by id during save and load.
     */
    private final SriDocumentRepository documentRepository = new SriDocumentRepository();

    /**
     * Order matters. Validation and the duplicate check run before any write, and the header must
     * be stored before saveManualDetail because every detail row is keyed by the header id. The
     * document is re-read at the end so the caller sees the stored values; if that read finds
     * nothing, the instance returned by the repository is used.
     */
    public SriEmittedDocument save(SriCompanyRepository.Company company, ManualDocumentData data) {
        if (company == null) throw new IllegalArgumentException("Seleccione una empresa.");
        validateInput(data);
        // validateInput has already ensured the direction is RECIBIDO or EMITIDO, so anything not
        // RECIBIDO here is emitted.
        boolean received = "RECIBIDO".equalsIgnoreCase(trimOrEmpty(data.direction()));
        // Ids keep only letters and digits, so "1790-0123" and "17900123" become the same value in
        // the duplicate query and in the stored header.
        String companyRuc = alphanumericOnly(company.primaryId());
        String thirdPartyRuc = alphanumericOnly(data.thirdPartyId());
        String issuerRuc = received ? thirdPartyRuc : companyRuc;
        String issuerName = received ? trimOrEmpty(data.thirdPartyName()) : trimOrEmpty(company.name());
        String recipientId = received ? companyRuc : thirdPartyRuc;
        String recipientName = received ? trimOrEmpty(company.name()) : trimOrEmpty(data.thirdPartyName());

        // Throws before anything is written, so a duplicate leaves the database untouched.
        checkNoDuplicate(companyRuc, received ? "RECIBIDO" : "EMITIDO", data, issuerRuc, recipientId);

        // Values are clamped at zero, although validateInput already rejects negatives. For
        // example, base0 10, base15 100, vat15 15 and ice 0 give a subtotal of 110, a vatTotal of
        // 15 and a calculatedTotal of 125.
        double subtotalVatBase = nonNegative(data.base0()) + nonNegative(data.noObjectBase()) + nonNegative(data.exemptBase())
                + nonNegative(data.base5()) + nonNegative(data.base8()) + nonNegative(data.base12())
                + nonNegative(data.base15()) + nonNegative(data.otherBase());
        double vatTotal = nonNegative(data.vat5()) + nonNegative(data.vat8()) + nonNegative(data.vat12()) + nonNegative(data.vat15()) + nonNegative(data.otherVat());
        double ice = nonNegative(data.ice());
        double calculatedTotal = subtotalVatBase + vatTotal + ice;
        // An explicitly entered total wins over the computed one
        double total = data.totalDocument() > 0.000001 ? data.totalDocument() : calculatedTotal;
        // Becomes the import time of a new header and the created/updated stamp of the manual
        // detail row.
        LocalDateTime importedAt = LocalDateTime.now();
        // A new record gets a fresh hash. An edit keeps the stored hash, or makes a new one if
        // that id is no longer found. Because the hash includes a random UUID, two saves of
        // identical data never share a hash.
        String sha256 = data.documentId() == null
                ? manualDocumentHash(companyRuc, data)
                : documentRepository.findById(data.documentId()).map(SriEmittedDocument::sha256).orElseGet(() -> manualDocumentHash(companyRuc, data));
        // Produces a name such as REGISTRO_FISICO_<type code>_<date>_001-002-000123. Digits, dots,
        // hyphens and underscores survive toFileSafe, so the document key stays readable.
        String syntheticFileName = "REGISTRO_FISICO_" + data.documentType().code() + "_" + toFileSafe(data.issueDate().toString()) + "_" + toFileSafe(documentKey(data));

        // Positional header. The empty string and the nulls fill fields a manual entry has no
        // source for. The fixed origin text, the "FISICO_MANUAL" markers, USD, the company id and
        // the direction mark it as manual. On edit, the original import time is carried over.
        SriEmittedDocument document = new SriEmittedDocument(
                data.documentId(),
                issuerRuc,
                issuerName,
                data.documentType(),
                "",
                trimOrEmpty(data.authorization()),
                "DOCUMENTO FÍSICO / REGISTRO MANUAL",
                digitsOnly(data.establishment()),
                digitsOnly(data.issuePoint()),
                digitsOnly(data.sequential()),
                data.issueDate(),
                recipientId,
                recipientName,
                subtotalVatBase,
                0.0,
                vatTotal,
                total,
                "USD",
                syntheticFileName,
                null,
                null,
                data.documentId() == null ? importedAt : documentRepository.findById(data.documentId()).map(SriEmittedDocument::importedAt).orElse(importedAt),
                sha256,
                "Documento físico ingresado manualmente. Revisar clasificación 104/ATS antes de presentar.",
                "FISICO_MANUAL",
                null,
                null,
                "FISICO_MANUAL",
                companyRuc,
                received ? "RECIBIDO" : "EMITIDO"
        );

        // A null id inserts a new header; otherwise updateManual overwrites the header with that
        // id.
        SriEmittedDocument saved = data.documentId() == null
                ? documentRepository.save(document)
                : documentRepository.updateManual(data.documentId(), document);
        // The detail rows cannot be keyed without an id. At this point the header write has
        // already happened and is not undone.
        if (saved.id() == null) throw new IllegalStateException("No fue posible obtener el identificador del documento físico.");
        // Runs in its own connection and transaction after the header write. If it throws, the
        // header stays as written and the exception reaches the caller.
        saveManualDetail(saved.id(), data, importedAt);
        return documentRepository.findById(saved.id()).orElse(saved);
    }

    /**
     * Returns empty when the id does not exist or is not a manual record, so only documents
     * created by save can be edited through this form.
     */
    public Optional<ManualDocumentData> load(long documentId, String companyRuc) {
        SriEmittedDocument document = documentRepository.findById(documentId).orElse(null);
        if (document == null || !documentRepository.isManual(documentId)) return Optional.empty();
        // The VAT buckets are rebuilt from the tax total rows that saveManualDetail wrote.
        SriVatBreakdown vat = SriVatBreakdown.from(new SriAuxRepository().taxTotals(documentId));
        // Defaults used when no manual row exists. A failed query throws, so an edit never saves
        // the defaults over the stored values.
        String supportCode = "01";
        String notes = "";
        try (Connection c = Database.get().connect(); PreparedStatement ps = c.prepareStatement("SELECT support_code,notes FROM sri_manual_documents WHERE document_id=?")) {
            ps.setLong(1, documentId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    supportCode = trimOrEmpty(rs.getString(1));
                    notes = trimOrEmpty(rs.getString(2));
                }
            }
        } catch (SQLException ex) { throw new IllegalStateException("No fue posible leer los datos del documento físico", ex); }
        SriDocumentMeta meta = new SriAuxRepository().documentMeta(documentId);
        boolean received = "RECIBIDO".equalsIgnoreCase(trimOrEmpty(document.direction()));
        // Same role mapping as save: the third party is the issuer when received and the recipient
        // when emitted.
        String thirdPartyId = received ? document.issuerRuc() : document.recipientId();
        String thirdPartyName = received ? document.issuerName() : document.recipientName();
        // ICE is the sum of tax code 3 rows, which is how saveManualDetail stores it.
        double ice3 = new SriAuxRepository().taxTotals(documentId).stream().filter(t -> "3".equals(t.taxCode())).mapToDouble(SriTaxTotal::value).sum();
        // The breakdown carries no rate for the other bucket, so the rate is taken from the first
        // tax code 2 row whose base and value both match otherBase and otherVat within 0.01. For
        // example, otherBase 50 and otherVat 3.5 match a row with base 50.004, value 3.5 and rate
        // 7, giving 7. With no match the rate is 0.0.
        double otherRate = new SriAuxRepository().taxTotals(documentId).stream()
                .filter(t -> "2".equals(t.taxCode()) && Math.abs(t.taxableBase() - vat.otherBase()) < 0.01 && Math.abs(t.value() - vat.otherVat()) < 0.01)
                .mapToDouble(SriTaxTotal::rate).findFirst().orElse(0.0);
        return Optional.of(new ManualDocumentData(
                documentId,
                trimOrEmpty(document.direction()),
                document.documentType(),
                document.issueDate(),
                thirdPartyId,
                thirdPartyName,
                document.establishment(),
                document.issuePoint(),
                document.sequential(),
                document.authorizationNumber(),
                supportCode,
                meta.paymentMethods(),
                vat.base0(),
                vat.noObjectBase(),
                vat.exemptBase(),
                vat.base5(),
                vat.vat5(),
                vat.base8(),
                vat.vat8(),
                vat.base12(),
                vat.vat12(),
                vat.base15(),
                vat.vat15(),
                vat.otherBase(),
                otherRate,
                vat.otherVat(),
                ice3,
                unboxOrZero(document.total()),
                notes
        ));
    }

    /**
     * Returns the trimmed stored code, or an empty string when there is no row or the query fails.
     * Unlike load, it does not default to "01".
     */
    public String supportCode(long documentId) {
        try (Connection c = Database.get().connect(); PreparedStatement ps = c.prepareStatement("SELECT support_code FROM sri_manual_documents WHERE document_id=?")) {
            ps.setLong(1, documentId);
            try (ResultSet rs = ps.executeQuery()) { return rs.next() ? trimOrEmpty(rs.getString(1)) : ""; }
        } catch (SQLException ignored) { return ""; }
    }

    /**
     * Only manual documents are compared, through the join with sri_manual_documents. All nine
     * columns must match, and COALESCE makes a stored null equal to an empty parameter.
     */
    private void checkNoDuplicate(String companyRuc, String direction, ManualDocumentData data, String issuerRuc, String recipientId) {
        String sql = """
                SELECT e.id FROM sri_emitted_documents e
                JOIN sri_manual_documents m ON m.document_id=e.id
                WHERE COALESCE(e.company_ruc,'')=? AND COALESCE(e.direction,'')=? AND e.document_type=?
                  AND COALESCE(e.issue_date,'')=? AND COALESCE(e.issuer_ruc,'')=? AND COALESCE(e.recipient_id,'')=?
                  AND COALESCE(e.establishment,'')=? AND COALESCE(e.issue_point,'')=? AND COALESCE(e.sequential,'')=?
                LIMIT 1
                """;
        try (Connection c = Database.get().connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            int i = 1;
            ps.setString(i++, companyRuc);
            ps.setString(i++, direction);
            // Bound in the same order as the placeholders; the index is incremented after each
            // parameter.
            ps.setString(i++, data.documentType().storageKey());
            // The date is compared as the ISO text that LocalDate.toString produces, so stored
            // issue dates must use that same format to match.
            ps.setString(i++, data.issueDate().toString());
            ps.setString(i++, issuerRuc);
            ps.setString(i++, recipientId);
            ps.setString(i++, digitsOnly(data.establishment()));
            ps.setString(i++, digitsOnly(data.issuePoint()));
            ps.setString(i, digitsOnly(data.sequential()));
            try (ResultSet rs = ps.executeQuery()) {
                // When editing, a match on the document's own id is not treated as a duplicate.
                if (rs.next() && (data.documentId() == null || rs.getLong(1) != data.documentId())) {
                    throw new IllegalArgumentException("Ya existe un documento físico con el mismo tercero, tipo, fecha y número. Revise el registro antes de duplicarlo en 104 / ATS.");
                }
            }
        } catch (IllegalArgumentException ex) {
            // Rethrown unchanged so the user-facing duplicate message is not wrapped as a
            // validation failure.
            throw ex;
        } catch (SQLException ex) {
            throw new IllegalStateException("No fue posible validar duplicados del documento físico", ex);
        }
    }

    /**
     * Delete-then-insert replaces the whole detail on every call, so a new save and an edit take
     * the same path. Nothing is visible until the final commit; any failure rolls back and is
     * rethrown wrapped in IllegalStateException.
     */
    private void saveManualDetail(long documentId, ManualDocumentData data, LocalDateTime savedAt) {
        try (Connection c = Database.get().connect()) {
            c.setAutoCommit(false);
            try {
                // Retention and 104 classification rows are cleared too but not reinserted here,
                // so an edit removes any previously attached to this document. The table names are
                // fixed literals, which is why concatenating them into the SQL is confined to this
                // list.
                String[] deletes = {"sri_document_lines","sri_tax_totals","sri_document_meta","sri_additional_fields","sri_retention_lines","sri_retention_meta","sri_form104_classification"};
                for (String table : deletes) {
                    try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + table + " WHERE document_id=?")) {
                        ps.setLong(1, documentId);
                        ps.executeUpdate();
                    }
                }
                // Almost every column is left blank. The reason column holds the notes, the
                // subject id type comes from subjectIdTypeCode, and payment methods are stored
                // normalized.
                try (PreparedStatement ps = c.prepareStatement("""
                        INSERT INTO sri_document_meta(document_id,xml_version,authorization_date,subject_id_type,related_document,related_date,reason,commercial_name,recipient_address,matrix_address,establishment_address,special_taxpayer,retention_agent,rimpe_regime,obliged_accounting,payment_methods,environment,emission_type,tip)
                        VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
                        """)) {
                    int i = 1;
                    ps.setLong(i++, documentId);
                    ps.setString(i++, "FÍSICO / MANUAL");
                    ps.setString(i++, "");
                    ps.setString(i++, subjectIdTypeCode(data.direction(), data.thirdPartyId()));
                    ps.setString(i++, "");
                    ps.setString(i++, "");
                    ps.setString(i++, trimOrEmpty(data.notes()));
                    ps.setString(i++, "");
                    ps.setString(i++, "");
                    ps.setString(i++, "");
                    ps.setString(i++, "");
                    ps.setString(i++, "");
                    ps.setString(i++, "");
                    ps.setString(i++, "");
                    ps.setString(i++, "");
                    ps.setString(i++, normalizePaymentCodes(data.paymentMethods()));
                    ps.setString(i++, "FÍSICO");
                    ps.setString(i++, "F");
                    ps.setDouble(i, 0.0);
                    ps.executeUpdate();
                }
                try (PreparedStatement ps = c.prepareStatement("INSERT INTO sri_tax_totals(document_id,line_no,tax_code,percentage_code,rate,taxable_base,value) VALUES(?,?,?,?,?,?,?)")) {
                    int line = 1;
                    line = addTaxTotal(ps, documentId, line, "2", "0", 0.0, data.base0(), 0.0);
                    line = addTaxTotal(ps, documentId, line, "2", "6", 0.0, data.noObjectBase(), 0.0);
                    line = addTaxTotal(ps, documentId, line, "2", "7", 0.0, data.exemptBase(), 0.0);
                    line = addTaxTotal(ps, documentId, line, "2", "5", 5.0, data.base5(), data.vat5());
                    line = addTaxTotal(ps, documentId, line, "2", "8", 8.0, data.base8(), data.vat8());
                    line = addTaxTotal(ps, documentId, line, "2", "2", 12.0, data.base12(), data.vat12());
                    line = addTaxTotal(ps, documentId, line, "2", "4", 15.0, data.base15(), data.vat15());
                    // The other bucket has no percentage code and uses the rate the user typed.
                    line = addTaxTotal(ps, documentId, line, "2", "", data.otherRate(), data.otherBase(), data.otherVat());
                    // ICE is stored as a tax code 3 row with zero base and the ICE amount as
                    // value; load sums these rows back.
                    line = addTaxTotal(ps, documentId, line, "3", "", 0.0, 0.0, data.ice());
                    ps.executeBatch();
                }
                // Blank values are skipped, so the field line numbers stay contiguous.
                try (PreparedStatement ps = c.prepareStatement("INSERT INTO sri_additional_fields(document_id,line_no,field_name,field_value) VALUES(?,?,?,?)")) {
                    int line = 1;
                    line = addAdditionalField(ps, documentId, line, "Origen", "Documento físico / no electrónico ingresado manualmente");
                    line = addAdditionalField(ps, documentId, line, "Código sustento ATS", trimOrEmpty(data.supportCode()));
                    line = addAdditionalField(ps, documentId, line, "Forma(s) de pago ATS", normalizePaymentCodes(data.paymentMethods()));
                    line = addAdditionalField(ps, documentId, line, "Observación", trimOrEmpty(data.notes()));
                    ps.executeBatch();
                }
                // On edit the upsert keeps the original created_at and replaces the support code,
                // notes and updated_at.
                try (PreparedStatement ps = c.prepareStatement("INSERT INTO sri_manual_documents(document_id,support_code,notes,created_at,updated_at) VALUES(?,?,?,?,?) ON CONFLICT(document_id) DO UPDATE SET support_code=excluded.support_code,notes=excluded.notes,updated_at=excluded.updated_at")) {
                    ps.setLong(1, documentId);
                    // A blank support code is stored as "01", the same default load falls back to.
                    ps.setString(2, trimOrEmpty(data.supportCode()).isBlank() ? "01" : trimOrEmpty(data.supportCode()));
                    ps.setString(3, trimOrEmpty(data.notes()));
                    ps.setString(4, savedAt.toString());
                    ps.setString(5, savedAt.toString());
                    ps.executeUpdate();
                }
                c.commit();
            } catch (Exception ex) {
                // Rolls back before rethrowing so that none of the deletes or inserts survive a
                // partial failure.
                c.rollback();
                throw ex;
            }
        } catch (Exception ex) {
            // Also wraps connection and rollback failures, keeping the underlying message in the
            // text.
            throw new IllegalStateException("No fue posible guardar el detalle tributario del documento físico: " + ex.getMessage(), ex);
        }
    }

    // Adds a batch row only when base or value is non-zero; returns the next line number
    private int addTaxTotal(PreparedStatement ps, long documentId, int line, String taxCode, String percentageCode, double rate, double base, double value) throws SQLException {
        // Both amounts must be below the tolerance to skip the row. A row with only a value, such
        // as ICE, is still written.
        if (Math.abs(base) < 0.000001 && Math.abs(value) < 0.000001) return line;
        int idx = 1;
        ps.setLong(idx++, documentId);
        ps.setInt(idx++, line);
        ps.setString(idx++, taxCode);
        ps.setString(idx++, percentageCode);
        ps.setDouble(idx++, rate);
        ps.setDouble(idx++, nonNegative(base));
        ps.setDouble(idx, nonNegative(value));
        ps.addBatch();
        return line + 1;
    }

    private int addAdditionalField(PreparedStatement ps, long documentId, int line, String name, String value) throws SQLException {
        // Null or blank values add nothing and do not use up a line number.
        if (value == null || value.isBlank()) return line;
        ps.setLong(1, documentId);
        ps.setInt(2, line);
        ps.setString(3, name);
        ps.setString(4, value);
        ps.addBatch();
        return line + 1;
    }

    /**
     * Checks run in order, and the first failing one supplies the message shown to the user.
     */
    private void validateInput(ManualDocumentData data) {
        if (data == null) throw new IllegalArgumentException("No hay datos del documento.");
        if (!"RECIBIDO".equalsIgnoreCase(trimOrEmpty(data.direction())) && !"EMITIDO".equalsIgnoreCase(trimOrEmpty(data.direction()))) {
            throw new IllegalArgumentException("Seleccione si el documento es recibido o emitido.");
        }
        // The type must be set and must report itself as a tax document.
        if (data.documentType() == null || !data.documentType().isTaxDocument()) {
            throw new IllegalArgumentException("Seleccione un tipo de comprobante válido para 104 / ATS.");
        }
        if (data.issueDate() == null) throw new IllegalArgumentException("Ingrese la fecha de emisión.");
        if (trimOrEmpty(data.thirdPartyId()).isBlank()) throw new IllegalArgumentException("Ingrese la identificación del tercero.");
        if (trimOrEmpty(data.thirdPartyName()).isBlank()) throw new IllegalArgumentException("Ingrese el nombre o razón social del tercero.");
        if (trimOrEmpty(data.sequential()).isBlank()) throw new IllegalArgumentException("Ingrese el secuencial o número del documento.");
        // The rate and the entered total are checked along with the amounts, so a negative rate is
        // rejected too.
        double[] values = {data.base0(), data.noObjectBase(), data.exemptBase(), data.base5(), data.vat5(), data.base8(), data.vat8(), data.base12(), data.vat12(), data.base15(), data.vat15(), data.otherBase(), data.otherRate(), data.otherVat(), data.ice(), data.totalDocument()};
        for (double v : values) if (v < 0) throw new IllegalArgumentException("Los valores monetarios no pueden ser negativos.");
    }

    /**
     * The random UUID makes the hash unique per call rather than derived from the content. If
     * SHA-256 is unavailable, the fallback joins two dashless UUIDs into 64 hex characters, the
     * same length as a SHA-256 hex digest.
     */
    private String manualDocumentHash(String companyRuc, ManualDocumentData data) {
        try {
            String base = "MANUAL|" + companyRuc + "|" + UUID.randomUUID() + "|" + data.issueDate() + "|" + data.documentType().code() + "|" + documentKey(data);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(base.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception ex) {
            return UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
        }
    }

    /**
     * For example, establishment "001", issue point "002" and sequential "000-123" become
     * "001-002-000123".
     */
    private String documentKey(ManualDocumentData data) {
        return digitsOnly(data.establishment()) + "-" + digitsOnly(data.issuePoint()) + "-" + digitsOnly(data.sequential());
    }

    // Keeps distinct two-digit payment codes, comma separated
    private String normalizePaymentCodes(String value) {
        if (value == null || value.isBlank()) return "";
        LinkedHashSet<String> codes = new LinkedHashSet<>();
        // Splits on commas, semicolons, pipes and whitespace, then keeps only digits from each
        // part. For example, "01; 20 ,3|120|01" gives "01,20". First-seen order is kept and
        // duplicates are dropped.
        for (String part : value.split("[,;|\\s]+")) {
            String code = digitsOnly(part);
            if (code.length() == 2) codes.add(code);
        }
        return String.join(",", codes);
    }

    // 04 = RUC (13 digits), 05 = cedula (10 digits), 06 = other; only for received documents
    private String subjectIdTypeCode(String direction, String id) {
        // Letters are kept, so an id containing any letter never matches the digit patterns and
        // gets "06".
        String digits = alphanumericOnly(id);
        if ("RECIBIDO".equalsIgnoreCase(direction)) {
            if (digits.matches("\\d{13}")) return "04";
            if (digits.matches("\\d{10}")) return "05";
            return "06";
        }
        return "";
    }

    /**
     * Clamps negatives to zero; positive values pass through unchanged.
     */
    private static double nonNegative(double value) { return Math.max(0, value); }
    private static double unboxOrZero(Double value) { return value == null ? 0.0 : value.doubleValue(); }
    /**
     * Null-safe: null or blank input gives an empty string.
     */
    private static String digitsOnly(String value) { return trimOrEmpty(value).replaceAll("\\D", ""); }
    private static String alphanumericOnly(String value) { return trimOrEmpty(value).replaceAll("[^0-9A-Za-z]", ""); }
    private static String trimOrEmpty(String value) { return value == null ? "" : value.trim(); }
    /**
     * Each run of disallowed characters collapses into a single underscore.
     */
    private static String toFileSafe(String value) { return trimOrEmpty(value).replaceAll("[^0-9A-Za-z._-]+", "_"); }
}
