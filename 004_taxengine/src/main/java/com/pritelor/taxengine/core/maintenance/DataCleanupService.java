/*
 * Deletes one company's stored data for a chosen module, or for all modules, and can limit the
 * deletion to a single month. cleanup first creates a backup. It then runs the database deletions
 * for the scope on one connection with auto-commit off and commits them together. ATS files in the
 * data directory are removed only after that commit succeeds. Each helper returns a count that is
 * added to the result together with a per-module detail text, and a null period means every period
 * of the company.
 */
package com.pritelor.taxengine.core.maintenance;

import com.pritelor.taxengine.core.backup.BackupManager;
import com.pritelor.taxengine.core.data.DataPaths;
import com.pritelor.taxengine.core.db.Database;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Limpieza destructiva protegida. Primero crea un respaldo; después borra en una
 * transacción. Los archivos se eliminan solo una vez confirmada la base.
 */
public final class DataCleanupService {

    public enum Scope {
        DOCUMENTOS_TRIBUTARIOS("Documentos Tributarios"),
        ATS("ATS"),
        ANALISIS_TRIBUTARIO("Utilitarios Tributarios · Análisis 103/104"),
        SCVS("SCVS"),
        GESTION_LABORAL("Gestión Laboral"),
        UTILITARIOS_LABORALES("Utilitarios Laborales"),
        TODO_EMPRESA("Toda la empresa");
        private final String label;
        Scope(String label) { this.label = label; }
        @Override public String toString() { return label; }
    }

    /**
     * affected adds up database rows and deleted ATS files. detail joins the per-module counts
     * with " · ".
     */
    public record CleanupResult(Path backup, int affected, String detail) {}

    /**
     * Both arguments are checked before the backup is taken. The backup label has the form
     * ANTES_LIMPIEZA_<scope>_<company> followed by _<yyyy-MM> for one month or _TODO for all
     * periods.
     */
    public CleanupResult cleanup(String companyId, Scope scope, YearMonth period) {
        if (companyId == null || companyId.isBlank()) throw new IllegalArgumentException("Empresa requerida.");
        if (scope == null) throw new IllegalArgumentException("Módulo / alcance requerido.");
        Path backup = new BackupManager().createBackup("ANTES_LIMPIEZA_" + scope.name() + "_" + companyId +
                (period == null ? "_TODO" : "_" + period));
        int affected = 0; List<String> detail = new ArrayList<>();
        try (Connection conn = Database.get().connect()) {
            // With auto-commit off, all module deletions form one transaction. The commit is
            // reached only if every helper finishes; otherwise the exception is rethrown with the
            // backup path in its message.
            conn.setAutoCommit(false);
            if (scope == Scope.DOCUMENTOS_TRIBUTARIOS || scope == Scope.TODO_EMPRESA) { int n = deleteSri(conn, companyId, period); affected += n; detail.add("Documentos: " + n); }
            if (scope == Scope.ANALISIS_TRIBUTARIO || scope == Scope.TODO_EMPRESA) { int n = deleteTaxAnalysis(conn, companyId, period); affected += n; detail.add("Análisis tributario: " + n); }
            if (scope == Scope.SCVS || scope == Scope.TODO_EMPRESA) { int n = deleteScvs(conn, companyId, period); affected += n; detail.add("SCVS: " + n); }
            if (scope == Scope.GESTION_LABORAL || scope == Scope.TODO_EMPRESA) { int n = deleteLabor(conn, companyId, period); affected += n; detail.add("Gestión Laboral: " + n); }
            if (scope == Scope.UTILITARIOS_LABORALES || scope == Scope.TODO_EMPRESA) { int n = deleteUtilities(conn, companyId, period); affected += n; detail.add("Utilitarios: " + n); }
            conn.commit();
        } catch (Exception ex) {
            throw new IllegalStateException("No fue posible ejecutar la limpieza. El respaldo previo quedó conservado en " + backup, ex);
        }
        // Runs only after the commit, so files are never removed for database changes that did not
        // commit. File errors are swallowed inside deleteTree. For scope ATS alone, the
        // transaction commits with no changes.
        if (scope == Scope.ATS || scope == Scope.TODO_EMPRESA) { int n = deleteAtsFiles(companyId, period); affected += n; detail.add("ATS archivos: " + n); }
        return new CleanupResult(backup, affected, String.join(" · ", detail));
    }

