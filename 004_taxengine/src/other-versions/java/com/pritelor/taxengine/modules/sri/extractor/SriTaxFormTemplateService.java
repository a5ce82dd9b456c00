/*
 * Builds draft workbooks from the bundled Form 104 and Form 103 spreadsheet resources. The 104
 * path loads its template directly and removes every sheet except one, which is renamed
 * BORRADOR_104. The 103 path picks a sheet by period from the F103_SHEETS table. copySheet then
 * rebuilds that sheet cell by cell inside a target XSSFWorkbook as BORRADOR_103, with copyStyle
 * and copyValue carrying styles, fonts and contents across. firstPanelColumn is a separate helper
 * that finds where free columns begin on a sheet.
 */
package com.pritelor.taxengine.modules.sri.extractor;

import java.io.InputStream;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Prepara libros de trabajo con los formatos base de los Formularios 104 y 103 del SRI
 * como hojas de borrador.
 */
public final class SriTaxFormTemplateService {
    /**
     * Classpath resource paths. The 104 template is read straight into an XSSFWorkbook, while the
     * 103 one goes through WorkbookFactory, which also accepts the older .xls format.
     */
    public static final String TEMPLATE_104 = "/com/pritelor/taxengine/templates/FORMULARIO_104_BASE.xlsx";
    public static final String TEMPLATE_103 = "/com/pritelor/taxengine/templates/FORMULARIO_103_BASE.xls";

    /**
     * Preferred sheet names. The 104 one falls back to the first sheet, and the 103 one is tried
     * only after the period-based name is not found.
     */
    private static final String SOURCE_104_SHEET = "1 Disenio";
    private static final String SOURCE_103_SHEET = "Formulario RF desde ago 2026";

    /**
     * Must stay sorted by ascending effective date, because source103SheetName stops at the first
     * entry dated after the period, so an out-of-order entry would end the scan early.
     */
    private static final List<F103SheetVersion> F103_SHEETS = List.of(
            new F103SheetVersion(LocalDate.of(2019, 1, 1), "Formulario RF 2019"),
            new F103SheetVersion(LocalDate.of(2020, 1, 1), "Formulario RF Enero2020"),
            new F103SheetVersion(LocalDate.of(2020, 4, 1), "Formulario RF Abril2020"),
            new F103SheetVersion(LocalDate.of(2020, 9, 1), "Formulario RF Septiembre2020"),
            new F103SheetVersion(LocalDate.of(2022, 1, 1), "Formulario RF Enero2022"),
            new F103SheetVersion(LocalDate.of(2024, 1, 1), "Formulario RF 2024"),
            new F103SheetVersion(LocalDate.of(2024, 4, 1), "Formulario RF desde abril 2024"),
            new F103SheetVersion(LocalDate.of(2024, 7, 1), "Formulario RF desde julio 2024"),
            new F103SheetVersion(LocalDate.of(2025, 9, 1), "Formulario RF desde sep 2025"),
            new F103SheetVersion(LocalDate.of(2025, 11, 1), "Formulario RF desde nov 2025"),
            new F103SheetVersion(LocalDate.of(2026, 6, 1), "Formulario RF desde jun 2026"),
            new F103SheetVersion(LocalDate.of(2026, 8, 1), "Formulario RF desde ago 2026"));

