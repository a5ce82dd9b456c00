/*
 * Loads the companies not marked hidden from sri_companies for the maintenance screens, ordered by
 * name and then primary id, with a null hidden value counted as visible. Each call opens and
 * closes its own connection and wraps any failure in an IllegalStateException.
 */
package com.pritelor.taxengine.core.maintenance;

import com.pritelor.taxengine.core.db.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/** Lee las empresas activas (no ocultas) desde la base local. */
public final class MaintenanceCompanyRepository {

    /**
     * toString falls back to primaryId when the name is null or blank, so a blank name with id
     * "X1" displays as "X1 · X1".
     */
    public record Company(String primaryId, String name) {
        @Override public String toString() {
            String label = name == null || name.isBlank() ? primaryId : name;
            return label + " · " + primaryId;
        }
    }

    public List<Company> listActive() {
        List<Company> out = new ArrayList<>();
        String sql = """
                SELECT primary_id, name
                FROM sri_companies
                WHERE COALESCE(hidden,0)=0
                ORDER BY name, primary_id
                """;
        try (Connection c = Database.get().connect(); PreparedStatement ps = c.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) out.add(new Company(rs.getString("primary_id"), rs.getString("name")));
            return out;
        } catch (Exception ex) {
            throw new IllegalStateException("No fue posible cargar las empresas para mantenimiento.", ex);
        }
    }
}
