/*
 * Stores, looks up and updates IESS document rows in the iess_documents table through plain JDBC.
 * Each public method opens its own connection from Database.get().connect() and closes it with
 * try-with-resources, so no transaction spans two calls. Every SQLException is rethrown as an
 * unchecked IllegalStateException. Dates are written as ISO text ("2024-03-15") by formatDate and
 * read back by parseDate. Several queries rely on that format, because plain string comparison and
 * substr() on such text follow calendar order. readDocument turns a result row into an
 * IessDocument, and bindDocument does the reverse for inserts; updateParsed binds its own narrower
 * column list.
 */
package com.pritelor.taxengine.modules.iess.extractor;

import com.pritelor.taxengine.core.db.Database;
import com.pritelor.taxengine.modules.iess.domain.IessDocument;
import com.pritelor.taxengine.modules.iess.domain.IessDocumentType;
import com.pritelor.taxengine.modules.iess.domain.ProcessingStatus;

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
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Holds no state between calls, so one instance can serve any number of callers; all shared state
 * is in the database.
 */
public final class IessDocumentRepository {

    /**
     * Returns true as soon as any row carries the given hash; LIMIT 1 stops the scan at the first
     * match, and the row content is never read.
     */
    public boolean existsSha(String sha) {
        try (Connection conn = Database.get().connect();
             PreparedStatement ps = conn.prepareStatement("SELECT 1 FROM iess_documents WHERE sha256=? LIMIT 1")) {
            ps.setString(1, sha);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }

    }