    /**
     * Returns a workbook that holds only the chosen sheet, renamed BORRADOR_104. It throws
     * IllegalStateException when the resource is missing or has no sheets. The stream is closed on
     * return, after the workbook has been fully read from it.
     */
    public XSSFWorkbook createWorkbookWith104Template() throws Exception {
        try (InputStream in = SriTaxFormTemplateService.class.getResourceAsStream(TEMPLATE_104)) {
            if (in == null)
                throw new IllegalStateException("No se encontró el formato base del Formulario 104.");
            XSSFWorkbook wb = new XSSFWorkbook(in);
            Sheet sh = wb.getSheet(SOURCE_104_SHEET);
            // A template that lacks the named sheet still works by using its first sheet.
            if (sh == null && wb.getNumberOfSheets() > 0)
                sh = wb.getSheetAt(0);
            if (sh == null)
                throw new IllegalStateException("El formato base del Formulario 104 no contiene hojas.");
            wb.setSheetName(wb.getSheetIndex(sh), "BORRADOR_104");
            // Walks the indices from the end so that removing a sheet does not shift the indices
            // still to be visited; only the renamed sheet remains.
            for (int i = wb.getNumberOfSheets() - 1; i >= 0; i--)
                if (!"BORRADOR_104".equals(wb.getSheetName(i)))
                    wb.removeSheetAt(i);
            return wb;
        }
    }

    /** Crea un nuevo workbook solamente con el borrador oficial del Formulario 103. */
    public XSSFWorkbook createWorkbookWith103Template() throws Exception {
        // Uses today's year and month, so the chosen sheet depends on when this runs.
        LocalDate now = LocalDate.now();
        return createWorkbookWith103Template(now.getYear(), now.getMonthValue());
    }

    /**
     * Crea un workbook con el borrador 103 vigente para el período indicado; el mes se
     * limita al rango 1..12.
     */
    public XSSFWorkbook createWorkbookWith103Template(int year, int month) throws Exception {
        XSSFWorkbook wb = new XSSFWorkbook();
        // Only the month is clamped, so month 0 becomes 1 and 13 becomes 12; the year goes
        // straight to LocalDate.of, and the day is always the first.
        add103Template(wb, LocalDate.of(year, Math.max(1, Math.min(12, month)), 1));
        return wb;
    }

    /** Copia el borrador oficial 103 vigente a la fecha actual dentro de un workbook existente. */
    public Sheet add103Template(XSSFWorkbook target) throws Exception {
        return add103Template(target, LocalDate.now());
    }

    /** Copia la versión oficial correspondiente al período como BORRADOR_103. */
    public Sheet add103Template(XSSFWorkbook target, LocalDate period) throws Exception {
        // When the resource is missing, in is null and so is sourceWb; try-with-resources skips
        // null resources, so the check below reports the problem instead of a
        // NullPointerException.
        try (InputStream in = SriTaxFormTemplateService.class.getResourceAsStream(TEMPLATE_103);
             Workbook sourceWb = in == null ? null : WorkbookFactory.create(in)) {
            if (sourceWb == null)
                throw new IllegalStateException("No se encontró el formato base del Formulario 103.");
            // Lookup order is the period's sheet, then the fixed newest name, then the last sheet
            // in the file, so a renamed or missing sheet still produces a draft.
            String desired = source103SheetName(period);
            Sheet src = sourceWb.getSheet(desired);
            if (src == null)
                src = sourceWb.getSheet(SOURCE_103_SHEET);
            if (src == null && sourceWb.getNumberOfSheets() > 0)
                src = sourceWb.getSheetAt(sourceWb.getNumberOfSheets() - 1);
            if (src == null)
                throw new IllegalStateException("El formato base del Formulario 103 no contiene hojas.");
            // Any existing BORRADOR_103 in target is replaced, so calling this twice leaves a
            // single draft sheet.
            return copySheet(sourceWb, src, target, "BORRADOR_103");
        }
    }

    /**
     * Scans F103_SHEETS in order and keeps the last version whose effective date is on or before
     * the period; a null period means today. A period equal to an entry's date selects that entry,
     * and one between two dates keeps the earlier entry. A period before the first date still gets
     * the first sheet, because selected starts there.
     */
    public String source103SheetName(LocalDate period) {
        LocalDate d = period == null ? LocalDate.now() : period;
        String selected = F103_SHEETS.get(0).sheetName();
        for (F103SheetVersion v : F103_SHEETS) {
            if (v.effectiveDate().isAfter(d)) break;
            selected = v.sheetName();
        }
        return selected;
    }

