/*
 * Writes a list of IESS documents to an .xlsx file with two sheets: a data sheet with one bold
 * header row and one row per document, and a sheet that lists export criteria as key/value pairs.
 * toRow flattens each document into an array whose positions must match columnHeaders one to one,
 * so a new column has to be added to both in the same order. The whole workbook is built in memory
 * and written to the target path only at the end, creating that file or overwriting it.
 */
package com.pritelor.taxengine.modules.iess.extractor;

import com.pritelor.taxengine.modules.iess.domain.IessDocument;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public final class IessExcelExporter {
    /**
     * There are 28 headers, and index i labels the value at index i of toRow's array.
     */
    private static final String[] columnHeaders = {
            "Empleador","RUC","Sucursal","Número novedad","Tipo de Novedad","Nombre Afiliado","Cédula","Dirección",
            "Fecha Afectación","Relación Trabajo","Actividad Sectorial","Cargo Actual","Valor Sueldo / Extra",
            "% Aportación","Días Laborados","Causa Salida","Observación","Multa","Fecha registro","Estado",
            "Fecha aprobación","Archivo original","Ruta","Archivo renombrado","Fecha importación",
            "Clave única","Estado proceso","Validación"
    };

    /**
     * Runs the same export with no extra criteria, so the criteria sheet then holds only the
     * generator and timestamp rows.
     */
    public void export(Path output, List<IessDocument> documents) throws Exception { export(output, documents, Map.of()); }

    public void export(Path output, List<IessDocument> documents, Map<String,String> criteria) throws Exception {
        try (Workbook wb = new XSSFWorkbook()) {
            CellStyle header = wb.createCellStyle();
            Font bold = wb.createFont(); bold.setBold(true); header.setFont(bold);

            Sheet sheet = wb.createSheet("IESS_BASE");
            Row row = sheet.createRow(0);
            for (int i=0;i<columnHeaders.length;i++) { Cell c=row.createCell(i); c.setCellValue(columnHeaders[i]); c.setCellStyle(header); }

            int line=1;
            for (IessDocument doc : documents) {
                Row r=sheet.createRow(line++);
                Object[] values = toRow(doc);
                for (int i=0;i<values.length;i++) {
                    Cell c=r.createCell(i);
                    Object v=values[i];
                    // Numbers become numeric cells so Excel can sort and sum them. Everything
                    // else, dates included, is written as its String.valueOf text, and null
                    // becomes an empty cell rather than a missing one.
                    if (v instanceof Number n) c.setCellValue(n.doubleValue());
                    else c.setCellValue(v == null ? "" : String.valueOf(v));
                }
            }
            sheet.createFreezePane(0,1);
            // The filter spans the header through the last data row. With no documents, line stays
            // 1, so the range is just row 0.
            sheet.setAutoFilter(new CellRangeAddress(0,Math.max(0,line-1),0,columnHeaders.length-1));
            // Width is the header length plus two, clamped to 12–55 characters and scaled by 256
            // because POI measures width in 1/256 of a character. For example, "RUC" gives 12 and
            // "Archivo renombrado" gives 20.
            for(int i=0;i<columnHeaders.length;i++) sheet.setColumnWidth(i, Math.min(55, Math.max(12, columnHeaders[i].length()+2))*256);

            Sheet configuration = wb.createSheet("CRITERIOS_EXPORTACION");
            Row ch = configuration.createRow(0);
            Cell k0=ch.createCell(0); k0.setCellValue("Criterio"); k0.setCellStyle(header);
            Cell v0=ch.createCell(1); v0.setCellValue("Valor"); v0.setCellStyle(header);
            // Insertion order fixes row order: the two fixed rows come first, then the caller's
            // criteria in their map's iteration order. A caller key equal to a fixed one replaces
            // its value but keeps its first position.
            LinkedHashMap<String,String> params = new LinkedHashMap<>();
            params.put("Generado por", "PRITELOR · IESS");
            params.put("Fecha de exportación", LocalDateTime.now().toString());
            if (criteria != null) params.putAll(criteria);
            line=1;
            for (var e : params.entrySet()) {
                Row r=configuration.createRow(line++);
                r.createCell(0).setCellValue(e.getKey());
                r.createCell(1).setCellValue(e.getValue() == null ? "" : e.getValue());
            }
            configuration.setColumnWidth(0, 28*256); configuration.setColumnWidth(1, 70*256);
            configuration.createFreezePane(0,1);

            // The file is written inside the workbook's try block, so the stream closes before the
            // workbook does.
            try (OutputStream out = Files.newOutputStream(output)) { wb.write(out); }
        }
    }

    private static Object[] toRow(IessDocument d) {
        return new Object[]{d.employerName(),d.employerRuc(),d.branch(),d.noveltyNumber(),d.displayType(),
                d.affiliateName(),d.affiliateId(),d.affiliateAddress(),d.effectiveDate(),d.employmentRelation(),
                d.sectorActivity(),d.currentPosition(),d.salaryOrExtra(),d.contributionPercent(),d.workedDays(),
                d.exitCause(),d.observation(),d.hasFine(),d.registrationDate(),d.approvalStatus(),d.approvalDate(),
                d.originalFile(),d.sourcePath(),d.renamedFile(),d.importedAt(),d.businessKey(),d.displayStatus(),d.validationMessage()};
    }
}
