/*
 * Records a paper or hand-entered tax document as an ordinary SRI document row, and rebuilds the
 * entry form from the stored rows for editing. save validates the input and maps the third party
 * to issuer or recipient by direction. It then rejects a duplicate manual entry, writes the main
 * row through the repository, and replaces every auxiliary row for that id in one transaction.
 * load reverses this: it reads the main row, the per-rate tax totals, and the support code and
 * notes back into a ManualDocumentData. The main row must be written first, because all auxiliary
 * rows are keyed by its id.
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
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/** Saves paper/non-electronic documents as normal SRI documents, preserving tax detail for 104/ATS. */
public final class SriPhysicalDocumentService {
    /**
     * One repository instance is used for the main document row; the auxiliary tables are reached
     * through new SriAuxRepository objects or through direct JDBC.
     */
    private final SriDocumentRepository repo = new SriDocumentRepository();

    /**
     * Flat form model in which a null documentId means a new record and each base/VAT pair is one
     * rate bucket. otherRate, otherBase and otherVat hold any rate outside the fixed buckets, and
     * validate rejects a negative value in any amount.
     */
    public record ManualDocumentData(Long documentId, String direction, SriDocumentType documentType,
        LocalDate issueDate, String thirdPartyId, String thirdPartyName, String establishment, String issuePoint,
        String sequential, String authorization, String supportCode, String paymentMethods, double base0,
        double noObjectBase, double exemptBase, double base5, double vat5, double base8, double vat8,
        double base12, double vat12, double base15, double vat15, double otherBase, double otherRate,
        double otherVat, double ice, double totalDocument, String notes) {}

    /**
     * Returns the document as re-read after all writes, falling back to the repository's returned
     * object if the re-read finds nothing.
     */
    public SriEmittedDocument save(SriCompanyRepository.Company company, ManualDocumentData d) {
        if (company == null) throw new IllegalArgumentException("Seleccione una empresa.");
        validate(d);
        // Anything other than RECIBIDO counts as EMITIDO here, which is safe only because validate
        // has already rejected every other direction.
        boolean received = "RECIBIDO".equalsIgnoreCase(n(d.direction()));
        String companyId = clean(company.primaryId());
        String thirdId = clean(d.thirdPartyId());
        String thirdName = n(d.thirdPartyName());
        // For a received document the third party is the issuer and the company the recipient; for
        // an emitted one the roles swap. For example, received from third party T gives issuer T
        // and recipient the company.
        String issuerId = received ? thirdId : companyId;
        String issuerName = received ? thirdName : n(company.name());
        String recipientId = received ? companyId : thirdId;
        String recipientName = received ? n(company.name()) : thirdName;
        // The duplicate check runs before any write, so a rejected entry changes nothing in the
        // store.
        ensureNoDuplicate(companyId, received ? "RECIBIDO" : "EMITIDO", d, issuerId, recipientId);

        double subtotal = base(d);
        double vat = tax(d);
        double ice = nonneg(d.ice());
        // A positive typed total wins; otherwise the total is recomputed, e.g. bases 100 and 50,
        // VAT 15 and ICE 2 give 167. The tiny threshold treats rounding noise near zero as no
        // total entered.
        double total = d.totalDocument() > 0.000001 ? d.totalDocument() : subtotal + vat + ice;
        LocalDateTime now = LocalDateTime.now();
        // On edit the existing hash is kept when the row is found. A new record hashes input mixed
        // with a random UUID, so repeated identical entries still get different hashes.
        String sha = d.documentId() == null ? manualSha(companyId, d)
            : repo.findById(d.documentId()).map(SriEmittedDocument::sha256).orElseGet(() -> manualSha(companyId, d));
        // The internal name joins the type code, issue date and number, with any run of characters
        // other than letters, digits, dot, underscore or hyphen replaced by an underscore.
        String internalName = "REGISTRO_FISICO_" + d.documentType().code() + "_" + safe(d.issueDate().toString()) + "_" + safe(documentNumber(d));
        // Establishment, issue point and sequential are stored digits-only, the same form
        // ensureNoDuplicate compares against. On edit the original importedAt is kept, and it
        // falls back to now if the row is missing.
        SriEmittedDocument doc = new SriEmittedDocument(d.documentId(), issuerId, issuerName, d.documentType(), "",
            n(d.authorization()), "DOCUMENTO FÍSICO / REGISTRO MANUAL", digits(d.establishment()), digits(d.issuePoint()),
            digits(d.sequential()), d.issueDate(), recipientId, recipientName, subtotal, 0.0, vat, total,
            "USD", internalName, null, null, d.documentId() == null ? now : repo.findById(d.documentId()).map(SriEmittedDocument::importedAt).orElse(now),
            sha, "Documento físico ingresado manualmente. Revisar clasificación 104/ATS antes de presentar.",
            "FISICO_MANUAL", null, null, "FISICO_MANUAL", companyId, received ? "RECIBIDO" : "EMITIDO");
        // Either path must return an id, because the auxiliary rows written next are keyed on it.
        SriEmittedDocument saved = d.documentId() == null ? repo.save(doc) : repo.updateManual(d.documentId(), doc);
        if (saved.id() == null) throw new IllegalStateException("No fue posible obtener el identificador del documento físico.");
        // The auxiliary rows are committed in their own transaction on their own connection,
        // opened after the main-row write has returned.
        persistAux(saved.id(), d, now);
        return repo.findById(saved.id()).orElse(saved);
    }

