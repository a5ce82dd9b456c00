/*
 * Maps AIR withholding codes to F103 boxes by merging rows from a bundled TSV matrix, loaded once
 * per JVM, with user rows kept in a properties file and cached per instance. A lookup keeps the
 * rows whose effective date is on or before the transaction date and takes the latest one, with a
 * custom row winning a same-date tie. A DIRECT result with no retained box gets one read from the
 * F103 template of that period, and those reads are cached per sheet name. upsertCustom and
 * removeCustom rewrite the file and swap the instance cache. The export and import methods move
 * that file as a zip with a manifest or render the dated matrix view as a workbook.
 */
package com.pritelor.taxengine.modules.sri.extractor;

import com.pritelor.taxengine.core.data.DataPaths;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.poi.ss.usermodel.DataFormatter;

/**
 * Maps SRI AIR withholding codes to F103 form boxes, combining the bundled
 * dated matrix with user-defined entries. All dated rows are retained so a
 * lookup uses the mapping that was in force at the given date.
 */
public final class SriForm103EquivalenceService {

    /**
     * DIRECT names one base box and possibly a retained box, CONDITIONAL carries several candidate
     * boxes in baseBox, and EXCLUDE has no F103 box; mappingLabel, ruleLabel and the validation in
     * upsertCustom all branch on these three values.
     */
    public enum Rule {
        DIRECT,
        CONDITIONAL,
        EXCLUDE
    }

    /**
     * custom is true only for rows read from or written to the user file; selectEntry uses it to
     * break same-date ties, and originLabel uses it for display.
     */
    public record Entry(LocalDate effectiveDate,
                        String airCode,
                        String baseBox,
                        String retainedBox,
                        Rule rule,
                        String description,
                        String rateReference,
                        String source,
                        boolean custom) {

        /**
         * After this constructor every string component is non-null and trimmed, so callers can
         * call isBlank or equals without null checks. An airCode like " 3 12a " becomes "312A",
         * and a null rule becomes DIRECT; effectiveDate is left as given and may be null.
         */
        public Entry {
            airCode = normalizeAirCode(airCode);
            baseBox = trimNullToEmpty(baseBox);
            retainedBox = trimNullToEmpty(retainedBox);
            description = trimNullToEmpty(description);
            rateReference = trimNullToEmpty(rateReference);
            source = trimNullToEmpty(source);
            rule = rule == null ? Rule.DIRECT : rule;
        }

        /**
         * For example, base "303" with retained "353" gives "303 / ret. 353", and CONDITIONAL base
         * "411 422" gives "REQUIERE DEFINIR · 411, 422" through boxOptions.
         */
        public String mappingLabel() {
            return switch (rule) {
                case DIRECT -> baseBox + (retainedBox.isBlank() ? "" : " / ret. " + retainedBox);
                case CONDITIONAL -> "REQUIERE DEFINIR · " + formatBoxList(baseBox);
                case EXCLUDE -> "NO APLICA F103";
            };
        }

        public String originLabel() {
            return custom ? "Personalizada" : "Base PRITELOR";
        }
    }

    /**
     * Classpath location of the bundled tab-separated matrix; its first line is a header, and
     * loadBuiltinEntries reads eight columns per row.
     */
    private static final String matrixResourcePath = "/com/pritelor/taxengine/f103/equivalencias_f103.tsv";
    /**
     * Validates AIR codes in upsertCustom: three or four digits, then an optional letter and an
     * optional digit, so "344" and "344A1" pass and "34" fails.
     */
    private static final Pattern boxCodePattern = Pattern.compile("^[0-9]{3,4}[A-Z]?[0-9]?$", Pattern.CASE_INSENSITIVE);
    /**
     * Plain F103 box numbers of exactly three or four digits; it is used for base, retained and
     * template cell values alike.
     */
    private static final Pattern boxDigitsPattern = Pattern.compile("^[0-9]{3,4}$");
    /**
     * Shared by all instances and filled once under the class lock in loadBuiltinEntries; volatile
     * lets the unlocked fast path read a fully built list.
     */
    private static volatile List<Entry> builtinEntriesCache;
    /**
     * Keyed by template sheet name, each value maps a base box to its retained box; entries are
     * added once and never removed.
     */
    private static final Map<String, Map<String, String>> retainedBoxCache = new ConcurrentHashMap<>();