    /**
     * The subquery selects the company's documents, and for a month those whose issue_date lies
     * between the first and last day of that month as ISO text. Child tables are cleared first,
     * then the per-period value tables keyed by the yyyy-MM string, then the documents themselves.
     * The returned count covers only the document rows.
     */
    private int deleteSri(Connection conn, String company, YearMonth period) throws SQLException {
        String range = period == null ? "" : " AND issue_date>=? AND issue_date<=?";
        String sub = "SELECT id FROM sri_emitted_documents WHERE company_ruc=?" + range;
        // exec binds the company and the month bounds to the subquery's placeholders, in that
        // order.
        for (String table : new String[]{"sri_additional_fields", "sri_document_lines", "sri_document_meta", "sri_form104_classification", "sri_manual_documents", "sri_retention_lines", "sri_retention_meta", "sri_tax_inclusion", "sri_tax_totals"})
            exec(conn, "DELETE FROM " + table + " WHERE document_id IN (" + sub + ")", company, period);
        if (period == null) {
            execSimple(conn, "DELETE FROM sri_form104_period_values WHERE company_id=?", company);
            execSimple(conn, "DELETE FROM sri_form104_audit WHERE company_id=?", company);
            if (tableExists(conn, "sri_form103_period_values")) execSimple(conn, "DELETE FROM sri_form103_period_values WHERE company_id=?", company);
        } else {
            execSimple(conn, "DELETE FROM sri_form104_period_values WHERE company_id=? AND period=?", company, period.toString());
            execSimple(conn, "DELETE FROM sri_form104_audit WHERE company_id=? AND period=?", company, period.toString());
            if (tableExists(conn, "sri_form103_period_values")) execSimple(conn, "DELETE FROM sri_form103_period_values WHERE company_id=? AND period=?", company, period.toString());
        }
        return exec(conn, "DELETE FROM sri_emitted_documents WHERE company_ruc=?" + range, company, period);
    }

    /**
     * For all periods, every listed table that exists is cleared for the company, including
     * employees and contracts. For a month, only period-keyed and date-ranged tables are touched,
     * and master data is kept. Date ranges run from day 1 to the month's last day, for example day
     * 28 for a February in a non-leap year.
     */
    private int deleteLabor(Connection conn, String company, YearMonth period) throws SQLException {
        int n = 0;
        if (period == null) {
            for (String table : new String[]{"labor_payroll_observations", "labor_payroll_schedules", "labor_absences", "labor_payroll_audit", "labor_payroll_adjustments", "labor_payroll_runs", "labor_overtime", "labor_vacations", "labor_salary_history", "labor_current_salary_effective", "labor_employment_relations", "labor_dependents", "labor_contracts", "labor_iess_consolidated", "labor_manual_benefits", "labor_payroll_concepts", "labor_ministry_profiles", "labor_settings", "labor_employees"}) {
                if (tableExists(conn, table)) n += execSimple(conn, "DELETE FROM " + table + " WHERE company_id=?", company);
            }
        } else {
            if (tableExists(conn, "labor_payroll_observations")) n += execSimple(conn, "DELETE FROM labor_payroll_observations WHERE company_id=? AND period=?", company, period.toString());
            if (tableExists(conn, "labor_payroll_audit")) n += execSimple(conn, "DELETE FROM labor_payroll_audit WHERE company_id=? AND period=?", company, period.toString());
            if (tableExists(conn, "labor_payroll_adjustments")) n += execSimple(conn, "DELETE FROM labor_payroll_adjustments WHERE company_id=? AND period=?", company, period.toString());
            if (tableExists(conn, "labor_payroll_runs")) n += execSimple(conn, "DELETE FROM labor_payroll_runs WHERE company_id=? AND period=?", company, period.toString());
            if (tableExists(conn, "labor_absences")) n += execSimple(conn, "DELETE FROM labor_absences WHERE company_id=? AND date_from>=? AND date_from<=?", company, period.atDay(1).toString(), period.atEndOfMonth().toString());
            if (tableExists(conn, "labor_iess_consolidated")) n += execSimple(conn, "DELETE FROM labor_iess_consolidated WHERE company_id=? AND period=?", company, period.toString());
            if (tableExists(conn, "labor_overtime")) n += execSimple(conn, "DELETE FROM labor_overtime WHERE company_id=? AND work_date>=? AND work_date<=?", company, period.atDay(1).toString(), period.atEndOfMonth().toString());
            if (tableExists(conn, "labor_vacations")) n += execSimple(conn, "DELETE FROM labor_vacations WHERE company_id=? AND event_date>=? AND event_date<=?", company, period.atDay(1).toString(), period.atEndOfMonth().toString());
        }
        return n;
    }