    /**
     * Returns empty when the id is unknown or the row is not a manual entry, so electronic
     * documents cannot be opened in the manual form.
     */
    public Optional<ManualDocumentData> load(long documentId, String companyId) {
        SriEmittedDocument d = repo.findById(documentId).orElse(null);
        if (d == null || !repo.isManual(documentId)) return Optional.empty();
        // The breakdown splits the stored tax totals back into the same rate buckets that save
        // wrote.
        SriVatBreakdown b = SriVatBreakdown.from(new SriAuxRepository().taxTotals(documentId));
        // These defaults stay when there is no manual row.
        String support = "01";
        String notes = "";
        try (Connection c = Database.get().connect(); PreparedStatement ps = c.prepareStatement("SELECT support_code,notes FROM sri_manual_documents WHERE document_id=?")) {
            ps.setLong(1, documentId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) { support = n(rs.getString(1)); notes = n(rs.getString(2)); }
            }
        } catch (SQLException ex) { throw new IllegalStateException("No fue posible leer los datos del documento físico", ex); }
        SriDocumentMeta m = new SriAuxRepository().documentMeta(documentId);
        boolean received = "RECIBIDO".equalsIgnoreCase(n(d.direction()));
        // This undoes the issuer/recipient swap in save, so the third party is the issuer for
        // received documents and the recipient otherwise.
        String thirdId = received ? d.issuerRuc() : d.recipientId();
        String thirdName = received ? d.issuerName() : d.recipientName();
        // ICE is the sum of all tax-code 3 rows, which for a manual save is at most the one row
        // written last by persistAux.
        double ice = new SriAuxRepository().taxTotals(documentId).stream().filter(t -> "3".equals(t.taxCode())).mapToDouble(SriTaxTotal::value).sum();
        // The other rate is recovered by finding a tax-code 2 row whose base and value both match
        // the breakdown's other bucket within one cent. If no row matches, the rate becomes 0.0.
        double otherRate = new SriAuxRepository().taxTotals(documentId).stream().filter(t -> "2".equals(t.taxCode())
            && Math.abs(t.taxableBase() - b.otherBase()) < 0.01 && Math.abs(t.value() - b.otherVat()) < 0.01)
            .mapToDouble(SriTaxTotal::rate).findFirst().orElse(0.0);
        // totalDocument comes from the stored total, so a reloaded form carries the computed total
        // even if the user first left it at zero.
        return Optional.of(new ManualDocumentData(documentId, n(d.direction()), d.documentType(), d.issueDate(), thirdId,
            thirdName, d.establishment(), d.issuePoint(), d.sequential(), d.authorizationNumber(), support,
            m.paymentMethods(), b.base0(), b.noObjectBase(), b.exemptBase(), b.base5(), b.vat5(), b.base8(), b.vat8(),
            b.base12(), b.vat12(), b.base15(), b.vat15(), b.otherBase(), otherRate, b.otherVat(), ice, nz(d.total()), notes));
    }

    /**
     * Returns the stored support code, or an empty string when no manual row exists or the query
     * fails; unlike load, it swallows SQL errors.
     */
    public String supportCode(long documentId) {
        try (Connection c = Database.get().connect(); PreparedStatement ps = c.prepareStatement("SELECT support_code FROM sri_manual_documents WHERE document_id=?")) {
            ps.setLong(1, documentId);
            try (ResultSet rs = ps.executeQuery()) { return rs.next() ? n(rs.getString(1)) : ""; }
        } catch (SQLException e) { return ""; }
    }

    /**
     * Looks for another manual document of the same company with the same direction, type, date,
     * issuer, recipient and digits-only number. The join limits the check to manual rows, so an
     * electronic document with the same number does not block. COALESCE makes stored nulls equal
     * to empty strings.
     */
    private void ensureNoDuplicate(String companyId, String direction, ManualDocumentData d, String issuerId, String recipientId) {
        String sql = "SELECT e.id FROM sri_emitted_documents e\n" +
            "JOIN sri_manual_documents m ON m.document_id=e.id\n" +
            "WHERE COALESCE(e.company_ruc,'')=? AND COALESCE(e.direction,'')=? AND e.document_type=?\n"
            + "  AND COALESCE(e.issue_date,'')=? AND COALESCE(e.issuer_ruc,'')=? AND COALESCE(e.recipient_id,'')=?\n"
            + "  AND COALESCE(e.establishment,'')=? AND COALESCE(e.issue_point,'')=? AND COALESCE(e.sequential,'')=?\nLIMIT 1\n";
        try (Connection c = Database.get().connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            int i = 1;
            // The binding order must match the placeholder order; the type is compared by its
            // storage key, not its code.
            ps.setString(i++, companyId); ps.setString(i++, direction); ps.setString(i++, d.documentType().storageKey());
            ps.setString(i++, d.issueDate().toString()); ps.setString(i++, issuerId); ps.setString(i++, recipientId);
            ps.setString(i++, digits(d.establishment())); ps.setString(i++, digits(d.issuePoint())); ps.setString(i, digits(d.sequential()));
            try (ResultSet rs = ps.executeQuery()) {
                // A match that is the record being edited is its own row and is allowed; any other
                // match rejects the save.
                if (rs.next() && (d.documentId() == null || rs.getLong(1) != d.documentId())) {
                    throw new IllegalArgumentException("Ya existe un documento físico con el mismo tercero, tipo, fecha y número. Revise el registro antes de duplicarlo en 104 / ATS.");
                }
            }
        } catch (IllegalArgumentException ex) { throw ex; } catch (SQLException ex) { throw new IllegalStateException("No fue posible validar duplicados del documento físico", ex); }
    }

    /**
     * Replaces rather than merges: every listed table is cleared for the id, then meta, tax
     * totals, additional fields and the manual row are rewritten. Retention and 104 classification
     * rows are deleted and not recreated, so editing a document drops them.
     */
    private void persistAux(long id, ManualDocumentData d, LocalDateTime now) {
        try (Connection c = Database.get().connect()) {
            // With autocommit off, the deletes and inserts commit together or roll back together.
            c.setAutoCommit(false);
            try {
                for (String table : List.of("sri_document_lines", "sri_tax_totals", "sri_document_meta", "sri_additional_fields", "sri_retention_lines", "sri_retention_meta", "sri_form104_classification")) {
                    try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + table + " WHERE document_id=?")) { ps.setLong(1, id); ps.executeUpdate(); }
                }
                // Only the subject id type, reason (the notes), payment methods and fixed
                // physical-document markers are filled; the other meta columns get empty strings.
                try (PreparedStatement ps = c.prepareStatement("INSERT INTO sri_document_meta(document_id,xml_version,authorization_date,subject_id_type,related_document,related_date,reason,commercial_name,recipient_address,matrix_address,establishment_address,special_taxpayer,retention_agent,rimpe_regime,obliged_accounting,payment_methods,environment,emission_type,tip) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
                    int i = 1;
                    ps.setLong(i++, id); ps.setString(i++, "FÍSICO / MANUAL"); ps.setString(i++, ""); ps.setString(i++, idType(d.direction(), d.thirdPartyId()));
                    ps.setString(i++, ""); ps.setString(i++, ""); ps.setString(i++, n(d.notes())); ps.setString(i++, ""); ps.setString(i++, ""); ps.setString(i++, "");
                    ps.setString(i++, ""); ps.setString(i++, ""); ps.setString(i++, ""); ps.setString(i++, ""); ps.setString(i++, ""); ps.setString(i++, normalizePayments(d.paymentMethods()));
                    ps.setString(i++, "FÍSICO"); ps.setString(i++, "F"); ps.setDouble(i, 0.0); ps.executeUpdate();
                }
                try (PreparedStatement ps = c.prepareStatement("INSERT INTO sri_tax_totals(document_id,line_no,tax_code,percentage_code,rate,taxable_base,value) VALUES(?,?,?,?,?,?,?)")) {
                    int line = 1;
                    line = tax(ps,id,line,"2","0",0,d.base0(),0); line = tax(ps,id,line,"2","6",0,d.noObjectBase(),0); line = tax(ps,id,line,"2","7",0,d.exemptBase(),0);
                    line = tax(ps,id,line,"2","5",5,d.base5(),d.vat5()); line = tax(ps,id,line,"2","8",8,d.base8(),d.vat8()); line = tax(ps,id,line,"2","2",12,d.base12(),d.vat12());
                    line = tax(ps,id,line,"2","4",15,d.base15(),d.vat15()); line = tax(ps,id,line,"2","",d.otherRate(),d.otherBase(),d.otherVat()); tax(ps,id,line,"3","",0,0,d.ice());
                    ps.executeBatch();
                }
                try (PreparedStatement ps = c.prepareStatement("INSERT INTO sri_additional_fields(document_id,line_no,field_name,field_value) VALUES(?,?,?,?)")) {
                    // Blank values are skipped without using a line number, so the additional
                    // fields stay densely numbered.
                    int line = 1; line = additional(ps,id,line,"Origen","Documento físico / no electrónico ingresado manualmente");
                    line = additional(ps,id,line,"Código sustento ATS", n(d.supportCode())); line = additional(ps,id,line,"Forma(s) de pago ATS", normalizePayments(d.paymentMethods()));
                    additional(ps,id,line,"Observación", n(d.notes())); ps.executeBatch();
                }
                // The upsert leaves created_at alone on conflict, so editing keeps the first
                // creation time and refreshes only updated_at.
                try (PreparedStatement ps = c.prepareStatement("INSERT INTO sri_manual_documents(document_id,support_code,notes,created_at,updated_at) VALUES(?,?,?,?,?) ON CONFLICT(document_id) DO UPDATE SET support_code=excluded.support_code,notes=excluded.notes,updated_at=excluded.updated_at")) {
                    ps.setLong(1,id); ps.setString(2,n(d.supportCode()).isBlank()?"01":n(d.supportCode())); ps.setString(3,n(d.notes())); ps.setString(4,now.toString()); ps.setString(5,now.toString()); ps.executeUpdate();
                }
                c.commit();
            } catch (Exception ex) { c.rollback(); throw ex; }
        } catch (Exception ex) { throw new IllegalStateException("No fue posible guardar el detalle tributario del documento físico: " + ex.getMessage(), ex); }
    }

    /**
     * Adds one batched tax-total row and returns the next line number, or returns the same number
     * when both base and value are within 0.000001 of zero. Amounts are clamped to non-negative.
     */
    private int tax(PreparedStatement ps, long id, int line, String tax, String pct, double rate, double base, double value) throws SQLException {
        if (Math.abs(base) < 0.000001 && Math.abs(value) < 0.000001) return line;
        int i=1; ps.setLong(i++,id); ps.setInt(i++,line); ps.setString(i++,tax); ps.setString(i++,pct); ps.setDouble(i++,rate); ps.setDouble(i++,nonneg(base)); ps.setDouble(i,nonneg(value)); ps.addBatch(); return line+1;
    }

    /**
     * Adds one batched additional-field row unless the value is null or blank, returning the next
     * line number only when a row was added.
     */
    private int additional(PreparedStatement ps, long id, int line, String name, String value) throws SQLException {
        if (value == null || value.isBlank()) return line;
        ps.setLong(1,id); ps.setInt(2,line); ps.setString(3,name); ps.setString(4,value); ps.addBatch(); return line+1;
    }

    /**
     * Checks run in form order and stop at the first failure with a user-facing
     * IllegalArgumentException. otherRate and totalDocument are also held to non-negative.
     */
    private void validate(ManualDocumentData d) {
        if (d == null) throw new IllegalArgumentException("No hay datos del documento.");
        if (!"RECIBIDO".equalsIgnoreCase(n(d.direction())) && !"EMITIDO".equalsIgnoreCase(n(d.direction()))) throw new IllegalArgumentException("Seleccione si el documento es recibido o emitido.");
        if (d.documentType() == null || !d.documentType().isTaxDocument()) throw new IllegalArgumentException("Seleccione un tipo de comprobante válido para 104 / ATS.");
        if (d.issueDate() == null) throw new IllegalArgumentException("Ingrese la fecha de emisión.");
        if (n(d.thirdPartyId()).isBlank()) throw new IllegalArgumentException("Ingrese la identificación del tercero.");
        if (n(d.thirdPartyName()).isBlank()) throw new IllegalArgumentException("Ingrese el nombre o razón social del tercero.");
        if (n(d.sequential()).isBlank()) throw new IllegalArgumentException("Ingrese el secuencial o número del documento.");
        for (double x : new double[]{d.base0(),d.noObjectBase(),d.exemptBase(),d.base5(),d.vat5(),d.base8(),d.vat8(),d.base12(),d.vat12(),d.base15(),d.vat15(),d.otherBase(),d.otherRate(),d.otherVat(),d.ice(),d.totalDocument()}) if (x < 0) throw new IllegalArgumentException("Los valores monetarios no pueden ser negativos.");
    }

    /**
     * If SHA-256 is unavailable, the fallback joins two dashless UUIDs into 64 hex characters, the
     * same length as a SHA-256 hex digest.
     */
    private String manualSha(String companyId, ManualDocumentData d) {
        try { String raw="MANUAL|"+companyId+"|"+UUID.randomUUID()+"|"+d.issueDate()+"|"+d.documentType().code()+"|"+documentNumber(d); MessageDigest md=MessageDigest.getInstance("SHA-256"); return HexFormat.of().formatHex(md.digest(raw.getBytes(StandardCharsets.UTF_8))); }
        catch (Exception ex) { return UUID.randomUUID().toString().replace("-","") + UUID.randomUUID().toString().replace("-",""); }
    }

    /**
     * For example, establishment 001, issue point 00-2 and sequential 123 give 001-002-123, since
     * every non-digit is dropped.
     */
    private String documentNumber(ManualDocumentData d) { return digits(d.establishment())+"-"+digits(d.issuePoint())+"-"+digits(d.sequential()); }
    /**
     * Splits on commas, semicolons, pipes and whitespace, keeps only values that are two digits
     * after stripping non-digits, and removes duplicates in first-seen order, e.g. "01; 20,01 x"
     * gives "01,20".
     */
    private String normalizePayments(String raw) { if (raw==null||raw.isBlank()) return ""; LinkedHashSet<String> out=new LinkedHashSet<>(); for (String x:raw.split("[,;|\\s]+")) { String v=digits(x); if (v.length()==2) out.add(v);} return String.join(",",out); }
    /**
     * Only received documents get a type, chosen by the shape of the cleaned id: exactly 13
     * digits, exactly 10 digits, or anything else. Emitted documents get an empty string.
     */
    private String idType(String direction,String third) { String x=clean(third); return "RECIBIDO".equalsIgnoreCase(direction)? (x.matches("\\d{13}")?"04":x.matches("\\d{10}")?"05":"06"):""; }
    /**
     * Sum of all base buckets, each clamped at zero; the tax overload below sums the VAT buckets
     * the same way, excluding ICE.
     */
    private static double base(ManualDocumentData d){return nonneg(d.base0())+nonneg(d.noObjectBase())+nonneg(d.exemptBase())+nonneg(d.base5())+nonneg(d.base8())+nonneg(d.base12())+nonneg(d.base15())+nonneg(d.otherBase());}
    private static double tax(ManualDocumentData d){return nonneg(d.vat5())+nonneg(d.vat8())+nonneg(d.vat12())+nonneg(d.vat15())+nonneg(d.otherVat());}
    private static String safe(String x){return n(x).replaceAll("[^0-9A-Za-z._-]+","_");}
    private static String digits(String x){return n(x).replaceAll("\\D","");}
    /**
     * Unlike digits, this keeps letters, so ids with letters still compare and store without
     * separators.
     */
    private static String clean(String x){return n(x).replaceAll("[^0-9A-Za-z]","");}
    /**
     * n trims and turns null into an empty string, which lets every caller test isBlank without a
     * null check.
     */
    private static double nonneg(double x){return Math.max(0.0,x);}  private static double nz(Double x){return x==null?0.0:x;} private static String n(String x){return x==null?"":x.trim();}
}