    private final Path configDirectory;
    /**
     * Null until the first customEntries call, then replaced only by writeCustomEntries; another
     * instance keeps its own copy, so it does not see this instance's writes.
     */
    private volatile List<Entry> customEntriesCache;
    /** Set when the custom file exists but cannot be read, so writeCustomEntries never overwrites it. */
    private volatile boolean customEntriesUnreadable;

    /**
     * The f103 folder under the data directory must exist before any custom file is written; if it
     * cannot be created, construction fails with IllegalStateException.
     */
    public SriForm103EquivalenceService() {
        DataPaths.get().ensureStructure();
        this.configDirectory = DataPaths.get().dataDir().resolve("f103");
        try {
            Files.createDirectories(configDirectory);
        } catch (IOException e) {
            throw new IllegalStateException("No fue posible preparar la configuración de equivalencias F103.", e);
        }
    }

    public Path configDir() {
        return configDirectory;
    }

    /**
     * A blank code or null date returns empty at once, without loading either source.
     */
    public Optional<Entry> resolve(String airCode, LocalDate transactionDate) {
        String normalized = normalizeAirCode(airCode);
        if (normalized.isBlank() || transactionDate == null) return Optional.empty();
        return Optional.ofNullable(selectEntry(allEntries(), normalized, transactionDate));
    }

    /**
     * Scans every row and keeps the best match by date. Example: builtin rows dated 2022-01-01 and
     * 2024-01-01 plus a custom row dated 2024-01-01, with transaction 2024-06-15, select the
     * custom 2024 row; with 2023-05-01 they select the builtin 2022 row. Between two rows of the
     * same origin and date, the first one seen stays selected.
     */
    private Entry selectEntry(List<Entry> entries, String normalizedAirCode, LocalDate transactionDate) {
        Entry selected = null;
        for (Entry candidate : entries) {
            if (!normalizedAirCode.equals(candidate.airCode())) continue;
            // Undated rows never apply, and rows dated after the transaction are skipped, so a
            // future rule does not act early.
            if (candidate.effectiveDate() == null || candidate.effectiveDate().isAfter(transactionDate)) continue;
            if (selected == null
                    || candidate.effectiveDate().isAfter(selected.effectiveDate())
                    || (candidate.effectiveDate().equals(selected.effectiveDate())
                    && candidate.custom() && !selected.custom())) {
                selected = candidate;
            }
        }
        // Only the chosen row is enriched, so the template is read at most once per lookup.
        return selected == null ? null : enrichRetainedBox(selected, transactionDate);
    }

    /**
     * The matrix identifies the income line to be declared. A missing
     * retained-value box of a DIRECT entry is resolved from the F103 template
     * of that transaction period.
     */
    public Entry enrichRetainedBox(Entry entry, LocalDate transactionDate) {
        // A retained box that is already set, including one typed by the user, is kept.
        // CONDITIONAL and EXCLUDE rows and rows with an empty base pass through unchanged.
        if (entry == null
                || entry.rule() != Rule.DIRECT
                || !entry.retainedBox().isBlank()
                || entry.baseBox().isBlank()) {
            return entry;
        }
        String retained = retainedBoxForBase(entry.baseBox(), transactionDate);
        // Records are immutable, so a found value yields a new Entry. The cached lists keep the
        // unenriched row.
        if (retained.isBlank()) return entry;
        return new Entry(entry.effectiveDate(), entry.airCode(), entry.baseBox(), retained,
                entry.rule(), entry.description(), entry.rateReference(), entry.source(), entry.custom());
    }

    /**
     * Only a single 3–4 digit base can match, so a CONDITIONAL list like "411, 422" gives "". A
     * null date uses today, and the lookup depends only on the year and month.
     */
    public String retainedBoxForBase(String baseBox, LocalDate transactionDate) {
        String normalized = trimNullToEmpty(baseBox);
        if (!boxDigitsPattern.matcher(normalized).matches()) return "";
        LocalDate reference = transactionDate == null ? LocalDate.now() : transactionDate;
        return boxTemplateValues(YearMonth.from(reference)).getOrDefault(normalized, "");
    }

    /**
     * Any failure in the template service falls back to the generic form name instead of
     * propagating.
     */
    public String templateLabel(LocalDate transactionDate) {
        try {
            return new SriTaxFormTemplateService().source103SheetName(transactionDate);
        } catch (Exception e) {
            return "Formulario 103";
        }
    }

