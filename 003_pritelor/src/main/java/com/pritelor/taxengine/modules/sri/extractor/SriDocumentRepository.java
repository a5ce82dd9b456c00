/*
 * Stores and queries SRI tax documents in the sri_emitted_documents table, opening one JDBC
 * connection from Database.get() per call. Every row read passes through mapDocument, and reads
 * for a company also pass through withDirection, which stamps the normalized company RUC and an
 * EMITIDO, RECIBIDO or SIN_CLASIFICAR direction computed with EcuadorIdMatcher. The filtered views
 * page, summarize and listFiltered share the WHERE clause and parameter list built by
 * buildFilters, so their rows and totals agree. Writes either insert a row (save), overwrite every
 * business column (updateManual, merge) or patch only file columns (the attach methods,
 * reconcileFileIntegrity), and each recomputes the integrity_status and source_format pair from
 * which XML and PDF paths are present. Building an instance first runs a best-effort document type
 * backfill against the database.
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
 * Repositorio de comprobantes SRI emitidos/recibidos.
 *
 * <ul>
 *   <li>Clasifica cada comprobante relativo a la empresa consultada (EMITIDO si la empresa es
 *       {@code issuer_ruc}, RECIBIDO si es {@code recipient_id}), usando {@link EcuadorIdMatcher}
 *       para el cruce de RUC.</li>
 *   <li>{@link #existsSha} detecta duplicados por hash SHA-256 de contenido.</li>
 *   <li>{@link #delete} borra también los registros auxiliares vía {@link SriAuxRepository}.</li>
 *   <li>Guarda {@code xml_path}, {@code pdf_path} e {@code integrity_status} por separado, de forma
 *       que un PDF puede complementar a un XML ya registrado (o viceversa).</li>
 * </ul>
 */
public final class SriDocumentRepository {

    /**
     * Every construction issues the backfill UPDATE. Its WHERE clause skips rows that already hold
     * a recognized type, so repeated runs change nothing further.
     */
    public SriDocumentRepository() {
        backfillDocumentTypes();
    }

    /**
     * Deriva el tipo de comprobante de los dígitos 9-10 de la clave de acceso cuando el tipo
     * almacenado no es uno de los reconocidos.
     */
    private void backfillDocumentTypes() {
        // SUBSTR is one-based, so SUBSTR(TRIM(access_key),9,2) reads characters 9 and 10. For
        // example, a row whose stored type is blank and whose key has "04" there becomes
        // NOTA_CREDITO. A code missing from the CASE falls to ELSE and keeps its stored value.
        // Rows already holding one of the listed names, including DESCONOCIDO, are excluded, and
        // so are keys shorter than 10 characters after trimming.
        String sql = "UPDATE sri_emitted_documents SET document_type=CASE SUBSTR(TRIM(access_key),9,2) "
                + "WHEN '01' THEN 'FACTURA' WHEN '02' THEN 'NOTA_VENTA' WHEN '03' THEN 'LIQUIDACION_COMPRA' "
                + "WHEN '04' THEN 'NOTA_CREDITO' WHEN '05' THEN 'NOTA_DEBITO' WHEN '06' THEN 'GUIA_REMISION' "
                + "WHEN '07' THEN 'COMPROBANTE_RETENCION' WHEN '08' THEN 'BOLETO_ESPECTACULO' "
                + "WHEN '09' THEN 'TIQUETE_MAQUINA_REGISTRADORA' WHEN '11' THEN 'PASAJE_AVIACION' "
                + "WHEN '12' THEN 'DOCUMENTO_FINANCIERO' WHEN '15' THEN 'COMPROBANTE_VENTA_EXTERIOR' "
                + "WHEN '16' THEN 'DOCUMENTO_ADUANERO' WHEN '18' THEN 'OTRO_DOCUMENTO_AUTORIZADO' "
                + "WHEN '19' THEN 'COMPROBANTE_CUOTAS_APORTES' ELSE document_type END "
                + "WHERE LENGTH(TRIM(COALESCE(access_key,'')))>=10 AND COALESCE(document_type,'') NOT IN ("
                + "'FACTURA','NOTA_VENTA','LIQUIDACION_COMPRA','NOTA_CREDITO','NOTA_DEBITO','GUIA_REMISION',"
                + "'COMPROBANTE_RETENCION','BOLETO_ESPECTACULO','TIQUETE_MAQUINA_REGISTRADORA','PASAJE_AVIACION',"
                + "'DOCUMENTO_FINANCIERO','COMPROBANTE_VENTA_EXTERIOR','DOCUMENTO_ADUANERO',"
                + "'OTRO_DOCUMENTO_AUTORIZADO','COMPROBANTE_CUOTAS_APORTES','DESCONOCIDO')";
        // A plain Statement is enough because the SQL has no parameters.
        try (Connection connection = Database.get().connect(); Statement statement = connection.createStatement()) {
            statement.executeUpdate(sql);
        } catch (SQLException ignored) {
            // Corrección opcional: un fallo aquí se ignora.
        }
    }

