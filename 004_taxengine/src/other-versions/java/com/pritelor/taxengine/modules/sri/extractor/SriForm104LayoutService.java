/*
 * Builds a display snapshot of the 104 form from an XLSX template. It scans the first sheet for
 * three-digit codes and writes imported amounts and manual overrides into the cell beside each
 * code. It then pins a few formulas and re-evaluates the workbook after each stage of derived
 * values. The order matters because later steps read evaluated results of earlier ones: 565 needs
 * 529 after formulas run, and 615–619 need 601–609. Field modes come from fixed code lists and
 * cell fill colors, and row kinds come from position, colors and fields.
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

/** Lee la plantilla XLSX base del 104 y arma las filas, valores y modos del formulario. */
public final class SriForm104LayoutService {
    /**
     * Assigned by rowKind; TITLE is given only to the first sheet row.
     */
    public enum RowKind { TITLE, SECTION, HEADER, NORMAL, TOTAL }
    /**
     * Assigned by fieldMode; only MANUAL and SUGGESTED cells accept overrides in the first pass of
     * prepare.
     */
    public enum FieldMode { AUTO, MANUAL, SUGGESTED, TOTAL }

    /**
     * value is the evaluated number and address the A1 reference of the value cell. suggestedValue
     * is a formatted number or an empty string, and slot is a 0–2 position derived from the code
     * column.
     */
    public record Field(String code, double value, FieldMode mode, String formula,
                        String suggestedValue, String address, int slot) {}
    /**
     * templateRow is 1-based (sheet row index plus one); headerTexts holds every non-blank
     * formatted cell text of the row except three-digit codes.
     */
    public record Row(int templateRow, RowKind kind, String description, List<String> headerTexts, List<Field> fields) {}
    /**
     * values and modes are keyed by code and also carry the three NC_PREV_* entries, which have no
     * row.
     */
    public record Snapshot(List<Row> rows, Map<String,Double> values, Map<String,FieldMode> modes) {}

    /**
     * Used with matches(), so only a whole trimmed text of exactly three digits counts as a code;
     * "0104" or "12" do not.
     */
    private static final Pattern CODE = Pattern.compile("\\d{3}");
    /**
     * A fixed US locale keeps formatted cell text independent of the machine's default locale.
     */
    private static final DataFormatter FORMATTER = new DataFormatter(Locale.US);
    private final SriTaxFormTemplateService templates = new SriTaxFormTemplateService();

