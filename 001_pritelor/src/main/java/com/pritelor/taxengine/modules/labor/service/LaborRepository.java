/*
 * Stores each company's labor and payroll data in SQLite tables and answers the date and salary
 * questions that payroll calculation needs. Every method opens its own connection through
 * Database.get().connect() and trims its keys with trimOrEmpty. Failures are wrapped by dbFailure,
 * except audit writes and settings reads, which swallow them. Employee master rows, employment
 * relations, salary history and a per-employee current-salary record are kept in step: saving or
 * updating an employee writes history, refreshes the current-salary record and adjusts the
 * relations, and the date queries prefer relations over the employee's own hire and termination
 * dates. Payroll runs move between BORRADOR and CERRADO; a closed period blocks changes to its
 * overtime, adjustments, absences and observations, and a new period can only be processed once
 * the previous one is closed. The constructor creates or extends the schema that every other
 * method reads.
 */
package com.pritelor.taxengine.modules.labor.service;

import com.pritelor.taxengine.core.db.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

/**
 * The class holds no fields; all state lives in the database, so any two instances see the same
 * data and every call reads it fresh.
 */
public final class LaborRepository {
    /**
     * Constants are stored by name() and read back through enumOrDefault, while toString returns
     * the label shown to users. Changing a label only affects display, but renaming a constant
     * makes existing rows read back as SIERRA_AMAZONIA.
     */
    public enum Region { COSTA_INSULAR("Costa / Insular"), SIERRA_AMAZONIA("Sierra / Amazonía"); private final String label; Region(String label){this.label=label;} public String toString(){return label;}}
    /**
     * Stored by name() in thirteenth_mode and fourteenth_mode. Unknown or missing stored values
     * read back as ACCUMULATED, which is also the value written when the employee's mode is null.
     */
    public enum PaymentMode { ACCUMULATED("Acumulado"), MONTHLY("Mensualizado"), NOT_APPLICABLE("No aplica / revisar"); private final String label; PaymentMode(String label){this.label=label;} public String toString(){return label;}}
    /**
     * Stored by name() in reserve_mode. Unknown or missing values read back as IESS_ACCUMULATED,
     * the same default used when saving a null mode.
     */
    public enum ReserveMode { IESS_ACCUMULATED("Acumula en IESS"), MONTHLY("Pago mensual"), NOT_APPLICABLE("No aplica / revisar"); private final String label; ReserveMode(String label){this.label=label;} public String toString(){return label;}}

    /**
     * Mirrors one labor_employees row keyed by companyId and nationalId. Dates may be null; status
     * is always replaced by withDerivedStatus before saving. toString gives "name · id" for lists
     * and combo boxes.
     */
    public record Employee(String companyId, String nationalId, String fullName, String relationType, LocalDate hireDate, boolean hireConfirmed, LocalDate terminationDate, String position, double currentSalary, Region region, PaymentMode thirteenthMode, PaymentMode fourteenthMode, ReserveMode reserveMode, String contractType, String email, String status) { public String toString(){ return fullName + " · " + nationalId; } }
    /**
     * One row of labor_iess_consolidated, unique per company, period, national id and relation
     * type, so the same person can appear twice in a month under different relation types.
     * sourceFile keeps the name of the imported file.
     */
    public record IessRow(String companyId, YearMonth period, String nationalId, String fullName, String relationType, double salary, double employerContribution, double individualContribution, double additionalContribution, double severance, double cccPercent, double cccValue, double totalContribution, String sourceFile) {}
    /**
     * The source text matters: rows whose source starts with IESS, case-insensitively, are skipped
     * by salaryAt and salaryChangeDates as soon as the employee has any other history row.
     */
    public record SalaryHistory(String nationalId, LocalDate effectiveFrom, double salary, String source) {}
    /**
     * A null end marks the relation as still open. employmentRelations returns these newest start
     * first, which several callers rely on when they take element 0.
     */
    public record EmploymentRelation(long id, String companyId, String nationalId, LocalDate start, LocalDate end, String contractType, String position, double entrySalary, String status, String note) {}
    /**
     * eligible is the flag counted by eligibleDependents; year is the tax year the dependent was
     * recorded for.
     */
    public record Dependent(long id, String nationalId, int year, String name, String relationship, LocalDate birthDate, boolean disability, boolean eligible) {}
    /**
     * Hours and the base salary are stored as entered; nothing in this class converts them into
     * money.
     */
    public record Overtime(long id, String nationalId, LocalDate date, double supplementaryHours, double extraordinaryHours, double baseSalary, String note) {}
    /**
     * days is validated as positive only on insert through addVacation.
     */
    public record VacationEvent(long id, String nationalId, LocalDate date, String type, double days, String note) {}
    /**
     * docxPath and pdfPath are stored as plain text; nothing here reads or checks those files.
     */
    public record Contract(long id, String nationalId, String type, LocalDate start, LocalDate end, String position, double salary, String status, String docxPath, String pdfPath) {}
    /**
     * used is not a column; conceptFromRow fills it from conceptUsed each time a row is loaded.
     * treatment() lists which bases an income feeds. For example, an INGRESO with only baseIess
     * true yields "IESS: Sí · D13: No · Vacaciones: No · Fondos: No · Rol: Sí". Any type other
     * than INGRESO reports only role visibility.
     */
    public record PayrollConcept(long id, String companyId, String code, String name, String type, boolean active, boolean baseIess, boolean affectsD13, boolean affectsVacation, boolean affectsReserve, boolean visibleRole, String fixedVariable, boolean editable, boolean systemConcept, int sortOrder, boolean used) { @Override public String toString(){ return code + " · " + name + " · " + type + (systemConcept ? " · SISTEMA" : ""); } public String treatment(){ if(!"INGRESO".equalsIgnoreCase(type)) return "Egreso / descuento · Visible en rol: "+(visibleRole?"Sí":"No"); return "IESS: "+yesNo(baseIess)+" · D13: "+yesNo(affectsD13)+" · Vacaciones: "+yesNo(affectsVacation)+" · Fondos: "+yesNo(affectsReserve)+" · Rol: "+yesNo(visibleRole);} private static String yesNo(boolean v){return v?"Sí":"No";} }
    /**
     * Holds both manual adjustments (source MANUAL, scheduleId, installmentNo and installments
     * zero) and installments produced from schedules (source CUOTA, negative id). For CUOTA rows,
     * createdAt and updatedAt carry the schedule's start period and the requested period instead
     * of timestamps.
     */
    public record PayrollAdjustment(long id, String companyId, YearMonth period, String nationalId, long conceptId, String conceptCode, String conceptName, String type, double amount, String note, long scheduleId, int installmentNo, int installments, String source, String createdAt, String updatedAt, String user) {}
    /**
     * A frozen detail line of a saved run. savePayrollRun writes it with a per-employee line
     * number, and payrollRunLines returns it ordered by sortOrder and then by that number.
     */
    public record PayrollLine(String code, String name, String type, double amount, boolean baseIess, boolean affectsD13, boolean affectsVacation, boolean affectsReserve, String source, String note, int sortOrder) {}
    /**
     * Describes amount repeated once a month for installments consecutive months starting at
     * startPeriod; scheduledAdjustments expands it per period.
     */
    public record PayrollSchedule(long id, String companyId, String nationalId, long conceptId, String conceptCode, String conceptName, String type, double amount, YearMonth startPeriod, int installments, boolean active, String note) {}
    /**
     * type is REMUNERADA or NO_REMUNERADA. Both the table's CHECK and saveAbsence enforce this,
     * and from and to always fall in the same month.
     */
    public record AbsenceEvent(long id, String companyId, String nationalId, LocalDate from, LocalDate to, String type, double days, String note, String createdAt, String user) {}
    /**
     * responsibleSnapshot is copied when the run is saved and again when it is closed, so later
     * edits to the responsible setting do not change what an old run shows.
     */
    public record PayrollRunMeta(long id, String companyId, YearMonth period, String status, String responsibleSnapshot, String closedAt, String closedBy) {}
    /**
     * Backed by labor_ministry_profiles; when no row exists, ministryProfile builds an unsaved
     * default with ministryId equal to nationalId and paymentType "P".
     */
    public record MinistryProfile(String companyId, String nationalId, String ministryId, String surnames, String names, String gender, String occupationCode, String paymentType, boolean partialPermanent, double partialHours, boolean disability, String complementaryRuc, double salaryReceived, double reservePaid, double commissions, double additionalBenefits, double profitAdvance, double judicialRetention, double taxRetention) {}
    /**
     * toString example: count 3 with types ["A (2)", "B (1)"] gives "3 novedades · A (2), B (1)";
     * with no types it is just "0 novedades".
     */
    public record NoveltySummary(int count, List<String> types){ public String toString(){ return count + " novedades" + (types.isEmpty() ? "" : " · " + String.join(", ", types)); }}
    /**
     * Keyed by company, benefitType, year and nationalId. benefitType is upper-cased on save,
     * lookup and delete, so lookups are case-insensitive.
     */
    public record ManualBenefit(String benefitType, int year, String nationalId, String fullName, String mode, String region, double base, double entitlement, double paid, String note){}

    /**
     * The schema is prepared on every construction. Every statement is idempotent, so building
     * another instance only re-checks tables and columns.
     */
    public LaborRepository() { createSchema(); }

    private void createSchema() {
        try (Connection connection = Database.get().connect(); Statement statement = connection.createStatement()) {
            // SQLite enables foreign keys per connection, so this covers only the statements
            // below. Payroll deletions elsewhere remove child rows explicitly instead of depending
            // on ON DELETE CASCADE.
            statement.execute("PRAGMA foreign_keys=ON");
            // Dates are stored as ISO yyyy-MM-dd text, so plain string comparison orders them
            // chronologically. upsertEmployeeFromIess relies on this when it keeps the earliest
            // hire date.
            statement.execute("""
                CREATE TABLE IF NOT EXISTS labor_employees(
                  company_id TEXT NOT NULL,national_id TEXT NOT NULL,full_name TEXT NOT NULL,relation_type TEXT,
                  hire_date TEXT,hire_confirmed INTEGER DEFAULT 0,termination_date TEXT,position TEXT,current_salary REAL DEFAULT 0,
                  region TEXT DEFAULT 'SIERRA_AMAZONIA',thirteenth_mode TEXT DEFAULT 'ACCUMULATED',fourteenth_mode TEXT DEFAULT 'ACCUMULATED',
                  reserve_mode TEXT DEFAULT 'IESS_ACCUMULATED',contract_type TEXT,email TEXT,status TEXT DEFAULT 'ACTIVO',updated_at TEXT NOT NULL,
                  PRIMARY KEY(company_id,national_id))
                """);
            statement.execute("CREATE INDEX IF NOT EXISTS idx_labor_employee_company ON labor_employees(company_id)");
            // relation_type is part of the primary key, so it is NOT NULL DEFAULT ''. upsertIess
            // writes '' for a missing relation type, which lets re-imports without one hit the
            // same key and update instead of duplicating.
            statement.execute("""
                CREATE TABLE IF NOT EXISTS labor_iess_consolidated(
                  company_id TEXT NOT NULL,period TEXT NOT NULL,national_id TEXT NOT NULL,full_name TEXT,relation_type TEXT NOT NULL DEFAULT '',
                  salary REAL DEFAULT 0,employer_contribution REAL DEFAULT 0,individual_contribution REAL DEFAULT 0,additional_contribution REAL DEFAULT 0,
                  severance REAL DEFAULT 0,ccc_percent REAL DEFAULT 0,ccc_value REAL DEFAULT 0,total_contribution REAL DEFAULT 0,
                  source_file TEXT,imported_at TEXT NOT NULL,
                  PRIMARY KEY(company_id,period,national_id,relation_type))
                """);
            // The index covers the company plus period range filter used by iessRows.
            statement.execute("CREATE INDEX IF NOT EXISTS idx_labor_iess_period ON labor_iess_consolidated(company_id,period)");

            // The UNIQUE key includes source, so a single date can hold one row per source, for
            // example "IESS inicial" and "Cambio salarial manual". recordSalary overwrites only
            // the row with its own source.
            statement.execute("""
                CREATE TABLE IF NOT EXISTS labor_salary_history(
                  id INTEGER PRIMARY KEY AUTOINCREMENT,company_id TEXT NOT NULL,national_id TEXT NOT NULL,effective_from TEXT NOT NULL,
                  salary REAL NOT NULL,source TEXT,note TEXT,created_at TEXT NOT NULL,
                  UNIQUE(company_id,national_id,effective_from,source))
                """);
            // At most one row per employee, holding the date from which the present salary
            // applies. salaryAt and salaryChangeDates trust it only while its salary still equals
            // labor_employees.current_salary.
            statement.execute("""
                CREATE TABLE IF NOT EXISTS labor_current_salary_effective(
                  company_id TEXT NOT NULL,national_id TEXT NOT NULL,effective_from TEXT NOT NULL,
                  salary REAL NOT NULL,updated_at TEXT NOT NULL,
                  PRIMARY KEY(company_id,national_id))
                """);

            // Start dates are unique per employee because ensureHireRelation, syncRelation and
            // registerReentry locate relations by their start date.
            statement.execute("""
                CREATE TABLE IF NOT EXISTS labor_employment_relations(
                  id INTEGER PRIMARY KEY AUTOINCREMENT,company_id TEXT NOT NULL,national_id TEXT NOT NULL,start_date TEXT NOT NULL,end_date TEXT,
                  contract_type TEXT,position TEXT,entry_salary REAL DEFAULT 0,status TEXT DEFAULT 'VIGENTE',note TEXT,created_at TEXT NOT NULL,updated_at TEXT NOT NULL,
                  UNIQUE(company_id,national_id,start_date))
                """);
            statement.execute("CREATE INDEX IF NOT EXISTS idx_labor_relations_employee ON labor_employment_relations(company_id,national_id,start_date,end_date)");
            statement.execute("""
                CREATE TABLE IF NOT EXISTS labor_dependents(
                  id INTEGER PRIMARY KEY AUTOINCREMENT,company_id TEXT NOT NULL,national_id TEXT NOT NULL,tax_year INTEGER NOT NULL,
                  name TEXT NOT NULL,relationship TEXT,birth_date TEXT,disability INTEGER DEFAULT 0,eligible INTEGER DEFAULT 1,created_at TEXT NOT NULL)
                """);
            statement.execute("CREATE INDEX IF NOT EXISTS idx_labor_dependents ON labor_dependents(company_id,national_id,tax_year)");
            statement.execute("""
                CREATE TABLE IF NOT EXISTS labor_overtime(
                  id INTEGER PRIMARY KEY AUTOINCREMENT,company_id TEXT NOT NULL,national_id TEXT NOT NULL,work_date TEXT NOT NULL,
                  supplementary_hours REAL DEFAULT 0,extraordinary_hours REAL DEFAULT 0,base_salary REAL DEFAULT 0,note TEXT,created_at TEXT NOT NULL)
                """);
            statement.execute("""
                CREATE TABLE IF NOT EXISTS labor_vacations(
                  id INTEGER PRIMARY KEY AUTOINCREMENT,company_id TEXT NOT NULL,national_id TEXT NOT NULL,event_date TEXT NOT NULL,
                  event_type TEXT NOT NULL,days REAL NOT NULL,note TEXT,created_at TEXT NOT NULL)
                """);
            statement.execute("""
                CREATE TABLE IF NOT EXISTS labor_contracts(
                  id INTEGER PRIMARY KEY AUTOINCREMENT,company_id TEXT NOT NULL,national_id TEXT NOT NULL,contract_type TEXT,
                  start_date TEXT NOT NULL,end_date TEXT,position TEXT,salary REAL DEFAULT 0,status TEXT DEFAULT 'VIGENTE',
                  docx_path TEXT,pdf_path TEXT,created_at TEXT NOT NULL)
                """);
            // One run per company and yyyy-MM period. The id is never replaced by later saves,
            // because savePayrollRun upserts on (company_id, period).
            statement.execute("""
                CREATE TABLE IF NOT EXISTS labor_payroll_runs(
                  id INTEGER PRIMARY KEY AUTOINCREMENT,company_id TEXT NOT NULL,period TEXT NOT NULL,status TEXT DEFAULT 'BORRADOR',
                  created_at TEXT NOT NULL,updated_at TEXT NOT NULL,UNIQUE(company_id,period))
                """);
            statement.execute("CREATE INDEX IF NOT EXISTS idx_labor_payroll_runs ON labor_payroll_runs(company_id,period)");
            // Item rows are keyed by run and employee; savePayrollRun deletes and rewrites them on
            // every save of the period.
            statement.execute("""
                CREATE TABLE IF NOT EXISTS labor_payroll_items(
                  run_id INTEGER NOT NULL,national_id TEXT NOT NULL,full_name TEXT,salary REAL DEFAULT 0,overtime REAL DEFAULT 0,
                  thirteenth REAL DEFAULT 0,fourteenth REAL DEFAULT 0,reserve REAL DEFAULT 0,gross REAL DEFAULT 0,individual_iess REAL DEFAULT 0,
                  other_deductions REAL DEFAULT 0,net REAL DEFAULT 0,PRIMARY KEY(run_id,national_id),
                  FOREIGN KEY(run_id) REFERENCES labor_payroll_runs(id) ON DELETE CASCADE)
                """);
            // CREATE TABLE IF NOT EXISTS never alters an existing table, so columns introduced
            // later reach older databases only through addColumnIfMissing.
            addColumnIfMissing(connection, "labor_payroll_items", "other_income", "REAL DEFAULT 0");
            // The CHECK mirrors the type validation in savePayrollConcept, which rejects anything
            // other than INGRESO or DESCUENTO before reaching this constraint.
            statement.execute("""
                CREATE TABLE IF NOT EXISTS labor_payroll_concepts(
                  id INTEGER PRIMARY KEY AUTOINCREMENT,company_id TEXT NOT NULL,concept_code TEXT NOT NULL,concept_name TEXT NOT NULL,
                  concept_type TEXT NOT NULL CHECK(concept_type IN ('INGRESO','DESCUENTO')),active INTEGER DEFAULT 1,created_at TEXT NOT NULL,updated_at TEXT NOT NULL,
                  UNIQUE(company_id,concept_code))
                """);
            statement.execute("CREATE INDEX IF NOT EXISTS idx_labor_payroll_concepts_company ON labor_payroll_concepts(company_id,active)");
            // There is at most one manual amount per employee, concept and period;
            // savePayrollAdjustment upserts on this key, so saving again replaces the amount
            // instead of adding a row.
            statement.execute("""
                CREATE TABLE IF NOT EXISTS labor_payroll_adjustments(
                  id INTEGER PRIMARY KEY AUTOINCREMENT,company_id TEXT NOT NULL,period TEXT NOT NULL,national_id TEXT NOT NULL,concept_id INTEGER NOT NULL,
                  amount REAL NOT NULL DEFAULT 0,note TEXT,created_at TEXT NOT NULL,updated_at TEXT NOT NULL,
                  UNIQUE(company_id,period,national_id,concept_id),
                  FOREIGN KEY(concept_id) REFERENCES labor_payroll_concepts(id))
                """);
            statement.execute("CREATE INDEX IF NOT EXISTS idx_labor_payroll_adjustments_period ON labor_payroll_adjustments(company_id,period,national_id)");
            // Only one ministry profile per employee; saveMinistryProfile upserts the full row.
            statement.execute("""
                CREATE TABLE IF NOT EXISTS labor_ministry_profiles(
                  company_id TEXT NOT NULL,national_id TEXT NOT NULL,ministry_id TEXT,surnames TEXT,names TEXT,gender TEXT,occupation_code TEXT,payment_type TEXT DEFAULT 'P',
                  partial_permanent INTEGER DEFAULT 0,partial_hours REAL DEFAULT 0,disability INTEGER DEFAULT 0,complementary_ruc TEXT,
                  salary_received REAL DEFAULT 0,reserve_paid REAL DEFAULT 0,commissions REAL DEFAULT 0,additional_benefits REAL DEFAULT 0,
                  profit_advance REAL DEFAULT 0,judicial_retention REAL DEFAULT 0,tax_retention REAL DEFAULT 0,updated_at TEXT NOT NULL,
                  PRIMARY KEY(company_id,national_id))
                """);
            statement.execute("CREATE INDEX IF NOT EXISTS idx_labor_ministry_profiles_company ON labor_ministry_profiles(company_id)");
            // One manual benefit per type, year and employee; saveManualBenefit upserts on this
            // key.
            statement.execute("""
                CREATE TABLE IF NOT EXISTS labor_manual_benefits(
                  company_id TEXT NOT NULL,benefit_type TEXT NOT NULL,payment_year INTEGER NOT NULL,national_id TEXT NOT NULL,full_name TEXT NOT NULL,
                  mode TEXT,region TEXT,base REAL DEFAULT 0,entitlement REAL DEFAULT 0,paid REAL DEFAULT 0,note TEXT,updated_at TEXT NOT NULL,
                  PRIMARY KEY(company_id,benefit_type,payment_year,national_id))
                """);
            statement.execute("CREATE INDEX IF NOT EXISTS idx_labor_manual_benefits ON labor_manual_benefits(company_id,benefit_type,payment_year)");
            // Free-form key/value settings per company, read through setting and settingDouble.
            statement.execute("""
                CREATE TABLE IF NOT EXISTS labor_settings(
                  company_id TEXT NOT NULL,setting_key TEXT NOT NULL,setting_value TEXT,updated_at TEXT NOT NULL,
                  PRIMARY KEY(company_id,setting_key))
                """);
            // The concept flag columns must exist before seedSystemConcepts runs, since its INSERT
            // names every one of them. Defaults for older rows are visible_role 1, editable 1,
            // sort_order 100 and fixed_variable VARIABLE.
            addColumnIfMissing(connection, "labor_payroll_concepts", "base_iess", "INTEGER DEFAULT 0");
            addColumnIfMissing(connection, "labor_payroll_concepts", "affects_d13", "INTEGER DEFAULT 0");
            addColumnIfMissing(connection, "labor_payroll_concepts", "affects_vacation", "INTEGER DEFAULT 0");
            addColumnIfMissing(connection, "labor_payroll_concepts", "affects_reserve", "INTEGER DEFAULT 0");
            addColumnIfMissing(connection, "labor_payroll_concepts", "visible_role", "INTEGER DEFAULT 1");
            addColumnIfMissing(connection, "labor_payroll_concepts", "fixed_variable", "TEXT DEFAULT 'VARIABLE'");
            addColumnIfMissing(connection, "labor_payroll_concepts", "editable", "INTEGER DEFAULT 1");
            addColumnIfMissing(connection, "labor_payroll_concepts", "system_concept", "INTEGER DEFAULT 0");
            addColumnIfMissing(connection, "labor_payroll_concepts", "sort_order", "INTEGER DEFAULT 100");
            // created_by and updated_by hold the OS user from currentUser; payrollAdjustments
            // reports updated_by, falling back to created_by.
            addColumnIfMissing(connection, "labor_payroll_adjustments", "created_by", "TEXT");
            addColumnIfMissing(connection, "labor_payroll_adjustments", "updated_by", "TEXT");
            // These columns are written by savePayrollRun and closePayrollRun and read by
            // payrollRunMeta.
            addColumnIfMissing(connection, "labor_payroll_runs", "responsible_snapshot", "TEXT");
            addColumnIfMissing(connection, "labor_payroll_runs", "closed_at", "TEXT");
            addColumnIfMissing(connection, "labor_payroll_runs", "closed_by", "TEXT");
            // worked_days defaults to 30, so item rows saved before the column existed read back
            // as a full month.
            addColumnIfMissing(connection, "labor_payroll_items", "iess_base", "REAL DEFAULT 0");
            addColumnIfMissing(connection, "labor_payroll_items", "d13_base", "REAL DEFAULT 0");
            addColumnIfMissing(connection, "labor_payroll_items", "vacation_base", "REAL DEFAULT 0");
            addColumnIfMissing(connection, "labor_payroll_items", "reserve_base", "REAL DEFAULT 0");
            addColumnIfMissing(connection, "labor_payroll_items", "employer_iess", "REAL DEFAULT 0");
            addColumnIfMissing(connection, "labor_payroll_items", "worked_days", "REAL DEFAULT 30");
            addColumnIfMissing(connection, "labor_payroll_items", "unpaid_absence_days", "REAL DEFAULT 0");
            // line_no numbers detail lines per employee within a run, starting at 1; sort_order is
            // copied from the PayrollLine.
            statement.execute("""
                CREATE TABLE IF NOT EXISTS labor_payroll_item_details(
                  run_id INTEGER NOT NULL,national_id TEXT NOT NULL,line_no INTEGER NOT NULL,concept_code TEXT,concept_name TEXT,concept_type TEXT NOT NULL,
                  amount REAL DEFAULT 0,base_iess INTEGER DEFAULT 0,affects_d13 INTEGER DEFAULT 0,affects_vacation INTEGER DEFAULT 0,affects_reserve INTEGER DEFAULT 0,
                  source TEXT,note TEXT,sort_order INTEGER DEFAULT 100,PRIMARY KEY(run_id,national_id,line_no),
                  FOREIGN KEY(run_id) REFERENCES labor_payroll_runs(id) ON DELETE CASCADE)
                """);
            // One free-text observation per employee and period, replaced on each save.
            statement.execute("""
                CREATE TABLE IF NOT EXISTS labor_payroll_observations(
                  company_id TEXT NOT NULL,period TEXT NOT NULL,national_id TEXT NOT NULL,observation TEXT,updated_at TEXT NOT NULL,updated_by TEXT,
                  PRIMARY KEY(company_id,period,national_id))
                """);
            // There is no UNIQUE key, so the same concept can be scheduled several times for one
            // employee; each schedule yields its own installment rows.
            statement.execute("""
                CREATE TABLE IF NOT EXISTS labor_payroll_schedules(
                  id INTEGER PRIMARY KEY AUTOINCREMENT,company_id TEXT NOT NULL,national_id TEXT NOT NULL,concept_id INTEGER NOT NULL,amount REAL NOT NULL,
                  start_period TEXT NOT NULL,installments INTEGER NOT NULL,active INTEGER DEFAULT 1,note TEXT,created_at TEXT NOT NULL,created_by TEXT,updated_at TEXT NOT NULL,
                  FOREIGN KEY(concept_id) REFERENCES labor_payroll_concepts(id))
                """);
            statement.execute("CREATE INDEX IF NOT EXISTS idx_labor_payroll_schedules ON labor_payroll_schedules(company_id,national_id,start_period,active)");
            // absence_type accepts only the two values saveAbsence also checks.
            statement.execute("""
                CREATE TABLE IF NOT EXISTS labor_absences(
                  id INTEGER PRIMARY KEY AUTOINCREMENT,company_id TEXT NOT NULL,national_id TEXT NOT NULL,date_from TEXT NOT NULL,date_to TEXT NOT NULL,
                  absence_type TEXT NOT NULL CHECK(absence_type IN ('REMUNERADA','NO_REMUNERADA')),days REAL NOT NULL,note TEXT,created_at TEXT NOT NULL,created_by TEXT)
                """);
            statement.execute("CREATE INDEX IF NOT EXISTS idx_labor_absences ON labor_absences(company_id,national_id,date_from,date_to)");
            // period is nullable because concept, configuration and schedule-cancel events are not
            // tied to a month.
            statement.execute("""
                CREATE TABLE IF NOT EXISTS labor_payroll_audit(
                  id INTEGER PRIMARY KEY AUTOINCREMENT,company_id TEXT NOT NULL,period TEXT,action TEXT NOT NULL,entity TEXT,entity_id TEXT,detail TEXT,
                  event_at TEXT NOT NULL,event_by TEXT)
                """);
        } catch (Exception exception) {
            // Any failure here aborts construction, so no instance exists without a prepared
            // schema.
            throw new IllegalStateException("No fue posible preparar la base de Gestión Laboral.", exception);
        }
    }

