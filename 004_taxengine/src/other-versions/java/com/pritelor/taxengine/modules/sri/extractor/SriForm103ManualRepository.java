/*
 * Keeps one set of manually entered Form 103 values for each company and monthly period: a
 * dependency flag plus two amounts. The constructor creates the table before any read or write.
 * load returns the stored row, or a default with the flag false and both amounts zero, and save
 * inserts or overwrites that row. Both methods build the lookup key with the same trimming and
 * period formatting, so values written by save are found by load for the same inputs.
 */
package com.pritelor.taxengine.modules.sri.extractor;

import com.pritelor.taxengine.core.db.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;

public final class SriForm103ManualRepository {

    /**
     * Shape of the row returned by load; when no row exists, the flag is false and both amounts
     * are 0.
     */
    public record ManualValues(boolean hasDependency, double base302, double retained352) {}

    /**
     * The table DDL runs on every construction, and IF NOT EXISTS lets repeated construction leave
     * existing data untouched.
     */
    public SriForm103ManualRepository() {
        ensureSchema();
    }

    private void ensureSchema() {
        try (Connection c = Database.get().connect(); Statement st = c.createStatement()) {
            st.execute("""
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
            st.execute("CREATE INDEX IF NOT EXISTS idx_sri103_period_company ON sri_form103_period_values(company_id,period)");
        } catch (SQLException ex) {
            throw new IllegalStateException("No fue posible preparar los valores manuales del Formulario 103", ex);
        }
    }

    /**
     * Looks up by the trimmed company id and the formatted period. A null period maps to the empty
     * key, so it reads that single row instead of failing.
     */
    public ManualValues load(String companyId, SriTaxDraftService.Period period) {
        String sql = "SELECT has_dependency,base_302,retained_352 FROM sri_form103_period_values WHERE company_id=? AND period=?";
        try (Connection c = Database.get().connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, n(companyId));
            ps.setString(2, key(period));
            try (ResultSet rs = ps.executeQuery()) {
                // At most one row can match because (company_id, period) is the primary key; any
                // non-zero stored integer reads as true.
                if (rs.next()) return new ManualValues(rs.getInt(1) != 0, rs.getDouble(2), rs.getDouble(3));
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("No fue posible cargar los valores manuales del Formulario 103", ex);
        }
        // Reached only when no row matched, so callers never receive null.
        return new ManualValues(false, 0, 0);
    }

    /**
     * The first save for a company and period inserts a row; later saves overwrite the three
     * values and the timestamp of that same row.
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
        try (Connection c = Database.get().connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, n(companyId));
            ps.setString(2, key(period));
            ps.setInt(3, hasDependency ? 1 : 0);
            // Amounts are stored as zero when there is no dependency relationship
            ps.setDouble(4, hasDependency ? base302 : 0);
            ps.setDouble(5, hasDependency ? retained352 : 0);
            // Local date-time in ISO text without a zone offset.
            ps.setString(6, LocalDateTime.now().toString());
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new IllegalStateException("No fue posible guardar los valores manuales del Formulario 103", ex);
        }
    }

    /**
     * Year 2024 and month 3 give "2024-03"; zero padding keeps keys the same width, so text order
     * follows time order.
     */
    private static String key(SriTaxDraftService.Period p) {
        return p == null ? "" : String.format("%04d-%02d", p.year(), p.month());
    }

    /**
     * Null becomes "" and surrounding spaces are dropped, so " C1 " and "C1" address the same row.
     */
    private static String n(String s) { return s == null ? "" : s.trim(); }
}
