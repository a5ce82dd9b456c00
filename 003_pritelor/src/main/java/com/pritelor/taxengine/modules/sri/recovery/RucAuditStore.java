/*
 * Keeps a history of RUC lookups in the sri_ruc_audit table and builds its rows from lookup
 * results or from 14 manually captured values. Every row carries a consultation timestamp and a
 * source label. The fromOfficial and create factories map raw answers to "SI", "NO" or "NO
 * DISPONIBLE". add stores an entry and latest reads back the newest one for a RUC. Both call init
 * first, so callers never need to prepare the table themselves.
 */
package com.pritelor.taxengine.modules.sri.recovery;

import com.pritelor.taxengine.core.db.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

public final class RucAuditStore {
    /**
     * Header labels in the same order as the Entry components and values(), so a values() list
     * lines up with these columns.
     */
    public static final List<String> COLUMNS = List.of("RUC","Razón social","Estado","Tipo","Régimen",
            "Actividad principal","Obligado contabilidad","Agente retención","Contribuyente especial",
            "Fantasma","Transacciones inexistentes","Inicio actividades","Representantes",
            "Establecimientos","Fecha consulta","Fuente");
    /**
     * values() must keep the same order as the INSERT column list in add, because add binds
     * parameters by position.
     */
    public record Entry(String ruc,String name,String state,String type,String regime,String activity,
                        String accounting,String retentionAgent,String special,String phantom,
                        String nonexistent,String started,String representatives,String establishments,
                        String consulted,String source){ public List<String> values(){return Arrays.asList(ruc,name,state,type,regime,activity,accounting,retentionAgent,special,phantom,nonexistent,started,representatives,establishments,consulted,source);} }
    /**
     * Both statements use IF NOT EXISTS, so this is repeated on every add and latest without
     * error. The index on (ruc, consulted) serves per-RUC history reads.
     */
    public void init(){try(Connection c=Database.get().connect();Statement s=c.createStatement()){s.executeUpdate("CREATE TABLE IF NOT EXISTS sri_ruc_audit(id INTEGER PRIMARY KEY AUTOINCREMENT, ruc TEXT NOT NULL, name TEXT, state TEXT, type TEXT, regime TEXT, activity TEXT, accounting TEXT, retention_agent TEXT, special TEXT, phantom TEXT NOT NULL DEFAULT 'NO DISPONIBLE', nonexistent TEXT NOT NULL DEFAULT 'NO DISPONIBLE', started TEXT, representatives TEXT, establishments TEXT, consulted TEXT NOT NULL, source TEXT NOT NULL)");s.executeUpdate("CREATE INDEX IF NOT EXISTS idx_sri_ruc_audit ON sri_ruc_audit(ruc,consulted)");}catch(SQLException e){throw new IllegalStateException("No fue posible preparar auditoría RUC",e);}}
    /**
     * Only a RUC of exactly 13 ASCII digits is accepted. The rest may be null, but phantom,
     * nonexistent, consulted and source are NOT NULL columns, so a null there fails the insert.
     * The 16 placeholders are 15 copies of "?," plus a final "?".
     */
    public void add(Entry e){if(e==null||e.ruc()==null||!e.ruc().matches("[0-9]{13}"))throw new IllegalArgumentException("RUC debe tener 13 dígitos");init();String sql="INSERT INTO sri_ruc_audit(ruc,name,state,type,regime,activity,accounting,retention_agent,special,phantom,nonexistent,started,representatives,establishments,consulted,source) VALUES("+"?,".repeat(15)+"?)";try(Connection c=Database.get().connect();PreparedStatement ps=c.prepareStatement(sql)){int i=1;for(String v:e.values())ps.setString(i++,v);ps.executeUpdate();}catch(SQLException ex){throw new IllegalStateException("No fue posible registrar consulta RUC",ex);}}
    /**
     * Newest means highest autoincrement id, which is insertion order rather than the consulted
     * text. No row gives Optional.empty().
     */
    public Optional<Entry> latest(String ruc){init();try(Connection c=Database.get().connect();PreparedStatement ps=c.prepareStatement("SELECT * FROM sri_ruc_audit WHERE ruc=? ORDER BY id DESC LIMIT 1")){ps.setString(1,ruc);try(ResultSet r=ps.executeQuery()){if(r.next())return Optional.of(new Entry(r.getString("ruc"),r.getString("name"),r.getString("state"),r.getString("type"),r.getString("regime"),r.getString("activity"),r.getString("accounting"),r.getString("retention_agent"),r.getString("special"),r.getString("phantom"),r.getString("nonexistent"),r.getString("started"),r.getString("representatives"),r.getString("establishments"),r.getString("consulted"),r.getString("source"))); }}catch(SQLException e){throw new IllegalStateException("Error leyendo historial RUC",e);}return Optional.empty();}
    /**
     * Fields the lookup cannot supply (special, phantom, nonexistent) are fixed to "NO
     * DISPONIBLE", and representatives and establishments are left empty.
     */
    public static Entry fromOfficial(FactivaRucLookupService.Result r){ return new Entry(r.ruc(),r.legalName(),orEmpty(r.status()),orEmpty(r.taxpayerType()),orEmpty(r.regime()),orEmpty(r.mainActivity()),yesFlag(r.accountingObliged()),yesFlag(r.retentionAgent()),"NO DISPONIBLE","NO DISPONIBLE","NO DISPONIBLE",orEmpty(r.activityStartDate()),"","",r.queriedAt().toString(),"SRI catastro público (consulta automatizada; validar disponibilidad del servicio)"); }
    /**
     * Reuses the general mapping, then overrides the five audit fields with the AuditResult's
     * values as given, without normalising them.
     */
    public static Entry fromOfficial(FactivaRucLookupService.AuditResult a){ Entry e=fromOfficial(a.general()); return new Entry(e.ruc(),e.name(),e.state(),e.type(),e.regime(),e.activity(),e.accounting(),e.retentionAgent(),a.special(),a.phantom(),a.nonexistent(),e.started(),a.representatives(),a.establishments(),e.consulted(),e.source()); }
    /**
     * Accepts accented and annotated yes answers, e.g. " sí (desde registro) " becomes "SÍ (DESDE
     * REGISTRO)", which starts with "SÍ (" and gives "SI". Anything else goes through flag, so
     * "No" gives "NO".
     */
    private static String yesFlag(String x){ if(x==null||x.isBlank())return "NO DISPONIBLE"; String y=x.strip().toUpperCase(Locale.ROOT); return y.equals("SI")||y.equals("SÍ")||y.startsWith("SI (")||y.startsWith("SÍ (")?"SI":flag(x); }
    private static String orEmpty(String x){return x==null?"":x;}
    /**
     * Matching ignores case. Any other text, including null, gives "NO DISPONIBLE".
     */
    public static String flag(String x){return "SI".equalsIgnoreCase(x)?"SI":"NO".equalsIgnoreCase(x)?"NO":"NO DISPONIBLE";}
    /**
     * Only the phantom and nonexistent fields (indexes 9 and 10) are normalised. The timestamp and
     * source are appended here, giving 16 fields in all.
     */
    public static Entry create(String[] v){ if(v.length!=14)throw new IllegalArgumentException("Se requieren 14 campos"); return new Entry(v[0],v[1],v[2],v[3],v[4],v[5],v[6],v[7],v[8],flag(v[9]),flag(v[10]),v[11],v[12],v[13],LocalDateTime.now().toString(),"Consulta SRI capturada manualmente"); }
}
