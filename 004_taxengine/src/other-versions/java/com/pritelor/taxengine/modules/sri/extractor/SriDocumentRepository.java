/*
 * Stores tax documents in sri_emitted_documents and reads them back for a chosen company, opening
 * a new connection from Database.get() on every call. The Comprobantes view is served by page,
 * summarize and listFiltered, which all build one shared FROM/WHERE clause in queryParts, so the
 * page rows and the summary figures are filtered the same way; statusSql and taxTypeSql supply SQL
 * fragments reused inside that clause. Rows become SriEmittedDocument values through map, and
 * company-scoped reads then pass them through withContext, which stamps the cleaned company id and
 * recomputes the direction. The write paths insert rows, apply manual edits, merge an XML and a
 * PDF of the same document, attach files, and reconcile stored paths and integrity labels against
 * the files on disk. Creating an instance first rewrites any non-canonical document_type from the
 * access key.
 */
package com.pritelor.taxengine.modules.sri.extractor;

import com.pritelor.taxengine.core.db.Database;
import com.pritelor.taxengine.modules.sri.domain.SriDocumentType;
import com.pritelor.taxengine.modules.sri.domain.SriEmittedDocument;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/**
 * Declares no fields, so instances share nothing; the only work tied to an instance is the
 * normalization the constructor runs.
 */
public final class SriDocumentRepository {

    /**
     * Every new repository runs the document_type normalization once, so queries made through it
     * see canonical types from the first call.
     */
    public SriDocumentRepository() {
        normalizeStoredDocumentTypes();
    }

    /** Normaliza document_type a partir del código de la clave de acceso cuando no es un valor canónico. */
    private void normalizeStoredDocumentTypes() {
        // Rows whose type is already one of these values are left untouched; any other value,
        // including NULL (compared as ''), can be rewritten.
        String canonical = "'FACTURA','NOTA_VENTA','LIQUIDACION_COMPRA','NOTA_CREDITO','NOTA_DEBITO','GUIA_REMISION',"
                + "'COMPROBANTE_RETENCION','BOLETO_ESPECTACULO','TIQUETE_MAQUINA_REGISTRADORA','PASAJE_AVIACION',"
                + "'DOCUMENTO_FINANCIERO','COMPROBANTE_VENTA_EXTERIOR','DOCUMENTO_ADUANERO','OTRO_DOCUMENTO_AUTORIZADO',"
                + "'COMPROBANTE_CUOTAS_APORTES','DESCONOCIDO'";
        // SUBSTR(TRIM(access_key),9,2) takes the 9th and 10th characters of the trimmed key, so a
        // key whose characters 9–10 are '04' becomes NOTA_CREDITO. A code with no WHEN branch,
        // such as '10', falls to ELSE and keeps its current value. Keys shorter than 10 characters
        // after trimming are skipped by the WHERE clause.
        String sql = "UPDATE sri_emitted_documents SET document_type=CASE SUBSTR(TRIM(access_key),9,2) "
                + "WHEN '01' THEN 'FACTURA' WHEN '02' THEN 'NOTA_VENTA' WHEN '03' THEN 'LIQUIDACION_COMPRA' "
                + "WHEN '04' THEN 'NOTA_CREDITO' WHEN '05' THEN 'NOTA_DEBITO' WHEN '06' THEN 'GUIA_REMISION' "
                + "WHEN '07' THEN 'COMPROBANTE_RETENCION' WHEN '08' THEN 'BOLETO_ESPECTACULO' "
                + "WHEN '09' THEN 'TIQUETE_MAQUINA_REGISTRADORA' WHEN '11' THEN 'PASAJE_AVIACION' "
                + "WHEN '12' THEN 'DOCUMENTO_FINANCIERO' WHEN '15' THEN 'COMPROBANTE_VENTA_EXTERIOR' "
                + "WHEN '16' THEN 'DOCUMENTO_ADUANERO' WHEN '18' THEN 'OTRO_DOCUMENTO_AUTORIZADO' "
                + "WHEN '19' THEN 'COMPROBANTE_CUOTAS_APORTES' ELSE document_type END "
                + "WHERE LENGTH(TRIM(COALESCE(access_key,'')))>=10 AND COALESCE(document_type,'') NOT IN ("
                + canonical + ")";
        // Any SQLException is ignored, so a failed normalization leaves the rows as they were and
        // the constructor still returns normally.
        try (Connection c = Database.get().connect(); Statement st = c.createStatement()) { st.executeUpdate(sql); } catch (SQLException ignored) {}
    }

    /** Página de Comprobantes; el resumen usa el mismo predicado SQL. */
    public List<SriEmittedDocument> page(DocumentQuery q, int offset, int limit) {
        // A null query or a blank company id gives an empty list instead of every stored document.
        if (q == null || q.companyId() == null || q.companyId().isBlank()) return List.of();
        // Passing true adds the retention exclusion, so this page never lists
        // COMPROBANTE_RETENCION rows; summarize passes false and reports retentions in its own
        // column.
        QueryParts parts = queryParts(q, true);
        // Ordering by issue_date text and then by id gives a fixed newest-first order, so
        // LIMIT/OFFSET pages do not overlap; NULL dates become '' and come last.
        String sql = "SELECT d.* " + parts.fromWhere()
                + " ORDER BY COALESCE(d.issue_date,'') DESC,d.id DESC LIMIT ? OFFSET ?";
        ArrayList<SriEmittedDocument> out = new ArrayList<>();
        try (Connection c = Database.get().connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            // bindObjects returns the next free index. With two equivalent ids the six company
            // parameters take indexes 1–6, so the limit is bound at 7 and the offset at 8.
            int i = bindObjects(ps, parts.params(), 1);
            // A limit below 1 is raised to 1 and a negative offset to 0, so page(q,-5,0) reads
            // only the first row.
            ps.setInt(i++, Math.max(1, limit));
            ps.setInt(i, Math.max(0, offset));
            // Each row goes through withContext, so the returned companyRuc is the cleaned query
            // id and the direction is recomputed from the issuer and recipient, not read from the
            // stored column.
            try (ResultSet rs = ps.executeQuery()) { while (rs.next()) out.add(withContext(map(rs), q.companyId())); }
        } catch (SQLException e) { throw new IllegalStateException("No fue posible cargar la página documental", e); }
        return out;
    }