    public Optional<IessDocument> findByBusinessKey(String businessKey) {
        // A null or blank key never matches and makes no database call, so callers get an empty
        // Optional instead of a query on an empty key.
        if (businessKey == null || businessKey.isBlank()) return Optional.empty();
        try (Connection conn = Database.get().connect();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT * FROM iess_documents WHERE business_key=? ORDER BY id DESC LIMIT 1")) {
            ps.setString(1, businessKey);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? Optional.of(readDocument(rs)) : Optional.empty();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public int count() {
        try (Connection conn = Database.get().connect();
             PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM iess_documents");
             ResultSet rs = ps.executeQuery()) {
            // COUNT(*) always yields one row, so the fallback of 0 only guards an unexpected empty
            // result.
            return rs.next() ? rs.getInt(1) : 0;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public int countByEmployerRuc(String employerRuc) {
        // Counts across all periods; a null RUC is bound as SQL NULL, and "employer_ruc=NULL"
        // matches nothing, giving 0.
        return countWhere("employer_ruc=?", employerRuc);
    }

    public int countByEmployerRucAndPeriod(String employerRuc, YearMonth period) {
        // Without a period there is no scope to count, so 0 is returned and the database is not
        // queried.
        if (period == null) return 0;
        // YearMonth prints as "yyyy-MM", so March 2024 gives the pattern "2024-03-%", which
        // matches any ISO effective date in that month, such as "2024-03-15".
        return countWhere("employer_ruc=? AND effective_date LIKE ?", employerRuc, period + "-%");
    }

    public int deleteByEmployerRuc(String employerRuc) {
        // Removes every row of the employer across all periods and returns the number of rows
        // deleted.
        return deleteWhere("employer_ruc=?", employerRuc);
    }

    public int deleteByEmployerRucAndPeriod(String employerRuc, YearMonth period) {
        // A null period deletes nothing and returns 0, rather than widening the delete to the
        // whole employer.
        if (period == null) return 0;
        return deleteWhere("employer_ruc=? AND effective_date LIKE ?", employerRuc, period + "-%");
    }

    /**
     * The condition text is pasted into the SQL as is, so callers pass fixed fragments with "?"
     * markers and the values go through params, bound in order as strings.
     */
    private int countWhere(String condition, String... params) {
        try (Connection conn = Database.get().connect();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT COUNT(*) FROM iess_documents WHERE " + condition)) {
            // JDBC parameter indexes start at 1, hence i + 1; params must match the number of "?"
            // in the condition.
            for (int i = 0; i < params.length; i++) ps.setString(i + 1, params[i]);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("No fue posible consultar el alcance de la base IESS", e);
        }
    }

    /**
     * Built like countWhere, but runs a DELETE and returns the affected row count from
     * executeUpdate.
     */
    private int deleteWhere(String condition, String... params) {
        try (Connection conn = Database.get().connect();
             PreparedStatement ps = conn.prepareStatement(
                     "DELETE FROM iess_documents WHERE " + condition)) {
            for (int i = 0; i < params.length; i++) ps.setString(i + 1, params[i]);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("No fue posible limpiar la base IESS", e);
        }
    }

    /**
     * Inserts a new row and returns a copy of the document carrying the generated id; the input
     * record itself is left unchanged.
     */
    public IessDocument save(IessDocument doc) {
        String sql = """
            INSERT INTO iess_documents (
            employer_name,employer_ruc,branch,novelty_number,document_type,affiliate_name,affiliate_id,affiliate_address,
            effective_date,employment_relation,sector_activity,current_position,salary_or_extra,contribution_percent,worked_days,
            exit_cause,observation,has_fine,registration_date,approval_status,approval_date,original_file,source_path,renamed_file,
            imported_at,sha256,business_key,processing_status,validation_message)
            VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
            """;
        try (Connection conn = Database.get().connect();
             PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            // bindDocument fills the 29 placeholders in exactly the order of the column list
            // above; adding or moving a column means changing both together.
            bindDocument(ps, doc);
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                // If the driver returns no generated key, the returned document has a null id, and
                // updateParsed later skips such a document.
                return withGeneratedId(
                        doc, rs.next() ? rs.getLong(1) : null);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("No fue posible guardar el documento IESS", e);
        }
    }

    public void updateParsed(IessDocument doc) {
        // A document that was never saved has no row to update, so the call is silently ignored.
        if (doc.id() == null) return;
        // original_file, source_path, renamed_file and imported_at are left out of this update, so
        // re-parsing keeps where the file came from and when it was imported.
        String sql = """
            UPDATE iess_documents SET
            employer_name=?, employer_ruc=?, branch=?, novelty_number=?, document_type=?, affiliate_name=?, affiliate_id=?, affiliate_address=?,
            effective_date=?, employment_relation=?, sector_activity=?, current_position=?, salary_or_extra=?, contribution_percent=?, worked_days=?,
            exit_cause=?, observation=?, has_fine=?, registration_date=?, approval_status=?, approval_date=?, sha256=?, business_key=?,
            processing_status=?, validation_message=?
            WHERE id=?
            """;
        try (Connection conn = Database.get().connect();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            int i = 1;
            ps.setString(i++, doc.employerName());
            ps.setString(i++, doc.employerRuc());
            ps.setString(i++, doc.branch());
            ps.setString(i++, doc.noveltyNumber());
            ps.setString(i++, doc.documentType().name());
            ps.setString(i++, doc.affiliateName());
            ps.setString(i++, doc.affiliateId());
            ps.setString(i++, doc.affiliateAddress());
            ps.setString(i++, formatDate(doc.effectiveDate()));
            ps.setString(i++, doc.employmentRelation());
            ps.setString(i++, doc.sectorActivity());
            ps.setString(i++, doc.currentPosition());
            // A missing salary is stored as 0 rather than NULL, so a re-read document shows 0.0
            // where the parsed value was absent; worked days below get the same treatment.
            ps.setDouble(i++, unboxOrZero(doc.salaryOrExtra()));
            ps.setString(i++, doc.contributionPercent());
            ps.setDouble(i++, unboxOrZero(doc.workedDays()));
            ps.setString(i++, doc.exitCause());
            ps.setString(i++, doc.observation());
            ps.setString(i++, doc.hasFine());
            ps.setString(i++, formatDate(doc.registrationDate()));
            ps.setString(i++, doc.approvalStatus());
            ps.setString(i++, formatDate(doc.approvalDate()));
            ps.setString(i++, doc.sha256());
            ps.setString(i++, doc.businessKey());
            ps.setString(i++, doc.processingStatus().name());
            ps.setString(i++, doc.validationMessage());
            // After the 25 SET values, i is 26, the position of the id in the WHERE clause.
            ps.setLong(i, doc.id());
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("No fue posible actualizar el registro IESS", e);
        }
    }

    public List<IessDocument> listAll() {
        List<IessDocument> list = new ArrayList<>();
        // Newest imports first; id breaks ties between rows with the same imported_at text.
        try (Connection conn = Database.get().connect();
             PreparedStatement ps = conn.prepareStatement("SELECT * FROM iess_documents ORDER BY imported_at DESC, id DESC");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) list.add(readDocument(rs));
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }

    /**
     * One row per employer for listing: the RUC, one stored name, and the latest effective date as
     * ISO text, empty when none of its rows has a date.
     */
    public record EmployerSummary(String ruc, String name, String latestDate) {}

    public List<EmployerSummary> listEmployerSummaries() {
        List<EmployerSummary> out = new ArrayList<>();
        // MAX over COALESCE picks the alphabetically greatest name when rows for one RUC differ,
        // and gives "" instead of NULL when none is set. Rows with a null or blank RUC are left
        // out. The employers with the newest activity come first, then ties are sorted by name
        // ignoring case.
        String sql = """
            SELECT employer_ruc,
                   MAX(COALESCE(employer_name,'')) AS employer_name,
                   MAX(COALESCE(effective_date,'')) AS latest_date
              FROM iess_documents
             WHERE TRIM(COALESCE(employer_ruc,'')) <> ''
             GROUP BY employer_ruc
             ORDER BY latest_date DESC, employer_name COLLATE NOCASE
            """;
        try (Connection c = Database.get().connect();
             PreparedStatement ps = c.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                out.add(new EmployerSummary(
                        rs.getString("employer_ruc"),
                        rs.getString("employer_name"),
                        rs.getString("latest_date")));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("No fue posible consultar las empresas IESS", e);
        }
        return out;
    }

    public List<Integer> listYears(String employerRuc) {
        List<Integer> out = new ArrayList<>();
        // substr(1,4) takes the year from text such as "2023-11-02"; the length check skips short
        // values that could not hold a year and month, and DISTINCT gives each year once, newest
        // first.
        String sql = """
            SELECT DISTINCT CAST(substr(effective_date,1,4) AS INTEGER) AS y
              FROM iess_documents
             WHERE employer_ruc=? AND effective_date IS NOT NULL AND length(effective_date)>=7
             ORDER BY y DESC
            """;
        try (Connection c = Database.get().connect();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, employerRuc);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(rs.getInt("y"));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("No fue posible consultar los años IESS", e);
        }
        return out;
    }

    /**
     * Returns month numbers 1 to 12 that have at least one document in the given year, newest
     * first.
     */
    public List<Integer> listMonths(String employerRuc, int year) {
        List<Integer> out = new ArrayList<>();
        String sql = """
            SELECT DISTINCT CAST(substr(effective_date,6,2) AS INTEGER) AS m
              FROM iess_documents
             WHERE employer_ruc=? AND effective_date>=? AND effective_date<?
             ORDER BY m DESC
            """;
        try (Connection c = Database.get().connect();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, employerRuc);
            // The bounds are compared as text; for year 2024 a row matches when "2024-01-01" <=
            // effective_date < "2025-01-01", which holds for ISO dates of that year.
            ps.setString(2, LocalDate.of(year, 1, 1).toString());
            ps.setString(3, LocalDate.of(year + 1, 1, 1).toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(rs.getInt("m"));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("No fue posible consultar los meses IESS", e);
        }
        return out;
    }

    /**
     * Like listYears but keeps year and month, for example "2024-03", and returns them newest
     * first as YearMonth values.
     */
    public List<YearMonth> listPeriods(String employerRuc) {
        List<YearMonth> out = new ArrayList<>();
        String sql = """
            SELECT DISTINCT substr(effective_date,1,7) AS p
              FROM iess_documents
             WHERE employer_ruc=? AND effective_date IS NOT NULL AND length(effective_date)>=7
             ORDER BY p DESC
            """;
        try (Connection c = Database.get().connect();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, employerRuc);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String period = rs.getString("p");
                    // YearMonth.parse throws on text that is not "yyyy-MM"; the length filter in
                    // the query only guarantees at least seven characters.
                    if (period != null && !period.isBlank()) out.add(YearMonth.parse(period));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("No fue posible consultar los períodos IESS", e);
        }
        return out;
    }

    /**
     * A null month selects the whole year and a month value selects that month only; the range is
     * half-open, so the upper bound is never included.
     */
    public List<IessDocument> listForEmployerWindow(
            String employerRuc, int year, Integer month) {
        // Without an employer there is nothing to scope, so an empty immutable list is returned.
        if (employerRuc == null || employerRuc.isBlank()) return List.of();
        LocalDate from = month == null
                ? LocalDate.of(year, 1, 1)
                : LocalDate.of(year, month, 1);
        // plusMonths handles the year change: for December 2024, from is "2024-12-01" and to
        // becomes "2025-01-01".
        LocalDate to = month == null
                ? LocalDate.of(year + 1, 1, 1)
                : from.plusMonths(1);
        List<IessDocument> out = new ArrayList<>();
        String sql = """
            SELECT * FROM iess_documents
             WHERE employer_ruc=? AND effective_date>=? AND effective_date<?
             ORDER BY effective_date DESC, imported_at DESC, id DESC
            """;
        try (Connection c = Database.get().connect();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, employerRuc);
            ps.setString(2, from.toString());
            ps.setString(3, to.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(readDocument(rs));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("No fue posible cargar el período IESS", e);
        }
        return out;
    }

    /**
     * Returns the employer's documents for the given month, or for all periods
     * when no period is given.
     */
    public List<IessDocument> listByEmployerScope(String employerRuc, YearMonth period) {
        // A given period goes to the month window; without one, every row of the employer is
        // loaded in the same order as the window query.
        if (period != null) return listForEmployerWindow(employerRuc, period.getYear(), period.getMonthValue());
        List<IessDocument> out = new ArrayList<>();
        try (Connection c = Database.get().connect();
             PreparedStatement ps = c.prepareStatement(
                     "SELECT * FROM iess_documents WHERE employer_ruc=? ORDER BY effective_date DESC, imported_at DESC, id DESC")) {
            ps.setString(1, employerRuc);
            try (ResultSet rs = ps.executeQuery()) { while (rs.next()) out.add(readDocument(rs)); }
        } catch (SQLException e) { throw new IllegalStateException("No fue posible cargar la empresa IESS", e); }
        return out;
    }

    /**
     * Reloads the saved rows with the given ids.
     */
    public List<IessDocument> listByIds(Collection<Long> ids) {
        // Empty input returns an immutable empty list without opening a connection.
        if (ids == null || ids.isEmpty()) return List.of();
        // Null ids are dropped and duplicates removed, so each row is fetched at most once even if
        // its id is repeated.
        List<Long> clean = ids.stream().filter(Objects::nonNull).distinct().toList();
        if (clean.isEmpty()) return List.of();

        List<IessDocument> out = new ArrayList<>();
        // One connection is shared by all chunks instead of reconnecting per chunk.
        try (Connection c = Database.get().connect()) {
            // Query the ids in chunks of 500 bind parameters.
            int chunkSize = 500;
            for (int from = 0; from < clean.size(); from += chunkSize) {
                // For 1203 ids the chunks are 0 to 499, 500 to 999 and 1000 to 1202; the last one
                // is shorter, and its placeholder list is sized to match.
                List<Long> chunk = clean.subList(from, Math.min(clean.size(), from + chunkSize));
                String placeholders = String.join(",", Collections.nCopies(chunk.size(), "?"));
                try (PreparedStatement ps = c.prepareStatement(
                        "SELECT * FROM iess_documents WHERE id IN (" + placeholders + ")")) {
                    // The query has no ORDER BY, so the result order is set by the database and
                    // may differ from the input; ids with no row are simply absent.
                    for (int i = 0; i < chunk.size(); i++) ps.setLong(i + 1, chunk.get(i));
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) out.add(readDocument(rs));
                    }
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("No fue posible refrescar los registros IESS seleccionados", e);
        }
        return out;
    }

    public void updateRenamed(Long id, String renamed) {
        // Without an id there is no row to change, so the call does nothing.
        if (id == null) return;
        try (Connection conn = Database.get().connect();
             PreparedStatement ps = conn.prepareStatement("UPDATE iess_documents SET renamed_file=? WHERE id=?")) {
            ps.setString(1, renamed);
            ps.setLong(2, id);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stores the new source path and renamed file name of a document. */
    public void updateSourceAfterRename(Long id, Path source, String renamed) {
        // Both the id and the new path are required; if either is null nothing is written, and the
        // renamed name may still be null.
        if (id == null || source == null) return;
        try (Connection conn = Database.get().connect();
             PreparedStatement ps = conn.prepareStatement(
                     "UPDATE iess_documents SET source_path=?, renamed_file=? WHERE id=?")) {
            ps.setString(1, source.toString());
            ps.setString(2, renamed);
            ps.setLong(3, id);
            ps.executeUpdate();
        } catch (SQLException e) { throw new IllegalStateException(e); }
    }

    /**
     * Binds all 29 insert values in the column order of save. Salary and worked days pass through
     * unboxOrZero, dates through formatDate, and enums are stored by their name().
     */
    private static void bindDocument(PreparedStatement ps, IessDocument doc) throws SQLException {
        int i = 1;
        ps.setString(i++, doc.employerName());
        ps.setString(i++, doc.employerRuc());
        ps.setString(i++, doc.branch());
        ps.setString(i++, doc.noveltyNumber());
        ps.setString(i++, doc.documentType().name());
        ps.setString(i++, doc.affiliateName());
        ps.setString(i++, doc.affiliateId());
        ps.setString(i++, doc.affiliateAddress());
        ps.setString(i++, formatDate(doc.effectiveDate()));
        ps.setString(i++, doc.employmentRelation());
        ps.setString(i++, doc.sectorActivity());
        ps.setString(i++, doc.currentPosition());
        ps.setDouble(i++, unboxOrZero(doc.salaryOrExtra()));
        ps.setString(i++, doc.contributionPercent());
        ps.setDouble(i++, unboxOrZero(doc.workedDays()));
        ps.setString(i++, doc.exitCause());
        ps.setString(i++, doc.observation());
        ps.setString(i++, doc.hasFine());
        ps.setString(i++, formatDate(doc.registrationDate()));
        ps.setString(i++, doc.approvalStatus());
        ps.setString(i++, formatDate(doc.approvalDate()));
        ps.setString(i++, doc.originalFile());
        // sourcePath and importedAt are converted with toString, so the insert expects both to be
        // set; importedAt is stored as ISO date-time text that readDocument parses back.
        ps.setString(i++, doc.sourcePath().toString());
        ps.setString(i++, doc.renamedFile());
        ps.setString(i++, doc.importedAt().toString());
        ps.setString(i++, doc.sha256());
        ps.setString(i++, doc.businessKey());
        ps.setString(i++, doc.processingStatus().name());
        ps.setString(i, doc.validationMessage());
    }

    /**
     * Maps one result row by column name. Enum columns go through valueOf, so a stored name that
     * no longer exists in the enum makes the read throw IllegalArgumentException. Dates go through
     * parseDate, and imported_at must be ISO date-time text.
     */
    private static IessDocument readDocument(ResultSet rs) throws SQLException {
        return new IessDocument(
                rs.getLong("id"), rs.getString("employer_name"), rs.getString("employer_ruc"), rs.getString("branch"),
                rs.getString("novelty_number"), IessDocumentType.valueOf(rs.getString("document_type")),
                rs.getString("affiliate_name"), rs.getString("affiliate_id"), rs.getString("affiliate_address"),
                parseDate(rs.getString("effective_date")), rs.getString("employment_relation"), rs.getString("sector_activity"),
                rs.getString("current_position"), rs.getDouble("salary_or_extra"), rs.getString("contribution_percent"),
                rs.getDouble("worked_days"), rs.getString("exit_cause"), rs.getString("observation"), rs.getString("has_fine"),
                parseDate(rs.getString("registration_date")), rs.getString("approval_status"), parseDate(rs.getString("approval_date")),
                rs.getString("original_file"), Path.of(rs.getString("source_path")), rs.getString("renamed_file"),
                LocalDateTime.parse(rs.getString("imported_at")), rs.getString("sha256"), rs.getString("business_key"),
                ProcessingStatus.valueOf(rs.getString("processing_status")), rs.getString("validation_message"));
    }

    /**
     * Records are immutable, so the generated id is set by building a full copy with every other
     * component taken unchanged from the input.
     */
    private static IessDocument withGeneratedId(IessDocument doc, Long id) {
        return new IessDocument(id, doc.employerName(), doc.employerRuc(), doc.branch(), doc.noveltyNumber(),
                doc.documentType(), doc.affiliateName(), doc.affiliateId(), doc.affiliateAddress(), doc.effectiveDate(),
                doc.employmentRelation(), doc.sectorActivity(), doc.currentPosition(), doc.salaryOrExtra(),
                doc.contributionPercent(), doc.workedDays(), doc.exitCause(), doc.observation(), doc.hasFine(),
                doc.registrationDate(), doc.approvalStatus(), doc.approvalDate(), doc.originalFile(), doc.sourcePath(),
                doc.renamedFile(), doc.importedAt(), doc.sha256(), doc.businessKey(), doc.processingStatus(),
                doc.validationMessage());
    }

    /**
     * Null stays null, so the column is stored as SQL NULL instead of text.
     */
    private static String formatDate(LocalDate date) {
        return date == null ? null : date.toString();
    }

    /**
     * Null and blank text both read as no date; any other value must be ISO "yyyy-MM-dd" or
     * LocalDate.parse throws.
     */
    private static LocalDate parseDate(String value) {
        return value == null || value.isBlank() ? null : LocalDate.parse(value);
    }

    /**
     * Lets a missing numeric value be bound with setDouble, which takes a primitive and cannot
     * accept null.
     */
    private static double unboxOrZero(Double value) {
        return value == null ? 0d : value;
    }
}
