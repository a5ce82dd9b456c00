/*
 * Checks and restores the XML of emitted tax documents, and keeps an audit trail of each restore
 * attempt in sri_xml_recovery_attempts. verifyLocal only inspects local files and writes nothing.
 * execute falls back to querying the client by access key, stores the returned XML through the
 * file store, merges it into the document and auxiliary repositories, and records the
 * authorization data. Every public method calls ensureSchema first, so the audit table exists
 * before any read or insert. latestStatus and latestResults read back the newest audit row for
 * each document.
 */
package com.pritelor.taxengine.modules.sri.recovery;

import com.pritelor.taxengine.core.db.Database;
import com.pritelor.taxengine.modules.sri.domain.SriEmittedDocument;
import com.pritelor.taxengine.modules.sri.extractor.SriAuxRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriDocumentRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriManagedFileStore;
import com.pritelor.taxengine.modules.sri.extractor.SriXmlParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;

/**
 * Only the client can be supplied through the constructor; the repositories, file store and parser
 * are always created with no arguments per instance.
 */
public final class SriXmlRecoveryService {
    private final SriXmlRecoveryClient client;
    private final SriDocumentRepository documentRepository = new SriDocumentRepository();
    private final SriManagedFileStore fileStore = new SriManagedFileStore();
    private final SriAuxRepository auxRepository = new SriAuxRepository();
    private final SriXmlParser xmlParser = new SriXmlParser();

    public SriXmlRecoveryService() { this(new SriXmlRecoveryClient()); }
    public SriXmlRecoveryService(SriXmlRecoveryClient client) { this.client = client; }

    /**
     * Holds one entry per processed document: status is a code string and detail is readable text.
     * The accessors return the same fields the record would expose anyway.
     */
    public record Result(Long documentId, String document, String key, String status, String detail) {
        public Long documentId() { return documentId; }
        public String document() { return document; }
        public String key() { return key; }
        public String status() { return status; }
        public String detail() { return detail; }
    }

    /**
     * Uses IF NOT EXISTS, so calling this before every operation leaves existing data untouched;
     * any SQL failure becomes an IllegalStateException.
     */
    public void ensureSchema() {
        try (Connection c = Database.get().connect(); Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE IF NOT EXISTS sri_xml_recovery_attempts (id INTEGER PRIMARY KEY AUTOINCREMENT,document_id INTEGER NOT NULL,access_key TEXT,attempted_at TEXT NOT NULL,status TEXT NOT NULL,details TEXT,sha256 TEXT)");
            s.executeUpdate("CREATE INDEX IF NOT EXISTS idx_sri_recovery_doc ON sri_xml_recovery_attempts(document_id,attempted_at)");
        } catch (SQLException e) { throw new IllegalStateException("No se pudo inicializar auditoría de recuperación", e); }
    }

    /**
     * Classifies documents without calling the client and without logging attempts. Null documents
     * or null ids are skipped, so the output can be shorter than the input.
     */
    public List<Result> verifyLocal(List<SriEmittedDocument> docs) {
        ensureSchema();
        List<Result> out = new ArrayList<>();
        for (SriEmittedDocument d : docs) {
            if (d == null || d.id() == null) continue;
            String status, detail;
            // Only integrityStatus marks a document as physical here, whereas execute also checks
            // sourceFormat.
            if ("FISICO_MANUAL".equalsIgnoreCase(d.integrityStatus())) {
                status = "OMITIDO_FISICO"; detail = "Documento físico";
            } else if (d.xmlPath() != null && !d.xmlPath().isBlank() && Files.isRegularFile(Path.of(d.xmlPath()))) {
                try {
                    Path p = Path.of(d.xmlPath());
                    // The parser takes the file's hash, so the file is read once for hashing and
                    // again for parsing.
                    SriEmittedDocument parsed = xmlParser.parse(p, computeSha256(p));
                    // Objects.equals treats a null key on both sides as a match.
                    if (!Objects.equals(d.accessKey(), parsed.accessKey())) { status="REVISAR"; detail="Clave de acceso no coincide"; }
                    else if ("AUTORIZADO".equalsIgnoreCase(parsed.authorizationStatus())) { status="XML_AUTORIZADO_LOCAL"; detail="Archivo local contiene autorización; no sustituye comprobación criptográfica"; }
                    else { status="FIRMADO_SIN_VERIFICAR"; detail="XML local legible pero sin autorización oficial verificada"; }
                } catch (Exception e) { status="REVISAR"; detail="XML local inválido: "+e.getMessage(); }
            } else {
                // Whether a PDF exists changes only the status text; no recovery is attempted from
                // this method.
                boolean hasPdf = d.pdfPath() != null && !d.pdfPath().isBlank() && Files.isRegularFile(Path.of(d.pdfPath()));
                status=hasPdf?"FALTA_XML":"FALTAN_XML_Y_PDF"; detail=hasPdf?"Existe PDF, falta XML":"No hay XML ni PDF accesibles; se intentará por clave de acceso si está disponible";
            }
            out.add(new Result(d.id(), d.documentNumber(), d.accessKey(), status, detail));
        }
        return out;
    }

