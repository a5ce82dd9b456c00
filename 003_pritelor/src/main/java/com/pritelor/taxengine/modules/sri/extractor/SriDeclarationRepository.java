/*
 * Stores and reads two kinds of per-document data through JDBC connections taken from Database.
 * The first is the Form 104 box (casillero) chosen for each concept of a document, with a review
 * status, held in sri_form104_classification. The second is a flag saying whether a document takes
 * part in Form 104/ATS, held in sri_tax_inclusion. Each method opens and closes its own
 * connection, so no state is shared between calls. Single-document readers either fall back to
 * defaults on SQL errors or throw IllegalStateException. Batch readers deduplicate ids, query them
 * in chunks of 700 and merge the rows into one map or set.
 */
package com.pritelor.taxengine.modules.sri.extractor;

import com.pritelor.taxengine.core.db.Database;
import com.pritelor.taxengine.modules.sri.domain.SriDocumentType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Repositorio de la clasificación del Formulario 104 por documento, su estado y la selección 104/ATS. */
public final class SriDeclarationRepository {

    /**
     * Accepted status values; save stores any other value as MODIFICADO. Readers report SUGERIDO
     * when no non-blank status is stored, and statusFor reports NO APLICA for a null type or a
     * type that is not a tax document.
     */
    public static final List<String> STATUSES = List.of("SUGERIDO", "REVISADO", "MODIFICADO", "NO APLICA", "PENDIENTE");

    /**
     * Flat row form of one stored classification: the document, its concept name, the box code and
     * the status.
     */
    public record Assignment(long documentId, String concept, String code, String status) {
        public long documentId() {
            return documentId;
        }

        public String concept() {
            return concept;
        }

        public String code() {
            return code;
        }

        public String status() {
            return status;
        }
    }

