/*
 * Stores manual overrides of Form 104 codes for each company and period, and records an audit
 * trail of actions on that form. The constructor creates both tables. loadManualValues and
 * saveManualValues read and replace a period's MANUAL rows as a code-to-value map.
 * resetManualValues clears the period and logs it, and the two public log methods append
 * generation and recalculation events. Each method opens its own connection and normalizes company
 * id and period the same way, so the only required order is constructing the repository before
 * use.
 */
package com.pritelor.taxengine.modules.sri.extractor;

import com.pritelor.taxengine.core.db.Database;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SriForm104AuditRepository {

    public SriForm104AuditRepository() {
        ensureSchema();
    }

    private void ensureSchema() {
        try (Connection c = Database.get().connect(); Statement st = c.createStatement()) {
            // The source column defaults to MANUAL; this class reads and replaces only MANUAL
            // rows, while reset removes rows of every source.
            st.execute("""
                CREATE TABLE IF NOT EXISTS sri_form104_period_values(
                    company_id TEXT NOT NULL,
                    period TEXT NOT NULL,
                    code TEXT NOT NULL,
                    value REAL NOT NULL DEFAULT 0,
                    source TEXT NOT NULL DEFAULT 'MANUAL',
                    updated_at TEXT NOT NULL,
                    PRIMARY KEY(company_id,period,code)
                )
                """);
            // Audit rows are only inserted here; the autoincrement id follows insertion order, and
            // output_path stays null for events that produced no file.
            st.execute("""
                CREATE TABLE IF NOT EXISTS sri_form104_audit(
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    company_id TEXT NOT NULL,
                    period TEXT NOT NULL,
                    event_type TEXT NOT NULL,
                    detail TEXT,
                    output_path TEXT,
                    created_at TEXT NOT NULL
                )
                """);
            st.execute("CREATE INDEX IF NOT EXISTS idx_sri104_period_company ON sri_form104_period_values(company_id,period)");
            st.execute("CREATE INDEX IF NOT EXISTS idx_sri104_audit_company_period ON sri_form104_audit(company_id,period,created_at)");
        } catch (SQLException ex) {
            throw new IllegalStateException("No fue posible preparar la auditoría del Formulario 104", ex);
        }
    }

    /**
     * Codes come back in ascending text order because the LinkedHashMap keeps the ORDER BY
     * sequence; with nothing saved, the result is an empty map, never null.
     */
    public Map<String, Double> loadManualValues(String companyId, SriTaxDraftService.Form104Period period) {
        LinkedHashMap<String, Double> out = new LinkedHashMap<>();
        String sql = "SELECT code,value FROM sri_form104_period_values WHERE company_id=? AND period=? AND source='MANUAL' ORDER BY code";
        try (Connection c = Database.get().connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, n(companyId));
            ps.setString(2, key(period));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.put(rs.getString(1), rs.getDouble(2));
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("No fue posible cargar los valores manuales guardados del 104", ex);
        }
        return out;
    }

    /**
     * Replaces the whole manual set for the period: existing MANUAL rows are deleted first, then
     * each map entry is inserted. A null or empty map therefore just clears the manual values.
     */
    public void saveManualValues(String companyId, SriTaxDraftService.Form104Period period, Map<String, Double> values) {
        try (Connection c = Database.get().connect()) {
            // With auto-commit off, the delete and the inserts become visible together only at the
            // commit below.
            c.setAutoCommit(false);
            try (PreparedStatement del = c.prepareStatement(
                    "DELETE FROM sri_form104_period_values WHERE company_id=? AND period=? AND source='MANUAL'"
            )) {
                del.setString(1, n(companyId));
                del.setString(2, key(period));
                del.executeUpdate();
            }
            if (values != null && !values.isEmpty()) {
                try (PreparedStatement ps = c.prepareStatement(
                        "INSERT INTO sri_form104_period_values(company_id,period,code,value,source,updated_at) VALUES(?,?,?,?,?,?)"
                )) {
                    // A single timestamp is shared by every row written in this save.
                    String now = LocalDateTime.now().toString();
                    for (Map.Entry<String, Double> e : values.entrySet()) {
                        ps.setString(1, n(companyId));
                        ps.setString(2, key(period));
                        // Keys are trimmed, so "401" and " 401" become the same code; the second
                        // insert then collides on the primary key and the batch throws.
                        ps.setString(3, n(e.getKey()));
                        // A null value is stored as 0.0 because the column is NOT NULL.
                        ps.setDouble(4, e.getValue() == null ? 0.0 : e.getValue());
                        ps.setString(5, "MANUAL");
                        ps.setString(6, now);
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }
            }
            c.commit();
        } catch (SQLException ex) {
            throw new IllegalStateException("No fue posible guardar los valores manuales del 104", ex);
        }
    }

    /**
     * Deletes every row for the period regardless of source, then writes a RESTABLECER audit entry
     * on a separate connection. The delete is already applied when that audit insert runs.
     */
    public void resetManualValues(String companyId, SriTaxDraftService.Form104Period period) {
        try (Connection c = Database.get().connect(); PreparedStatement ps = c.prepareStatement(
                "DELETE FROM sri_form104_period_values WHERE company_id=? AND period=?"
        )) {
            ps.setString(1, n(companyId));
            ps.setString(2, key(period));
            ps.executeUpdate();
            log(companyId, period, "RESTABLECER", "Valores manuales restablecidos desde documentos", null);
        } catch (SQLException ex) {
            throw new IllegalStateException("No fue posible restablecer el 104", ex);
        }
    }

    /**
     * Records the generated file's path, with the manual field count embedded in the detail; for
     * example, 3 gives "Excel 104 generado con 3 casillero(s) manual(es)".
     */
    public void logGenerated(String companyId, SriTaxDraftService.Form104Period period, Path output, int manualFields) {
        log(companyId, period, "GENERAR_EXCEL", "Excel 104 generado con " + manualFields + " casillero(s) manual(es)", output);
    }

    public void logRecalculated(String companyId, SriTaxDraftService.Form104Period period, int manualFields) {
        log(companyId, period, "RECALCULAR", "Recalculado conservando " + manualFields + " casillero(s) manual(es)", null);
    }

    /**
     * Shared insert for every audit event. The output path is made absolute and normalized so
     * entries do not depend on the working directory, and a null output is stored as SQL NULL.
     */
    private void log(String companyId, SriTaxDraftService.Form104Period period, String event, String detail, Path output) {
        try (Connection c = Database.get().connect(); PreparedStatement ps = c.prepareStatement(
                "INSERT INTO sri_form104_audit(company_id,period,event_type,detail,output_path,created_at) VALUES(?,?,?,?,?,?)"
        )) {
            ps.setString(1, n(companyId));
            ps.setString(2, key(period));
            ps.setString(3, event);
            ps.setString(4, n(detail));
            ps.setString(5, output == null ? null : output.toAbsolutePath().normalize().toString());
            ps.setString(6, LocalDateTime.now().toString());
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new IllegalStateException("No fue posible registrar la auditoría del Formulario 104", ex);
        }
    }

    /**
     * The stored period string comes from the period's own key method; a null period uses "".
     */
    private static String key(SriTaxDraftService.Form104Period p) { return p == null ? "" : p.key(); }
    private static String n(String s) { return s == null ? "" : s.trim(); }
}