    /** Resumen SQL del mismo predicado usado por la tabla de Comprobantes. */
    public QuerySummary summarize(DocumentQuery q) {
        // A null query or a blank company yields the all-zero summary without touching the
        // database.
        if (q == null || q.companyId() == null || q.companyId().isBlank()) return QuerySummary.EMPTY;
        // false keeps retentions in the row set so they can be counted; the page_documents column
        // then counts only the rows page() can list.
        QueryParts parts = queryParts(q, false);
        String tax = taxTypeSql("d.document_type");
        // All columns aggregate over the same filtered rows. tax_included and tax_excluded split
        // tax-type documents by sri_tax_inclusion, and a missing inclusion row counts as included
        // through COALESCE(...,1). The three amount sums add only tax-type documents, so a
        // retention or a GUIA_REMISION adds nothing to total_amount. physical uses the same
        // markers as isManualSource.
        String sql = "SELECT COUNT(*) total,"
                + "SUM(CASE WHEN d.document_type<>'COMPROBANTE_RETENCION' THEN 1 ELSE 0 END) page_documents,"
                + "SUM(CASE WHEN UPPER(COALESCE(d.direction,''))='EMITIDO' THEN 1 ELSE 0 END) emitted,"
                + "SUM(CASE WHEN UPPER(COALESCE(d.direction,''))='RECIBIDO' THEN 1 ELSE 0 END) received,"
                + "SUM(CASE WHEN UPPER(COALESCE(d.source_format,'')) LIKE '%FISICO%' OR UPPER(COALESCE(d.source_format,'')) LIKE '%FÍSICO%' OR UPPER(COALESCE(d.integrity_status,''))='FISICO_MANUAL' THEN 1 ELSE 0 END) physical,"
                + "SUM(CASE WHEN d.document_type='COMPROBANTE_RETENCION' THEN 1 ELSE 0 END) retentions,"
                + "SUM(CASE WHEN " + tax + " AND COALESCE(ti.include_104_ats,1)<>0 THEN 1 ELSE 0 END) tax_included,"
                + "SUM(CASE WHEN " + tax + " AND COALESCE(ti.include_104_ats,1)=0 THEN 1 ELSE 0 END) tax_excluded,"
                + "SUM(CASE WHEN UPPER(COALESCE(d.integrity_status,''))='XML_ONLY' THEN 1 ELSE 0 END) xml_only,"
                + "SUM(CASE WHEN UPPER(COALESCE(d.integrity_status,''))='XML_PDF_GENERATED' THEN 1 ELSE 0 END) pdf_generated,"
                + "SUM(CASE WHEN " + tax + " THEN COALESCE(d.subtotal,0) ELSE 0 END) subtotal,"
                + "SUM(CASE WHEN " + tax + " THEN COALESCE(d.vat,0) ELSE 0 END) vat,"
                + "SUM(CASE WHEN " + tax + " THEN COALESCE(d.total,0) ELSE 0 END) total_amount "
                + parts.fromWhere();
        try (Connection c = Database.get().connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            bindObjects(ps, parts.params(), 1);
            try (ResultSet rs = ps.executeQuery()) {
                // An aggregate with no GROUP BY returns one row even when nothing matches; the
                // SUMs are then NULL, and getLong and getDouble read that as 0.
                if (!rs.next()) return QuerySummary.EMPTY;
                return new QuerySummary(rs.getLong("total"), rs.getLong("page_documents"), rs.getLong("emitted"),
                        rs.getLong("received"), rs.getLong("physical"), rs.getLong("retentions"),
                        rs.getLong("tax_included"), rs.getLong("tax_excluded"), rs.getLong("xml_only"),
                        rs.getLong("pdf_generated"), rs.getDouble("subtotal"), rs.getDouble("vat"),
                        rs.getDouble("total_amount"));
            }
        } catch (SQLException e) { throw new IllegalStateException("No fue posible calcular el resumen documental", e); }
    }

    /** Toda la vista filtrada, sin paginar. */
    public List<SriEmittedDocument> listFiltered(DocumentQuery q) {
        // A null query or a blank company id gives an empty list.
        if (q == null || q.companyId() == null || q.companyId().isBlank()) return List.of();
        // Uses the same predicate as summarize rather than page, so retentions are included and
        // every match is returned in one list.
        QueryParts parts = queryParts(q, false);
        String sql = "SELECT d.* " + parts.fromWhere() + " ORDER BY COALESCE(d.issue_date,'') DESC,d.id DESC";
        ArrayList<SriEmittedDocument> out = new ArrayList<>();
        try (Connection c = Database.get().connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            bindObjects(ps, parts.params(), 1);
            try (ResultSet rs = ps.executeQuery()) { while (rs.next()) out.add(withContext(map(rs), q.companyId())); }
        } catch (SQLException e) { throw new IllegalStateException("No fue posible cargar los documentos filtrados", e); }
        return out;
    }

