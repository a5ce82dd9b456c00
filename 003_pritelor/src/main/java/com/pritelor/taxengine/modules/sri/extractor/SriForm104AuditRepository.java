/*
 * Stores manual Formulario 104 cell values per company and period in one table and an append-only
 * event log in another. saveManualValues replaces the whole manual set for a period, and
 * loadManualValues reads it back in code order. resetManualValues wipes the period and records an
 * event. logGenerated and logRecalculated only add audit rows. Every method builds its keys with
 * the same trimming and period-key helpers, so reads match earlier writes.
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

/**
 * Persistencia local de valores manuales del Formulario 104 y de su auditoría.
 *
 * El objetivo es:
 * - recordar ajustes manuales por empresa/período
 * - conservar un rastro de recálculo y generación de archivo
 */
public final class SriForm104AuditRepository {

    /**
     * Both tables and their indexes exist before any method runs, so no call has to check the
     * schema.
     */
    public SriForm104AuditRepository() {
        ensureSchema();
    }

    private void ensureSchema() {
        try (Connection connection = Database.get().connect();
             Statement statement = connection.createStatement()) {
            // The key on company, period and cell code holds one value per cell. Rows inserted
            // without a source default to MANUAL, which is the only source the load and save
            // queries look at.
            statement.execute("""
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
            // Audit rows have no uniqueness beyond the autoincrement id, so every logged event
            // adds a new row and nothing is ever updated.
            statement.execute("""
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
            statement.execute("CREATE INDEX IF NOT EXISTS idx_sri104_period_company ON sri_form104_period_values(company_id,period)");
            // The audit index covers company, period and creation time in that order.
            statement.execute("CREATE INDEX IF NOT EXISTS idx_sri104_audit_company_period ON sri_form104_audit(company_id,period,created_at)");
        } catch (SQLException e) {
            throw new IllegalStateException("No fue posible preparar la auditoría del Formulario 104", e);
        }
    }

    /**
     * Returns only MANUAL rows for the period, sorted by code. The LinkedHashMap keeps that order
     * for the caller. The result is an empty map, not null, when nothing is stored.
     */
    public Map<String, Double> loadManualValues(String companyId, SriTaxDraftService.Form104Period period) {
        LinkedHashMap<String, Double> values = new LinkedHashMap<>();
        String sql = "SELECT code,value FROM sri_form104_period_values WHERE company_id=? AND period=? AND source='MANUAL' ORDER BY code";
        try (Connection connection = Database.get().connect();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, normalizeCompanyId(companyId));
            statement.setString(2, formatPeriod(period));
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    values.put(resultSet.getString(1), resultSet.getDouble(2));
                }
            }
            return values;
        } catch (SQLException e) {
            throw new IllegalStateException("No fue posible cargar los valores manuales guardados del 104", e);
        }
    }

    /**
     * Replaces the period's manual set: old MANUAL rows are deleted, then the given entries are
     * inserted. The commit comes only after both steps finish, so a later load sees either the old
     * set or the new one.
     */
    public void saveManualValues(String companyId, SriTaxDraftService.Form104Period period, Map<String, Double> values) {
        try (Connection connection = Database.get().connect()) {
            // With auto-commit off, the delete and the batch insert become one unit that is
            // committed together.
            connection.setAutoCommit(false);
            try (PreparedStatement delete = connection.prepareStatement(
                "DELETE FROM sri_form104_period_values WHERE company_id=? AND period=? AND source='MANUAL'")) {
                delete.setString(1, normalizeCompanyId(companyId));
                delete.setString(2, formatPeriod(period));
                delete.executeUpdate();
            }
            // A null or empty map skips the insert, so the call leaves the period with no manual
            // values.
            if (values != null && !values.isEmpty()) {
                try (PreparedStatement insert = connection.prepareStatement(
                    "INSERT INTO sri_form104_period_values(company_id,period,code,value,source,updated_at) VALUES(?,?,?,?,?,?)")) {
                    // One timestamp is taken for the whole batch, so every row of a single save
                    // carries the same updated_at.
                    String now = LocalDateTime.now().toString();
                    for (Map.Entry<String, Double> entry : values.entrySet()) {
                        insert.setString(1, normalizeCompanyId(companyId));
                        insert.setString(2, formatPeriod(period));
                        // Cell codes are trimmed like company ids, so " 401 " is stored as "401".
                        // Two keys that differ only in spaces would hit the same primary key
                        // within one batch, and the resulting SQLException is rethrown as
                        // IllegalStateException.
                        insert.setString(3, normalizeCompanyId(entry.getKey()));
                        // A null map value is stored as 0, to satisfy the NOT NULL column.
                        insert.setDouble(4, entry.getValue() == null ? 0 : entry.getValue());
                        insert.setString(5, "MANUAL");
                        insert.setString(6, now);
                        insert.addBatch();
                    }
                    insert.executeBatch();
                }
            }
            connection.commit();
        } catch (SQLException e) {
            throw new IllegalStateException("No fue posible guardar los valores manuales del 104", e);
        }
    }

    /**
     * Unlike saveManualValues, this delete ignores the source column and removes every stored
     * value for the company and period.
     */
    public void resetManualValues(String companyId, SriTaxDraftService.Form104Period period) {
        try (Connection connection = Database.get().connect();
             PreparedStatement delete = connection.prepareStatement(
                 "DELETE FROM sri_form104_period_values WHERE company_id=? AND period=?")) {
            delete.setString(1, normalizeCompanyId(companyId));
            delete.setString(2, formatPeriod(period));
            delete.executeUpdate();
            // The audit event is written only after the delete succeeds, and it uses its own
            // connection through appendAuditEvent. If the delete throws, no event is recorded.
            appendAuditEvent(companyId, period, "RESTABLECER", "Valores manuales restablecidos desde documentos", null);
        } catch (SQLException e) {
            throw new IllegalStateException("No fue posible restablecer el 104", e);
        }
    }

    /**
     * Records a generation event with the count of manual cells and the output file location. No
     * stored values are touched.
     */
    public void logGenerated(String companyId, SriTaxDraftService.Form104Period period, Path outputPath, int manualCells) {
        appendAuditEvent(companyId, period, "GENERAR_EXCEL",
            "Excel 104 generado con " + manualCells + " casillero(s) manual(es)",
            outputPath);
    }

    /**
     * Records a recalculation event with the count of preserved cells. It writes no file path and
     * changes no values.
     */
    public void logRecalculated(String companyId, SriTaxDraftService.Form104Period period, int preservedCells) {
        appendAuditEvent(companyId, period, "RECALCULAR",
            "Recalculado conservando " + preservedCells + " casillero(s) manual(es)",
            null);
    }

    private void appendAuditEvent(
        String companyId,
        SriTaxDraftService.Form104Period period,
        String eventType,
        String detail,
        Path outputPath
    ) {
        try (Connection connection = Database.get().connect();
             PreparedStatement statement = connection.prepareStatement(
                 "INSERT INTO sri_form104_audit(company_id,period,event_type,detail,output_path,created_at) VALUES(?,?,?,?,?,?)")) {
            statement.setString(1, normalizeCompanyId(companyId));
            statement.setString(2, formatPeriod(period));
            statement.setString(3, eventType);
            // The detail text goes through the same trimming helper, so a null detail is stored as
            // an empty string, not NULL.
            statement.setString(4, normalizeCompanyId(detail));
            // The path is made absolute and normalized before storage, so a relative
            // "out/../f.xlsx" is saved as the absolute path ending in "f.xlsx". A null path stays
            // NULL.
            statement.setString(5, outputPath == null ? null : outputPath.toAbsolutePath().normalize().toString());
            statement.setString(6, LocalDateTime.now().toString());
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("No fue posible registrar la auditoría del Formulario 104", e);
        }
    }

    private static String formatPeriod(SriTaxDraftService.Form104Period period) {
        // The period key comes from Form104Period.key(), so this table uses whatever text that
        // method produces, not the year-month format of the Formulario 103 repository.
        return period == null ? "" : period.key();
    }

    private static String normalizeCompanyId(String companyId) {
        return companyId == null ? "" : companyId.trim();
    }
}
