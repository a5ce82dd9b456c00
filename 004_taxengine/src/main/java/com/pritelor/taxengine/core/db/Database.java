/*
 * Opens SQLite connections to the file chosen by DataPaths and builds or upgrades its schema in
 * place. initialize has to run before code uses the tables. It prepares the folders and switches
 * the file to WAL. It then creates tables and indexes only when absent, adds newer columns through
 * ensureColumn, and runs a keyed data migration that is recorded so it runs once. connect hands
 * out a new connection on each call, and the caller must close it. backupTo writes a full copy of
 * the database to another file through VACUUM INTO.
 */
package com.pritelor.taxengine.core.db;

import com.pritelor.taxengine.core.data.DataPaths;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class Database {

    /**
     * Eager singleton; constructing it calls DataPaths.get(), so the database location is fixed by
     * DataPaths' one-time choice.
     */
    private static final Database INSTANCE = new Database();
    private final Path appDir;
    private final String jdbcUrl;

    private Database() {
        DataPaths paths = DataPaths.get();
        this.appDir = paths.dataDir();
        // The absolute path keeps the URL independent of the process working directory.
        this.jdbcUrl = "jdbc:sqlite:" + paths.databaseFile().toAbsolutePath();
    }

    public static Database get() { return INSTANCE; }

    /**
     * There is no pooling. foreign_keys, busy_timeout, temp_store and cache_size are
     * per-connection settings in SQLite, so they must be applied to every connection opened here.
     */
    public Connection connect() throws SQLException {
        Connection c = DriverManager.getConnection(jdbcUrl);
        try (Statement st = c.createStatement()) {
            st.execute("PRAGMA foreign_keys=ON");
            // A locked database makes statements wait up to 5000 ms before failing with a busy
            // error, which matters when several connections are open at once.
            st.execute("PRAGMA busy_timeout=5000");
            st.execute("PRAGMA temp_store=MEMORY");
            // A negative cache_size is read by SQLite as KiB, so -32768 gives about 32 MiB of page
            // cache for this connection.
            st.execute("PRAGMA cache_size=-32768");
            return c;
        } catch (SQLException ex) {
            try { c.close(); } catch (Exception ignored) {}
            throw ex;
        }
    }

    /**
     * Every failure, whether SQL or I/O, is rethrown as IllegalStateException, so startup code
     * only needs to handle one unchecked type.
     */
    public void initialize() {
        try {
            DataPaths.get().ensureStructure();
            Files.createDirectories(appDir);
            try (Connection c = connect(); Statement st = c.createStatement()) {
                // WAL mode is stored in the database file itself, so setting it once here also
                // applies to later connections from connect.
                st.execute("PRAGMA journal_mode=WAL");
                st.execute("PRAGMA foreign_keys=ON");

                // The UNIQUE sha256 column rejects a second row with the same content hash, so
                // importing the same file twice fails on the constraint instead of duplicating it.
                st.execute("""
CREATE TABLE IF NOT EXISTS iess_documents (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    employer_name TEXT,
    employer_ruc TEXT,
    branch TEXT,
    novelty_number TEXT,
    document_type TEXT NOT NULL,
    affiliate_name TEXT,
    affiliate_id TEXT,
    affiliate_address TEXT,
    effective_date TEXT,
    employment_relation TEXT,
    sector_activity TEXT,
    current_position TEXT,
    salary_or_extra REAL,
    contribution_percent TEXT,
    worked_days REAL,
    exit_cause TEXT,
    observation TEXT,
    has_fine TEXT,
    registration_date TEXT,
    approval_status TEXT,
    approval_date TEXT,
    original_file TEXT,
    source_path TEXT,
    renamed_file TEXT,
    imported_at TEXT NOT NULL,
    sha256 TEXT NOT NULL UNIQUE,
    business_key TEXT,
    processing_status TEXT NOT NULL,
    validation_message TEXT
)
""");
                st.execute("CREATE INDEX IF NOT EXISTS idx_iess_affiliate_id ON iess_documents(affiliate_id)");
                st.execute("CREATE INDEX IF NOT EXISTS idx_iess_effective_date ON iess_documents(effective_date)");
                // Leading with employer_ruc lets filters on an employer plus a date range use one
                // index.
                st.execute("CREATE INDEX IF NOT EXISTS idx_iess_employer_period ON iess_documents(employer_ruc,effective_date)");
                st.execute("CREATE INDEX IF NOT EXISTS idx_iess_employer_status ON iess_documents(employer_ruc,processing_status)");
                st.execute("CREATE INDEX IF NOT EXISTS idx_iess_business_key ON iess_documents(business_key)");

                st.execute("""
CREATE TABLE IF NOT EXISTS iess_download_jobs (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    job_type TEXT NOT NULL,
    employer_ruc TEXT,
    employer_name TEXT,
    period_from TEXT,
    period_to TEXT,
    novelty_filter TEXT,
    destination_path TEXT,
    status TEXT NOT NULL,
    created_at TEXT NOT NULL,
    completed_at TEXT,
    downloaded_count INTEGER DEFAULT 0,
    message TEXT
)
""");
// hidden is not in this definition; ensureColumn below adds it, so tables created by either
// definition end up with the same columns.
st.execute("""
CREATE TABLE IF NOT EXISTS iess_employers (
    ruc TEXT PRIMARY KEY,
    name TEXT NOT NULL,
    download_folder TEXT,
    updated_at TEXT NOT NULL
)
""");

// CREATE TABLE IF NOT EXISTS leaves an existing table untouched, so a table that lacks these
// columns gets them here; on a freshly created table these calls find the columns and do nothing.
ensureColumn(c, "iess_download_jobs", "employer_ruc", "TEXT");
ensureColumn(c, "iess_download_jobs", "employer_name", "TEXT");
// SQLite gives rows that already exist the default, so they read hidden as 0 once the column is
// added.
ensureColumn(c, "iess_employers", "hidden", "INTEGER DEFAULT 0");

// Rows here are told apart by the direction column added further down, whose default is 'EMITIDO'.
st.execute("""
CREATE TABLE IF NOT EXISTS sri_emitted_documents (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    issuer_ruc TEXT,
    issuer_name TEXT,
    document_type TEXT NOT NULL,
    access_key TEXT,
    authorization_number TEXT,
    authorization_status TEXT,
    establishment TEXT,
    issue_point TEXT,
    sequential TEXT,
    issue_date TEXT,
    recipient_id TEXT,
    recipient_name TEXT,
    subtotal REAL DEFAULT 0,
    discount REAL DEFAULT 0,
    vat REAL DEFAULT 0,
    total REAL DEFAULT 0,
    currency TEXT,
    original_file TEXT NOT NULL,
    source_path TEXT NOT NULL,
    related_pdf TEXT,
    imported_at TEXT NOT NULL,
    sha256 TEXT NOT NULL UNIQUE,
    validation_message TEXT
)
""");
                st.execute("CREATE INDEX IF NOT EXISTS idx_sri_emitidos_ruc ON sri_emitted_documents(issuer_ruc)");
                st.execute("CREATE INDEX IF NOT EXISTS idx_sri_emitidos_fecha ON sri_emitted_documents(issue_date)");
                st.execute("CREATE INDEX IF NOT EXISTS idx_sri_emitidos_clave ON sri_emitted_documents(access_key)");

                st.execute("""
CREATE TABLE IF NOT EXISTS sri_companies (
    primary_id TEXT PRIMARY KEY,
    name TEXT NOT NULL,
    download_folder TEXT,
    updated_at TEXT NOT NULL,
    hidden INTEGER DEFAULT 0
)
""");
// Each line is identified by its document and line number. There is no REFERENCES clause, so
// enabling foreign_keys does not tie these rows to their document.
st.execute("""
CREATE TABLE IF NOT EXISTS sri_document_lines (
    document_id INTEGER NOT NULL,
    line_no INTEGER NOT NULL,
    main_code TEXT,
    aux_code TEXT,
    description TEXT,
    quantity REAL DEFAULT 0,
    unit_price REAL DEFAULT 0,
    discount REAL DEFAULT 0,
    subtotal REAL DEFAULT 0,
    vat_percentage_code TEXT,
    vat_rate REAL DEFAULT 0,
    vat_amount REAL DEFAULT 0,
    PRIMARY KEY(document_id,line_no)
)
""");
st.execute("CREATE INDEX IF NOT EXISTS idx_sri_lines_document ON sri_document_lines(document_id)");
// document_id is the key, so each document has at most one metadata row.
st.execute("""
CREATE TABLE IF NOT EXISTS sri_document_meta (
    document_id INTEGER PRIMARY KEY,
    xml_version TEXT, authorization_date TEXT, subject_id_type TEXT,
    related_document TEXT, related_date TEXT, reason TEXT, commercial_name TEXT,
    matrix_address TEXT, establishment_address TEXT, special_taxpayer TEXT,
    obliged_accounting TEXT, payment_methods TEXT, tip REAL DEFAULT 0
)
""");
st.execute("""
CREATE TABLE IF NOT EXISTS sri_tax_totals (
    document_id INTEGER NOT NULL, line_no INTEGER NOT NULL, tax_code TEXT,
    percentage_code TEXT, rate REAL DEFAULT 0, taxable_base REAL DEFAULT 0, value REAL DEFAULT 0,
    PRIMARY KEY(document_id,line_no)
)
""");
st.execute("CREATE INDEX IF NOT EXISTS idx_sri_tax_document ON sri_tax_totals(document_id)");

st.execute("""
CREATE TABLE IF NOT EXISTS sri_retention_meta (
    document_id INTEGER PRIMARY KEY,
    xml_version TEXT,
    authorization_date TEXT,
    subject_id_type TEXT,
    fiscal_period TEXT
)
""");
// This table uses its own id, unlike the other per-document child tables, so (document_id,line_no)
// is not forced to be unique here.
st.execute("""
CREATE TABLE IF NOT EXISTS sri_retention_lines (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    document_id INTEGER NOT NULL,
    line_no INTEGER NOT NULL,
    support_type TEXT,
    support_establishment TEXT,
    support_issue_point TEXT,
    support_sequential TEXT,
    support_date TEXT,
    tax_code TEXT,
    retention_code TEXT,
    base_amount REAL DEFAULT 0,
    percentage REAL DEFAULT 0,
    retained_value REAL DEFAULT 0
)
""");
st.execute("CREATE INDEX IF NOT EXISTS idx_sri_ret_lines_document ON sri_retention_lines(document_id)");
st.execute("CREATE INDEX IF NOT EXISTS idx_sri_ret_lines_code ON sri_retention_lines(retention_code)");
st.execute("""
CREATE TABLE IF NOT EXISTS sri_additional_fields (
    document_id INTEGER NOT NULL,
    line_no INTEGER NOT NULL,
    field_name TEXT,
    field_value TEXT,
    PRIMARY KEY(document_id,line_no)
)
""");
st.execute("CREATE INDEX IF NOT EXISTS idx_sri_additional_document ON sri_additional_fields(document_id)");
// There is one row per document and concept; a row inserted without a status gets 'SUGERIDO'.
st.execute("""
CREATE TABLE IF NOT EXISTS sri_form104_classification (
    document_id INTEGER NOT NULL,
    concept TEXT NOT NULL,
    casillero TEXT,
    status TEXT DEFAULT 'SUGERIDO',
    updated_at TEXT NOT NULL,
    PRIMARY KEY(document_id,concept)
)
""");
st.execute("CREATE INDEX IF NOT EXISTS idx_sri_104_doc ON sri_form104_classification(document_id)");

// There is one flag row per document; an insert that leaves include_104_ats out stores 1.
st.execute("""
CREATE TABLE IF NOT EXISTS sri_tax_inclusion (
    document_id INTEGER PRIMARY KEY,
    include_104_ats INTEGER NOT NULL DEFAULT 1,
    updated_at TEXT NOT NULL
)
""");
// Rows that already exist receive each column's default, for example direction 'EMITIDO' and
// integrity_status 'OK'. These calls must come before the indexes and the migration below, which
// use these columns.
ensureColumn(c, "sri_emitted_documents", "source_format", "TEXT DEFAULT 'XML'");
ensureColumn(c, "sri_emitted_documents", "xml_path", "TEXT");
ensureColumn(c, "sri_emitted_documents", "pdf_path", "TEXT");
ensureColumn(c, "sri_emitted_documents", "integrity_status", "TEXT DEFAULT 'OK'");
ensureColumn(c, "sri_emitted_documents", "company_ruc", "TEXT");
ensureColumn(c, "sri_emitted_documents", "direction", "TEXT DEFAULT 'EMITIDO'");
ensureColumn(c, "sri_emitted_documents", "xml_sha256", "TEXT");
ensureColumn(c, "sri_emitted_documents", "pdf_sha256", "TEXT");
ensureColumn(c, "sri_document_lines", "vat_percentage_code", "TEXT");
ensureColumn(c, "sri_document_meta", "recipient_address", "TEXT");
ensureColumn(c, "sri_document_meta", "environment", "TEXT");
ensureColumn(c, "sri_document_meta", "emission_type", "TEXT");
ensureColumn(c, "sri_document_meta", "rimpe_regime", "TEXT");
ensureColumn(c, "sri_document_meta", "retention_agent", "TEXT");
// The empty-string default lets filters on income_review_status compare text without handling NULL
// for rows that already exist.
ensureColumn(c, "sri_retention_meta", "income_review_status", "TEXT DEFAULT ''");
ensureColumn(c, "sri_retention_meta", "income_reviewed_at", "TEXT");
// These indexes name columns that may only exist after the ensureColumn calls above, and CREATE
// INDEX on a missing column fails.
st.execute("CREATE INDEX IF NOT EXISTS idx_sri_emitidos_company ON sri_emitted_documents(company_ruc)");
st.execute("CREATE INDEX IF NOT EXISTS idx_sri_emitidos_direction ON sri_emitted_documents(direction)");
st.execute("CREATE INDEX IF NOT EXISTS idx_sri_emitidos_recipient ON sri_emitted_documents(recipient_id)");
st.execute("CREATE INDEX IF NOT EXISTS idx_sri_emitidos_company_date ON sri_emitted_documents(company_ruc,issue_date)");
st.execute("CREATE INDEX IF NOT EXISTS idx_sri_emitidos_issuer_date ON sri_emitted_documents(issuer_ruc,issue_date)");
st.execute("CREATE INDEX IF NOT EXISTS idx_sri_emitidos_recipient_date ON sri_emitted_documents(recipient_id,issue_date)");
// The column order serves queries that fix a company and date range and then narrow by direction
// and document type.
st.execute("CREATE INDEX IF NOT EXISTS idx_sri_emitidos_company_date_dir_type ON sri_emitted_documents(company_ruc,issue_date,direction,document_type)");
st.execute("CREATE INDEX IF NOT EXISTS idx_sri_emitidos_date_type ON sri_emitted_documents(issue_date,document_type)");
st.execute("CREATE INDEX IF NOT EXISTS idx_sri_104_status_doc ON sri_form104_classification(status,document_id)");
st.execute("CREATE INDEX IF NOT EXISTS idx_sri_tax_inclusion_flag ON sri_tax_inclusion(include_104_ats,document_id)");


                // The composite key keeps at most one value per company, period and code; inserts
                // that leave source out record 'MANUAL'.
                st.execute("""
CREATE TABLE IF NOT EXISTS sri_form104_period_values(
    company_id TEXT NOT NULL,period TEXT NOT NULL,code TEXT NOT NULL,value REAL NOT NULL DEFAULT 0,
    source TEXT NOT NULL DEFAULT 'MANUAL',updated_at TEXT NOT NULL,PRIMARY KEY(company_id,period,code))
""");
st.execute("CREATE INDEX IF NOT EXISTS idx_sri104_period_company ON sri_form104_period_values(company_id,period)");
// There is one row per company and period.
st.execute("""
CREATE TABLE IF NOT EXISTS sri_form103_period_values(
    company_id TEXT NOT NULL,period TEXT NOT NULL,has_dependency INTEGER NOT NULL DEFAULT 0,
    base_302 REAL NOT NULL DEFAULT 0,retained_352 REAL NOT NULL DEFAULT 0,updated_at TEXT NOT NULL,
    PRIMARY KEY(company_id,period))
""");
st.execute("CREATE INDEX IF NOT EXISTS idx_sri103_period_company ON sri_form103_period_values(company_id,period)");
st.execute("""
CREATE TABLE IF NOT EXISTS sri_form104_audit(
    id INTEGER PRIMARY KEY AUTOINCREMENT,company_id TEXT NOT NULL,period TEXT NOT NULL,event_type TEXT NOT NULL,
    detail TEXT,output_path TEXT,created_at TEXT NOT NULL)
""");
// created_at is last in the index, so one company and period's events can be read in time order
// from it.
st.execute("CREATE INDEX IF NOT EXISTS idx_sri104_audit_company_period ON sri_form104_audit(company_id,period,created_at)");


st.execute("""
CREATE TABLE IF NOT EXISTS sri_manual_documents (
    document_id INTEGER PRIMARY KEY,
    support_code TEXT DEFAULT '01',
    notes TEXT,
    created_at TEXT NOT NULL,
    updated_at TEXT NOT NULL
)
""");


// A migration key is recorded here only after its statements succeed; the primary key holds each
// key at most once.
st.execute("CREATE TABLE IF NOT EXISTS pritelor_schema_migrations(migration_key TEXT PRIMARY KEY,applied_at TEXT NOT NULL)");
// Migración única: completa rutas, empresa, dirección y estados de los documentos ya importados.
if (!migrationApplied(c, "SRI_PATHS_CONTEXT_V0161")) {
    // LOWER makes the extension test case-insensitive. Example: original_file "Factura.XML" with a
    // blank xml_path gets xml_path set from source_path.
    st.execute("UPDATE sri_emitted_documents SET xml_path=source_path WHERE (xml_path IS NULL OR TRIM(xml_path)='') AND LOWER(original_file) LIKE '%.xml'");
    st.execute("UPDATE sri_emitted_documents SET pdf_path=related_pdf WHERE (pdf_path IS NULL OR TRIM(pdf_path)='') AND related_pdf IS NOT NULL AND TRIM(related_pdf)<>''");
    // COALESCE treats a NULL direction as 'EMITIDO' here, because the direction fill on the next
    // statement has not run yet.
    st.execute("UPDATE sri_emitted_documents SET company_ruc=issuer_ruc WHERE (company_ruc IS NULL OR TRIM(company_ruc)='') AND issuer_ruc IS NOT NULL AND COALESCE(direction,'EMITIDO')='EMITIDO'");
    st.execute("UPDATE sri_emitted_documents SET direction='EMITIDO' WHERE direction IS NULL OR TRIM(direction)=''");
    // This runs after the two path fills above, so it sees the completed paths. With both paths
    // set the result is 'XML_PDF_OK', with only pdf_path it is 'PDF_ONLY', 'PDF_NO_IDENTIFICADO'
    // is kept, and with neither path it keeps the current value or uses 'PENDIENTE'.
    st.execute("UPDATE sri_emitted_documents SET integrity_status=CASE WHEN integrity_status='PDF_NO_IDENTIFICADO' THEN integrity_status WHEN xml_path IS NOT NULL AND TRIM(xml_path)<>'' AND pdf_path IS NOT NULL AND TRIM(pdf_path)<>'' THEN 'XML_PDF_OK' WHEN xml_path IS NOT NULL AND TRIM(xml_path)<>'' THEN 'XML_ONLY' WHEN pdf_path IS NOT NULL AND TRIM(pdf_path)<>'' THEN 'PDF_ONLY' ELSE COALESCE(integrity_status,'PENDIENTE') END");
    // Same path test as above. Example: xml_path set and pdf_path blank gives 'XML'.
    st.execute("UPDATE sri_emitted_documents SET source_format=CASE WHEN xml_path IS NOT NULL AND TRIM(xml_path)<>'' AND pdf_path IS NOT NULL AND TRIM(pdf_path)<>'' THEN 'XML+PDF' WHEN xml_path IS NOT NULL AND TRIM(xml_path)<>'' THEN 'XML' WHEN pdf_path IS NOT NULL AND TRIM(pdf_path)<>'' THEN 'PDF' ELSE COALESCE(source_format,'DESCONOCIDO') END");
    // The key is recorded only once all six updates have succeeded.
    markMigration(c, "SRI_PATHS_CONTEXT_V0161");
}

}
        } catch (Exception ex) {
            throw new IllegalStateException("No fue posible inicializar la base local PRITELOR", ex);
        }
    }

    private boolean migrationApplied(Connection c, String key) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT 1 FROM pritelor_schema_migrations WHERE migration_key=? LIMIT 1")) {
            ps.setString(1, key);
            // A row being present at all is the answer; its contents are ignored.
            try (ResultSet rs = ps.executeQuery()) { return rs.next(); }
        }
    }

    private void markMigration(Connection c, String key) throws SQLException {
        // INSERT OR IGNORE makes recording an existing key a no-op instead of a primary key error;
        // datetime('now') stores UTC text.
        try (PreparedStatement ps = c.prepareStatement("INSERT OR IGNORE INTO pritelor_schema_migrations(migration_key,applied_at) VALUES(?,datetime('now'))")) {
            ps.setString(1, key);
            ps.executeUpdate();
        }
    }

    private void ensureColumn(Connection c, String table, String column, String type) throws SQLException {
        boolean exists = false;
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("PRAGMA table_info(" + table + ")")) {
            while (rs.next()) {
                if (column.equalsIgnoreCase(rs.getString("name"))) { exists = true; break; }
            }
        }
        if (!exists) {
            try (Statement st = c.createStatement()) {
                st.execute("ALTER TABLE " + table + " ADD COLUMN " + column + " " + type);
            }
        }
    }

    public void backupTo(Path target) throws SQLException, IOException {
        if (target == null) throw new IllegalArgumentException("Destino de respaldo requerido");
        Files.createDirectories(target.toAbsolutePath().normalize().getParent());
        // VACUUM INTO fails when the target already holds data, so any earlier file at that path
        // is removed first.
        Files.deleteIfExists(target);
        // Doubling single quotes keeps the path a valid SQL string literal; a path containing it's
        // is written as it''s.
        String safe = target.toAbsolutePath().normalize().toString().replace("'", "''");
        try (Connection c = connect(); Statement st = c.createStatement()) {
            // VACUUM INTO writes a complete, consistent copy from a live connection without
            // closing other connections.
            st.execute("VACUUM INTO '" + safe + "'");
        }
    }

    /**
     * The same folder DataPaths chose when this instance was built.
     */
    public Path appDir() { return appDir; }
}
