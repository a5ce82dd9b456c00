/*
 * Stores and reads the per-document detail tables that sit beside each imported SRI document:
 * metadata, additional fields, item lines, tax totals, and retention lines with their metadata.
 * The two replace methods parse an authorized XML or a RIDE/PDF first. Then, inside one
 * transaction, they delete every existing row for the document and insert the freshly parsed ones,
 * so stale rows from an earlier import never mix with new ones. Read methods come in
 * single-document and batched forms; the batched ones filter the ids, split them into IN lists of
 * at most 700 and fill absent documents with empty placeholders. A second group edits retention
 * lines by hand and keeps an income-tax review status in sri_retention_meta, which
 * hasPendingIncomeRetention uses to decide whether a retention still needs review.
 */
package com.pritelor.taxengine.modules.sri.extractor;

import com.pritelor.taxengine.core.db.Database;
import com.pritelor.taxengine.modules.sri.domain.SriDocumentType;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/** Lee y reemplaza tablas auxiliares derivadas de los XML autorizados. */
public final class SriAuxRepository {
    /**
     * Parser reused by every replaceFromXml call; the PDF methods instead build a fresh
     * SriPdfParser each time they run.
     */
    private final SriXmlAnalyzer analyzer = new SriXmlAnalyzer();

    /** Reconstruye en una transacción los detalles técnicos derivados del XML original. */
    public void replaceFromXml(long documentId, Path xmlPath) {
        // Any failure below, from parsing to a database error, ends in the outer catch and is
        // rethrown as IllegalStateException carrying the cause's message.
        try {
            // Parsing happens before a connection is opened, so an unreadable XML fails without
            // touching the stored rows.
            SriXmlAnalyzer.Analysis analysis = analyzer.analyze(xmlPath);
            try (Connection connection = Database.get().connect()) {
                // Autocommit is turned off so the delete and all inserts form one unit: either the
                // document gets a complete new set of rows or, through the rollback below, keeps
                // its old ones.
                connection.setAutoCommit(false);
                try {
                    // Clears all six detail tables for this id first; without it the inserts would
                    // add duplicate rows beside the old ones. This also removes the
                    // sri_retention_meta row, so any income review status saved earlier for the
                    // document is lost on re-import.
                    deleteDocumentRows(connection, documentId);
                    try (PreparedStatement statement = connection.prepareStatement("""
                        INSERT INTO sri_document_meta(
                          document_id,xml_version,authorization_date,subject_id_type,related_document,related_date,
                          reason,commercial_name,recipient_address,matrix_address,establishment_address,special_taxpayer,
                          retention_agent,rimpe_regime,obliged_accounting,payment_methods,environment,emission_type,tip
                        ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)""")) {
                        // The index advances with each bind, so the set calls must stay in the
                        // same order as the column list above; the last one, tip, uses i without
                        // incrementing.
                        int i = 1;
                        statement.setLong(i++, documentId);
                        statement.setString(i++, analysis.xmlVersion());
                        statement.setString(i++, analysis.authorizationDate());
                        statement.setString(i++, analysis.subjectIdType());
                        statement.setString(i++, analysis.relatedDocument());
                        statement.setString(i++, analysis.relatedDate());
                        statement.setString(i++, analysis.reason());
                        statement.setString(i++, analysis.commercialName());
                        statement.setString(i++, analysis.recipientAddress());
                        // The matrix_address column is filled from analysis.address().
                        statement.setString(i++, analysis.address());
                        statement.setString(i++, analysis.establishmentAddress());
                        statement.setString(i++, analysis.specialTaxpayer());
                        statement.setString(i++, analysis.retentionAgent());
                        statement.setString(i++, analysis.rimpeRegime());
                        statement.setString(i++, analysis.obligedAccounting());
                        statement.setString(i++, analysis.paymentMethods());
                        statement.setString(i++, analysis.environment());
                        statement.setString(i++, analysis.emissionType());
                        statement.setDouble(i, analysis.tip());
                        statement.executeUpdate();
                    }
                    // One prepared statement carries both the XML additional fields and rows built
                    // from each payment, all sent in a single batch at the end.
                    try (PreparedStatement statement = connection.prepareStatement("INSERT INTO sri_additional_fields(document_id,line_no,field_name,field_value) VALUES(?,?,?,?)")) {
                        int line = 1;
                        for (SriXmlAnalyzer.AdditionalFieldData field : analysis.additionalInfo()) {
                            statement.setLong(1, documentId);
                            statement.setInt(2, line++);
                            statement.setString(3, field.name());
                            statement.setString(4, field.value());
                            statement.addBatch();
                        }
                        int paymentIndex = 1;
                        for (SriXmlAnalyzer.PaymentData payment : analysis.payments()) {
                            // Payments are numbered from 1 in the order analysis.payments()
                            // returns them, separately from the line counter.
                            String prefix = "Pago " + paymentIndex++;
                            // The code, term and time unit rows are written only when the value is
                            // non-null and not blank.
                            if (payment.code() != null && !payment.code().isBlank()) {
                                statement.setLong(1, documentId);
                                statement.setInt(2, line++);
                                statement.setString(3, prefix + " · forma");
                                statement.setString(4, payment.code());
                                statement.addBatch();
                            }
                            // The total row is written for every payment, even when all its other
                            // fields are empty.
                            statement.setLong(1, documentId);
                            statement.setInt(2, line++);
                            statement.setString(3, prefix + " · total");
                            // Locale.US fixes a dot as decimal separator and two decimals whatever
                            // the machine locale, so a total of 12.5 is stored as '12.50' and
                            // never '12,50'.
                            statement.setString(4, String.format(Locale.US, "%.2f", payment.total()));
                            statement.addBatch();
                            if (payment.term() != null && !payment.term().isBlank()) {
                                statement.setLong(1, documentId);
                                statement.setInt(2, line++);
                                statement.setString(3, prefix + " · plazo");
                                statement.setString(4, payment.term());
                                statement.addBatch();
                            }
                            if (payment.timeUnit() != null && !payment.timeUnit().isBlank()) {
                                statement.setLong(1, documentId);
                                statement.setInt(2, line++);
                                statement.setString(3, prefix + " · unidad tiempo");
                                statement.setString(4, payment.timeUnit());
                                statement.addBatch();
                            }
                        }
                        // Runs after both loops, so additional fields and payment rows are written
                        // together.
                        statement.executeBatch();
                    }
                    try (PreparedStatement statement = connection.prepareStatement("""
                        INSERT INTO sri_document_lines(document_id,line_no,main_code,aux_code,description,quantity,unit_price,discount,subtotal,vat_percentage_code,vat_rate,vat_amount)
                        VALUES(?,?,?,?,?,?,?,?,?,?,?,?)""")) {
                        for (SriXmlAnalyzer.DetailData detail : analysis.details()) {
                            int i = 1;
                            statement.setLong(i++, documentId);
                            // Line numbers come from the parsed detail itself, not from a counter
                            // here, so their order and gaps follow the analysis.
                            statement.setInt(i++, detail.lineNo());
                            statement.setString(i++, detail.mainCode());
                            statement.setString(i++, detail.auxiliaryCode());
                            statement.setString(i++, detail.description());
                            statement.setDouble(i++, detail.quantity());
                            statement.setDouble(i++, detail.unitPrice());
                            statement.setDouble(i++, detail.discount());
                            statement.setDouble(i++, detail.subtotal());
                            statement.setString(i++, detail.vatPercentageCode());
                            statement.setDouble(i++, detail.vatRate());
                            statement.setDouble(i, detail.vatAmount());
                            statement.addBatch();
                        }
                        statement.executeBatch();
                    }
                    try (PreparedStatement statement = connection.prepareStatement("""
                        INSERT INTO sri_tax_totals(document_id,line_no,tax_code,percentage_code,rate,taxable_base,value)
                        VALUES(?,?,?,?,?,?,?)""")) {
                        for (SriXmlAnalyzer.TaxTotalData total : analysis.taxTotals()) {
                            int i = 1;
                            statement.setLong(i++, documentId);
                            statement.setInt(i++, total.lineNo());
                            statement.setString(i++, total.taxCode());
                            statement.setString(i++, total.percentageCode());
                            statement.setDouble(i++, total.rate());
                            statement.setDouble(i++, total.taxableBase());
                            statement.setDouble(i, total.value());
                            statement.addBatch();
                        }
                        statement.executeBatch();
                    }
                    // Retention metadata and lines are written only for retention vouchers; for
                    // any other document type those tables stay empty after the delete above.
                    if (analysis.documentType() == SriDocumentType.COMPROBANTE_RETENCION) {
                        // Because deleteDocumentRows already removed this document's row earlier
                        // in the same transaction, the ON CONFLICT branch finds nothing to update
                        // on this path; the statement has the same upsert shape as
                        // saveIncomeReviewStatus.
                        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO sri_retention_meta(document_id,xml_version,authorization_date,subject_id_type,fiscal_period) VALUES(?,?,?,?,?) ON CONFLICT(document_id) DO UPDATE SET xml_version=excluded.xml_version,authorization_date=excluded.authorization_date,subject_id_type=excluded.subject_id_type,fiscal_period=excluded.fiscal_period")) {
                            statement.setLong(1, documentId);
                            statement.setString(2, analysis.xmlVersion());
                            statement.setString(3, analysis.authorizationDate());
                            statement.setString(4, analysis.subjectIdType());
                            statement.setString(5, analysis.fiscalPeriod());
                            statement.executeUpdate();
                        }
                        try (PreparedStatement statement = connection.prepareStatement("""
                            INSERT INTO sri_retention_lines(document_id,line_no,support_type,support_establishment,support_issue_point,support_sequential,support_date,tax_code,retention_code,base_amount,percentage,retained_value)
                            VALUES(?,?,?,?,?,?,?,?,?,?,?,?)""")) {
                            for (SriXmlAnalyzer.RetentionData line : analysis.retentions()) {
                                int i = 1;
                                statement.setLong(i++, documentId);
                                statement.setInt(i++, line.lineNo());
                                statement.setString(i++, line.supportType());
                                statement.setString(i++, line.supportEstablishment());
                                statement.setString(i++, line.supportIssuePoint());
                                statement.setString(i++, line.supportSequential());
                                statement.setString(i++, line.supportDate());
                                statement.setString(i++, line.taxCode());
                                statement.setString(i++, line.retentionCode());
                                statement.setDouble(i++, line.baseAmount());
                                statement.setDouble(i++, line.percentage());
                                statement.setDouble(i, line.retainedValue());
                                statement.addBatch();
                            }
                            statement.executeBatch();
                        }
                    }
                    // Commits only after every table is written, so a reader never sees the
                    // document half replaced.
                    connection.commit();
                } catch (Exception exception) {
                    // Rolls back so the delete above is undone and the previous rows survive, then
                    // rethrows to the outer handler.
                    connection.rollback();
                    throw exception;
                }
            }
        } catch (Exception exception) {
            // Checked and unchecked failures alike become IllegalStateException, so callers only
            // deal with an unchecked exception.
            throw new IllegalStateException("No fue posible guardar el detalle XML: " + exception.getMessage(), exception);
        }
    }

    /** Completa el detalle mínimo disponible en un RIDE/PDF sin inventar información inexistente. */
    public void replaceFromPdf(long documentId, Path pdfPath) {
        // Follows the same delete-then-insert transaction as replaceFromXml, but with the smaller
        // set of fields a RIDE/PDF yields: no item lines and no payment rows are written, so
        // sri_document_lines stays empty for this document.
        try {
            SriPdfParser.Analysis analysis = new SriPdfParser().analyze(pdfPath, "");
            try (Connection connection = Database.get().connect()) {
                connection.setAutoCommit(false);
                try {
                    deleteDocumentRows(connection, documentId);
                    try (PreparedStatement statement = connection.prepareStatement("""
                        INSERT INTO sri_document_meta(
                          document_id,xml_version,authorization_date,subject_id_type,related_document,related_date,
                          reason,commercial_name,recipient_address,matrix_address,establishment_address,special_taxpayer,
                          retention_agent,rimpe_regime,obliged_accounting,payment_methods,environment,emission_type,tip
                        ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)""")) {
                        int i = 1;
                        statement.setLong(i++, documentId);
                        // The literal 'PDF/RIDE' in xml_version marks rows that came from a PDF
                        // rather than from an authorized XML.
                        statement.setString(i++, "PDF/RIDE");
                        statement.setString(i++, analysis.authorizationDate());
                        statement.setString(i++, analysis.subjectIdType());
                        statement.setString(i++, analysis.relatedDocument());
                        statement.setString(i++, analysis.relatedDate());
                        statement.setString(i++, analysis.reason());
                        statement.setString(i++, analysis.commercialName());
                        statement.setString(i++, analysis.recipientAddress());
                        // Matrix address, establishment address, special taxpayer, retention
                        // agent, RIMPE regime and obliged accounting are stored as empty strings,
                        // and tip as 0, rather than guessed. Being empty and not NULL, the
                        // retention agent and RIMPE columns of these rows are not flagged by
                        // needsExtendedMetadataRefresh.
                        statement.setString(i++, "");
                        statement.setString(i++, "");
                        statement.setString(i++, "");
                        statement.setString(i++, "");
                        statement.setString(i++, "");
                        statement.setString(i++, "");
                        statement.setString(i++, analysis.paymentMethods());
                        statement.setString(i++, analysis.environment());
                        statement.setString(i++, analysis.emissionType());
                        statement.setDouble(i, 0);
                        statement.executeUpdate();
                    }
                    // PDF tax totals use the SriXmlAnalyzer.TaxTotalData type, so the insert is
                    // identical to the XML path.
                    try (PreparedStatement statement = connection.prepareStatement("""
                        INSERT INTO sri_tax_totals(document_id,line_no,tax_code,percentage_code,rate,taxable_base,value)
                        VALUES(?,?,?,?,?,?,?)""")) {
                        for (SriXmlAnalyzer.TaxTotalData total : analysis.taxTotals()) {
                            int i = 1;
                            statement.setLong(i++, documentId);
                            statement.setInt(i++, total.lineNo());
                            statement.setString(i++, total.taxCode());
                            statement.setString(i++, total.percentageCode());
                            statement.setDouble(i++, total.rate());
                            statement.setDouble(i++, total.taxableBase());
                            statement.setDouble(i, total.value());
                            statement.addBatch();
                        }
                        statement.executeBatch();
                    }
                    // Only the parsed additional fields are written; with no payment rows after
                    // them, numbering simply runs from 1 to n.
                    try (PreparedStatement statement = connection.prepareStatement("INSERT INTO sri_additional_fields(document_id,line_no,field_name,field_value) VALUES(?,?,?,?)")) {
                        int line = 1;
                        for (SriXmlAnalyzer.AdditionalFieldData field : analysis.additionalInfo()) {
                            statement.setLong(1, documentId);
                            statement.setInt(2, line++);
                            statement.setString(3, field.name());
                            statement.setString(4, field.value());
                            statement.addBatch();
                        }
                        statement.executeBatch();
                    }
                    // Here the document type is read from analysis.document() rather than from the
                    // analysis itself.
                    if (analysis.document().documentType() == SriDocumentType.COMPROBANTE_RETENCION) {
                        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO sri_retention_meta(document_id,xml_version,authorization_date,subject_id_type,fiscal_period) VALUES(?,?,?,?,?) ON CONFLICT(document_id) DO UPDATE SET xml_version=excluded.xml_version,authorization_date=excluded.authorization_date,subject_id_type=excluded.subject_id_type,fiscal_period=excluded.fiscal_period")) {
                            statement.setLong(1, documentId);
                            // Same 'PDF/RIDE' marker as in sri_document_meta.
                            statement.setString(2, "PDF/RIDE");
                            statement.setString(3, analysis.authorizationDate());
                            statement.setString(4, analysis.subjectIdType());
                            statement.setString(5, analysis.fiscalPeriod());
                            statement.executeUpdate();
                        }
                        try (PreparedStatement statement = connection.prepareStatement("""
                            INSERT INTO sri_retention_lines(document_id,line_no,support_type,support_establishment,support_issue_point,support_sequential,support_date,tax_code,retention_code,base_amount,percentage,retained_value)
                            VALUES(?,?,?,?,?,?,?,?,?,?,?,?)""")) {
                            for (SriXmlAnalyzer.RetentionData line : analysis.retentions()) {
                                int i = 1;
                                statement.setLong(i++, documentId);
                                statement.setInt(i++, line.lineNo());
                                statement.setString(i++, line.supportType());
                                statement.setString(i++, line.supportEstablishment());
                                statement.setString(i++, line.supportIssuePoint());
                                statement.setString(i++, line.supportSequential());
                                statement.setString(i++, line.supportDate());
                                statement.setString(i++, line.taxCode());
                                statement.setString(i++, line.retentionCode());
                                statement.setDouble(i++, line.baseAmount());
                                statement.setDouble(i++, line.percentage());
                                statement.setDouble(i, line.retainedValue());
                                statement.addBatch();
                            }
                            statement.executeBatch();
                        }
                    }
                    connection.commit();
                } catch (Exception exception) {
                    // Undoes the delete as well, so a failed PDF import leaves the previous detail
                    // rows in place.
                    connection.rollback();
                    throw exception;
                }
            }
        } catch (Exception exception) {
            throw new IllegalStateException("No fue posible guardar los datos del RIDE/PDF: " + exception.getMessage(), exception);
        }
    }

    /**
     * Completa únicamente el sustento guardado al escanear el PDF maestro hacia documentos importados
     * sin XML autorizado. Nunca modifica documentos que ya tienen XML.
     */
    public void fillMissingPdfRetentionSupport(long retentionId, Path masterPdfPath) {
        // Returns without writing when the PDF is not a retention or does not point to exactly one
        // support document; otherwise fills only blank supports and placeholder issuer names.
        try {
            SriPdfParser.Analysis analysis = new SriPdfParser().analyze(masterPdfPath, "");
            if (analysis.document().documentType() != SriDocumentType.COMPROBANTE_RETENCION) {
                return;
            }
            // Keeps only lines with a complete support number: establishment and issue point of
            // three digits and a sequential of nine. Each surviving line becomes a '|'-joined key
            // of type, establishment, issue point, sequential and date, and distinct collapses
            // repeats, so several lines citing the same support count once.
            var supports = analysis.retentions().stream()
                .filter(line -> line.supportEstablishment() != null
                    && line.supportEstablishment().matches("[0-9]{3}")
                    && line.supportIssuePoint() != null
                    && line.supportIssuePoint().matches("[0-9]{3}")
                    && line.supportSequential() != null
                    && line.supportSequential().matches("[0-9]{9}"))
                .map(line -> line.supportType() + "|" + line.supportEstablishment()
                    + "|" + line.supportIssuePoint() + "|" + line.supportSequential()
                    + "|" + line.supportDate())
                .distinct()
                .toList();
            // Zero keys means no usable support and two or more means the PDF covers several
            // supports; in both cases the right one cannot be chosen, so nothing is changed.
            if (supports.size() != 1) {
                return;
            }
            // The -1 limit keeps trailing empty strings, so an empty date still yields five
            // elements: '01|001|002|000000123|' splits into five parts with an empty last one.
            String[] data = supports.get(0).split("\\|", -1);
            try (Connection connection = Database.get().connect()) {
                connection.setAutoCommit(false);
                try {
                    // Proceeds only when the document row exists and its xml_path is NULL or
                    // blank; documents that have an XML are left untouched, and the rollback ends
                    // the still-empty transaction.
                    try (PreparedStatement missing = connection.prepareStatement("""
                        SELECT 1 FROM sri_emitted_documents
                        WHERE id=? AND (xml_path IS NULL OR TRIM(xml_path)='') LIMIT 1""")) {
                        missing.setLong(1, retentionId);
                        try (ResultSet rows = missing.executeQuery()) {
                            if (!rows.next()) {
                                connection.rollback();
                                return;
                            }
                        }
                    }
                    // Only lines whose establishment, issue point and sequential are all NULL or
                    // blank receive the support, so lines that already carry one, including manual
                    // entries, keep theirs.
                    try (PreparedStatement update = connection.prepareStatement("""
                        UPDATE sri_retention_lines SET support_type=?,support_establishment=?,
                          support_issue_point=?,support_sequential=?,support_date=?
                        WHERE document_id=? AND COALESCE(TRIM(support_establishment),'')=''
                          AND COALESCE(TRIM(support_issue_point),'')=''
                          AND COALESCE(TRIM(support_sequential),'')=''
                        """)) {
                        // Binds the five split parts to the first five placeholders in the same
                        // order they were joined.
                        for (int i = 0; i < 5; i++) {
                            update.setString(i + 1, data[i]);
                        }
                        update.setLong(6, retentionId);
                        update.executeUpdate();
                    }
                    // The issuer name read from the PDF is used only when it is non-blank and does
                    // not itself contain 'EJERCICIO' or 'IMPONIBLE'.
                    String detectedIssuer = analysis.document().issuerName();
                    if (detectedIssuer != null && !detectedIssuer.isBlank()
                        && !detectedIssuer.toUpperCase(Locale.ROOT).contains("EJERCICIO")
                        && !detectedIssuer.toUpperCase(Locale.ROOT).contains("IMPONIBLE")) {
                        // The stored name is overwritten only when it is empty or contains one of
                        // those two words, so a stored name without them is never replaced.
                        try (PreparedStatement issuer = connection.prepareStatement("""
                            UPDATE sri_emitted_documents SET issuer_name=? WHERE id=? AND
                            (UPPER(COALESCE(issuer_name,'')) LIKE '%EJERCICIO%'
                             OR UPPER(COALESCE(issuer_name,'')) LIKE '%IMPONIBLE%'
                             OR TRIM(COALESCE(issuer_name,''))='')
                            """)) {
                            issuer.setString(1, detectedIssuer);
                            issuer.setLong(2, retentionId);
                            issuer.executeUpdate();
                        }
                    }
                    // Support and issuer updates commit together; an error in either rolls back
                    // both.
                    connection.commit();
                } catch (Exception exception) {
                    connection.rollback();
                    throw exception;
                }
            }
        } catch (Exception exception) {
            throw new IllegalStateException("No fue posible completar sustento PDF: "
                + exception.getMessage(), exception);
        }
    }

    /** Detecta datos de categoría IVA faltantes en documentos importados. */
    public boolean needsVatCategoryRefresh(long documentId) {
        // True when any item line lacks a VAT percentage code, or when a tax total with tax code
        // '2' and one of the listed percentage codes has a zero rate while its base or value is
        // non-zero. Absolute values below 0.000001 count as zero. LIMIT 1 applies to the whole
        // UNION ALL, so the query stops at the first match.
        String sql = """
            SELECT 1 FROM sri_document_lines
             WHERE document_id=? AND vat_percentage_code IS NULL
            UNION ALL
            SELECT 1 FROM sri_tax_totals
             WHERE document_id=? AND tax_code='2'
               AND percentage_code IN ('2','3','4','5','8')
               AND ABS(COALESCE(rate,0)) < 0.000001
               AND (ABS(COALESCE(taxable_base,0)) > 0.000001 OR ABS(COALESCE(value,0)) > 0.000001)
            LIMIT 1
            """;
        try (Connection connection = Database.get().connect();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            // The same id is bound twice, once for each half of the union.
            statement.setLong(1, documentId);
            statement.setLong(2, documentId);
            try (ResultSet result = statement.executeQuery()) { return result.next(); }
        } catch (SQLException exception) { return false; }
    }

    /** Detecta metadatos extendidos ausentes en documentos importados. */
    public boolean needsExtendedMetadataRefresh(long documentId) {
        // Only NULL counts as missing, not empty strings. A document with no meta row at all also
        // returns false, since no row can match.
        String sql = """
            SELECT 1 FROM sri_document_meta
            WHERE document_id=?
              AND (environment IS NULL OR emission_type IS NULL
                   OR rimpe_regime IS NULL OR retention_agent IS NULL)
            LIMIT 1""";
        try (Connection connection = Database.get().connect();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, documentId);
            try (ResultSet result = statement.executeQuery()) { return result.next(); }
        } catch (SQLException exception) { return false; }
    }

    /**
     * True when a sri_document_meta row exists for the id; both replace methods always write one,
     * so this shows that an import finished. Database errors are reported as false.
     */
    public boolean hasAuxData(long documentId) {
        try (Connection connection = Database.get().connect();
             PreparedStatement statement = connection.prepareStatement("SELECT 1 FROM sri_document_meta WHERE document_id=? LIMIT 1")) {
            statement.setLong(1, documentId);
            try (ResultSet result = statement.executeQuery()) { return result.next(); }
        } catch (SQLException exception) { return false; }
    }

    /** Carga metadatos de muchos documentos en consultas por lotes. */
    public Map<Long, SriDocumentMeta> documentMetaForDocuments(Collection<Long> documentIds) {
        // Found ids are put first, in the order rows come back, and absent ids are appended
        // afterwards, so the map's iteration order is not necessarily the input order.
        Map<Long, SriDocumentMeta> results = new LinkedHashMap<>();
        // Nulls, zero and negative ids are dropped and duplicates collapse, so the IN list never
        // repeats a value.
        List<Long> ids = distinctPositiveIds(documentIds);
        if (ids.isEmpty()) return results;
        try (Connection connection = Database.get().connect()) {
            // Each partition gets its own statement with one placeholder per id; with 1500 ids the
            // loop runs three queries of 700, 700 and 100 ids.
            for (List<Long> partition : partitionIds(ids, 700)) {
                String marks = String.join(",", Collections.nCopies(partition.size(), "?"));
                try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT * FROM sri_document_meta WHERE document_id IN (" + marks + ")")) {
                    int index = 1;
                    for (Long id : partition) statement.setLong(index++, id);
                    try (ResultSet rows = statement.executeQuery()) {
                        while (rows.next()) {
                            long id = rows.getLong("document_id");
                            results.put(id, new SriDocumentMeta(id,
                                rows.getString("xml_version"), rows.getString("authorization_date"),
                                rows.getString("subject_id_type"), rows.getString("related_document"),
                                rows.getString("related_date"), rows.getString("reason"),
                                rows.getString("commercial_name"), rows.getString("recipient_address"),
                                rows.getString("matrix_address"), rows.getString("establishment_address"),
                                rows.getString("special_taxpayer"), rows.getString("retention_agent"),
                                rows.getString("rimpe_regime"), rows.getString("obliged_accounting"),
                                rows.getString("payment_methods"), rows.getString("environment"),
                                rows.getString("emission_type"), rows.getDouble("tip")));
                        }
                    }
                }
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("No fue posible leer metadatos SRI en lote", exception);
        }
        // Every requested positive id ends up in the map; ids without a row get a placeholder with
        // empty strings and tip 0, matching what documentMeta returns for a single id.
        for (Long id : ids) results.putIfAbsent(id, new SriDocumentMeta(id, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", 0.0));
        return results;
    }

    /**
     * Returns one list per requested positive id, in filtered input order, with each document's
     * totals in line_no order and an empty list when it has none.
     */
    public Map<Long, List<SriTaxTotal>> taxTotalsForDocuments(Collection<Long> documentIds) {
        Map<Long, List<SriTaxTotal>> results = new LinkedHashMap<>();
        List<Long> ids = distinctPositiveIds(documentIds);
        if (ids.isEmpty()) return results;
        // Seeding the map first fixes its order to the input order and makes ids without rows map
        // to an empty list.
        for (Long id : ids) results.put(id, new ArrayList<>());
        try (Connection connection = Database.get().connect()) {
            for (List<Long> partition : partitionIds(ids, 700)) {
                String marks = String.join(",", Collections.nCopies(partition.size(), "?"));
                try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT * FROM sri_tax_totals WHERE document_id IN ("
                        + marks + ") ORDER BY document_id,line_no")) {
                    int index = 1;
                    for (Long id : partition) statement.setLong(index++, id);
                    try (ResultSet rows = statement.executeQuery()) {
                        while (rows.next()) {
                            long id = rows.getLong("document_id");
                            // Only a fallback, since every document_id the query returns was
                            // seeded above.
                            results.computeIfAbsent(id, ignored -> new ArrayList<>())
                                .add(new SriTaxTotal(id, rows.getInt("line_no"),
                                    rows.getString("tax_code"), rows.getString("percentage_code"),
                                    rows.getDouble("rate"), rows.getDouble("taxable_base"),
                                    rows.getDouble("value")));
                        }
                    }
                }
            }
            return results;
        } catch (SQLException exception) {
            throw new IllegalStateException("No fue posible leer impuestos SRI en lote", exception);
        }
    }

    /**
     * Builds one SriVatBreakdown per document from its tax totals, including documents whose list
     * is empty; an empty or all-invalid id collection yields an empty map.
     */
    public Map<Long, SriVatBreakdown> vatBreakdownsForDocuments(Collection<Long> documentIds) {
        Map<Long, List<SriTaxTotal>> totals = taxTotalsForDocuments(documentIds);
        Map<Long, SriVatBreakdown> results = new LinkedHashMap<>();
        for (var entry : totals.entrySet()) results.put(entry.getKey(), SriVatBreakdown.from(entry.getValue()));
        return results;
    }

    /**
     * Same batching as documentMetaForDocuments; ids without a sri_retention_meta row get a
     * placeholder with four empty strings.
     */
    public Map<Long, SriRetentionMeta> retentionMetaForDocuments(Collection<Long> documentIds) {
        Map<Long, SriRetentionMeta> results = new LinkedHashMap<>();
        List<Long> ids = distinctPositiveIds(documentIds);
        if (ids.isEmpty()) return results;
        try (Connection connection = Database.get().connect()) {
            for (List<Long> partition : partitionIds(ids, 700)) {
                String marks = String.join(",", Collections.nCopies(partition.size(), "?"));
                try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT * FROM sri_retention_meta WHERE document_id IN ("+marks+")")) {
                    int index = 1;
                    for (Long id : partition) statement.setLong(index++, id);
                    try (ResultSet rows = statement.executeQuery()) {
                        while (rows.next()) {
                            long id = rows.getLong("document_id");
                            results.put(id, new SriRetentionMeta(id,
                                rows.getString("xml_version"), rows.getString("authorization_date"),
                                rows.getString("subject_id_type"), rows.getString("fiscal_period")));
                        }
                    }
                }
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("No fue posible leer metadatos de retenciones en lote", exception);
        }
        for (Long id : ids) results.putIfAbsent(id, new SriRetentionMeta(id,"","","",""));
        return results;
    }

    /**
     * Groups retention lines per document, seeded in input order with empty lists, and ordered by
     * line_no and then id inside each document.
     */
    public Map<Long, List<SriRetentionLine>> retentionLinesMapForDocuments(Collection<Long> documentIds) {
        Map<Long, List<SriRetentionLine>> results = new LinkedHashMap<>();
        List<Long> ids = distinctPositiveIds(documentIds);
        if (ids.isEmpty()) return results;
        for (Long id : ids) results.put(id, new ArrayList<>());
        try (Connection connection = Database.get().connect()) {
            for (List<Long> partition : partitionIds(ids, 700)) {
                String marks = String.join(",", Collections.nCopies(partition.size(), "?"));
                try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT * FROM sri_retention_lines WHERE document_id IN ("+marks+") ORDER BY document_id,line_no,id")) {
                    int index = 1;
                    for (Long id : partition) statement.setLong(index++, id);
                    try (ResultSet rows = statement.executeQuery()) {
                        while (rows.next()) {
                            SriRetentionLine line = mapRetentionLine(rows);
                            results.computeIfAbsent(line.documentId(), ignored -> new ArrayList<>()).add(line);
                        }
                    }
                }
            }
            return results;
        } catch (SQLException exception) {
            throw new IllegalStateException("No fue posible leer retenciones en lote", exception);
        }
    }

    /**
     * Null or empty input returns an immutable empty list; otherwise nulls and non-positive ids
     * are dropped and duplicates removed, keeping first-seen order. Example: [5, null, 0, 5, 3]
     * becomes [5, 3].
     */
    private static List<Long> distinctPositiveIds(Collection<Long> documentIds) {
        if (documentIds == null || documentIds.isEmpty()) return List.of();
        return documentIds.stream().filter(Objects::nonNull).filter(id -> id > 0)
            .distinct().toList();
    }

    /**
     * Splits ids into consecutive chunks of at most size elements, the last one holding the
     * remainder. The chunks are subList views of ids, so ids must not change while they are in
     * use, and size must be positive for the loop to advance.
     */
    private static List<List<Long>> partitionIds(List<Long> ids, int size) {
        List<List<Long>> partitions = new ArrayList<>();
        for (int index = 0; index < ids.size(); index += size) {
            partitions.add(ids.subList(index, Math.min(ids.size(), index + size)));
        }
        return partitions;
    }

    /**
     * Returns the stored metadata or, when no row exists, a placeholder with empty strings and tip
     * 0 carrying the requested id; a database error is thrown as IllegalStateException.
     */
    public SriDocumentMeta documentMeta(long documentId) {
        try (Connection connection = Database.get().connect();
             PreparedStatement statement = connection.prepareStatement("SELECT * FROM sri_document_meta WHERE document_id=?")) {
            statement.setLong(1, documentId);
            try (ResultSet result = statement.executeQuery()) {
                if (result.next()) return new SriDocumentMeta(documentId,result.getString("xml_version"),result.getString("authorization_date"),result.getString("subject_id_type"),result.getString("related_document"),result.getString("related_date"),result.getString("reason"),result.getString("commercial_name"),result.getString("recipient_address"),result.getString("matrix_address"),result.getString("establishment_address"),result.getString("special_taxpayer"),result.getString("retention_agent"),result.getString("rimpe_regime"),result.getString("obliged_accounting"),result.getString("payment_methods"),result.getString("environment"),result.getString("emission_type"),result.getDouble("tip"));
            }
        } catch (SQLException exception) { throw new IllegalStateException(exception); }
        return new SriDocumentMeta(documentId, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", 0);
    }

    /**
     * Totals in line_no order; an empty list when the document has none.
     */
    public List<SriTaxTotal> taxTotals(long documentId) {
        List<SriTaxTotal> results = new ArrayList<>();
        try (Connection connection = Database.get().connect();
             PreparedStatement statement = connection.prepareStatement("SELECT * FROM sri_tax_totals WHERE document_id=? ORDER BY line_no")) {
            statement.setLong(1, documentId);
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) results.add(new SriTaxTotal(documentId,result.getInt("line_no"),result.getString("tax_code"),result.getString("percentage_code"),result.getDouble("rate"),result.getDouble("taxable_base"),result.getDouble("value")));
            }
        } catch (SQLException exception) { throw new IllegalStateException(exception); }
        return results;
    }

    /**
     * Item lines in line_no order; documents imported from a PDF have none, since replaceFromPdf
     * writes no lines.
     */
    public List<SriDocumentLine> documentLines(long documentId) {
        List<SriDocumentLine> results = new ArrayList<>();
        try (Connection connection = Database.get().connect();
             PreparedStatement statement = connection.prepareStatement("SELECT * FROM sri_document_lines WHERE document_id=? ORDER BY line_no")) {
            statement.setLong(1, documentId);
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) results.add(new SriDocumentLine(result.getLong("document_id"),result.getInt("line_no"),result.getString("main_code"),result.getString("aux_code"),result.getString("description"),result.getDouble("quantity"),result.getDouble("unit_price"),result.getDouble("discount"),result.getDouble("subtotal"),result.getString("vat_percentage_code"),result.getDouble("vat_rate"),result.getDouble("vat_amount")));
            }
        } catch (SQLException exception) { throw new IllegalStateException(exception); }
        return results;
    }

    /**
     * Returns the additional fields and, for XML imports, the 'Pago n · ...' rows built from
     * payments, all in line_no order.
     */
    public List<SriAdditionalField> additionalInfo(long documentId) {
        List<SriAdditionalField> results = new ArrayList<>();
        try (Connection connection = Database.get().connect();
             PreparedStatement statement = connection.prepareStatement("SELECT * FROM sri_additional_fields WHERE document_id=? ORDER BY line_no")) {
            statement.setLong(1, documentId);
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) results.add(new SriAdditionalField(documentId,result.getInt("line_no"),result.getString("field_name"),result.getString("field_value")));
            }
        } catch (SQLException exception) { throw new IllegalStateException(exception); }
        return results;
    }

    /**
     * A placeholder with empty strings is returned when no row exists.
     */
    public SriRetentionMeta retentionMeta(long documentId) {
        try (Connection connection = Database.get().connect();
             PreparedStatement statement = connection.prepareStatement("SELECT * FROM sri_retention_meta WHERE document_id=?")) {
            statement.setLong(1, documentId);
            try (ResultSet result = statement.executeQuery()) {
                if (result.next()) return new SriRetentionMeta(documentId,result.getString("xml_version"),result.getString("authorization_date"),result.getString("subject_id_type"),result.getString("fiscal_period"));
            }
        } catch (SQLException exception) { throw new IllegalStateException(exception); }
        return new SriRetentionMeta(documentId,"","","","");
    }

    /**
     * id breaks ties between lines that share a line_no, so the order is stable across calls.
     */
    public List<SriRetentionLine> retentionLines(long documentId) {
        List<SriRetentionLine> results = new ArrayList<>();
        try (Connection connection = Database.get().connect();
             PreparedStatement statement = connection.prepareStatement("SELECT * FROM sri_retention_lines WHERE document_id=? ORDER BY line_no,id")) {
            statement.setLong(1, documentId);
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) results.add(mapRetentionLine(result));
            }
        } catch (SQLException exception) { throw new IllegalStateException(exception); }
        return results;
    }

    /** Corrige código, base, porcentaje y valor retenido de una línea de retención. */
    public void updateRetentionLine(long lineId, String retentionCode, double baseAmount,
                                    double percentage, double retainedValue) {
        // Non-positive ids are refused before any database access.
        if (lineId <= 0) throw new IllegalArgumentException(
            "Seleccione una línea de retención válida.");
        String sql = "UPDATE sri_retention_lines SET retention_code=?,base_amount=?," +
            "percentage=?,retained_value=? WHERE id=?";
        try (Connection connection = Database.get().connect();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            // A null code is stored as an empty string and surrounding spaces are trimmed; an
            // empty code on an income line is what hasPendingIncomeRetention treats as still
            // pending.
            statement.setString(1, retentionCode == null ? "" : retentionCode.trim());
            statement.setDouble(2, baseAmount);
            statement.setDouble(3, percentage);
            statement.setDouble(4, retainedValue);
            statement.setLong(5, lineId);
            // Zero updated rows means the line no longer exists; this IllegalArgumentException is
            // not an SQLException, so it passes the catch below unchanged.
            if (statement.executeUpdate() == 0) {
                throw new IllegalArgumentException("La línea de retención ya no existe.");
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("No fue posible actualizar la retención recibida.", exception);
        }
    }

    /**
     * Vincula el documento sustento a todas las líneas de un comprobante de retención.
     * Conserva el impuesto, código, base, porcentaje y total retenido vigentes.
     */
    public void updateRetentionSupportForDocument(long retentionId, String supportType,
                                                  String establishment, String issuePoint,
                                                  String sequential, String date) {
        if (retentionId <= 0) throw new IllegalArgumentException(
            "Seleccione un comprobante de retención válido.");
        // Overwrites the support on every line of the retention, whether or not one was already
        // set, unlike fillMissingPdfRetentionSupport, which fills only blank supports.
        String sql = "UPDATE sri_retention_lines SET support_type=?,support_establishment=?,"
            + "support_issue_point=?,support_sequential=?,support_date=? WHERE document_id=?";
        try (Connection connection = Database.get().connect();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            // Each value is trimmed and null becomes an empty string.
            statement.setString(1, supportType == null ? "" : supportType.trim());
            statement.setString(2, establishment == null ? "" : establishment.trim());
            statement.setString(3, issuePoint == null ? "" : issuePoint.trim());
            statement.setString(4, sequential == null ? "" : sequential.trim());
            statement.setString(5, date == null ? "" : date.trim());
            statement.setLong(6, retentionId);
            // Zero updated rows means the retention has no lines yet; the exception passes the
            // SQLException catch unchanged.
            if (statement.executeUpdate() == 0) {
                throw new IllegalArgumentException("El comprobante todavía no tiene líneas de retención para vincular.");
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("No fue posible vincular el documento sustento.", exception);
        }
    }

    /** Inserta manualmente una línea de retención de Impuesto a la Renta y marca la revisión como completada. */
    public long insertIncomeRetentionLine(long retentionId, String supportType,
                                          String supportEstablishment, String supportIssuePoint,
                                          String supportSequential, String supportDate,
                                          String retentionCode, double baseAmount,
                                          double percentage, double retainedValue) {
        if (retentionId <= 0) throw new IllegalArgumentException("Seleccione un comprobante de retención válido.");
        String nextLineSql = "SELECT COALESCE(MAX(line_no),0)+1 FROM sri_retention_lines WHERE document_id=?";
        String insertSql = """
            INSERT INTO sri_retention_lines(document_id,line_no,support_type,support_establishment,
              support_issue_point,support_sequential,support_date,tax_code,retention_code,
              base_amount,percentage,retained_value)
            VALUES(?,?,?,?,?,?,?,?,?,?,?,?)""";
        try (Connection connection = Database.get().connect()) {
            // The line-number lookup, the insert and the review status update share one
            // transaction, so a failure leaves neither the new line nor the new status.
            connection.setAutoCommit(false);
            try {
                int nextLine = 1;
                try (PreparedStatement statement = connection.prepareStatement(nextLineSql)) {
                    statement.setLong(1, retentionId);
                    try (ResultSet rows = statement.executeQuery()) {
                        if (rows.next()) nextLine = rows.getInt(1);
                    }
                }
                long insertedId;
                try (PreparedStatement statement = connection.prepareStatement(insertSql, Statement.RETURN_GENERATED_KEYS)) {
                    int i = 1;
                    statement.setLong(i++, retentionId);
                    statement.setInt(i++, nextLine);
                    // Support fields are stored untrimmed, with null as an empty string; only the
                    // retention code below is trimmed.
                    statement.setString(i++, supportType == null ? "" : supportType);
                    statement.setString(i++, supportEstablishment == null ? "" : supportEstablishment);
                    statement.setString(i++, supportIssuePoint == null ? "" : supportIssuePoint);
                    statement.setString(i++, supportSequential == null ? "" : supportSequential);
                    statement.setString(i++, supportDate == null ? "" : supportDate);
                    // Tax code '1' is the value hasPendingIncomeRetention looks for when it checks
                    // income lines, so a coded manual line ends the pending state.
                    statement.setString(i++, "1");
                    statement.setString(i++, retentionCode == null ? "" : retentionCode.trim());
                    statement.setDouble(i++, baseAmount);
                    statement.setDouble(i++, percentage);
                    statement.setDouble(i, retainedValue);
                    statement.executeUpdate();
                    try (ResultSet keys = statement.getGeneratedKeys()) {
                        // Returns 0 when the driver reports no generated key.
                        insertedId = keys.next() ? keys.getLong(1) : 0L;
                    }
                }
                // Records MANUAL_COMPLETED on the same connection, inside the same transaction as
                // the insert.
                saveIncomeReviewStatus(connection, retentionId, "MANUAL_COMPLETED");
                connection.commit();
                return insertedId;
            } catch (Exception exception) {
                connection.rollback();
                throw exception;
            }
        } catch (Exception exception) {
            throw new IllegalStateException("No fue posible agregar la retención en la fuente.", exception);
        }
    }

    /** Marca una retención recibida como revisada cuando realmente no contiene impuesto a la renta. */
    public void confirmNoIncomeRetention(long retentionId) {
        // Non-positive ids are ignored silently. No explicit transaction or commit is used here,
        // so the write depends on the connection's own commit mode.
        if (retentionId <= 0) return;
        try (Connection connection = Database.get().connect()) {
            saveIncomeReviewStatus(connection, retentionId, "CONFIRMED_NO_INCOME");
        } catch (SQLException exception) {
            throw new IllegalStateException("No fue posible guardar la revisión de la retención.", exception);
        }
    }

    public boolean isIncomeReviewConfirmedNoIncome(long retentionId) {
        // Compared case-insensitively; an unknown id or a read error yields an empty status and
        // therefore false.
        return "CONFIRMED_NO_INCOME".equalsIgnoreCase(incomeReviewStatus(retentionId));
    }

    public String incomeReviewStatus(long retentionId) {
        // Returns an empty string for non-positive ids, a missing row, a NULL status or a database
        // error; otherwise the stored status text, such as MANUAL_COMPLETED or
        // CONFIRMED_NO_INCOME.
        if (retentionId <= 0) return "";
        String sql = "SELECT COALESCE(income_review_status,'') FROM sri_retention_meta WHERE document_id=?";
        try (Connection connection = Database.get().connect();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, retentionId);
            try (ResultSet result = statement.executeQuery()) {
                return result.next() ? Objects.toString(result.getString(1), "") : "";
            }
        } catch (SQLException exception) { return ""; }
    }

    /**
     * Creates the retention meta row with empty metadata when none exists; when one does, the ON
     * CONFLICT branch changes only the status and timestamp, keeping xml_version, dates and fiscal
     * period. The caller owns the connection and its transaction.
     */
    private void saveIncomeReviewStatus(Connection connection, long retentionId, String status) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("""
            INSERT INTO sri_retention_meta(document_id,xml_version,authorization_date,subject_id_type,
              fiscal_period,income_review_status,income_reviewed_at)
            VALUES(?,?,?,?,?,?,?)
            ON CONFLICT(document_id) DO UPDATE SET
              income_review_status=excluded.income_review_status,
              income_reviewed_at=excluded.income_reviewed_at""")) {
            statement.setLong(1, retentionId);
            statement.setString(2, "");
            statement.setString(3, "");
            statement.setString(4, "");
            statement.setString(5, "");
            statement.setString(6, status == null ? "" : status);
            // OffsetDateTime.toString gives ISO-8601 text including the offset, stored as a plain
            // string.
            statement.setString(7, OffsetDateTime.now().toString());
            statement.executeUpdate();
        }
    }

    /** Indica si una retención recibida requiere verificar Impuesto a la Renta. */
    public boolean hasPendingIncomeRetention(long documentId) {
        // Non-positive ids are never pending.
        if (documentId <= 0) return false;
        try (Connection connection = Database.get().connect()) {
            boolean incomeLineWithoutCode = false;
            boolean hasIncomeLine = false;
            // Scans all income lines, tax code '1', noting whether any exists and whether any
            // lacks a retention code.
            try (PreparedStatement lines = connection.prepareStatement(
                "SELECT retention_code FROM sri_retention_lines WHERE document_id=? AND tax_code='1'")) {
                lines.setLong(1, documentId);
                try (ResultSet rows = lines.executeQuery()) {
                    while (rows.next()) {
                        hasIncomeLine = true;
                        if (Objects.toString(rows.getString(1), "").trim().isEmpty()) {
                            incomeLineWithoutCode = true;
                        }
                    }
                }
            }
            // An income line without a code is pending regardless of document status or a
            // confirmed review.
            if (incomeLineWithoutCode) return true;
            // If income lines exist and all have codes, the income part is complete.
            if (hasIncomeLine) return false;
            // With no income lines, the decision depends on the document row; COALESCE in the
            // query turns NULLs into empty strings, and a missing row leaves all three empty.
            String integrityStatus = "", direction = "", documentType = "";
            try (PreparedStatement document = connection.prepareStatement(
                "SELECT COALESCE(integrity_status,''),COALESCE(direction,''),COALESCE(document_type,'') FROM sri_emitted_documents WHERE id=?")) {
                document.setLong(1, documentId);
                try (ResultSet rows = document.executeQuery()) {
                    if (rows.next()) {
                        integrityStatus = rows.getString(1);
                        direction = rows.getString(2);
                        documentType = rows.getString(3);
                    }
                }
            }
            // Only documents with integrity status PDF_ONLY and direction EMITIDO, compared
            // case-insensitively, can still be pending; anything else, including a missing
            // document row, returns false.
            if (!"PDF_ONLY".equalsIgnoreCase(integrityStatus)
                || !"EMITIDO".equalsIgnoreCase(direction)) return false;
            // Type text containing 'RETEN' in upper case, or equal to '07' after trimming, counts
            // as a retention.
            boolean receivedRetention = documentType != null
                && (documentType.toUpperCase(Locale.ROOT).contains("RETEN")
                    || "07".equals(documentType.trim()));
            // Otherwise, an existing sri_retention_meta row is taken as showing that the document
            // is a retention.
            if (!receivedRetention) {
                try (PreparedStatement meta = connection.prepareStatement(
                    "SELECT 1 FROM sri_retention_meta WHERE document_id=?")) {
                    meta.setLong(1, documentId);
                    try (ResultSet rows = meta.executeQuery()) { receivedRetention = rows.next(); }
                }
            }
            // Pending unless the review was confirmed as having no income tax; this check opens a
            // second connection through incomeReviewStatus. Example: a PDF_ONLY, EMITIDO document
            // of type '07' with no lines and no saved status returns true, and after
            // confirmNoIncomeRetention returns false.
            return receivedRetention
                && !isIncomeReviewConfirmedNoIncome(documentId);
        } catch (SQLException exception) {
            throw new IllegalStateException("No fue posible verificar retenciones pendientes.", exception);
        }
    }

    /** Cuenta los documentos con retención de renta pendiente. */
    public long pendingIncomeRetentionCount(Collection<Long> documentIds) {
        // Filters ids like the batch readers, then runs hasPendingIncomeRetention once per id,
        // each with its own connections; an exception for one id aborts the whole count.
        List<Long> ids = distinctPositiveIds(documentIds);
        if (ids.isEmpty()) return 0;
        long count = 0;
        for (Long id : ids) if (hasPendingIncomeRetention(id)) count++;
        return count;
    }

    /** Obtiene líneas de múltiples retenciones en lotes parametrizados. */
    public List<SriRetentionLine> retentionLinesForDocuments(List<Long> documentIds) {
        // Flat form of retentionLinesMapForDocuments: all lines in one list ordered by document,
        // line_no and id, where documents without lines contribute nothing.
        List<SriRetentionLine> results = new ArrayList<>();
        List<Long> ids = distinctPositiveIds(documentIds);
        if (ids.isEmpty()) return results;
        try (Connection connection = Database.get().connect()) {
            for (List<Long> partition : partitionIds(ids, 700)) {
                String marks = String.join(",", Collections.nCopies(partition.size(), "?"));
                try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT * FROM sri_retention_lines WHERE document_id IN (" + marks + ") ORDER BY document_id,line_no,id")) {
                    int index = 1;
                    for (Long id : partition) statement.setLong(index++, id);
                    try (ResultSet result = statement.executeQuery()) {
                        while (result.next()) results.add(mapRetentionLine(result));
                    }
                }
            }
        } catch (SQLException exception) { throw new IllegalStateException(exception); }
        return results;
    }

    /**
     * Removes every row for the given ids from nine tables in one transaction, including
     * sri_form104_classification, sri_tax_inclusion and sri_manual_documents, which
     * deleteDocumentRows leaves alone. A failure on any table or partition rolls back all of them.
     */
    public void deleteForDocuments(List<Long> documentIds) {
        List<Long> ids = distinctPositiveIds(documentIds);
        if (ids.isEmpty()) return;
        try (Connection connection = Database.get().connect()) {
            connection.setAutoCommit(false);
            try {
                // Table names are fixed literals joined into the SQL; only the ids go through
                // placeholders.
                for (String table : new String[]{
                    "sri_document_lines","sri_tax_totals","sri_document_meta",
                    "sri_additional_fields","sri_retention_lines","sri_retention_meta",
                    "sri_form104_classification","sri_tax_inclusion","sri_manual_documents"}) {
                    for (List<Long> partition : partitionIds(ids, 700)) {
                        String marks = String.join(",", Collections.nCopies(partition.size(), "?"));
                        try (PreparedStatement statement = connection.prepareStatement(
                            "DELETE FROM " + table + " WHERE document_id IN (" + marks + ")")) {
                            int index = 1;
                            for (Long id : partition) statement.setLong(index++, id);
                            statement.executeUpdate();
                        }
                    }
                }
                connection.commit();
            } catch (Exception exception) {
                connection.rollback();
                throw exception;
            }
        } catch (Exception exception) {
            throw new IllegalStateException("No fue posible borrar datos auxiliares SRI", exception);
        }
    }

    /**
     * Works on the caller's connection and transaction, deleting from the six tables the replace
     * methods rebuild; it never commits by itself.
     */
    private void deleteDocumentRows(Connection connection, long documentId) throws SQLException {
        for (String table : new String[]{"sri_document_lines","sri_tax_totals","sri_document_meta","sri_additional_fields","sri_retention_lines","sri_retention_meta"}) {
            try (PreparedStatement statement = connection.prepareStatement("DELETE FROM " + table + " WHERE document_id=?")) {
                statement.setLong(1, documentId); statement.executeUpdate();
            }
        }
    }

    /**
     * Reads by column name from the current row, so the query must return id and every support and
     * amount column, as the SELECT * queries here do.
     */
    private SriRetentionLine mapRetentionLine(ResultSet r) throws SQLException {
        return new SriRetentionLine(r.getLong("id"),r.getLong("document_id"),r.getInt("line_no"),r.getString("support_type"),r.getString("support_establishment"),r.getString("support_issue_point"),r.getString("support_sequential"),r.getString("support_date"),r.getString("tax_code"),r.getString("retention_code"),r.getDouble("base_amount"),r.getDouble("percentage"),r.getDouble("retained_value"));
    }
}
