/*
 * Builds editable draft workbooks from the packaged Form 104 and Form 103 spreadsheet templates.
 * The 104 path opens its template directly and strips it down to one sheet named BORRADOR_104. The
 * 103 path picks the template sheet valid for a date through source103SheetName, then copies its
 * values and formatting into a caller-supplied XSSF workbook as BORRADOR_103. That copy goes
 * through copySheet, copyCellStyle and copyCellValue, which share per-copy caches so each source
 * style and font is rebuilt in the target only once. firstPanelColumn tells callers where they can
 * add content to the right of a template's used area.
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
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public final class SriTaxFormTemplateService {
    /**
     * Classpath resource paths. The 104 template is an .xlsx read straight into the returned
     * workbook, while the 103 template is a legacy .xls that is only read and copied from, never
     * returned itself.
     */
    public static final String TEMPLATE_104 = "/com/pritelor/taxengine/templates/FORMULARIO_104_BASE.xlsx";
    public static final String TEMPLATE_103 = "/com/pritelor/taxengine/templates/FORMULARIO_103_BASE.xls";

    /**
     * Preferred sheet of the 104 template; when it is absent, the first sheet is used instead.
     */
    private static final String DESIGN_SHEET_NAME = "1 Disenio";
    /**
     * Fallback for add103Template when the date-selected sheet is missing; it names the newest
     * entry of SHEET_VERSIONS, so the two must change together.
     */
    private static final String LATEST_SHEET_NAME = "Formulario RF desde ago 2026";
    /**
     * Must stay in ascending date order, since source103SheetName stops at the first entry that
     * starts after the requested date.
     */
    private static final List<F103SheetVersion> SHEET_VERSIONS = List.of(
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
            new F103SheetVersion(LocalDate.of(2026, 8, 1), "Formulario RF desde ago 2026")
    );

    /**
     * Returns a workbook holding only the design sheet, renamed BORRADOR_104; throws when the
     * resource is missing or has no sheets.
     */
    public XSSFWorkbook createWorkbookWith104Template() throws Exception {
        try (InputStream inputStream = SriTaxFormTemplateService.class.getResourceAsStream(TEMPLATE_104)) {
            if (inputStream == null) {
                throw new IllegalStateException("No se encontró el formato base del Formulario 104.");
            }

            // The constructor reads the whole stream, so the workbook stays usable after the
            // stream is closed at the end of this block; closing the returned workbook is up to
            // the caller.
            XSSFWorkbook workbook = new XSSFWorkbook(inputStream);
            XSSFSheet sourceSheet = workbook.getSheet(DESIGN_SHEET_NAME);
            if (sourceSheet == null && workbook.getNumberOfSheets() > 0) {
                sourceSheet = workbook.getSheetAt(0);
            }
            if (sourceSheet == null) {
                throw new IllegalStateException("El formato base del Formulario 104 no contiene hojas.");
            }

            // Renaming before the removal loop lets the loop recognize the kept sheet by name
            // alone.
            workbook.setSheetName(workbook.getSheetIndex(sourceSheet), "BORRADOR_104");
            // Walks indexes from the end so that removing a sheet does not shift the indexes still
            // to be visited.
            for (int i = workbook.getNumberOfSheets() - 1; i >= 0; i--) {
                if (!"BORRADOR_104".equals(workbook.getSheetName(i))) {
                    workbook.removeSheetAt(i);
                }
            }
            return workbook;
        }
    }

    /**
     * Uses the template version in force for the current month.
     */
    public XSSFWorkbook createWorkbookWith103Template() throws Exception {
        LocalDate today = LocalDate.now();
        return createWorkbookWith103Template(today.getYear(), today.getMonthValue());
    }

    public XSSFWorkbook createWorkbookWith103Template(int year, int month) throws Exception {
        XSSFWorkbook workbook = new XSSFWorkbook();
        // Months outside 1..12 are clamped (0 becomes 1, 13 becomes 12) and the first day of the
        // month is used, so the chosen sheet is the one in force at the start of that month.
        add103Template(workbook, LocalDate.of(year, Math.max(1, Math.min(12, month)), 1));
        return workbook;
    }

    /**
     * Picks the template version in force today.
     */
    public Sheet add103Template(XSSFWorkbook targetWorkbook) throws Exception {
        return add103Template(targetWorkbook, LocalDate.now());
    }

    public Sheet add103Template(XSSFWorkbook targetWorkbook, LocalDate effectiveDate) throws Exception {
        // A missing resource gives a null stream, which makes the workbook resource null too.
        // Try-with-resources skips closing null resources, so control reaches the explicit check
        // below. WorkbookFactory detects the .xls format from the content.
        try (InputStream inputStream = SriTaxFormTemplateService.class.getResourceAsStream(TEMPLATE_103);
             Workbook sourceWorkbook = inputStream == null ? null : WorkbookFactory.create(inputStream)) {
            if (sourceWorkbook == null) {
                throw new IllegalStateException("No se encontró el formato base del Formulario 103.");
            }

            // Fallback order: first the sheet for the date, then the newest known sheet name, then
            // whatever sheet is last in the file.
            Sheet sourceSheet = sourceWorkbook.getSheet(source103SheetName(effectiveDate));
            if (sourceSheet == null) {
                sourceSheet = sourceWorkbook.getSheet(LATEST_SHEET_NAME);
            }
            if (sourceSheet == null && sourceWorkbook.getNumberOfSheets() > 0) {
                sourceSheet = sourceWorkbook.getSheetAt(sourceWorkbook.getNumberOfSheets() - 1);
            }
            if (sourceSheet == null) {
                throw new IllegalStateException("El formato base del Formulario 103 no contiene hojas.");
            }

            // The source workbook is closed when this block ends, so its content is copied rather
            // than moved; any existing BORRADOR_103 in the target is replaced.
            return copySheet(sourceWorkbook, sourceSheet, targetWorkbook, "BORRADOR_103");
        }
    }

    /**
     * Returns the sheet name of the latest version whose start date is on or before the given
     * date, where a null date means today. A date before the first entry still gets the first
     * sheet, and a date falling between two entries gets the earlier entry's sheet.
     */
    public String source103SheetName(LocalDate effectiveDate) {
        LocalDate date = effectiveDate == null ? LocalDate.now() : effectiveDate;
        String selected = SHEET_VERSIONS.get(0).sheetName();
        for (F103SheetVersion version : SHEET_VERSIONS) {
            if (version.effectiveDate().isAfter(date)) {
                break;
            }
            selected = version.sheetName();
        }
        return selected;
    }

    /**
     * Returns a column where a side panel can start without overlapping template content: at least
     * desiredColumn, and at least one empty column past the widest row. If the widest row has
     * cells up to index 9 (getLastCellNum 10) and desiredColumn is 5, the result is 11. On a sheet
     * with no cells, the result is max(desiredColumn, 1).
     */
    public int firstPanelColumn(Sheet sheet, int desiredColumn) {
        int lastUsedColumn = -1;
        for (Row row : sheet) {
            // Rows without cells report a last cell number of -1, so they are skipped.
            if (row == null || row.getLastCellNum() <= 0) {
                continue;
            }
            lastUsedColumn = Math.max(lastUsedColumn, row.getLastCellNum() - 1);
        }
        return Math.max(desiredColumn, lastUsedColumn + 2);
    }

    /**
     * Recreates sourceSheet inside targetWorkbook under targetName. Styles and fonts belong to
     * their workbook, so they are rebuilt in the target rather than shared, and formula cells
     * arrive as fixed values.
     */
    private Sheet copySheet(Workbook sourceWorkbook, Sheet sourceSheet, XSSFWorkbook targetWorkbook, String targetName) {
        // Removing a same-named sheet first keeps repeated calls from failing on a duplicate name.
        int existingIndex = targetWorkbook.getSheetIndex(targetName);
        if (existingIndex >= 0) {
            targetWorkbook.removeSheetAt(existingIndex);
        }

        Sheet targetSheet = targetWorkbook.createSheet(targetName);
        targetSheet.setDisplayGridlines(sourceSheet.isDisplayGridlines());
        targetSheet.setDefaultColumnWidth(sourceSheet.getDefaultColumnWidth());
        targetSheet.setDefaultRowHeight(sourceSheet.getDefaultRowHeight());

        // Column widths and hidden flags are copied only up to the widest row's last cell; columns
        // beyond it keep the target's defaults.
        int maxColumn = 0;
        for (Row row : sourceSheet) {
            if (row != null && row.getLastCellNum() > 0) {
                maxColumn = Math.max(maxColumn, row.getLastCellNum() - 1);
            }
        }
        for (int column = 0; column <= maxColumn; column++) {
            targetSheet.setColumnWidth(column, sourceSheet.getColumnWidth(column));
            targetSheet.setColumnHidden(column, sourceSheet.isColumnHidden(column));
        }

        // Both caches live for a single copy only, because their keys are indexes into this
        // particular source workbook.
        Map<Short, CellStyle> styleCache = new HashMap<>();
        Map<Integer, Font> fontCache = new HashMap<>();
        // The row iterator yields only rows that exist in the source, so gaps stay empty in the
        // target.
        for (Row sourceRow : sourceSheet) {
            Row targetRow = targetSheet.createRow(sourceRow.getRowNum());
            targetRow.setHeight(sourceRow.getHeight());
            targetRow.setZeroHeight(sourceRow.getZeroHeight());
            if (sourceRow.getRowStyle() != null) {
                targetRow.setRowStyle(copyCellStyle(sourceWorkbook, sourceRow.getRowStyle(), targetWorkbook, styleCache, fontCache));
            }

            for (Cell sourceCell : sourceRow) {
                Cell targetCell = targetRow.createCell(sourceCell.getColumnIndex());
                copyCellValue(sourceCell, targetCell);
                if (sourceCell.getCellStyle() != null) {
                    targetCell.setCellStyle(copyCellStyle(sourceWorkbook, sourceCell.getCellStyle(), targetWorkbook, styleCache, fontCache));
                }
            }
        }

        // Merged regions are added after the cells; copy() gives the target its own range object
        // instead of sharing the source's.
        for (CellRangeAddress mergedRegion : sourceSheet.getMergedRegions()) {
            targetSheet.addMergedRegion(mergedRegion.copy());
        }
        return targetSheet;
    }

    /**
     * Returns the target style for a source style, creating it on first use. Caching by source
     * style index means each source style yields exactly one target style however many cells use
     * it, so the target's style table does not grow per cell.
     */
    private CellStyle copyCellStyle(Workbook sourceWorkbook,
                                    CellStyle sourceStyle,
                                    XSSFWorkbook targetWorkbook,
                                    Map<Short, CellStyle> styleCache,
                                    Map<Integer, Font> fontCache) {
        short sourceStyleIndex = sourceStyle.getIndex();
        CellStyle cached = styleCache.get(sourceStyleIndex);
        if (cached != null) {
            return cached;
        }

        // Alignment, borders, fill and protection flags are copied as plain values; colors carry
        // over by their indexed color numbers.
        CellStyle targetStyle = targetWorkbook.createCellStyle();
        targetStyle.setAlignment(sourceStyle.getAlignment());
        targetStyle.setVerticalAlignment(sourceStyle.getVerticalAlignment());
        targetStyle.setWrapText(sourceStyle.getWrapText());
        targetStyle.setRotation(sourceStyle.getRotation());
        targetStyle.setIndention(sourceStyle.getIndention());
        targetStyle.setBorderTop(sourceStyle.getBorderTop());
        targetStyle.setBorderBottom(sourceStyle.getBorderBottom());
        targetStyle.setBorderLeft(sourceStyle.getBorderLeft());
        targetStyle.setBorderRight(sourceStyle.getBorderRight());
        targetStyle.setTopBorderColor(sourceStyle.getTopBorderColor());
        targetStyle.setBottomBorderColor(sourceStyle.getBottomBorderColor());
        targetStyle.setLeftBorderColor(sourceStyle.getLeftBorderColor());
        targetStyle.setRightBorderColor(sourceStyle.getRightBorderColor());
        targetStyle.setFillPattern(sourceStyle.getFillPattern());
        targetStyle.setFillForegroundColor(sourceStyle.getFillForegroundColor());
        targetStyle.setFillBackgroundColor(sourceStyle.getFillBackgroundColor());
        targetStyle.setHidden(sourceStyle.getHidden());
        targetStyle.setLocked(sourceStyle.getLocked());
        targetStyle.setShrinkToFit(sourceStyle.getShrinkToFit());
        targetStyle.setQuotePrefixed(sourceStyle.getQuotePrefixed());

        // Format indexes differ between workbooks, so the format is looked up or registered in the
        // target by its format string. A null or blank string leaves the target's default format.
        String dataFormat = sourceStyle.getDataFormatString();
        if (dataFormat != null && !dataFormat.isBlank()) {
            targetStyle.setDataFormat(targetWorkbook.createDataFormat().getFormat(dataFormat));
        }

        // Fonts are cached separately because several source styles can share one font.
        int sourceFontIndex = sourceStyle.getFontIndex();
        Font targetFont = fontCache.get(sourceFontIndex);
        if (targetFont == null) {
            Font sourceFont = sourceWorkbook.getFontAt(sourceFontIndex);
            targetFont = targetWorkbook.createFont();
            targetFont.setFontName(sourceFont.getFontName());
            targetFont.setFontHeight(sourceFont.getFontHeight());
            targetFont.setBold(sourceFont.getBold());
            targetFont.setItalic(sourceFont.getItalic());
            targetFont.setStrikeout(sourceFont.getStrikeout());
            targetFont.setColor(sourceFont.getColor());
            targetFont.setTypeOffset(sourceFont.getTypeOffset());
            targetFont.setUnderline(sourceFont.getUnderline());
            targetFont.setCharSet(sourceFont.getCharSet());
            fontCache.put(sourceFontIndex, targetFont);
        }
        targetStyle.setFont(targetFont);
        styleCache.put(sourceStyleIndex, targetStyle);
        return targetStyle;
    }

    /**
     * Copies the value by cell type. For strings, only the plain text is kept, not formatting runs
     * inside the cell. Blank cells get no value here but still receive their style from copySheet.
     */
    private void copyCellValue(Cell sourceCell, Cell targetCell) {
        switch (sourceCell.getCellType()) {
            case STRING -> targetCell.setCellValue(sourceCell.getRichStringCellValue().getString());
            case NUMERIC -> {
                // Date-formatted numbers pass through a Date so the value is re-encoded for the
                // target workbook's date system.
                if (DateUtil.isCellDateFormatted(sourceCell)) {
                    targetCell.setCellValue(sourceCell.getDateCellValue());
                } else {
                    targetCell.setCellValue(sourceCell.getNumericCellValue());
                }
            }
            case BOOLEAN -> targetCell.setCellValue(sourceCell.getBooleanCellValue());
            // Se copia el valor calculado, no la fórmula.
            case FORMULA -> copyFormulaResult(sourceCell, targetCell);
            case ERROR -> targetCell.setCellErrorValue(sourceCell.getErrorCellValue());
            default -> {
            }
        }
    }

    /**
     * Uses the value last stored with the formula in the template file; nothing is recalculated,
     * so the copy shows what the template held when it was saved.
     */
    private void copyFormulaResult(Cell sourceCell, Cell targetCell) {
        switch (sourceCell.getCachedFormulaResultType()) {
            case STRING -> targetCell.setCellValue(sourceCell.getRichStringCellValue().getString());
            case NUMERIC -> {
                if (DateUtil.isCellDateFormatted(sourceCell)) {
                    targetCell.setCellValue(sourceCell.getDateCellValue());
                } else {
                    targetCell.setCellValue(sourceCell.getNumericCellValue());
                }
            }
            case BOOLEAN -> targetCell.setCellValue(sourceCell.getBooleanCellValue());
            case ERROR -> targetCell.setCellErrorValue(sourceCell.getErrorCellValue());
            default -> {
            }
        }
    }

    /**
     * Pairs the first date a template sheet applies from with that sheet's name.
     */
    private record F103SheetVersion(LocalDate effectiveDate, String sheetName) {
    }
}