    /**
     * Returns all employees of the company ordered by full name and then id. A null company id is
     * sent as '' and matches only rows stored with an empty company.
     */
    public List<Employee> employees(String companyId) {
        List<Employee> values = new ArrayList<>();
        String sql = "SELECT * FROM labor_employees WHERE company_id=? ORDER BY full_name,national_id";
        try (Connection connection = Database.get().connect(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, trimOrEmpty(companyId));
            try (ResultSet row = statement.executeQuery()) { while (row.next()) values.add(employeeFromRow(row)); }
            return values;
        } catch (Exception exception) { throw dbFailure("cargar empleados", exception); }
    }

    public Optional<Employee> employee(String companyId, String nationalId) {
        // Loads the whole company and filters in memory on an exact match with the trimmed id.
        // Stored ids are trimmed on write, so padded input still finds the row.
        return employees(companyId).stream().filter(value -> value.nationalId().equals(trimOrEmpty(nationalId))).findFirst();
    }

    public void upsertEmployeeFromIess(String companyId, String nationalId, String fullName, String relationType, YearMonth period, double salary) {
        // Blank keys or a null period are skipped silently, without an error, so malformed import
        // rows do not stop an import.
        if (trimOrEmpty(companyId).isBlank() || trimOrEmpty(nationalId).isBlank() || period == null) return;
        Employee existing = employee(companyId, nationalId).orElse(null);
        // Taken before the upsert runs, because afterwards the stored salary would already be
        // filled and the check could no longer tell that it had been missing.
        boolean salaryWasMissing = existing == null || existing.currentSalary() <= 0.0;
        // On conflict, blank names and relation types do not overwrite stored ones. hire_date
        // keeps the earliest value: with 2024-03-01 stored, an import for 2024-01 sets 2024-01-01,
        // while a later one for 2024-05 leaves it. A positive stored salary is never replaced, and
        // hire_confirmed is left unchanged.
        String sql = """
            INSERT INTO labor_employees(company_id,national_id,full_name,relation_type,hire_date,hire_confirmed,current_salary,updated_at)
            VALUES(?,?,?,?,?,0,?,?) ON CONFLICT(company_id,national_id) DO UPDATE SET
            full_name=CASE WHEN excluded.full_name<>'' THEN excluded.full_name ELSE labor_employees.full_name END,
            relation_type=CASE WHEN excluded.relation_type<>'' THEN excluded.relation_type ELSE labor_employees.relation_type END,
            hire_date=CASE WHEN labor_employees.hire_date IS NULL OR labor_employees.hire_date>excluded.hire_date THEN excluded.hire_date ELSE labor_employees.hire_date END,
            current_salary=CASE WHEN labor_employees.current_salary IS NULL OR labor_employees.current_salary<=0 THEN excluded.current_salary ELSE labor_employees.current_salary END,
            updated_at=excluded.updated_at
            """;
        try (Connection connection = Database.get().connect(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, trimOrEmpty(companyId));
            statement.setString(2, trimOrEmpty(nationalId));
            statement.setString(3, trimOrEmpty(fullName));
            statement.setString(4, trimOrEmpty(relationType));
            // The hire-date candidate is the first day of the IESS period, since the import
            // carries no exact start date.
            statement.setString(5, period.atDay(1).toString());
            statement.setDouble(6, salary);
            statement.setString(7, LocalDateTime.now().toString());
            statement.executeUpdate();
            // History and the current-salary record are seeded only the first time a positive
            // salary arrives. The source "IESS inicial" starts with IESS, so these rows stop
            // counting once manual history exists.
            if (salaryWasMissing && salary > 0.0) {
                recordSalary(companyId, nationalId, period.atDay(1), salary, "IESS inicial");
                // ensureCurrentSalary writes only when no record exists or its salary differs, so
                // an existing manual effective date is kept when the amounts match.
                ensureCurrentSalary(companyId, nationalId, period.atDay(1), salary);
            }
        } catch (Exception exception) { throw dbFailure("actualizar maestro de empleados", exception); }
    }

    public void saveEmployee(Employee employee) {
        // A null employee and a blank company, id or name all raise the same
        // IllegalArgumentException before any database access.
        if (employee == null || trimOrEmpty(employee.companyId()).isBlank() || trimOrEmpty(employee.nationalId()).isBlank() || trimOrEmpty(employee.fullName()).isBlank()) throw new IllegalArgumentException("Empresa, identificación y nombre son obligatorios.");
        // Dates are checked before status is derived: a termination date makes the status PASIVO,
        // otherwise ACTIVO, whatever status the caller passed.
        validateDates(employee.hireDate(), employee.terminationDate()); employee=withDerivedStatus(employee);
        // Unlike the IESS upsert, a conflict overwrites every column with the caller's values,
        // including a zero salary or null dates.
        String sql = """
            INSERT INTO labor_employees(company_id,national_id,full_name,relation_type,hire_date,hire_confirmed,termination_date,position,current_salary,
            region,thirteenth_mode,fourteenth_mode,reserve_mode,contract_type,email,status,updated_at)
            VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
            ON CONFLICT(company_id,national_id) DO UPDATE SET
            full_name=excluded.full_name,relation_type=excluded.relation_type,hire_date=excluded.hire_date,hire_confirmed=excluded.hire_confirmed,
            termination_date=excluded.termination_date,position=excluded.position,current_salary=excluded.current_salary,region=excluded.region,
            thirteenth_mode=excluded.thirteenth_mode,fourteenth_mode=excluded.fourteenth_mode,reserve_mode=excluded.reserve_mode,
            contract_type=excluded.contract_type,email=excluded.email,status=excluded.status,updated_at=excluded.updated_at
            """;
        try (Connection connection = Database.get().connect(); PreparedStatement statement = connection.prepareStatement(sql)) {
            // After the upsert, history gets a "Sueldo de ingreso" row at the hire date (today
            // when none), the current-salary record is overwritten with that date and salary, and
            // ensureHireRelation adds a relation starting at the hire date if missing. History is
            // written first so entrySalary finds a row when pricing the new relation. A salary of
            // zero or less is skipped by both salary helpers.
            int i=0; statement.setString(++i,trimOrEmpty(employee.companyId())); statement.setString(++i,trimOrEmpty(employee.nationalId())); statement.setString(++i,trimOrEmpty(employee.fullName())); statement.setString(++i,trimOrEmpty(employee.relationType())); statement.setString(++i,dateText(employee.hireDate())); statement.setInt(++i,employee.hireConfirmed()?1:0); statement.setString(++i,dateText(employee.terminationDate())); statement.setString(++i,trimOrEmpty(employee.position())); statement.setDouble(++i,employee.currentSalary()); statement.setString(++i,(employee.region()==null?Region.SIERRA_AMAZONIA:employee.region()).name()); statement.setString(++i,(employee.thirteenthMode()==null?PaymentMode.ACCUMULATED:employee.thirteenthMode()).name()); statement.setString(++i,(employee.fourteenthMode()==null?PaymentMode.ACCUMULATED:employee.fourteenthMode()).name()); statement.setString(++i,(employee.reserveMode()==null?ReserveMode.IESS_ACCUMULATED:employee.reserveMode()).name()); statement.setString(++i,trimOrEmpty(employee.contractType())); statement.setString(++i,trimOrEmpty(employee.email())); statement.setString(++i,trimOrEmpty(employee.status())); statement.setString(++i,LocalDateTime.now().toString()); statement.executeUpdate(); LocalDate salaryDate=employee.hireDate()==null?LocalDate.now():employee.hireDate(); recordSalary(employee.companyId(),employee.nationalId(),salaryDate,employee.currentSalary(),"Sueldo de ingreso"); saveCurrentSalary(employee.companyId(),employee.nationalId(),salaryDate,employee.currentSalary()); ensureHireRelation(employee,"Registro inicial"); }
        catch (Exception exception) { throw dbFailure("guardar empleado", exception); }
    }

    /**
     * Uses today as the effective date of any salary change.
     */
    public void updateEmployee(Employee employee){ updateEmployee(employee,LocalDate.now()); }

    public void updateEmployee(Employee employee, LocalDate salaryEffectiveFrom) {
        // The two-argument form accepts a null date and derives it in the body; a null employee is
        // rejected before anything is read.
        if (employee == null) throw new IllegalArgumentException("Trabajador requerido."); validateDates(employee.hireDate(), employee.terminationDate());
        // The stored row is read before the update, so the salary comparison and syncRelation see
        // the old values.
        Employee previous=employee(employee.companyId(),employee.nationalId()).orElse(null); employee=withDerivedStatus(employee);
        // Only updates an existing row; unlike saveEmployee, it never inserts one.
        String sql = """
            UPDATE labor_employees SET full_name=?,relation_type=?,hire_date=?,hire_confirmed=?,termination_date=?,position=?,current_salary=?,
            region=?,thirteenth_mode=?,fourteenth_mode=?,reserve_mode=?,contract_type=?,email=?,status=?,updated_at=?
            WHERE company_id=? AND national_id=?
            """;
        try (Connection connection = Database.get().connect(); PreparedStatement statement = connection.prepareStatement(sql)) {
            int i=0; statement.setString(++i,trimOrEmpty(employee.fullName())); statement.setString(++i,trimOrEmpty(employee.relationType())); statement.setString(++i,dateText(employee.hireDate())); statement.setInt(++i,employee.hireConfirmed()?1:0); statement.setString(++i,dateText(employee.terminationDate())); statement.setString(++i,trimOrEmpty(employee.position())); statement.setDouble(++i,employee.currentSalary()); statement.setString(++i,(employee.region()==null?Region.SIERRA_AMAZONIA:employee.region()).name()); statement.setString(++i,(employee.thirteenthMode()==null?PaymentMode.ACCUMULATED:employee.thirteenthMode()).name()); statement.setString(++i,(employee.fourteenthMode()==null?PaymentMode.ACCUMULATED:employee.fourteenthMode()).name()); statement.setString(++i,(employee.reserveMode()==null?ReserveMode.IESS_ACCUMULATED:employee.reserveMode()).name()); statement.setString(++i,trimOrEmpty(employee.contractType())); statement.setString(++i,trimOrEmpty(employee.email())); statement.setString(++i,trimOrEmpty(employee.status())); statement.setString(++i,LocalDateTime.now().toString()); statement.setString(++i,trimOrEmpty(employee.companyId())); statement.setString(++i,trimOrEmpty(employee.nationalId())); statement.executeUpdate();
            // A null date keeps whatever currentSalaryEffectiveDate reports, so editing other
            // fields does not move the salary's start date.
            LocalDate effectiveFrom=salaryEffectiveFrom==null ? currentSalaryEffectiveDate(employee.companyId(),employee.nationalId()) : salaryEffectiveFrom;
            // Rejects dates before the start of the open relation, or the hire date when no
            // relation is open, and dates after the termination date.
            validateSalaryDate(employee, effectiveFrom);
            // A difference above 0.0001 counts as a change; with no previous row, any salary
            // counts as changed.
            boolean salaryChanged=previous==null || Math.abs(previous.currentSalary()-employee.currentSalary())>0.0001;
            // A history row is added only on a real change, but the current-salary record is saved
            // on every update, so changing just the date moves the effective date without new
            // history.
            if(salaryChanged) recordSalary(employee.companyId(),employee.nationalId(),effectiveFrom,employee.currentSalary(),"Cambio salarial manual");
            saveCurrentSalary(employee.companyId(),employee.nationalId(),effectiveFrom,employee.currentSalary());
            // Moves or creates the employment relation to match the new hire date, termination
            // date, contract type and position.
            syncRelation(previous, employee);
        } catch (Exception exception) { throw dbFailure("actualizar empleado", exception); }
    }

