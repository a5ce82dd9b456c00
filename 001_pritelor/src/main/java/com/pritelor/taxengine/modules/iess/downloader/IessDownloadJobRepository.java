/*
 * Writes the audit trail of download sessions to the iess_download_jobs table. create inserts a
 * row in state EN_PROCESO and returns its generated id, and update and finish then change that row
 * by id. Each call opens and closes its own connection, and any failure, including a null folder
 * in create, surfaces as IllegalStateException.
 */
package com.pritelor.taxengine.modules.iess.downloader;

import com.pritelor.taxengine.core.db.Database;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.LocalDateTime;

/** Registra auditoría de descargas de novedades. */
public final class IessDownloadJobRepository {
    public long create(String ruc, String name, LocalDate from, LocalDate to,
                       String filter, Path folder, int existingIgnored) {
        String sql = """
                INSERT INTO iess_download_jobs(job_type,employer_ruc,employer_name,period_from,period_to,novelty_filter,destination_path,status,created_at,downloaded_count,message)
                VALUES(?,?,?,?,?,?,?,'EN_PROCESO',?,0,?)
                """;
        try (Connection c = Database.get().connect();
             PreparedStatement ps = c.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, "NOVEDADES");
            ps.setString(2, ruc);
            ps.setString(3, name);
            // Dates and timestamps are stored as ISO-8601 text, and null dates stay null.
            ps.setString(4, from == null ? null : from.toString());
            ps.setString(5, to == null ? null : to.toString());
            ps.setString(6, filter == null ? "TODOS" : filter);
            ps.setString(7, folder.toAbsolutePath().normalize().toString());
            ps.setString(8, LocalDateTime.now().toString());
            ps.setString(9, "Sesión iniciada. Archivos existentes ignorados: " + existingIgnored);
            ps.executeUpdate();
            // Returns 0 when no key is generated; update and finish ignore ids of 0 or below, so
            // such a session is never changed afterward.
            try (ResultSet rs = ps.getGeneratedKeys()) { return rs.next() ? rs.getLong(1) : 0L; }
        } catch (Exception e) {
            throw new IllegalStateException("No fue posible registrar la sesión de descarga IESS", e);
        }
    }

    public void update(long id, int count, String message) {
        if (id <= 0) return;
        try (Connection c = Database.get().connect();
             PreparedStatement ps = c.prepareStatement("UPDATE iess_download_jobs SET downloaded_count=?, message=? WHERE id=?")) {
            ps.setInt(1, count); ps.setString(2, message); ps.setLong(3, id); ps.executeUpdate();
        } catch (Exception e) { throw new IllegalStateException("No fue posible actualizar la sesión IESS", e); }
    }

    public void finish(long id, int count, String status, String message) {
        if (id <= 0) return;
        // Sets completed_at to now along with the final count, status and message.
        try (Connection c = Database.get().connect();
             PreparedStatement ps = c.prepareStatement("UPDATE iess_download_jobs SET downloaded_count=?, status=?, completed_at=?, message=? WHERE id=?")) {
            ps.setInt(1, count); ps.setString(2, status); ps.setString(3, LocalDateTime.now().toString());
            ps.setString(4, message); ps.setLong(5, id); ps.executeUpdate();
        } catch (Exception e) { throw new IllegalStateException("No fue posible finalizar la sesión IESS", e); }
    }
}