    /**
     * Reads every concept row of one document into an EnumMap, so iteration follows Concept
     * declaration order, and turns a null casillero into an empty string. A document with no rows
     * yields an empty map, and SQL failures are rethrown as IllegalStateException.
     */
    public Map<SriDeclarationConfigService.Concept, String> assignments(long documentId) {
        Map<SriDeclarationConfigService.Concept, String> values = new EnumMap<>(SriDeclarationConfigService.Concept.class);
        try (var connection = Database.get().connect();
             var statement = connection.prepareStatement(
                     "SELECT concept,casillero FROM sri_form104_classification WHERE document_id=?")) {
            statement.setLong(1, documentId);
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    try {
                        // valueOf throws for text that matches no Concept constant, and the catch
                        // drops that row while keeping the others.
                        values.put(SriDeclarationConfigService.Concept.valueOf(result.getString(1)), nullToEmpty(result.getString(2)));
                    } catch (Exception ignored) {
                        // Se ignoran conceptos no reconocidos.
                    }
                }
            }
            return values;
        } catch (SQLException exception) {
            throw new IllegalStateException("No fue posible leer la clasificación 104", exception);
        }
    }

    /**
     * Overload that passes an empty card key to the full codeFor.
     */
    public String codeFor(long documentId, int index, String label, SriDocumentType type,
                          SriDeclarationConfigService.Concept concept, SriDeclarationConfigService service) {
        return codeFor(documentId, "", index, label, type, concept, service);
    }

    /**
     * Returns the stored box for this document and concept when it is present and not blank.
     * Otherwise it asks service.defaultCode for a suggestion, and it does the same when the query
     * fails. For example, a stored casillero of "  " counts as absent, so the default is returned.
     */
    public String codeFor(long documentId, String cardKey, int index, String label, SriDocumentType type,
                          SriDeclarationConfigService.Concept concept, SriDeclarationConfigService service) {
        try (Connection connection = Database.get().connect();
             PreparedStatement s = connection.prepareStatement("SELECT casillero FROM sri_form104_classification WHERE document_id=? AND concept=?")) {
            s.setLong(1, documentId);
            s.setString(2, concept.name());
            try (ResultSet rs = s.executeQuery()) {
                if (rs.next() && !nullToEmpty(rs.getString(1)).isBlank()) {
                    return rs.getString(1);
                }
            }
        } catch (SQLException ignored) { }
        return service.defaultCode(cardKey, index, label, type, concept);
    }

    /**
     * Recupera en pocas consultas todas las clasificaciones del Formulario 104 para un conjunto de documentos,
     * evitando una consulta por documento y casilla.
     */
    public Map<Long, Map<SriDeclarationConfigService.Concept, String>> assignmentsForDocuments(Collection<Long> documentIds) {
        // LinkedHashMap keeps the order of the filtered input ids in the result.
        LinkedHashMap<Long, Map<SriDeclarationConfigService.Concept, String>> output = new LinkedHashMap<>();
        List<Long> ids = distinctPositiveIds(documentIds);
        if (ids.isEmpty()) return output;
        // Each id is seeded with an empty EnumMap, so a document with no rows still appears in the
        // result with no concepts.
        for (Long id : ids) output.put(id, new EnumMap<>(SriDeclarationConfigService.Concept.class));
        try (Connection connection = Database.get().connect()) {
            // Ids are queried in chunks of up to 700 over one connection. For example, 1,500 ids
            // run three queries of 700, 700 and 100 ids.
            for (List<Long> chunk : partitionIds(ids, 700)) {
                try (PreparedStatement statement = connection.prepareStatement(
                        "SELECT document_id,concept,casillero FROM sri_form104_classification WHERE document_id IN (" + String.join(",", Collections.nCopies(chunk.size(), "?")) + ")")) {
                    int index = 1;
                    for (Long id : chunk) statement.setLong(index++, id);
                    try (ResultSet result = statement.executeQuery()) {
                        while (result.next()) {
                            try {
                                long documentId = result.getLong("document_id");
                                SriDeclarationConfigService.Concept concept = SriDeclarationConfigService.Concept.valueOf(result.getString("concept"));
                                // Every id in the IN list was seeded above, so computeIfAbsent
                                // only creates a map for a document_id that was not seeded.
                                output.computeIfAbsent(documentId, ignored -> new EnumMap<>(SriDeclarationConfigService.Concept.class))
                                        .put(concept, nullToEmpty(result.getString("casillero")));
                            } catch (Exception ignored) {
                                // Se ignoran conceptos no reconocidos sin interrumpir el lote completo.
                            }
                        }
                    }
                }
            }
            return output;
        } catch (SQLException exception) {
            throw new IllegalStateException("No fue posible leer clasificaciones 104 en lote", exception);
        }
    }

    /**
     * Returns the status of the most recently updated concept row. It returns SUGERIDO when the
     * document has no row, when the status is blank, or when the query fails.
     */
    public String statusFor(long documentId, SriDocumentType type) {
        if (type == null || !type.isTaxDocument()) return "NO APLICA";
        try (var connection = Database.get().connect()) {
            // save writes one status to every concept it receives, but concept rows left out of
            // that call keep their older status, so the newest updated_at decides which status is
            // reported.
            try (PreparedStatement s = connection.prepareStatement("SELECT status FROM sri_form104_classification WHERE document_id=? ORDER BY updated_at DESC LIMIT 1")) {
                s.setLong(1, documentId);
                try (ResultSet rs = s.executeQuery()) {
                    if (rs.next() && !nullToEmpty(rs.getString(1)).isBlank()) return rs.getString(1);
                }
            }
            return "SUGERIDO";
        } catch (SQLException ignored) { return "SUGERIDO"; }
    }

    /**
     * Upserts each concept-to-box pair of codes with the same status in one transaction. An empty
     * map queues nothing, but the commit still runs.
     */
    public void save(long documentId, Map<SriDeclarationConfigService.Concept, String> codes, String status) {
        // contains is exact and case-sensitive: "REVISADO" is kept, while "revisado", null or any
        // unknown text is stored as MODIFICADO.
        String normalized = STATUSES.contains(status) ? status : "MODIFICADO";
        try (var connection = Database.get().connect()) {
            // With autocommit off, the rows are written together by the commit after executeBatch.
            connection.setAutoCommit(false);
            try (var statement = connection.prepareStatement(
                    "INSERT INTO sri_form104_classification(document_id,concept,casillero,status,updated_at) VALUES(?,?,?,?,?) ON CONFLICT(document_id,concept) DO UPDATE SET casillero=excluded.casillero,status=excluded.status,updated_at=excluded.updated_at")) {
                for (var entry : codes.entrySet()) {
                    statement.setLong(1, documentId);
                    statement.setString(2, entry.getKey().name());
                    statement.setString(3, nullToEmpty(entry.getValue()));
                    statement.setString(4, normalized);
                    // now() is read once per entry, so the rows of one save can carry slightly
                    // different timestamps.
                    statement.setString(5, LocalDateTime.now().toString());
                    statement.addBatch();
                }
                statement.executeBatch();
            }
            connection.commit();
        } catch (SQLException exception) {
            throw new IllegalStateException("No fue posible guardar la clasificación del documento", exception);
        }
    }

    /**
     * Deletes all concept rows of the document. Afterwards statusFor returns SUGERIDO and codeFor
     * falls back to defaults.
     */
    public void clear(long documentId) {
        try (var connection = Database.get().connect();
             var statement = connection.prepareStatement("DELETE FROM sri_form104_classification WHERE document_id=?")) {
            statement.setLong(1, documentId);
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Returns true for a null or blank code without querying. Otherwise it trims the code and
     * reports whether any concept row of the document holds exactly that casillero. A failed query
     * returns false.
     */
    public boolean hasCode(long documentId, String code) {
        if (code == null || code.isBlank()) return true;
        try (var connection = Database.get().connect();
             var statement = connection.prepareStatement("SELECT 1 FROM sri_form104_classification WHERE document_id=? AND casillero=? LIMIT 1")) {
            statement.setLong(1, documentId);
            statement.setString(2, code.trim());
            try (var result = statement.executeQuery()) {
                return result.next();
            }
        } catch (SQLException ignored) { return false; }
    }

    /**
     * Recupera el estado 104 más reciente de cada documento sin ejecutar una consulta individual por documento.
     *
     * <p>Mantiene el contrato de {@link #statusFor(long, SriDocumentType)} para documentos tributarios:
     * ausencia de registro equivale a SUGERIDO.</p>
     */
    public Map<Long, String> statusesForDocuments(Collection<Long> documentIds) {
        LinkedHashMap<Long, String> output = new LinkedHashMap<>();
        List<Long> ids = distinctPositiveIds(documentIds);
        if (ids.isEmpty()) return output;
        // Every id starts as SUGERIDO, the same answer statusFor gives when a tax document has no
        // row. Rows found below overwrite this default.
        for (Long id : ids) output.put(id, "SUGERIDO");

        try (Connection connection = Database.get().connect()) {
            for (List<Long> chunk : partitionIds(ids, 700)) {
                // The inner query finds each document's newest updated_at within the chunk, and
                // the join keeps only rows carrying that timestamp. If several concept rows share
                // it, each one is read and the last put wins.
                try (PreparedStatement statement = connection.prepareStatement(
                        "SELECT c.document_id,c.status FROM sri_form104_classification c "
                                + "JOIN (SELECT document_id,MAX(updated_at) max_updated FROM sri_form104_classification "
                                + "WHERE document_id IN (" + String.join(",", Collections.nCopies(chunk.size(), "?")) + ") GROUP BY document_id) x "
                                + "ON x.document_id=c.document_id AND x.max_updated=c.updated_at")) {
                    int index = 1;
                    for (Long id : chunk) statement.setLong(index++, id);
                    try (ResultSet result = statement.executeQuery()) {
                        while (result.next()) {
                            String status = nullToEmpty(result.getString("status"));
                            // A blank stored status leaves the SUGERIDO default in place.
                            if (!status.isBlank()) output.put(result.getLong("document_id"), status);
                        }
                    }
                }
            }
            return output;
        } catch (SQLException exception) {
            throw new IllegalStateException("No fue posible leer estados 104 en lote", exception);
        }
    }

    /**
     * Recupera las exclusiones 104/ATS de la compañía dentro del período de emisión indicado.
     *
     * <p>Los documentos sin RUC de compañía se asocian por el RUC emisor o la identificación del receptor.</p>
     */
    public Set<Long> excludedForCompanyPeriod(String companyRuc, LocalDate from, LocalDate to) {
        // A null or blank RUC returns an empty set without querying. The from and to bounds are
        // each optional.
        LinkedHashSet<Long> excluded = new LinkedHashSet<>();
        if (companyRuc == null || companyRuc.isBlank()) return excluded;
        // EcuadorIdMatcher.equivalents supplies the forms of the RUC to match. If it returns none,
        // the RUC with every non-alphanumeric character removed is used on its own, e.g. "AB-12 3"
        // becomes "AB123".
        List<String> company = new ArrayList<>(EcuadorIdMatcher.equivalents(companyRuc));
        if (company.isEmpty()) company.add(companyRuc.replaceAll("[^A-Za-z0-9]", ""));
        // keys holds one placeholder per form and is reused in three IN lists, so the statement
        // takes three times as many id parameters as there are forms.
        String keys = String.join(",", Collections.nCopies(company.size(), "?"));
        StringBuilder sql = new StringBuilder("SELECT t.document_id FROM sri_tax_inclusion t "
                + "JOIN sri_emitted_documents d ON d.id=t.document_id "
                + "WHERE t.include_104_ats=0 AND (d.company_ruc IN (" + keys + ") OR "
                + "((d.company_ruc IS NULL OR TRIM(d.company_ruc)='') AND (d.issuer_ruc IN (" + keys + ") OR d.recipient_id IN (" + keys + "))))");
        // Both bounds are inclusive, and issue_date is compared with the LocalDate.toString text
        // (yyyy-MM-dd).
        if (from != null) sql.append(" AND d.issue_date>=?");
        if (to != null) sql.append(" AND d.issue_date<=?");
        try (Connection connection = Database.get().connect(); PreparedStatement statement = connection.prepareStatement(sql.toString())) {
            int index = 1;
            // Binds the forms once for each of the three IN lists, in the order the lists appear,
            // and then the dates. With two forms, the ids fill parameters 1 to 6, from takes 7,
            // and to takes 8, or 7 when from is null.
            for (int group = 0; group < 3; group++) for (String id : company) statement.setString(index++, id);
            if (from != null) statement.setString(index++, from.toString());
            if (to != null) statement.setString(index, to.toString());
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) excluded.add(result.getLong(1));
            }
            return excluded;
        } catch (SQLException exception) {
            throw new IllegalStateException("No fue posible leer omisiones 104/ATS del período", exception);
        }
    }

    /**
     * Returns the given ids that are explicitly marked include_104_ats=0. Ids with no inclusion
     * row count as included, so they are absent from the result.
     */
    public Set<Long> excludedFor104Ats(Collection<Long> documentIds) {
        LinkedHashSet<Long> excluded = new LinkedHashSet<>();
        List<Long> ids = distinctPositiveIds(documentIds);
        if (ids.isEmpty()) return excluded;
        try (Connection connection = Database.get().connect()) {
            for (List<Long> chunk : partitionIds(ids, 700)) {
                try (PreparedStatement statement = connection.prepareStatement(
                        "SELECT document_id FROM sri_tax_inclusion WHERE include_104_ats=0 AND document_id IN ("
                                + String.join(",", Collections.nCopies(chunk.size(), "?")) + ")")) {
                    int index = 1;
                    for (Long id : chunk) statement.setLong(index++, id);
                    try (ResultSet result = statement.executeQuery()) {
                        while (result.next()) excluded.add(result.getLong(1));
                    }
                }
            }
            return excluded;
        } catch (SQLException exception) {
            throw new IllegalStateException("No fue posible leer la selección 104/ATS del período", exception);
        }
    }

    /**
     * Drops nulls and ids of zero or less, and removes duplicates while keeping first-seen order.
     * For example, [5, null, 0, 5, 3] becomes [5, 3]. Null or empty input gives an empty immutable
     * list.
     */
    private static List<Long> distinctPositiveIds(Collection<Long> documentIds) {
        if (documentIds == null || documentIds.isEmpty()) return List.of();
        return documentIds.stream().filter(Objects::nonNull).filter(id -> id > 0).distinct().toList();
    }

    /**
     * Splits ids into consecutive subList views of at most batchSize elements, with the last chunk
     * holding the remainder. The views stay tied to ids, which here is the unmodifiable list built
     * by distinctPositiveIds.
     */
    private static List<List<Long>> partitionIds(List<Long> ids, int batchSize) {
        List<List<Long>> chunks = new ArrayList<>();
        for (int start = 0; start < ids.size(); start += batchSize) {
            chunks.add(ids.subList(start, Math.min(ids.size(), start + batchSize)));
        }
        return chunks;
    }

    /** Por defecto el documento participa; el usuario debe desmarcarlo para sacarlo del 104 y ATS. */
    public boolean isIncludedFor104Ats(long documentId) {
        // Non-positive ids are reported as included without a query, and so is a failed query.
        if (documentId <= 0) return true;
        try (var connection = Database.get().connect();
             var statement = connection.prepareStatement("SELECT include_104_ats FROM sri_tax_inclusion WHERE document_id=?")) {
            statement.setLong(1, documentId);
            // A document is excluded only when its row exists and include_104_ats is 0; a missing
            // row means included.
            try (var result = statement.executeQuery()) { return !result.next() || result.getInt(1) != 0; }
        } catch (SQLException ignored) { return true; }
    }

    /**
     * Returns every document marked include_104_ats=0, across all companies and periods.
     */
    public Set<Long> excludedFor104Ats() {
        LinkedHashSet<Long> excluded = new LinkedHashSet<>();
        try (var connection = Database.get().connect();
             var statement = connection.prepareStatement("SELECT document_id FROM sri_tax_inclusion WHERE include_104_ats=0");
             var result = statement.executeQuery()) {
            while (result.next()) excluded.add(result.getLong(1));
            return excluded;
        } catch (SQLException exception) {
            throw new IllegalStateException("No fue posible leer la selección 104/ATS", exception);
        }
    }

    /**
     * Non-positive ids are ignored silently. Otherwise one row per document is inserted, or
     * updated on conflict with the new flag and timestamp.
     */
    public void setIncludedFor104Ats(long documentId, boolean included) {
        if (documentId <= 0) return;
        try (var connection = Database.get().connect();
             var statement = connection.prepareStatement(
                     "INSERT INTO sri_tax_inclusion(document_id,include_104_ats,updated_at) VALUES(?,?,?) ON CONFLICT(document_id) DO UPDATE SET include_104_ats=excluded.include_104_ats,updated_at=excluded.updated_at")) {
            statement.setLong(1, documentId);
            statement.setInt(2, included ? 1 : 0);
            statement.setString(3, LocalDateTime.now().toString());
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException("No fue posible actualizar la selección 104/ATS", exception);
        }
    }

    /** Actualiza varias marcas de participación 104/ATS en una única transacción. */
    public int setIncludedFor104Ats(Collection<Long> documentIds, boolean included) {
        // Null or empty input returns 0 without opening a connection.
        if (documentIds == null || documentIds.isEmpty()) return 0;
        int updated = 0;
        try (var connection = Database.get().connect()) {
            connection.setAutoCommit(false);
            try (var statement = connection.prepareStatement(
                    "INSERT INTO sri_tax_inclusion(document_id,include_104_ats,updated_at) VALUES(?,?,?) ON CONFLICT(document_id) DO UPDATE SET include_104_ats=excluded.include_104_ats,updated_at=excluded.updated_at")) {
                // All rows written by this call share a single timestamp.
                String updatedAt = LocalDateTime.now().toString();
                for (Long documentId : documentIds) {
                    // Null and non-positive ids are skipped, and they are not counted.
                    if (documentId == null || documentId <= 0) continue;
                    statement.setLong(1, documentId);
                    statement.setInt(2, included ? 1 : 0);
                    statement.setString(3, updatedAt);
                    statement.addBatch();
                    // updated counts queued rows, not rows the database changed. A repeated id is
                    // queued and counted twice, and both writes set the same value.
                    updated++;
                }
                // If every id was skipped, an empty batch runs, the commit still happens, and the
                // method returns 0.
                statement.executeBatch();
            }
            connection.commit();
            return updated;
        } catch (SQLException exception) {
            throw new IllegalStateException("No fue posible actualizar en lote la selección 104/ATS", exception);
        }
    }

    private static String nullToEmpty(String value) { return value == null ? "" : value; }
}
