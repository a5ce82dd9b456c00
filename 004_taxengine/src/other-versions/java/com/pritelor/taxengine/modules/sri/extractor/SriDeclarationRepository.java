/*
 * Stores and reads, per document, the Form 104 box assigned to each concept with a review status,
 * and a flag marking whether the document counts in 104/ATS. Every public method opens its own
 * connection through Database and closes it before returning, so no state is kept between calls.
 * Several single-document readers fall back to defaults when no row exists: the configured default
 * code, "SUGERIDO", or included. The batch readers that take id collections clean the ids and
 * query in chunks of 700. Writes are upserts keyed by document and concept, or by document alone
 * for the inclusion flag, each stamped with the current local time.
 */
package com.pritelor.taxengine.modules.sri.extractor;

import com.pritelor.taxengine.core.db.Database;
import com.pritelor.taxengine.modules.sri.domain.SriDocumentType;
import com.pritelor.taxengine.modules.sri.extractor.SriDeclarationConfigService.Concept;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Persistencia local de clasificación SRI 104 y selección tributaria 104/ATS por documento. */
public final class SriDeclarationRepository {
    /**
     * Allowed status values. save replaces any other value with "MODIFICADO", and the match is
     * case-sensitive.
     */
    public static final List<String> STATUSES = List.of(
            "SUGERIDO","REVISADO","MODIFICADO","NO APLICA","PENDIENTE");

    public record Assignment(long documentId, String concept, String code, String status) {}

