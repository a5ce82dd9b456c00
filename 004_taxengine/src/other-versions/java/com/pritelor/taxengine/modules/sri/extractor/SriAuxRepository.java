/*
 * Stores and reads the SRI detail kept beside a saved document: header metadata, additional
 * fields, item lines, tax totals and, for withholding vouchers, retention metadata and retention
 * lines. The two replace methods parse an XML or a PDF first. Then, inside one transaction, they
 * delete the document's rows in six auxiliary tables and insert fresh ones, so a rerun overwrites
 * rather than appends. Batch readers clean the id list, query it in groups of 700 placeholders and
 * return maps keyed by document id. A separate group of methods records an income-retention review
 * status in sri_retention_meta and uses it, with the retention lines, to decide whether a document
 * still owes a withholding code. Every public method opens and closes its own connection from
 * Database.get().
 */
package com.pritelor.taxengine.modules.sri.extractor;

import com.pritelor.taxengine.core.db.Database;
import com.pritelor.taxengine.modules.sri.domain.SriDocumentType;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Keeps no per-document state: the only field is the XML analyzer, and all data lives in the
 * database tables named in the SQL.
 */
public final class SriAuxRepository {
    /**
     * Shared by every replaceFromXml call on this instance, whereas the PDF methods build a new
     * SriPdfParser on each call.
     */
    private final SriXmlAnalyzer analyzer = new SriXmlAnalyzer();

    /**
     * The XML is analysed before any connection is opened, so a parse failure leaves the stored
     * rows untouched. Any failure, in parsing or in SQL, reaches the caller as an
     * IllegalStateException whose message carries the cause's text.
     */
    public void replaceFromXml(long documentId, Path xml) {
        try {
            SriXmlAnalyzer.Analysis a = analyzer.analyze(xml);
            try (Connection conn = Database.get().connect()) {
                // With auto-commit off, the delete and all the inserts below become one unit, and
                // the catch that calls rollback restores the previous rows if any statement fails.
                conn.setAutoCommit(false);
                try {
                    // Clears document lines, tax totals, meta, additional fields, retention lines
                    // and retention meta for this id, so the inserts replace rather than add to
                    // earlier data. Clearing sri_retention_meta also drops any income review
                    // status saved for the document.
                    deleteForDocument(conn, documentId);
                    try (PreparedStatement ps = conn.prepareStatement("INSERT INTO sri_document_meta(document_id,xml_version,authorization_date,subject_id_type,related_document,related_date,reason,commercial_name,recipient_address,matrix_address,establishment_address,special_taxpayer,retention_agent,rimpe_regime,obliged_accounting,payment_methods,environment,emission_type,tip) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
                        // Parameters are bound strictly in the column order of the INSERT, with
                        // the 19th, tip, bound without the increment because it is last. The
                        // analysis field address() fills the matrix_address column.
                        int i = 1; ps.setLong(i++, documentId); ps.setString(i++, a.xmlVersion()); ps.setString(i++, a.authorizationDate()); ps.setString(i++, a.subjectIdType()); ps.setString(i++, a.relatedDocument()); ps.setString(i++, a.relatedDate()); ps.setString(i++, a.reason()); ps.setString(i++, a.commercialName()); ps.setString(i++, a.recipientAddress()); ps.setString(i++, a.address()); ps.setString(i++, a.establishmentAddress()); ps.setString(i++, a.specialTaxpayer()); ps.setString(i++, a.retentionAgent()); ps.setString(i++, a.rimpeRegime()); ps.setString(i++, a.obligedAccounting()); ps.setString(i++, a.paymentMethods()); ps.setString(i++, a.environment()); ps.setString(i++, a.emissionType()); ps.setDouble(i, a.tip()); ps.executeUpdate();
                    }
                    try (PreparedStatement ps = conn.prepareStatement("INSERT INTO sri_additional_fields(document_id,line_no,field_name,field_value) VALUES(?,?,?,?)")) {
                        int line = 1; for (var f : a.additionalInfo()) { ps.setLong(1, documentId); ps.setInt(2, line++); ps.setString(3, f.name()); ps.setString(4, f.value()); ps.addBatch(); }
                        int payment = 1;
                        for (var pay : a.payments()) {
                            // The payment number starts at 1 and grows once per payment, so the
                            // second payment's rows are prefixed "Pago 2" even if the first one
                            // wrote only its total.
                            String prefix = "Pago " + payment++;
                            // Null or blank codes, terms and time units are skipped without
                            // consuming a line number, so line_no stays contiguous.
                            if (pay.code() != null && !pay.code().isBlank()) { ps.setLong(1, documentId); ps.setInt(2, line++); ps.setString(3, prefix + " · forma"); ps.setString(4, pay.code()); ps.addBatch(); }
                            // The total is always written, as text with two decimals in Locale.US
                            // so the separator is a dot whatever the default locale; a total of
                            // 12.5 is stored as "12.50".
                            ps.setLong(1, documentId); ps.setInt(2, line++); ps.setString(3, prefix + " · total"); ps.setString(4, String.format(java.util.Locale.US, "%.2f", pay.total())); ps.addBatch();
                            if (pay.term() != null && !pay.term().isBlank()) { ps.setLong(1, documentId); ps.setInt(2, line++); ps.setString(3, prefix + " · plazo"); ps.setString(4, pay.term()); ps.addBatch(); }
                            if (pay.timeUnit() != null && !pay.timeUnit().isBlank()) { ps.setLong(1, documentId); ps.setInt(2, line++); ps.setString(3, prefix + " · unidad tiempo"); ps.setString(4, pay.timeUnit()); ps.addBatch(); }
                        }
                        // One batch execution sends both the field rows and the payment rows
                        // queued above.
                        ps.executeBatch();
                    }
                    // Unlike the additional fields, item and tax-total line numbers come from the
                    // analysis records, not from a local counter.
                    try (PreparedStatement ps = conn.prepareStatement("INSERT INTO sri_document_lines(document_id,line_no,main_code,aux_code,description,quantity,unit_price,discount,subtotal,vat_percentage_code,vat_rate,vat_amount) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)")) { for (var d : a.details()) { int i=1; ps.setLong(i++, documentId); ps.setInt(i++, d.lineNo()); ps.setString(i++, d.mainCode()); ps.setString(i++, d.auxiliaryCode()); ps.setString(i++, d.description()); ps.setDouble(i++, d.quantity()); ps.setDouble(i++, d.unitPrice()); ps.setDouble(i++, d.discount()); ps.setDouble(i++, d.subtotal()); ps.setString(i++, d.vatPercentageCode()); ps.setDouble(i++, d.vatRate()); ps.setDouble(i, d.vatAmount()); ps.addBatch(); } ps.executeBatch(); }
                    try (PreparedStatement ps = conn.prepareStatement("INSERT INTO sri_tax_totals(document_id,line_no,tax_code,percentage_code,rate,taxable_base,value) VALUES(?,?,?,?,?,?,?)")) { for (var t : a.taxTotals()) { int i=1; ps.setLong(i++, documentId); ps.setInt(i++, t.lineNo()); ps.setString(i++, t.taxCode()); ps.setString(i++, t.percentageCode()); ps.setDouble(i++, t.rate()); ps.setDouble(i++, t.taxableBase()); ps.setDouble(i, t.value()); ps.addBatch(); } ps.executeBatch(); }
                    // Only withholding vouchers get retention meta and retention lines; for other
                    // types those tables stay empty after the delete above.
                    if (a.documentType() == SriDocumentType.COMPROBANTE_RETENCION) {
                        // Written as an upsert keyed on document_id that, on conflict, updates
                        // only the four metadata columns.
                        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO sri_retention_meta(document_id,xml_version,authorization_date,subject_id_type,fiscal_period) VALUES(?,?,?,?,?) ON CONFLICT(document_id) DO UPDATE SET xml_version=excluded.xml_version,authorization_date=excluded.authorization_date,subject_id_type=excluded.subject_id_type,fiscal_period=excluded.fiscal_period")) { ps.setLong(1, documentId); ps.setString(2, a.xmlVersion()); ps.setString(3, a.authorizationDate()); ps.setString(4, a.subjectIdType()); ps.setString(5, a.fiscalPeriod()); ps.executeUpdate(); }
                        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO sri_retention_lines(document_id,line_no,support_type,support_establishment,support_issue_point,support_sequential,support_date,tax_code,retention_code,base_amount,percentage,retained_value) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)")) { for (var r : a.retentions()) { int i=1; ps.setLong(i++, documentId); ps.setInt(i++, r.lineNo()); ps.setString(i++, r.supportType()); ps.setString(i++, r.supportEstablishment()); ps.setString(i++, r.supportIssuePoint()); ps.setString(i++, r.supportSequential()); ps.setString(i++, r.supportDate()); ps.setString(i++, r.taxCode()); ps.setString(i++, r.retentionCode()); ps.setDouble(i++, r.baseAmount()); ps.setDouble(i++, r.percentage()); ps.setDouble(i, r.retainedValue()); ps.addBatch(); } ps.executeBatch(); }
                    }
                    // Commits the delete and every insert together; nothing is visible to other
                    // connections before this point.
                    conn.commit();
                } catch (Exception ex) { conn.rollback(); throw ex; }
            }
        } catch (Exception ex) { throw new IllegalStateException("No fue posible guardar el detalle XML: " + ex.getMessage(), ex); }
    }