    public void setRegion(String companyId, Collection<String> ids, Region region) {
        // A null or empty id list or a null region does nothing. Ids with no matching row update
        // nothing, without error.
        if (ids == null || ids.isEmpty() || region == null) return;
        // Each id is one batch entry sharing the same statement; the timestamp is taken per entry.
        try (Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement("UPDATE labor_employees SET region=?,updated_at=? WHERE company_id=? AND national_id=?")) { for(String id:ids){ statement.setString(1,region.name()); statement.setString(2,LocalDateTime.now().toString()); statement.setString(3,trimOrEmpty(companyId)); statement.setString(4,trimOrEmpty(id)); statement.addBatch(); } statement.executeBatch(); }
        catch (Exception exception) { throw dbFailure("asignar región", exception); }
    }

    public void setEmployeeModes(String companyId, Collection<String> ids, Region region, PaymentMode thirteenthMode, PaymentMode fourteenthMode, ReserveMode reserveMode) {
        // An empty id list returns before any SQL is built.
        if (ids == null || ids.isEmpty()) return;
        // Only non-null arguments enter the SET list, so null means "leave unchanged". For
        // example, passing only thirteenthMode gives "UPDATE labor_employees SET
        // thirteenth_mode=?,updated_at=? WHERE company_id=? AND national_id=?". With all four null
        // it returns without touching the database.
        StringBuilder sql=new StringBuilder("UPDATE labor_employees SET "); List<String> sets=new ArrayList<>(); if(region!=null) sets.add("region=?"); if(thirteenthMode!=null) sets.add("thirteenth_mode=?"); if(fourteenthMode!=null) sets.add("fourteenth_mode=?"); if(reserveMode!=null) sets.add("reserve_mode=?"); if(sets.isEmpty()) return; sets.add("updated_at=?"); sql.append(String.join(",",sets)).append(" WHERE company_id=? AND national_id=?");
        // Placeholders are bound in the same order the SET entries were appended, followed by
        // updated_at and the two keys.
        try (Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement(sql.toString())) { for(String id:ids){ int p=0; if(region!=null) statement.setString(++p,region.name()); if(thirteenthMode!=null) statement.setString(++p,thirteenthMode.name()); if(fourteenthMode!=null) statement.setString(++p,fourteenthMode.name()); if(reserveMode!=null) statement.setString(++p,reserveMode.name()); statement.setString(++p,LocalDateTime.now().toString()); statement.setString(++p,trimOrEmpty(companyId)); statement.setString(++p,trimOrEmpty(id)); statement.addBatch(); } statement.executeBatch(); }
        catch (Exception exception) { throw dbFailure("aplicar cambios masivos al maestro", exception); }
    }

    public void setBenefitModes(String companyId, Collection<String> ids, PaymentMode thirteenthMode, PaymentMode fourteenthMode, ReserveMode reserveMode) {
        // Passes a null region, so the region column is never part of this update.
        setEmployeeModes(companyId, ids, null, thirteenthMode, fourteenthMode, reserveMode);
    }

    /**
     * Re-importing a period overwrites the stored amounts for the same key; relation_type is not
     * in the update list because it is part of that key. This touches only the IESS table;
     * employee rows are updated separately by upsertEmployeeFromIess.
     */
    public boolean upsertIess(IessRow row) {
        String sql = """
            INSERT INTO labor_iess_consolidated(company_id,period,national_id,full_name,relation_type,salary,employer_contribution,individual_contribution,
            additional_contribution,severance,ccc_percent,ccc_value,total_contribution,source_file,imported_at)
            VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ON CONFLICT(company_id,period,national_id,relation_type) DO UPDATE SET
            full_name=excluded.full_name,salary=excluded.salary,employer_contribution=excluded.employer_contribution,
            individual_contribution=excluded.individual_contribution,additional_contribution=excluded.additional_contribution,severance=excluded.severance,
            ccc_percent=excluded.ccc_percent,ccc_value=excluded.ccc_value,total_contribution=excluded.total_contribution,
            source_file=excluded.source_file,imported_at=excluded.imported_at
            """;
        try (Connection connection = Database.get().connect(); PreparedStatement statement = connection.prepareStatement(sql)) {
            // Returns true when SQLite reports an inserted or updated row. A null row or period
            // throws inside the try and surfaces as dbFailure.
            int i=0; statement.setString(++i,trimOrEmpty(row.companyId())); statement.setString(++i,row.period().toString()); statement.setString(++i,trimOrEmpty(row.nationalId())); statement.setString(++i,trimOrEmpty(row.fullName())); statement.setString(++i,trimOrEmpty(row.relationType())); statement.setDouble(++i,row.salary()); statement.setDouble(++i,row.employerContribution()); statement.setDouble(++i,row.individualContribution()); statement.setDouble(++i,row.additionalContribution()); statement.setDouble(++i,row.severance()); statement.setDouble(++i,row.cccPercent()); statement.setDouble(++i,row.cccValue()); statement.setDouble(++i,row.totalContribution()); statement.setString(++i,trimOrEmpty(row.sourceFile())); statement.setString(++i,LocalDateTime.now().toString()); return statement.executeUpdate()>0;
        } catch (Exception exception) { throw dbFailure("guardar consolidado IESS", exception); }
    }

    public List<IessRow> iessRows(String companyId, YearMonth from, YearMonth to) {
        // Both bounds are inclusive. Periods are yyyy-MM text, so string comparison matches month
        // order. Null bounds fail inside the try and surface as dbFailure.
        List<IessRow> values=new ArrayList<>(); String sql="SELECT * FROM labor_iess_consolidated WHERE company_id=? AND period>=? AND period<=? ORDER BY period,national_id";
        try (Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement(sql)) { statement.setString(1,trimOrEmpty(companyId)); statement.setString(2,from.toString()); statement.setString(3,to.toString()); try(ResultSet row=statement.executeQuery()){ while(row.next()) values.add(new IessRow(row.getString("company_id"),YearMonth.parse(row.getString("period")),row.getString("national_id"),row.getString("full_name"),row.getString("relation_type"),row.getDouble("salary"),row.getDouble("employer_contribution"),row.getDouble("individual_contribution"),row.getDouble("additional_contribution"),row.getDouble("severance"),row.getDouble("ccc_percent"),row.getDouble("ccc_value"),row.getDouble("total_contribution"),row.getString("source_file"))); } }
        catch (Exception exception) { throw dbFailure("cargar consolidado IESS", exception); }
        return values;
    }

    /**
     * Wide fixed bounds stand in for an unbounded range, since iessRows needs both ends.
     */
    public List<IessRow> allIessRows(String companyId){ return iessRows(companyId,YearMonth.of(1900,1),YearMonth.of(2999,12)); }

    /**
     * Internal pair read from labor_current_salary_effective.
     */
    private record EffectiveSalary(LocalDate effectiveFrom, double salary){}

    private Optional<EffectiveSalary> currentSalaryRecord(String companyId, String nationalId) {
        // Returns empty when the employee has no explicit effective-date record.
        String sql="SELECT effective_from,salary FROM labor_current_salary_effective WHERE company_id=? AND national_id=?";
        try (Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement(sql)) {
            statement.setString(1,trimOrEmpty(companyId)); statement.setString(2,trimOrEmpty(nationalId));
            try(ResultSet row=statement.executeQuery()){ if(row.next()) return Optional.of(new EffectiveSalary(LocalDate.parse(row.getString(1)),row.getDouble(2))); }
        }catch(Exception exception){ throw dbFailure("consultar vigencia del sueldo actual", exception); }
        return Optional.empty();
    }