    /**
     * Picks the newest row by autoincrement id, not by attempted_at, and returns NO_EVALUADO when
     * no attempt exists.
     */
    public String latestStatus(long documentId) {
        ensureSchema();
        try (Connection c = Database.get().connect(); PreparedStatement ps = c.prepareStatement("SELECT status FROM sri_xml_recovery_attempts WHERE document_id=? ORDER BY id DESC LIMIT 1")) {
            ps.setLong(1, documentId); try(ResultSet rs=ps.executeQuery()) { return rs.next()?rs.getString(1):"NO_EVALUADO"; }
        } catch (SQLException e) { throw new IllegalStateException("No fue posible recuperar estado", e); }
    }

    public List<Result> latestResults(List<SriEmittedDocument> docs) {
        ensureSchema();
        List<Result> out = new ArrayList<>();
        for (SriEmittedDocument d : docs) {
            if (d==null||d.id()==null) continue;
            // Opens a new connection for each document, and one SQL failure aborts the whole list.
            try (Connection c=Database.get().connect(); PreparedStatement ps=c.prepareStatement("SELECT status,details FROM sri_xml_recovery_attempts WHERE document_id=? ORDER BY id DESC LIMIT 1")) {
                ps.setLong(1,d.id()); try(ResultSet rs=ps.executeQuery()) { if (rs.next()) out.add(new Result(d.id(),d.documentNumber(),d.accessKey(),rs.getString(1),rs.getString(2))); else out.add(new Result(d.id(),d.documentNumber(),d.accessKey(),"NO_EVALUADO","Sin intento previo")); }
            } catch (SQLException e) { throw new IllegalStateException(e); }
        }
        return out;
    }