    /**
     * Null data or null overrides are treated as empty maps. Any exception inside the workbook
     * block becomes an IllegalStateException, so no partial snapshot is returned.
     */
    public Snapshot prepare(SriTaxDraftService.Draft104Data data, Map<String,Double> manualOverrides) {
        Map<String,Double> source = new LinkedHashMap<>(data == null ? Map.of() : data.values());
        Map<String,Double> overrides = manualOverrides == null ? Map.of() : manualOverrides;
        Map<String,Double> calculatedSuggestions = new LinkedHashMap<>();
        List<Row> rows = new ArrayList<>();
        Map<String,Double> values = new LinkedHashMap<>();
        Map<String,FieldMode> modes = new LinkedHashMap<>();
        // A fresh template workbook is edited in memory and closed by try-with-resources when the
        // block ends.
        try (XSSFWorkbook wb = templates.createWorkbookWith104Template()) {
            Sheet sh = wb.getSheetAt(0);
            // Defs keep sheet order; when a code appears more than once, field() later resolves to
            // the first occurrence.
            List<FieldDef> defs = scanFieldDefs(sh);
            for (FieldDef d : defs) {
                Cell valueCell = getOrCreate(sh, d.row, d.valueCol);
                String code = d.code;
                // Codes absent from the import start at 0.0 through manualDefault.
                double base = source.getOrDefault(code, manualDefault(code));
                // First pass, first matching branch wins. An override lands only on MANUAL or
                // SUGGESTED cells, and other MANUAL cells get the imported base. Formulas
                // containing "[" or "#REF!" are replaced by the base, and plain cells get the
                // base. Any other formula is kept so the evaluator computes it.
                if (overrides.containsKey(code) && editable(d.mode)) {
                    setNumeric(valueCell, overrides.get(code));
                } else if (d.mode == FieldMode.MANUAL) {
                    setNumeric(valueCell, base);
                } else if (valueCell.getCellType() == CellType.FORMULA && isExternalFormula(valueCell.getCellFormula())) {
                    // La plantilla puede traer fórmulas externas o rotas; se reemplazan por el valor importado.
                    setNumeric(valueCell, base);
                } else if (valueCell.getCellType() != CellType.FORMULA) {
                    setNumeric(valueCell, base);
                }
            }
            FormulaEvaluator evaluator = wb.getCreationHelper().createFormulaEvaluator();
            // A failed bulk evaluation does not stop the build, here or below; numericValue
            // evaluates each cell again on read and yields 0 if that fails.
            try { evaluator.evaluateAll(); } catch (Exception ignore) {}
            // 543/544/554 suman los montos de los documentos y las notas de crédito previas.
            for (String code : List.of("543","544","554")) {
                // Each code is paired with the override holding its earlier credit-note amount.
                // For example, 543 imported as 100 with NC_PREV_0 = 25.5 writes 125.5, and a
                // negative import counts as 0. This overwrites whatever the first pass put in the
                // cell, including an override for the code itself.
                String prior = code.equals("543") ? "NC_PREV_0" : code.equals("544") ? "NC_PREV_BASE" : "NC_PREV_IVA";
                double fromDocs = Math.max(0, source.getOrDefault(code, 0.0));
                double fromPrevious = Math.max(0, overrides.getOrDefault(prior, 0.0));
                field(defs, code).ifPresent(def -> setNumeric(
                        getOrCreate(sh, def.row, def.valueCol),
                        round2(fromDocs + fromPrevious)));
            }
            // El 534 toma el valor importado.
            field(defs, "534").ifPresent(def -> setNumeric(getOrCreate(sh, def.row, def.valueCol), source.getOrDefault("534", 0.0)));
            // El 564 arranca sugerido, pero respeta el valor manual si existe.
            double suggested564 = Math.max(0, source.getOrDefault("564", 0.0));
            // Both the suggestion and the chosen value are clamped at 0. The suggestion, not the
            // chosen value, is recorded so the row can still show it as the suggested figure.
            double selectedCredit = Math.max(0, overrides.getOrDefault("564", suggested564));
            field(defs, "564").ifPresent(def -> setNumeric(getOrCreate(sh, def.row, def.valueCol), selectedCredit));
            calculatedSuggestions.put("564", suggested564);

            // Fija las fórmulas de 601, 602, 859 y 902 sobre la plantilla.
            enforceVerifiedFormulas(sh, defs);
            // Cached results are cleared first so cells depending on the new formulas and numbers
            // are recomputed rather than returning stale results.
            try {
                evaluator.clearAllCachedResultValues();
                evaluator.evaluateAll();
            } catch (Exception ignore) {}

            // Read after re-evaluation so 529 reflects the formulas just set. The imported value
            // is used only when the template lacks 529 or the read throws.
            double vatGenerated = Math.max(0, currentValue(defs, sh, evaluator, "529", source.getOrDefault("529", 0.0)));
            // 565 = 529 menos el crédito 564 seleccionado.
            field(defs, "565").ifPresent(def -> setNumeric(getOrCreate(sh, def.row, def.valueCol), Math.max(0, vatGenerated - selectedCredit)));
            try {
                evaluator.clearAllCachedResultValues();
                evaluator.evaluateAll();
            } catch (Exception ignore) {}

            double caused = Math.max(0,
                    currentValue(defs, sh, evaluator, "601", source.getOrDefault("601", 0.0)));
            double currentCredit = Math.max(0,
                    currentValue(defs, sh, evaluator, "602", source.getOrDefault("602", 0.0)));
            // For 605–608 an override is preferred over the import as fallback, but an existing
            // template cell still wins because currentValue reads the cell.
            double priorPurchases = Math.max(0, currentValue(defs, sh, evaluator, "605",
                    overrides.getOrDefault("605", source.getOrDefault("605", 0.0))));
            double priorRetentions = Math.max(0, currentValue(defs, sh, evaluator, "606",
                    overrides.getOrDefault("606", source.getOrDefault("606", 0.0))));
            double priorElectronic = Math.max(0, currentValue(defs, sh, evaluator, "607",
                    overrides.getOrDefault("607", source.getOrDefault("607", 0.0))));
            double priorAffected = Math.max(0, currentValue(defs, sh, evaluator, "608",
                    overrides.getOrDefault("608", source.getOrDefault("608", 0.0))));
            double currentRetentions = Math.max(0,
                    currentValue(defs, sh, evaluator, "609", source.getOrDefault("609", 0.0)));

            // Las sugerencias de 615-619 dependen de los créditos previos y del IVA causado en el mes.
            double remainingAfterPurchases = Math.max(0, caused - priorPurchases);
            // Example: caused 100, prior purchases 130 and current credit 20 give 615 = 20 + 30 =
            // 50, leaving nothing after purchases. With prior purchases 40, 60 remains, so
            // retentions 10 + 30 give 617 = max(0, 40 - 60) = 0.
            calculatedSuggestions.put("615", round2(currentCredit + Math.max(0, priorPurchases - caused)));
            calculatedSuggestions.put("617", round2(Math.max(0, priorRetentions + currentRetentions - remainingAfterPurchases)));
            calculatedSuggestions.put("618", round2(priorElectronic));
            calculatedSuggestions.put("619", round2(priorAffected));
            // A suggestion is written only when the caller gave no override for that code;
            // otherwise the cell keeps what the first pass wrote.
            for (String code : List.of("615","617","618","619")) {
                field(defs, code).ifPresent(def -> {
                    if (!overrides.containsKey(code)) {
                        setNumeric(getOrCreate(sh, def.row, def.valueCol),
                                calculatedSuggestions.getOrDefault(code, 0.0));
                    }
                });
            }

            try {
                evaluator.clearAllCachedResultValues();
                evaluator.evaluateAll();
            } catch (Exception ignore) {}
            // TreeMap groups defs by row index so each sheet row finds its fields directly and in
            // ascending order.
            Map<Integer,List<FieldDef>> byRow = new TreeMap<>();
            for (FieldDef d : defs) byRow.computeIfAbsent(d.row, x -> new ArrayList<>()).add(d);
            // The loop covers every index up to the last row, skipping missing rows; max keeps the
            // upper bound at least 0.
            int first = 0, last = Math.max(sh.getLastRowNum(), 0);
            for (int r = first; r <= last; r++) {
                org.apache.poi.ss.usermodel.Row rr = sh.getRow(r);
                if (rr == null) continue;
                List<FieldDef> rd = byRow.getOrDefault(r, List.of());
                List<Field> outFields = new ArrayList<>();
                for (FieldDef d : rd) {
                    Cell c = getOrCreate(sh, d.row, d.valueCol);
                    // Read after the final evaluation, so formula cells report their computed
                    // results.
                    double v = numericValue(c, evaluator);
                    // Computed suggestions (564, 615–619) take precedence over any "valor
                    // sugerido:" figure found in the template row.
                    String suggested = calculatedSuggestions.containsKey(d.code)
                            ? format(calculatedSuggestions.get(d.code)) : suggestedForRow(sh, r, evaluator);
                    Field f = new Field(d.code, v, d.mode, d.formula, suggested,
                            c.getAddress().formatAsString(), slot(d.codeCol));
                    // If a code repeats, the later occurrence's value and mode overwrite the
                    // earlier one in these maps.
                    outFields.add(f); values.put(d.code, v); modes.put(d.code, d.mode);
                }
                List<String> headers = rowStrings(rr);
                String desc = description(rr);
                RowKind kind = rowKind(rr, outFields, headers, r);
                // Rows with no description, no text and no fields are dropped, so the list does
                // not hold every sheet row.
                if (!desc.isBlank() || !headers.isEmpty() || !outFields.isEmpty())
                    rows.add(new Row(r + 1, kind, desc, headers, List.copyOf(outFields)));
            }
        } catch (Exception ex) {
            // The cause's message is appended and the cause kept; try-with-resources has already
            // closed the workbook when this runs.
            throw new IllegalStateException("No fue posible interpretar el formato base del Formulario 104: " + ex.getMessage(), ex);
        }
        // These three amounts have no template cell. They are added after the sheet pass as MANUAL
        // entries equal to the override clamped at 0, or 0 when absent.
        for (String code : List.of("NC_PREV_0","NC_PREV_BASE","NC_PREV_IVA")) {
            values.put(code, Math.max(0, overrides.getOrDefault(code, 0.0)));
            modes.put(code, FieldMode.MANUAL);
        }
        // Rows and both maps are returned as read-only views.
        return new Snapshot(List.copyOf(rows), Collections.unmodifiableMap(values), Collections.unmodifiableMap(modes));
    }

