/*
 * Keeps one row of manual Formulario 103 values per company and month in a local table reached
 * through Database connections. The constructor creates the table before any call, so an instance
 * can load or save right away. Both load and save build the key with the same helpers (trimmed
 * company id, zero-padded year-month text), so a row written by save is found again by load. A
 * missing row reads back as no dependency with both amounts at zero.
 */
package com.pritelor.taxengine.modules.sri.extractor;

import com.pritelor.taxengine.core.db.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;

/**
 * Valores manuales básicos del Formulario 103 por empresa y mes:
 * dependencia, base del casillero 302 y valor del casillero 352.
 */
public final class SriForm103ManualRepository {

    /**
     * Schema creation runs on every construction; IF NOT EXISTS makes repeated instances harmless.
     */
    public SriForm103ManualRepository() {
        ensureSchema();
    }

    private void ensureSchema() {
        try (Connection connection = Database.get().connect();
             Statement statement = connection.createStatement()) {
            // The primary key on company and period allows one row per company and month, and the
            // ON CONFLICT clause in save depends on it.
            statement.execute("""
                CREATE TABLE IF NOT EXISTS sri_form103_period_values(
                    company_id TEXT NOT NULL,
                    period TEXT NOT NULL,
                    has_dependency INTEGER NOT NULL DEFAULT 0,
                    base_302 REAL NOT NULL DEFAULT 0,
                    retained_352 REAL NOT NULL DEFAULT 0,
                    updated_at TEXT NOT NULL,
                    PRIMARY KEY(company_id,period)
                )
                """);
            statement.execute("CREATE INDEX IF NOT EXISTS idx_sri103_period_company ON sri_form103_period_values(company_id,period)");
        } catch (SQLException e) {
            throw new IllegalStateException("No fue posible preparar los valores manuales del Formulario 103", e);
        }
    }

    /**
     * Looks up the single row for the normalized key and turns the stored integer flag back into a
     * boolean, where any non-zero value means true.
     */
    public ManualValues load(String companyId, SriTaxDraftService.Period period) {
        String sql = "SELECT has_dependency,base_302,retained_352 FROM sri_form103_period_values WHERE company_id=? AND period=?";
        try (Connection connection = Database.get().connect();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, normalizeCompanyId(companyId));
            statement.setString(2, formatPeriod(period));
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    return new ManualValues(
                        resultSet.getInt(1) != 0,
                        resultSet.getDouble(2),
                        resultSet.getDouble(3)
                    );
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("No fue posible cargar los valores manuales del Formulario 103", e);
        }
        // Reached only when no row exists for the key, so callers always get a value and never
        // null.
        return new ManualValues(false, 0, 0);
    }

    /**
     * Upserts the row for the company and month, overwriting every column of an existing row. When
     * hasDependency is false, both amounts are forced to zero. For example, save(c, p, false, 500,
     * 20) stores 0 and 0, and load then returns (false, 0, 0).
     */
    public void save(String companyId, SriTaxDraftService.Period period, boolean hasDependency, double base302, double retained352) {
        String sql = """
            INSERT INTO sri_form103_period_values(company_id,period,has_dependency,base_302,retained_352,updated_at)
            VALUES(?,?,?,?,?,?)
            ON CONFLICT(company_id,period) DO UPDATE SET
              has_dependency=excluded.has_dependency,
              base_302=excluded.base_302,
              retained_352=excluded.retained_352,
              updated_at=excluded.updated_at
            """;
        try (Connection connection = Database.get().connect();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, normalizeCompanyId(companyId));
            statement.setString(2, formatPeriod(period));
            statement.setInt(3, hasDependency ? 1 : 0);
            statement.setDouble(4, hasDependency ? base302 : 0);
            statement.setDouble(5, hasDependency ? retained352 : 0);
            // The timestamp is the local date-time text of the moment of saving. It is overwritten
            // on each upsert, so it records the last change, not the first.
            statement.setString(6, LocalDateTime.now().toString());
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("No fue posible guardar los valores manuales del Formulario 103", e);
        }
    }

    private static String formatPeriod(SriTaxDraftService.Period period) {
        // The year is padded to four digits and the month to two, so year 5, month 3 gives
        // "0005-03". A null period maps to one fixed key that all null-period calls share.
        return period == null ? "" : String.format("%04d-%02d", period.year(), period.month());
    }

    private static String normalizeCompanyId(String companyId) {
        // Trimming makes " ABC " and "ABC" address the same row. A null id maps to one shared key.
        return companyId == null ? "" : companyId.trim();
    }

    public record ManualValues(boolean hasDependency, double base302, double retained352) {
    }
}
