/*
 * Reads and writes the sri_companies table, each method opening its own connection from Database
 * and wrapping any failure in an IllegalStateException with a user-facing message. Rows are never
 * deleted: hide sets the hidden flag, listActive skips hidden rows, and save clears the flag when
 * the same id is stored again.
 */
package com.pritelor.taxengine.modules.sri.extractor;

import com.pritelor.taxengine.core.db.Database;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

public final class SriCompanyRepository {
    /**
     * Renders "name · id", putting the id in place of a blank or null name.
     */
    public record Company(String primaryId, String name, String downloadFolder, boolean hidden){ @Override public String toString(){ return (name == null || name.isBlank() ? primaryId : name) + " · " + primaryId; } }
    /**
     * A null hidden column counts as visible; rows are sorted by name, then id.
     */
    public List<Company> listActive(){ List<Company> out=new ArrayList<>(); String sql="SELECT primary_id,name,download_folder,COALESCE(hidden,0) hidden FROM sri_companies WHERE COALESCE(hidden,0)=0 ORDER BY name,primary_id"; try(Connection c=Database.get().connect(); PreparedStatement ps=c.prepareStatement(sql); ResultSet rs=ps.executeQuery()){ while(rs.next()) out.add(new Company(rs.getString("primary_id"),rs.getString("name"),rs.getString("download_folder"),rs.getInt("hidden")!=0)); } catch(Exception ex){ throw new IllegalStateException("No fue posible cargar las empresas SRI", ex); } return out; }
    /**
     * The id keeps only letters and digits, so "ab-12 34" becomes "ab1234", and must still have at
     * least five characters. An existing id is updated in place and unhidden. The folder is stored
     * as an absolute, normalized path or NULL, while the returned record holds an empty string in
     * that case.
     */
    public Company save(String primaryId, String name, Path folder){ String id=clean(primaryId); if(id.length()<5) throw new IllegalArgumentException("Ingrese un RUC / C.I. / Pasaporte válido."); if(name==null || name.isBlank()) throw new IllegalArgumentException("Ingrese el nombre o razón social."); String sql="INSERT INTO sri_companies(primary_id,name,download_folder,updated_at,hidden) VALUES(?,?,?,?,0)\n" + "ON CONFLICT(primary_id) DO UPDATE SET name=excluded.name,download_folder=excluded.download_folder,updated_at=excluded.updated_at,hidden=0\n"; try(Connection c=Database.get().connect(); PreparedStatement ps=c.prepareStatement(sql)){ ps.setString(1,id); ps.setString(2,name.trim()); ps.setString(3,folder==null?null:folder.toAbsolutePath().normalize().toString()); ps.setString(4,LocalDateTime.now().toString()); ps.executeUpdate(); return new Company(id,name.trim(),folder==null?"":folder.toAbsolutePath().normalize().toString(),false); } catch(Exception ex){ throw new IllegalStateException("No fue posible guardar la empresa SRI", ex); } }
    /**
     * The id is cleaned as in save so a formatted id finds its row; a blank id does nothing.
     */
    public void hide(String primaryId){ String id=clean(primaryId); if(id.isBlank()) return; try(Connection c=Database.get().connect(); PreparedStatement ps=c.prepareStatement("UPDATE sri_companies SET hidden=1,updated_at=? WHERE primary_id=?")){ ps.setString(1,LocalDateTime.now().toString()); ps.setString(2,id); ps.executeUpdate(); } catch(Exception ex){ throw new IllegalStateException("No fue posible quitar la empresa SRI del listado", ex); } }
    private String clean(String s){ return String.valueOf(s==null?"":s).trim().replaceAll("[^A-Za-z0-9]",""); }
}