    /**
     * Walks every cell of every physical row. Any cell whose formatted text is a three-digit code
     * defines a field whose value sits in the next column.
     */
    private List<FieldDef> scanFieldDefs(Sheet sh) {
        List<FieldDef> out = new ArrayList<>();
        for (org.apache.poi.ss.usermodel.Row row : sh) {
            if (row == null) continue;
            List<Cell> cells = new ArrayList<>();
            // Cells are copied to a list first because getOrCreate below may add a cell to this
            // same row during the scan.
            row.forEach(cells::add);
            for (Cell codeCell : cells) {
                String code = FORMATTER.formatCellValue(codeCell).trim();
                if (!CODE.matcher(code).matches()) continue;
                // Example: a code in column K (index 10) reads its value from column L (index 11).
                int valueCol = codeCell.getColumnIndex() + 1;
                Cell value = getOrCreate(sh, row.getRowNum(), valueCol);
                // Mode and formula are captured from the untouched template, before prepare writes
                // anything.
                FieldMode mode = fieldMode(code, value, row);
                String formula = value.getCellType() == CellType.FORMULA ? value.getCellFormula() : "";
                out.add(new FieldDef(code, row.getRowNum(), codeCell.getColumnIndex(), valueCol, mode, formula));
            }
        }
        return out;
    }