    /**
     * Each document goes through these checks in order: physical skip, an existing local XML that
     * is never overwritten, key format, the key digit check, and then the remote query. Exactly
     * one audit row is logged per document with an id, because logAttempt runs after the
     * try/catch.
     */
    public List<Result> execute(List<SriEmittedDocument> docs) {
        ensureSchema();
        List<Result> out = new ArrayList<>();
        for (SriEmittedDocument d : docs) {
            if (d == null || d.id() == null) continue;
            // sha stays empty unless remote XML was hashed, so audit rows from every other branch
            // store an empty sha256.
            String status="ERROR", detail="", sha="";
            // Any exception in this block is caught below and mapped by message prefix. For
            // example, a message starting with SERVICIO_HTTP_ becomes ERROR_HTTP_SRI. A null
            // message becomes the text "null" through String.valueOf and so maps to ERROR.
            try {
                if ("FISICO_MANUAL".equalsIgnoreCase(d.integrityStatus())||"FISICO_MANUAL".equalsIgnoreCase(d.sourceFormat())) { status="OMITIDO_FISICO"; detail="Documento físico: no procede recuperación de XML"; }
                else if (d.xmlPath()!=null&&!d.xmlPath().isBlank()&&Files.isRegularFile(Path.of(d.xmlPath()))) {
                    Path p=Path.of(d.xmlPath()); SriEmittedDocument parsed=xmlParser.parse(p,computeSha256(p));
                    if (Objects.equals(d.accessKey(),parsed.accessKey())) { if("AUTORIZADO".equalsIgnoreCase(parsed.authorizationStatus())){status="EXISTENTE";detail="XML local incluye autorización; se conserva sin sobrescribir";} else {status="FIRMADO_SIN_VERIFICAR";detail="El XML firmado local no contiene autorización confirmada; se conserva. Puede consultar la clave individualmente para descargar la autorización oficial.";} }
                    else {status="REVISAR";detail="El XML existente no coincide; se conserva sin sobrescribir";}
                } else if (d.accessKey()==null||!d.accessKey().matches("[0-9]{49}")) { status="SIN_CLAVE"; detail="No existe clave de acceso electrónica válida"; }
                else if (!"2".equals(d.accessKey().substring(23,24))) { status="REVISAR"; detail="Clave de acceso no pertenece a ambiente producción"; }
                else {
                    SriXmlRecoveryClient.Response resp=client.query(d.accessKey());
                    // When the client reports nothing recovered, its status and message pass
                    // through unchanged as the result.
                    if (!resp.recovered()) { status=resp.status(); detail=resp.message(); }
                    else {
                        // The response is written to a temp file so it can be hashed and parsed
                        // like a local file. The finally block deletes the temp file even when
                        // validation throws.
                        Path temp=Files.createTempFile("pritelor-xml-sri-",".xml"); try {
                            Files.writeString(temp,resp.xml(),StandardCharsets.UTF_8); sha=computeSha256(temp); SriEmittedDocument parsed=xmlParser.parse(temp,sha);
                            // A mismatched key or issuer RUC throws into the catch, which records
                            // ERROR with the message as detail. The issuer check is skipped when
                            // the document has no RUC.
                            if(!d.accessKey().equals(parsed.accessKey())) throw new IllegalStateException("El XML no coincide con el documento");
                            if(d.issuerRuc()!=null&&!d.issuerRuc().isBlank()&&!Objects.equals(d.issuerRuc(),parsed.issuerRuc())) throw new IllegalStateException("RUC del emisor no coincide");
                            // The steps must run in this order. The file store places the file
                            // using the company RUC and hash, and the stored copy is parsed again
                            // so that the merge and the auxiliary rows come from the persisted
                            // file, keeping the document's direction. Only then is the
                            // authorization recorded beside that file.
                            Path destination=fileStore.storeXml(temp,d.companyRuc(),sha); var finalParsed=xmlParser.parse(destination,sha); documentRepository.merge(d.id(),withDirectionOf(finalParsed,d),sha); auxRepository.replaceFromXml(d.id(),destination); storeAuthorization(d.id(),destination,resp,sha); status="RECUPERADO"; detail="Autorización SRI: "+resp.authorization()+" | "+resp.authorizedAt();
                        } finally { Files.deleteIfExists(temp); }
                    }
                }
            } catch (Exception e) { String msg=String.valueOf(e.getMessage()); status=msg.startsWith("SERVICIO_REDIRECCIONADO:")?"SERVICIO_REDIRECCIONADO":msg.startsWith("SERVICIO_HTTP_")?"ERROR_HTTP_SRI":(msg.startsWith("RESPUESTA_HTML:")||msg.startsWith("RESPUESTA_NO_SOAP:"))?"RESPUESTA_INESPERADA":"ERROR"; detail=msg; }
            // If logAttempt throws, that exception is outside the try and escapes execute, ending
            // the batch.
            logAttempt(d.id(),d.accessKey(),status,detail,sha); out.add(new Result(d.id(),d.documentNumber(),d.accessKey(),status,detail));
        }
        return out;
    }