    /**
     * Follows the same delete-then-insert transaction as replaceFromXml, but writes no item lines
     * and does not turn payments into additional fields. Failures surface as an
     * IllegalStateException carrying the cause's message.
     */
    public void replaceFromPdf(long documentId, Path pdf) {
        try {
            SriPdfParser.Analysis a = new SriPdfParser().analyze(pdf, "");
            try (Connection conn = Database.get().connect()) {
                conn.setAutoCommit(false);
                try {
                    deleteForDocument(conn, documentId);
                    try (PreparedStatement ps = conn.prepareStatement("INSERT INTO sri_document_meta(document_id,xml_version,authorization_date,subject_id_type,related_document,related_date,reason,commercial_name,recipient_address,matrix_address,establishment_address,special_taxpayer,retention_agent,rimpe_regime,obliged_accounting,payment_methods,environment,emission_type,tip) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
                        int i = 1;
                        // xml_version is set to the marker "PDF/RIDE". Matrix address,
                        // establishment address, special taxpayer, retention agent, RIMPE regime
                        // and obliged accounting are stored as empty strings and tip as 0.0,
                        // because the PDF analysis supplies no values for them.
                        ps.setLong(i++, documentId); ps.setString(i++, "PDF/RIDE"); ps.setString(i++, a.authorizationDate()); ps.setString(i++, a.subjectIdType()); ps.setString(i++, a.relatedDocument()); ps.setString(i++, a.relatedDate()); ps.setString(i++, a.reason()); ps.setString(i++, a.commercialName()); ps.setString(i++, a.recipientAddress()); ps.setString(i++, ""); ps.setString(i++, ""); ps.setString(i++, ""); ps.setString(i++, ""); ps.setString(i++, ""); ps.setString(i++, ""); ps.setString(i++, a.paymentMethods()); ps.setString(i++, a.environment()); ps.setString(i++, a.emissionType()); ps.setDouble(i, 0.0); ps.executeUpdate();
                    }
                    // Tax totals are inserted before additional fields here, the reverse of the
                    // XML path; each insert targets its own table, so the order does not affect
                    // the stored rows.
                    try (PreparedStatement ps = conn.prepareStatement("INSERT INTO sri_tax_totals(document_id,line_no,tax_code,percentage_code,rate,taxable_base,value) VALUES(?,?,?,?,?,?,?)")) {
                        for (var t : a.taxTotals()) { int i = 1; ps.setLong(i++, documentId); ps.setInt(i++, t.lineNo()); ps.setString(i++, t.taxCode()); ps.setString(i++, t.percentageCode()); ps.setDouble(i++, t.rate()); ps.setDouble(i++, t.taxableBase()); ps.setDouble(i, t.value()); ps.addBatch(); }
                        ps.executeBatch();
                    }
                    try (PreparedStatement ps = conn.prepareStatement("INSERT INTO sri_additional_fields(document_id,line_no,field_name,field_value) VALUES(?,?,?,?)")) {
                        // Additional field line numbers start at 1 and follow the order of the
                        // analysis list.
                        int line = 1; for (var f : a.additionalInfo()) { ps.setLong(1, documentId); ps.setInt(2, line++); ps.setString(3, f.name()); ps.setString(4, f.value()); ps.addBatch(); }
                        ps.executeBatch();
                    }
                    // The document type is read from the parsed document record rather than
                    // directly from the analysis as on the XML path.
                    if (a.document().documentType() == SriDocumentType.COMPROBANTE_RETENCION) {
                        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO sri_retention_meta(document_id,xml_version,authorization_date,subject_id_type,fiscal_period) VALUES(?,?,?,?,?) ON CONFLICT(document_id) DO UPDATE SET xml_version=excluded.xml_version,authorization_date=excluded.authorization_date,subject_id_type=excluded.subject_id_type,fiscal_period=excluded.fiscal_period")) {
                            // Retention meta from a PDF also carries the "PDF/RIDE" marker in
                            // place of an XML version.
                            ps.setLong(1, documentId); ps.setString(2, "PDF/RIDE"); ps.setString(3, a.authorizationDate()); ps.setString(4, a.subjectIdType()); ps.setString(5, a.fiscalPeriod()); ps.executeUpdate();
                        }
                        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO sri_retention_lines(document_id,line_no,support_type,support_establishment,support_issue_point,support_sequential,support_date,tax_code,retention_code,base_amount,percentage,retained_value) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)")) {
                            for (var r : a.retentions()) { int i = 1; ps.setLong(i++, documentId); ps.setInt(i++, r.lineNo()); ps.setString(i++, r.supportType()); ps.setString(i++, r.supportEstablishment()); ps.setString(i++, r.supportIssuePoint()); ps.setString(i++, r.supportSequential()); ps.setString(i++, r.supportDate()); ps.setString(i++, r.taxCode()); ps.setString(i++, r.retentionCode()); ps.setDouble(i++, r.baseAmount()); ps.setDouble(i++, r.percentage()); ps.setDouble(i, r.retainedValue()); ps.addBatch(); }
                            ps.executeBatch();
                        }
                    }
                    conn.commit();
                } catch (Exception ex) { conn.rollback(); throw ex; }
            }
        } catch (Exception ex) {
            throw new IllegalStateException("No fue posible guardar los datos del RIDE/PDF: " + ex.getMessage(), ex);
        }
    }

    /**
     * Acts only when the PDF is a withholding voucher whose retentions name exactly one distinct
     * support document with a 3-digit establishment, a 3-digit issue point and a 9-digit
     * sequential. With none or with several, it returns before touching the database.
     */
    public void fillMissingPdfRetentionSupport(long documentId, Path pdf) {
        try {
            SriPdfParser.Analysis parsed = new SriPdfParser().analyze(pdf, "");
            if (parsed.document().documentType() != SriDocumentType.COMPROBANTE_RETENCION) return;
            // Each valid retention is reduced to a key of type, establishment, issue point,
            // sequential and date joined by "|". distinct() merges lines that cite the same
            // support, so two lines citing 001, 002 and 000000123 with the same type and date give
            // one key.
            List<String> refs = parsed.retentions().stream().filter(r ->
                    r.supportEstablishment() != null && r.supportEstablishment().matches("[0-9]{3}")
                            && r.supportIssuePoint() != null && r.supportIssuePoint().matches("[0-9]{3}")
                            && r.supportSequential() != null && r.supportSequential().matches("[0-9]{9}"))
                    .map(r -> r.supportType() + "|" + r.supportEstablishment() + "|" + r.supportIssuePoint() + "|" + r.supportSequential() + "|" + r.supportDate())
                    .distinct().toList();
            // With two different supports it is not known which one belongs to the stored lines,
            // so nothing is written.
            if (refs.size() != 1) return;
            // The -1 limit keeps trailing empty pieces, so an empty date still yields five parts
            // for the binding loop below.
            String[] parts = refs.get(0).split("\\|", -1);
            try (Connection conn = Database.get().connect()) {
                conn.setAutoCommit(false);
                try {
                    // Proceeds only when the document exists in sri_emitted_documents with a null
                    // or blank xml_path; otherwise it rolls back the still-empty transaction and
                    // returns without changes.
                    try (PreparedStatement guard = conn.prepareStatement(
                            "SELECT 1 FROM sri_emitted_documents WHERE id=? AND (xml_path IS NULL OR TRIM(xml_path)='') LIMIT 1")) {
                        guard.setLong(1, documentId);
                        try (ResultSet rs = guard.executeQuery()) {
                            if (!rs.next()) { conn.rollback(); return; }
                        }
                    }
                    // Fills only retention lines whose establishment, issue point and sequential
                    // are all null or blank, so lines already linked to a support keep their
                    // values.
                    try (PreparedStatement ps = conn.prepareStatement("""
                            UPDATE sri_retention_lines SET support_type=?,support_establishment=?,
                              support_issue_point=?,support_sequential=?,support_date=?
                            WHERE document_id=? AND COALESCE(TRIM(support_establishment),'')=''
                              AND COALESCE(TRIM(support_issue_point),'')=''
                              AND COALESCE(TRIM(support_sequential),'')=''
                            """)) {
                        // parts[0..4] map in order to type, establishment, issue point, sequential
                        // and date, matching the key built above.
                        for (int i=0;i<5;i++) ps.setString(i+1, parts[i]);
                        ps.setLong(6, documentId);
                        ps.executeUpdate();
                    }
                    // The parsed issuer name replaces the stored one only when the stored name is
                    // blank or contains EJERCICIO or IMPONIBLE, and only when the parsed name
                    // itself contains neither word. Both tests compare in upper case.
                    String agent = parsed.document().issuerName();
                    if (agent != null && !agent.isBlank()
                            && !agent.toUpperCase(java.util.Locale.ROOT).contains("EJERCICIO")
                            && !agent.toUpperCase(java.util.Locale.ROOT).contains("IMPONIBLE")) {
                        try (PreparedStatement up = conn.prepareStatement("""
                                UPDATE sri_emitted_documents SET issuer_name=? WHERE id=? AND
                                (UPPER(COALESCE(issuer_name,'')) LIKE '%EJERCICIO%'
                                 OR UPPER(COALESCE(issuer_name,'')) LIKE '%IMPONIBLE%'
                                 OR TRIM(COALESCE(issuer_name,''))='')
                                """)) {
                            up.setString(1, agent); up.setLong(2, documentId); up.executeUpdate();
                        }
                    }
                    // The support fill and the issuer update commit together, so either both are
                    // saved or neither is.
                    conn.commit();
                } catch (Exception ex) { conn.rollback(); throw ex; }
            }
        } catch (Exception ex) {
            throw new IllegalStateException("No fue posible completar sustento PDF: " + ex.getMessage(), ex);
        }
    }

    /**
     * True when any item line lacks vat_percentage_code, or when a tax total with tax_code '2' and
     * percentage_code 2, 3, 4, 5 or 8 has a rate under 0.000001 in absolute value while its base
     * or value is above that threshold. Nulls in rate, base and value count as 0.
     */
    public boolean needsVatCategoryRefresh(long documentId) {
        String sql = """
                SELECT 1 FROM sri_document_lines
                 WHERE document_id=? AND vat_percentage_code IS NULL
                UNION ALL
                SELECT 1 FROM sri_tax_totals
                 WHERE document_id=? AND tax_code='2'
                   AND percentage_code IN ('2','3','4','5','8')
                   AND ABS(COALESCE(rate,0)) < 0.000001
                   AND (ABS(COALESCE(taxable_base,0)) > 0.000001
                        OR ABS(COALESCE(value,0)) > 0.000001)
                LIMIT 1
                """;
        // The UNION ALL query returns at most one row, so a match in either branch is enough. Both
        // placeholders take the same id.
        try (Connection conn = Database.get().connect();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, documentId);
            ps.setLong(2, documentId);
            try (ResultSet rs = ps.executeQuery()) { return rs.next(); }
        } catch (SQLException ex) {
            // A database error is reported as "no refresh needed" rather than thrown.
            return false;
        }
    }

    /**
     * True only when a meta row exists and at least one of environment, emission_type,
     * rimpe_regime or retention_agent is NULL. Empty strings, such as those written by
     * replaceFromPdf, count as present. A missing row or an SQL error yields false.
     */
    public boolean needsExtendedMetadataRefresh(long documentId) {
        try (Connection conn = Database.get().connect();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT 1 FROM sri_document_meta WHERE document_id=? " +
                     "AND (environment IS NULL OR emission_type IS NULL OR rimpe_regime IS NULL OR retention_agent IS NULL) LIMIT 1")) {
            ps.setLong(1, documentId);
            try (ResultSet rs = ps.executeQuery()) { return rs.next(); }
        } catch (SQLException ex) { return false; }
    }

    /**
     * True when a meta row exists. Both replace methods insert one, so this reports that either
     * import has run for the document. SQL errors yield false.
     */
    public boolean hasAuxData(long documentId) {
        try (Connection conn = Database.get().connect();
             PreparedStatement ps = conn.prepareStatement("SELECT 1 FROM sri_document_meta WHERE document_id=? LIMIT 1")) {
            ps.setLong(1, documentId);
            try (ResultSet rs = ps.executeQuery()) { return rs.next(); }
        } catch (SQLException ex) { return false; }
    }

    // --- Lecturas en lote.

    public Map<Long, SriDocumentMeta> documentMetaForDocuments(java.util.Collection<Long> documentIds) {
        // Map order is the order the database returns rows, chunk by chunk, since the query has no
        // ORDER BY, followed by any ids that had no row. Null, non-positive and duplicate ids are
        // dropped first.
        LinkedHashMap<Long, SriDocumentMeta> out = new LinkedHashMap<>();
        List<Long> ids = cleanIds(documentIds);
        if (ids.isEmpty()) return out;
        try (Connection conn = Database.get().connect()) {
            // Splitting into groups of at most 700 bounds the number of bound parameters in each
            // IN list.
            for (List<Long> chunk : chunks(ids, 700)) {
                // Builds one "?" per id in the chunk, joined by commas, for example "?,?,?" for
                // three ids.
                String marks = String.join(",", java.util.Collections.nCopies(chunk.size(), "?"));
                try (PreparedStatement ps = conn.prepareStatement("SELECT * FROM sri_document_meta WHERE document_id IN (" + marks + ")")) {
                    int i = 1;
                    for (Long id : chunk) ps.setLong(i++, id);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            long id = rs.getLong("document_id");
                            out.put(id, new SriDocumentMeta(id, rs.getString("xml_version"), rs.getString("authorization_date"), rs.getString("subject_id_type"), rs.getString("related_document"), rs.getString("related_date"), rs.getString("reason"), rs.getString("commercial_name"), rs.getString("recipient_address"), rs.getString("matrix_address"), rs.getString("establishment_address"), rs.getString("special_taxpayer"), rs.getString("retention_agent"), rs.getString("rimpe_regime"), rs.getString("obliged_accounting"), rs.getString("payment_methods"), rs.getString("environment"), rs.getString("emission_type"), rs.getDouble("tip")));
                        }
                    }
                }
            }
        } catch (SQLException ex) { throw new IllegalStateException("No fue posible leer metadatos SRI en lote", ex); }
        // Every cleaned id gets an entry. Ids without a stored row map to a meta record of empty
        // strings with tip 0.0, and existing entries are not overwritten.
        for (Long id : ids) out.putIfAbsent(id, new SriDocumentMeta(id, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", 0.0));
        return out;
    }

    /**
     * Seeds an empty list for every cleaned id before querying, so the map follows the cleaned
     * input order and documents without totals map to empty lists. Rows arrive sorted by
     * document_id and line_no, so each list is in line order.
     */
    public Map<Long, List<SriTaxTotal>> taxTotalsForDocuments(java.util.Collection<Long> documentIds) {
        LinkedHashMap<Long, List<SriTaxTotal>> out = new LinkedHashMap<>();
        List<Long> ids = cleanIds(documentIds);
        if (ids.isEmpty()) return out;
        for (Long id : ids) out.put(id, new ArrayList<>());
        try (Connection conn = Database.get().connect()) {
            for (List<Long> chunk : chunks(ids, 700)) {
                String marks = String.join(",", java.util.Collections.nCopies(chunk.size(), "?"));
                try (PreparedStatement ps = conn.prepareStatement("SELECT * FROM sri_tax_totals WHERE document_id IN (" + marks + ") ORDER BY document_id,line_no")) {
                    int i = 1;
                    for (Long id : chunk) ps.setLong(i++, id);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            long id = rs.getLong("document_id");
                            // computeIfAbsent keeps this safe even for an id that was not seeded;
                            // with the seeding above, every returned id already has a list.
                            out.computeIfAbsent(id, k -> new ArrayList<>()).add(new SriTaxTotal(id, rs.getInt("line_no"), rs.getString("tax_code"), rs.getString("percentage_code"), rs.getDouble("rate"), rs.getDouble("taxable_base"), rs.getDouble("value")));
                        }
                    }
                }
            }
        } catch (SQLException ex) { throw new IllegalStateException("No fue posible leer impuestos SRI en lote", ex); }
        return out;
    }

    public Map<Long, SriVatBreakdown> vatBreakdownsForDocuments(java.util.Collection<Long> documentIds) {
        // Reuses the batch tax-total read, so a document without totals passes an empty list to
        // SriVatBreakdown.from and still gets an entry.
        Map<Long, List<SriTaxTotal>> raw = taxTotalsForDocuments(documentIds);
        LinkedHashMap<Long, SriVatBreakdown> out = new LinkedHashMap<>();
        for (var e : raw.entrySet()) out.put(e.getKey(), SriVatBreakdown.from(e.getValue()));
        return out;
    }

    /**
     * Works like documentMetaForDocuments: found rows first in query order, then blank records of
     * empty strings for ids with no retention meta row.
     */
    public Map<Long, SriRetentionMeta> retentionMetaForDocuments(java.util.Collection<Long> documentIds) {
        LinkedHashMap<Long, SriRetentionMeta> out = new LinkedHashMap<>();
        List<Long> ids = cleanIds(documentIds);
        if (ids.isEmpty()) return out;
        try (Connection conn = Database.get().connect()) {
            for (List<Long> chunk : chunks(ids, 700)) {
                String marks = String.join(",", java.util.Collections.nCopies(chunk.size(), "?"));
                try (PreparedStatement ps = conn.prepareStatement("SELECT * FROM sri_retention_meta WHERE document_id IN (" + marks + ")")) {
                    int i = 1;
                    for (Long id : chunk) ps.setLong(i++, id);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            long id = rs.getLong("document_id");
                            out.put(id, new SriRetentionMeta(id, rs.getString("xml_version"), rs.getString("authorization_date"), rs.getString("subject_id_type"), rs.getString("fiscal_period")));
                        }
                    }
                }
            }
        } catch (SQLException ex) { throw new IllegalStateException("No fue posible leer metadatos de retenciones en lote", ex); }
        for (Long id : ids) out.putIfAbsent(id, new SriRetentionMeta(id, "", "", "", ""));
        return out;
    }

    /**
     * Seeds an empty list per cleaned id, then appends rows sorted by document_id, line_no and
     * finally the row id, which settles the order of lines that share a line number.
     */
    public Map<Long, List<SriRetentionLine>> retentionLinesMapForDocuments(java.util.Collection<Long> documentIds) {
        LinkedHashMap<Long, List<SriRetentionLine>> out = new LinkedHashMap<>();
        List<Long> ids = cleanIds(documentIds);
        if (ids.isEmpty()) return out;
        for (Long id : ids) out.put(id, new ArrayList<>());
        try (Connection conn = Database.get().connect()) {
            for (List<Long> chunk : chunks(ids, 700)) {
                String marks = String.join(",", java.util.Collections.nCopies(chunk.size(), "?"));
                try (PreparedStatement ps = conn.prepareStatement("SELECT * FROM sri_retention_lines WHERE document_id IN (" + marks + ") ORDER BY document_id,line_no,id")) {
                    int i = 1;
                    for (Long id : chunk) ps.setLong(i++, id);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            SriRetentionLine line = mapRetention(rs);
                            out.computeIfAbsent(line.documentId(), k -> new ArrayList<>()).add(line);
                        }
                    }
                }
            }
        } catch (SQLException ex) { throw new IllegalStateException("No fue posible leer retenciones en lote", ex); }
        return out;
    }

    /**
     * Drops nulls, zero and negative ids and duplicates, keeping first occurrences in order: [5,
     * null, -1, 5, 3] becomes [5, 3]. Null or empty input gives an empty list, which every caller
     * treats as "nothing to do".
     */
    private static List<Long> cleanIds(java.util.Collection<Long> raw) {
        if (raw == null || raw.isEmpty()) return List.of();
        return raw.stream().filter(java.util.Objects::nonNull).filter(x -> x > 0).distinct().toList();
    }

    /**
     * Returns subList views over ids rather than copies. For 1500 ids and size 700, the views are
     * 0-699, 700-1399 and 1400-1499.
     */
    private static List<List<Long>> chunks(List<Long> ids, int size) {
        List<List<Long>> out = new ArrayList<>();
        for (int i = 0; i < ids.size(); i += size) out.add(ids.subList(i, Math.min(ids.size(), i + size)));
        return out;
    }

    /**
     * Single-document form of the meta read. Unlike the existence checks above, an SQL error is
     * thrown as IllegalStateException, and a missing row returns a record of empty strings with
     * tip 0.
     */
    public SriDocumentMeta documentMeta(long documentId) {
        try (Connection conn = Database.get().connect(); PreparedStatement ps = conn.prepareStatement("SELECT * FROM sri_document_meta WHERE document_id=?")) {
            ps.setLong(1, documentId); try (ResultSet rs = ps.executeQuery()) { if (rs.next()) return new SriDocumentMeta(documentId, rs.getString("xml_version"), rs.getString("authorization_date"), rs.getString("subject_id_type"), rs.getString("related_document"), rs.getString("related_date"), rs.getString("reason"), rs.getString("commercial_name"), rs.getString("recipient_address"), rs.getString("matrix_address"), rs.getString("establishment_address"), rs.getString("special_taxpayer"), rs.getString("retention_agent"), rs.getString("rimpe_regime"), rs.getString("obliged_accounting"), rs.getString("payment_methods"), rs.getString("environment"), rs.getString("emission_type"), rs.getDouble("tip")); }
        } catch (SQLException ex) { throw new IllegalStateException(ex); }
        return new SriDocumentMeta(documentId, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", 0);
    }

    /**
     * Returns the document's tax totals in line_no order, or an empty list when there are none.
     * SQL errors are rethrown wrapped.
     */
    public List<SriTaxTotal> taxTotals(long documentId) {
        List<SriTaxTotal> out = new ArrayList<>();
        try (Connection conn = Database.get().connect(); PreparedStatement ps = conn.prepareStatement("SELECT * FROM sri_tax_totals WHERE document_id=? ORDER BY line_no")) {
            ps.setLong(1, documentId); try (ResultSet rs = ps.executeQuery()) { while (rs.next()) out.add(new SriTaxTotal(documentId, rs.getInt("line_no"), rs.getString("tax_code"), rs.getString("percentage_code"), rs.getDouble("rate"), rs.getDouble("taxable_base"), rs.getDouble("value"))); }
        } catch (SQLException ex) { throw new IllegalStateException(ex); }
        return out;
    }

    /**
     * Returns the item lines in line_no order. Only replaceFromXml writes them, so documents
     * imported from a PDF return an empty list.
     */
    public List<SriDocumentLine> documentLines(long documentId) {
        List<SriDocumentLine> out = new ArrayList<>();
        try (Connection conn = Database.get().connect(); PreparedStatement ps = conn.prepareStatement("SELECT * FROM sri_document_lines WHERE document_id=? ORDER BY line_no")) { ps.setLong(1, documentId); try (ResultSet rs = ps.executeQuery()) { while (rs.next()) out.add(new SriDocumentLine(rs.getLong("document_id"), rs.getInt("line_no"), rs.getString("main_code"), rs.getString("aux_code"), rs.getString("description"), rs.getDouble("quantity"), rs.getDouble("unit_price"), rs.getDouble("discount"), rs.getDouble("subtotal"), rs.getString("vat_percentage_code"), rs.getDouble("vat_rate"), rs.getDouble("vat_amount"))); } } catch (SQLException ex) { throw new IllegalStateException(ex); }
        return out;
    }

    /**
     * For XML imports the list also contains the "Pago n · …" rows written after the document's
     * own fields, all in line_no order.
     */
    public List<SriAdditionalField> additionalInfo(long documentId) {
        List<SriAdditionalField> out = new ArrayList<>();
        try (Connection conn = Database.get().connect(); PreparedStatement ps = conn.prepareStatement("SELECT * FROM sri_additional_fields WHERE document_id=? ORDER BY line_no")) { ps.setLong(1, documentId); try (ResultSet rs = ps.executeQuery()) { while (rs.next()) out.add(new SriAdditionalField(documentId, rs.getInt("line_no"), rs.getString("field_name"), rs.getString("field_value"))); } } catch (SQLException ex) { throw new IllegalStateException(ex); }
        return out;
    }

    /**
     * Returns the stored retention meta, or a record of empty strings when the document has no
     * row.
     */
    public SriRetentionMeta retentionMeta(long documentId) {
        try (Connection conn = Database.get().connect(); PreparedStatement ps = conn.prepareStatement("SELECT * FROM sri_retention_meta WHERE document_id=?")) {
            ps.setLong(1, documentId); try (ResultSet rs = ps.executeQuery()) { if (rs.next()) return new SriRetentionMeta(documentId, rs.getString("xml_version"), rs.getString("authorization_date"), rs.getString("subject_id_type"), rs.getString("fiscal_period")); }
        } catch (SQLException ex) { throw new IllegalStateException(ex); }
        return new SriRetentionMeta(documentId, "", "", "", "");
    }

    /**
     * Orders by line_no and then by row id, the same order used by the batch reader.
     */
    public List<SriRetentionLine> retentionLines(long documentId) {
        List<SriRetentionLine> out = new ArrayList<>();
        try (Connection conn = Database.get().connect(); PreparedStatement ps = conn.prepareStatement("SELECT * FROM sri_retention_lines WHERE document_id=? ORDER BY line_no,id")) { ps.setLong(1, documentId); try (ResultSet rs = ps.executeQuery()) { while (rs.next()) out.add(mapRetention(rs)); } } catch (SQLException ex) { throw new IllegalStateException(ex); }
        return out;
    }

    /**
     * Targets a single row by its own id, the value mapRetention reads from the id column. The
     * code is trimmed, with null stored as "", and the three amounts are stored as given, with no
     * derivation of the retained value from base and percentage. When no row matches, an
     * IllegalArgumentException is raised; it is not an SQLException, so the catch below lets it
     * through unchanged.
     */
    public void updateRetentionLine(long lineId, String retentionCode, double base, double percentage, double retained) {
        if (lineId <= 0) throw new IllegalArgumentException("Seleccione una línea de retención válida.");
        String sql = "UPDATE sri_retention_lines SET retention_code=?,base_amount=?,percentage=?,retained_value=? WHERE id=?";
        try (Connection conn = Database.get().connect(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, retentionCode == null ? "" : retentionCode.trim()); ps.setDouble(2, base); ps.setDouble(3, percentage); ps.setDouble(4, retained); ps.setLong(5, lineId);
            if (ps.executeUpdate() == 0) throw new IllegalArgumentException("La línea de retención ya no existe.");
        } catch (SQLException ex) { throw new IllegalStateException("No fue posible actualizar la retención recibida.", ex); }
    }

    /** Completa el sustento en todas las líneas existentes de una retención recibida. */
    public void updateRetentionSupportForDocument(long documentId, String supportType,
                                                  String establishment, String issuePoint,
                                                  String sequential, String supportDate) {
        // Overwrites the support on every line of the document, including lines that already had
        // one, unlike fillMissingPdfRetentionSupport, which only fills blank lines. All inputs are
        // trimmed and nulls stored as "". When no row matches, an IllegalArgumentException is
        // raised.
        if (documentId <= 0) throw new IllegalArgumentException("Seleccione un comprobante de retención válido.");
        String sql = "UPDATE sri_retention_lines SET support_type=?,support_establishment=?,"
                + "support_issue_point=?,support_sequential=?,support_date=? WHERE document_id=?";
        try (Connection conn = Database.get().connect(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, supportType == null ? "" : supportType.trim());
            ps.setString(2, establishment == null ? "" : establishment.trim());
            ps.setString(3, issuePoint == null ? "" : issuePoint.trim());
            ps.setString(4, sequential == null ? "" : sequential.trim());
            ps.setString(5, supportDate == null ? "" : supportDate.trim());
            ps.setLong(6, documentId);
            if (ps.executeUpdate() == 0) {
                throw new IllegalArgumentException("El comprobante todavía no tiene líneas de retención para vincular.");
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("No fue posible vincular el documento sustento.", ex);
        }
    }

    /** Agrega una retención en la fuente capturada manualmente y cierra la revisión de retenciones. */
    public long insertIncomeRetentionLine(long documentId, String supportType,
                                          String supportEstablishment, String supportIssuePoint,
                                          String supportSequential, String supportDate,
                                          String retentionCode, double base, double percentage,
                                          double retained) {
        if (documentId <= 0) throw new IllegalArgumentException("Seleccione un comprobante de retención válido.");
        String next = "SELECT COALESCE(MAX(line_no),0)+1 FROM sri_retention_lines WHERE document_id=?";
        String ins = "INSERT INTO sri_retention_lines(document_id,line_no,support_type,"
                + "support_establishment,support_issue_point,support_sequential,support_date,"
                + "tax_code,retention_code,base_amount,percentage,retained_value) "
                + "VALUES(?,?,?,?,?,?,?,?,?,?,?,?)";
        try (Connection conn = Database.get().connect()) {
            conn.setAutoCommit(false);
            try {
                // COALESCE makes the query return a row even for a document with no lines; this
                // default of 1 covers a driver that returns none.
                int lineNo = 1;
                try (PreparedStatement ps = conn.prepareStatement(next)) {
                    ps.setLong(1, documentId);
                    try (ResultSet rs = ps.executeQuery()) { if (rs.next()) lineNo = rs.getInt(1); }
                }
                long id;
                try (PreparedStatement ps = conn.prepareStatement(ins, java.sql.Statement.RETURN_GENERATED_KEYS)) {
                    int i=1;
                    ps.setLong(i++, documentId); ps.setInt(i++, lineNo);
                    ps.setString(i++, supportType == null ? "" : supportType);
                    ps.setString(i++, supportEstablishment == null ? "" : supportEstablishment);
                    ps.setString(i++, supportIssuePoint == null ? "" : supportIssuePoint);
                    ps.setString(i++, supportSequential == null ? "" : supportSequential);
                    ps.setString(i++, supportDate == null ? "" : supportDate);
                    ps.setString(i++, "1"); ps.setString(i++, retentionCode == null ? "" : retentionCode.trim());
                    ps.setDouble(i++, base); ps.setDouble(i++, percentage); ps.setDouble(i, retained);
                    ps.executeUpdate();
                    // Returns the generated row id, or 0 when the driver reports no generated key.
                    try (ResultSet rs = ps.getGeneratedKeys()) { id = rs.next() ? rs.getLong(1) : 0; }
                }
                // Setting the status on the same connection before the commit means the new line
                // and the MANUAL_COMPLETED status are saved or rolled back together.
                setIncomeReviewStatus(conn, documentId, "MANUAL_COMPLETED");
                conn.commit(); return id;
            } catch (Exception ex) { conn.rollback(); throw ex; }
        } catch (Exception ex) {
            throw new IllegalStateException("No fue posible agregar la retención en la fuente.", ex);
        }
    }

    /** Registra que se confirmó que no hubo retención en la fuente. */
    public void confirmNoIncomeRetention(long documentId) {
        // Non-positive ids are ignored silently. The status upsert runs in auto-commit mode as a
        // single statement.
        if (documentId <= 0) return;
        try (Connection conn = Database.get().connect()) {
            setIncomeReviewStatus(conn, documentId, "CONFIRMED_NO_INCOME");
        } catch (SQLException ex) {
            throw new IllegalStateException("No fue posible guardar la revisión de la retención.", ex);
        }
    }

    public boolean isIncomeReviewConfirmedNoIncome(long documentId) {
        // The status comparison ignores case.
        return "CONFIRMED_NO_INCOME".equalsIgnoreCase(incomeReviewStatus(documentId));
    }

    /** Estado explícito de revisión de retención en la fuente. Vacío significa: aún no decidido. */
    public String incomeReviewStatus(long documentId) {
        // A non-positive id, a missing meta row, a NULL status and an SQL error all return "", so
        // callers cannot tell these cases apart.
        if (documentId <= 0) return "";
        String sql = "SELECT COALESCE(income_review_status,'') FROM sri_retention_meta WHERE document_id=?";
        try (Connection conn = Database.get().connect(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, documentId);
            try (ResultSet rs = ps.executeQuery()) { return rs.next() ? Objects.toString(rs.getString(1), "") : ""; }
        } catch (SQLException ex) { return ""; }
    }

    /**
     * Upserts the status row. When no meta row exists yet, it is created with empty metadata. On
     * conflict, only the status and the timestamp change, keeping any imported metadata. The
     * timestamp is the current OffsetDateTime in ISO-8601 form with its offset.
     */
    private void setIncomeReviewStatus(Connection conn, long documentId, String status) throws SQLException {
        String sql = "INSERT INTO sri_retention_meta(document_id,xml_version,authorization_date,subject_id_type,fiscal_period,income_review_status,income_reviewed_at) VALUES(?,?,?,?,?,?,?) ON CONFLICT(document_id) DO UPDATE SET income_review_status=excluded.income_review_status,income_reviewed_at=excluded.income_reviewed_at";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, documentId); ps.setString(2, ""); ps.setString(3, ""); ps.setString(4, ""); ps.setString(5, "");
            ps.setString(6, status == null ? "" : status); ps.setString(7, java.time.OffsetDateTime.now().toString()); ps.executeUpdate();
        }
    }

    /**
     * Pendiente si hay líneas de renta sin código de retención, o si es una retención emitida
     * solo en PDF sin líneas de renta y sin confirmación de que no hubo retención en la fuente.
     */
    public boolean hasPendingIncomeRetention(long documentId) {
        // Checks in order: a blank code on any income line (tax_code '1') means pending; otherwise
        // any income line means not pending; otherwise only a PDF-only emitted withholding voucher
        // without a no-income confirmation is pending.
        if (documentId <= 0) return false;
        try (Connection conn = Database.get().connect()) {
            boolean blank = false, hasIncome = false;
            try (PreparedStatement ps = conn.prepareStatement("SELECT retention_code FROM sri_retention_lines WHERE document_id=? AND tax_code='1'")) {
                ps.setLong(1, documentId);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) { hasIncome = true; if (Objects.toString(rs.getString(1), "").trim().isEmpty()) blank = true; }
                }
            }
            if (blank) return true;                 // línea de renta sin código de retención
            if (hasIncome) return false;            // ya existe el código obligatorio en fuente
            // Defaults of "" make a document missing from sri_emitted_documents fail the PDF_ONLY
            // and EMITIDO test below and return false.
            String integrity = "", direction = "", type = "";
            try (PreparedStatement ps = conn.prepareStatement("SELECT COALESCE(integrity_status,''),COALESCE(direction,''),COALESCE(document_type,'') FROM sri_emitted_documents WHERE id=?")) {
                ps.setLong(1, documentId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) { integrity = rs.getString(1); direction = rs.getString(2); type = rs.getString(3); }
                }
            }
            // Both conditions are required and compared without regard to case; any other
            // integrity status or direction is never pending at this point.
            if (!"PDF_ONLY".equalsIgnoreCase(integrity) || !"EMITIDO".equalsIgnoreCase(direction)) return false;
            // The type counts as a withholding voucher if it contains RETEN in upper case or is
            // exactly "07" after trimming. Failing that, a row in sri_retention_meta is taken as
            // proof, and setIncomeReviewStatus creates such a row too.
            boolean retentionType = type != null && (type.toUpperCase(Locale.ROOT).contains("RETEN") || "07".equals(type.trim()));
            if (!retentionType) try (PreparedStatement ps = conn.prepareStatement("SELECT 1 FROM sri_retention_meta WHERE document_id=?")) {
                ps.setLong(1, documentId); try (ResultSet rs = ps.executeQuery()) { retentionType = rs.next(); }
            }
            // The confirmation check opens its own second connection while this one is still open.
            return retentionType && !isIncomeReviewConfirmedNoIncome(documentId);
        } catch (SQLException ex) {
            throw new IllegalStateException("No fue posible verificar retenciones pendientes.", ex);
        }
    }

    /**
     * Calls hasPendingIncomeRetention once per cleaned id, each with its own connections, so the
     * cost grows with the number of ids. The first failure propagates as IllegalStateException and
     * no partial count is returned.
     */
    public long pendingIncomeRetentionCount(java.util.Collection<Long> documentIds) {
        List<Long> ids = cleanIds(documentIds);
        if (ids.isEmpty()) return 0;
        long total = 0;
        for (Long id : ids) if (hasPendingIncomeRetention(id)) total++;
        return total;
    }

    /**
     * Flat counterpart of retentionLinesMapForDocuments. Rows are sorted within each chunk of 700
     * and the chunks follow the cleaned id order, so ids that are out of order across chunk
     * boundaries are not globally sorted.
     */
    public List<SriRetentionLine> retentionLinesForDocuments(List<Long> ids) {
        List<SriRetentionLine> out = new ArrayList<>();
        List<Long> clean = cleanIds(ids);
        if (clean.isEmpty()) return out;
        try (Connection conn = Database.get().connect()) {
            for (List<Long> chunk : chunks(clean, 700)) {
                String marks = String.join(",", java.util.Collections.nCopies(chunk.size(), "?"));
                try (PreparedStatement ps = conn.prepareStatement("SELECT * FROM sri_retention_lines WHERE document_id IN (" + marks + ") ORDER BY document_id,line_no,id")) {
                    int i = 1; for (Long id : chunk) ps.setLong(i++, id);
                    try (ResultSet rs = ps.executeQuery()) { while (rs.next()) out.add(mapRetention(rs)); }
                }
            }
        } catch (SQLException ex) { throw new IllegalStateException(ex); }
        return out;
    }

    /** Borra los datos auxiliares SRI de los documentos indicados. */
    public void deleteForDocuments(List<Long> ids) {
        // Deletes from nine tables, three more than the private deleteForDocument, all in one
        // transaction, so a failure in any table or chunk leaves every table as it was. Table
        // names come from the fixed array; only the ids are bound.
        List<Long> clean = cleanIds(ids);
        if (clean.isEmpty()) return;
        try (Connection conn = Database.get().connect()) {
            conn.setAutoCommit(false);
            try {
                for (String table : new String[]{"sri_document_lines", "sri_tax_totals", "sri_document_meta", "sri_additional_fields", "sri_retention_lines", "sri_retention_meta", "sri_form104_classification", "sri_tax_inclusion", "sri_manual_documents"}) {
                    for (List<Long> chunk : chunks(clean, 700)) {
                        String marks = String.join(",", java.util.Collections.nCopies(chunk.size(), "?"));
                        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM " + table + " WHERE document_id IN (" + marks + ")")) {
                            int i = 1; for (Long id : chunk) ps.setLong(i++, id);
                            ps.executeUpdate();
                        }
                    }
                }
                conn.commit();
            } catch (Exception ex) { conn.rollback(); throw ex; }
        } catch (Exception ex) { throw new IllegalStateException("No fue posible borrar datos auxiliares SRI", ex); }
    }

    /**
     * Runs on the caller's connection and transaction and covers only the six tables the replace
     * methods rewrite, leaving sri_form104_classification, sri_tax_inclusion and
     * sri_manual_documents untouched.
     */
    private void deleteForDocument(Connection conn, long id) throws SQLException { for (String t : new String[]{"sri_document_lines","sri_tax_totals","sri_document_meta","sri_additional_fields","sri_retention_lines","sri_retention_meta"}) try (PreparedStatement ps=conn.prepareStatement("DELETE FROM "+t+" WHERE document_id=?")) { ps.setLong(1,id); ps.executeUpdate(); } }
    /**
     * Reads a row from any query over sri_retention_lines that selects all columns. The row id it
     * keeps is the key that updateRetentionLine expects.
     */
    private SriRetentionLine mapRetention(ResultSet rs) throws SQLException { return new SriRetentionLine(rs.getLong("id"), rs.getLong("document_id"), rs.getInt("line_no"), rs.getString("support_type"), rs.getString("support_establishment"), rs.getString("support_issue_point"), rs.getString("support_sequential"), rs.getString("support_date"), rs.getString("tax_code"), rs.getString("retention_code"), rs.getDouble("base_amount"), rs.getDouble("percentage"), rs.getDouble("retained_value")); }
}