    /**
     * Fixed code lists are checked first. Then yellow fill on the value cell or anywhere in the
     * row gives TOTAL. A green value cell gives SUGGESTED if it holds a formula or the row has a
     * "valor sugerido:" label, otherwise MANUAL. Everything else is AUTO.
     */
    private FieldMode fieldMode(String code, Cell value, org.apache.poi.ss.usermodel.Row row) {
        if ("564".equals(code)) return FieldMode.SUGGESTED;
        if ("203".equals(code)) return FieldMode.MANUAL;
        if (Set.of("897","898","899","903","904").contains(code)) return FieldMode.MANUAL;
        boolean yellow = isYellow(value.getCellStyle()) || rowHasYellow(row);
        if (yellow) return FieldMode.TOTAL;
        boolean green = isGreen(value.getCellStyle());
        if (green) return value.getCellType() == CellType.FORMULA || rowHasSuggested(row)
                ? FieldMode.SUGGESTED : FieldMode.MANUAL;
        return FieldMode.AUTO;
    }

    /**
     * Checks run in order. Row 0 is TITLE, a row holding 859 is TOTAL, and a row with fields and
     * either a TOTAL field or yellow fill is TOTAL. A dark-blue row is HEADER with more than one
     * text and SECTION otherwise.
     */
    private RowKind rowKind(org.apache.poi.ss.usermodel.Row row, List<Field> fields, List<String> texts, int zeroBasedRow) {
        if (zeroBasedRow == 0) return RowKind.TITLE;
        if (fields.stream().anyMatch(f -> "859".equals(f.code()))) return RowKind.TOTAL;
        if (!fields.isEmpty() && (fields.stream().anyMatch(f -> f.mode() == FieldMode.TOTAL) || rowHasYellow(row))) return RowKind.TOTAL;
        if (rowHasDarkBlue(row)) return texts.size() > 1 ? RowKind.HEADER : RowKind.SECTION;
        return RowKind.NORMAL;
    }