    /**
     * Builds the FROM/WHERE text and its parameters in placeholder order; every placeholder added
     * here has a matching params.add in the same branch, and callers depend on that alignment.
     */
    private QueryParts queryParts(DocumentQuery q, boolean excludeRetention) {
        // The match set is the list returned by EcuadorIdMatcher.equivalents; if that list is
        // empty, the cleaned raw id is used alone.
        List<String> ids = new ArrayList<>(EcuadorIdMatcher.equivalents(q.companyId()));
        if (ids.isEmpty()) ids.add(clean(q.companyId()));
        // One placeholder per id, for example "?,?" for two ids.
        String marks = String.join(",", Collections.nCopies(ids.size(), "?"));
        // The meta join feeds only the search text, and the inclusion join feeds the taxUse
        // filter, the search label and the summary columns.
        StringBuilder where = new StringBuilder(
                " FROM sri_emitted_documents d"
                        + " LEFT JOIN sri_document_meta m ON m.document_id=d.id"
                        + " LEFT JOIN sri_tax_inclusion ti ON ti.document_id=d.id WHERE ");
        // A row belongs to the company when company_ruc is one of the ids, or when company_ruc is
        // NULL or blank and the issuer or recipient is one of them; listForCompanyPeriod applies
        // the same rule with two separate queries.
        ArrayList<Object> params = new ArrayList<>();
        where.append("(d.company_ruc IN (").append(marks)
                .append(") OR ((d.company_ruc IS NULL OR TRIM(d.company_ruc)='') AND (d.issuer_ruc IN (")
                .append(marks).append(") OR d.recipient_id IN (").append(marks).append("))))");
        // The id list appears three times in the SQL (company_ruc, issuer_ruc, recipient_id), so
        // it is added three times in that order; two ids give six parameters.
        params.addAll(ids); params.addAll(ids); params.addAll(ids);
        // Dates are compared as ISO text from LocalDate.toString, and both bounds are inclusive.
        if (q.periodFrom() != null) { where.append(" AND d.issue_date>=?"); params.add(q.periodFrom().toString()); }
        if (q.periodTo() != null) { where.append(" AND d.issue_date<=?"); params.add(q.periodTo().toString()); }
        // Rango de fechas explícito, que se suma al período.
        if (q.dateFrom() != null) { where.append(" AND d.issue_date>=?"); params.add(q.dateFrom().toString()); }
        // When both the period and the explicit range are set, all four bounds apply, so the
        // result is their intersection; a period running from day 1 to day 31 with dateFrom on day
        // 15 keeps days 15 to 31.
        if (q.dateTo() != null) { where.append(" AND d.issue_date<=?"); params.add(q.dateTo().toString()); }
        // The literal is written into the SQL, so it needs no parameter.
        if (excludeRetention) where.append(" AND d.document_type<>'COMPROBANTE_RETENCION'");

        String direction = n(q.direction()).trim();
        if (!direction.isBlank() && !"TODOS".equalsIgnoreCase(direction)) {
            where.append(" AND UPPER(COALESCE(d.direction,''))=?"); params.add(direction.toUpperCase(Locale.ROOT));
        }
        String integrity = n(q.integrity()).trim();
        if (!integrity.isBlank() && !"TODOS".equalsIgnoreCase(integrity)) {
            where.append(" AND UPPER(COALESCE(d.integrity_status,''))=?"); params.add(integrity.toUpperCase(Locale.ROOT));
        }
        String type = n(q.documentType()).trim();
        // The document type is compared exactly, with no case folding, so the value must be the
        // stored key such as 'FACTURA'.
        if (!type.isBlank() && !"TODOS".equalsIgnoreCase(type)) {
            where.append(" AND d.document_type=?"); params.add(type);
        }
        String status = n(q.declarationStatus()).trim();
        // Compares with the computed declaration status, not with a column, so 'NO APLICA' selects
        // every non-tax document type.
        if (!status.isBlank() && !"TODOS".equalsIgnoreCase(status)) {
            where.append(" AND ").append(statusSql()).append("=?"); params.add(status);
        }
        String taxUse = n(q.taxUse()).trim();
        // Only INCLUDED or EXCLUDED, in any case, adds a clause; any other value leaves taxUse
        // unfiltered.
        if ("INCLUDED".equalsIgnoreCase(taxUse)) where.append(" AND COALESCE(ti.include_104_ats,1)<>0");
        else if ("EXCLUDED".equalsIgnoreCase(taxUse)) where.append(" AND COALESCE(ti.include_104_ats,1)=0");
        // Non-digits are removed, so 'c-12' becomes '12'; a value with no digits adds no filter.
        String cas = n(q.casillero()).replaceAll("\\D", "");
        if (!cas.isBlank()) {
            where.append(" AND EXISTS(SELECT 1 FROM sri_form104_classification fc WHERE fc.document_id=d.id AND fc.casillero=?)");
            params.add(cas);
        }
        // The term is lower-cased and the searched text is wrapped in LOWER, so matching ignores
        // case; a % or _ in the term acts as a LIKE wildcard.
        String search = n(q.search()).trim().toLowerCase(Locale.ROOT);
        if (!search.isBlank()) {
            // Joins the document columns, the meta columns, the computed status and an inclusion
            // label into one text, so a single LIKE searches all of them; NULL columns become ''
            // to keep the concatenation non-NULL.
            String bag = "LOWER(COALESCE(d.company_ruc,'')||' '||COALESCE(d.direction,'')||' '||COALESCE(d.integrity_status,'')||' '||"
                    + "COALESCE(d.issuer_ruc,'')||' '||COALESCE(d.issuer_name,'')||' '||COALESCE(d.recipient_id,'')||' '||"
                    + "COALESCE(d.recipient_name,'')||' '||COALESCE(d.access_key,'')||' '||COALESCE(d.authorization_number,'')||' '||"
                    + "COALESCE(d.original_file,'')||' '||COALESCE(d.document_type,'')||' '||"
                    + "COALESCE(m.xml_version,'')||' '||COALESCE(m.commercial_name,'')||' '||COALESCE(m.recipient_address,'')||' '||"
                    + "COALESCE(m.rimpe_regime,'')||' '||COALESCE(m.retention_agent,'')||' '||COALESCE(m.environment,'')||' '||"
                    + "COALESCE(m.emission_type,'')||' '||COALESCE(m.related_document,'')||' '||COALESCE(m.reason,'')||' '||"
                    + statusSql()+"||' '||CASE WHEN COALESCE(ti.include_104_ats,1)<>0 THEN 'considerado 104 ats' ELSE 'omitido 104 ats' END)";
            where.append(" AND ").append(bag).append(" LIKE ?"); params.add("%"+search+"%");
        }
        // A row counts as an issue when its declaration status is PENDIENTE or its integrity is
        // outside the three complete states; a NULL integrity becomes '' and so counts as an
        // issue.
        if (q.onlyIssues()) {
            where.append(" AND (").append(statusSql()).append("='PENDIENTE' OR UPPER(COALESCE(d.integrity_status,''))"
                    + " NOT IN ('XML_PDF_OK','XML_PDF_GENERATED','FISICO_MANUAL'))");
        }
        // The parameter list is copied into an unmodifiable list.
        return new QueryParts(where.toString(), List.copyOf(params));
    }

    /**
     * For tax-type documents the status is the one on the classification row with the latest
     * updated_at, and SUGERIDO when none exists; any other type reads 'NO APLICA'.
     */
    private static String statusSql() {
        return "CASE WHEN " + taxTypeSql("d.document_type") + " THEN COALESCE((SELECT c.status FROM sri_form104_classification c "
                + "WHERE c.document_id=d.id ORDER BY c.updated_at DESC LIMIT 1),'SUGERIDO') ELSE 'NO APLICA' END";
    }

    /**
     * Lists the canonical types except GUIA_REMISION, COMPROBANTE_RETENCION and DESCONOCIDO; these
     * types decide which rows add to the amounts and get a declaration status.
     */
    private static String taxTypeSql(String column) {
        return column+" IN ('FACTURA','NOTA_VENTA','LIQUIDACION_COMPRA','NOTA_CREDITO','NOTA_DEBITO',"
                + "'BOLETO_ESPECTACULO','TIQUETE_MAQUINA_REGISTRADORA','PASAJE_AVIACION','DOCUMENTO_FINANCIERO',"
                + "'COMPROBANTE_VENTA_EXTERIOR','DOCUMENTO_ADUANERO','OTRO_DOCUMENTO_AUTORIZADO','COMPROBANTE_CUOTAS_APORTES')";
    }

    /**
     * Binds each value by its Java type, starting at start, and returns the next unused index so
     * callers can append more parameters after it.
     */
    private static int bindObjects(PreparedStatement ps, List<Object> params, int start) throws SQLException {
        int i = start;
        for (Object v : params) {
            if (v instanceof Integer x) ps.setInt(i++, x);
            else if (v instanceof Long x) ps.setLong(i++, x);
            else if (v instanceof Double x) ps.setDouble(i++, x);
            else ps.setString(i++, v == null ? null : String.valueOf(v));
        }
        return i;
    }