    /**
     * Devuelve la primera columna libre a la derecha del contenido de la hoja, dejando una
     * columna de separación, y nunca menor que el mínimo indicado.
     */
    public int firstPanelColumn(Sheet sheet, int minimumZeroBased) {
        // max is the highest zero-based column used by any row; getLastCellNum is one past the
        // last cell, hence the minus one.
        int max = -1;
        for (Row row : sheet) {
            if (row == null || row.getLastCellNum() <= 0) continue;
            max = Math.max(max, row.getLastCellNum() - 1);
        }
        // Example: if the widest row has lastCellNum 10, max is 9 and the result is max(minimum,
        // 11), which leaves column 10 blank. An empty sheet gives max(minimum, 1).
        return Math.max(minimumZeroBased, max + 2);
    }

    /**
     * Rebuilds src inside target. It copies column widths and hidden flags, row heights, values,
     * styles and merged regions, while formulas come across only as their cached results.
     */
    private Sheet copySheet(Workbook sourceWb, Sheet src, XSSFWorkbook target, String targetName) {
        // Removing a sheet with the same name first keeps createSheet from rejecting a duplicate
        // name.
        int old = target.getSheetIndex(targetName);
        if (old >= 0) target.removeSheetAt(old);
        Sheet dst = target.createSheet(targetName);
        dst.setDisplayGridlines(src.isDisplayGridlines());
        dst.setDefaultColumnWidth(src.getDefaultColumnWidth());
        dst.setDefaultRowHeight(src.getDefaultRowHeight());

        // The widest used column across all rows decides how many column settings are copied;
        // columns beyond it keep target's defaults.
        int maxColumn = 0;
        for (Row row : src)
            if (row != null && row.getLastCellNum() > 0)
                maxColumn = Math.max(maxColumn, row.getLastCellNum() - 1);
        for (int c = 0; c <= maxColumn; c++) {
            dst.setColumnWidth(c, src.getColumnWidth(c));
            dst.setColumnHidden(c, src.isColumnHidden(c));
        }

        // Caches keyed by source style index and font index, so each distinct source style or font
        // is created once in target however many cells share it; they live only for this one copy.
        Map<Short, CellStyle> styles = new HashMap<>();
        Map<Integer, Font> fonts = new HashMap<>();
        for (Row sr : src) {
            // Rows and cells keep their original indices, so gaps stay gaps; only rows and cells
            // present in src are created.
            Row dr = dst.createRow(sr.getRowNum());
            dr.setHeight(sr.getHeight());
            dr.setZeroHeight(sr.getZeroHeight());
            if (sr.getRowStyle() != null)
                dr.setRowStyle(copyStyle(sourceWb, sr.getRowStyle(), target, styles, fonts));
            for (Cell sc : sr) {
                Cell dc = dr.createCell(sc.getColumnIndex());
                copyValue(sc, dc);
                if (sc.getCellStyle() != null)
                    dc.setCellStyle(copyStyle(sourceWb, sc.getCellStyle(), target, styles, fonts));
            }
        }
        // Merged regions are added after the cells, and each region is copied so the source object
        // is not shared.
        for (CellRangeAddress region : src.getMergedRegions()) dst.addMergedRegion(region.copy());
        return dst;
    }