    /** Página filtrada directamente en la base de datos. */
    public List<SriEmittedDocument> page(DocumentQuery query, int offset, int limit) {
        // A null or blank company id returns an empty list rather than an unfiltered page, because
        // every filter below is anchored on the company.
        if (query == null || query.companyId() == null || query.companyId().isBlank()) {
            return List.of();
        }
        // Passing true removes COMPROBANTE_RETENCION rows from the page. The page_documents column
        // in summarize counts the same set, so that count can size the pagination.
        QueryParts parts = buildFilters(query, true);
        // Rows with a null issue_date sort as '' and land after every dated row. The id DESC
        // tie-break gives a fixed order, so consecutive offsets neither repeat nor skip rows.
        String sql = "SELECT d.* " + parts.sql()
                + " ORDER BY COALESCE(d.issue_date,'') DESC,d.id DESC LIMIT ? OFFSET ?";
        List<SriEmittedDocument> result = new ArrayList<>();
        try (Connection connection = Database.get().connect();
                PreparedStatement ps = connection.prepareStatement(sql)) {
            // bindParameters returns the next free placeholder index, so LIMIT and OFFSET are
            // bound right after the filter values.
            int index = bindParameters(ps, parts.parameters(), 1);
            // Limits are clamped. A limit of 0 becomes 1 and a negative offset becomes 0, so the
            // SQL always receives valid values.
            ps.setInt(index++, Math.max(1, limit));
            ps.setInt(index, Math.max(0, offset));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Direction is recomputed for the queried company instead of trusting the
                    // stored direction column.
                    result.add(withDirection(mapDocument(rs), query.companyId()));
                }
            }
            return result;
        } catch (SQLException exception) {
            // The SQLException is wrapped as an unchecked IllegalStateException, so callers never
            // handle checked exceptions from this repository.
            throw new IllegalStateException("No fue posible cargar la página documental", exception);
        }
    }

    /** Totales amplios en una sola consulta agregada. */
    public QuerySummary summarize(DocumentQuery query) {
        // Same guard as page. The shared EMPTY instance returns all-zero totals.
        if (query == null || query.companyId() == null || query.companyId().isBlank()) {
            return QuerySummary.EMPTY;
        }
        // Retentions are not excluded here, so total and retentions count them. page_documents
        // then leaves them out again inside the SQL.
        QueryParts parts = buildFilters(query, false);
        // The taxable-type condition is built once and reused in every amount and tax-inclusion
        // column, so all of them cover the same document types.
        String retainedTypes = taxableTypeCondition("d.document_type");
        // Each SUM(CASE ...) counts a subset in a single pass. A missing sri_tax_inclusion row
        // gives include_104_ats NULL, which COALESCE turns into 1, so the document counts as
        // tax_included. Subtotal, vat and total_amount only add taxable types, so retention
        // amounts never enter them.
        String sql = "SELECT COUNT(*) total,"
                + "SUM(CASE WHEN d.document_type<>'COMPROBANTE_RETENCION' THEN 1 ELSE 0 END) page_documents,"
                + "SUM(CASE WHEN UPPER(COALESCE(d.direction,''))='EMITIDO' THEN 1 ELSE 0 END) emitted,"
                + "SUM(CASE WHEN UPPER(COALESCE(d.direction,''))='RECIBIDO' THEN 1 ELSE 0 END) received,"
                + "SUM(CASE WHEN UPPER(COALESCE(d.source_format,'')) LIKE '%FISICO%' "
                + "OR UPPER(COALESCE(d.source_format,'')) LIKE '%FÍSICO%' "
                + "OR UPPER(COALESCE(d.integrity_status,''))='FISICO_MANUAL' THEN 1 ELSE 0 END) physical,"
                + "SUM(CASE WHEN d.document_type='COMPROBANTE_RETENCION' THEN 1 ELSE 0 END) retentions,"
                + "SUM(CASE WHEN " + retainedTypes + " AND COALESCE(ti.include_104_ats,1)<>0 THEN 1 ELSE 0 END) tax_included,"
                + "SUM(CASE WHEN " + retainedTypes + " AND COALESCE(ti.include_104_ats,1)=0 THEN 1 ELSE 0 END) tax_excluded,"
                + "SUM(CASE WHEN UPPER(COALESCE(d.integrity_status,''))='XML_ONLY' THEN 1 ELSE 0 END) xml_only,"
                + "SUM(CASE WHEN UPPER(COALESCE(d.integrity_status,''))='XML_PDF_GENERATED' THEN 1 ELSE 0 END) pdf_generated,"
                + "SUM(CASE WHEN " + retainedTypes + " THEN COALESCE(d.subtotal,0) ELSE 0 END) subtotal,"
                + "SUM(CASE WHEN " + retainedTypes + " THEN COALESCE(d.vat,0) ELSE 0 END) vat,"
                + "SUM(CASE WHEN " + retainedTypes + " THEN COALESCE(d.total,0) ELSE 0 END) total_amount "
                + parts.sql();
        try (Connection connection = Database.get().connect();
                PreparedStatement ps = connection.prepareStatement(sql)) {
            // The returned index is ignored because nothing is bound after the filter values.
            bindParameters(ps, parts.parameters(), 1);
            try (ResultSet rs = ps.executeQuery()) {
                // An aggregate without GROUP BY returns exactly one row, so this branch only
                // guards an unexpected empty result.
                if (!rs.next()) {
                    return QuerySummary.EMPTY;
                }
                // When no row matches, the SUMs are SQL NULL. JDBC getLong and getDouble return 0
                // for NULL, so the summary holds zeros rather than failing.
                return new QuerySummary(rs.getLong("total"), rs.getLong("page_documents"),
                        rs.getLong("emitted"), rs.getLong("received"), rs.getLong("physical"),
                        rs.getLong("retentions"), rs.getLong("tax_included"), rs.getLong("tax_excluded"),
                        rs.getLong("xml_only"), rs.getLong("pdf_generated"), rs.getDouble("subtotal"),
                        rs.getDouble("vat"), rs.getDouble("total_amount"));
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("No fue posible calcular el resumen documental", exception);
        }
    }

    /** Todos los documentos que cumplen el filtro, sin paginar. */
    public List<SriEmittedDocument> listFiltered(DocumentQuery query) {
        // Same guard as page. A blank company yields an empty list.
        if (query == null || query.companyId() == null || query.companyId().isBlank()) {
            return List.of();
        }
        // Unlike page, retentions are kept, so the unpaginated list matches the summary total
        // rather than the page rows.
        QueryParts parts = buildFilters(query, false);
        // Same ordering as page, without LIMIT, so this list is the concatenation of all pages
        // plus the retention rows.
        String sql = "SELECT d.* " + parts.sql() + " ORDER BY COALESCE(d.issue_date,'') DESC,d.id DESC";
        List<SriEmittedDocument> result = new ArrayList<>();
        try (Connection connection = Database.get().connect();
                PreparedStatement ps = connection.prepareStatement(sql)) {
            bindParameters(ps, parts.parameters(), 1);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(withDirection(mapDocument(rs), query.companyId()));
                }
            }
            return result;
        } catch (SQLException exception) {
            throw new IllegalStateException("No fue posible cargar los documentos filtrados", exception);
        }
    }

    /**
     * Builds the FROM, JOIN and WHERE text together with its parameters in bind order. Every SQL
     * fragment appended here must be matched by a value added to values in the same order, or the
     * placeholders shift.
     */
    private QueryParts buildFilters(DocumentQuery query, boolean excludeRetentions) {
        // Se consultan todas las formas equivalentes del RUC de la empresa.
        List<String> companyIds = new ArrayList<>(EcuadorIdMatcher.equivalents(query.companyId()));
        // When EcuadorIdMatcher offers no equivalents, the stripped input is used, so the IN lists
        // are never empty. An empty IN () would be invalid SQL.
        if (companyIds.isEmpty()) {
            companyIds.add(normalizeRuc(query.companyId()));
        }
        // One placeholder per id. With two equivalents, idList is "?,?".
        String idList = String.join(",", Collections.nCopies(companyIds.size(), "?"));
        StringBuilder sql = new StringBuilder(" FROM sri_emitted_documents d "
                + "LEFT JOIN sri_document_meta m ON m.document_id=d.id "
                + "LEFT JOIN sri_tax_inclusion ti ON ti.document_id=d.id WHERE ");
        List<Object> values = new ArrayList<>();
        // A row belongs to the company when company_ruc matches. Failing that, a row with no
        // company assigned belongs to it when the company is the issuer or the recipient.
        sql.append("(d.company_ruc IN (").append(idList).append(") OR ")
                .append("((d.company_ruc IS NULL OR TRIM(d.company_ruc)='') AND ")
                .append("(d.issuer_ruc IN (").append(idList).append(") OR ")
                .append("d.recipient_id IN (").append(idList).append("))))");
        // The id list is added three times because the clause above has three IN lists, filled in
        // the order company_ruc, issuer_ruc, recipient_id. With two equivalents that is six
        // values.
        values.addAll(companyIds);
        values.addAll(companyIds);
        values.addAll(companyIds);
        // Dates are compared as ISO yyyy-MM-dd text, which sorts in the same order as the dates
        // themselves.
        if (query.periodFrom() != null) {
            sql.append(" AND d.issue_date>=?");
            values.add(query.periodFrom().toString());
        }
        if (query.periodTo() != null) {
            sql.append(" AND d.issue_date<=?");
            values.add(query.periodTo().toString());
        }
        // The date range is ANDed with the period range, so a row must fall inside both when both
        // are set.
        if (query.dateFrom() != null) {
            sql.append(" AND d.issue_date>=?");
            values.add(query.dateFrom().toString());
        }
        if (query.dateTo() != null) {
            sql.append(" AND d.issue_date<=?");
            values.add(query.dateTo().toString());
        }
        if (excludeRetentions) {
            sql.append(" AND d.document_type<>'COMPROBANTE_RETENCION'");
        }
        String direction = nullToEmpty(query.direction()).trim();
        if (!direction.isBlank() && !"TODOS".equalsIgnoreCase(direction)) {
            sql.append(" AND UPPER(COALESCE(d.direction,''))=?");
            values.add(direction.toUpperCase(Locale.ROOT));
        }
        String integrity = nullToEmpty(query.integrity()).trim();
        if (!integrity.isBlank() && !"TODOS".equalsIgnoreCase(integrity)) {
            sql.append(" AND UPPER(COALESCE(d.integrity_status,''))=?");
            values.add(integrity.toUpperCase(Locale.ROOT));
        }
        // Unlike direction and integrity, the document type is compared exactly as given, so it
        // must use the stored upper-case names.
        String type = nullToEmpty(query.documentType()).trim();
        if (!type.isBlank() && !"TODOS".equalsIgnoreCase(type)) {
            sql.append(" AND d.document_type=?");
            values.add(type);
        }
        String declarationStatus = nullToEmpty(query.declarationStatus()).trim();
        if (!declarationStatus.isBlank() && !"TODOS".equalsIgnoreCase(declarationStatus)) {
            // Filters on the derived status (latest classification, SUGERIDO or NO APLICA), not on
            // a stored column. The value is compared exactly, without changing its case.
            sql.append(" AND ").append(declarationStatusExpression()).append("=?");
            values.add(declarationStatus);
        }
        String taxUse = nullToEmpty(query.taxUse()).trim();
        // Only INCLUDED and EXCLUDED, in any case, restrict anything. Any other value, including
        // blank, leaves tax inclusion unfiltered.
        if ("INCLUDED".equalsIgnoreCase(taxUse)) {
            sql.append(" AND COALESCE(ti.include_104_ats,1)<>0");
        } else if ("EXCLUDED".equalsIgnoreCase(taxUse)) {
            sql.append(" AND COALESCE(ti.include_104_ats,1)=0");
        }
        // Every non-digit is stripped. For example, "casillero 401" becomes "401". Input with no
        // digits becomes blank and adds no filter.
        String casillero = nullToEmpty(query.casillero()).replaceAll("\\D", "");
        if (!casillero.isBlank()) {
            sql.append(" AND EXISTS(SELECT 1 FROM sri_form104_classification fc "
                    + "WHERE fc.document_id=d.id AND fc.casillero=?)");
            values.add(casillero);
        }
        // The term is trimmed and lower-cased, and the concatenated expression below is
        // lower-cased too, so the search ignores case.
        String search = nullToEmpty(query.search()).trim().toLowerCase(Locale.ROOT);
        if (!search.isBlank()) {
            String searchExpression = "LOWER(COALESCE(d.company_ruc,'')||' '||COALESCE(d.direction,'')||' '||"
                    + "COALESCE(d.integrity_status,'')||' '||COALESCE(d.issuer_ruc,'')||' '||"
                    + "COALESCE(d.issuer_name,'')||' '||COALESCE(d.recipient_id,'')||' '||"
                    + "COALESCE(d.recipient_name,'')||' '||COALESCE(d.access_key,'')||' '||"
                    + "COALESCE(d.authorization_number,'')||' '||COALESCE(d.original_file,'')||' '||"
                    + "COALESCE(d.document_type,'')||' '||COALESCE(m.xml_version,'')||' '||"
                    + "COALESCE(m.commercial_name,'')||' '||COALESCE(m.recipient_address,'')||' '||"
                    + "COALESCE(m.rimpe_regime,'')||' '||COALESCE(m.retention_agent,'')||' '||"
                    + "COALESCE(m.environment,'')||' '||COALESCE(m.emission_type,'')||' '||"
                    + "COALESCE(m.related_document,'')||' '||COALESCE(m.reason,'')||' '||"
                    + declarationStatusExpression() + "||' '||"
                    + "CASE WHEN COALESCE(ti.include_104_ats,1)<>0 THEN 'considerado 104 ats' "
                    + "ELSE 'omitido 104 ats' END)";
            // The term is wrapped in % on both sides, so it matches anywhere in the joined text,
            // including the derived status and the "considerado/omitido 104 ats" label.
            sql.append(" AND ").append(searchExpression).append(" LIKE ?");
            values.add("%" + search + "%");
        }
        // A row is an issue when its derived status is PENDIENTE or its integrity is outside the
        // three complete states. A NULL integrity becomes '', which is not in the list, so such a
        // row counts as an issue.
        if (query.onlyIssues()) {
            sql.append(" AND (")
                    .append(declarationStatusExpression()).append("='PENDIENTE' OR ")
                    .append("UPPER(COALESCE(d.integrity_status,'')) NOT IN ")
                    .append("('XML_PDF_OK','XML_PDF_GENERATED','FISICO_MANUAL'))");
        }
        // List.copyOf returns an unmodifiable list.
        return new QueryParts(sql.toString(), List.copyOf(values));
    }

    /**
     * Correlated subquery: for taxable types it takes the status of the most recently updated
     * classification row. With no such row it yields SUGERIDO. Non-taxable types always yield NO
     * APLICA.
     */
    private static String declarationStatusExpression() {
        return "CASE WHEN " + taxableTypeCondition("d.document_type")
                + " THEN COALESCE((SELECT c.status FROM sri_form104_classification c "
                + "WHERE c.document_id=d.id ORDER BY c.updated_at DESC LIMIT 1),'SUGERIDO') "
                + "ELSE 'NO APLICA' END";
    }

    /** Condición SQL: tipos de comprobante considerados para el Formulario 104. */
    private static String taxableTypeCondition(String column) {
        // The list omits COMPROBANTE_RETENCION, GUIA_REMISION and DESCONOCIDO, so those never
        // count toward amounts or tax inclusion.
        return column + " IN ('FACTURA','NOTA_VENTA','LIQUIDACION_COMPRA','NOTA_CREDITO',"
                + "'NOTA_DEBITO','BOLETO_ESPECTACULO','TIQUETE_MAQUINA_REGISTRADORA',"
                + "'PASAJE_AVIACION','DOCUMENTO_FINANCIERO','COMPROBANTE_VENTA_EXTERIOR',"
                + "'DOCUMENTO_ADUANERO','OTRO_DOCUMENTO_AUTORIZADO','COMPROBANTE_CUOTAS_APORTES')";
    }

    /**
     * Binds values in order, starting at index first, with a setter chosen by runtime type. It
     * returns the index after the last bound value, so callers can keep binding after the filters.
     */
    private static int bindParameters(PreparedStatement statement, List<Object> values, int first)
            throws SQLException {
        int index = first;
        for (Object value : values) {
            if (value instanceof Integer number) {
                statement.setInt(index++, number);
            } else if (value instanceof Long number) {
                statement.setLong(index++, number);
            } else if (value instanceof Double number) {
                statement.setDouble(index++, number);
            } else {
                // Strings, and any other type such as LocalDate, are bound as text through
                // String.valueOf. A null is bound with setString(null).
                statement.setString(index++, value == null ? null : String.valueOf(value));
            }
        }
        return index;
    }

    /**
     * True si un comprobante con este mismo hash SHA-256 (del XML o del PDF) ya fue registrado,
     * aunque el archivo original lleve otro nombre o ruta local.
     */
    public boolean existsSha(String sha) {
        // A null or blank hash never counts as a duplicate, so documents without a hash are never
        // rejected.
        if (sha == null || sha.isBlank()) {
            return false;
        }
        // One hash is checked against all three columns. A file first stored as the XML or PDF of
        // another record is therefore still detected.
        String sql = "SELECT 1 FROM sri_emitted_documents WHERE sha256=? OR xml_sha256=? OR pdf_sha256=? LIMIT 1";
        try (Connection conn = Database.get().connect();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, sha);
            ps.setString(2, sha);
            ps.setString(3, sha);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Comprobante existente con la misma clave de acceso, independientemente de su hash. */
    public Optional<SriEmittedDocument> findByAccessKey(String accessKey) {
        if (accessKey == null || accessKey.isBlank()) {
            return Optional.empty();
        }
        try (Connection connection = Database.get().connect();
                PreparedStatement statement = connection.prepareStatement(
                        "SELECT * FROM sri_emitted_documents WHERE access_key=? ORDER BY id LIMIT 1")) {
            // The key is trimmed before the lookup. If several rows share the key, ORDER BY id
            // returns the oldest.
            statement.setString(1, accessKey.trim());
            try (ResultSet rs = statement.executeQuery()) {
                return rs.next() ? Optional.of(mapDocument(rs)) : Optional.empty();
            }
        } catch (SQLException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** Busca un documento por alguno de los tres hashes de contenido fuente. */
    public Optional<SriEmittedDocument> findBySha(String sha) {
        // Same lookup as existsSha but returns the row. When several rows match, the lowest id
        // wins.
        if (sha == null || sha.isBlank()) return Optional.empty();
        String sql = "SELECT * FROM sri_emitted_documents WHERE sha256=? OR xml_sha256=? OR pdf_sha256=? ORDER BY id LIMIT 1";
        try (Connection connection = Database.get().connect();
                PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, sha); statement.setString(2, sha); statement.setString(3, sha);
            try (ResultSet rs = statement.executeQuery()) {
                return rs.next() ? Optional.of(mapDocument(rs)) : Optional.empty();
            }
        } catch (SQLException exception) { throw new IllegalStateException(exception); }
    }

    /** Obtiene un registro por su llave real. */
    public Optional<SriEmittedDocument> findById(long id) {
        // An unknown id gives an empty Optional, and an SQL failure throws IllegalStateException.
        try (Connection connection = Database.get().connect();
                PreparedStatement statement = connection.prepareStatement("SELECT * FROM sri_emitted_documents WHERE id=?")) {
            statement.setLong(1, id);
            try (ResultSet rs = statement.executeQuery()) {
                return rs.next() ? Optional.of(mapDocument(rs)) : Optional.empty();
            }
        } catch (SQLException exception) { throw new IllegalStateException(exception); }
    }

    /** Guarda el comprobante y devuelve una copia con el id autogenerado real de la BD. */
    public SriEmittedDocument save(SriEmittedDocument document) {
        // normalized is the same object as document. No transformation happens before binding.
        SriEmittedDocument normalized = document;
        String sql = "INSERT INTO sri_emitted_documents(\n"
                + "  issuer_ruc,issuer_name,document_type,access_key,authorization_number,authorization_status,\n"
                + "  establishment,issue_point,sequential,issue_date,recipient_id,recipient_name,subtotal,discount,vat,total,currency,\n"
                + "  original_file,source_path,related_pdf,imported_at,sha256,validation_message,source_format,xml_path,pdf_path,\n"
                + "  integrity_status,company_ruc,direction,xml_sha256,pdf_sha256)\n"
                + "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)\n";
        try (Connection conn = Database.get().connect();
             PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            // The content hash goes to exactly one side column. A document with an XML stores it
            // as xml_sha256. A PDF-only document stores it as pdf_sha256. A document with neither
            // leaves both null, keeping it only in the sha256 column.
            String xmlSha = normalized.hasXml() ? normalized.sha256() : null;
            String pdfSha = normalized.hasPdf() && !normalized.hasXml() ? normalized.sha256() : null;
            bindDocument(ps, normalized, xmlSha, pdfSha);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                // If the driver returns no generated key, the returned copy has a null id.
                Long id = keys.next() ? keys.getLong(1) : null;
                return withId(normalized, id);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("No fue posible guardar el comprobante SRI", e);
        }
    }

    /** Actualiza un documento capturado manualmente y borra sus hashes XML/PDF. */
    public SriEmittedDocument updateManual(long id, SriEmittedDocument document) {
        // Overwrites every business column. sha256 and imported_at are not in the SET list, so
        // they keep their stored values.
        String sql = "UPDATE sri_emitted_documents SET issuer_ruc=?,issuer_name=?,document_type=?,access_key=?,authorization_number=?,authorization_status=?,\n"
                + "establishment=?,issue_point=?,sequential=?,issue_date=?,recipient_id=?,recipient_name=?,subtotal=?,discount=?,vat=?,total=?,currency=?,\n"
                + "original_file=?,source_path=?,related_pdf=?,validation_message=?,source_format=?,xml_path=?,pdf_path=?,integrity_status=?,company_ruc=?,direction=?,xml_sha256=?,pdf_sha256=? WHERE id=?\n";
        try (Connection connection = Database.get().connect(); PreparedStatement ps = connection.prepareStatement(sql)) {
            int i = 1;
            ps.setString(i++, document.issuerRuc()); ps.setString(i++, document.issuerName());
            ps.setString(i++, document.documentType().storageKey()); ps.setString(i++, document.accessKey());
            ps.setString(i++, document.authorizationNumber()); ps.setString(i++, document.authorizationStatus());
            ps.setString(i++, document.establishment()); ps.setString(i++, document.issuePoint());
            ps.setString(i++, document.sequential()); ps.setString(i++, formatDate(document.issueDate()));
            ps.setString(i++, document.recipientId()); ps.setString(i++, document.recipientName());
            ps.setDouble(i++, unboxOrZero(document.subtotal())); ps.setDouble(i++, unboxOrZero(document.discount()));
            ps.setDouble(i++, unboxOrZero(document.vat())); ps.setDouble(i++, unboxOrZero(document.total()));
            ps.setString(i++, document.currency()); ps.setString(i++, document.originalFile());
            // A null source path is stored as an empty string, which mapDocument reads back as a
            // null Path.
            ps.setString(i++, document.sourcePath() == null ? "" : document.sourcePath().toString()); ps.setString(i++, document.relatedPdf());
            ps.setString(i++, document.validationMessage()); ps.setString(i++, document.sourceFormat());
            ps.setString(i++, document.xmlPath()); ps.setString(i++, document.pdfPath());
            ps.setString(i++, document.integrityStatus()); ps.setString(i++, document.companyRuc());
            // xml_sha256 and pdf_sha256 are cleared to NULL, so existsSha and findBySha stop
            // matching this row through those columns. They can still match through sha256.
            ps.setString(i++, document.direction()); ps.setString(i++, null); ps.setString(i++, null); ps.setLong(i, id);
            ps.executeUpdate();
            // The row is read back so the caller sees stored values. If the id does not exist, the
            // UPDATE touches nothing and orElseThrow throws NoSuchElementException.
            return findById(id).orElseThrow();
        } catch (SQLException exception) { throw new IllegalStateException("No fue posible actualizar el documento físico", exception); }
    }

    /**
     * Reports whether a row exists in sri_manual_documents. An SQL failure returns false instead
     * of throwing.
     */
    public boolean isManual(long id) {
        try (Connection connection = Database.get().connect();
                PreparedStatement statement = connection.prepareStatement(
                        "SELECT 1 FROM sri_manual_documents WHERE document_id=? LIMIT 1")) {
            statement.setLong(1, id);
            try (ResultSet rs = statement.executeQuery()) { return rs.next(); }
        } catch (SQLException exception) { return false; }
    }

    /** Relaciona el XML o PDF entrante con un comprobante ya registrado. */
    public SriEmittedDocument merge(long id, SriEmittedDocument incoming, String sha256) {
        // The current row must exist. Its values fill whatever the incoming file does not provide.
        SriEmittedDocument current = findById(id).orElseThrow(() -> new IllegalStateException("Comprobante no encontrado."));
        // Only a source format of exactly "XML" (in any case) counts as an XML arrival. Any other
        // value, including "XML+PDF", is handled as a PDF arrival.
        boolean xml = "XML".equalsIgnoreCase(incoming.sourceFormat());
        String mergedXml = xml ? incoming.xmlPath() : current.xmlPath();
        String mergedPdf = xml ? firstNonBlank(incoming.pdfPath(), current.pdfPath())
                : firstNonBlank(incoming.pdfPath(), current.pdfPath());
        // The new hash goes into the column of the arriving file type. The other column is re-read
        // from the database, so the hash already stored for the other file is kept.
        String xmlSha = xml ? sha256 : loadColumnById(id, "xml_sha256");
        String pdfSha = xml ? loadColumnById(id, "pdf_sha256") : sha256;
        // An arriving XML supplies all business fields. An arriving PDF keeps the fields of the
        // current row and only adds its file.
        SriEmittedDocument base = xml ? incoming : current;
        // The state follows the non-blank paths. Both present gives XML_PDF_OK, only XML gives
        // XML_ONLY, and anything else gives PDF_ONLY.
        String integrity = mergedXml != null && !mergedXml.isBlank()
                && mergedPdf != null && !mergedPdf.isBlank() ? "XML_PDF_OK"
                : mergedXml != null && !mergedXml.isBlank() ? "XML_ONLY"
                : "PDF_ONLY";
        String sourceFormat = mergedXml != null && !mergedXml.isBlank()
                && mergedPdf != null && !mergedPdf.isBlank() ? "XML+PDF"
                : mergedXml != null && !mergedXml.isBlank() ? "XML" : "PDF";
        String sql = "UPDATE sri_emitted_documents SET issuer_ruc=?,issuer_name=?,document_type=?,access_key=?,authorization_number=?,authorization_status=?,\n"
                + "establishment=?,issue_point=?,sequential=?,issue_date=?,recipient_id=?,recipient_name=?,subtotal=?,discount=?,vat=?,total=?,currency=?,\n"
                + "original_file=?,source_path=?,related_pdf=?,validation_message=?,source_format=?,xml_path=?,pdf_path=?,integrity_status=?,company_ruc=?,direction=?,xml_sha256=?,pdf_sha256=? WHERE id=?\n";
        try (Connection conn = Database.get().connect(); PreparedStatement ps = conn.prepareStatement(sql)) {
            int i = 1;
            ps.setString(i++, base.issuerRuc()); ps.setString(i++, base.issuerName());
            ps.setString(i++, base.documentType().storageKey()); ps.setString(i++, base.accessKey());
            ps.setString(i++, base.authorizationNumber()); ps.setString(i++, base.authorizationStatus());
            ps.setString(i++, base.establishment()); ps.setString(i++, base.issuePoint());
            ps.setString(i++, base.sequential()); ps.setString(i++, formatDate(base.issueDate()));
            ps.setString(i++, base.recipientId()); ps.setString(i++, base.recipientName());
            ps.setDouble(i++, unboxOrZero(base.subtotal())); ps.setDouble(i++, unboxOrZero(base.discount()));
            ps.setDouble(i++, unboxOrZero(base.vat())); ps.setDouble(i++, unboxOrZero(base.total()));
            ps.setString(i++, base.currency()); ps.setString(i++, base.originalFile());
            ps.setString(i++, base.sourcePath() == null ? null : base.sourcePath().toString()); ps.setString(i++, mergedPdf);
            // The validation message is always replaced by the fixed relation text, whatever the
            // row held before.
            ps.setString(i++, "XML y PDF relacionados por clave de acceso"); ps.setString(i++, sourceFormat);
            ps.setString(i++, mergedXml); ps.setString(i++, mergedPdf); ps.setString(i++, integrity);
            // Company and direction come from the base document, falling back to the current row
            // when blank.
            ps.setString(i++, firstNonBlank(base.companyRuc(), current.companyRuc()));
            ps.setString(i++, firstNonBlank(base.direction(), current.direction()));
            ps.setString(i++, xmlSha); ps.setString(i++, pdfSha); ps.setLong(i, id); ps.executeUpdate();
            // If the re-read finds nothing, the base document is returned as a fallback instead of
            // throwing.
            return findById(id).orElse(base);
        } catch (SQLException e) { throw new IllegalStateException("No fue posible relacionar XML/PDF", e); }
    }

    /**
     * Returns every row with directions as stored, not recomputed for a company.
     * reconcileFileIntegrity() relies on this list.
     */
    public List<SriEmittedDocument> listAll() {
        List<SriEmittedDocument> r = new ArrayList<>();
        try (Connection conn = Database.get().connect();
             PreparedStatement ps = conn.prepareStatement("SELECT * FROM sri_emitted_documents ORDER BY COALESCE(issue_date,'') DESC,id DESC");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) r.add(mapDocument(rs));
        } catch (SQLException e) { throw new IllegalStateException(e); }
        return r;
    }

    /** Comprobantes de una empresa, con su dirección (EMITIDO/RECIBIDO) calculada para ella. */
    public List<SriEmittedDocument> listForCompany(String companyRuc) {
        // Passing null dates removes both date bounds.
        return listForCompanyPeriod(companyRuc, null, null);
    }

    /** Comprobantes de un período, incluidos los aún sin empresa asignada, con la dirección recalculada. */
    public List<SriEmittedDocument> listForCompanyPeriod(String companyRuc, LocalDate from, LocalDate to) {
        // A blank company yields an empty list, which matches the guard in the filtered queries.
        if (companyRuc == null || companyRuc.isBlank()) return List.of();
        // Se consultan todas las formas equivalentes del RUC de la empresa.
        List<String> ids = new ArrayList<>(EcuadorIdMatcher.equivalents(companyRuc));
        if (ids.isEmpty()) ids.add(normalizeRuc(companyRuc));
        // One placeholder per equivalent id, as in buildFilters.
        String idList = String.join(",", ids.stream().map(value -> "?").toList());
        // Keyed by id so a row found by both queries appears once.
        LinkedHashMap<Long, SriEmittedDocument> result = new LinkedHashMap<>();
        try (Connection conn = Database.get().connect()) {
            StringBuilder sql = new StringBuilder(
                    "SELECT * FROM sri_emitted_documents WHERE company_ruc IN (")
                    .append(idList).append(")");
            if (from != null) sql.append(" AND issue_date>=?");
            if (to != null) sql.append(" AND issue_date<=?");
            sql.append(" ORDER BY COALESCE(issue_date,'') DESC,id DESC");
            try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
                int parameter = 1;
                for (String id : ids) ps.setString(parameter++, id);
                if (from != null) ps.setString(parameter++, from.toString());
                if (to != null) ps.setString(parameter, to.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        SriEmittedDocument document = withDirection(mapDocument(rs), companyRuc);
                        // Rows assigned to the company are loaded first with put, so they take
                        // priority.
                        result.put(document.id(), document);
                    }
                }
            }
            // The second query finds unassigned rows where the company is the issuer or the
            // recipient, bound with two copies of the id list.
            sql = new StringBuilder(
                    "SELECT * FROM sri_emitted_documents WHERE (company_ruc IS NULL OR TRIM(company_ruc)='') AND ")
                    .append("(issuer_ruc IN (").append(idList).append(") OR recipient_id IN (")
                    .append(idList).append("))");
            if (from != null) sql.append(" AND issue_date>=?");
            if (to != null) sql.append(" AND issue_date<=?");
            // Comprobantes sin empresa asignada cuyo emisor o receptor es la empresa.
            try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
                int parameter = 1;
                // Two passes fill the issuer_ruc list and then the recipient_id list. The date
                // bounds come after them.
                for (int pass = 0; pass < 2; pass++)
                    for (String id : ids) ps.setString(parameter++, id);
                if (from != null) ps.setString(parameter++, from.toString());
                if (to != null) ps.setString(parameter, to.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        SriEmittedDocument document = withDirection(mapDocument(rs), companyRuc);
                        // putIfAbsent keeps any row already loaded by the first query.
                        result.putIfAbsent(document.id(), document);
                    }
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("No fue posible cargar el período documental", e);
        }
        List<SriEmittedDocument> documents = new ArrayList<>(result.values());
        // The merged results are re-sorted in Java because the two queries were ordered
        // separately. Newest date comes first, and null dates map to LocalDate.MIN so they sort
        // last. Ties are broken by id descending, with a null id treated as 0.
        documents.sort(Comparator
                .comparing((SriEmittedDocument document) -> document.issueDate() == null
                        ? LocalDate.MIN : document.issueDate()).reversed()
                .thenComparing(document -> document.id() == null ? 0L : document.id(),
                        Comparator.reverseOrder()));
        return documents;
    }

    /** Período más reciente disponible para todos los RUC equivalentes de la empresa. */
    public Optional<YearMonth> latestPeriodForCompany(String companyRuc) {
        // Returns the year and month of the latest issue_date, looking first at rows assigned to
        // the company.
        if (companyRuc == null || companyRuc.isBlank()) return Optional.empty();
        List<String> ids = new ArrayList<>(EcuadorIdMatcher.equivalents(companyRuc));
        if (ids.isEmpty()) ids.add(normalizeRuc(companyRuc));
        String idList = String.join(",", ids.stream().map(value -> "?").toList());
        String latest = null;
        try (Connection connection = Database.get().connect()) {
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT MAX(issue_date) FROM sri_emitted_documents WHERE company_ruc IN (" + idList + ")")) {
                int index = 1;
                for (String id : ids) statement.setString(index++, id);
                try (ResultSet resultSet = statement.executeQuery()) {
                    if (resultSet.next()) latest = resultSet.getString(1);
                }
            }
            // Unassigned rows are consulted only when no assigned row has a date, so assigned data
            // always wins even when an unassigned row is newer.
            if (latest == null || latest.isBlank()) {
                // Sin resultados asignados: se buscan comprobantes sin empresa cuyo emisor o receptor es la empresa.
                try (PreparedStatement statement = connection.prepareStatement(
                        "SELECT MAX(issue_date) FROM sri_emitted_documents WHERE " +
                        "(company_ruc IS NULL OR TRIM(company_ruc)='') AND " +
                        "(issuer_ruc IN (" + idList + ") OR recipient_id IN (" + idList + "))")) {
                    int index = 1;
                    for (int pass = 0; pass < 2; pass++)
                        for (String id : ids) statement.setString(index++, id);
                    try (ResultSet resultSet = statement.executeQuery()) {
                        if (resultSet.next()) latest = resultSet.getString(1);
                    }
                }
            }
            // The stored date is parsed and truncated to its year and month.
            return latest == null || latest.isBlank() ? Optional.empty()
                    : Optional.of(YearMonth.from(LocalDate.parse(latest)));
        } catch (SQLException exception) {
            // An SQL failure yields an empty Optional rather than an exception.
            return Optional.empty();
        }
    }

    /**
     * Asigna el RUC normalizado de la empresa y la dirección EMITIDO/RECIBIDO recalculada a sus
     * comprobantes almacenados.
     */
    public void reclassifyForCompany(String companyRuc) {
        if (companyRuc == null || companyRuc.isBlank()) return;
        // Stores the stripped form. For example, "12.34-5" becomes "12345", so reclassified rows
        // share one spelling of the RUC.
        String canonical = normalizeRuc(companyRuc);
        // listForCompany already computed each direction with withDirection, so the batch below
        // only persists those values.
        List<SriEmittedDocument> documents = listForCompany(companyRuc);
        try (Connection conn = Database.get().connect();
             PreparedStatement ps = conn.prepareStatement(
                     "UPDATE sri_emitted_documents SET company_ruc=?,direction=? WHERE id=?")) {
            for (SriEmittedDocument document : documents) {
                // Rows without an id cannot be targeted by the UPDATE and are skipped.
                if (document.id() == null) continue;
                ps.setString(1, canonical); ps.setString(2, document.direction());
                ps.setLong(3, document.id()); ps.addBatch();
            }
            // All updates are sent as one batch. An empty batch sends nothing.
            ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException("No fue posible reclasificar documentos de la empresa", e);
        }
    }

    /** Vincula al comprobante un PDF reconstruido desde su XML. */
    public void attachGeneratedPdf(long documentId, Path pdfPath) {
        // A null path is a no-op.
        if (pdfPath == null) return;
        try (Connection conn = Database.get().connect();
             PreparedStatement ps = conn.prepareStatement(
                     "UPDATE sri_emitted_documents SET pdf_path=?,related_pdf=?,source_format='XML+PDF GENERADO',"
                             + "integrity_status='XML_PDF_GENERATED',validation_message='PDF reconstruido por PRITELOR desde el XML' WHERE id=?")) {
            // The absolute, normalized path is stored in both pdf_path and related_pdf.
            // isGeneratedPdf later compares paths in this same form.
            ps.setString(1, pdfPath.toAbsolutePath().normalize().toString());
            ps.setString(2, pdfPath.toAbsolutePath().normalize().toString());
            ps.setLong(3, documentId);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("No fue posible registrar el PDF generado", e);
        }
    }

    /** Registra la copia XML administrada de un comprobante importado. */
    public void attachImportedXml(long documentId, Path xmlPath, String xmlSha256) {
        // A null path is a no-op. An unknown id throws IllegalStateException.
        if (xmlPath == null) return;
        SriEmittedDocument current = findById(documentId).orElseThrow(() -> new IllegalStateException("Comprobante no encontrado."));
        String storedXml = xmlPath.toAbsolutePath().normalize().toString();
        // Si ya disponía de un PDF existente, no se marca como XML_ONLY.
        String existingPdf = isFileWithExtension(current.pdfPath(), ".pdf")
                ? Path.of(current.pdfPath()).toAbsolutePath().normalize().toString() : null;
        // An existing PDF counts only if it is a regular file ending in .pdf on disk. A PDF under
        // the app's generated-pdf folder yields the GENERATED variants. For example, a real PDF on
        // disk plus this XML gives XML_PDF_OK and XML+PDF.
        String integrity = existingPdf == null ? "XML_ONLY"
                : (isGeneratedPdf(existingPdf) ? "XML_PDF_GENERATED" : "XML_PDF_OK");
        String format = existingPdf == null ? "XML"
                : (isGeneratedPdf(existingPdf) ? "XML+PDF GENERADO" : "XML+PDF");
        try (Connection conn = Database.get().connect();
             PreparedStatement ps = conn.prepareStatement(
                     "UPDATE sri_emitted_documents SET xml_path=?,source_path=?,xml_sha256=?,source_format=?,integrity_status=? WHERE id=?")) {
            // The XML path is written to both xml_path and source_path.
            ps.setString(1, storedXml); ps.setString(2, storedXml); ps.setString(3, xmlSha256);
            ps.setString(4, format); ps.setString(5, integrity); ps.setLong(6, documentId); ps.executeUpdate();
        } catch (SQLException e) { throw new IllegalStateException("No fue posible actualizar la copia XML administrada", e); }
    }

    /** Registra la copia PDF administrada de un comprobante importado. */
    public void attachImportedPdf(long documentId, Path pdfPath, String pdfSha256) {
        // A null path is a no-op. An unknown id throws IllegalStateException.
        if (pdfPath == null) return;
        SriEmittedDocument current = findById(documentId).orElseThrow(() -> new IllegalStateException("Comprobante no encontrado."));
        String storedPdf = pdfPath.toAbsolutePath().normalize().toString();
        // The XML counts only if the stored xml_path is a regular .xml file that exists on disk.
        String existingXml = isFileWithExtension(current.xmlPath(), ".xml")
                ? Path.of(current.xmlPath()).toAbsolutePath().normalize().toString() : null;
        // The new PDF is always treated as an imported file, so the GENERATED states are never set
        // here.
        String integrity = existingXml == null ? "PDF_ONLY" : "XML_PDF_OK";
        String format = existingXml == null ? "PDF" : "XML+PDF";
        try (Connection conn = Database.get().connect();
             PreparedStatement ps = conn.prepareStatement(
                     "UPDATE sri_emitted_documents SET pdf_path=?,related_pdf=?,pdf_sha256=?,source_format=?,integrity_status=?,validation_message=? WHERE id=?")) {
            ps.setString(1, storedPdf); ps.setString(2, storedPdf); ps.setString(3, pdfSha256);
            ps.setString(4, format); ps.setString(5, integrity);
            ps.setString(6, existingXml == null ? "PDF importado y verificado" : "XML y PDF relacionados por PRITELOR");
            ps.setLong(7, documentId); ps.executeUpdate();
        } catch (SQLException e) { throw new IllegalStateException("No fue posible actualizar la copia PDF administrada", e); }
    }

    /** Recalcula rutas y estado de integridad según los archivos XML/PDF que existen en disco. */
    public int reconcileFileIntegrity() {
        // Checks every stored row, regardless of company.
        return reconcileFileIntegrity(listAll());
    }

    /**
     * Recomputes paths and integrity for each document from what exists on disk, and queues an
     * UPDATE only for rows whose values would change. It returns how many rows were queued.
     */
    public int reconcileFileIntegrity(List<SriEmittedDocument> documents) {
        int changed = 0;
        if (documents == null || documents.isEmpty()) return 0;
        String sql = "UPDATE sri_emitted_documents SET xml_path=?,pdf_path=?,related_pdf=?,source_format=?,integrity_status=? WHERE id=?";
        try (Connection connection = Database.get().connect(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (SriEmittedDocument document : documents) {
                // Physical documents have no files to check, so their manual integrity state is
                // left as is.
                if (document == null || document.id() == null || isPhysical(document)) continue;
                // Candidates are tried in order. The source path is tried for both the XML and the
                // PDF because it can point to either one, and the extension check picks the right
                // one.
                String xml = firstExistingPath(".xml", document.xmlPath(), document.sourcePath() == null ? null : document.sourcePath().toString());
                String pdf = firstExistingPath(".pdf", document.pdfPath(), document.relatedPdf(),
                        document.sourcePath() == null ? null : document.sourcePath().toString());
                String integrity;
                String format;
                if (xml != null && pdf != null) {
                    boolean generated = isGeneratedPdf(pdf);
                    integrity = generated ? "XML_PDF_GENERATED" : "XML_PDF_OK";
                    format = generated ? "XML+PDF GENERADO" : "XML+PDF";
                } else if (xml != null) {
                    integrity = "XML_ONLY"; format = "XML";
                } else if (pdf != null) {
                    integrity = "PDF_ONLY"; format = "PDF";
                } else {
                    // When no file exists, the row is marked ARCHIVO_NO_DISPONIBLE with format
                    // SIN_ARCHIVO, and both paths are written as null.
                    integrity = "ARCHIVO_NO_DISPONIBLE"; format = "SIN_ARCHIVO";
                }
                // Null and empty compare as equal, so a row with a null path and no file found is
                // not rewritten.
                if (Objects.equals(nullToEmpty(document.xmlPath()), nullToEmpty(xml))
                        && Objects.equals(nullToEmpty(document.pdfPath()), nullToEmpty(pdf))
                        && Objects.equals(nullToEmpty(document.integrityStatus()), integrity)
                        && Objects.equals(nullToEmpty(document.sourceFormat()), format)) continue;
                int i = 1; statement.setString(i++, xml); statement.setString(i++, pdf);
                // related_pdf is set to the same resolved PDF path as pdf_path.
                statement.setString(i++, pdf); statement.setString(i++, format);
                statement.setString(i++, integrity); statement.setLong(i, document.id());
                // The counter counts queued rows, which is the method's return value.
                statement.addBatch(); changed++;
            }
            // The batch runs only when something was queued.
            if (changed > 0) statement.executeBatch();
        } catch (SQLException exception) {
            throw new IllegalStateException("No fue posible verificar las rutas XML/PDF", exception);
        }
        return changed;
    }

    /** Elimina los comprobantes indicados y sus registros auxiliares. */
    public void delete(List<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        // Null and non-positive ids are dropped and duplicates removed, so each row is targeted
        // once.
        List<Long> distinctIds = ids.stream()
                .filter(Objects::nonNull)
                .filter(id -> id > 0)
                .distinct()
                .toList();
        // If nothing valid remains, the method returns before any auxiliary or main delete.
        if (distinctIds.isEmpty()) {
            return;
        }

        // Primero se eliminan los registros auxiliares de estos documentos.
        new SriAuxRepository().deleteForDocuments(distinctIds);

        try (Connection conn = Database.get().connect()) {
            conn.setAutoCommit(false);
            try {
                // Ids are deleted in chunks of at most 700 placeholders per statement. For
                // example, 1500 ids give three statements of 700, 700 and 100.
                for (int offset = 0; offset < distinctIds.size(); offset += 700) {
                    List<Long> batch = distinctIds.subList(offset,
                            Math.min(distinctIds.size(), offset + 700));
                    try (PreparedStatement ps = conn.prepareStatement(
                            "DELETE FROM sri_emitted_documents WHERE id IN ("
                                    + String.join(",", Collections.nCopies(batch.size(), "?"))
                                    + ")")) {
                        int index = 1;
                        for (Long id : batch) {
                            ps.setLong(index++, id);
                        }
                        ps.executeUpdate();
                    }
                }
                // The commit comes after all chunks, so the chunks are deleted together or not at
                // all.
                conn.commit();
            } catch (Exception exception) {
                // Any failure rolls back the chunks already deleted on this connection and then
                // rethrows, to be wrapped below.
                conn.rollback();
                throw exception;
            }
        } catch (Exception e) {
            throw new IllegalStateException("No fue posible borrar los registros seleccionados", e);
        }
    }

    /**
     * Counts all rows in the table, regardless of company.
     */
    public int count() {
        try (Connection conn = Database.get().connect();
             Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM sri_emitted_documents")) {
            return rs.next() ? rs.getInt(1) : 0;
        } catch (SQLException e) { throw new IllegalStateException(e); }
    }

    private static boolean isPhysical(SriEmittedDocument document) {
        // Upper-cases with the default locale and accepts FISICO with or without an accent, or an
        // integrity of FISICO_MANUAL. These are the same rules as the physical column in
        // summarize.
        String format = nullToEmpty(document.sourceFormat()).toUpperCase();
        return format.contains("FISICO") || format.contains("FÍSICO") || "FISICO_MANUAL".equalsIgnoreCase(nullToEmpty(document.integrityStatus()));
    }

    public record DocumentQuery(String companyId, LocalDate periodFrom, LocalDate periodTo, String search,
            String direction, String integrity, String documentType, String declarationStatus,
            String taxUse, String casillero, LocalDate dateFrom, LocalDate dateTo, boolean onlyIssues) { }

    /**
     * Aggregate counts and amounts returned by summarize. The amounts add up taxable document
     * types only.
     */
    public record QuerySummary(long total, long pageDocuments, long emitted, long received, long physical, long retentions,
            long taxIncluded, long taxExcluded, long xmlOnly, long pdfGenerated, double subtotal, double vat, double totalAmount) {
        /**
         * All-zero summary returned for a blank company or an empty result.
         */
        public static final QuerySummary EMPTY = new QuerySummary(0,0,0,0,0,0,0,0,0,0,0,0,0);
    }

    /**
     * WHERE text plus its parameter values in placeholder order.
     */
    private record QueryParts(String sql, List<Object> parameters) { }
    /**
     * Reads one column of one row. The column name is joined into the SQL text and only called
     * here with fixed names. A missing row or an SQL failure yields null.
     */
    private String loadColumnById(long id, String column) {
        try (Connection connection = Database.get().connect(); PreparedStatement statement = connection.prepareStatement(
                "SELECT " + column + " FROM sri_emitted_documents WHERE id=?")) {
            statement.setLong(1, id); try (ResultSet rs = statement.executeQuery()) { return rs.next() ? rs.getString(1) : null; }
        } catch (SQLException exception) { return null; }
    }

    /* ---------- mapeo ---------- */

    private void bindDocument(PreparedStatement ps, SriEmittedDocument d, String xmlSha256, String pdfSha256) throws SQLException {
        // Binds the 31 INSERT placeholders in the column order of save's SQL. Adding a column
        // requires changing both places together.
        int i = 1;
        ps.setString(i++, d.issuerRuc());
        ps.setString(i++, d.issuerName());
        ps.setString(i++, d.documentType().storageKey());
        ps.setString(i++, d.accessKey());
        ps.setString(i++, d.authorizationNumber());
        ps.setString(i++, d.authorizationStatus());
        ps.setString(i++, d.establishment());
        ps.setString(i++, d.issuePoint());
        ps.setString(i++, d.sequential());
        ps.setString(i++, formatDate(d.issueDate()));
        ps.setString(i++, d.recipientId());
        ps.setString(i++, d.recipientName());
        ps.setDouble(i++, unboxOrZero(d.subtotal()));
        ps.setDouble(i++, unboxOrZero(d.discount()));
        ps.setDouble(i++, unboxOrZero(d.vat()));
        ps.setDouble(i++, unboxOrZero(d.total()));
        ps.setString(i++, d.currency());
        ps.setString(i++, d.originalFile());
        // A null source path is stored as an empty string, which mapDocument reads back as null.
        ps.setString(i++, d.sourcePath() == null ? "" : d.sourcePath().toString());
        ps.setString(i++, d.relatedPdf());
        // importedAt must be non-null, and mapDocument parses this text back with
        // LocalDateTime.parse.
        ps.setString(i++, d.importedAt().toString());
        ps.setString(i++, d.sha256());
        ps.setString(i++, d.validationMessage());
        ps.setString(i++, d.sourceFormat());
        ps.setString(i++, d.xmlPath());
        ps.setString(i++, d.pdfPath());
        ps.setString(i++, d.integrityStatus());
        // Clasificación: este comprobante fue emitido o recibido POR esta empresa.
        ps.setString(i++, d.companyRuc());
        ps.setString(i++, d.direction());
        ps.setString(i++, xmlSha256);
        ps.setString(i,   pdfSha256);
    }

    private static SriEmittedDocument mapDocument(ResultSet rs) throws SQLException {
        String storedType = rs.getString("document_type");
        String sourcePath = rs.getString("source_path");
        String accessKey = rs.getString("access_key");
        // The stored type name and the access key are both passed to SriDocumentType.fromStored.
        SriDocumentType documentType = SriDocumentType.fromStored(storedType, accessKey);
        // SQL NULL amounts read as 0.0 through getDouble. A blank source_path becomes a null Path.
        // imported_at must be present and ISO formatted, or LocalDateTime.parse throws.
        return new SriEmittedDocument(rs.getLong("id"), rs.getString("issuer_ruc"),
                rs.getString("issuer_name"), documentType, accessKey,
                rs.getString("authorization_number"), rs.getString("authorization_status"),
                rs.getString("establishment"), rs.getString("issue_point"), rs.getString("sequential"),
                parseDate(rs.getString("issue_date")), rs.getString("recipient_id"),
                rs.getString("recipient_name"), rs.getDouble("subtotal"), rs.getDouble("discount"),
                rs.getDouble("vat"), rs.getDouble("total"), rs.getString("currency"),
                rs.getString("original_file"),
                sourcePath != null && !sourcePath.isBlank() ? Path.of(sourcePath) : null,
                rs.getString("related_pdf"), LocalDateTime.parse(rs.getString("imported_at")),
                rs.getString("sha256"), rs.getString("validation_message"), rs.getString("source_format"),
                rs.getString("xml_path"), rs.getString("pdf_path"), rs.getString("integrity_status"),
                rs.getString("company_ruc"), rs.getString("direction"));
    }

    /**
     * Copies every field, replacing only the id. save uses it to return the generated key.
     */
    private static SriEmittedDocument withId(SriEmittedDocument d, Long id) {
        return new SriEmittedDocument(id, d.issuerRuc(), d.issuerName(), d.documentType(),
                d.accessKey(), d.authorizationNumber(), d.authorizationStatus(), d.establishment(),
                d.issuePoint(), d.sequential(), d.issueDate(), d.recipientId(),
                d.recipientName(), d.subtotal(), d.discount(), d.vat(), d.total(), d.currency(),
                d.originalFile(), d.sourcePath(),
                d.relatedPdf(), d.importedAt(), d.sha256(), d.validationMessage(), d.sourceFormat(),
                d.xmlPath(), d.pdfPath(), d.integrityStatus(), d.companyRuc(), d.direction());
    }

    private static SriEmittedDocument withDirection(SriEmittedDocument d, String companyRuc) {
        // The issuer is checked first, so a document where the company is both issuer and
        // recipient is EMITIDO. A document matching neither side is SIN_CLASIFICAR.
        String direction = EcuadorIdMatcher.matches(companyRuc, d.issuerRuc()) ? "EMITIDO"
                : EcuadorIdMatcher.matches(companyRuc, d.recipientId())
                ? "RECIBIDO" : "SIN_CLASIFICAR";
        // The copy also replaces companyRuc with the stripped company id, overriding the stored
        // value.
        return new SriEmittedDocument(d.id(), d.issuerRuc(), d.issuerName(), d.documentType(),
                d.accessKey(), d.authorizationNumber(), d.authorizationStatus(), d.establishment(),
                d.issuePoint(), d.sequential(), d.issueDate(), d.recipientId(),
                d.recipientName(), d.subtotal(), d.discount(), d.vat(), d.total(), d.currency(),
                d.originalFile(), d.sourcePath(), d.relatedPdf(), d.importedAt(), d.sha256(),
                d.validationMessage(), d.sourceFormat(), d.xmlPath(), d.pdfPath(),
                d.integrityStatus(), normalizeRuc(companyRuc), direction);
    }
    /**
     * True only for a non-blank path whose file name ends with the extension (compared in lower
     * case) and that is an existing regular file. Any exception, such as an invalid path string,
     * yields false.
     */
    private static boolean isFileWithExtension(String path, String extension) {
        if (path == null || path.isBlank()) return false;
        try {
            Path candidate = Path.of(path);
            return candidate.getFileName() != null
                    && candidate.getFileName().toString().toLowerCase().endsWith(extension)
                    && Files.isRegularFile(candidate);
        } catch (Exception exception) { return false; }
    }

    /**
     * Returns the first candidate that passes isFileWithExtension, as an absolute, normalized
     * path. Null candidates are skipped, and null is returned when none qualifies.
     */
    private static String firstExistingPath(String extension, String... paths) {
        if (paths == null) return null;
        for (String path : paths) {
            if (isFileWithExtension(path, extension)) {
                return Path.of(path).toAbsolutePath().normalize().toString();
            }
        }
        return null;
    }

    /**
     * Compares path components rather than text prefixes: the PDF counts as generated only if it
     * lies under the app directory's generated-pdf folder. Any exception yields false.
     */
    private static boolean isGeneratedPdf(String path) {
        if (path == null || path.isBlank()) return false;
        try {
            return Path.of(path).toAbsolutePath().normalize().startsWith(
                    Database.get().appDir().resolve("generated-pdf").toAbsolutePath().normalize());
        } catch (Exception exception) { return false; }
    }

    /**
     * Returns second when first is null or blank, even if second is also blank.
     */
    private static String firstNonBlank(String first, String second) {
        return first == null || first.isBlank() ? second : first;
    }

    /**
     * Maps null to "" so string comparisons and concatenations never see null.
     */
    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Keeps only ASCII letters and digits. Null becomes "".
     */
    private static String normalizeRuc(String ruc) {
        return ruc == null ? "" : ruc.replaceAll("[^A-Za-z0-9]", "");
    }

    /**
     * Writes the ISO yyyy-MM-dd form that the date filters compare as text. Null stays null.
     */
    private static String formatDate(LocalDate date) { return date == null ? null : date.toString(); }

    /**
     * Null or blank becomes null. Any other text must be ISO yyyy-MM-dd, or LocalDate.parse
     * throws.
     */
    private static LocalDate parseDate(String s) { return s == null || s.isBlank() ? null : LocalDate.parse(s); }

    /**
     * Null amounts are stored as 0.0.
     */
    private static double unboxOrZero(Double d) { return d == null ? 0.0 : d; }
}