    /** Registra la autorización obtenida por SOAP en la base y en un archivo junto al XML, sin modificar el XML. */
    private void storeAuthorization(long documentId, Path xml, SriXmlRecoveryClient.Response resp, String sha) throws Exception {
        // The three updates share one transaction with autocommit off and are committed together.
        // An update that matches no row, such as a document with no retention metadata, changes
        // nothing and raises no error.
        try(Connection c=Database.get().connect()){ c.setAutoCommit(false); try(PreparedStatement sql=c.prepareStatement("UPDATE sri_emitted_documents SET authorization_status='AUTORIZADO', authorization_number=? WHERE id=?")){sql.setString(1,resp.authorization());sql.setLong(2,documentId);sql.executeUpdate();}
        try(PreparedStatement s=c.prepareStatement("UPDATE sri_document_meta SET authorization_date=? WHERE document_id=?")){s.setString(1,resp.authorizedAt());s.setLong(2,documentId);s.executeUpdate();}
        try(PreparedStatement s=c.prepareStatement("UPDATE sri_retention_meta SET authorization_date=? WHERE document_id=?")){s.setString(1,resp.authorizedAt());s.setLong(2,documentId);s.executeUpdate();} c.commit(); }
        // The report holds the authorization number, date, environment, status and XML hash taken
        // from the response.
        String report="SRI AUTORIZACION (respuesta SOAP)\nClave="+resp.authorization()+"\nFecha="+resp.authorizedAt()+"\nAmbiente="+resp.environment()+"\nEstado="+resp.status()+"\nSHA256_XML="+sha+"\n";
        // The report is written beside the XML as its file name plus .sri-autorizacion.txt,
        // replacing any earlier report. This runs after the commit, so a write failure leaves the
        // database updated while execute records ERROR.
        Files.writeString(xml.resolveSibling(xml.getFileName()+".sri-autorizacion.txt"),report,StandardCharsets.UTF_8,StandardOpenOption.CREATE,StandardOpenOption.TRUNCATE_EXISTING);
    }

    /**
     * attempted_at is the local time from LocalDateTime.toString, which carries no zone offset.
     */
    private void logAttempt(long id,String key,String status,String details,String sha) { try(Connection c=Database.get().connect();PreparedStatement ps=c.prepareStatement("INSERT INTO sri_xml_recovery_attempts(document_id,access_key,attempted_at,status,details,sha256) VALUES(?,?,?,?,?,?)")){ps.setLong(1,id);ps.setString(2,key);ps.setString(3,LocalDateTime.now().toString());ps.setString(4,status);ps.setString(5,details);ps.setString(6,sha);ps.executeUpdate();} catch(SQLException e){throw new IllegalStateException("Fallo al registrar intento de recuperación",e);} }
    /** The parser leaves every document SIN_CLASIFICAR; a recovered one keeps the direction it already had. */
    private static SriEmittedDocument withDirectionOf(SriEmittedDocument p, SriEmittedDocument d) {
        return new SriEmittedDocument(p.id(), p.issuerRuc(), p.issuerName(), p.documentType(), p.accessKey(), p.authorizationNumber(),
                p.authorizationStatus(), p.establishment(), p.issuePoint(), p.sequential(), p.issueDate(), p.recipientId(), p.recipientName(),
                p.subtotal(), p.discount(), p.vat(), p.total(), p.currency(), p.originalFile(), p.sourcePath(), p.relatedPdf(), p.importedAt(),
                p.sha256(), p.validationMessage(), p.sourceFormat(), p.xmlPath(), p.pdfPath(), p.integrityStatus(), p.companyRuc(), d.direction());
    }
    static String escapeXml(String s){ return s==null?"":s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;"); }
    /**
     * Reads the file in 8 KB chunks and returns 64 lowercase hex characters; the loop ends when
     * read returns 0 or -1.
     */
    private static String computeSha256(Path p)throws Exception{MessageDigest md=MessageDigest.getInstance("SHA-256");try(InputStream in=Files.newInputStream(p)){byte[] b=new byte[8192];int r;while((r=in.read(b))>0)md.update(b,0,r);}return HexFormat.of().formatHex(md.digest());}
}