    /**
     * Builds the concept-to-box map for one document. A row whose concept text is not a Concept
     * constant makes valueOf throw, and that row is skipped. A null box is stored as "", and a
     * document with no rows gives an empty map.
     */
    public Map<Concept,String> assignments(long documentId) {
        Map<Concept,String> out = new EnumMap<>(Concept.class);
        try (Connection c = Database.get().connect();
             PreparedStatement ps = c.prepareStatement(
                "SELECT concept,casillero FROM sri_form104_classification WHERE document_id=?")) {
            ps.setLong(1, documentId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    try { out.put(Concept.valueOf(rs.getString(1)), n(rs.getString(2))); }
                    catch (Exception ignored) {}
                }
            }
        } catch (SQLException ex) {
            // SQL failures here surface as unchecked exceptions, unlike codeFor and statusFor,
            // which swallow them.
            throw new IllegalStateException("No fue posible leer la clasificación 104", ex);
        }
        return out;
    }

    /**
     * Shorthand that passes an empty company RUC to the full overload.
     */
    public String codeFor(long documentId, int year, String direction, SriDocumentType type,
                          Concept concept, SriDeclarationConfigService cfg) {
        return codeFor(documentId, "", year, direction, type, concept, cfg);
    }

    /**
     * A stored non-blank box for this document and concept wins. A missing row, a null or blank
     * box, or a SQL error all fall through to the configured default for the company, year,
     * direction, type and concept.
     */
    public String codeFor(long documentId, String companyRuc, int year, String direction, SriDocumentType type,
                          Concept concept, SriDeclarationConfigService cfg) {
        try (Connection c = Database.get().connect();
             PreparedStatement ps = c.prepareStatement(
                "SELECT casillero FROM sri_form104_classification WHERE document_id=? AND concept=?")) {
            ps.setLong(1, documentId); ps.setString(2, concept.name());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next() && !n(rs.getString(1)).isBlank()) {
                    return rs.getString(1);
                }
            }
        } catch (SQLException ignored) {}
        return cfg.defaultCode(companyRuc, year, direction, type, concept);
    }

    /**
     * Returns one entry per cleaned id in first-seen order. Each entry is pre-filled with an empty
     * map, so documents without rows still appear, and unknown concept names are skipped row by
     * row.
     */
    public Map<Long,Map<Concept,String>> assignmentsForDocuments(Collection<Long> documentIds) {
        LinkedHashMap<Long,Map<Concept,String>> out = new LinkedHashMap<>();
        List<Long> ids = cleanIds(documentIds);
        if (ids.isEmpty()) return out;
        for (Long id : ids) out.put(id, new EnumMap<>(Concept.class));
        try (Connection c=Database.get().connect()) {
            // Each chunk builds an IN list with one placeholder per id; for example, 1500 ids give
            // queries with 700, 700 and 100 placeholders.
            for (List<Long> chunk : chunks(ids, 700)) {
                String marks = String.join(",", Collections.nCopies(chunk.size(), "?"));
                try (PreparedStatement ps=c.prepareStatement("SELECT document_id,concept,casillero FROM sri_form104_classification WHERE document_id IN ("+marks+")")) {
                    int i=1; for(Long id:chunk) ps.setLong(i++,id);
                    try (ResultSet rs=ps.executeQuery()) {
                        while(rs.next()) try {
                            long id=rs.getLong("document_id"); Concept concept=Concept.valueOf(rs.getString("concept"));
                            // computeIfAbsent keeps the put working even for an id that was not
                            // pre-seeded.
                            out.computeIfAbsent(id,k->new EnumMap<>(Concept.class)).put(concept,n(rs.getString("casillero")));
                        } catch(Exception ignored) {}
                    }
                }
            }
            return out;
        } catch(SQLException ex){throw new IllegalStateException("No fue posible leer clasificaciones 104 en lote",ex);}
    }

    /**
     * A null or non-tax type short-circuits to "NO APLICA" without a query.
     */
    public String statusFor(long documentId, SriDocumentType type) {
        if (type == null || !type.isTaxDocument()) return "NO APLICA";
        try (Connection c = Database.get().connect()) {
            // A document has one row per concept, so the status of its most recently updated row
            // stands for the whole document.
            try (PreparedStatement ps=c.prepareStatement("SELECT status FROM sri_form104_classification WHERE document_id=? ORDER BY updated_at DESC LIMIT 1")) {
                ps.setLong(1,documentId);
                try (ResultSet rs=ps.executeQuery()) {if(rs.next()&&!n(rs.getString(1)).isBlank()) return rs.getString(1);}
            }
            // No row or a blank status yields "SUGERIDO", and so does any connection or query
            // error.
            return "SUGERIDO";
        } catch(SQLException ignored){return "SUGERIDO";}
    }

    /**
     * Upserts each concept's box with the same status in one transaction, and null boxes become
     * "". For example, "revisado" is not in STATUSES because the case differs, so it is saved as
     * "MODIFICADO".
     */
    public void save(long documentId, Map<Concept,String> values, String status) {
        String st=status!=null&&STATUSES.contains(status)?status:"MODIFICADO";
        try (Connection c=Database.get().connect()) {
            // With autocommit off, the whole batch becomes visible together at commit.
            c.setAutoCommit(false);
            try (PreparedStatement ps=c.prepareStatement("""
                INSERT INTO sri_form104_classification(document_id,concept,casillero,status,updated_at)
                VALUES(?,?,?,?,?) ON CONFLICT(document_id,concept) DO UPDATE SET
                casillero=excluded.casillero,status=excluded.status,updated_at=excluded.updated_at""")) {
                for(Map.Entry<Concept,String> e:values.entrySet()){
                    // now() is called per entry, so the timestamps within one save can differ
                    // slightly.
                    ps.setLong(1,documentId); ps.setString(2,e.getKey().name()); ps.setString(3,n(e.getValue())); ps.setString(4,st); ps.setString(5,LocalDateTime.now().toString()); ps.addBatch();
                }
                ps.executeBatch();
            }
            c.commit();
        } catch(SQLException ex){throw new IllegalStateException("No fue posible guardar la clasificación del documento",ex);}
    }

    /**
     * Deletes every concept row of the document and leaves its sri_tax_inclusion flag untouched.
     */
    public void clear(long documentId) {
        try(Connection c=Database.get().connect(); PreparedStatement ps=c.prepareStatement("DELETE FROM sri_form104_classification WHERE document_id=?")){ps.setLong(1,documentId);ps.executeUpdate();}
        catch(SQLException ex){throw new IllegalStateException(ex);}
    }

    /**
     * A null or blank code counts as present without a query. Otherwise the trimmed code must
     * exactly match the box of any concept, and a SQL error gives false.
     */
    public boolean hasCode(long documentId, String code) {
        if(code==null || code.isBlank()) return true;
        try(Connection c=Database.get().connect(); PreparedStatement ps=c.prepareStatement("SELECT 1 FROM sri_form104_classification WHERE document_id=? AND casillero=? LIMIT 1")){ps.setLong(1,documentId);ps.setString(2,code.trim());try(ResultSet rs=ps.executeQuery()){return rs.next();}}
        catch(SQLException ex){return false;}
    }


    /**
     * Every cleaned id starts as "SUGERIDO". Each chunk then joins the rows to their document's
     * latest updated_at, and a non-blank status there replaces the default. When several concept
     * rows share that timestamp, the last row read wins.
     */
    public Map<Long,String> statusesForDocuments(Collection<Long> documentIds){
        LinkedHashMap<Long,String> out=new LinkedHashMap<>(); List<Long> ids=cleanIds(documentIds); if(ids.isEmpty())return out; for(Long id:ids)out.put(id,"SUGERIDO");
        try(Connection c=Database.get().connect()){for(List<Long> chunk:chunks(ids,700)){String marks=String.join(",",Collections.nCopies(chunk.size(),"?")); String sql="SELECT c.document_id,c.status FROM sri_form104_classification c JOIN (SELECT document_id,MAX(updated_at) max_updated FROM sri_form104_classification WHERE document_id IN ("+marks+") GROUP BY document_id) x ON x.document_id=c.document_id AND x.max_updated=c.updated_at"; try(PreparedStatement ps=c.prepareStatement(sql)){int i=1;for(Long id:chunk)ps.setLong(i++,id);try(ResultSet rs=ps.executeQuery()){while(rs.next()){String s=n(rs.getString("status"));if(!s.isBlank())out.put(rs.getLong("document_id"),s);}}}} return out;}catch(SQLException ex){throw new IllegalStateException("No fue posible leer estados 104 en lote",ex);} }

    /** Documentos omitidos de 104/ATS para la empresa indicada dentro del período dado. */
    public Set<Long> excludedForCompanyPeriod(String companyId, LocalDate from, LocalDate to) {
        // A null or blank company id returns an empty set.
        LinkedHashSet<Long>out=new LinkedHashSet<>(); if(companyId==null||companyId.isBlank())return out;
        // Candidate ids come from EcuadorIdMatcher.equivalents. If that yields nothing, the id
        // with every non-alphanumeric character removed is used alone.
        List<String> ids=new ArrayList<>(EcuadorIdMatcher.equivalents(companyId)); if(ids.isEmpty())ids.add(companyId.replaceAll("[^A-Za-z0-9]",""));
        String marks=String.join(",",Collections.nCopies(ids.size(),"?"));
        // The same placeholder list appears three times. A document matches on company_ruc, or,
        // when company_ruc is null or blank, on issuer_ruc or recipient_id. Only documents flagged
        // include_104_ats=0 are returned.
        StringBuilder sql=new StringBuilder("SELECT t.document_id FROM sri_tax_inclusion t JOIN sri_emitted_documents d ON d.id=t.document_id WHERE t.include_104_ats=0 AND (d.company_ruc IN ("+marks+") OR ((d.company_ruc IS NULL OR TRIM(d.company_ruc)='') AND (d.issuer_ruc IN ("+marks+") OR d.recipient_id IN ("+marks+"))))");
        if(from!=null)sql.append(" AND d.issue_date>=?"); if(to!=null)sql.append(" AND d.issue_date<=?");
        // Binding follows placeholder order: the ids three times, then the optional from and to as
        // ISO dates, with both bounds inclusive. For example, two ids fill indexes 1 to 6, from
        // takes 7 and to takes 8.
        try(Connection c=Database.get().connect();PreparedStatement ps=c.prepareStatement(sql.toString())){int i=1; for(int g=0;g<3;g++) for(String id:ids)ps.setString(i++,id); if(from!=null)ps.setString(i++,from.toString()); if(to!=null)ps.setString(i,to.toString());try(ResultSet rs=ps.executeQuery()){while(rs.next())out.add(rs.getLong(1));}return out;}
        catch(SQLException ex){throw new IllegalStateException("No fue posible leer omisiones 104/ATS del período",ex);}
    }

    /**
     * Returns, in encounter order, the cleaned ids whose inclusion row is explicitly 0. Ids
     * without a row count as included and are left out.
     */
    public Set<Long> excludedFor104Ats(Collection<Long> documentIds) {
        LinkedHashSet<Long> out=new LinkedHashSet<>(); List<Long> ids=cleanIds(documentIds); if(ids.isEmpty())return out;
        try(Connection c=Database.get().connect()){for(List<Long> chunk:chunks(ids,700)){String marks=String.join(",",Collections.nCopies(chunk.size(),"?"));try(PreparedStatement ps=c.prepareStatement("SELECT document_id FROM sri_tax_inclusion WHERE include_104_ats=0 AND document_id IN ("+marks+")")){int i=1;for(Long id:chunk)ps.setLong(i++,id);try(ResultSet rs=ps.executeQuery()){while(rs.next())out.add(rs.getLong(1));}}}return out;}catch(SQLException ex){throw new IllegalStateException("No fue posible leer la selección 104/ATS del período",ex);}
    }

    /**
     * Drops nulls, non-positive ids and repeats, keeping first-occurrence order. Null or empty
     * input yields an empty list.
     */
    private static List<Long> cleanIds(Collection<Long> raw) { return(raw==null||raw.isEmpty())?List.of():raw.stream().filter(Objects::nonNull).filter(x->x>0L).distinct().toList(); }
    /**
     * Splits the list into consecutive sublist views of at most size elements; for example, 1500
     * ids at 700 give ranges 0–700, 700–1400 and 1400–1500.
     */
    private static List<List<Long>> chunks(List<Long>ids,int size){List<List<Long>>out=new ArrayList<>();for(int i=0;i<ids.size();i+=size)out.add(ids.subList(i,Math.min(ids.size(),i+size)));return out;}

    /**
     * Inclusion is the default: a non-positive id, a missing row or a SQL error all return true,
     * and only a stored 0 returns false.
     */
    public boolean isIncludedFor104Ats(long documentId) {
        if(documentId<=0)return true;
        try(Connection c=Database.get().connect();PreparedStatement ps=c.prepareStatement("SELECT include_104_ats FROM sri_tax_inclusion WHERE document_id=?")){
            ps.setLong(1,documentId);try(ResultSet rs=ps.executeQuery()){return !rs.next()||rs.getInt(1)!=0;}
        }catch(SQLException ignored){return true;}
    }

    /**
     * Every document flagged 0, across all companies and periods.
     */
    public Set<Long> excludedFor104Ats() {
        LinkedHashSet<Long> out=new LinkedHashSet<>();
        try(Connection c=Database.get().connect();
            PreparedStatement ps=c.prepareStatement("SELECT document_id FROM sri_tax_inclusion WHERE include_104_ats=0");
            ResultSet rs=ps.executeQuery()){while(rs.next())out.add(rs.getLong(1));return out;
        }catch(SQLException ex){throw new IllegalStateException("No fue posible leer la selección 104/ATS",ex);}
    }

    /**
     * Non-positive ids are ignored without error. Otherwise the flag is upserted as 1 or 0 with
     * the current time.
     */
    public void setIncludedFor104Ats(long documentId, boolean include) {
        if(documentId<=0)return;
        try(Connection c=Database.get().connect();
            PreparedStatement ps=c.prepareStatement("""
                INSERT INTO sri_tax_inclusion(document_id,include_104_ats,updated_at)
                VALUES(?,?,?) ON CONFLICT(document_id) DO UPDATE SET
                include_104_ats=excluded.include_104_ats,updated_at=excluded.updated_at""")){
            ps.setLong(1,documentId);ps.setInt(2,include?1:0);ps.setString(3,LocalDateTime.now().toString());
            ps.executeUpdate();
        }catch(SQLException ex){throw new IllegalStateException("No fue posible actualizar la selección 104/ATS",ex);}
    }

    /** Actualiza la selección tributaria de varios documentos en una sola transacción. */
    public int setIncludedFor104Ats(Collection<Long> documentIds, boolean include) {
        // Returns how many ids were queued. Null and non-positive ids are skipped, and a repeated
        // id is counted each time it appears.
        if(documentIds==null || documentIds.isEmpty()) return 0;
        int count=0;
        try(Connection c=Database.get().connect()) {
            c.setAutoCommit(false);
            try(PreparedStatement ps=c.prepareStatement("""
                INSERT INTO sri_tax_inclusion(document_id,include_104_ats,updated_at)
                VALUES(?,?,?) ON CONFLICT(document_id) DO UPDATE SET
                include_104_ats=excluded.include_104_ats,updated_at=excluded.updated_at""")) {
                // One timestamp is shared by every row of the batch.
                String now=LocalDateTime.now().toString();
                for(Long id:documentIds){
                    if(id==null||id<=0)continue;ps.setLong(1,id);ps.setInt(2,include?1:0);ps.setString(3,now);ps.addBatch();count++;
                }
                ps.executeBatch();
            }
            c.commit(); return count;
        } catch(SQLException ex){
            throw new IllegalStateException("No fue posible actualizar en lote la selección 104/ATS",ex);
        }
    }

    /**
     * Maps null to "", so blank checks and stored values never see null.
     */
    private static String n(String s){ return s==null?"":s; }
}
