/*
 * Builds the list of employers available for IESS downloads by merging three tables, and records
 * employer edits and removals as upserts into iess_employers. listAll first collects the RUCs
 * flagged hidden, then takes rows from iess_employers, then from sri_companies, then from
 * iess_documents, and skips hidden RUCs at each step. save and hide both write to the same row
 * keyed by RUC, so a later save undoes a hide. Every database or SQL failure is rethrown as
 * IllegalStateException with the cause attached.
 */
package com.pritelor.taxengine.modules.iess.downloader;

import com.pritelor.taxengine.core.db.Database;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class IessEmployerRepository {

    /**
     * Immutable view of one employer row; downloadFolder may be null or empty when no folder is
     * known.
     */
    public record Employer(String ruc, String name, String downloadFolder) {

    @Override
    public String toString() {
        // Falls back to the RUC when the name is null or blank, so the label is never empty.
        return (name == null || name.isBlank() ? ruc : name) + " · " + ruc;
    }
    }

    /**
     * Returns employers in first-insertion order: sorted iess_employers rows come first, then new
     * sri_companies RUCs, then RUCs known only from documents.
     */
    public List<Employer> listAll() {
        Map<String, Employer> result = new LinkedHashMap<>();
        // Collected before the other queries so that sri_companies and iess_documents rows for a
        // hidden RUC cannot bring it back into the list.
        Set<String> hidden = new HashSet<>();
        try (Connection con = Database.get().connect()) {
            try (PreparedStatement ps = con.prepareStatement("SELECT ruc FROM iess_employers WHERE COALESCE(hidden,0)=1");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) hidden.add(rs.getString("ruc"));
            }
            try (PreparedStatement ps = con.prepareStatement("SELECT ruc,name,download_folder FROM iess_employers WHERE COALESCE(hidden,0)=0 ORDER BY name,ruc");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) result.put(rs.getString("ruc"), new Employer(rs.getString("ruc"), rs.getString("name"), rs.getString("download_folder")));
            }
            try (PreparedStatement ps = con.prepareStatement("SELECT primary_id,name,download_folder FROM sri_companies WHERE COALESCE(hidden,0)=0 ORDER BY name,primary_id");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // primary_id may contain separators; only rows whose digits form exactly 13
                    // characters are treated as an employer RUC.
                    String ruc = digitsOnly(rs.getString("primary_id"));
                    if (ruc.length() == 13 && !hidden.contains(ruc)) {
                        Employer employer = result.get(ruc);
                        String importedFolder = rs.getString("download_folder");
                        // A non-blank folder saved in iess_employers wins. For example, a saved ""
                        // with an imported "D:\iess" yields "D:\iess", while a saved "E:\x" is
                        // kept.
                        String folder = employer == null || employer.downloadFolder() == null || employer.downloadFolder().isBlank() ? importedFolder : employer.downloadFolder();
                        // The sri_companies name replaces the stored one; put on an existing key
                        // keeps that key's original list position.
                        result.put(ruc, new Employer(ruc, rs.getString("name"), folder));
                    }
                }
            }
            try (PreparedStatement ps = con.prepareStatement("SELECT employer_ruc, MAX(employer_name) employer_name FROM iess_documents WHERE employer_ruc IS NOT NULL AND TRIM(employer_ruc)<>'' GROUP BY employer_ruc ORDER BY employer_name");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String ruc = rs.getString("employer_ruc");
                    // Document RUCs are used as stored, without digit cleaning. putIfAbsent never
                    // overrides an employer already found, and the empty folder marks that none is
                    // known.
                    if (!hidden.contains(ruc)) result.putIfAbsent(ruc, new Employer(ruc, rs.getString("employer_name"), ""));
                }
            }
            return new ArrayList<>(result.values());
        } catch (Exception ex) {
            throw new IllegalStateException("No fue posible cargar las empresas IESS", ex);
        }
    }

    /**
     * Validates, then upserts. The stored folder is absolute and normalized, and a null path
     * stores NULL.
     */
    public Employer save(String ruc, String name, Path downloadFolder) {
        String cleanRuc = digitsOnly(ruc);
        if (cleanRuc.length() != 13) throw new IllegalArgumentException("El RUC debe contener 13 dígitos.");
        if (name == null || name.isBlank()) throw new IllegalArgumentException("Ingrese la razón social de la empresa.");
        String sql = """
            INSERT INTO iess_employers(ruc,name,download_folder,updated_at,hidden) VALUES(?,?,?,?,0)
            ON CONFLICT(ruc) DO UPDATE SET name=excluded.name, download_folder=excluded.download_folder, updated_at=excluded.updated_at, hidden=0
            """;
        try (Connection con = Database.get().connect(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, cleanRuc);
            ps.setString(2, name.trim());
            ps.setString(3, downloadFolder == null ? null : downloadFolder.toAbsolutePath().normalize().toString());
            ps.setString(4, LocalDateTime.now().toString());
            ps.executeUpdate();
            return new Employer(cleanRuc, name.trim(), downloadFolder == null ? "" : downloadFolder.toString());
        } catch (Exception ex) { throw new IllegalStateException("No fue posible guardar la empresa IESS", ex); }
    }

    /**
     * Uses an insert because a RUC known only from sri_companies or documents has no
     * iess_employers row to flag.
     */
    public void hide(String ruc, String name) {
        String cleanRuc = digitsOnly(ruc);
        if (cleanRuc.length() != 13) throw new IllegalArgumentException("RUC no válido.");
        String displayName = name == null || name.isBlank() ? cleanRuc : name.trim();
        String sql = """
            INSERT INTO iess_employers(ruc,name,download_folder,updated_at,hidden) VALUES(?,?,NULL,?,1)
            ON CONFLICT(ruc) DO UPDATE SET hidden=1, updated_at=excluded.updated_at
            """;
        try (Connection con = Database.get().connect(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, cleanRuc); ps.setString(2, displayName); ps.setString(3, LocalDateTime.now().toString()); ps.executeUpdate();
        } catch (Exception ex) { throw new IllegalStateException("No fue posible quitar la empresa del listado", ex); }
    }

    /**
     * Null becomes an empty string, which then fails every 13-digit check. "179-001 2345001"
     * becomes "1790012345001".
     */
    private static String digitsOnly(String value) {
        return String.valueOf(value == null ? "" : value).replaceAll("\\D", "");
    }
}