    /**
     * Collects distinct string cells in row order, leaving out codes, lone dots, "valor sugerido:"
     * labels and the fixed headings matched case-insensitively. For example, "Ventas", "Ventas",
     * "VALOR NETO" gives "Ventas".
     */
    private String description(org.apache.poi.ss.usermodel.Row row) {
        LinkedHashSet<String> parts = new LinkedHashSet<>();
        for (Cell c : row) {
            if (c.getCellType() != CellType.STRING) continue;
            String x = c.getStringCellValue() == null ? "" : c.getStringCellValue().trim();
            if (x.isBlank() || CODE.matcher(x).matches() || x.equals(".")) continue;
            if (x.toLowerCase(Locale.ROOT).startsWith("valor sugerido:") || x.matches("(?i)VALOR( BRUTO| NETO)?") || x.matches("(?i)IMPUESTO GENERADO") || x.matches("(?i)ISD PAGADO") || x.matches("(?i)PORCENTAJE")) continue;
            parts.add(x);
        }
        // Parts are joined with a spaced middle dot; no parts gives an empty string.
        return String.join("  ·  ", parts);
    }

    /**
     * Unlike description, this takes formatted text of every cell type, so numbers appear too;
     * only blanks and three-digit codes are dropped.
     */
    private List<String> rowStrings(org.apache.poi.ss.usermodel.Row row) {
        List<String> out = new ArrayList<>();
        for (Cell c : row) {
            String x = FORMATTER.formatCellValue(c).trim();
            if (!x.isBlank() && !CODE.matcher(x).matches()) out.add(x);
        }
        return out;
    }

    /**
     * For each "valor sugerido:" label, returns the first numeric or formula cell within three
     * columns to its right, formatted. For example, a label in C and a number in E gives E's
     * value. Returns "" when nothing matches.
     */
    private String suggestedForRow(Sheet sh, int row, FormulaEvaluator evaluator) {
        org.apache.poi.ss.usermodel.Row rr = sh.getRow(row);
        if (rr == null) return "";
        for (Cell c : rr) {
            String x = FORMATTER.formatCellValue(c).trim();
            if (!x.toLowerCase(Locale.ROOT).startsWith("valor sugerido:")) continue;
            // getLastCellNum is one past the last cell, and getCell returns null for absent cells,
            // which the null check skips.
            for (int col = c.getColumnIndex() + 1; col <= Math.min(c.getColumnIndex() + 3, rr.getLastCellNum()); col++) {
                Cell v = rr.getCell(col);
                if (v != null && (v.getCellType() == CellType.FORMULA || v.getCellType() == CellType.NUMERIC)) {
                    double n = numericValue(v, evaluator); return format(n);
                }
            }
        }
        return "";
    }

    private double suggestedNumericForRow(Sheet sh, int row, FormulaEvaluator evaluator) {
        return parseNumber(suggestedForRow(sh, row, evaluator));
    }

    /**
     * Linear search in sheet order; the first def with the code wins.
     */
    private Optional<FieldDef> field(List<FieldDef> defs, String code) {
        return defs.stream().filter(x -> code.equals(x.code)).findFirst();
    }

    private boolean rowHasSuggested(org.apache.poi.ss.usermodel.Row row) {
        for (Cell c : row) {
            String x = FORMATTER.formatCellValue(c).trim().toLowerCase(Locale.ROOT);
            if (x.startsWith("valor sugerido:")) return true;
        }
        return false;
    }

    private boolean rowHasYellow(org.apache.poi.ss.usermodel.Row row) {
        for (Cell c : row) if (isYellow(c.getCellStyle())) return true;
        return false;
    }

    private boolean rowHasDarkBlue(org.apache.poi.ss.usermodel.Row row) {
        for (Cell c : row) if (isDarkBlue(c.getCellStyle())) return true;
        return false;
    }

