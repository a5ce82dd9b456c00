/*
 * Builds a multi-sheet Excel workbook of one company's labor data and saves it to a file. export
 * creates one bold header style and writes a RESUMEN sheet of company and period values. It then
 * pulls row lists from the repository and the calculation service and passes each list to a sheet
 * writer. Every writer puts a header at row 0 and one data row per record from row 1, using the
 * shared cell helpers. Once every sheet exists, columns are autosized and the workbook is written,
 * with parent directories created first.
 */
package com.pritelor.taxengine.modules.labor.service;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public final class LaborExcelReportService {
    /**
     * Supplies the raw IESS rows, the employee records and the per-employee entry salary.
     */
    private final LaborRepository repository;
    /**
     * Supplies the computed rows for the benefit, profit, provision, payroll, reserve and vacation
     * sheets.
     */
    private final LaborCalculationService calculations;

    public LaborExcelReportService(LaborRepository repository, LaborCalculationService calculations) {
        this.repository = repository;
        this.calculations = calculations;
    }

    /**
     * Returns the same path it was given, and a null output is rejected before any workbook is
     * built. companyId keys every query, employmentYear drives the 13th, 14th and profit sheets,
     * and month drives provisions, payroll and reserves. Any exception from the queries or the
     * file write propagates to the caller.
     */
    public Path export(Path output, String companyId, String companyName,
                       int employmentYear, YearMonth month, double profit10Percent) throws Exception {
        if (output == null) {
            throw new IllegalArgumentException("Seleccione la ubicación del reporte.");
        }
        // try-with-resources releases the workbook even when a query or the file write throws
        // partway through.
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            // One style object is shared by every header cell on every sheet instead of one style
            // per cell.
            CellStyle head = workbook.createCellStyle();
            Font headFont = workbook.createFont();
            headFont.setBold(true);
            head.setFont(headFont);

            XSSFSheet summary = workbook.createSheet("RESUMEN");
            // Row 1 is left empty so a blank line separates the title from the label/value pairs,
            // which sit in columns 0 and 1.
            writeRowValues(summary, 0, "DEMO GESTOR · REPORTE LABORAL");
            writeRowValues(summary, 2, "Empresa", companyName);
            writeRowValues(summary, 3, "RUC / ID", companyId);
            // The run date comes from the system clock and default time zone, in ISO text form.
            writeRowValues(summary, 4, "Fecha", LocalDate.now().toString());
            writeRowValues(summary, 5, "Año", Integer.toString(employmentYear));
            writeRowValues(summary, 6, "Mes de control", month.toString());

            // Sheets appear in the file in call order. Each writer creates its own sheet, so two
            // writers given the same name would make POI reject the second createSheet.
            writeIessSheet(workbook, head, repository.allIessRows(companyId));
            writeEmployeeSheet(workbook, head, repository.employees(companyId));
            writeBenefitSheet(workbook, "DECIMO_13", head,
                    calculations.thirteenth(companyId, employmentYear));
            writeBenefitSheet(workbook, "DECIMO_14", head,
                    calculations.fourteenth(companyId, employmentYear));
            writeProfitSheet(workbook, head, calculations.profits(companyId, employmentYear, profit10Percent));
            writeProvisionSheet(workbook, head, calculations.provisions(companyId, month));
            writePayrollSheet(workbook, head, calculations.payroll(companyId, month, 0.0));
            writeReserveSheet(workbook, head, calculations.reserves(companyId, month));
            // Vacations are cut off at the month's last calendar day, so February of a leap year
            // uses the 29th.
            writeVacationSheet(workbook, head, calculations.vacations(companyId, month.atEndOfMonth()));
            // Autosizing must run after all rows are written, because widths are measured from the
            // cells present at the time of the call. On RESUMEN, row 0 holds only the title cell,
            // so only column 0 gets sized there.
            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                autoSizeColumns(workbook.getSheetAt(i));
            }
            // The path is made absolute so that a bare file name still has a parent directory to
            // create; without this step newOutputStream fails when that directory is missing.
            Files.createDirectories(output.toAbsolutePath().getParent());
            // With no open options, newOutputStream creates the file or truncates an existing one,
            // so an earlier report at the same path is replaced.
            try (OutputStream out = Files.newOutputStream(output)) {
                workbook.write(out);
            }
        }
        return output;
    }

    /**
     * The 13 header names must stay in the same order as the cell writes below. The last cell uses
     * c without incrementing it because no column follows.
     */
    private void writeIessSheet(Workbook workbook, CellStyle head, List<LaborRepository.IessRow> rows) {
        Sheet sheet = workbook.createSheet("IESS_CONSOLIDADO");
        writeHeader(sheet, head, "Periodo", "Cedula", "Nombre", "Relacion",
                "Sueldo", "Patronal", "Individual", "Adicional", "Cesantia",
                "% CCC", "Valor CCC", "Total aporte", "Fuente");
        // Row 0 is the header, so data starts at 1 and keeps the list's order.
        int r = 1;
        for (LaborRepository.IessRow row : rows) {
            Row excel = sheet.createRow(r++);
            int c = 0;
            writeTextCell(excel, c++, row.period().toString());
            writeTextCell(excel, c++, row.nationalId());
            writeTextCell(excel, c++, row.fullName());
            writeTextCell(excel, c++, row.relationType());
            writeNumberCell(excel, c++, row.salary());
            writeNumberCell(excel, c++, row.employerContribution());
            writeNumberCell(excel, c++, row.individualContribution());
            writeNumberCell(excel, c++, row.additionalContribution());
            writeNumberCell(excel, c++, row.severance());
            writeNumberCell(excel, c++, row.cccPercent());
            writeNumberCell(excel, c++, row.cccValue());
            writeNumberCell(excel, c++, row.totalContribution());
            writeTextCell(excel, c, row.sourceFile());
        }
    }

    /**
     * Null dates become empty text and booleans become SI or NO, so every column stays text or
     * numeric.
     */
    private void writeEmployeeSheet(Workbook workbook, CellStyle head, List<LaborRepository.Employee> rows) {
        Sheet sheet = workbook.createSheet("EMPLEADOS");
        writeHeader(sheet, head, "Cedula", "Nombre", "Relacion", "Ingreso vigente", "Ingreso confirmado",
                "Salida", "Cargo", "Sueldo ingreso", "Sueldo actual", "Region", "13ro",
                "14to", "Fondos", "Contrato", "Correo", "Estado");
        int r = 1;
        for (LaborRepository.Employee e : rows) {
            Row excel = sheet.createRow(r++);
            int c = 0;
            writeTextCell(excel, c++, e.nationalId());
            writeTextCell(excel, c++, e.fullName());
            writeTextCell(excel, c++, e.relationType());
            writeTextCell(excel, c++, e.hireDate() == null ? "" : e.hireDate().toString());
            writeTextCell(excel, c++, e.hireConfirmed() ? "SI" : "NO");
            writeTextCell(excel, c++, e.terminationDate() == null ? "" : e.terminationDate().toString());
            writeTextCell(excel, c++, e.position());
            // Entry salary is not on the employee record, so this makes one repository lookup per
            // employee row, keyed by company and national id.
            writeNumberCell(excel, c++, repository.entrySalary(e.companyId(), e.nationalId()));
            writeNumberCell(excel, c++, e.currentSalary());
            // Region and the three benefit modes are written as their toString text.
            writeTextCell(excel, c++, e.region().toString());
            writeTextCell(excel, c++, e.thirteenthMode().toString());
            writeTextCell(excel, c++, e.fourteenthMode().toString());
            writeTextCell(excel, c++, e.reserveMode().toString());
            writeTextCell(excel, c++, e.contractType());
            writeTextCell(excel, c++, e.email());
            writeTextCell(excel, c, e.status());
        }
    }

    /**
     * Shared by the 13th and 14th sheets. The name argument becomes the sheet name, so those two
     * calls must pass different names.
     */
    private void writeBenefitSheet(Workbook workbook, String name, CellStyle head,
                                   List<LaborCalculationService.BenefitRow> rows) {
        Sheet sheet = workbook.createSheet(name);
        writeHeader(sheet, head, "Cedula", "Nombre", "Modalidad", "Region", "Base",
                "Derecho", "Pagado estimado", "Saldo", "Observacion");
        int r = 1;
        for (LaborCalculationService.BenefitRow row : rows) {
            Row excel = sheet.createRow(r++);
            int c = 0;
            writeTextCell(excel, c++, row.id());
            writeTextCell(excel, c++, row.name());
            writeTextCell(excel, c++, row.mode());
            writeTextCell(excel, c++, row.region());
            writeNumberCell(excel, c++, row.base());
            writeNumberCell(excel, c++, row.entitlement());
            writeNumberCell(excel, c++, row.estimatedPaid());
            writeNumberCell(excel, c++, row.balance());
            writeTextCell(excel, c, row.note());
        }
    }

    private void writeProfitSheet(Workbook workbook, CellStyle head,
                                  List<LaborCalculationService.ProfitRow> rows) {
        Sheet sheet = workbook.createSheet("UTILIDADES");
        // Eight header names line up with the eight cells written per row.
        writeHeader(sheet, head, "Cedula", "Nombre", "Dias", "Cargas",
                "Factor", "10%", "5%", "Total");
        int r = 1;
        for (LaborCalculationService.ProfitRow row : rows) {
            Row excel = sheet.createRow(r++);
            int c = 0;
            writeTextCell(excel, c++, row.id());
            writeTextCell(excel, c++, row.name());
            writeNumberCell(excel, c++, row.days());
            writeNumberCell(excel, c++, row.dependents());
            writeNumberCell(excel, c++, row.factor());
            writeNumberCell(excel, c++, row.share10());
            writeNumberCell(excel, c++, row.share5());
            writeNumberCell(excel, c, row.total());
        }
    }

    /**
     * One row per employee with each provision component and the total, exactly as the calculation
     * service returned them.
     */
    private void writeProvisionSheet(Workbook workbook, CellStyle head,
                                     List<LaborCalculationService.ProvisionRow> rows) {
        Sheet sheet = workbook.createSheet("PROVISIONES");
        writeHeader(sheet, head, "Cedula", "Nombre", "Sueldo", "13ro", "14to",
                "Vacaciones", "Fondos", "IESS patronal", "Total");
        int r = 1;
        for (LaborCalculationService.ProvisionRow row : rows) {
            Row excel = sheet.createRow(r++);
            int c = 0;
            writeTextCell(excel, c++, row.id());
            writeTextCell(excel, c++, row.name());
            writeNumberCell(excel, c++, row.salary());
            writeNumberCell(excel, c++, row.thirteenth());
            writeNumberCell(excel, c++, row.fourteenth());
            writeNumberCell(excel, c++, row.vacation());
            writeNumberCell(excel, c++, row.reserve());
            writeNumberCell(excel, c++, row.employerIess());
            writeNumberCell(excel, c, row.total());
        }
    }

    /**
     * Twelve columns: the income components and gross, then the deductions and net, all copied
     * from the row without recomputation.
     */
    private void writePayrollSheet(Workbook workbook, CellStyle head,
                                   List<LaborCalculationService.PayrollRow> rows) {
        Sheet sheet = workbook.createSheet("ROL_PAGO");
        writeHeader(sheet, head, "Cedula", "Nombre", "Sueldo", "Horas extra",
                "13ro", "14to", "Fondos", "Otros ingresos", "Ingresos",
                "IESS individual", "Otros descuentos", "Neto");
        int r = 1;
        for (LaborCalculationService.PayrollRow row : rows) {
            Row excel = sheet.createRow(r++);
            int c = 0;
            writeTextCell(excel, c++, row.id());
            writeTextCell(excel, c++, row.name());
            writeNumberCell(excel, c++, row.salary());
            writeNumberCell(excel, c++, row.overtime());
            writeNumberCell(excel, c++, row.thirteenth());
            writeNumberCell(excel, c++, row.fourteenth());
            writeNumberCell(excel, c++, row.reserve());
            writeNumberCell(excel, c++, row.otherIncome());
            writeNumberCell(excel, c++, row.gross());
            writeNumberCell(excel, c++, row.individualIess());
            writeNumberCell(excel, c++, row.otherDeductions());
            writeNumberCell(excel, c, row.net());
        }
    }

    private void writeReserveSheet(Workbook workbook, CellStyle head,
                                   List<LaborCalculationService.ReserveRow> rows) {
        Sheet sheet = workbook.createSheet("FONDOS_RESERVA");
        writeHeader(sheet, head, "Cedula", "Nombre", "Sueldo", "Elegible",
                "Modalidad", "Valor");
        int r = 1;
        for (LaborCalculationService.ReserveRow row : rows) {
            Row excel = sheet.createRow(r++);
            int c = 0;
            writeTextCell(excel, c++, row.id());
            writeTextCell(excel, c++, row.name());
            writeNumberCell(excel, c++, row.salary());
            // Eligibility is stored as SI or NO text, not as a boolean cell.
            writeTextCell(excel, c++, row.eligible() ? "SI" : "NO");
            writeTextCell(excel, c++, row.mode());
            writeNumberCell(excel, c, row.reserve());
        }
    }

    private void writeVacationSheet(Workbook workbook, CellStyle head,
                                    List<LaborCalculationService.VacationRow> rows) {
        Sheet sheet = workbook.createSheet("VACACIONES");
        writeHeader(sheet, head, "Cedula", "Nombre", "Ingreso", "Devengados",
                "Gozados", "Saldo dias", "Valor estimado", "Control");
        int r = 1;
        for (LaborCalculationService.VacationRow row : rows) {
            Row excel = sheet.createRow(r++);
            int c = 0;
            writeTextCell(excel, c++, row.id());
            writeTextCell(excel, c++, row.name());
            // A missing hire date is written as empty text, not as a blank cell.
            writeTextCell(excel, c++, row.hireDate() == null ? "" : row.hireDate().toString());
            writeNumberCell(excel, c++, row.accrued());
            writeNumberCell(excel, c++, row.used());
            writeNumberCell(excel, c++, row.balance());
            writeNumberCell(excel, c++, row.estimatedValue());
            writeTextCell(excel, c, row.note());
        }
    }

    /**
     * Writes the names into row 0 with the shared bold style. The number of names sets
     * getLastCellNum of row 0, which autoSizeColumns uses to decide how many columns to size.
     */
    private void writeHeader(Sheet sheet, CellStyle head, String... names) {
        Row row = sheet.createRow(0);
        for (int i = 0; i < names.length; i++) {
            Cell cell = row.createCell(i);
            cell.setCellValue(names[i]);
            cell.setCellStyle(head);
        }
        // Freezes no columns and one row, so the header stays visible while scrolling.
        sheet.createFreezePane(0, 1);
    }

    /**
     * Every value is written as text. Only the summary sheet uses this, so that sheet gets neither
     * a styled header nor a freeze pane.
     */
    private void writeRowValues(Sheet sheet, int rowIndex, String... values) {
        Row row = sheet.createRow(rowIndex);
        for (int i = 0; i < values.length; i++) {
            writeTextCell(row, i, values[i]);
        }
    }

    private void writeTextCell(Row row, int col, String value) {
        // A null is stored as an empty string, so the cell is still created as a string cell.
        row.createCell(col).setCellValue(value == null ? "" : value);
    }

    private void writeNumberCell(Row row, int col, double value) {
        // Values are stored as given, with no rounding here, and shown with the default cell
        // format.
        row.createCell(col).setCellValue(value);
    }

    // Autosizes up to the first 30 columns of the first row, clamping each width to a readable range.
    private void autoSizeColumns(Sheet sheet) {
        // getLastCellNum is one past the last cell index, so it equals the header's column count:
        // 16 for EMPLEADOS. A sheet with no row 0 gets no sizing.
        int last = Math.min(30, sheet.getRow(0) == null ? 0
                : (int) sheet.getRow(0).getLastCellNum());
        for (int i = 0; i < last; i++) {
            sheet.autoSizeColumn(i);
            // Widths are in 1/256 of a character. Each autosized width gets 500 units of padding
            // and is then clamped to between 2500 and 18000: 3000 becomes 3500, 1200 becomes 2500,
            // and 20000 becomes 18000.
            sheet.setColumnWidth(i, Math.min(18000,
                    Math.max(2500, sheet.getColumnWidth(i) + 500)));
        }
    }
}