    /**
     * The sheet name for the first day of the period is the cache key, so months sharing one
     * template open the workbook only once. Only base boxes of builtin DIRECT rows are searched,
     * so a base box found only in custom rows gets no retained value. An empty map from a missing
     * sheet, or a partial map after an exception, is cached for that sheet name as well.
     */
    private static Map<String, String> boxTemplateValues(YearMonth period) {
        SriTaxFormTemplateService templateService = new SriTaxFormTemplateService();
        LocalDate activeDate = period.atDay(1);
        String sheetName = templateService.source103SheetName(activeDate);
        return retainedBoxCache.computeIfAbsent(sheetName, cacheKey -> {
            Map<String, String> values = new LinkedHashMap<>();
            try (org.apache.poi.xssf.usermodel.XSSFWorkbook wb =
                         templateService.createWorkbookWith103Template(period.getYear(), period.getMonthValue())) {
                // The sheet named BORRADOR_103 is preferred; a workbook without it falls back to
                // its first sheet.
                org.apache.poi.ss.usermodel.Sheet sheet = wb.getSheet("BORRADOR_103");
                if (sheet == null && wb.getNumberOfSheets() > 0) sheet = wb.getSheetAt(0);
                if (sheet == null) return Map.of();
                DataFormatter formatter = new DataFormatter(Locale.ROOT);
                LinkedHashSet<String> boxList = new LinkedHashSet<>();
                for (Entry e : loadBuiltinEntries()) {
                    if (e.rule() == Rule.DIRECT && boxDigitsPattern.matcher(e.baseBox()).matches()) {
                        boxList.add(e.baseBox());
                    }
                }
                for (String box : boxList) {
                    String retained = findRetainedValue(sheet, box, formatter);
                    if (!retained.isBlank()) values.put(box, retained);
                }
            } catch (Exception ignored) {
                // Keep whatever was resolved before the failure.
            }
            return Map.copyOf(values);
        });
    }

    /**
     * Returns the first retained box found in any row that contains the base box. Example: a row
     * reading "Honorarios | 303 | 0.00 | 353" finds 303 in column 1 and skips "0.00", which is not
     * 3–4 digits, so it returns "353". Only cells to the right of the base count, and a number
     * equal to the base is skipped.
     */
    private static String findRetainedValue(org.apache.poi.ss.usermodel.Sheet sheet,
                                            String baseBox,
                                            DataFormatter formatter) {
        for (org.apache.poi.ss.usermodel.Row row : sheet) {
            int boxColumn = -1;
            for (org.apache.poi.ss.usermodel.Cell cell : row) {
                String value = formatter.formatCellValue(cell).trim();
                if (baseBox.equals(value)) {
                    boxColumn = cell.getColumnIndex();
                    break;
                }
            }
            // Rows without the base box are skipped, so the first row that has it and a later box
            // number decides the result.
            if (boxColumn < 0) continue;
            for (org.apache.poi.ss.usermodel.Cell cell : row) {
                if (cell.getColumnIndex() <= boxColumn) continue;
                String value = formatter.formatCellValue(cell).trim();
                if (boxDigitsPattern.matcher(value).matches() && !value.equals(baseBox)) {
                    return value;
                }
            }
        }
        return "";
    }

    /**
     * @return the rule in force at {@code asOf} for every known AIR code. This
     * is the matrix view; later dated rules are not exposed before they apply.
     */
    public List<Entry> rowsAt(LocalDate asOf) {
        // A null asOf means today. The TreeSet gives each code once in sorted order, and a code
        // whose rows all start after asOf is left out. Each selected row goes through
        // enrichRetainedBox, so this view can open template workbooks.
        LocalDate effectiveAsOf = asOf == null ? LocalDate.now() : asOf;
        List<Entry> all = allEntries();
        TreeSet<String> codes = new TreeSet<>();
        for (Entry entry : all) codes.add(entry.airCode());
        List<Entry> rows = new ArrayList<>();
        for (String code : codes) {
            Entry selected = selectEntry(all, code, effectiveAsOf);
            if (selected != null) rows.add(selected);
        }
        return List.copyOf(rows);
    }