    /**
     * Declaration imports are matched on the integers fiscal_year and fiscal_month rather than
     * period text. Their ids are collected first, so that values can be deleted for each import
     * before the imports themselves. Annex runs and RDEP complements filter by year only, so a
     * single month clears the whole tax year in those two tables.
     */
    private int deleteTaxAnalysis(Connection conn, String company, YearMonth period) throws SQLException {
        int n = 0;
        if (tableExists(conn, "tax_declaration_imports")) {
            String where = period == null ? "company_id=?" : "company_id=? AND fiscal_year=? AND fiscal_month=?";
            List<Long> ids = new ArrayList<>();
            try (PreparedStatement ps = conn.prepareStatement("SELECT id FROM tax_declaration_imports WHERE " + where)) {
                ps.setString(1, company); if (period != null) { ps.setInt(2, period.getYear()); ps.setInt(3, period.getMonthValue()); }
                try (ResultSet rs = ps.executeQuery()) { while (rs.next()) ids.add(rs.getLong(1)); }
            }
            for (Long id : ids) {
                if (tableExists(conn, "tax_declaration_values")) try (PreparedStatement ps = conn.prepareStatement("DELETE FROM tax_declaration_values WHERE import_id=?")) { ps.setLong(1, id); n += ps.executeUpdate(); }
            }
            try (PreparedStatement ps = conn.prepareStatement("DELETE FROM tax_declaration_imports WHERE " + where)) { ps.setString(1, company); if (period != null) { ps.setInt(2, period.getYear()); ps.setInt(3, period.getMonthValue()); } n += ps.executeUpdate(); }
        }
        if (tableExists(conn, "tax_annex_runs")) n += period == null ? execSimple(conn, "DELETE FROM tax_annex_runs WHERE company_id=?", company) : execSimple(conn, "DELETE FROM tax_annex_runs WHERE company_id=? AND tax_year=?", company, String.valueOf(period.getYear()));
        if (tableExists(conn, "tax_rdep_complements")) n += period == null ? execSimple(conn, "DELETE FROM tax_rdep_complements WHERE company_id=?", company) : execSimple(conn, "DELETE FROM tax_rdep_complements WHERE company_id=? AND tax_year=?", company, String.valueOf(period.getYear()));
        return n;
    }

    /**
     * Only the year of the period is used, bound as text, so any month clears the whole fiscal
     * year for every SCVS table.
     */
    private int deleteScvs(Connection conn, String company, YearMonth period) throws SQLException {
        int n = 0;
        for (String table : new String[]{"scvs_trial_balance", "scvs_mappings", "scvs_manual_values", "scvs_form101", "scvs_form101_imports", "scvs_documents", "scvs_profiles"}) {
            if (tableExists(conn, table)) n += period == null ? execSimple(conn, "DELETE FROM " + table + " WHERE company_id=?", company) : execSimple(conn, "DELETE FROM " + table + " WHERE company_id=? AND fiscal_year=?", company, String.valueOf(period.getYear()));
        }
        return n;
    }