    /**
     * A null or blank hash returns false; otherwise it is true when any of the three hash columns
     * holds the value.
     */
    public boolean existsSha(String sha) {
        if (sha == null || sha.isBlank()) return false;
        String sql = "SELECT 1 FROM sri_emitted_documents WHERE sha256=? OR xml_sha256=? OR pdf_sha256=? LIMIT 1";
        try (Connection c = Database.get().connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, sha); ps.setString(2, sha); ps.setString(3, sha);
            try (ResultSet rs = ps.executeQuery()) { return rs.next(); }
        } catch (SQLException e) { throw new IllegalStateException(e); }
    }

    /**
     * The key is trimmed before matching, and when several rows share it the lowest id wins. No
     * withContext is applied, so company_ruc and direction are the stored values.
     */
    public Optional<SriEmittedDocument> findByAccessKey(String key) {
        if (key == null || key.isBlank()) return Optional.empty();
        try (Connection c = Database.get().connect();
             PreparedStatement ps = c.prepareStatement(
                     "SELECT * FROM sri_emitted_documents WHERE access_key=? ORDER BY id LIMIT 1")) {
            ps.setString(1, key.trim());
            try (ResultSet rs = ps.executeQuery()) { return rs.next() ? Optional.of(map(rs)) : Optional.empty(); }
        } catch (SQLException e) { throw new IllegalStateException(e); }
    }

    /**
     * Looks in the same three hash columns as existsSha and returns the lowest id when several
     * rows match.
     */
    public Optional<SriEmittedDocument> findBySha(String sha) {
        if (sha == null || sha.isBlank()) return Optional.empty();
        String sql = "SELECT * FROM sri_emitted_documents WHERE sha256=? OR xml_sha256=? OR pdf_sha256=? ORDER BY id LIMIT 1";
        try (Connection c = Database.get().connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, sha); ps.setString(2, sha); ps.setString(3, sha);
            try (ResultSet rs = ps.executeQuery()) { return rs.next() ? Optional.of(map(rs)) : Optional.empty(); }
        } catch (SQLException e) { throw new IllegalStateException(e); }
    }

    /**
     * Returns the raw stored row with no company context applied.
     */
    public Optional<SriEmittedDocument> findById(long id) {
        try (Connection c = Database.get().connect();
             PreparedStatement ps = c.prepareStatement("SELECT * FROM sri_emitted_documents WHERE id=?")) {
            ps.setLong(1, id); try (ResultSet rs = ps.executeQuery()) { return rs.next() ? Optional.of(map(rs)) : Optional.empty(); }
        } catch (SQLException e) { throw new IllegalStateException(e); }
    }

    /**
     * Inserts all 31 columns in the order bind expects and returns the document carrying its
     * generated id.
     */
    public SriEmittedDocument save(SriEmittedDocument d) {
        String sql =
                "INSERT INTO sri_emitted_documents(\n"
                        + "  issuer_ruc,issuer_name,document_type,access_key,authorization_number,authorization_status,\n"
                        + "  establishment,issue_point,sequential,issue_date,recipient_id,recipient_name,subtotal,discount,vat,total,currency,\n"
                        + "  original_file,source_path,related_pdf,imported_at,sha256,validation_message,source_format,xml_path,pdf_path,\n"
                        + "  integrity_status,company_ruc,direction,xml_sha256,pdf_sha256)\n"
                        + "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)\n";
        try (Connection c = Database.get().connect();
             PreparedStatement ps = c.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS)) {
            // A document with XML puts its sha256 into xml_sha256; one with only a PDF puts it
            // into pdf_sha256; with neither, both stay NULL. sha256 itself is still written from
            // the document inside bind.
            bind(ps, d, d.hasXml() ? d.sha256() : null, d.hasPdf() && !d.hasXml() ? d.sha256() : null);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                // When the driver returns no generated key, the returned copy has a null id.
                Long id = keys.next() ? keys.getLong(1) : null;
                return withId(d, id);
            }
        } catch (SQLException e) { throw new IllegalStateException("No fue posible guardar el comprobante SRI", e); }
    }

    /**
     * Overwrites every editable column with the given values but leaves imported_at and sha256 as
     * stored, then reloads the row. If the id no longer exists, orElseThrow raises
     * NoSuchElementException, which the SQLException handler does not catch.
     */
    public SriEmittedDocument updateManual(long id, SriEmittedDocument d) {
        String sql =
                "UPDATE sri_emitted_documents SET issuer_ruc=?,issuer_name=?,document_type=?,access_key=?,authorization_number=?,authorization_status=?,\n"
                        + "establishment=?,issue_point=?,sequential=?,issue_date=?,recipient_id=?,recipient_name=?,subtotal=?,discount=?,vat=?,total=?,currency=?,\n"
                        + "original_file=?,source_path=?,related_pdf=?,validation_message=?,source_format=?,xml_path=?,pdf_path=?,integrity_status=?,company_ruc=?,direction=?,xml_sha256=?,pdf_sha256=? WHERE id=?\n";
        try (Connection c = Database.get().connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            int i = 1;
            ps.setString(i++, d.issuerRuc()); ps.setString(i++, d.issuerName()); ps.setString(i++, d.documentType().storageKey());
            ps.setString(i++, d.accessKey()); ps.setString(i++, d.authorizationNumber()); ps.setString(i++, d.authorizationStatus());
            ps.setString(i++, d.establishment()); ps.setString(i++, d.issuePoint()); ps.setString(i++, d.sequential());
            ps.setString(i++, str(d.issueDate())); ps.setString(i++, d.recipientId()); ps.setString(i++, d.recipientName());
            // Null amounts are stored as 0.0.
            ps.setDouble(i++, nz(d.subtotal())); ps.setDouble(i++, nz(d.discount())); ps.setDouble(i++, nz(d.vat())); ps.setDouble(i++, nz(d.total()));
            // A null source path is stored as an empty string, not NULL.
            ps.setString(i++, d.currency()); ps.setString(i++, d.originalFile()); ps.setString(i++, d.sourcePath()==null?"":d.sourcePath().toString());
            ps.setString(i++, d.relatedPdf()); ps.setString(i++, d.validationMessage()); ps.setString(i++, d.sourceFormat());
            ps.setString(i++, d.xmlPath()); ps.setString(i++, d.pdfPath()); ps.setString(i++, d.integrityStatus()); ps.setString(i++, d.companyRuc());
            // Both file hashes are set to NULL, so existsSha and findBySha stop matching this row
            // on its earlier file hashes.
            ps.setString(i++, d.direction()); ps.setString(i++, null); ps.setString(i++, null); ps.setLong(i, id);
            ps.executeUpdate(); return findById(id).orElseThrow();
        } catch (SQLException e) { throw new IllegalStateException("No fue posible actualizar el documento físico", e); }
    }

    /**
     * True when a row exists in sri_manual_documents for the id; any SQL error also returns false.
     */
    public boolean isManual(long id) {
        try (Connection c = Database.get().connect(); PreparedStatement ps = c.prepareStatement(
                "SELECT 1 FROM sri_manual_documents WHERE document_id=? LIMIT 1")) { ps.setLong(1, id); try (ResultSet rs = ps.executeQuery()) { return rs.next(); } } catch (SQLException e) { return false; }
    }

    /**
     * Combines an incoming XML or PDF with the stored document of the same id. The XML side
     * supplies the legal fields, while file paths and hashes are taken from whichever side holds
     * each kind of file.
     */
    public SriEmittedDocument merge(long id, SriEmittedDocument incoming, String incomingSha) {
        SriEmittedDocument current = findById(id).orElseThrow(() -> new IllegalStateException("Comprobante no encontrado."));
        // Only a sourceFormat equal to XML, ignoring case, counts as XML, so an incoming 'XML+PDF'
        // is handled as the PDF side.
        boolean incomingXml = "XML".equalsIgnoreCase(incoming.sourceFormat());
        String xmlPath = incomingXml ? incoming.xmlPath() : current.xmlPath();
        // In both branches the PDF path is the incoming one when it is non-blank and the stored
        // one otherwise.
        String pdfPath = incomingXml ? coalesce(incoming.pdfPath(), current.pdfPath()) : coalesce(incoming.pdfPath(), current.pdfPath());
        // The side that brings the file gets incomingSha; the other hash is re-read from the
        // stored row, and readSha returns null on a SQL error.
        String xmlSha = incomingXml ? incomingSha : readSha(id,"xml_sha256");
        String pdfSha = incomingXml ? readSha(id,"pdf_sha256") : incomingSha;
        // Field values come from the incoming XML when it is XML, and otherwise from the stored
        // row.
        SriEmittedDocument best = incomingXml ? incoming : current;
        // Both paths non-blank gives XML_PDF_OK with format XML+PDF, and only the XML gives
        // XML_ONLY with XML; every other case, even with both paths blank, gives PDF_ONLY with
        // PDF.
        String integrity = xmlPath!=null && !xmlPath.isBlank() && pdfPath!=null && !pdfPath.isBlank() ? "XML_PDF_OK"
                : xmlPath!=null && !xmlPath.isBlank() ? "XML_ONLY" : "PDF_ONLY";
        String sourceFormat = xmlPath!=null && !xmlPath.isBlank() && pdfPath!=null && !pdfPath.isBlank() ? "XML+PDF"
                : xmlPath!=null && !xmlPath.isBlank() ? "XML" : "PDF";
        String sql =
                "UPDATE sri_emitted_documents SET issuer_ruc=?,issuer_name=?,document_type=?,access_key=?,authorization_number=?,authorization_status=?,\n"
                        + "establishment=?,issue_point=?,sequential=?,issue_date=?,recipient_id=?,recipient_name=?,subtotal=?,discount=?,vat=?,total=?,currency=?,\n"
                        + "original_file=?,source_path=?,related_pdf=?,validation_message=?,source_format=?,xml_path=?,pdf_path=?,integrity_status=?,company_ruc=?,direction=?,xml_sha256=?,pdf_sha256=? WHERE id=?\n";
        try (Connection c = Database.get().connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            int i=1; ps.setString(i++,best.issuerRuc()); ps.setString(i++,best.issuerName()); ps.setString(i++,best.documentType().storageKey()); ps.setString(i++,best.accessKey());
            ps.setString(i++,best.authorizationNumber()); ps.setString(i++,best.authorizationStatus()); ps.setString(i++,best.establishment()); ps.setString(i++,best.issuePoint());
            ps.setString(i++,best.sequential()); ps.setString(i++,str(best.issueDate())); ps.setString(i++,best.recipientId()); ps.setString(i++,best.recipientName());
            ps.setDouble(i++,nz(best.subtotal())); ps.setDouble(i++,nz(best.discount())); ps.setDouble(i++,nz(best.vat())); ps.setDouble(i++,nz(best.total()));
            // related_pdf gets the same merged PDF path as pdf_path.
            ps.setString(i++,best.currency()); ps.setString(i++,best.originalFile()); ps.setString(i++,best.sourcePath()==null?null:best.sourcePath().toString()); ps.setString(i++,pdfPath);
            ps.setString(i++,"XML y PDF relacionados por clave de acceso"); ps.setString(i++,sourceFormat); ps.setString(i++,xmlPath); ps.setString(i++,pdfPath);
            // Company and direction keep the stored values when the chosen side has them blank.
            ps.setString(i++,integrity); ps.setString(i++,coalesce(best.companyRuc(),current.companyRuc())); ps.setString(i++,coalesce(best.direction(),current.direction())); ps.setString(i++,xmlSha); ps.setString(i++,pdfSha); ps.setLong(i,id);
            // If the row disappears before the reload, the merged in-memory document is returned.
            ps.executeUpdate(); return findById(id).orElse(best);
        } catch (SQLException e) { throw new IllegalStateException("No fue posible relacionar XML/PDF", e); }
    }

    /**
     * Returns every stored row, unfiltered and without company context, newest first.
     */
    public List<SriEmittedDocument> listAll() {
        List<SriEmittedDocument> out = new ArrayList<>();
        try (Connection c = Database.get().connect();
             PreparedStatement ps = c.prepareStatement(
                     "SELECT * FROM sri_emitted_documents ORDER BY COALESCE(issue_date,'') DESC,id DESC");
             ResultSet rs = ps.executeQuery()) { while (rs.next()) out.add(map(rs)); }
        catch (SQLException e) { throw new IllegalStateException(e); }
        return out;
    }

    /**
     * Same as listForCompanyPeriod with no date bounds.
     */
    public List<SriEmittedDocument> listForCompany(String companyId) { return listForCompanyPeriod(companyId,null,null); }

    /**
     * Returns the company's documents: rows tagged with one of its ids first, then untagged rows
     * whose issuer or recipient matches. A null or blank company gives an empty list.
     */
    public List<SriEmittedDocument> listForCompanyPeriod(String companyId,LocalDate from,LocalDate to) {
        if (companyId == null || companyId.isBlank()) return List.of();
        List<String> ids = new ArrayList<>(EcuadorIdMatcher.equivalents(companyId));
        if (ids.isEmpty()) ids.add(clean(companyId));
        String marks = String.join(",", ids.stream().map(x -> "?").toList());
        // Keyed by id so a row found by both queries appears once.
        LinkedHashMap<Long,SriEmittedDocument> rows = new LinkedHashMap<>();
        try (Connection c = Database.get().connect()) {
            StringBuilder current = new StringBuilder("SELECT * FROM sri_emitted_documents WHERE company_ruc IN (")
                    .append(marks).append(")");
            if (from != null) current.append(" AND issue_date>=?");
            if (to != null) current.append(" AND issue_date<=?");
            current.append(" ORDER BY COALESCE(issue_date,'') DESC,id DESC");
            try (PreparedStatement ps = c.prepareStatement(current.toString())) {
                int i=1; for(String id:ids) ps.setString(i++,id);
                if (from!=null) ps.setString(i++,from.toString());
                if (to!=null) ps.setString(i,to.toString());
                // Rows tagged with the company are stored first and take precedence.
                try (ResultSet rs=ps.executeQuery()) { while(rs.next()){ SriEmittedDocument d=withContext(map(rs),companyId); rows.put(d.id(),d);} }
            }
            // Reaches untagged rows only; rows tagged to another company are never returned.
            StringBuilder legacy = new StringBuilder("SELECT * FROM sri_emitted_documents WHERE "
                    + "(company_ruc IS NULL OR TRIM(company_ruc)='') AND (issuer_ruc IN (")
                    .append(marks).append(") OR recipient_id IN (").append(marks).append("))");
            if (from!=null) legacy.append(" AND issue_date>=?");
            if (to!=null) legacy.append(" AND issue_date<=?");
            try (PreparedStatement ps=c.prepareStatement(legacy.toString())) {
                // The id list is bound twice, once for issuer_ruc and once for recipient_id, and
                // the date bounds follow.
                int i=1; for(int g=0;g<2;g++) for(String id:ids) ps.setString(i++,id);
                if(from!=null) ps.setString(i++,from.toString()); if(to!=null) ps.setString(i,to.toString());
                // putIfAbsent keeps the copy from the first query when an id repeats.
                try (ResultSet rs=ps.executeQuery()) { while(rs.next()){ SriEmittedDocument d=withContext(map(rs),companyId); rows.putIfAbsent(d.id(),d);} }
            }
        } catch(SQLException e) { throw new IllegalStateException("No fue posible cargar el período documental", e); }
        ArrayList<SriEmittedDocument> out=new ArrayList<>(rows.values());
        // Re-sorts the merged rows newest first, because the second query has no ORDER BY; a null
        // date maps to LocalDate.MIN and goes last, and equal dates are ordered by id descending.
        out.sort(Comparator.comparing((SriEmittedDocument d) -> d.issueDate()==null ? LocalDate.MIN : d.issueDate()).reversed()
                .thenComparing(d -> d.id()==null?0L:d.id(), Comparator.reverseOrder()));
        return out;
    }

    /**
     * Returns the month of the latest issue date, looking at tagged rows first; SQL errors give an
     * empty result.
     */
    public Optional<YearMonth> latestPeriodForCompany(String companyId) {
        if (companyId == null || companyId.isBlank()) return Optional.empty();
        List<String> ids=new ArrayList<>(EcuadorIdMatcher.equivalents(companyId));
        if(ids.isEmpty()) ids.add(clean(companyId));
        String marks=String.join(",", ids.stream().map(x->"?").toList());
        String best=null;
        try (Connection c=Database.get().connect()) {
            // MAX over ISO date text gives the latest date, because yyyy-MM-dd sorts in date
            // order.
            try (PreparedStatement ps=c.prepareStatement("SELECT MAX(issue_date) FROM sri_emitted_documents WHERE company_ruc IN ("+marks+")")) {
                int i=1; for(String id:ids) ps.setString(i++,id); try(ResultSet rs=ps.executeQuery()){ if(rs.next()) best=rs.getString(1);} }
            // The untagged rows are consulted only when no tagged row has a date.
            if(best==null || best.isBlank()) {
                try (PreparedStatement ps=c.prepareStatement("SELECT MAX(issue_date) FROM sri_emitted_documents WHERE (company_ruc IS NULL OR TRIM(company_ruc)='') AND (issuer_ruc IN ("+marks+") OR recipient_id IN ("+marks+"))")) {
                    int i=1; for(int g=0;g<2;g++) for(String id:ids) ps.setString(i++,id); try(ResultSet rs=ps.executeQuery()){ if(rs.next()) best=rs.getString(1);} }
            }
        } catch(SQLException e){ return Optional.empty(); }
        // A stored date that is not in ISO form would make LocalDate.parse throw.
        return best==null||best.isBlank()?Optional.empty():Optional.of(YearMonth.from(LocalDate.parse(best)));
    }

    /** Reetiqueta documentos por RUC; los datos legales y la fecha nunca se alteran. */
    public void reclassifyForCompany(String companyId) {
        if (companyId == null || companyId.isBlank()) return;
        // Stored as the cleaned id, for example '12-34.5' becomes '12345'.
        String company = clean(companyId);
        // listForCompany has already applied withContext, so each d.direction() is the recomputed
        // label; the batch writes it along with the company id, which also tags the untagged rows
        // matched by issuer or recipient.
        List<SriEmittedDocument> matches = listForCompany(companyId);
        try (Connection c=Database.get().connect(); PreparedStatement ps=c.prepareStatement("UPDATE sri_emitted_documents SET company_ruc=?,direction=? WHERE id=?")) {
            // Rows without an id are skipped; with no matches the batch is empty and executeBatch
            // changes nothing.
            for(SriEmittedDocument d:matches) { if(d.id()==null)continue; ps.setString(1,company); ps.setString(2,d.direction()); ps.setLong(3,d.id()); ps.addBatch(); }
            ps.executeBatch();
        } catch(SQLException e){ throw new IllegalStateException("No fue posible reclasificar documentos de la empresa", e); }
    }

    /**
     * Marks the row as having a PDF built from its XML. A null path does nothing, and the hash
     * columns are left unchanged.
     */
    public void attachGeneratedPdf(long id, Path pdf) {
        if (pdf == null) return;
        try (Connection c=Database.get().connect(); PreparedStatement ps=c.prepareStatement("UPDATE sri_emitted_documents SET pdf_path=?,related_pdf=?,source_format='XML+PDF GENERADO',integrity_status='XML_PDF_GENERATED',validation_message='PDF reconstruido por PRITELOR desde el XML' WHERE id=?")) {
            // Both pdf_path and related_pdf get the same absolute, normalized path.
            ps.setString(1,pdf.toAbsolutePath().normalize().toString()); ps.setString(2,pdf.toAbsolutePath().normalize().toString()); ps.setLong(3,id); ps.executeUpdate();
        } catch(SQLException e){ throw new IllegalStateException("No fue posible registrar el PDF generado", e); }
    }

    /** Registra la copia XML ya almacenada en el mismo documento. */
    public void attachImportedXml(long id, Path xml, String sha) {
        // A null path does nothing; an unknown id throws before any update.
        if (xml == null) return;
        SriEmittedDocument current = findById(id).orElseThrow(() -> new IllegalStateException("Comprobante no encontrado."));
        String xp = xml.toAbsolutePath().normalize().toString();
        // The stored PDF is kept only when it is a regular .pdf file that exists now.
        String pp = validExisting(current.pdfPath(), ".pdf") ? Path.of(current.pdfPath()).toAbsolutePath().normalize().toString() : null;
        // No PDF gives XML_ONLY; a PDF under the generated-pdf directory gives XML_PDF_GENERATED;
        // any other PDF gives XML_PDF_OK.
        String integrity = pp == null ? "XML_ONLY" : isGeneratedPath(pp) ? "XML_PDF_GENERATED" : "XML_PDF_OK";
        String source = pp == null ? "XML" : isGeneratedPath(pp) ? "XML+PDF GENERADO" : "XML+PDF";
        try (Connection c=Database.get().connect(); PreparedStatement ps=c.prepareStatement("UPDATE sri_emitted_documents SET xml_path=?,source_path=?,xml_sha256=?,source_format=?,integrity_status=? WHERE id=?")) {
            // source_path is pointed at the new XML copy as well.
            ps.setString(1,xp); ps.setString(2,xp); ps.setString(3,sha); ps.setString(4,source); ps.setString(5,integrity); ps.setLong(6,id); ps.executeUpdate();
        } catch(SQLException e){ throw new IllegalStateException("No fue posible actualizar la copia XML administrada", e); }
    }

    /** Registra un PDF importado en el mismo documento. */
    public void attachImportedPdf(long id, Path pdf, String sha) {
        // A null path does nothing; an unknown id throws before any update.
        if (pdf == null) return;
        SriEmittedDocument current = findById(id).orElseThrow(() -> new IllegalStateException("Comprobante no encontrado."));
        String pp = pdf.toAbsolutePath().normalize().toString();
        // The stored XML is kept only when it is a regular .xml file that exists now.
        String xp = validExisting(current.xmlPath(), ".xml") ? Path.of(current.xmlPath()).toAbsolutePath().normalize().toString() : null;
        String integrity = xp == null ? "PDF_ONLY" : "XML_PDF_OK";
        String source = xp == null ? "PDF" : "XML+PDF";
        try (Connection c=Database.get().connect(); PreparedStatement ps=c.prepareStatement("UPDATE sri_emitted_documents SET pdf_path=?,related_pdf=?,pdf_sha256=?,source_format=?,integrity_status=?,validation_message=? WHERE id=?")) {
            // The validation message records whether the PDF stands alone or is paired with an
            // XML.
            ps.setString(1,pp); ps.setString(2,pp); ps.setString(3,sha); ps.setString(4,source); ps.setString(5,integrity); ps.setString(6,xp == null ? "PDF importado y verificado" : "XML y PDF relacionados por PRITELOR"); ps.setLong(7,id); ps.executeUpdate();
        } catch(SQLException e){ throw new IllegalStateException("No fue posible actualizar la copia PDF administrada", e); }
    }

    /** Recalcula rutas e integridad usando únicamente archivos regulares que existen. */
    public int reconcileFileIntegrity() { return reconcileFileIntegrity(listAll()); }

    /**
     * Recomputes paths, integrity and source format from the files that exist on disk and returns
     * how many rows it queued for update.
     */
    public int reconcileFileIntegrity(List<SriEmittedDocument> documents) {
        int changed = 0;
        if (documents == null || documents.isEmpty()) return 0;
        String sql = "UPDATE sri_emitted_documents SET xml_path=?,pdf_path=?,related_pdf=?,source_format=?,integrity_status=? WHERE id=?";
        try (Connection c = Database.get().connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (SriEmittedDocument d : documents) {
                // Rows without an id and physical or manual documents are skipped, so their labels
                // are never changed here.
                if (d == null || d.id() == null || isManualSource(d)) continue;
                // The XML is taken from xml_path or else source_path, and the PDF from pdf_path,
                // related_pdf or source_path; because extensions are checked, source_path can
                // qualify as only one of the two.
                String xml = firstValid(".xml", d.xmlPath(), d.sourcePath() == null ? null : d.sourcePath().toString());
                String pdf = firstValid(".pdf", d.pdfPath(), d.relatedPdf(), d.sourcePath() == null ? null : d.sourcePath().toString());
                String integrity; String source;
                // A PDF under the generated-pdf directory gives the GENERATED variants; with no
                // usable file at all, the row becomes ARCHIVO_NO_DISPONIBLE and SIN_ARCHIVO.
                if (xml != null && pdf != null) { boolean generated = isGeneratedPath(pdf); integrity = generated ? "XML_PDF_GENERATED" : "XML_PDF_OK"; source = generated ? "XML+PDF GENERADO" : "XML+PDF"; }
                else if (xml != null) { integrity = "XML_ONLY"; source = "XML"; }
                else if (pdf != null) { integrity = "PDF_ONLY"; source = "PDF"; }
                else { integrity = "ARCHIVO_NO_DISPONIBLE"; source = "SIN_ARCHIVO"; }
                // Unchanged rows are skipped. A stored relative path differs from its absolute
                // form, so such a row is rewritten with the absolute path even when the file has
                // not changed.
                if (Objects.equals(n(d.xmlPath()), n(xml)) && Objects.equals(n(d.pdfPath()), n(pdf))
                        && Objects.equals(n(d.integrityStatus()), integrity) && Objects.equals(n(d.sourceFormat()), source)) continue;
                // The chosen PDF is written to both pdf_path and related_pdf.
                int i=1; ps.setString(i++,xml); ps.setString(i++,pdf); ps.setString(i++,pdf); ps.setString(i++,source); ps.setString(i++,integrity); ps.setLong(i,d.id()); ps.addBatch(); changed++;
            }
            // The batch runs only when at least one row changed.
            if (changed > 0) ps.executeBatch();
            return changed;
        } catch (SQLException e) { throw new IllegalStateException("No fue posible verificar las rutas XML/PDF", e); }
    }

    /**
     * Deletes the given documents. Null, zero, negative and duplicate ids are dropped first, so
     * [3,null,3,0] deletes only id 3.
     */
    public void delete(List<Long> ids) {
        if (ids == null || ids.isEmpty()) return;
        List<Long> cleanIds = ids.stream().filter(Objects::nonNull).filter(x -> x > 0L).distinct().toList();
        if (cleanIds.isEmpty()) return;
        // Related rows are removed through SriAuxRepository before the transaction below begins.
        new SriAuxRepository().deleteForDocuments(cleanIds);
        try (Connection c=Database.get().connect()) {
            // Auto-commit is turned off so that all chunks commit together or roll back together.
            c.setAutoCommit(false);
            try {
                // Borra en lotes de 700 identificadores dentro de una sola transacción.
                for (int from = 0; from < cleanIds.size(); from += 700) {
                    // Each chunk holds up to 700 ids; 1500 ids run as 700, 700 and 100.
                    List<Long> chunk = cleanIds.subList(from, Math.min(cleanIds.size(), from + 700));
                    String marks=String.join(",",Collections.nCopies(chunk.size(),"?"));
                    try (PreparedStatement ps=c.prepareStatement("DELETE FROM sri_emitted_documents WHERE id IN ("+marks+")")) {
                        int i=1; for(Long id:chunk) ps.setLong(i++,id); ps.executeUpdate();
                    }
                }
                c.commit();
            } catch(Exception ex) { c.rollback(); throw ex; }
        } catch(Exception e){ throw new IllegalStateException("No fue posible borrar los registros seleccionados", e); }
    }

    /**
     * Counts every stored row, with no company filter.
     */
    public int count() {
        try (Connection c=Database.get().connect(); Statement st=c.createStatement(); ResultSet rs=st.executeQuery("SELECT COUNT(*) FROM sri_emitted_documents")) { return rs.next()?rs.getInt(1):0; }
        catch(SQLException e){ throw new IllegalStateException(e); }
    }
    /**
     * Reads one hash column for a row; the column name is placed directly in the SQL, and it
     * returns null when the row is missing or on a SQL error.
     */
    private String readSha(long id,String column){ try(Connection c=Database.get().connect(); PreparedStatement ps=c.prepareStatement("SELECT "+column+" FROM sri_emitted_documents WHERE id=?")){ ps.setLong(1,id); try(ResultSet rs=ps.executeQuery()){return rs.next()?rs.getString(1):null;} }catch(SQLException e){return null;} }
    /**
     * Binds the 31 INSERT parameters in column order, with the two file hashes last; importedAt
     * must be non-null because toString is called on it, and a null source path is stored as ''.
     */
    private void bind(PreparedStatement ps,SriEmittedDocument d,String xmlSha,String pdfSha) throws SQLException { int i=1; ps.setString(i++,d.issuerRuc()); ps.setString(i++,d.issuerName()); ps.setString(i++,d.documentType().storageKey()); ps.setString(i++,d.accessKey()); ps.setString(i++,d.authorizationNumber()); ps.setString(i++,d.authorizationStatus()); ps.setString(i++,d.establishment()); ps.setString(i++,d.issuePoint()); ps.setString(i++,d.sequential()); ps.setString(i++,str(d.issueDate())); ps.setString(i++,d.recipientId()); ps.setString(i++,d.recipientName()); ps.setDouble(i++,nz(d.subtotal())); ps.setDouble(i++,nz(d.discount())); ps.setDouble(i++,nz(d.vat())); ps.setDouble(i++,nz(d.total())); ps.setString(i++,d.currency()); ps.setString(i++,d.originalFile()); ps.setString(i++,d.sourcePath()==null?"":d.sourcePath().toString()); ps.setString(i++,d.relatedPdf()); ps.setString(i++,d.importedAt().toString()); ps.setString(i++,d.sha256()); ps.setString(i++,d.validationMessage()); ps.setString(i++,d.sourceFormat()); ps.setString(i++,d.xmlPath()); ps.setString(i++,d.pdfPath()); ps.setString(i++,d.integrityStatus()); ps.setString(i++,d.companyRuc()); ps.setString(i++,d.direction()); ps.setString(i++,xmlSha); ps.setString(i,pdfSha); }
    /**
     * Resolves the type from both the stored text and the access key, turns a blank source_path
     * into a null Path and a blank issue_date into null, and reads NULL amounts as 0.
     */
    private static SriEmittedDocument map(ResultSet rs)throws SQLException{ String type=rs.getString("document_type"); String source=rs.getString("source_path"); String accessKey=rs.getString("access_key"); SriDocumentType parsedType=SriDocumentType.fromStored(type,accessKey); return new SriEmittedDocument(rs.getLong("id"),rs.getString("issuer_ruc"),rs.getString("issuer_name"),parsedType,accessKey,rs.getString("authorization_number"),rs.getString("authorization_status"),rs.getString("establishment"),rs.getString("issue_point"),rs.getString("sequential"),date(rs.getString("issue_date")),rs.getString("recipient_id"),rs.getString("recipient_name"),rs.getDouble("subtotal"),rs.getDouble("discount"),rs.getDouble("vat"),rs.getDouble("total"),rs.getString("currency"),rs.getString("original_file"),source==null||source.isBlank()?null:Path.of(source),rs.getString("related_pdf"),LocalDateTime.parse(rs.getString("imported_at")),rs.getString("sha256"),rs.getString("validation_message"),rs.getString("source_format"),rs.getString("xml_path"),rs.getString("pdf_path"),rs.getString("integrity_status"),rs.getString("company_ruc"),rs.getString("direction")); }
    /**
     * Copies the document with every field unchanged except the id.
     */
    private static SriEmittedDocument withId(SriEmittedDocument d,Long id){ return new SriEmittedDocument(id,d.issuerRuc(),d.issuerName(),d.documentType(),d.accessKey(),d.authorizationNumber(),d.authorizationStatus(),d.establishment(),d.issuePoint(),d.sequential(),d.issueDate(),d.recipientId(),d.recipientName(),d.subtotal(),d.discount(),d.vat(),d.total(),d.currency(),d.originalFile(),d.sourcePath(),d.relatedPdf(),d.importedAt(),d.sha256(),d.validationMessage(),d.sourceFormat(),d.xmlPath(),d.pdfPath(),d.integrityStatus(),d.companyRuc(),d.direction()); }
    /**
     * The direction is EMITIDO when the company matches the issuer, otherwise RECIBIDO when it
     * matches the recipient, and otherwise SIN_CLASIFICAR; companyRuc becomes the cleaned company
     * id.
     */
    private static SriEmittedDocument withContext(SriEmittedDocument d,String company){ String dir=EcuadorIdMatcher.matches(company,d.issuerRuc())?"EMITIDO":EcuadorIdMatcher.matches(company,d.recipientId())?"RECIBIDO":"SIN_CLASIFICAR"; return new SriEmittedDocument(d.id(),d.issuerRuc(),d.issuerName(),d.documentType(),d.accessKey(),d.authorizationNumber(),d.authorizationStatus(),d.establishment(),d.issuePoint(),d.sequential(),d.issueDate(),d.recipientId(),d.recipientName(),d.subtotal(),d.discount(),d.vat(),d.total(),d.currency(),d.originalFile(),d.sourcePath(),d.relatedPdf(),d.importedAt(),d.sha256(),d.validationMessage(),d.sourceFormat(),d.xmlPath(),d.pdfPath(),d.integrityStatus(),clean(company),dir); }

    /**
     * Returns the absolute, normalized form of the first candidate that is an existing regular
     * file with the extension, or null when none qualifies.
     */
    private static String firstValid(String extension,String... candidates) {
        if (candidates == null) return null;
        for (String raw:candidates) if (validExisting(raw,extension)) return Path.of(raw).toAbsolutePath().normalize().toString();
        return null;
    }
    /**
     * The extension check ignores case and requires a regular file; a path that cannot be parsed
     * or checked counts as invalid.
     */
    private static boolean validExisting(String raw,String extension){ if(raw==null||raw.isBlank())return false; try{Path p=Path.of(raw); return p.getFileName()!=null&&p.getFileName().toString().toLowerCase().endsWith(extension)&&Files.isRegularFile(p);}catch(Exception ex){return false;} }
    /**
     * True when the normalized path lies under the generated-pdf directory of the application
     * folder; any failure counts as not generated.
     */
    private static boolean isGeneratedPath(String raw){ if(raw==null||raw.isBlank())return false; try{Path p=Path.of(raw).toAbsolutePath().normalize(); return p.startsWith(Database.get().appDir().resolve("generated-pdf").toAbsolutePath().normalize());}catch(Exception ex){return false;} }

    /**
     * Physical documents are identified by FISICO, with or without the accent, in the source
     * format, or by the FISICO_MANUAL integrity status.
     */
    private static boolean isManualSource(SriEmittedDocument d) { String s=n(d.sourceFormat()).toUpperCase(); return s.contains("FISICO") || s.contains("FÍSICO") || "FISICO_MANUAL".equalsIgnoreCase(n(d.integrityStatus())); }
    /**
     * Turns null into an empty string so comparisons and trims never meet null.
     */
    private static String n(String s){return s==null?"":s;}
    private static String str(LocalDate d){return d==null?null:d.toString();}
    private static LocalDate date(String s){return s==null||s.isBlank()?null:LocalDate.parse(s);}
    private static double nz(Double d){return d==null?0.0:d;}
    /**
     * Returns a when it is non-blank and b otherwise, so a blank a falls back to b.
     */
    private static String coalesce(String a,String b){ return a!=null&&!a.isBlank()?a:b; }
    /**
     * Keeps only ASCII letters and digits, so '12-34.5' becomes '12345'; null becomes ''.
     */
    private static String clean(String s){return s==null?"":s.replaceAll("[^A-Za-z0-9]","");}

    /** Criterios de filtrado de documentos. */
    public record DocumentQuery(String companyId,LocalDate periodFrom,LocalDate periodTo,String search,String direction,
                                String integrity,String documentType,String declarationStatus,String taxUse,String casillero,
                                LocalDate dateFrom,LocalDate dateTo,boolean onlyIssues) { }

    /**
     * Holds summarize's counts and amounts; the three amounts cover tax-type documents only.
     */
    public record QuerySummary(long total,long pageDocuments,long emitted,long received,long physical,long retentions,
                               long taxIncluded,long taxExcluded,long xmlOnly,long pdfGenerated,double subtotal,
                               double vat,double totalAmount) {
        /**
         * Returned when the company is missing or no result row is read; every figure is zero.
         */
        public static final QuerySummary EMPTY=new QuerySummary(0,0,0,0,0,0,0,0,0,0,0,0,0);
    }

    /**
     * Holds the text that starts at FROM together with its parameters in placeholder order, ready
     * to be appended to a SELECT.
     */
    private record QueryParts(String fromWhere,List<Object> params) { }
}