    /**
     * Green means the fill's hex is in a fixed set or the fill is a themed color with theme index
     * 9. Non-XSSF styles and missing fills are never green.
     */
    private boolean isGreen(CellStyle style) {
        if (style instanceof XSSFCellStyle xs) {
            XSSFColor c = xs.getFillForegroundXSSFColor();
            if (c == null) return false;
            String rgb = rgbHex(c);
            if (Set.of("CCFFCC","D9EAD3","E2F0D9","C6E0B4").contains(rgb)) return true;
            try { return c.isThemed() && c.getTheme() == 9; } catch (Exception ignored) { return false; }
        }
        return false;
    }

    /**
     * Unlike isGreen, yellow and dark blue compare exact hex values only, with no theme check.
     */
    private boolean isYellow(CellStyle style) {
        if (style instanceof XSSFCellStyle xs) {
            XSSFColor c = xs.getFillForegroundXSSFColor();
            if (c == null) return false;
            String rgb = rgbHex(c);
            return Set.of("FFCC66","FFD966","FFF2CC").contains(rgb);
        }
        return false;
    }

    private boolean isDarkBlue(CellStyle style) {
        if (style instanceof XSSFCellStyle xs) {
            XSSFColor c = xs.getFillForegroundXSSFColor();
            if (c == null) return false;
            String rgb = rgbHex(c);
            return Set.of("003399","000099","1F4E78").contains(rgb);
        }
        return false;
    }

    /**
     * Appends uppercase two-digit hex for every byte, e.g. bytes 0x12, 0xAB, 0x03 give "12AB03".
     * Null or fewer than three bytes give "", which matches no color set.
     */
    private String rgbHex(XSSFColor c) {
        byte[] rgb = c.getRGB();
        if (rgb == null || rgb.length < 3) return "";
        StringBuilder b = new StringBuilder();
        // Masking with 0xff turns negative Java bytes into 0–255 before formatting.
        for (byte x : rgb) b.append(String.format(Locale.ROOT, "%02X", x & 0xff));
        return b.toString();
    }

    /**
     * Overwrites four value cells with formulas built from other codes' value addresses, skipping
     * each one whose inputs are missing. 902 references 859's cell, so it builds on the formula
     * set just above.
     */
    private void enforceVerifiedFormulas(Sheet sh, List<FieldDef> defs) {
        setFormula(sh, defs, "601", binaryIfFormula(defs, "499", "564", true));
        setFormula(sh, defs, "602", binaryIfFormula(defs, "499", "564", false));
        String a699 = valueAddress(defs, "699");
        String a801 = valueAddress(defs, "801");
        if (!a699.isBlank() && !a801.isBlank()) {
            // 859 = 699 + 801.
            setFormula(sh, defs, "859", a699 + "+" + a801);
        }
        String a859 = valueAddress(defs, "859");
        String a898 = valueAddress(defs, "898");
        if (!a859.isBlank() && !a898.isBlank()) {
            // 902 = 859 - 898.
            setFormula(sh, defs, "902", a859 + "-" + a898);
        }
    }

    /**
     * Builds an IF that rounds the difference to 2 decimals. Example: 499 = 100 and 564 = 30 give
     * 601 = 70 and 602 = 0; with 564 = 130, 601 = 0 and 602 = 30. Returns "" when either code is
     * missing, which setFormula ignores.
     */
    private String binaryIfFormula(List<FieldDef> defs, String left, String right, boolean positive) {
        String a = valueAddress(defs, left), b = valueAddress(defs, right);
        if (a.isBlank() || b.isBlank()) return "";
        return positive
                ? "IF((" + a + "-" + b + ")>0,ROUND(" + a + "-" + b + ",2),0)"
                : "IF((" + a + "-" + b + ")<0,ROUND(-" + a + "+" + b + ",2),0)";
    }

    /**
     * A1 reference of the value cell, e.g. 0-based row 5, column 3 gives "D6".
     */
    private String valueAddress(List<FieldDef> defs, String code) {
        Optional<FieldDef> d = field(defs, code);
        return d.isEmpty() ? "" : new CellReference(d.get().row, d.get().valueCol).formatAsString();
    }

