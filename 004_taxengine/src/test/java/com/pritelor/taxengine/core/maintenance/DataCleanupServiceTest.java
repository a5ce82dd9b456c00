/*
 * Tests deleting one company's tax documents for a single month, run against the application
 * database. It inserts a company and two documents on either side of a month boundary, with a line
 * item on the first, then runs cleanup for that month. It checks that a backup file exists, that
 * exactly the earlier document and its line are gone and that the later one stays. Finally it
 * clears the whole company and checks that a blank id is rejected.
 */
package com.pritelor.taxengine.core.maintenance;

import com.pritelor.taxengine.core.db.Database;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.YearMonth;

import static org.junit.jupiter.api.Assertions.*;

class DataCleanupServiceTest {
    private static final String RUC = "0990000000001";

    /**
     * Inserts a type 01 document for the test company with the given issue date and hash and
     * returns the row id from getGeneratedKeys.
     */
    private static long insertDocument(Connection c, String date, String sha) throws Exception {
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO sri_emitted_documents(document_type,issue_date,original_file,source_path,imported_at,sha256,company_ruc) VALUES('01',?,'f.xml','f.xml',datetime('now'),?,?)", java.sql.Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, date); ps.setString(2, sha); ps.setString(3, RUC);
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) { rs.next(); return rs.getLong(1); }
        }
    }

    /**
     * Binds positional parameters with setObject and returns the first column of the first row;
     * the query must return a row, as COUNT(*) does.
     */
    private static int count(Connection c, String sql, Object... args) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            try (ResultSet rs = ps.executeQuery()) { rs.next(); return rs.getInt(1); }
        }
    }

    @Test
    void maintenanceBacksUpThenDeletesOnlyTheCompanysPeriod() throws Exception {
        Database.get().initialize();
        long march, april;
        try (Connection c = Database.get().connect()) {
            // hidden is 0 so the company appears in the maintenance list checked below.
            try (PreparedStatement ps = c.prepareStatement("INSERT OR REPLACE INTO sri_companies(primary_id,name,updated_at,hidden) VALUES(?,?,datetime('now'),0)")) {
                ps.setString(1, RUC); ps.setString(2, "Limpieza de Prueba Cía. Ltda."); ps.executeUpdate();
            }
            // Clears documents left by earlier runs so the affected counts below are exact.
            try (PreparedStatement ps = c.prepareStatement("DELETE FROM sri_emitted_documents WHERE company_ruc=?")) { ps.setString(1, RUC); ps.executeUpdate(); }
            // One document on the last day of the month being cleaned and one on the first day of
            // the next month test the boundary.
            march = insertDocument(c, "2024-03-31", "cleanup-test-march");
            april = insertDocument(c, "2024-04-01", "cleanup-test-april");
            // A line item tied to the earlier document shows that cleanup removes a document's
            // lines with it.
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO sri_document_lines(document_id,line_no,description) VALUES(?,1,'x')")) {
                ps.setLong(1, march); ps.executeUpdate();
            }
        }
        assertTrue(new MaintenanceCompanyRepository().listActive().stream().anyMatch(x -> x.primaryId().equals(RUC)));

        // The DOCUMENTOS_TRIBUTARIOS scope with a YearMonth limits deletion to this company's
        // documents in that month.
        DataCleanupService.CleanupResult result = new DataCleanupService().cleanup(RUC, DataCleanupService.Scope.DOCUMENTOS_TRIBUTARIOS, YearMonth.of(2024, 3));
        assertTrue(Files.isRegularFile(result.backup()));
        // affected is 1 although a document and its line were both deleted, so the lines are not
        // counted.
        assertEquals(1, result.affected());
        try (Connection c = Database.get().connect()) {
            assertEquals(0, count(c, "SELECT COUNT(*) FROM sri_emitted_documents WHERE id=?", march));
            assertEquals(0, count(c, "SELECT COUNT(*) FROM sri_document_lines WHERE document_id=?", march));
            assertEquals(1, count(c, "SELECT COUNT(*) FROM sri_emitted_documents WHERE id=?", april));
        }
        assertEquals(1, new DataCleanupService().cleanup(RUC, DataCleanupService.Scope.TODO_EMPRESA, null).affected());
        // A blank company id is rejected with IllegalArgumentException, here with the ATS scope.
        assertThrows(IllegalArgumentException.class, () -> new DataCleanupService().cleanup(" ", DataCleanupService.Scope.ATS, null));
    }
}