    private CellStyle copyStyle(Workbook sourceWb, CellStyle source, XSSFWorkbook target,
                                Map<Short, CellStyle> styles, Map<Integer, Font> fonts) {
        // Returns the cached copy if this source index has already been converted; otherwise it
        // builds a fresh style field by field.
        short key = source.getIndex();
        CellStyle cached = styles.get(key);
        if (cached != null)
            return cached;
        CellStyle out = target.createCellStyle();
        out.setAlignment(source.getAlignment());
        out.setVerticalAlignment(source.getVerticalAlignment());
        out.setWrapText(source.getWrapText());
        out.setRotation(source.getRotation());
        out.setIndention(source.getIndention());
        out.setBorderTop(source.getBorderTop());
        out.setBorderBottom(source.getBorderBottom());
        out.setBorderLeft(source.getBorderLeft());
        out.setBorderRight(source.getBorderRight());
        out.setTopBorderColor(source.getTopBorderColor());
        out.setBottomBorderColor(source.getBottomBorderColor());
        out.setLeftBorderColor(source.getLeftBorderColor());
        out.setRightBorderColor(source.getRightBorderColor());
        out.setFillPattern(source.getFillPattern());
        out.setFillForegroundColor(source.getFillForegroundColor());
        out.setFillBackgroundColor(source.getFillBackgroundColor());
        out.setHidden(source.getHidden());
        out.setLocked(source.getLocked());
        out.setShrinkToFit(source.getShrinkToFit());
        out.setQuotePrefixed(source.getQuotePrefixed());
        // A null or blank format string leaves target's default format instead of registering an
        // empty one.
        String format = source.getDataFormatString();
        if (format != null && !format.isBlank())
            out.setDataFormat(target.createDataFormat().getFormat(format));

        // Fonts are cached separately because several styles may share one font; the font at this
        // index in sourceWb is copied attribute by attribute.
        int sourceFontIndex = source.getFontIndex();
        Font font = fonts.get(sourceFontIndex);
        if (font == null) {
            Font sf = sourceWb.getFontAt(sourceFontIndex);
            Font df = target.createFont();
            df.setFontName(sf.getFontName());
            df.setFontHeight(sf.getFontHeight());
            df.setBold(sf.getBold());
            df.setItalic(sf.getItalic());
            df.setStrikeout(sf.getStrikeout());
            df.setColor(sf.getColor());
            df.setTypeOffset(sf.getTypeOffset());
            df.setUnderline(sf.getUnderline());
            df.setCharSet(sf.getCharSet());
            font = df;
            fonts.put(sourceFontIndex, font);
        }
        out.setFont(font);
        styles.put(key, out);
        return out;
    }

    /**
     * Copies the stored value by type. Date-formatted numbers are read back as dates, and formula
     * cells go through copyCachedFormulaValue, so target cells never hold formulas.
     */
    private void copyValue(Cell source, Cell target) {
        switch (source.getCellType()) {
            case STRING -> target.setCellValue(source.getRichStringCellValue().getString());
            case NUMERIC -> {
                if (DateUtil.isCellDateFormatted(source))
                    target.setCellValue(source.getDateCellValue());
                else
                    target.setCellValue(source.getNumericCellValue());
            }
            case BOOLEAN -> target.setCellValue(source.getBooleanCellValue());
            case FORMULA -> copyCachedFormulaValue(source, target);
            case ERROR -> target.setCellErrorValue(source.getErrorCellValue());
            default -> {
                // Las celdas vacías se conservan únicamente por su estilo, sin crear valores.
            }
        }
    }

    /**
     * Mirrors the branches of copyValue but switches on the cached result type, since the cell's
     * own type is FORMULA here.
     */
    private void copyCachedFormulaValue(Cell source, Cell target) {
        // Se copia solo el resultado ya evaluado de la fórmula, no la fórmula en sí.
        switch (source.getCachedFormulaResultType()) {
            case STRING -> target.setCellValue(source.getRichStringCellValue().getString());
            case NUMERIC -> {
                if (DateUtil.isCellDateFormatted(source))
                    target.setCellValue(source.getDateCellValue());
                else
                    target.setCellValue(source.getNumericCellValue());
            }
            case BOOLEAN -> target.setCellValue(source.getBooleanCellValue());
            case ERROR -> target.setCellErrorValue(source.getErrorCellValue());
            default -> {
                // Sin resultado almacenado no se copia ningún valor.
            }
        }
    }

    /**
     * Pairs a sheet name with the date from which it applies; it is used only by F103_SHEETS and
     * source103SheetName.
     */
    private record F103SheetVersion(LocalDate effectiveDate, String sheetName) {
    }
}