    /**
     * A blank formula leaves the template cell as it is.
     */
    private void setFormula(Sheet sh, List<FieldDef> defs, String code, String formula) {
        if (formula == null || formula.isBlank()) return;
        field(defs, code).ifPresent(d -> getOrCreate(sh, d.row, d.valueCol).setCellFormula(formula));
    }

    /**
     * Reads the cell's current value, evaluating formulas; the fallback applies only when the code
     * has no field or the read throws.
     */
    private double currentValue(List<FieldDef> defs, Sheet sh, FormulaEvaluator evaluator,
                                String code, double fallback) {
        Optional<FieldDef> d = field(defs, code);
        if (d.isEmpty()) return fallback;
        try {
            return numericValue(getOrCreate(sh, d.get().row, d.get().valueCol), evaluator);
        } catch (Exception ex) {
            return fallback;
        }
    }

    /**
     * BigDecimal.valueOf starts from the double's shortest decimal text, so 2.675 rounds HALF_UP
     * to 2.68.
     */
    private double round2(double value) {
        return BigDecimal.valueOf(value)
                .setScale(2, RoundingMode.HALF_UP).doubleValue();
    }
    private boolean editable(FieldMode m) { return m == FieldMode.MANUAL || m == FieldMode.SUGGESTED; }
    /**
     * Formulas with "[" or "#REF!" are treated as external or broken, which sends the cell to the
     * imported value in prepare.
     */
    private boolean isExternalFormula(String f) { return f != null && (f.contains("[") || f.contains("#REF!")); }
    /**
     * Example: code column 12 or more gives 2, column 10 or 11 gives 1, and anything left of
     * column 10 gives 0.
     */
    private int slot(int codeCol) { return codeCol >= 12 ? 2 : codeCol >= 10 ? 1 : 0; }
    private double manualDefault(String code) { return 0.0; }
    /**
     * Whole numbers print without decimals and others with two: 5.0 gives "5", 5.5 gives "5.50".
     */
    private String format(double v) { return Math.rint(v)==v ? String.format(Locale.US,"%.0f",v) : String.format(Locale.US,"%.2f",v); }

    /**
     * Creates the row and cell when missing, so even reads through it add empty cells to the
     * sheet.
     */
    private Cell getOrCreate(Sheet sh,int row,int col){org.apache.poi.ss.usermodel.Row r=sh.getRow(row); if(r==null)r=sh.createRow(row); Cell c=r.getCell(col); return c==null?r.createCell(col):c;}
    /**
     * The formula is removed first, so the cell holds a plain number that later evaluation leaves
     * alone.
     */
    private void setNumeric(Cell c,double v){ if(c.getCellType()==CellType.FORMULA) c.removeFormula(); c.setCellValue(v); }
    /**
     * Evaluates formula cells, mapping string results through parseNumber and booleans to 1 or 0.
     * Plain strings are parsed, and other types or any exception give 0.
     */
    private double numericValue(Cell c, FormulaEvaluator evaluator) {
        try {
            if (c.getCellType()==CellType.FORMULA) { CellValue cv = evaluator.evaluate(c); if(cv==null) return 0; return switch(cv.getCellType()){case NUMERIC->cv.getNumberValue();case STRING->parseNumber(cv.getStringValue());case BOOLEAN->cv.getBooleanValue()?1:0;default->0.0;}; }
            if(c.getCellType()==CellType.NUMERIC) return c.getNumericCellValue(); if(c.getCellType()!=CellType.STRING) return 0; return parseNumber(c.getStringCellValue());
        } catch(Exception e){return 0;}
    }
    /**
     * Commas are stripped as thousands separators, e.g. "1,234.50" gives 1234.5; null gives 0, and
     * blank or unparseable text also gives 0.
     */
    private double parseNumber(String s){ try{return Double.parseDouble((s==null?"0":s.trim()).replace(",",""));}catch(Exception e){return 0;} }

    /**
     * Template position, mode and original formula of one code; scanFieldDefs always sets valueCol
     * to codeCol + 1.
     */
    private record FieldDef(String code,int row,int codeCol,int valueCol,FieldMode mode,String formula) { }
}