    /**
     * Devuelve la vigencia registrada del sueldo actual; si no existe, la deduce del historial salarial
     * y, en último caso, de la fecha de ingreso.
     */
    public LocalDate currentSalaryEffectiveDate(String companyId, String nationalId) {
        // An explicit record wins even if its salary no longer matches the employee's current
        // salary.
        Optional<EffectiveSalary> explicit=currentSalaryRecord(companyId,nationalId);
        if(explicit.isPresent()) return explicit.get().effectiveFrom();

        // An unknown employee yields today rather than an error.
        Employee employee=employee(companyId,nationalId).orElse(null); if(employee==null) return LocalDate.now();
        double current=employee.currentSalary(); LocalDate entry=null;
        // Rows are scanned oldest first. Each row with the current salary starts a run unless one
        // is already open, and any other salary resets it. So the result is the first date of the
        // latest unbroken run. Example: history 2023-01 at 500, 2023-06 at 600, 2024-01 at 500
        // with current 500 sets 2023-01, resets at 2023-06, sets 2024-01, and returns 2024-01.
        String sql="SELECT effective_from,salary FROM labor_salary_history WHERE company_id=? AND national_id=? ORDER BY effective_from ASC,id ASC";
        try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement(sql)){
            statement.setString(1,trimOrEmpty(companyId)); statement.setString(2,trimOrEmpty(nationalId));
            try(ResultSet row=statement.executeQuery()){
                while(row.next()){
                    LocalDate date=LocalDate.parse(row.getString(1));
                    if(Math.abs(row.getDouble(2)-current)<=0.0001){ if(entry==null) entry=date; } else entry=null;
                }
            }
        }catch(Exception exception){ throw dbFailure("determinar vigencia del sueldo actual", exception); }
        // When the last history row differs from the current salary, entry ends as null and the
        // hire date is used instead.
        if(entry!=null) return entry;
        // Sin coincidencia en el historial se usa la fecha de ingreso.
        return employee.hireDate()==null ? LocalDate.now() : employee.hireDate();
    }

    private void saveCurrentSalary(String companyId,String nationalId,LocalDate effectiveFrom,double salary){
        // A null date or a non-positive salary is ignored, so a zero salary never replaces a
        // stored effective record.
        if(effectiveFrom==null || salary<=0.0) return;
        // Unconditional overwrite of the single record; the IESS path uses ensureCurrentSalary to
        // avoid moving an existing date.
        String sql="INSERT INTO labor_current_salary_effective(company_id,national_id,effective_from,salary,updated_at) VALUES(?,?,?,?,?) ON CONFLICT(company_id,national_id) DO UPDATE SET effective_from=excluded.effective_from,salary=excluded.salary,updated_at=excluded.updated_at";
        try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement(sql)){ statement.setString(1,trimOrEmpty(companyId)); statement.setString(2,trimOrEmpty(nationalId)); statement.setString(3,effectiveFrom.toString()); statement.setDouble(4,salary); statement.setString(5,LocalDateTime.now().toString()); statement.executeUpdate(); }
        catch(Exception exception){ throw dbFailure("guardar vigencia del sueldo actual", exception); }
    }

    private void ensureCurrentSalary(String companyId,String nationalId,LocalDate effectiveFrom,double salary){
        if(effectiveFrom==null || salary<=0.0) return;
        Optional<EffectiveSalary> current=currentSalaryRecord(companyId,nationalId);
        // The record is rewritten only when none exists or the amount differs by more than 0.0001.
        if(current.isEmpty() || Math.abs(current.get().salary()-salary)>0.0001) saveCurrentSalary(companyId,nationalId,effectiveFrom,salary);
    }

    private void validateSalaryDate(Employee employee,LocalDate effectiveFrom){
        // The null check only fires when callers pass null here; updateEmployee has already
        // derived a date by then.
        if(effectiveFrom==null) throw new IllegalArgumentException("Ingrese la fecha desde la que rige el sueldo actual.");
        // The open relation's start takes precedence over hire_date. Example: with a relation
        // opened on 2024-03-01, an effective date of 2024-02-15 is rejected. With neither a
        // relation nor a hire date there is no lower bound.
        LocalDate relationStart=currentEmploymentRelation(employee.companyId(),employee.nationalId()).map(EmploymentRelation::start).orElse(employee.hireDate());
        if(relationStart!=null && effectiveFrom.isBefore(relationStart)) throw new IllegalArgumentException("La vigencia del sueldo no puede ser anterior al ingreso/reingreso vigente ("+relationStart+").");
        if(employee.terminationDate()!=null && effectiveFrom.isAfter(employee.terminationDate())) throw new IllegalArgumentException("La vigencia del sueldo no puede ser posterior a la fecha de salida ("+employee.terminationDate()+").");
    }

    public void recordSalary(String companyId, String nationalId, LocalDate effectiveFrom, double salary, String source) {
        // Non-positive salaries and null dates are dropped silently, which is how callers skip
        // blank salaries without checking first.
        if (salary <= 0 || effectiveFrom == null) return;
        // The conflict key includes source, so the same date with a different source adds a row
        // instead of replacing it.
        String sql="INSERT INTO labor_salary_history(company_id,national_id,effective_from,salary,source,created_at) VALUES(?,?,?,?,?,?) ON CONFLICT(company_id,national_id,effective_from,source) DO UPDATE SET salary=excluded.salary";
        try (Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement(sql)) { statement.setString(1,trimOrEmpty(companyId)); statement.setString(2,trimOrEmpty(nationalId)); statement.setString(3,effectiveFrom.toString()); statement.setDouble(4,salary); statement.setString(5,trimOrEmpty(source)); statement.setString(6,LocalDateTime.now().toString()); statement.executeUpdate(); }
        catch (Exception exception) { throw dbFailure("guardar historial salarial", exception); }
    }

    public List<SalaryHistory> salaryHistory(String companyId) {
        List<SalaryHistory> values=new ArrayList<>();
        // Newest first across all employees of the company; each row carries its national id.
        try (Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement("SELECT national_id,effective_from,salary,source FROM labor_salary_history WHERE company_id=? ORDER BY effective_from DESC,national_id")) { statement.setString(1,trimOrEmpty(companyId)); try(ResultSet row=statement.executeQuery()) { while(row.next()) values.add(new SalaryHistory(row.getString(1),LocalDate.parse(row.getString(2)),row.getDouble(3),row.getString(4))); } }
        catch (Exception exception) { throw dbFailure("cargar historial salarial", exception); }
        return values;
    }

    public List<LocalDate> salaryChangeDates(String companyId, String nationalId, YearMonth period) {
        // A null period gives an empty list instead of an error.
        if(period==null) return List.of();
        TreeSet<LocalDate> dates=new TreeSet<>();
        Employee employee=employee(companyId,nationalId).orElse(null);
        Optional<EffectiveSalary> current=currentSalaryRecord(companyId,nationalId);
        // The current-salary record only takes priority while its amount still equals the
        // employee's salary, the same rule salaryAt uses.
        boolean currentHasPriority=current.isPresent() && employee!=null && Math.abs(current.get().salary()-employee.currentSalary())<=0.0001;
        boolean manual=hasManualSalaryHistory(companyId,nationalId);
        StringBuilder sql=new StringBuilder("SELECT effective_from FROM labor_salary_history WHERE company_id=? AND national_id=? AND effective_from>=? AND effective_from<=?");
        // Once any non-IESS row exists, rows whose source starts with IESS are left out, matching
        // salaryAt.
        if(manual) sql.append(" AND UPPER(COALESCE(source,'')) NOT LIKE 'IESS%'");
        // With priority, history rows on or after the effective date are dropped because the
        // current record governs from that date onward.
        if(currentHasPriority) sql.append(" AND effective_from<?");
        sql.append(" ORDER BY effective_from");
        try (Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement(sql.toString())) {
            int i=0;
            statement.setString(++i,trimOrEmpty(companyId));
            statement.setString(++i,trimOrEmpty(nationalId));
            statement.setString(++i,period.atDay(1).toString());
            statement.setString(++i,period.atEndOfMonth().toString());
            if(currentHasPriority) statement.setString(++i,current.get().effectiveFrom().toString());
            try(ResultSet row=statement.executeQuery()) { while(row.next()) dates.add(LocalDate.parse(row.getString(1))); }
        }catch(Exception exception){ throw dbFailure("cargar fechas de cambio salarial", exception); }
        // The effective date is added back only when it falls inside this month.
        if(currentHasPriority && YearMonth.from(current.get().effectiveFrom()).equals(period)) dates.add(current.get().effectiveFrom());
        // The first day is always present, so the result has at least one date. Example: for
        // 2024-05, manual rows on 05-10 and 05-20 plus a matching current record from 05-20 give
        // [2024-05-01, 2024-05-10, 2024-05-20].
        dates.add(period.atDay(1));
        return new ArrayList<>(dates);
    }

    public List<EmploymentRelation> employmentRelations(String companyId,String nationalId){
        // Newest start first, ties by id descending. Unreadable dates become null through
        // parseDate.
        List<EmploymentRelation> values=new ArrayList<>(); String sql="SELECT id,company_id,national_id,start_date,end_date,contract_type,position,entry_salary,status,note FROM labor_employment_relations WHERE company_id=? AND national_id=? ORDER BY start_date DESC,id DESC";
        try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement(sql)){ statement.setString(1,trimOrEmpty(companyId)); statement.setString(2,trimOrEmpty(nationalId)); try(ResultSet row=statement.executeQuery()){ while(row.next()) values.add(new EmploymentRelation(row.getLong(1),row.getString(2),row.getString(3),parseDate(row.getString(4)),parseDate(row.getString(5)),row.getString(6),row.getString(7),row.getDouble(8),row.getString(9),row.getString(10))); } }
        catch(Exception exception){ throw dbFailure("cargar historial de relaciones laborales", exception); }
        return values;
    }

    /**
     * Returns the newest relation with no end date, or empty when every relation is closed.
     */
    public Optional<EmploymentRelation> currentEmploymentRelation(String companyId,String nationalId){ return employmentRelations(companyId,nationalId).stream().filter(item->item.end()==null).findFirst(); }

    public double entrySalary(String companyId,String nationalId){
        List<EmploymentRelation> relations=employmentRelations(companyId,nationalId);
        // The open relation's entry salary comes first.
        for(EmploymentRelation relation:relations) if(relation.end()==null) return relation.entrySalary();
        // With every relation closed, the most recent one is used, since the list is newest first.
        if(!relations.isEmpty()) return relations.get(0).entrySalary();
        // Without relations, the oldest history row is used, whatever its source.
        String sql="SELECT salary FROM labor_salary_history WHERE company_id=? AND national_id=? ORDER BY effective_from ASC,id ASC LIMIT 1";
        try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement(sql)){ statement.setString(1,trimOrEmpty(companyId)); statement.setString(2,trimOrEmpty(nationalId)); try(ResultSet row=statement.executeQuery()){ if(row.next()) return row.getDouble(1); } }
        catch(Exception exception){ throw dbFailure("consultar sueldo de ingreso", exception); }
        // Last resort: the employee's current salary, or 0.0 when the employee is unknown.
        return employee(companyId,nationalId).map(Employee::currentSalary).orElse(0.0);
    }

    private boolean hasManualSalaryHistory(String companyId,String nationalId){
        // True when any history row has a source not starting with IESS; a null source counts as
        // manual because COALESCE turns it into ''.
        String sql="SELECT 1 FROM labor_salary_history WHERE company_id=? AND national_id=? AND UPPER(COALESCE(source,'')) NOT LIKE 'IESS%' LIMIT 1";
        try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement(sql)){
            statement.setString(1,trimOrEmpty(companyId)); statement.setString(2,trimOrEmpty(nationalId));
            try(ResultSet row=statement.executeQuery()){ return row.next(); }
        }catch(Exception exception){ throw dbFailure("consultar control salarial manual", exception); }
    }

    public double salaryAt(String companyId,String nationalId,LocalDate date){
        // An unknown employee gives 0.0, and a null date gives the current salary.
        Employee employee=employee(companyId,nationalId).orElse(null); if(employee==null) return 0.0;
        if(date==null) return employee.currentSalary();

        Optional<EffectiveSalary> current=currentSalaryRecord(companyId,nationalId);
        // The current record answers for any date on or after its effective date, as long as its
        // amount still equals the employee's salary.
        if(current.isPresent() && Math.abs(current.get().salary()-employee.currentSalary())<=0.0001
                && !date.isBefore(current.get().effectiveFrom())) return current.get().salary();

        // Con historial manual, se ignoran los registros de origen IESS.
        if(hasManualSalaryHistory(companyId,nationalId)){
            // The latest manual row on or before the date wins, ties broken by the higher id.
            // Dates before the first manual row fall through to the unfiltered query below.
            String retained="SELECT salary FROM labor_salary_history WHERE company_id=? AND national_id=? AND effective_from<=? AND UPPER(COALESCE(source,'')) NOT LIKE 'IESS%' ORDER BY effective_from DESC,id DESC LIMIT 1";
            try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement(retained)){
                statement.setString(1,trimOrEmpty(companyId)); statement.setString(2,trimOrEmpty(nationalId)); statement.setString(3,date.toString());
                try(ResultSet row=statement.executeQuery()){ if(row.next()) return row.getDouble(1); }
            }catch(Exception exception){ throw dbFailure("consultar sueldo histórico manual", exception); }
        }

        // Considers every source, including IESS rows.
        String sql="SELECT salary FROM labor_salary_history WHERE company_id=? AND national_id=? AND effective_from<=? ORDER BY effective_from DESC,id DESC LIMIT 1";
        try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement(sql)){ statement.setString(1,trimOrEmpty(companyId)); statement.setString(2,trimOrEmpty(nationalId)); statement.setString(3,date.toString()); try(ResultSet row=statement.executeQuery()){ if(row.next()) return row.getDouble(1); } }
        catch(Exception exception){ throw dbFailure("consultar sueldo histórico", exception); }
        // With no history on or before the date, the current salary is returned, so dates before
        // any record still get a value.
        return employee.currentSalary();
    }

    public boolean activeOnDate(String companyId,String nationalId,LocalDate date){
        // A null date counts as inactive.
        if(date==null) return false;
        List<EmploymentRelation> relations=employmentRelations(companyId,nationalId);
        // When relations exist, only they decide, and both bounds are inclusive; an open relation
        // covers every date from its start.
        if(!relations.isEmpty()){ for(EmploymentRelation relation:relations) if(!date.isBefore(relation.start()) && (relation.end()==null || !date.isAfter(relation.end()))) return true; return false; }
        Employee employee=employee(companyId,nationalId).orElse(null); if(employee==null) return false;
        // The legacy path uses the employee's own dates, with a missing hire or termination date
        // treated as unbounded.
        return (employee.hireDate()==null || !date.isBefore(employee.hireDate())) && (employee.terminationDate()==null || !date.isAfter(employee.terminationDate()));
    }

    public boolean activeInPeriod(String companyId,String nationalId,YearMonth period){
        // A null period is inactive.
        if(period==null) return false;
        LocalDate start=period.atDay(1), end=period.atEndOfMonth();
        List<EmploymentRelation> relations=employmentRelations(companyId,nationalId);
        // Overlap test against the month, with an open relation treated as ending on the month's
        // last day. Example: a relation from 2024-01-10 to 2024-03-05 overlaps 2024-03, since it
        // starts before 03-31 and ends after 03-01.
        if(!relations.isEmpty()) for(EmploymentRelation relation:relations){ LocalDate relationEnd=relation.end()==null?end:relation.end(); if(!relation.start().isAfter(end) && !relationEnd.isBefore(start)) return true; }
        else{ Employee employee=employee(companyId,nationalId).orElse(null); if(employee==null) return false; LocalDate from=employee.hireDate()==null?start:employee.hireDate(); LocalDate to=employee.terminationDate()==null?end:employee.terminationDate(); return !from.isAfter(end) && !to.isBefore(start); }
        // Reached only when relations exist and none overlaps.
        return false;
    }

    /**
     * Runs activeInPeriod per employee, which reloads that employee's relations each time.
     */
    public List<Employee> employeesActiveInPeriod(String companyId,YearMonth period){ return employees(companyId).stream().filter(employee->activeInPeriod(companyId,employee.nationalId(),period)).toList(); }
    /**
     * Same filter per day, using activeOnDate.
     */
    public List<Employee> activeEmployeesOnDate(String companyId,LocalDate date){ return employees(companyId).stream().filter(employee->activeOnDate(companyId,employee.nationalId(),date)).toList(); }

    public int workDays360(String companyId,String nationalId,LocalDate from,LocalDate to){
        // Null bounds or a reversed range give 0.
        if(from==null || to==null || to.isBefore(from)) return 0; int total=0; List<EmploymentRelation> relations=employmentRelations(companyId,nationalId);
        // Without relations, the range is clipped to the hire and termination dates, and 0 is
        // returned when they do not overlap.
        if(relations.isEmpty()){ Employee employee=employee(companyId,nationalId).orElse(null); if(employee==null) return 0; LocalDate since=employee.hireDate()==null?from:(employee.hireDate().isAfter(from)?employee.hireDate():from); LocalDate until=employee.terminationDate()==null?to:(employee.terminationDate().isBefore(to)?employee.terminationDate():to); return until.isBefore(since)?0:days360(since,until); }
        // Each relation is clipped to the range and counted on a 30-day month basis, and the sum
        // is capped at 360. Example: a relation open since 2024-02-15 with range 2024-01-01 to
        // 2024-12-31 counts from 02-15: 10 months × 30 + (30 − 15 + 1) = 316.
        for(EmploymentRelation relation:relations){ LocalDate actualFrom=relation.start().isAfter(from)?relation.start():from; LocalDate relationEnd=relation.end()==null?to:relation.end(); LocalDate actualTo=relationEnd.isBefore(to)?relationEnd:to; if(!actualTo.isBefore(actualFrom)) total+=days360(actualFrom,actualTo); } return Math.min(360,total);
    }

    public void registerReentry(String companyId,String nationalId,LocalDate reentryDate,String contractType,String position,double entrySalary,String note){
        // The date is required.
        if(reentryDate==null) throw new IllegalArgumentException("La fecha de reingreso es obligatoria.");
        // The employee must already exist.
        Employee employee=employee(companyId,nationalId).orElseThrow(()->new IllegalArgumentException("Trabajador no encontrado."));
        // A legacy employee with a hire date but no relations first gets a relation built from the
        // master row, closed when a termination date exists, so the old period is kept as history.
        if(employmentRelations(companyId,nationalId).isEmpty() && employee.hireDate()!=null) ensureHireRelation(employee,"Histórico previo al reingreso");
        // An employee still without termination ends up with an open relation here and is refused
        // until the exit is recorded.
        if(currentEmploymentRelation(companyId,nationalId).isPresent()) throw new IllegalArgumentException("Existe una relación laboral abierta. Registre primero la salida.");
        List<EmploymentRelation> relations=employmentRelations(companyId,nationalId);
        // Element 0 is the latest relation by start; the re-entry date must be strictly after its
        // end.
        if(!relations.isEmpty() && relations.get(0).end()!=null && !reentryDate.isAfter(relations.get(0).end())) throw new IllegalArgumentException("El reingreso debe ser posterior a la última fecha de salida.");
        String now=LocalDateTime.now().toString();
        try(Connection connection=Database.get().connect()){
            // The new relation and the master update commit together, so neither is saved without
            // the other.
            connection.setAutoCommit(false);
            try(PreparedStatement statement=connection.prepareStatement("INSERT INTO labor_employment_relations(company_id,national_id,start_date,end_date,contract_type,position,entry_salary,status,note,created_at,updated_at) VALUES(?,?,?,?,?,?,?,?,?,?,?)")){
                statement.setString(1,trimOrEmpty(companyId)); statement.setString(2,trimOrEmpty(nationalId)); statement.setString(3,reentryDate.toString()); statement.setString(4,null); statement.setString(5,trimOrEmpty(contractType)); statement.setString(6,trimOrEmpty(position)); statement.setDouble(7,entrySalary); statement.setString(8,"VIGENTE"); statement.setString(9,trimOrEmpty(note)); statement.setString(10,now); statement.setString(11,now); statement.executeUpdate();
            }
            // The master row is rewritten as a fresh hire: hire date and salary come from the
            // re-entry, termination is cleared and the status returns to ACTIVO.
            try(PreparedStatement statement=connection.prepareStatement("UPDATE labor_employees SET hire_date=?,hire_confirmed=1,termination_date=NULL,position=?,current_salary=?,contract_type=?,status='ACTIVO',updated_at=? WHERE company_id=? AND national_id=?")){
                statement.setString(1,reentryDate.toString()); statement.setString(2,trimOrEmpty(position)); statement.setDouble(3,entrySalary); statement.setString(4,trimOrEmpty(contractType)); statement.setString(5,now); statement.setString(6,trimOrEmpty(companyId)); statement.setString(7,trimOrEmpty(nationalId)); statement.executeUpdate();
            }
            connection.commit();
            // Salary history and the current record are written after the commit, each on its own
            // connection, with source "Reingreso".
            recordSalary(companyId,nationalId,reentryDate,entrySalary,"Reingreso");
            saveCurrentSalary(companyId,nationalId,reentryDate,entrySalary);
        }catch(Exception exception){ throw dbFailure("registrar reingreso", exception); }
    }

    private void ensureHireRelation(Employee employee,String note){
        // No hire date means there is no start to anchor a relation, so nothing is created.
        if(employee.hireDate()==null) return;
        // A relation starting on the hire date already counts as present, so calling this
        // repeatedly adds at most one row.
        if(employmentRelations(employee.companyId(),employee.nationalId()).stream().anyMatch(item->Objects.equals(item.start(),employee.hireDate()))) return;
        String now=LocalDateTime.now().toString();
        String sql="INSERT INTO labor_employment_relations(company_id,national_id,start_date,end_date,contract_type,position,entry_salary,status,note,created_at,updated_at) VALUES(?,?,?,?,?,?,?,?,?,?,?)";
        try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement(sql)){
            // The entry salary comes from entrySalary, computed before this row exists. The status
            // is CERRADA when the employee has a termination date, otherwise VIGENTE.
            statement.setString(1,trimOrEmpty(employee.companyId())); statement.setString(2,trimOrEmpty(employee.nationalId())); statement.setString(3,employee.hireDate().toString()); statement.setString(4,dateText(employee.terminationDate())); statement.setString(5,trimOrEmpty(employee.contractType())); statement.setString(6,trimOrEmpty(employee.position())); statement.setDouble(7,entrySalary(employee.companyId(),employee.nationalId())); statement.setString(8,employee.terminationDate()==null?"VIGENTE":"CERRADA"); statement.setString(9,trimOrEmpty(note)); statement.setString(10,now); statement.setString(11,now); statement.executeUpdate();
        }catch(Exception exception){ throw dbFailure("crear relación laboral", exception); }
    }

    private void syncRelation(Employee previous,Employee updated){
        // When the old hire date is known, its relation is ensured and then moved, so editing the
        // hire date shifts the same relation instead of opening a new one.
        if(previous!=null && previous.hireDate()!=null){
            ensureHireRelation(previous,"Migración / actualización");
            String now=LocalDateTime.now().toString(); String sql="UPDATE labor_employment_relations SET start_date=?,end_date=?,contract_type=?,position=?,status=?,updated_at=? WHERE company_id=? AND national_id=? AND start_date=?";
            // Stops here when a row was updated; otherwise it falls through to the new-hire-date
            // path.
            try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement(sql)){ statement.setString(1,dateText(updated.hireDate())); statement.setString(2,dateText(updated.terminationDate())); statement.setString(3,trimOrEmpty(updated.contractType())); statement.setString(4,trimOrEmpty(updated.position())); statement.setString(5,updated.terminationDate()==null?"VIGENTE":"CERRADA"); statement.setString(6,now); statement.setString(7,trimOrEmpty(updated.companyId())); statement.setString(8,trimOrEmpty(updated.nationalId())); statement.setString(9,dateText(previous.hireDate())); if(statement.executeUpdate()>0) return; }
            catch(Exception exception){ throw dbFailure("actualizar relación laboral", exception); }
        }
        // Covers a previous row with no hire date: a relation at the updated hire date is created
        // if needed, then its end, contract, position and status are refreshed.
        ensureHireRelation(updated,"Migración / actualización");
        String now=LocalDateTime.now().toString(); String sql="UPDATE labor_employment_relations SET end_date=?,contract_type=?,position=?,status=?,updated_at=? WHERE company_id=? AND national_id=? AND start_date=?";
        try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement(sql)){ statement.setString(1,dateText(updated.terminationDate())); statement.setString(2,trimOrEmpty(updated.contractType())); statement.setString(3,trimOrEmpty(updated.position())); statement.setString(4,updated.terminationDate()==null?"VIGENTE":"CERRADA"); statement.setString(5,now); statement.setString(6,trimOrEmpty(updated.companyId())); statement.setString(7,trimOrEmpty(updated.nationalId())); statement.setString(8,dateText(updated.hireDate())); statement.executeUpdate(); }
        catch(Exception exception){ throw dbFailure("actualizar relación laboral", exception); }
    }

    private Employee withDerivedStatus(Employee employee){
        // Status depends only on the termination date, e.g. a date of 2024-06-30 yields PASIVO.
        String status=employee.terminationDate()==null?"ACTIVO":"PASIVO";
        return new Employee(employee.companyId(),employee.nationalId(),employee.fullName(),employee.relationType(),employee.hireDate(),employee.hireConfirmed(),employee.terminationDate(),employee.position(),employee.currentSalary(),employee.region(),employee.thirteenthMode(),employee.fourteenthMode(),employee.reserveMode(),employee.contractType(),employee.email(),status);
    }

    /**
     * Equal dates are allowed, and either date may be null.
     */
    private void validateDates(LocalDate start,LocalDate end){ if(start!=null && end!=null && end.isBefore(start)) throw new IllegalArgumentException("La fecha de salida no puede ser anterior a la fecha de ingreso."); }
    /**
     * Counts days on a 30-day month basis, inclusive, treating a month's last day as 30. Example: 2024-01-15
     * to 2024-03-31 is 2 × 30 + (30 − 15 + 1) = 76, and a full calendar year gives 360. Reversed
     * ranges clamp to 0.
     */
    private int days360(LocalDate from,LocalDate to){ return Math.max(0,(to.getYear()-from.getYear())*360+(to.getMonthValue()-from.getMonthValue())*30+((to.getDayOfMonth()==to.lengthOfMonth()?30:to.getDayOfMonth())-Math.min(30,from.getDayOfMonth())+1)); }

    public long addDependent(String companyId,String nationalId,int year,String name,String relationship,LocalDate birthDate,boolean disability,boolean eligible){
        String sql="INSERT INTO labor_dependents(company_id,national_id,tax_year,name,relationship,birth_date,disability,eligible,created_at) VALUES(?,?,?,?,?,?,?,?,?)";
        // Always inserts; nothing prevents duplicate dependents. Returns the generated id, or 0
        // when none is reported.
        try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement(sql,Statement.RETURN_GENERATED_KEYS)){ statement.setString(1,trimOrEmpty(companyId)); statement.setString(2,trimOrEmpty(nationalId)); statement.setInt(3,year); statement.setString(4,trimOrEmpty(name)); statement.setString(5,trimOrEmpty(relationship)); statement.setString(6,dateText(birthDate)); statement.setInt(7,disability?1:0); statement.setInt(8,eligible?1:0); statement.setString(9,LocalDateTime.now().toString()); statement.executeUpdate(); try(ResultSet row=statement.getGeneratedKeys()) { return row.next()?row.getLong(1):0; } }
        catch(Exception exception){ throw dbFailure("guardar carga familiar", exception); }
    }

    public List<Dependent> dependents(String companyId,int year){
        List<Dependent> values=new ArrayList<>();
        // Read back for the whole company and year; a null birth date stays null.
        try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement("SELECT * FROM labor_dependents WHERE company_id=? AND tax_year=? ORDER BY national_id,name")){ statement.setString(1,trimOrEmpty(companyId)); statement.setInt(2,year); try(ResultSet row=statement.executeQuery()){ while(row.next()) values.add(new Dependent(row.getLong("id"),row.getString("national_id"),row.getInt("tax_year"),row.getString("name"),row.getString("relationship"),parseDate(row.getString("birth_date")),row.getInt("disability")!=0,row.getInt("eligible")!=0)); } }
        catch(Exception exception){ throw dbFailure("cargar cargas familiares", exception); }
        return values;
    }

    /**
     * Filters the company's dependents of that year in memory, counting only rows flagged eligible
     * for the id.
     */
    public int eligibleDependents(String companyId,String nationalId,int year){ return (int) dependents(companyId,year).stream().filter(item->item.nationalId().equals(nationalId) && item.eligible()).count(); }

    public long addOvertime(String companyId,String nationalId,LocalDate date,double supplementaryHours,double extraordinaryHours,double baseSalary,String note){
        if(date==null) throw new IllegalArgumentException("La fecha de horas extra es obligatoria.");
        // The period is the month of the work date; overtime for a closed month is refused.
        YearMonth period=YearMonth.from(date);
        if(isPayrollClosed(companyId,period)) throw new IllegalStateException("El período "+period+" está CERRADO. Reábralo antes de modificar horas extra.");
        String sql="INSERT INTO labor_overtime(company_id,national_id,work_date,supplementary_hours,extraordinary_hours,base_salary,note,created_at) VALUES(?,?,?,?,?,?,?,?)";
        // The audit entry uses the new id and the trimmed national id as detail.
        try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement(sql,Statement.RETURN_GENERATED_KEYS)){ statement.setString(1,trimOrEmpty(companyId)); statement.setString(2,trimOrEmpty(nationalId)); statement.setString(3,date.toString()); statement.setDouble(4,supplementaryHours); statement.setDouble(5,extraordinaryHours); statement.setDouble(6,baseSalary); statement.setString(7,trimOrEmpty(note)); statement.setString(8,LocalDateTime.now().toString()); statement.executeUpdate(); try(ResultSet row=statement.getGeneratedKeys()){ long id=row.next()?row.getLong(1):0; writeAudit(companyId,period,"REGISTRAR_HORAS_EXTRA","HORAS_EXTRA",Long.toString(id),trimOrEmpty(nationalId)); return id; } }
        catch(Exception exception){ throw dbFailure("guardar horas extra", exception); }
    }
    public void deleteOvertime(String companyId,long id){
        LocalDate date=null;
        // The stored work date is read first so the closed-period check uses the month the record
        // belongs to.
        try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement("SELECT work_date FROM labor_overtime WHERE company_id=? AND id=?")){ statement.setString(1,trimOrEmpty(companyId)); statement.setLong(2,id); try(ResultSet row=statement.executeQuery()){ if(row.next()) date=LocalDate.parse(row.getString(1)); } }
        catch(Exception exception){ throw dbFailure("consultar horas extra", exception); }
        // An unknown id, or one from another company, returns without error.
        if(date==null) return; YearMonth period=YearMonth.from(date);
        if(isPayrollClosed(companyId,period)) throw new IllegalStateException("El período "+period+" está CERRADO. Reábralo antes de eliminar horas extra.");
        try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement("DELETE FROM labor_overtime WHERE company_id=? AND id=?")){ statement.setString(1,trimOrEmpty(companyId)); statement.setLong(2,id); statement.executeUpdate(); writeAudit(companyId,period,"ELIMINAR_HORAS_EXTRA","HORAS_EXTRA",Long.toString(id),""); }
        catch(Exception exception){ throw dbFailure("eliminar horas extra", exception); }
    }
    /**
     * The range runs inclusively from the first day of from to the last day of to, newest first.
     */
    public List<Overtime> overtime(String companyId,YearMonth from,YearMonth to){ List<Overtime> values=new ArrayList<>(); try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement("SELECT * FROM labor_overtime WHERE company_id=? AND work_date>=? AND work_date<=? ORDER BY work_date DESC,national_id")){ statement.setString(1,trimOrEmpty(companyId)); statement.setString(2,from.atDay(1).toString()); statement.setString(3,to.atEndOfMonth().toString()); try(ResultSet row=statement.executeQuery()){ while(row.next()) values.add(new Overtime(row.getLong("id"),row.getString("national_id"),LocalDate.parse(row.getString("work_date")),row.getDouble("supplementary_hours"),row.getDouble("extraordinary_hours"),row.getDouble("base_salary"),row.getString("note"))); } } catch(Exception exception){ throw dbFailure("cargar horas extra", exception); } return values; }

    public long addVacation(String companyId,String nationalId,LocalDate date,String type,double days,String note){
        if(date==null) throw new IllegalArgumentException("La fecha de vacaciones es obligatoria.");
        if(days<=0.0) throw new IllegalArgumentException("Los días de vacaciones deben ser mayores a cero.");
        // The employee must be active on the date, according to activeOnDate's relation-first
        // rules.
        if(!activeOnDate(companyId,nationalId,date)) throw new IllegalArgumentException("El trabajador no está activo en la fecha seleccionada.");
        String sql="INSERT INTO labor_vacations(company_id,national_id,event_date,event_type,days,note,created_at) VALUES(?,?,?,?,?,?,?)";
        try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement(sql,Statement.RETURN_GENERATED_KEYS)){ statement.setString(1,trimOrEmpty(companyId)); statement.setString(2,trimOrEmpty(nationalId)); statement.setString(3,date.toString()); statement.setString(4,trimOrEmpty(type)); statement.setDouble(5,days); statement.setString(6,trimOrEmpty(note)); statement.setString(7,LocalDateTime.now().toString()); statement.executeUpdate(); try(ResultSet row=statement.getGeneratedKeys()){ return row.next()?row.getLong(1):0; } } catch(Exception exception){ throw dbFailure("guardar vacaciones", exception); }
    }
    /**
     * Returns every event of the company, newest first.
     */
    public List<VacationEvent> vacations(String companyId){ List<VacationEvent> values=new ArrayList<>(); try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement("SELECT * FROM labor_vacations WHERE company_id=? ORDER BY event_date DESC,national_id")){ statement.setString(1,trimOrEmpty(companyId)); try(ResultSet row=statement.executeQuery()){ while(row.next()) values.add(new VacationEvent(row.getLong("id"),row.getString("national_id"),LocalDate.parse(row.getString("event_date")),row.getString("event_type"),row.getDouble("days"),row.getString("note"))); } } catch(Exception exception){ throw dbFailure("cargar vacaciones", exception); } return values; }

    public List<VacationEvent> vacationsForEmployee(String companyId,String nationalId){
        // Filters in memory and sorts newest date first, breaking ties by the higher id, so the
        // latest entry of a day leads.
        return vacations(companyId).stream()
                .filter(item->item.nationalId().equals(trimOrEmpty(nationalId)))
                .sorted(Comparator.comparing(VacationEvent::date,Comparator.nullsLast(Comparator.reverseOrder()))
                        .thenComparing(Comparator.comparingLong(VacationEvent::id).reversed()))
                .toList();
    }

    public void deleteVacation(String companyId,long id){
        // Deletes without checking any payroll period.
        try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement("DELETE FROM labor_vacations WHERE company_id=? AND id=?")){
            statement.setString(1,trimOrEmpty(companyId)); statement.setLong(2,id); statement.executeUpdate();
        }catch(Exception exception){ throw dbFailure("eliminar registro de vacaciones",exception); }
    }

    public long addContract(String companyId,String nationalId,String type,LocalDate start,LocalDate end,String position,double salary,String status,String docxPath,String pdfPath){
        String sql="INSERT INTO labor_contracts(company_id,national_id,contract_type,start_date,end_date,position,salary,status,docx_path,pdf_path,created_at) VALUES(?,?,?,?,?,?,?,?,?,?,?)";
        // A null start throws inside the try and surfaces as dbFailure. A null end is stored as
        // NULL.
        try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement(sql,Statement.RETURN_GENERATED_KEYS)){ statement.setString(1,trimOrEmpty(companyId)); statement.setString(2,trimOrEmpty(nationalId)); statement.setString(3,trimOrEmpty(type)); statement.setString(4,start.toString()); statement.setString(5,dateText(end)); statement.setString(6,trimOrEmpty(position)); statement.setDouble(7,salary); statement.setString(8,trimOrEmpty(status)); statement.setString(9,trimOrEmpty(docxPath)); statement.setString(10,trimOrEmpty(pdfPath)); statement.setString(11,LocalDateTime.now().toString()); statement.executeUpdate(); try(ResultSet row=statement.getGeneratedKeys()){ return row.next()?row.getLong(1):0; } } catch(Exception exception){ throw dbFailure("guardar contrato", exception); }
    }
    /**
     * Open contracts sort last because a missing end date is ordered as '9999-12-31'.
     */
    public List<Contract> contracts(String companyId){ List<Contract> values=new ArrayList<>(); try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement("SELECT * FROM labor_contracts WHERE company_id=? ORDER BY COALESCE(end_date,'9999-12-31'),national_id")){ statement.setString(1,trimOrEmpty(companyId)); try(ResultSet row=statement.executeQuery()){ while(row.next()) values.add(new Contract(row.getLong("id"),row.getString("national_id"),row.getString("contract_type"),LocalDate.parse(row.getString("start_date")),parseDate(row.getString("end_date")),row.getString("position"),row.getDouble("salary"),row.getString("status"),row.getString("docx_path"),row.getString("pdf_path"))); } } catch(Exception exception){ throw dbFailure("cargar contratos", exception); } return values; }

    public boolean hasPayrollRun(String companyId, YearMonth period) {
        // A null period reports no run.
        if(period==null) return false;
        try (Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement("SELECT 1 FROM labor_payroll_runs WHERE company_id=? AND period=? LIMIT 1")) {
            statement.setString(1,trimOrEmpty(companyId)); statement.setString(2,period.toString());
            try (ResultSet row=statement.executeQuery()) { return row.next(); }
        } catch (Exception exception) { throw dbFailure("consultar rol de pago", exception); }
    }
    public String payrollStatus(String companyId,YearMonth period){
        if(period==null) return "SIN ROL";
        try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement("SELECT status FROM labor_payroll_runs WHERE company_id=? AND period=? LIMIT 1")){
            statement.setString(1,trimOrEmpty(companyId)); statement.setString(2,period.toString());
            // The status is trimmed and upper-cased; a missing run yields "SIN ROL", which is
            // never equal to "CERRADO".
            try(ResultSet row=statement.executeQuery()){ return row.next()?trimOrEmpty(row.getString(1)).toUpperCase(Locale.ROOT):"SIN ROL"; }
        }catch(Exception exception){ throw dbFailure("consultar estado del rol de pago",exception); }
    }
    /**
     * Central gate used by every edit that must not touch a closed month.
     */
    public boolean isPayrollClosed(String companyId,YearMonth period){ return "CERRADO".equals(payrollStatus(companyId,period)); }

    /** Si el período aún no tiene rol y existen roles anteriores, exige que el período anterior esté CERRADO. */
    public void assertCanProcessPayroll(String companyId,YearMonth period){
        // A period that already has a run always passes, since re-saving it is guarded by
        // savePayrollRun's closed check.
        if(period==null) throw new IllegalArgumentException("Período requerido.");
        if(hasPayrollRun(companyId,period)) return;
        String sql="SELECT 1 FROM labor_payroll_runs WHERE company_id=? AND period<? LIMIT 1";
        boolean earlierRunExists;
        try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement(sql)){
            statement.setString(1,trimOrEmpty(companyId)); statement.setString(2,period.toString());
            try(ResultSet row=statement.executeQuery()){ earlierRunExists=row.next(); }
        }catch(Exception exception){ throw dbFailure("verificar secuencia de roles",exception); }
        // The very first run of a company may be for any month.
        if(!earlierRunExists) return;
        YearMonth previous=period.minusMonths(1);
        String status=payrollStatus(companyId,previous);
        // Example: runs exist for 2024-01 through 2024-03 and 2024-05 is requested; 2024-04
        // reports "SIN ROL", so processing stops until April is saved and closed.
        if(!"CERRADO".equals(status)) throw new IllegalStateException("No se puede procesar "+period+". El período anterior "+previous+" debe existir y estar CERRADO. Estado actual: "+status+".");
    }

    public void closePayrollRun(String companyId,YearMonth period){
        if(period==null) throw new IllegalArgumentException("Período requerido.");
        String responsible=payrollResponsible(companyId);
        // Closing needs a configured responsible person, whose name is frozen into the run.
        if(trimOrEmpty(responsible).isBlank()) throw new IllegalStateException("Configure el Responsable / representante para roles antes de cerrar el período.");
        String now=LocalDateTime.now().toString();
        // The snapshot, close time and OS user are recorded together with the new status.
        try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement("UPDATE labor_payroll_runs SET status='CERRADO',responsible_snapshot=?,closed_at=?,closed_by=?,updated_at=? WHERE company_id=? AND period=?")){
            statement.setString(1,responsible); statement.setString(2,now); statement.setString(3,currentUser()); statement.setString(4,now); statement.setString(5,trimOrEmpty(companyId)); statement.setString(6,period.toString());
            // Zero updated rows means no run exists for the period, reported as
            // IllegalStateException rather than a database failure.
            if(statement.executeUpdate()==0) throw new IllegalStateException("No existe un rol guardado para "+period+".");
            writeAudit(companyId,period,"CERRAR_PERIODO","ROL","",responsible);
        }catch(IllegalStateException exception){ throw exception; }catch(Exception exception){ throw dbFailure("cerrar rol de pago",exception); }
    }

    public void reopenPayrollRun(String companyId,YearMonth period){
        // Reopening does not check later periods, so a month can be reopened while later runs
        // exist.
        setRunStatus(companyId,period,"BORRADOR");
        // Audit failures are swallowed by writeAudit, so they never undo the reopening.
        writeAudit(companyId,period,"REABRIR_PERIODO","ROL","","");
    }

    /** Elimina un rol en borrador solo si no existen períodos posteriores. */
    public void deleteDraftPayrollRun(String companyId,YearMonth period){
        // Metadata is read first; its id drives the deletes.
        if(period==null) throw new IllegalArgumentException("Período requerido.");
        PayrollRunMeta meta=payrollRunMeta(companyId,period);
        if(meta==null) throw new IllegalStateException("No existe un rol guardado para "+period+".");
        // Closed runs are never deleted; reopenPayrollRun must come first.
        if("CERRADO".equalsIgnoreCase(meta.status())) throw new IllegalStateException("El período "+period+" está CERRADO. Los roles cerrados no se eliminan.");
        // Deleting is refused while a later run exists, so the run sequence checked by
        // assertCanProcessPayroll stays unbroken.
        try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement("SELECT 1 FROM labor_payroll_runs WHERE company_id=? AND period>? LIMIT 1")){
            statement.setString(1,trimOrEmpty(companyId)); statement.setString(2,period.toString());
            try(ResultSet row=statement.executeQuery()){ if(row.next()) throw new IllegalStateException("No se puede eliminar "+period+" porque existen períodos posteriores. Recalcule/reemplace el borrador en lugar de eliminarlo."); }
        }catch(IllegalStateException exception){ throw exception; }catch(Exception exception){ throw dbFailure("verificar roles posteriores",exception); }
        try(Connection connection=Database.get().connect()){
            connection.setAutoCommit(false); long id=meta.id();
            // Details and items are deleted explicitly before the run, in one transaction, instead
            // of relying on ON DELETE CASCADE.
            try(PreparedStatement statement=connection.prepareStatement("DELETE FROM labor_payroll_item_details WHERE run_id=?")){ statement.setLong(1,id); statement.executeUpdate(); }
            try(PreparedStatement statement=connection.prepareStatement("DELETE FROM labor_payroll_items WHERE run_id=?")){ statement.setLong(1,id); statement.executeUpdate(); }
            try(PreparedStatement statement=connection.prepareStatement("DELETE FROM labor_payroll_runs WHERE id=?")){ statement.setLong(1,id); statement.executeUpdate(); }
            connection.commit();
            // Adjustments, absences, overtime and observations of the month are not touched, as
            // the audit detail records.
            writeAudit(companyId,period,"ELIMINAR_ROL_BORRADOR","ROL",Long.toString(id),"Se conserva la información base/novedades del período.");
        }catch(Exception exception){ throw dbFailure("eliminar rol borrador",exception); }
    }

    private void setRunStatus(String companyId,YearMonth period,String status){
        if(period==null) throw new IllegalArgumentException("Período requerido.");
        // Shared by reopenPayrollRun; it changes only the status and updated_at, leaving closed_at
        // and closed_by as they were.
        try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement("UPDATE labor_payroll_runs SET status=?,updated_at=? WHERE company_id=? AND period=?")){
            statement.setString(1,status); statement.setString(2,LocalDateTime.now().toString()); statement.setString(3,trimOrEmpty(companyId)); statement.setString(4,period.toString());
            if(statement.executeUpdate()==0) throw new IllegalStateException("No existe un rol guardado para "+period+".");
        }catch(IllegalStateException exception){ throw exception; }catch(Exception exception){ throw dbFailure("cambiar estado del rol de pago",exception); }
    }

    public PayrollRunMeta payrollRunMeta(String companyId,YearMonth period){
        // Returns null rather than Optional when the period is null or has no run.
        if(period==null) return null; String sql="SELECT id,company_id,period,status,responsible_snapshot,closed_at,closed_by FROM labor_payroll_runs WHERE company_id=? AND period=?";
        try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement(sql)){ statement.setString(1,trimOrEmpty(companyId)); statement.setString(2,period.toString()); try(ResultSet row=statement.executeQuery()){ return row.next()?new PayrollRunMeta(row.getLong(1),row.getString(2),YearMonth.parse(row.getString(3)),row.getString(4),row.getString(5),row.getString(6),row.getString(7)):null; } }
        catch(Exception exception){ throw dbFailure("consultar metadatos del rol",exception); }
    }

    public String payrollRunResponsible(String companyId,YearMonth period){
        PayrollRunMeta meta=payrollRunMeta(companyId,period);
        // A run without a snapshot falls back to the current company setting.
        return meta==null || trimOrEmpty(meta.responsibleSnapshot()).isBlank()?payrollResponsible(companyId):meta.responsibleSnapshot();
    }

    public long savePayrollRun(String companyId, YearMonth period, List<LaborCalculationService.PayrollRow> rows) {
        // Saves items only, with no detail lines, and snapshots the currently configured
        // responsible person.
        return savePayrollRun(companyId,period,rows,Map.of(),payrollResponsible(companyId));
    }

    public long savePayrollRun(String companyId, YearMonth period, List<LaborCalculationService.PayrollRow> rows, Map<String,List<PayrollLine>> detailsByEmployee, String responsibleSnapshot) {
        if(period==null) throw new IllegalArgumentException("Período requerido.");
        // Enforces the order of periods before any write.
        assertCanProcessPayroll(companyId,period);
        // A null row list saves an empty run.
        List<LaborCalculationService.PayrollRow> source=rows==null?List.of():rows; String now=LocalDateTime.now().toString();
        try (Connection connection=Database.get().connect()) {
            connection.setAutoCommit(false);
            // The closed check happens inside the transaction, so a run closed between checks is
            // still refused.
            try(PreparedStatement status=connection.prepareStatement("SELECT status FROM labor_payroll_runs WHERE company_id=? AND period=?")){ status.setString(1,trimOrEmpty(companyId)); status.setString(2,period.toString()); try(ResultSet row=status.executeQuery()){ if(row.next() && "CERRADO".equalsIgnoreCase(trimOrEmpty(row.getString(1)))) throw new IllegalStateException("El período "+period+" está CERRADO. Reábralo antes de recalcular o reemplazar el rol histórico."); } }
            // The upsert keeps the existing id, resets the status to BORRADOR and refreshes the
            // snapshot.
            try (PreparedStatement insert=connection.prepareStatement("INSERT INTO labor_payroll_runs(company_id,period,status,responsible_snapshot,created_at,updated_at) VALUES(?,?,'BORRADOR',?,?,?) ON CONFLICT(company_id,period) DO UPDATE SET status='BORRADOR',responsible_snapshot=excluded.responsible_snapshot,updated_at=excluded.updated_at")) { insert.setString(1,trimOrEmpty(companyId)); insert.setString(2,period.toString()); insert.setString(3,trimOrEmpty(responsibleSnapshot)); insert.setString(4,now); insert.setString(5,now); insert.executeUpdate(); }
            // The id is read back by key because an upsert that updated a row reports no generated
            // key.
            long runId; try(PreparedStatement find=connection.prepareStatement("SELECT id FROM labor_payroll_runs WHERE company_id=? AND period=?")){ find.setString(1,trimOrEmpty(companyId)); find.setString(2,period.toString()); try(ResultSet row=find.executeQuery()){ if(!row.next()) throw new SQLException("No se obtuvo el rol guardado"); runId=row.getLong(1); } }
            // The old items and details are removed before rewriting, since the run row itself is
            // never deleted and so never cascades.
            try(PreparedStatement delete=connection.prepareStatement("DELETE FROM labor_payroll_items WHERE run_id=?")){ delete.setLong(1,runId); delete.executeUpdate(); }
            try(PreparedStatement delete=connection.prepareStatement("DELETE FROM labor_payroll_item_details WHERE run_id=?")){ delete.setLong(1,runId); delete.executeUpdate(); }
            try (PreparedStatement item=connection.prepareStatement("INSERT INTO labor_payroll_items(run_id,national_id,full_name,salary,overtime,thirteenth,fourteenth,reserve,other_income,gross,individual_iess,other_deductions,net,iess_base,d13_base,vacation_base,reserve_base,employer_iess,worked_days,unpaid_absence_days) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
                // Item amounts are written as given, without rounding.
                for (LaborCalculationService.PayrollRow row:source) { int i=0; item.setLong(++i,runId); item.setString(++i,trimOrEmpty(row.id())); item.setString(++i,trimOrEmpty(row.name())); item.setDouble(++i,row.salary()); item.setDouble(++i,row.overtime()); item.setDouble(++i,row.thirteenth()); item.setDouble(++i,row.fourteenth()); item.setDouble(++i,row.reserve()); item.setDouble(++i,row.otherIncome()); item.setDouble(++i,row.gross()); item.setDouble(++i,row.individualIess()); item.setDouble(++i,row.otherDeductions()); item.setDouble(++i,row.net()); item.setDouble(++i,row.iessBase()); item.setDouble(++i,row.d13Base()); item.setDouble(++i,row.vacationBase()); item.setDouble(++i,row.reserveBase()); item.setDouble(++i,row.employerIess()); item.setDouble(++i,row.workedDays()); item.setDouble(++i,row.unpaidAbsenceDays()); item.addBatch(); }
                item.executeBatch(); }
            try (PreparedStatement detail=connection.prepareStatement("INSERT INTO labor_payroll_item_details(run_id,national_id,line_no,concept_code,concept_name,concept_type,amount,base_iess,affects_d13,affects_vacation,affects_reserve,source,note,sort_order) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
                // Line numbers restart at 1 for each employee, and detail amounts are rounded with
                // LaborMoney.round.
                for(Map.Entry<String,List<PayrollLine>> entry:detailsByEmployee.entrySet()){ int line=0; for(PayrollLine value:entry.getValue()){ int i=0; detail.setLong(++i,runId); detail.setString(++i,trimOrEmpty(entry.getKey())); detail.setInt(++i,++line); detail.setString(++i,trimOrEmpty(value.code())); detail.setString(++i,trimOrEmpty(value.name())); detail.setString(++i,trimOrEmpty(value.type())); detail.setDouble(++i,LaborMoney.round(value.amount())); detail.setInt(++i,value.baseIess()?1:0); detail.setInt(++i,value.affectsD13()?1:0); detail.setInt(++i,value.affectsVacation()?1:0); detail.setInt(++i,value.affectsReserve()?1:0); detail.setString(++i,trimOrEmpty(value.source())); detail.setString(++i,trimOrEmpty(value.note())); detail.setInt(++i,value.sortOrder()); detail.addBatch(); } }
                detail.executeBatch(); }
            // The audit entry is written after the commit, and its failures are swallowed, so they
            // never undo a saved run.
            connection.commit(); writeAudit(companyId,period,"GUARDAR_ROL","ROL",Long.toString(runId),source.size()+" trabajadores"); return runId;
        } catch (IllegalStateException exception) { throw exception; } catch (Exception exception) { throw dbFailure("guardar rol de pago", exception); }
    }

    public List<LaborCalculationService.PayrollRow> payrollRun(String companyId,YearMonth period){
        // A null period gives an empty list.
        if(period==null) return List.of();
        List<LaborCalculationService.PayrollRow> rows=new ArrayList<>(); String sql="SELECT i.* FROM labor_payroll_items i JOIN labor_payroll_runs r ON r.id=i.run_id WHERE r.company_id=? AND r.period=? ORDER BY i.full_name,i.national_id";
        // Arguments are passed by position, so their order must follow the PayrollRow constructor;
        // the columns themselves are read by name.
        try (Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement(sql)) { statement.setString(1,trimOrEmpty(companyId)); statement.setString(2,period.toString()); try(ResultSet row=statement.executeQuery()){ while(row.next()) rows.add(new LaborCalculationService.PayrollRow(row.getString("national_id"),row.getString("full_name"),row.getDouble("salary"),row.getDouble("overtime"),row.getDouble("thirteenth"),row.getDouble("fourteenth"),row.getDouble("reserve"),row.getDouble("other_income"),row.getDouble("gross"),row.getDouble("iess_base"),row.getDouble("d13_base"),row.getDouble("vacation_base"),row.getDouble("reserve_base"),row.getDouble("individual_iess"),row.getDouble("employer_iess"),row.getDouble("other_deductions"),row.getDouble("net"),row.getDouble("worked_days"),row.getDouble("unpaid_absence_days"))); } }
        catch(Exception exception){ throw dbFailure("cargar rol de pago", exception); }
        return rows;
    }

    public List<PayrollLine> payrollRunLines(String companyId,YearMonth period,String nationalId){
        // No run means no lines; otherwise lines come from the frozen detail table, not from
        // current concepts.
        PayrollRunMeta meta=payrollRunMeta(companyId,period); if(meta==null) return List.of(); List<PayrollLine> lines=new ArrayList<>();
        // Ordered by concept sort order first, then by the line number written when the run was
        // saved.
        String sql="SELECT * FROM labor_payroll_item_details WHERE run_id=? AND national_id=? ORDER BY sort_order,line_no";
        try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement(sql)){ statement.setLong(1,meta.id()); statement.setString(2,trimOrEmpty(nationalId)); try(ResultSet row=statement.executeQuery()){ while(row.next()) lines.add(new PayrollLine(row.getString("concept_code"),row.getString("concept_name"),row.getString("concept_type"),row.getDouble("amount"),row.getInt("base_iess")!=0,row.getInt("affects_d13")!=0,row.getInt("affects_vacation")!=0,row.getInt("affects_reserve")!=0,row.getString("source"),row.getString("note"),row.getInt("sort_order"))); } }
        catch(Exception exception){ throw dbFailure("cargar detalle congelado del rol",exception); }
        return lines;
    }

    public double payrollBase(String companyId,YearMonth period,String nationalId,String base){
        // A null period gives 0.0.
        if(period==null) return 0.0; String column;
        // Maps IESS, D13, VACACIONES and FONDOS, case-insensitively, to fixed column names;
        // anything else throws, so only these four names ever reach the concatenated SQL.
        switch(trimOrEmpty(base).toUpperCase(Locale.ROOT)){ case "IESS" -> column="iess_base"; case "D13" -> column="d13_base"; case "VACACIONES" -> column="vacation_base"; case "FONDOS" -> column="reserve_base"; default -> throw new IllegalArgumentException("Base de rol no reconocida."); }
        String sql="SELECT i."+column+" FROM labor_payroll_items i JOIN labor_payroll_runs r ON r.id=i.run_id WHERE r.company_id=? AND r.period=? AND i.national_id=? LIMIT 1";
        // Returns 0.0 when the period has no run or the employee has no item in it.
        try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement(sql)){ statement.setString(1,trimOrEmpty(companyId)); statement.setString(2,period.toString()); statement.setString(3,trimOrEmpty(nationalId)); try(ResultSet row=statement.executeQuery()){ return row.next()?row.getDouble(1):0.0; } }
        catch(Exception exception){ throw dbFailure("consultar base histórica del rol",exception); }
    }

    private void seedSystemConcepts(String companyId) {
        // A blank company gets no seeded concepts.
        if(trimOrEmpty(companyId).isBlank()) return;
        // Each row reads code, name, type, base_iess, affects_d13, affects_vacation,
        // affects_reserve, visible_role, fixed_variable, editable, sort_order. Only SYS_SUELDO
        // feeds all four bases and is FIJO; none are editable.
        Object[][] system={
                {"SYS_SUELDO","SUELDO FIJO","INGRESO",1,1,1,1,1,"FIJO",0,10},
                {"SYS_HORAS_EXTRA","HORAS SUPLEMENTARIAS / EXTRAORDINARIAS","INGRESO",0,0,0,0,1,"VARIABLE",0,20},
                {"SYS_DECIMO13","DÉCIMO TERCERO MENSUALIZADO","INGRESO",0,0,0,0,1,"VARIABLE",0,30},
                {"SYS_DECIMO14","DÉCIMO CUARTO MENSUALIZADO","INGRESO",0,0,0,0,1,"VARIABLE",0,40},
                {"SYS_FONDOS","FONDOS DE RESERVA","INGRESO",0,0,0,0,1,"VARIABLE",0,50},
                {"SYS_IESS_PERSONAL","APORTE PERSONAL IESS","DESCUENTO",0,0,0,0,1,"VARIABLE",0,10}};
        // INSERT OR IGNORE on UNIQUE(company_id, concept_code) means repeated calls add only
        // missing codes and never alter existing rows; system_concept is always 1.
        String sql="INSERT OR IGNORE INTO labor_payroll_concepts(company_id,concept_code,concept_name,concept_type,active,created_at,updated_at,base_iess,affects_d13,affects_vacation,affects_reserve,visible_role,fixed_variable,editable,system_concept,sort_order) VALUES(?,?,?,?,1,?,?,?,?,?,?,?,?,?,1,?)";
        String now=LocalDateTime.now().toString();
        try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement(sql)){
            for(Object[] row:system){ int i=0; statement.setString(++i,trimOrEmpty(companyId)); statement.setString(++i,(String)row[0]); statement.setString(++i,(String)row[1]); statement.setString(++i,(String)row[2]); statement.setString(++i,now); statement.setString(++i,now); statement.setInt(++i,(Integer)row[3]); statement.setInt(++i,(Integer)row[4]); statement.setInt(++i,(Integer)row[5]); statement.setInt(++i,(Integer)row[6]); statement.setInt(++i,(Integer)row[7]); statement.setString(++i,(String)row[8]); statement.setInt(++i,(Integer)row[9]); statement.setInt(++i,(Integer)row[10]); statement.addBatch(); }
            statement.executeBatch();
        }catch(Exception exception){ throw dbFailure("preparar conceptos protegidos",exception); }
    }

    public List<PayrollConcept> payrollConcepts(String companyId,boolean activeOnly){
        // Seeding first guarantees the six system concepts appear for any non-blank company.
        seedSystemConcepts(companyId); List<PayrollConcept> concepts=new ArrayList<>();
        // Sorted by type text, so DESCUENTO concepts come before INGRESO, then by sort order, code
        // and name.
        String sql="SELECT * FROM labor_payroll_concepts WHERE company_id=?"+(activeOnly?" AND active=1":"")+" ORDER BY concept_type,sort_order,concept_code,concept_name";
        try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement(sql)){ statement.setString(1,trimOrEmpty(companyId)); try(ResultSet row=statement.executeQuery()){ while(row.next()) concepts.add(conceptFromRow(row)); } }
        catch(Exception exception){ throw dbFailure("cargar conceptos de nómina", exception); }
        return concepts;
    }

    public List<PayrollConcept> payrollConceptsForManualUse(String companyId){
        // System concepts are computed automatically, so they are excluded from manual entry
        // lists.
        return payrollConcepts(companyId,true).stream().filter(concept->!concept.systemConcept()).toList();
    }

    public Optional<PayrollConcept> payrollConcept(String companyId,long id){
        // Seeds first so a lookup by id can reach system concepts even on a company's first
        // access.
        seedSystemConcepts(companyId);
        try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement("SELECT * FROM labor_payroll_concepts WHERE company_id=? AND id=?")){ statement.setString(1,trimOrEmpty(companyId)); statement.setLong(2,id); try(ResultSet row=statement.executeQuery()){ return row.next()?Optional.of(conceptFromRow(row)):Optional.empty(); } }
        catch(Exception exception){ throw dbFailure("consultar concepto de nómina",exception); }
    }

    private PayrollConcept conceptFromRow(ResultSet row) throws SQLException {
        long id=row.getLong("id"); String company=row.getString("company_id");
        // Each loaded concept runs conceptUsed, which costs up to three more queries. A blank
        // fixed_variable reads as VARIABLE.
        return new PayrollConcept(id,company,row.getString("concept_code"),row.getString("concept_name"),row.getString("concept_type"),row.getInt("active")!=0,row.getInt("base_iess")!=0,row.getInt("affects_d13")!=0,row.getInt("affects_vacation")!=0,row.getInt("affects_reserve")!=0,row.getInt("visible_role")!=0,trimOrEmpty(row.getString("fixed_variable")).isBlank()?"VARIABLE":row.getString("fixed_variable"),row.getInt("editable")!=0,row.getInt("system_concept")!=0,row.getInt("sort_order"),conceptUsed(company,id));
    }

    public boolean conceptUsed(String companyId,long id){
        // First check: any manual adjustment with this concept id.
        String sql="SELECT 1 FROM labor_payroll_adjustments WHERE company_id=? AND concept_id=? LIMIT 1";
        try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement(sql)){ statement.setString(1,trimOrEmpty(companyId)); statement.setLong(2,id); try(ResultSet row=statement.executeQuery()){ if(row.next()) return true; } }
        catch(Exception exception){ throw dbFailure("verificar uso del concepto",exception); }
        // Second check: any schedule, including cancelled ones, since cancelling only sets active
        // to 0.
        sql="SELECT 1 FROM labor_payroll_schedules WHERE company_id=? AND concept_id=? LIMIT 1";
        try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement(sql)){ statement.setString(1,trimOrEmpty(companyId)); statement.setLong(2,id); try(ResultSet row=statement.executeQuery()){ if(row.next()) return true; } }
        catch(Exception exception){ throw dbFailure("verificar uso del concepto en cuotas",exception); }
        // Frozen run details store the code rather than the id, so history is matched through the
        // concept's current code.
        sql="SELECT 1 FROM labor_payroll_item_details d JOIN labor_payroll_runs r ON r.id=d.run_id WHERE r.company_id=? AND d.concept_code=(SELECT concept_code FROM labor_payroll_concepts WHERE id=?) LIMIT 1";
        try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement(sql)){ statement.setString(1,trimOrEmpty(companyId)); statement.setLong(2,id); try(ResultSet row=statement.executeQuery()){ return row.next(); } }
        catch(Exception exception){ throw dbFailure("verificar uso histórico del concepto",exception); }
    }

    public void deletePayrollConcept(String companyId,long id){
        PayrollConcept concept=payrollConcept(companyId,id).orElseThrow(()->new IllegalArgumentException("Concepto no encontrado."));
        // System concepts can never be deleted.
        if(concept.systemConcept()) throw new IllegalStateException("Los conceptos de SISTEMA están protegidos y no pueden eliminarse.");
        // Used or scheduled concepts can only be deactivated, so past runs and schedules keep a
        // valid reference.
        if(conceptUsed(companyId,id)) throw new IllegalStateException("El concepto "+concept.code()+" ya tiene uso o programación. No puede eliminarse; puede desactivarlo.");
        // Zero deleted rows means another call removed it first.
        try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement("DELETE FROM labor_payroll_concepts WHERE company_id=? AND id=?")){ statement.setString(1,trimOrEmpty(companyId)); statement.setLong(2,id); if(statement.executeUpdate()==0) throw new IllegalStateException("El concepto ya no existe."); writeAudit(companyId,null,"ELIMINAR_CONCEPTO_SIN_USO","CONCEPTO",Long.toString(id),concept.code()+" · "+concept.name()); }
        catch(IllegalStateException exception){ throw exception; }catch(Exception exception){ throw dbFailure("eliminar concepto sin uso",exception); }
    }

    public long savePayrollConcept(String companyId,String code,String name,String type){
        // Convenience form: id 0 means the concept is looked up by code, and defaults are no
        // bases, visible, VARIABLE, editable, sort order 100.
        return savePayrollConcept(companyId,0L,code,name,type,false,false,false,false,true,"VARIABLE",true,100);
    }

    public long savePayrollConcept(String companyId,long id,String code,String name,String type,boolean baseIess,boolean affectsD13,boolean affectsVacation,boolean affectsReserve,boolean visibleRole,String fixedVariable,boolean editable,int sortOrder){
        // Code, type and fixed/variable are trimmed and upper-cased, so "ing" style inputs must
        // still spell INGRESO or DESCUENTO.
        String cleanCode=trimOrEmpty(code).toUpperCase(Locale.ROOT); String cleanType=trimOrEmpty(type).toUpperCase(Locale.ROOT); String fixed=trimOrEmpty(fixedVariable).toUpperCase(Locale.ROOT);
        if(!Set.of("INGRESO","DESCUENTO").contains(cleanType)) throw new IllegalArgumentException("Tipo de concepto inválido.");
        if(cleanCode.isBlank() || trimOrEmpty(name).isBlank()) throw new IllegalArgumentException("Código y nombre del concepto son obligatorios.");
        // Any value other than FIJO or VARIABLE silently becomes VARIABLE.
        if(!Set.of("FIJO","VARIABLE").contains(fixed)) fixed="VARIABLE";
        // With an id the lookup is by id; otherwise by code, case-insensitively, across active and
        // inactive concepts, so saving an existing code updates it instead of colliding with the
        // UNIQUE key.
        PayrollConcept existing=id>0?payrollConcept(companyId,id).orElse(null):payrollConcepts(companyId,false).stream().filter(item->item.code().equalsIgnoreCase(cleanCode)).findFirst().orElse(null);
        if(existing!=null){
            if(existing.systemConcept()) throw new IllegalStateException("El concepto "+existing.code()+" es de SISTEMA y está protegido.");
            // Name, role visibility and sort order are not counted here, so they stay editable
            // even after use.
            boolean rulesChanged=!existing.type().equalsIgnoreCase(cleanType) || existing.baseIess()!=baseIess || existing.affectsD13()!=affectsD13 || existing.affectsVacation()!=affectsVacation || existing.affectsReserve()!=affectsReserve || !existing.fixedVariable().equalsIgnoreCase(fixed) || existing.editable()!=editable;
            // Once used, a concept's calculation rules are frozen; a new code is needed for new
            // treatment.
            if(existing.used() && rulesChanged) throw new IllegalStateException("El concepto "+existing.code()+" ya tiene uso. Su comportamiento de cálculo no puede modificarse. Cree un código nuevo para el nuevo tratamiento.");
            // Matters only for lookups by id, since a lookup by code always matches the code.
            if(!existing.code().equalsIgnoreCase(cleanCode)) throw new IllegalStateException("El código de un concepto existente no se puede cambiar. Cree un concepto nuevo.");
            // Updating also sets active to 1, so saving reactivates a deactivated concept. Sort
            // order is clamped to at least 1.
            String sql="UPDATE labor_payroll_concepts SET concept_name=?,concept_type=?,active=1,base_iess=?,affects_d13=?,affects_vacation=?,affects_reserve=?,visible_role=?,fixed_variable=?,editable=?,sort_order=?,updated_at=? WHERE company_id=? AND id=?";
            try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement(sql)){ int i=0; statement.setString(++i,trimOrEmpty(name)); statement.setString(++i,cleanType); statement.setInt(++i,baseIess?1:0); statement.setInt(++i,affectsD13?1:0); statement.setInt(++i,affectsVacation?1:0); statement.setInt(++i,affectsReserve?1:0); statement.setInt(++i,visibleRole?1:0); statement.setString(++i,fixed); statement.setInt(++i,editable?1:0); statement.setInt(++i,Math.max(1,sortOrder)); statement.setString(++i,LocalDateTime.now().toString()); statement.setString(++i,trimOrEmpty(companyId)); statement.setLong(++i,existing.id()); statement.executeUpdate(); writeAudit(companyId,null,"ACTUALIZAR_CONCEPTO","CONCEPTO",Long.toString(existing.id()),existing.code()+" · "+existing.name()+" -> "+trimOrEmpty(name)); return existing.id(); }
            catch(Exception exception){ throw dbFailure("actualizar concepto de nómina", exception); }
        }
        String now=LocalDateTime.now().toString();
        // New concepts are never system concepts; sort order is clamped to at least 1.
        String sql="INSERT INTO labor_payroll_concepts(company_id,concept_code,concept_name,concept_type,active,created_at,updated_at,base_iess,affects_d13,affects_vacation,affects_reserve,visible_role,fixed_variable,editable,system_concept,sort_order) VALUES(?,?,?,?,1,?,?,?,?,?,?,?,?,?,0,?)";
        try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement(sql,Statement.RETURN_GENERATED_KEYS)){ int i=0; statement.setString(++i,trimOrEmpty(companyId)); statement.setString(++i,cleanCode); statement.setString(++i,trimOrEmpty(name)); statement.setString(++i,cleanType); statement.setString(++i,now); statement.setString(++i,now); statement.setInt(++i,baseIess?1:0); statement.setInt(++i,affectsD13?1:0); statement.setInt(++i,affectsVacation?1:0); statement.setInt(++i,affectsReserve?1:0); statement.setInt(++i,visibleRole?1:0); statement.setString(++i,fixed); statement.setInt(++i,editable?1:0); statement.setInt(++i,Math.max(1,sortOrder)); statement.executeUpdate(); try(ResultSet row=statement.getGeneratedKeys()){ long generated=row.next()?row.getLong(1):0; writeAudit(companyId,null,"CREAR_CONCEPTO","CONCEPTO",Long.toString(generated),cleanCode+" · "+trimOrEmpty(name)); return generated; } }
        catch(Exception exception){ throw dbFailure("guardar concepto de nómina", exception); }
    }

    /**
     * System concepts may be activated but never deactivated; custom concepts toggle freely, and
     * each change is audited.
     */
    public void setPayrollConceptActive(String companyId,long id,boolean active){ PayrollConcept concept=payrollConcept(companyId,id).orElseThrow(()->new IllegalArgumentException("Concepto no encontrado.")); if(concept.systemConcept() && !active) throw new IllegalStateException("Los conceptos de SISTEMA están protegidos y no pueden desactivarse."); try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement("UPDATE labor_payroll_concepts SET active=?,updated_at=? WHERE company_id=? AND id=?")){ statement.setInt(1,active?1:0); statement.setString(2,LocalDateTime.now().toString()); statement.setString(3,trimOrEmpty(companyId)); statement.setLong(4,id); statement.executeUpdate(); writeAudit(companyId,null,active?"ACTIVAR_CONCEPTO":"DESACTIVAR_CONCEPTO","CONCEPTO",Long.toString(id),concept.code()); } catch(Exception exception){ throw dbFailure("actualizar concepto de nómina", exception); } }

    public void savePayrollAdjustment(String companyId,YearMonth period,String nationalId,long conceptId,double amount,String note){
        if(period==null) throw new IllegalArgumentException("Período requerido.");
        // Closed periods cannot change.
        if(isPayrollClosed(companyId,period)) throw new IllegalStateException("El período "+period+" está CERRADO. Reábralo antes de cambiar conceptos del período.");
        PayrollConcept concept=payrollConcept(companyId,conceptId).orElseThrow(()->new IllegalArgumentException("Concepto no encontrado."));
        // Only custom concepts accept manual amounts.
        if(concept.systemConcept()) throw new IllegalStateException("Los conceptos de SISTEMA se calculan automáticamente y no se cargan manualmente.");
        String now=LocalDateTime.now().toString();
        // The amount is rounded before storing. On conflict, created_at and created_by keep their
        // first values while the amount, note and updated fields are replaced.
        String sql="INSERT INTO labor_payroll_adjustments(company_id,period,national_id,concept_id,amount,note,created_at,updated_at,created_by,updated_by) VALUES(?,?,?,?,?,?,?,?,?,?) ON CONFLICT(company_id,period,national_id,concept_id) DO UPDATE SET amount=excluded.amount,note=excluded.note,updated_at=excluded.updated_at,updated_by=excluded.updated_by";
        try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement(sql)){ statement.setString(1,trimOrEmpty(companyId)); statement.setString(2,period.toString()); statement.setString(3,trimOrEmpty(nationalId)); statement.setLong(4,conceptId); statement.setDouble(5,LaborMoney.round(amount)); statement.setString(6,trimOrEmpty(note)); statement.setString(7,now); statement.setString(8,now); statement.setString(9,currentUser()); statement.setString(10,currentUser()); statement.executeUpdate(); writeAudit(companyId,period,"GUARDAR_CONCEPTO_TRABAJADOR","AJUSTE",trimOrEmpty(nationalId),concept.code()+"="+LaborMoney.round(amount)+" · "+trimOrEmpty(note)); }
        catch(IllegalStateException exception){ throw exception; }catch(Exception exception){ throw dbFailure("guardar novedad/concepto del rol",exception); }
    }

    public void deletePayrollAdjustment(String companyId,YearMonth period,long id){
        // With a null period the closed check is skipped. Ids of generated installments are
        // negative and match no stored row.
        if(period!=null && isPayrollClosed(companyId,period)) throw new IllegalStateException("El período "+period+" está CERRADO. Reábralo antes de eliminar conceptos.");
        try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement("DELETE FROM labor_payroll_adjustments WHERE company_id=? AND id=?")){ statement.setString(1,trimOrEmpty(companyId)); statement.setLong(2,id); statement.executeUpdate(); writeAudit(companyId,period,"ELIMINAR_CONCEPTO_TRABAJADOR","AJUSTE",Long.toString(id),""); }
        catch(IllegalStateException exception){ throw exception; }catch(Exception exception){ throw dbFailure("eliminar concepto del rol",exception); }
    }

    public List<PayrollAdjustment> payrollAdjustments(String companyId,YearMonth period){
        if(period==null) return List.of();
        List<PayrollAdjustment> values=new ArrayList<>();
        String sql="SELECT a.*,c.concept_code,c.concept_name,c.concept_type FROM labor_payroll_adjustments a JOIN labor_payroll_concepts c ON c.id=a.concept_id WHERE a.company_id=? AND a.period=? ORDER BY a.national_id,c.concept_type,c.sort_order,c.concept_code";
        // Manual rows get source MANUAL and zero schedule fields; the user is updated_by, falling
        // back to created_by when blank.
        try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement(sql)){ statement.setString(1,trimOrEmpty(companyId)); statement.setString(2,period.toString()); try(ResultSet row=statement.executeQuery()){ while(row.next()) values.add(new PayrollAdjustment(row.getLong("id"),row.getString("company_id"),YearMonth.parse(row.getString("period")),row.getString("national_id"),row.getLong("concept_id"),row.getString("concept_code"),row.getString("concept_name"),row.getString("concept_type"),row.getDouble("amount"),row.getString("note"),0,0,0,"MANUAL",row.getString("created_at"),row.getString("updated_at"),trimOrEmpty(row.getString("updated_by")).isBlank()?trimOrEmpty(row.getString("created_by")):row.getString("updated_by"))); } }
        catch(Exception exception){ throw dbFailure("cargar conceptos del período",exception); }
        // Installments due this month are merged in after the manual rows.
        values.addAll(scheduledAdjustments(companyId,period));
        // Final order is employee, then type text (DESCUENTO before INGRESO), then concept code.
        values.sort(Comparator.comparing(PayrollAdjustment::nationalId).thenComparing(PayrollAdjustment::type).thenComparing(PayrollAdjustment::conceptCode));
        return values;
    }

    public long savePayrollSchedule(String companyId,String nationalId,long conceptId,double amount,YearMonth startPeriod,int installments,String note){
        if(startPeriod==null) throw new IllegalArgumentException("Período inicial requerido.");
        // Installments must be from 1 to 240, which keeps installment numbers below 1000 for the
        // synthetic ids built in scheduledAdjustments.
        if(installments<1 || installments>240) throw new IllegalArgumentException("Las cuotas deben estar entre 1 y 240.");
        PayrollConcept concept=payrollConcept(companyId,conceptId).orElseThrow(()->new IllegalArgumentException("Concepto no encontrado."));
        // Only custom concepts can be scheduled.
        if(concept.systemConcept()) throw new IllegalStateException("Seleccione un concepto personalizado para programar cuotas.");
        String now=LocalDateTime.now().toString();
        String sql="INSERT INTO labor_payroll_schedules(company_id,national_id,concept_id,amount,start_period,installments,active,note,created_at,created_by,updated_at) VALUES(?,?,?,?,?,?,1,?,?,?,?)";
        // The amount is rounded per installment and stays the same every month; no closed-period
        // check applies here.
        try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement(sql,Statement.RETURN_GENERATED_KEYS)){ int i=0; statement.setString(++i,trimOrEmpty(companyId)); statement.setString(++i,trimOrEmpty(nationalId)); statement.setLong(++i,conceptId); statement.setDouble(++i,LaborMoney.round(amount)); statement.setString(++i,startPeriod.toString()); statement.setInt(++i,installments); statement.setString(++i,trimOrEmpty(note)); statement.setString(++i,now); statement.setString(++i,currentUser()); statement.setString(++i,now); statement.executeUpdate(); try(ResultSet row=statement.getGeneratedKeys()){ long id=row.next()?row.getLong(1):0; writeAudit(companyId,startPeriod,"PROGRAMAR_CUOTAS","CUOTAS",Long.toString(id),concept.code()+" · "+installments+" x "+LaborMoney.round(amount)); return id; } }
        catch(Exception exception){ throw dbFailure("programar cuotas",exception); }
    }

    /**
     * Cancelling only deactivates, so the schedule still counts in conceptUsed and its past
     * installments remain traceable.
     */
    public void cancelPayrollSchedule(String companyId,long id){ try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement("UPDATE labor_payroll_schedules SET active=0,updated_at=? WHERE company_id=? AND id=?")){ statement.setString(1,LocalDateTime.now().toString()); statement.setString(2,trimOrEmpty(companyId)); statement.setLong(3,id); statement.executeUpdate(); writeAudit(companyId,null,"CANCELAR_CUOTAS","CUOTAS",Long.toString(id),""); } catch(Exception exception){ throw dbFailure("cancelar cuotas",exception); } }

    /**
     * Joins concepts for code, name and type; inactive schedules are included unless activeOnly is
     * set.
     */
    public List<PayrollSchedule> payrollSchedules(String companyId,boolean activeOnly){ List<PayrollSchedule> values=new ArrayList<>(); String sql="SELECT s.*,c.concept_code,c.concept_name,c.concept_type FROM labor_payroll_schedules s JOIN labor_payroll_concepts c ON c.id=s.concept_id WHERE s.company_id=?"+(activeOnly?" AND s.active=1":"")+" ORDER BY s.national_id,s.start_period,s.id"; try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement(sql)){ statement.setString(1,trimOrEmpty(companyId)); try(ResultSet row=statement.executeQuery()){ while(row.next()) values.add(new PayrollSchedule(row.getLong("id"),row.getString("company_id"),row.getString("national_id"),row.getLong("concept_id"),row.getString("concept_code"),row.getString("concept_name"),row.getString("concept_type"),row.getDouble("amount"),YearMonth.parse(row.getString("start_period")),row.getInt("installments"),row.getInt("active")!=0,row.getString("note"))); } } catch(Exception exception){ throw dbFailure("cargar cuotas programadas",exception); } return values; }

    /**
     * Expands active schedules for one month. Example: schedule 7 starting 2024-11 with 3
     * installments gives, for 2025-01, diff 2, installment 3 and id −7003; for 2025-02 diff is 3
     * and nothing is produced. Negative ids never collide with stored adjustment ids.
     */
    private List<PayrollAdjustment> scheduledAdjustments(String companyId,YearMonth period){ List<PayrollAdjustment> values=new ArrayList<>(); for(PayrollSchedule schedule:payrollSchedules(companyId,true)){ long diff=ChronoUnit.MONTHS.between(schedule.startPeriod(),period); if(diff>=0 && diff<schedule.installments()){ int installment=(int)diff+1; values.add(new PayrollAdjustment(-schedule.id()*1000L-installment,schedule.companyId(),period,schedule.nationalId(),schedule.conceptId(),schedule.conceptCode(),schedule.conceptName(),schedule.type(),schedule.amount(),schedule.note(),schedule.id(),installment,schedule.installments(),"CUOTA",schedule.startPeriod().toString(),period.toString(),currentUser())); } } return values; }

    public void savePayrollObservation(String companyId,YearMonth period,String nationalId,String observation){
        if(period==null) throw new IllegalArgumentException("Período requerido.");
        // Closed periods cannot change observations.
        if(isPayrollClosed(companyId,period)) throw new IllegalStateException("El período está CERRADO. Reábralo para modificar observaciones.");
        // One observation per employee and month, replaced on each save and audited with its text.
        String sql="INSERT INTO labor_payroll_observations(company_id,period,national_id,observation,updated_at,updated_by) VALUES(?,?,?,?,?,?) ON CONFLICT(company_id,period,national_id) DO UPDATE SET observation=excluded.observation,updated_at=excluded.updated_at,updated_by=excluded.updated_by";
        try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement(sql)){ statement.setString(1,trimOrEmpty(companyId)); statement.setString(2,period.toString()); statement.setString(3,trimOrEmpty(nationalId)); statement.setString(4,trimOrEmpty(observation)); statement.setString(5,LocalDateTime.now().toString()); statement.setString(6,currentUser()); statement.executeUpdate(); writeAudit(companyId,period,"OBSERVACION_ROL","TRABAJADOR",trimOrEmpty(nationalId),trimOrEmpty(observation)); }
        catch(Exception exception){ throw dbFailure("guardar observación del rol",exception); }
    }

    /**
     * Returns '' for a null period or a missing row, never null.
     */
    public String payrollObservation(String companyId,YearMonth period,String nationalId){ if(period==null) return ""; try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement("SELECT observation FROM labor_payroll_observations WHERE company_id=? AND period=? AND national_id=?")){ statement.setString(1,trimOrEmpty(companyId)); statement.setString(2,period.toString()); statement.setString(3,trimOrEmpty(nationalId)); try(ResultSet row=statement.executeQuery()){ return row.next()?trimOrEmpty(row.getString(1)):""; } } catch(Exception exception){ throw dbFailure("consultar observación del rol",exception); } }

    public void saveAbsence(String companyId,String nationalId,LocalDate from,LocalDate to,String type,double days,String note){
        // Both dates are required, and to may equal from.
        if(from==null || to==null || to.isBefore(from)) throw new IllegalArgumentException("Rango de ausencia inválido.");
        // Absences must stay within one month, so absences() can find each one by date_from alone.
        if(!YearMonth.from(from).equals(YearMonth.from(to))) throw new IllegalArgumentException("Registre cada ausencia dentro de un mismo mes para mantener el cálculo mensual claro.");
        // Closed periods cannot take new absences.
        YearMonth period=YearMonth.from(from); if(isPayrollClosed(companyId,period)) throw new IllegalStateException("El período "+period+" está CERRADO.");
        String cleanType=trimOrEmpty(type).toUpperCase(Locale.ROOT); if(!Set.of("REMUNERADA","NO_REMUNERADA").contains(cleanType)) throw new IllegalArgumentException("Tipo de ausencia inválido.");
        // Zero or negative days are replaced by the 30-day count of the range. Example: from the
        // 10th to the 12th gives 3, and the 31st to the 31st gives 1.
        double resolved=days>0?days:monthDays360(from,to);
        String sql="INSERT INTO labor_absences(company_id,national_id,date_from,date_to,absence_type,days,note,created_at,created_by) VALUES(?,?,?,?,?,?,?,?,?)";
        try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement(sql)){ int i=0; statement.setString(++i,trimOrEmpty(companyId)); statement.setString(++i,trimOrEmpty(nationalId)); statement.setString(++i,from.toString()); statement.setString(++i,to.toString()); statement.setString(++i,cleanType); statement.setDouble(++i,LaborMoney.round(resolved)); statement.setString(++i,trimOrEmpty(note)); statement.setString(++i,LocalDateTime.now().toString()); statement.setString(++i,currentUser()); statement.executeUpdate(); writeAudit(companyId,period,"REGISTRAR_AUSENCIA","TRABAJADOR",trimOrEmpty(nationalId),cleanType+" · "+LaborMoney.round(resolved)+" días"); }
        catch(Exception exception){ throw dbFailure("guardar ausencia",exception); }
    }

    /**
     * Selected by start date within the month, which covers each absence completely since
     * saveAbsence keeps both ends in one month.
     */
    public List<AbsenceEvent> absences(String companyId,YearMonth period){ if(period==null) return List.of(); List<AbsenceEvent> values=new ArrayList<>(); String sql="SELECT * FROM labor_absences WHERE company_id=? AND date_from>=? AND date_from<=? ORDER BY national_id,date_from,id"; try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement(sql)){ statement.setString(1,trimOrEmpty(companyId)); statement.setString(2,period.atDay(1).toString()); statement.setString(3,period.atEndOfMonth().toString()); try(ResultSet row=statement.executeQuery()){ while(row.next()) values.add(new AbsenceEvent(row.getLong("id"),row.getString("company_id"),row.getString("national_id"),LocalDate.parse(row.getString("date_from")),LocalDate.parse(row.getString("date_to")),row.getString("absence_type"),row.getDouble("days"),row.getString("note"),row.getString("created_at"),row.getString("created_by"))); } } catch(Exception exception){ throw dbFailure("cargar ausencias",exception); } return values; }
    /**
     * Sums the days of one employee for one type, matching the type case-insensitively.
     */
    public double absenceDays(String companyId,String nationalId,YearMonth period,String type){ return absences(companyId,period).stream().filter(item->item.nationalId().equals(trimOrEmpty(nationalId)) && item.type().equalsIgnoreCase(trimOrEmpty(type))).mapToDouble(AbsenceEvent::days).sum(); }
    /**
     * A null period skips the closed check.
     */
    public void deleteAbsence(String companyId,YearMonth period,long id){ if(period!=null && isPayrollClosed(companyId,period)) throw new IllegalStateException("El período "+period+" está CERRADO."); try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement("DELETE FROM labor_absences WHERE company_id=? AND id=?")){ statement.setString(1,trimOrEmpty(companyId)); statement.setLong(2,id); statement.executeUpdate(); writeAudit(companyId,period,"ELIMINAR_AUSENCIA","AUSENCIA",Long.toString(id),""); } catch(Exception exception){ throw dbFailure("eliminar ausencia",exception); } }
    /**
     * Same 30-day formula as days360; within one month it reduces to min(30, to day) − min(30,
     * from day) + 1.
     */
    private static int monthDays360(LocalDate from,LocalDate to){ return Math.max(0,(to.getYear()-from.getYear())*360+(to.getMonthValue()-from.getMonthValue())*30+(Math.min(30,to.getDayOfMonth())-Math.min(30,from.getDayOfMonth())+1)); }

    /**
     * Counts IESS documents whose effective date falls in the month, using the company id as
     * employer_ruc. Any failure, including the query itself, yields an empty summary instead of an
     * exception.
     */
    public NoveltySummary noveltySummary(String companyId,YearMonth period){ if(period==null) return new NoveltySummary(0,List.of()); List<String> types=new ArrayList<>(); int count=0; String sql="SELECT document_type,COUNT(*) c FROM iess_documents WHERE employer_ruc=? AND effective_date>=? AND effective_date<=? GROUP BY document_type ORDER BY document_type"; try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement(sql)){ statement.setString(1,trimOrEmpty(companyId)); statement.setString(2,period.atDay(1).toString()); statement.setString(3,period.atEndOfMonth().toString()); try(ResultSet row=statement.executeQuery()){ while(row.next()){ int c=row.getInt("c"); count+=c; types.add(trimOrEmpty(row.getString("document_type"))+" ("+c+")"); } } } catch(Exception exception){ return new NoveltySummary(0,List.of()); } return new NoveltySummary(count,types); }

    public MinistryProfile ministryProfile(String companyId,String nationalId){
        String sql="SELECT * FROM labor_ministry_profiles WHERE company_id=? AND national_id=?";
        // A stored profile is returned when it exists.
        try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement(sql)){ statement.setString(1,trimOrEmpty(companyId)); statement.setString(2,trimOrEmpty(nationalId)); try(ResultSet row=statement.executeQuery()){ if(row.next()) return ministryFromRow(row); } } catch(Exception exception){ throw dbFailure("cargar datos Ministerio",exception); }
        Employee employee=employees(companyId).stream().filter(item->trimOrEmpty(item.nationalId()).equals(trimOrEmpty(nationalId))).findFirst().orElse(null);
        // Otherwise a default profile is built and not saved: ministryId is the national id, names
        // hold the full name or '', paymentType is "P", and amounts are zero.
        String name=employee==null?"":trimOrEmpty(employee.fullName()); return new MinistryProfile(trimOrEmpty(companyId),trimOrEmpty(nationalId),trimOrEmpty(nationalId),"",name,"","","P",false,0,false,"",0,0,0,0,0,0,0);
    }
    /**
     * Keyed by national id in ascending order; only stored profiles are included, never defaults.
     */
    public Map<String,MinistryProfile> ministryProfiles(String companyId){ Map<String,MinistryProfile> values=new LinkedHashMap<>(); try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement("SELECT * FROM labor_ministry_profiles WHERE company_id=? ORDER BY national_id")){ statement.setString(1,trimOrEmpty(companyId)); try(ResultSet row=statement.executeQuery()){ while(row.next()){ MinistryProfile profile=ministryFromRow(row); values.put(profile.nationalId(),profile); } } } catch(Exception exception){ throw dbFailure("cargar perfiles Ministerio",exception); } return values; }
    public void saveMinistryProfile(MinistryProfile profile){
        // Company and employee are required.
        if(profile==null || trimOrEmpty(profile.companyId()).isBlank() || trimOrEmpty(profile.nationalId()).isBlank()) throw new IllegalArgumentException("Empresa y trabajador son obligatorios.");
        String sql="INSERT INTO labor_ministry_profiles(company_id,national_id,ministry_id,surnames,names,gender,occupation_code,payment_type,partial_permanent,partial_hours,disability,complementary_ruc,\n"
                + "salary_received,reserve_paid,commissions,additional_benefits,profit_advance,judicial_retention,tax_retention,updated_at)\n"
                + "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)\n"
                + "ON CONFLICT(company_id,national_id) DO UPDATE SET ministry_id=excluded.ministry_id,surnames=excluded.surnames,names=excluded.names,gender=excluded.gender,\n"
                + "occupation_code=excluded.occupation_code,payment_type=excluded.payment_type,partial_permanent=excluded.partial_permanent,partial_hours=excluded.partial_hours,\n"
                + "disability=excluded.disability,complementary_ruc=excluded.complementary_ruc,salary_received=excluded.salary_received,reserve_paid=excluded.reserve_paid,\n"
                + "commissions=excluded.commissions,additional_benefits=excluded.additional_benefits,profit_advance=excluded.profit_advance,judicial_retention=excluded.judicial_retention,\n"
                + "tax_retention=excluded.tax_retention,updated_at=excluded.updated_at\n";
        // Gender and payment type are upper-cased; all other text is trimmed and stored as given.
        try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement(sql)){ int i=0; statement.setString(++i,trimOrEmpty(profile.companyId())); statement.setString(++i,trimOrEmpty(profile.nationalId())); statement.setString(++i,trimOrEmpty(profile.ministryId())); statement.setString(++i,trimOrEmpty(profile.surnames())); statement.setString(++i,trimOrEmpty(profile.names())); statement.setString(++i,trimOrEmpty(profile.gender()).toUpperCase(Locale.ROOT)); statement.setString(++i,trimOrEmpty(profile.occupationCode())); statement.setString(++i,trimOrEmpty(profile.paymentType()).toUpperCase(Locale.ROOT)); statement.setInt(++i,profile.partialPermanent()?1:0); statement.setDouble(++i,profile.partialHours()); statement.setInt(++i,profile.disability()?1:0); statement.setString(++i,trimOrEmpty(profile.complementaryRuc())); statement.setDouble(++i,profile.salaryReceived()); statement.setDouble(++i,profile.reservePaid()); statement.setDouble(++i,profile.commissions()); statement.setDouble(++i,profile.additionalBenefits()); statement.setDouble(++i,profile.profitAdvance()); statement.setDouble(++i,profile.judicialRetention()); statement.setDouble(++i,profile.taxRetention()); statement.setString(++i,LocalDateTime.now().toString()); statement.executeUpdate(); } catch(Exception exception){ throw dbFailure("guardar datos Ministerio",exception); }
    }

    /**
     * Booleans are stored as 0/1 and read back by comparing with 0.
     */
    private MinistryProfile ministryFromRow(ResultSet row) throws SQLException { return new MinistryProfile(row.getString("company_id"),row.getString("national_id"),row.getString("ministry_id"),row.getString("surnames"),row.getString("names"),row.getString("gender"),row.getString("occupation_code"),row.getString("payment_type"),row.getInt("partial_permanent")!=0,row.getDouble("partial_hours"),row.getInt("disability")!=0,row.getString("complementary_ruc"),row.getDouble("salary_received"),row.getDouble("reserve_paid"),row.getDouble("commissions"),row.getDouble("additional_benefits"),row.getDouble("profit_advance"),row.getDouble("judicial_retention"),row.getDouble("tax_retention")); }

    /**
     * Uses the OS account name, or LOCAL when it is blank, for every created_by, updated_by and
     * audit entry.
     */
    private static String currentUser(){ String user=System.getProperty("user.name"); return trimOrEmpty(user).isBlank()?"LOCAL":trimOrEmpty(user); }
    /**
     * Errors are swallowed, so an audit failure never blocks or undoes the action being logged. A
     * null period is stored as NULL.
     */
    private void writeAudit(String companyId,YearMonth period,String action,String entity,String entityId,String detail){ String sql="INSERT INTO labor_payroll_audit(company_id,period,action,entity,entity_id,detail,event_at,event_by) VALUES(?,?,?,?,?,?,?,?)"; try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement(sql)){ statement.setString(1,trimOrEmpty(companyId)); statement.setString(2,period==null?null:period.toString()); statement.setString(3,trimOrEmpty(action)); statement.setString(4,trimOrEmpty(entity)); statement.setString(5,trimOrEmpty(entityId)); statement.setString(6,trimOrEmpty(detail)); statement.setString(7,LocalDateTime.now().toString()); statement.setString(8,currentUser()); statement.executeUpdate(); } catch(Exception ignored){} }

    /**
     * Returns '' when no responsible person is configured, which closePayrollRun treats as
     * missing.
     */
    public String payrollResponsible(String companyId){ return setting(companyId,"payroll.responsible_name",""); }
    /**
     * The value is trimmed on save, so a name of only spaces is stored as '' and still blocks
     * closing.
     */
    public void setPayrollResponsible(String companyId,String responsible){ setSetting(companyId,"payroll.responsible_name",responsible); writeAudit(companyId,null,"RESPONSABLE_ROL","CONFIG","",trimOrEmpty(responsible)); }

    public void setSetting(String companyId,String key,String value){
        String sql="INSERT INTO labor_settings(company_id,setting_key,setting_value,updated_at) VALUES(?,?,?,?) ON CONFLICT(company_id,setting_key) DO UPDATE SET setting_value=excluded.setting_value,updated_at=excluded.updated_at";
        // Trimmed values are upserted per company and key.
        try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement(sql)){ statement.setString(1,trimOrEmpty(companyId)); statement.setString(2,trimOrEmpty(key)); statement.setString(3,trimOrEmpty(value)); statement.setString(4,LocalDateTime.now().toString()); statement.executeUpdate(); }
        catch(Exception exception){ throw dbFailure("guardar configuración laboral",exception); }
    }
    public String setting(String companyId,String key,String fallback){
        // A missing row or any read error returns the fallback; a stored '' is returned as ''
        // rather than the fallback.
        try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement("SELECT setting_value FROM labor_settings WHERE company_id=? AND setting_key=?")){ statement.setString(1,trimOrEmpty(companyId)); statement.setString(2,trimOrEmpty(key)); try(ResultSet row=statement.executeQuery()){ return row.next()?row.getString(1):fallback; } }
        catch(Exception exception){ return fallback; }
    }

    public List<ManualBenefit> manualBenefits(String companyId,String type,int year){
        List<ManualBenefit> values=new ArrayList<>();
        // The type is upper-cased for the lookup; rows are ordered by name, then id.
        String sql="SELECT benefit_type,payment_year,national_id,full_name,mode,region,base,entitlement,paid,note FROM labor_manual_benefits WHERE company_id=? AND benefit_type=? AND payment_year=? ORDER BY full_name,national_id";
        try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement(sql)){ statement.setString(1,trimOrEmpty(companyId)); statement.setString(2,trimOrEmpty(type).toUpperCase(Locale.ROOT)); statement.setInt(3,year); try(ResultSet row=statement.executeQuery()){ while(row.next()) values.add(new ManualBenefit(row.getString(1),row.getInt(2),row.getString(3),row.getString(4),row.getString(5),row.getString(6),row.getDouble(7),row.getDouble(8),row.getDouble(9),row.getString(10))); } }
        catch(Exception exception){ throw dbFailure("cargar décimos manuales",exception); }
        return values;
    }

    public void saveManualBenefit(String companyId,ManualBenefit benefit){
        // Company, id and name are required.
        if(benefit==null || trimOrEmpty(companyId).isBlank() || trimOrEmpty(benefit.nationalId()).isBlank() || trimOrEmpty(benefit.fullName()).isBlank()) throw new IllegalArgumentException("Identificación y nombre son obligatorios.");
        // The type is upper-cased, and on conflict every other field is replaced.
        String sql="INSERT INTO labor_manual_benefits(company_id,benefit_type,payment_year,national_id,full_name,mode,region,base,entitlement,paid,note,updated_at) VALUES(?,?,?,?,?,?,?,?,?,?,?,?) ON CONFLICT(company_id,benefit_type,payment_year,national_id) DO UPDATE SET full_name=excluded.full_name,mode=excluded.mode,region=excluded.region,base=excluded.base,entitlement=excluded.entitlement,paid=excluded.paid,note=excluded.note,updated_at=excluded.updated_at";
        try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement(sql)){ int i=0; statement.setString(++i,trimOrEmpty(companyId)); statement.setString(++i,trimOrEmpty(benefit.benefitType()).toUpperCase(Locale.ROOT)); statement.setInt(++i,benefit.year()); statement.setString(++i,trimOrEmpty(benefit.nationalId())); statement.setString(++i,trimOrEmpty(benefit.fullName())); statement.setString(++i,trimOrEmpty(benefit.mode())); statement.setString(++i,trimOrEmpty(benefit.region())); statement.setDouble(++i,benefit.base()); statement.setDouble(++i,benefit.entitlement()); statement.setDouble(++i,benefit.paid()); statement.setString(++i,trimOrEmpty(benefit.note())); statement.setString(++i,LocalDateTime.now().toString()); statement.executeUpdate(); }
        catch(Exception exception){ throw dbFailure("guardar décimo manual",exception); }
    }

    public void deleteManualBenefit(String companyId,String type,int year,String nationalId){
        // Deleting a missing row is silent.
        try(Connection connection=Database.get().connect(); PreparedStatement statement=connection.prepareStatement("DELETE FROM labor_manual_benefits WHERE company_id=? AND benefit_type=? AND payment_year=? AND national_id=?")){ statement.setString(1,trimOrEmpty(companyId)); statement.setString(2,trimOrEmpty(type).toUpperCase(Locale.ROOT)); statement.setInt(3,year); statement.setString(4,trimOrEmpty(nationalId)); statement.executeUpdate(); }
        catch(Exception exception){ throw dbFailure("eliminar décimo manual",exception); }
    }

    /**
     * Accepts a comma decimal separator, so "12,5" parses as 12.5; unparsable or missing values
     * return the fallback.
     */
    public double settingDouble(String companyId,String key,double fallback){ try { return Double.parseDouble(setting(companyId,key,Double.toString(fallback)).replace(',','.')); } catch(Exception exception){ return fallback; } }

    private Employee employeeFromRow(ResultSet row) throws Exception {
        // Unreadable dates become null, and unknown enum names fall back to the same defaults
        // saveEmployee writes for null values.
        return new Employee(row.getString("company_id"),row.getString("national_id"),row.getString("full_name"),row.getString("relation_type"),parseDate(row.getString("hire_date")),row.getInt("hire_confirmed")!=0,parseDate(row.getString("termination_date")),row.getString("position"),row.getDouble("current_salary"),enumOrDefault(Region.class,row.getString("region"),Region.SIERRA_AMAZONIA),enumOrDefault(PaymentMode.class,row.getString("thirteenth_mode"),PaymentMode.ACCUMULATED),enumOrDefault(PaymentMode.class,row.getString("fourteenth_mode"),PaymentMode.ACCUMULATED),enumOrDefault(ReserveMode.class,row.getString("reserve_mode"),ReserveMode.IESS_ACCUMULATED),row.getString("contract_type"),row.getString("email"),row.getString("status"));
    }
    /**
     * Any lookup failure, including blank or unknown names, returns the fallback instead of
     * throwing.
     */
    private static <E extends Enum<E>> E enumOrDefault(Class<E> type,String value,E fallback){ try { return Enum.valueOf(type,trimOrEmpty(value)); } catch(Exception exception){ return fallback; } }
    /**
     * Returns null for null, blank or unparsable text.
     */
    private static LocalDate parseDate(String value){ try { return value==null||value.isBlank()?null:LocalDate.parse(value); } catch(Exception exception){ return null; } }
    /**
     * Maps null to SQL NULL rather than ''.
     */
    private static String dateText(LocalDate value){ return value==null?null:value.toString(); }
    /**
     * Converts null to '' and trims; every key passes through this before binding.
     */
    private static String trimOrEmpty(String value){ return value==null?"":value.trim(); }
    private void addColumnIfMissing(Connection connection,String table,String column,String definition) throws SQLException { boolean present=false; try(Statement statement=connection.createStatement(); ResultSet row=statement.executeQuery("PRAGMA table_info("+table+")")){ while(row.next()) if(column.equalsIgnoreCase(row.getString("name"))) present=true; } if(!present) try(Statement statement=connection.createStatement()){ statement.execute("ALTER TABLE "+table+" ADD COLUMN "+column+" "+definition); } }
    /**
     * Builds the message "No fue posible …" from the action text and keeps the original exception
     * as the cause.
     */
    private static IllegalStateException dbFailure(String action,Exception exception){ return new IllegalStateException("No fue posible "+action+".",exception); }
}