    /**
     * @return full historical records, newest first within each AIR code.
     */
    public List<Entry> history() {
        // Rows are not enriched. Within one code they are ordered newest first; because the sort
        // is stable and builtin rows come before custom rows in allEntries, a builtin row appears
        // before a custom row of the same date.
        List<Entry> rows = new ArrayList<>(allEntries());
        rows.sort(Comparator.comparing(Entry::airCode)
                .thenComparing(Entry::effectiveDate, Comparator.reverseOrder()));
        return List.copyOf(rows);
    }

    public List<Entry> historyForCode(String airCode) {
        String normalized = normalizeAirCode(airCode);
        return history().stream()
                .filter(entry -> entry.airCode().equals(normalized))
                .toList();
    }

    /**
     * Loads lazily and caches. A missing or unreadable file is cached as an empty list, so a file
     * that appears later is not seen until this instance writes.
     */
    public List<Entry> customEntries() {
        List<Entry> current = customEntriesCache;
        if (current != null) return current;

        Path file = customFilePath();
        if (!Files.isRegularFile(file)) {
            customEntriesCache = List.of();
            return customEntriesCache;
        }

        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            properties.load(in);
        } catch (Exception ignored) {
            customEntriesUnreadable = true;
            customEntriesCache = List.of();
            return customEntriesCache;
        }