    /**
     * These tables key on employer_ruc. A download job is removed when its range overlaps the
     * month. A missing period_from counts as the earliest date, and a missing period_to falls back
     * to period_from and then to the latest date. So a job with only period_from inside the month
     * matches.
     */
    private int deleteUtilities(Connection conn, String company, YearMonth period) throws SQLException {
        int n = 0;
        if (period == null) {
            if (tableExists(conn, "iess_documents")) n += execSimple(conn, "DELETE FROM iess_documents WHERE employer_ruc=?", company);
            if (tableExists(conn, "iess_download_jobs")) n += execSimple(conn, "DELETE FROM iess_download_jobs WHERE employer_ruc=?", company);
            return n;
        }
        String from = period.atDay(1).toString(); String to = period.atEndOfMonth().toString();
        if (tableExists(conn, "iess_documents")) n += execSimple(conn, "DELETE FROM iess_documents WHERE employer_ruc=? AND effective_date>=? AND effective_date<=?", company, from, to);
        if (tableExists(conn, "iess_download_jobs")) n += execSimple(conn, "DELETE FROM iess_download_jobs WHERE employer_ruc=? AND COALESCE(period_from,'0000-01-01')<=? AND COALESCE(period_to,period_from,'9999-12-31')>=?", company, to, from);
        return n;
    }

    /**
     * Folder names use the company id with every non-alphanumeric character removed, so "0990-12"
     * becomes "099012". For a month, only the yyyy-MM subfolders under both roots are targeted.
     */
    private int deleteAtsFiles(String company, YearMonth period) {
        Path base = DataPaths.get().dataDir().resolve("ats"); String id = company.replaceAll("[^A-Za-z0-9]", "");
        List<Path> targets = new ArrayList<>();
        if (period == null) { targets.add(base.resolve("borradores").resolve(id)); targets.add(base.resolve("control-periodo").resolve(id)); }
        else { String p = period.toString(); targets.add(base.resolve("borradores").resolve(id).resolve(p)); targets.add(base.resolve("control-periodo").resolve(id).resolve(p)); }
        int[] count = new int[]{0};
        for (Path target : targets) deleteTree(target, count);
        return count[0];
    }

    /**
     * Asks the JDBC metadata first and falls back to querying sqlite_master when the metadata
     * returns nothing.
     */
    private boolean tableExists(Connection conn, String table) throws SQLException {
        try (ResultSet rs = conn.getMetaData().getTables(null, null, table, null)) { if (rs.next()) return true; }
        try (PreparedStatement ps = conn.prepareStatement("SELECT 1 FROM sqlite_master WHERE type='table' AND name=? LIMIT 1")) { ps.setString(1, table); try (ResultSet rs = ps.executeQuery()) { return rs.next(); } }
    }
    /**
     * The SQL must have exactly one placeholder when period is null and three otherwise: company,
     * then first day and last day of the month as ISO text.
     */
    private int exec(Connection conn, String sql, String company, YearMonth period) throws SQLException { try (PreparedStatement ps = conn.prepareStatement(sql)) { ps.setString(1, company); if (period != null) { ps.setString(2, period.atDay(1).toString()); ps.setString(3, period.atEndOfMonth().toString()); } return ps.executeUpdate(); } }
    /**
     * Binds every argument as a string in order, so numeric columns such as years are compared
     * against their text form.
     */
    private int execSimple(Connection conn, String sql, String... args) throws SQLException { try (PreparedStatement ps = conn.prepareStatement(sql)) { for (int i = 0; i < args.length; i++) ps.setString(i+1, args[i]); return ps.executeUpdate(); } }
    /**
     * Sorting by descending path depth deletes the contents of each directory before the directory
     * itself. Only regular files that were actually deleted are counted. Per-path errors are
     * ignored, so a locked file stays behind together with its parent directories.
     */
    private void deleteTree(Path root, int[] count) { if (root == null || !Files.exists(root)) return; try (Stream<Path> walk = Files.walk(root)) { walk.sorted((a, b) -> b.getNameCount() - a.getNameCount()).forEach(p -> { try { boolean file = Files.isRegularFile(p); if (Files.deleteIfExists(p) && file) count[0]++; } catch (Exception ignored) { } }); } catch (Exception ignored) { } }
}
