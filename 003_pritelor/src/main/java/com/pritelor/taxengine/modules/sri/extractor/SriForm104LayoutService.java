/*
 * Builds a display snapshot of SRI Form 104 from a fresh copy of the template workbook. It scans
 * the first sheet for three-digit field codes and classifies each field by fill colour and labels.
 * It then writes draft values and user overrides into the value cells, adds cross-field formulas,
 * and re-evaluates in stages so that each computed field can feed the next. Finally it walks every
 * row to collect values, modes and suggested text. The workbook exists only inside prepare, and
 * only the returned Snapshot outlives the call.
 */
package com.pritelor.taxengine.modules.sri.extractor;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public final class SriForm104LayoutService {

    /**
     * Assigned per row by resolveRowKind.
     */
    public enum RowKind { TITLE, SECTION, HEADER, NORMAL, TOTAL }
    /**
     * Assigned per field by resolveMode; only MANUAL and SUGGESTED fields take overrides in the
     * first write pass of prepare.
     */
    public enum FieldMode { AUTO, MANUAL, SUGGESTED, TOTAL }

    /**
     * value is the cell's result after the last evaluation, address is the A1 form of the value
     * cell, suggestedValue is empty when there is none, and slot is the 0–2 level from levelFor.
     */
    public record Field(
            String code,
            double value,
            FieldMode mode,
            String formula,
            String suggestedValue,
            String address,
            int slot
    ) {}

    /**
     * templateRow is the 1-based sheet row (POI index plus one).
     */
    public record Row(
            int templateRow,
            RowKind kind,
            String description,
            List<String> headerTexts,
            List<Field> fields
    ) {}

    /**
     * Both maps are keyed by field code and also always hold the three NC_PREV_* inputs as MANUAL.
     */
    public record Snapshot(List<Row> rows, Map<String, Double> values, Map<String, FieldMode> modes) {}

    private final SriTaxFormTemplateService templateService = new SriTaxFormTemplateService();
    /**
     * Used with matches(), so the whole trimmed text must be exactly three digits: "529"
     * qualifies, "5290" and "52" do not.
     */
    private static final Pattern threeDigitPattern = Pattern.compile("\\d{3}");
    private static final DataFormatter formatter = new DataFormatter(Locale.US);

    /**
     * Null data or null overrides are treated as empty maps, so every draft value defaults to 0.
     */
    public Snapshot prepare(SriTaxDraftService.Draft104Data data, Map<String, Double> overrides) {
        Map<String, Double> base = new LinkedHashMap<>(data == null ? Map.of() : data.values());
        Map<String, Double> manual = overrides == null ? Map.of() : overrides;
        Map<String, Double> suggested = new LinkedHashMap<>();
        List<Row> preparedRows = new ArrayList<>();
        Map<String, Double> preparedValues = new LinkedHashMap<>();
        Map<String, FieldMode> preparedModes = new LinkedHashMap<>();

        try (XSSFWorkbook wb = templateService.createWorkbookWith104Template()) {
            Sheet sheet = wb.getSheetAt(0);
            // Definitions are in sheet order, top to bottom and left to right; when a code appears
            // twice, findFieldDef uses the first one.
            List<FieldDef> fields = scanFieldDefs(sheet);

            for (FieldDef def : fields) {
                Cell cell = cellAt(sheet, def.rowIndex, def.valueColumn);
                double value = base.getOrDefault(def.code, defaultValue(def.code));
                // Branch order matters: an override wins only on input-mode fields; MANUAL fields
                // otherwise get the draft value; formulas containing '[' or "#REF!" are replaced
                // by the draft value; other template formulas stay; plain cells get the draft
                // value.
                if (manual.containsKey(def.code) && isInputMode(def.mode)) {
                    setNumericValue(cell, manual.get(def.code));
                } else if (def.mode == FieldMode.MANUAL) {
                    setNumericValue(cell, value);
                } else if (cell.getCellType() == CellType.FORMULA && hasExternalReference(cell.getCellFormula())) {
                    setNumericValue(cell, value);
                } else if (cell.getCellType() == CellType.FORMULA) {
                    // template formulas without broken references are kept as they are
                } else {
                    setNumericValue(cell, value);
                }
            }

            FormulaEvaluator evaluator = wb.getCreationHelper().createFormulaEvaluator();
            // Fills cached results so the later reads have values; evaluation errors are ignored
            // and preparation goes on.
            try { evaluator.evaluateAll(); } catch (Exception ignored) {}

            // Each of 543, 544 and 554 becomes its draft value plus the matching NC_PREV_*
            // override, each floored at 0. Example: draft 543 = 100 and NC_PREV_0 = 25.25 give
            // 125.25.
            for (String code : List.of("543", "544", "554")) {
                String manualCode = code.equals("543") ? "NC_PREV_0" : code.equals("544") ? "NC_PREV_BASE" : "NC_PREV_IVA";
                double plus = Math.max(0d, base.getOrDefault(code, 0d));
                double minus = Math.max(0d, manual.getOrDefault(manualCode, 0d));
                findFieldDef(fields, code).ifPresent(fd -> setNumericValue(cellAt(sheet, fd.rowIndex, fd.valueColumn), round2(plus + minus)));
            }

            // 534 always takes the raw draft value, replacing any template formula or override,
            // and is not floored at 0.
            findFieldDef(fields, "534").ifPresent(fd ->
                    setNumericValue(cellAt(sheet, fd.rowIndex, fd.valueColumn), base.getOrDefault("534", 0d)));

            // The 564 cell shows the override when given, otherwise the draft, floored at 0, while
            // the suggestion keeps the draft. Example: draft 80 and override 50 put 50 in the cell
            // and show "80" as the suggestion.
            double effectiveVat = Math.max(0d, base.getOrDefault("564", 0d));
            double feedbackVat = Math.max(0d, manual.getOrDefault("564", effectiveVat));
            findFieldDef(fields, "564").ifPresent(fd ->
                    setNumericValue(cellAt(sheet, fd.rowIndex, fd.valueColumn), feedbackVat));
            suggested.put("564", effectiveVat);

            // Must run after the inputs are written and before re-evaluation, because 601 and 602
            // reference 499 and 564.
            addFormulas(sheet, fields);

            // Cached results are cleared because cells changed after the first evaluateAll;
            // otherwise formulas would keep returning stale results.
            try { evaluator.clearAllCachedResultValues(); evaluator.evaluateAll(); } catch (Exception ignored) {}

            // 565 = max(0, 529 − value written to 564). Example: 529 = 120 and 564 = 50 give 70;
            // with 564 = 150 the result is 0.
            double effectiveNetVat = Math.max(0d, evaluateField(fields, sheet, evaluator, "529",
                    base.getOrDefault("529", 0d)));
            findFieldDef(fields, "565").ifPresent(fd ->
                    setNumericValue(cellAt(sheet, fd.rowIndex, fd.valueColumn),
                            Math.max(0d, effectiveNetVat - feedbackVat)));

            try { evaluator.clearAllCachedResultValues(); evaluator.evaluateAll(); } catch (Exception ignored) {}

            // The fallbacks apply only when the template lacks the code, because evaluateCell
            // already turns evaluation errors into 0.
            double refund = Math.max(0d, evaluateField(fields, sheet, evaluator, "601",
                    base.getOrDefault("601", 0d)));
            double purchases = Math.max(0d, evaluateField(fields, sheet, evaluator, "602",
                    base.getOrDefault("602", 0d)));
            double refundsReq = Math.max(0d, evaluateField(fields, sheet, evaluator, "605",
                    manual.getOrDefault("605", base.getOrDefault("605", 0d))));
            double ownFunds = Math.max(0d, evaluateField(fields, sheet, evaluator, "606",
                    manual.getOrDefault("606", base.getOrDefault("606", 0d))));
            double creditNotesReq = Math.max(0d, evaluateField(fields, sheet, evaluator, "607",
                    manual.getOrDefault("607", base.getOrDefault("607", 0d))));
            double vatPrevPeriod = Math.max(0d, evaluateField(fields, sheet, evaluator, "608",
                    manual.getOrDefault("608", base.getOrDefault("608", 0d))));
            double exportationCredit = Math.max(0d, evaluateField(fields, sheet, evaluator, "609",
                    base.getOrDefault("609", 0d)));

            // Example: 601 = 200, 605 = 50, 602 = 30, 606 = 10, 609 = 0 give a net refund of 150,
            // so 615 = 30 + max(0, 50 − 200) = 30 and 617 = max(0, 10 + 0 − 150) = 0.
            double netRefund = Math.max(0d, refund - refundsReq);
            suggested.put("615", round2(purchases + Math.max(0d, refundsReq - refund)));
            suggested.put("617", round2(Math.max(0d, ownFunds + exportationCredit - netRefund)));
            suggested.put("618", round2(creditNotesReq));
            suggested.put("619", round2(vatPrevPeriod));

            // Suggestions are written only for codes without an override, and they replace any
            // template formula in those cells.
            for (String code : List.of("615", "617", "618", "619")) {
                findFieldDef(fields, code).ifPresent(fd -> {
                    if (!manual.containsKey(code)) {
                        setNumericValue(cellAt(sheet, fd.rowIndex, fd.valueColumn), suggested.getOrDefault(code, 0d));
                    }
                });
            }

            // A final evaluation so that the row walk reads every updated dependent value.
            try { evaluator.clearAllCachedResultValues(); evaluator.evaluateAll(); } catch (Exception ignored) {}

            // The TreeMap keeps row indexes ascending, grouping the fields of each row.
            Map<Integer, List<FieldDef>> rowFieldsMap = new TreeMap<>();
            for (FieldDef fd : fields) {
                rowFieldsMap.computeIfAbsent(fd.rowIndex, ignored -> new ArrayList<>()).add(fd);
            }

            int firstRow = 0;
            // Floored at 0 because an empty sheet reports −1; row 0 is then null and skipped.
            int lastRow = Math.max(sheet.getLastRowNum(), 0);
            for (int rowIndex = firstRow; rowIndex <= lastRow; rowIndex++) {
                // Fully qualified because the nested Row record shadows POI's Row.
                org.apache.poi.ss.usermodel.Row row = sheet.getRow(rowIndex);
                if (row == null) continue;
                List<FieldDef> rowFields = rowFieldsMap.getOrDefault(rowIndex, List.of());
                List<String> headers = new ArrayList<>();
                List<Field> fieldRows = new ArrayList<>();
                for (FieldDef fd : rowFields) {
                    Cell cell = cellAt(sheet, fd.rowIndex, fd.valueColumn);
                    double value = evaluateCell(cell, evaluator);
                    // A computed suggestion wins; otherwise every field in the row gets the same
                    // row-level "valor sugerido:" number, or empty text.
                    String suggValue = suggested.containsKey(fd.code) ? formatNumber(suggested.get(fd.code))
                            : suggestedText(sheet, rowIndex, evaluator);

                    Field field = new Field(fd.code, value, fd.mode, fd.formula, suggValue, cell.getAddress().formatAsString(), levelFor(fd.labelColumn));
                    fieldRows.add(field);
                    // A code that occurs twice keeps the value of its later occurrence here.
                    preparedValues.put(fd.code, value);
                    preparedModes.put(fd.code, fd.mode);
                }
                // Headers include every displayed non-code text, numbers among them, while the
                // description keeps only filtered string labels.
                List<String> textHeaders = rowTexts(row);
                if (!textHeaders.isEmpty()) headers.addAll(textHeaders);
                String description = rowLabels(row);
                RowKind kind = resolveRowKind(row, fieldRows, headers, rowIndex);
                // Rows with no text and no fields are dropped from the snapshot.
                if (description.isBlank() && headers.isEmpty() && fieldRows.isEmpty()) continue;
                preparedRows.add(new Row(rowIndex + 1, kind, description, headers, List.copyOf(fieldRows)));
            }
        } catch (Exception ex) {
            // Any failure, including loading the template, surfaces as IllegalStateException
            // carrying the cause.
            throw new IllegalStateException("No fue posible interpretar el formato base del Formulario 104: " + ex.getMessage(), ex);
        }

        // Added after the sheet pass so these inputs are always present, floored at 0, whether or
        // not the template shows them.
        for (String nc : List.of("NC_PREV_0", "NC_PREV_BASE", "NC_PREV_IVA")) {
            preparedValues.put(nc, Math.max(0d, manual.getOrDefault(nc, 0d)));
            preparedModes.put(nc, FieldMode.MANUAL);
        }
        return new Snapshot(List.copyOf(preparedRows), Collections.unmodifiableMap(preparedValues), Collections.unmodifiableMap(preparedModes));
    }

    /**
     * Treats each cell whose displayed text is exactly three digits as a code label, with its
     * value in the next column to the right. Example: "529" in column D has its value in E.
     * Missing value cells are created by cellAt.
     */
    private List<FieldDef> scanFieldDefs(Sheet sheet) {
        List<FieldDef> result = new ArrayList<>();
        for (org.apache.poi.ss.usermodel.Row row : sheet) {
            if (row == null) continue;
            // The cells are copied first, because cellAt may add a cell to the row being read.
            List<Cell> cells = new ArrayList<>();
            row.forEach(cells::add);
            for (Cell cell : cells) {
                String text = formatter.formatCellValue(cell).trim();
                if (!threeDigitPattern.matcher(text).matches()) continue;
                int valColumn = cell.getColumnIndex() + 1;
                Cell valCell = cellAt(sheet, row.getRowNum(), valColumn);
                FieldMode mode = resolveMode(text, valCell, row);
                String formula = valCell.getCellType() == CellType.FORMULA ? valCell.getCellFormula() : "";
                result.add(new FieldDef(text, row.getRowNum(), cell.getColumnIndex(), valColumn, mode, formula));
            }
        }
        return result;
    }

    /**
     * Fixed codes come first, then styling. A total fill on the value cell or anywhere in the row
     * gives TOTAL, even over an input fill. An input fill gives SUGGESTED when the cell has a
     * formula or the row has a "valor sugerido:" label, otherwise MANUAL. Anything else is AUTO.
     */
    private FieldMode resolveMode(String code, Cell valueCell, org.apache.poi.ss.usermodel.Row row) {
        if ("564".equals(code)) return FieldMode.SUGGESTED;
        if ("203".equals(code)) return FieldMode.MANUAL;
        if (Set.of("897", "898", "899", "903", "904").contains(code)) return FieldMode.MANUAL;
        boolean totalStyle = isTotalFill(valueCell.getCellStyle()) || hasTotalFill(row);
        if (totalStyle) return FieldMode.TOTAL;
        boolean inputStyle = isInputFill(valueCell.getCellStyle());
        if (inputStyle) {
            if (valueCell.getCellType() == CellType.FORMULA || hasSuggestedLabel(row)) return FieldMode.SUGGESTED;
            return FieldMode.MANUAL;
        }
        return FieldMode.AUTO;
    }

    /**
     * The first sheet row is always TITLE, and TOTAL needs at least one field. A header-filled row
     * with one text, such as a lone caption, is a SECTION; with more than one text it is a HEADER.
     */
    private RowKind resolveRowKind(org.apache.poi.ss.usermodel.Row row, List<Field> fields, List<String> headers, int rowIndex) {
        if (rowIndex == 0) return RowKind.TITLE;
        if (fields.stream().anyMatch(f -> "859".equals(f.code()))) return RowKind.TOTAL;
        if (!fields.isEmpty() && (fields.stream().anyMatch(f -> f.mode() == FieldMode.TOTAL) || hasTotalFill(row))) return RowKind.TOTAL;
        if (hasHeaderFill(row)) return headers.size() > 1 ? RowKind.HEADER : RowKind.SECTION;
        return RowKind.NORMAL;
    }

    /**
     * Reads only string cells, skips codes, "." and caption or suggestion labels matched
     * case-insensitively in full, drops repeats while keeping first order, and joins the rest with
     * a dot separator.
     */
    private String rowLabels(org.apache.poi.ss.usermodel.Row row) {
        LinkedHashSet<String> labels = new LinkedHashSet<>();
        for (Cell cell : row) {
            if (cell.getCellType() != CellType.STRING) continue;
            String text = cell.getStringCellValue() == null ? "" : cell.getStringCellValue().trim();
            if (text.isBlank() || threeDigitPattern.matcher(text).matches() || text.equals(".")) continue;
            if (text.toLowerCase(Locale.ROOT).startsWith("valor sugerido:") || text.matches("(?i)VALOR( BRUTO| NETO)?") || text.matches("(?i)IMPUESTO GENERADO") || text.matches("(?i)ISD PAGADO") || text.matches("(?i)PORCENTAJE")) continue;
            labels.add(text);
        }
        return String.join("  ·  ", labels);
    }

    /**
     * Unlike rowLabels, this includes formatted numeric and formula results and keeps duplicates.
     */
    private List<String> rowTexts(org.apache.poi.ss.usermodel.Row row) {
        List<String> result = new ArrayList<>();
        for (Cell cell : row) {
            String text = formatter.formatCellValue(cell).trim();
            if (text.isBlank() || threeDigitPattern.matcher(text).matches()) continue;
            result.add(text);
        }
        return result;
    }

    /**
     * Looks up to three columns to the right of a "valor sugerido:" label for the first formula or
     * numeric cell, skipping text and missing cells, and returns its formatted value or empty
     * text.
     */
    private String suggestedText(Sheet sheet, int rowIndex, FormulaEvaluator evaluator) {
        org.apache.poi.ss.usermodel.Row row = sheet.getRow(rowIndex);
        if (row == null) return "";
        for (Cell cell : row) {
            String label = formatter.formatCellValue(cell).trim().toLowerCase(Locale.ROOT);
            if (!label.startsWith("valor sugerido:")) continue;
            for (int c = cell.getColumnIndex() + 1; c <= Math.min(cell.getColumnIndex() + 3, row.getLastCellNum()); c++) {
                Cell candidate = row.getCell(c);
                if (candidate == null) continue;
                if (candidate.getCellType() == CellType.FORMULA || candidate.getCellType() == CellType.NUMERIC) {
                    return formatNumber(evaluateCell(candidate, evaluator));
                }
            }
        }
        return "";
    }

    private double suggestedNumber(Sheet sheet, int rowIndex, FormulaEvaluator evaluator) {
        return parseNumber(suggestedText(sheet, rowIndex, evaluator));
    }

    private Optional<FieldDef> findFieldDef(List<FieldDef> fields, String code) {
        return fields.stream().filter(f -> code.equals(f.code)).findFirst();
    }

    private boolean hasSuggestedLabel(org.apache.poi.ss.usermodel.Row row) {
        for (Cell cell : row) {
            if (formatter.formatCellValue(cell).trim().toLowerCase(Locale.ROOT).startsWith("valor sugerido:")) return true;
        }
        return false;
    }

    private boolean hasTotalFill(org.apache.poi.ss.usermodel.Row row) {
        for (Cell cell : row) {
            if (isTotalFill(cell.getCellStyle())) return true;
        }
        return false;
    }

    private boolean hasHeaderFill(org.apache.poi.ss.usermodel.Row row) {
        for (Cell cell : row) {
            if (isHeaderFill(cell.getCellStyle())) return true;
        }
        return false;
    }

    /**
     * Matches the foreground fill's RGB hex against a fixed set, then accepts theme index 9 as
     * well; errors from the theme lookup count as no match, and non-XSSF styles never match.
     */
    private boolean isInputFill(CellStyle style) {
        if (style instanceof XSSFCellStyle xssf) {
            XSSFColor color = xssf.getFillForegroundXSSFColor();
            if (color == null) return false;
            String hex = colorHex(color);
            if (Set.of("CCFFCC", "D9EAD3", "E2F0D9", "C6E0B4").contains(hex)) return true;

            try {
                return color.isThemed() && color.getTheme() == 9;
            } catch (Exception ignored) {}
        }
        return false;
    }

    /**
     * Exact RGB-hex match only; themed colours without RGB never count as totals.
     */
    private boolean isTotalFill(CellStyle style) {
        if (style instanceof XSSFCellStyle xssf) {
            XSSFColor color = xssf.getFillForegroundXSSFColor();
            if (color == null) return false;
            String hex = colorHex(color);
            return Set.of("FFCC66", "FFD966", "FFF2CC").contains(hex);
        }
        return false;
    }

    /**
     * Same exact RGB-hex test against the header colour set.
     */
    private boolean isHeaderFill(CellStyle style) {
        if (style instanceof XSSFCellStyle xssf) {
            XSSFColor color = xssf.getFillForegroundXSSFColor();
            if (color == null) return false;
            String hex = colorHex(color);
            return Set.of("003399", "000099", "1F4E78").contains(hex);
        }
        return false;
    }

    /**
     * Each byte is masked with 0xFF so it prints as two uppercase hex digits: bytes 0x0A, 0xFF,
     * 0x00 give "0AFF00". Too few bytes gives empty text, which matches no colour set.
     */
    private String colorHex(XSSFColor color) {
        byte[] rgb = color.getRGB();
        if (rgb == null || rgb.length < 3) return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : rgb) {
            sb.append(String.format(Locale.ROOT, "%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Splits 499 − 564 by sign into 601 and 602, and sets 859 = 699 + 801 and 902 = 859 − 898;
     * each formula is skipped when a referenced code is absent.
     */
    private void addFormulas(Sheet sheet, List<FieldDef> fields) {
        setFormula(sheet, fields, "601", buildDifferenceFormula(fields, "499", "564", true));
        setFormula(sheet, fields, "602", buildDifferenceFormula(fields, "499", "564", false));
        String ref699 = cellReference(fields, "699");
        String ref801 = cellReference(fields, "801");
        if (!ref699.isBlank() && !ref801.isBlank()) setFormula(sheet, fields, "859", ref699 + "+" + ref801);
        String ref859 = cellReference(fields, "859");
        String ref898 = cellReference(fields, "898");
        if (!ref859.isBlank() && !ref898.isBlank()) setFormula(sheet, fields, "902", ref859 + "-" + ref898);
    }

    /**
     * Example: 499 = 300 and 564 = 100 make the 601 formula give 200 and the 602 formula give 0;
     * with 564 = 350, 601 gives 0 and 602 gives 50.
     */
    private String buildDifferenceFormula(List<FieldDef> fields, String leftCode, String rightCode, boolean refundVsPurchase) {
        String left = cellReference(fields, leftCode);
        String right = cellReference(fields, rightCode);
        if (left.isBlank() || right.isBlank()) return "";
        return refundVsPurchase
                ? "IF((" + left + "-" + right + ")>0,ROUND(" + left + "-" + right + ",2),0)"
                : "IF((" + left + "-" + right + ")<0,ROUND(-" + left + "+" + right + ",2),0)";
    }

    /**
     * Converts zero-based indexes to a relative A1 reference: row 9, column 4 gives "E10".
     */
    private String cellReference(List<FieldDef> fields, String code) {
        Optional<FieldDef> def = findFieldDef(fields, code);
        return def.isEmpty() ? "" : new CellReference(def.get().rowIndex, def.get().valueColumn).formatAsString();
    }

    private void setFormula(Sheet sheet, List<FieldDef> fields, String code, String formula) {
        if (formula == null || formula.isBlank()) return;
        findFieldDef(fields, code).ifPresent(fd ->
                cellAt(sheet, fd.rowIndex, fd.valueColumn).setCellFormula(formula));
    }

    /**
     * The fallback is used only when no field carries the code, since evaluateCell already returns
     * 0 on errors.
     */
    private double evaluateField(List<FieldDef> fields, Sheet sheet, FormulaEvaluator evaluator, String code, double fallback) {
        Optional<FieldDef> def = findFieldDef(fields, code);
        if (def.isEmpty()) return fallback;
        try {
            return evaluateCell(cellAt(sheet, def.get().rowIndex, def.get().valueColumn), evaluator);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * BigDecimal.valueOf uses the shortest decimal text of the double, so 2.675 rounds HALF_UP to
     * 2.68.
     */
    private double round2(double value) {
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    private boolean isInputMode(FieldMode mode) {
        return mode == FieldMode.MANUAL || mode == FieldMode.SUGGESTED;
    }

    /**
     * Formulas with '[' or "#REF!" are treated as broken, and prepare replaces them with draft
     * values.
     */
    private boolean hasExternalReference(String formula) {
        return formula != null && (formula.contains("[") || formula.contains("#REF!"));
    }

    /**
     * Example: label column 4 gives 0, column 11 gives 1, column 13 gives 2.
     */
    private int levelFor(int labelColumn) {
        if (labelColumn >= 12) return 2;
        if (labelColumn >= 10) return 1;
        return 0;
    }

    private double defaultValue(String code) {
        return 0d;
    }

    /**
     * Whole numbers print with no decimals and others with two, using a dot and no grouping:
     * 1500.0 gives "1500" and 12.5 gives "12.50".
     */
    private String formatNumber(double value) {
        if (Math.rint(value) == value) return String.format(Locale.US, "%.0f", value);
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * Creates the row and cell when missing, so even lookups can add blank cells to the workbook.
     */
    private Cell cellAt(Sheet sheet, int rowIndex, int columnIndex) {
        org.apache.poi.ss.usermodel.Row row = sheet.getRow(rowIndex);
        if (row == null) row = sheet.createRow(rowIndex);
        Cell cell = row.getCell(columnIndex);
        return cell == null ? row.createCell(columnIndex) : cell;
    }

    private void setNumericValue(Cell cell, double value) {
        // The formula is removed first; otherwise it would remain and the next evaluation would
        // replace the written number.
        if (cell.getCellType() == CellType.FORMULA) cell.removeFormula();
        cell.setCellValue(value);
    }

    /**
     * Returns 0 for blanks, errors, unparsable text and any thrown exception; a boolean counts as
     * 1 or 0.
     */
    private double evaluateCell(Cell cell, FormulaEvaluator evaluator) {
        try {
            if (cell.getCellType() == CellType.FORMULA) {
                CellValue cv = evaluator.evaluate(cell);
                if (cv == null) return 0d;
                return switch (cv.getCellType()) {
                    case NUMERIC -> cv.getNumberValue();
                    case STRING -> parseNumber(cv.getStringValue());
                    case BOOLEAN -> cv.getBooleanValue() ? 1d : 0d;
                    default -> 0d;
                };
            }
            if (cell.getCellType() == CellType.NUMERIC) return cell.getNumericCellValue();
            if (cell.getCellType() == CellType.STRING) return parseNumber(cell.getStringCellValue());
            return 0d;
        } catch (Exception ignored) {
            return 0d;
        }
    }

    /**
     * Commas are stripped, so "1,234.50" gives 1234.5; null or unparsable text gives 0.
     */
    private double parseNumber(String value) {
        try {
            return Double.parseDouble(value == null ? "0" : value.trim().replace(",", ""));
        } catch (Exception ignored) {
            return 0d;
        }
    }

    /**
     * valueColumn is always labelColumn + 1, and formula is captured at scan time (empty for
     * non-formula cells) and does not follow later edits.
     */
    private record FieldDef(String code, int rowIndex, int labelColumn, int valueColumn, FieldMode mode, String formula) {}
}