        // The count key bounds the loop: keys past count are ignored, and a missing or non-numeric
        // count reads as zero entries.
        int count = parseIntOrDefault(properties.getProperty("count"), 0);
        List<Entry> loaded = new ArrayList<>();
        for (int index = 1; index <= count; index++) {
            String prefix = "entry." + index + ".";
            try {
                String airCode = normalizeAirCode(properties.getProperty(prefix + "air_code", ""));
                if (airCode.isBlank()) continue;
                LocalDate effectiveDate = LocalDate.parse(properties.getProperty(prefix + "effective_date"));
                // The rule text is trimmed and upper-cased, so " direct" is read as DIRECT; an
                // unknown name throws and drops only that row.
                Rule rule = Rule.valueOf(properties.getProperty(prefix + "rule", Rule.DIRECT.name())
                        .trim()
                        .toUpperCase(Locale.ROOT));
                loaded.add(new Entry(
                        effectiveDate,
                        airCode,
                        properties.getProperty(prefix + "base_box", ""),
                        properties.getProperty(prefix + "retained_box", ""),
                        rule,
                        properties.getProperty(prefix + "description", ""),
                        properties.getProperty(prefix + "rate_reference", ""),
                        "Configuración del usuario",
                        true));
            } catch (Exception ignored) {
                // Keep valid entries. A single damaged row should not hide the rest
                // of the user's configuration.
            }
        }
        // Same order as the builtin list, code then date; the cached list is immutable.
        loaded.sort(Comparator.comparing(Entry::airCode).thenComparing(Entry::effectiveDate));
        customEntriesCache = List.copyOf(loaded);
        return customEntriesCache;
    }

    /**
     * Validates, then replaces any custom row with the same code and effective date, or adds one,
     * and rewrites the whole file. Example: CONDITIONAL with base "411 422;432" is stored as "411,
     * 422, 432". EXCLUDE accepts any base text. The stored row has an empty rate reference.
     */
    public void upsertCustom(String airCode,
                             String description,
                             LocalDate effectiveDate,
                             String baseBox,
                             String retainedBox,
                             Rule rule) throws IOException {
        String normalizedCode = normalizeAirCode(airCode);
        String normalizedBase = trimNullToEmpty(baseBox);
        String normalizedRetained = trimNullToEmpty(retainedBox);
        Rule normalizedRule = rule == null ? Rule.DIRECT : rule;

        // The code is checked after normalization, so " 344 a1" passes as "344A1".
        if (!boxCodePattern.matcher(normalizedCode).matches()) {
            throw new IllegalArgumentException("Código AIR inválido.");
        }
        if (effectiveDate == null) {
            throw new IllegalArgumentException("Indique la fecha de vigencia.");
        }
        if (normalizedRule == Rule.DIRECT && !boxDigitsPattern.matcher(normalizedBase).matches()) {
            throw new IllegalArgumentException("Ingrese un casillero base F103 válido de 3 o 4 dígitos.");
        }
        if (normalizedRule == Rule.CONDITIONAL) {
            List<String> options = boxOptions(normalizedBase);
            // A CONDITIONAL rule needs at least two distinct options; "411, 411" collapses to one
            // option and is rejected.
            if (options.size() < 2 || options.stream().anyMatch(option -> !boxDigitsPattern.matcher(option).matches())) {
                throw new IllegalArgumentException(
                        "Para una regla que requiere selección, ingrese al menos dos casilleros válidos separados por coma. Ej.: 411, 422, 432.");
            }
            normalizedBase = String.join(", ", options);
        }
        if (!normalizedRetained.isBlank() && !boxDigitsPattern.matcher(normalizedRetained).matches()) {
            throw new IllegalArgumentException("El casillero de valor retenido debe tener 3 o 4 dígitos.");
        }

        List<Entry> next = new ArrayList<>(customEntries());
        // The code and date pair is the identity of a custom row, so saving the same pair again
        // overwrites it instead of adding a duplicate.
        next.removeIf(entry -> entry.airCode().equals(normalizedCode)
                && entry.effectiveDate().equals(effectiveDate));
        next.add(new Entry(effectiveDate, normalizedCode, normalizedBase, normalizedRetained,
                normalizedRule, description, "", "Configuración del usuario", true));
        writeCustomEntries(next);
    }

    /**
     * Only an exact code and date match is removed, and the file is rewritten only when a row was
     * removed. Objects.equals makes a null date match only rows whose date is null.
     */
    public boolean removeCustom(String airCode, LocalDate effectiveDate) throws IOException {
        String normalizedCode = normalizeAirCode(airCode);
        List<Entry> next = new ArrayList<>(customEntries());
        boolean removed = next.removeIf(entry -> entry.airCode().equals(normalizedCode)
                && Objects.equals(entry.effectiveDate(), effectiveDate));
        if (removed) writeCustomEntries(next);
        return removed;
    }

    /**
     * Writes the rowsAt view for asOf, not the history, and creates missing parent folders first.
     * An existing destination is overwritten.
     */
    public Path exportMatrixExcel(Path destination, LocalDate asOf) throws Exception {
        Path safeDestination = Objects.requireNonNull(destination, "Archivo de destino requerido");
        Path parent = safeDestination.toAbsolutePath().getParent();
        if (parent != null) Files.createDirectories(parent);

        try (org.apache.poi.xssf.usermodel.XSSFWorkbook workbook = new org.apache.poi.xssf.usermodel.XSSFWorkbook()) {
            org.apache.poi.ss.usermodel.Sheet sheet = workbook.createSheet("EQUIVALENCIAS_F103");
            String[] headers = {
                    "Código AIR", "Concepto", "Vigencia desde", "Se declara en F103",
                    "Se declara retención en casillero", "Regla", "Origen", "Referencia"
            };
            org.apache.poi.ss.usermodel.Row header = sheet.createRow(0);
            for (int i = 0; i < headers.length; i++) header.createCell(i).setCellValue(headers[i]);

            int rowIndex = 1;
            for (Entry entry : rowsAt(asOf)) {
                org.apache.poi.ss.usermodel.Row row = sheet.createRow(rowIndex++);
                row.createCell(0).setCellValue(entry.airCode());
                row.createCell(1).setCellValue(entry.description());
                row.createCell(2).setCellValue(entry.effectiveDate().toString());
                // CONDITIONAL bases are re-rendered as a comma list, so raw input like "411422"
                // appears as "411, 422".
                row.createCell(3).setCellValue(entry.rule() == Rule.CONDITIONAL
                        ? formatBoxList(entry.baseBox()) : entry.baseBox());
                row.createCell(4).setCellValue(entry.retainedBox());
                row.createCell(5).setCellValue(ruleLabel(entry.rule()));
                row.createCell(6).setCellValue(entry.originLabel());
                row.createCell(7).setCellValue(entry.source());
            }
            // POI column widths are in 1/256ths of a character, so these are 14, 65 and 22
            // characters.
            sheet.setColumnWidth(0, 14 * 256);
            sheet.setColumnWidth(1, 65 * 256);
            for (int i = 2; i < headers.length; i++) sheet.setColumnWidth(i, 22 * 256);
            try (OutputStream out = Files.newOutputStream(safeDestination)) {
                workbook.write(out);
            }
        }
        return safeDestination;
    }

    /**
     * The zip holds a manifest with type, format version, timestamp and entry count, plus the raw
     * custom file bytes, which are empty when no file exists. The count comes from the cached
     * entries, while the bytes come from the file on disk.
     */
    public Path exportCustomPackage(Path destination) throws Exception {
        Path safeDestination = Objects.requireNonNull(destination, "Archivo de destino requerido");
        Path parent = safeDestination.toAbsolutePath().getParent();
        if (parent != null) Files.createDirectories(parent);

        Properties manifest = new Properties();
        manifest.setProperty("type", "PRITELOR_F103_EQUIVALENCIAS");
        manifest.setProperty("format_version", "1");
        manifest.setProperty("created_at", OffsetDateTime.now().toString());
        manifest.setProperty("entries", Integer.toString(customEntries().size()));

        ByteArrayOutputStream manifestBytes = new ByteArrayOutputStream();
        manifest.store(manifestBytes, "PRITELOR F103 equivalence configuration");
        byte[] customBytes = Files.isRegularFile(customFilePath())
                ? Files.readAllBytes(customFilePath()) : new byte[0];

        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(safeDestination))) {
            zip.putNextEntry(new ZipEntry("manifest.properties"));
            zip.write(manifestBytes.toByteArray());
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("f103_custom.properties"));
            zip.write(customBytes);
            zip.closeEntry();
        }
        return safeDestination;
    }

    /**
     * Every custom row in the package is passed through upsertCustom, so it is validated, merges
     * with existing rows by code and date, and is saved to disk one row at a time. If a later row
     * has a bad date, rule or box, an exception propagates and the rows imported before it stay
     * saved. The result counts the rows upserted.
     */
    public int importCustomPackage(Path source) throws Exception {
        if (source == null || !Files.isRegularFile(source)) {
            throw new IllegalArgumentException("Seleccione un paquete de equivalencias F103 válido.");
        }

        Properties manifest = new Properties();
        byte[] importedCustom = null;
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(source))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                // transferTo reads only up to the end of the current zip entry, so each name gets
                // its own buffer.
                zip.transferTo(buffer);
                if ("manifest.properties".equals(entry.getName())) {
                    manifest.load(new ByteArrayInputStream(buffer.toByteArray()));
                } else if ("f103_custom.properties".equals(entry.getName())) {
                    importedCustom = buffer.toByteArray();
                }
            }
        }

        // A package missing the manifest type or the custom entry is rejected before anything is
        // written.
        if (!"PRITELOR_F103_EQUIVALENCIAS".equals(manifest.getProperty("type")) || importedCustom == null) {
            throw new IllegalArgumentException("El archivo no corresponde a una configuración F103 exportada por PRITELOR.");
        }

        Path temp = Files.createTempFile("pritelor-f103-import-", ".properties");
        try {
            Files.write(temp, importedCustom);
            Properties custom = new Properties();
            try (InputStream in = Files.newInputStream(temp)) {
                custom.load(in);
            }
            int count = parseIntOrDefault(custom.getProperty("count"), 0);
            int imported = 0;
            for (int index = 1; index <= count; index++) {
                String prefix = "entry." + index + ".";
                String airCode = custom.getProperty(prefix + "air_code", "");
                if (airCode.isBlank()) continue;
                // The rule text goes to Rule.valueOf as is, unlike customEntries, so it must match
                // the enum name exactly.
                upsertCustom(
                        airCode,
                        custom.getProperty(prefix + "description", ""),
                        LocalDate.parse(custom.getProperty(prefix + "effective_date")),
                        custom.getProperty(prefix + "base_box", ""),
                        custom.getProperty(prefix + "retained_box", ""),
                        Rule.valueOf(custom.getProperty(prefix + "rule", Rule.DIRECT.name())));
                imported++;
            }
            return imported;
        } finally {
            // The temporary copy is deleted whether the import succeeds or throws.
            Files.deleteIfExists(temp);
        }
    }

    /**
     * Builds a new mutable list on each call, with builtin rows first and then custom rows; it
     * reflects the instance cache at call time.
     */
    private List<Entry> allEntries() {
        List<Entry> merged = new ArrayList<>(loadBuiltinEntries());
        merged.addAll(customEntries());
        return merged;
    }

    /**
     * Double-checked locking loads the matrix once per JVM. A missing resource throws without
     * setting the cache, so the next call tries again.
     */
    private static List<Entry> loadBuiltinEntries() {
        List<Entry> cached = builtinEntriesCache;
        if (cached != null) return cached;

        synchronized (SriForm103EquivalenceService.class) {
            if (builtinEntriesCache != null) return builtinEntriesCache;

            List<Entry> entries = new ArrayList<>();
            try (InputStream in = SriForm103EquivalenceService.class.getResourceAsStream(matrixResourcePath)) {
                if (in == null) {
                    throw new IllegalStateException("No se encontró la matriz interna de equivalencias F103.");
                }
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8))) {
                    String line;
                    boolean header = true;
                    while ((line = reader.readLine()) != null) {
                        if (header) {
                            header = false;
                            continue;
                        }
                        // The -1 limit keeps trailing empty cells, so a row with blank description
                        // or source columns still has eight cells. Rows with fewer than eight are
                        // skipped.
                        String[] cells = line.split("\\t", -1);
                        if (cells.length < 8) continue;
                        try {
                            // Column order is date, code, base, retained, rule, description, rate
                            // reference, source; a bad date or rule name drops only that row.
                            entries.add(new Entry(
                                    LocalDate.parse(cells[0]),
                                    cells[1],
                                    cells[2],
                                    cells[3],
                                    Rule.valueOf(cells[4]),
                                    cells[5],
                                    cells[6],
                                    cells[7],
                                    false));
                        } catch (Exception ignored) {
                            // A malformed row must not invalidate every other
                            // equivalence in the bundled matrix.
                        }
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("No fue posible leer la matriz interna F103.", e);
            }
            entries.sort(Comparator.comparing(Entry::airCode).thenComparing(Entry::effectiveDate));
            builtinEntriesCache = List.copyOf(entries);
            return builtinEntriesCache;
        }
    }

    /**
     * Splits on commas, semicolons, slashes, pipes or whitespace, and removes duplicates while
     * keeping first-seen order. One unbroken digit run longer than four characters whose length is
     * a multiple of three is cut into 3-digit boxes: "411422432" gives 411, 422, 432, while "4114"
     * stays one item.
     */
    public static List<String> boxOptions(String baseBox) {
        String normalized = trimNullToEmpty(baseBox);
        if (normalized.isBlank()) return List.of();
        String[] raw = normalized.split("[,;/|\\s]+");
        List<String> values = new ArrayList<>();
        if (raw.length == 1 && normalized.matches("\\d+") && normalized.length() > 4 && normalized.length() % 3 == 0) {
            for (int offset = 0; offset < normalized.length(); offset += 3) {
                values.add(normalized.substring(offset, offset + 3));
            }
        } else {
            for (String part : raw) {
                String item = trimNullToEmpty(part);
                if (!item.isBlank()) values.add(item);
            }
        }
        return values.stream().distinct().toList();
    }

    public static String formatBoxList(String baseBox) {
        return String.join(", ", boxOptions(baseBox));
    }

    /**
     * Ends the day before the next later-dated row of the same code from either source. Example:
     * rows from 2022-01-01 and 2024-01-01 give 2023-12-31 for the first; the latest row returns
     * empty because it has no end.
     */
    public Optional<LocalDate> effectiveUntil(Entry entry) {
        if (entry == null || entry.effectiveDate() == null) return Optional.empty();
        LocalDate nextStart = allEntries().stream()
                .filter(candidate -> candidate.airCode().equals(entry.airCode()))
                .filter(candidate -> candidate.effectiveDate() != null
                        && candidate.effectiveDate().isAfter(entry.effectiveDate()))
                .map(Entry::effectiveDate)
                .min(LocalDate::compareTo)
                .orElse(null);
        return nextStart == null ? Optional.empty() : Optional.of(nextStart.minusDays(1));
    }

    /**
     * Opens the template for the month of the date, or of today, on every call without caching. It
     * searches rows that contain the box and returns the first non-empty description. Any failure
     * or a miss gives "Casillero " plus the box.
     */
    public String boxDescription(String box, LocalDate transactionDate) {
        String normalized = trimNullToEmpty(box);
        if (!boxDigitsPattern.matcher(normalized).matches()) {
            return "Casillero " + normalized;
        }
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook workbook = new SriTaxFormTemplateService()
                .createWorkbookWith103Template(
                        (transactionDate == null ? LocalDate.now() : transactionDate).getYear(),
                        (transactionDate == null ? LocalDate.now() : transactionDate).getMonthValue())) {
            org.apache.poi.ss.usermodel.Sheet sheet = workbook.getSheet("BORRADOR_103");
            if (sheet == null && workbook.getNumberOfSheets() > 0) {
                sheet = workbook.getSheetAt(0);
            }
            if (sheet == null) return "Casillero " + normalized;

            DataFormatter formatter = new DataFormatter(Locale.ROOT);
            for (org.apache.poi.ss.usermodel.Row row : sheet) {
                int boxColumn = -1;
                for (org.apache.poi.ss.usermodel.Cell cell : row) {
                    if (normalized.equals(formatter.formatCellValue(cell).trim())) {
                        boxColumn = cell.getColumnIndex();
                        break;
                    }
                }
                if (boxColumn < 0) continue;

                String objectiveConcept = "";
                // The longest non-numeric text cell before the box column in the
                // same row is taken as the box description.
                for (org.apache.poi.ss.usermodel.Cell cell : row) {
                    if (cell.getColumnIndex() >= boxColumn) continue;
                    String candidate = formatter.formatCellValue(cell).trim();
                    if (candidate.length() > objectiveConcept.length()
                            && !candidate.matches("\\d+(?:[.,]\\d+)?")) {
                        objectiveConcept = candidate;
                    }
                }
                if (!objectiveConcept.isBlank()) return objectiveConcept;
            }
        } catch (Exception ignored) {
            // Fall back to the generic box label when the template cannot be read.
        }
        return "Casillero " + normalized;
    }

    /**
     * A null rule gets the DIRECT label, matching the default in the Entry constructor.
     */
    public static String ruleLabel(Rule rule) {
        return switch (rule == null ? Rule.DIRECT : rule) {
            case DIRECT -> "Automática";
            case CONDITIONAL -> "Requiere selección";
            case EXCLUDE -> "No aplica F103";
        };
    }

    private Path customFilePath() {
        return configDirectory.resolve("equivalencias_custom.properties");
    }

    /**
     * Sorts the caller's list in place, so callers pass a mutable copy. Only code, description,
     * date, base, retained and rule are written; the source label is restored on reload. The file
     * is written to a ".tmp" sibling and moved over the target, atomically where the file system
     * allows. The cache is replaced only after the move succeeds, so a failed write leaves the
     * previous list in effect.
     */
    private void writeCustomEntries(List<Entry> entries) throws IOException {
        if (customEntriesUnreadable) {
            throw new IOException("No fue posible leer la configuración personalizada de equivalencias F103 existente; no se sobrescribirá.");
        }
        entries.sort(Comparator.comparing(Entry::airCode).thenComparing(Entry::effectiveDate));
        Properties properties = new Properties();
        properties.setProperty("count", Integer.toString(entries.size()));
        int index = 1;
        for (Entry entry : entries) {
            String prefix = "entry." + index++ + ".";
            properties.setProperty(prefix + "air_code", entry.airCode());
            properties.setProperty(prefix + "description", entry.description());
            properties.setProperty(prefix + "effective_date", entry.effectiveDate().toString());
            properties.setProperty(prefix + "base_box", entry.baseBox());
            properties.setProperty(prefix + "retained_box", entry.retainedBox());
            properties.setProperty(prefix + "rule", entry.rule().name());
        }

        Path target = customFilePath();
        Path temp = target.resolveSibling(target.getFileName() + ".tmp");
        try (OutputStream out = Files.newOutputStream(temp)) {
            properties.store(out, "PRITELOR F103 custom equivalences");
        }
        try {
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
        }
        customEntriesCache = List.copyOf(entries);
    }

    /**
     * A null or non-numeric value returns the default; Integer.parseInt throws
     * NumberFormatException for both.
     */
    private static int parseIntOrDefault(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    /**
     * All whitespace is removed, including inside the code, and letters are upper-cased with the
     * root locale, so "344 a1" and "344A1" are the same code.
     */
    private static String normalizeAirCode(String airCode) {
        return trimNullToEmpty(airCode).replaceAll("\\s+", "").toUpperCase(Locale.ROOT);
    }

    private static String trimNullToEmpty(String value) {
        return value == null ? "" : value.trim();
    }
}
