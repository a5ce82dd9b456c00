/*
 * Maps AIR withholding codes to F103 form boxes by effective date, combining a built-in
 * tab-separated matrix read once from the classpath with user entries kept in a properties file
 * under the data directory. A lookup takes the latest entry dated on or before the target date,
 * preferring a user entry on a date tie, and then fills a missing retained-value box from the F103
 * template of that month. The embedded list and the retained-box pairs are cached statically for
 * all instances, while the user list is cached per instance and replaced after each save. Every
 * write of user entries goes through saveCustom, which refuses to run once the existing file
 * failed to load. The same data is exported as an Excel matrix or a zip package, and such a
 * package can be imported back.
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

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Mantiene la matriz de equivalencias AIR -> F103 y permite configurar excepciones.
 * La base interna se conserva separada de las personalizaciones del usuario.
 */
public final class SriForm103EquivalenceService {
    /**
     * Classpath resource whose first line is a header; each later line needs at least eight
     * tab-separated fields: date, code, base box, retained box, rule, description, rate reference
     * and source.
     */
    private static final String RESOURCE = "/com/pritelor/taxengine/f103/equivalencias_f103.tsv";
    /**
     * Three or four digits, then an optional letter and an optional digit, so "312" and "332B"
     * match while "31" does not.
     */
    private static final Pattern AIR_CODE = Pattern.compile("^[0-9]{3,4}[A-Z]?[0-9]?$", Pattern.CASE_INSENSITIVE);
    /**
     * F103 boxes are plain three- or four-digit numbers; the same check is applied to template
     * cells when searching for pairs.
     */
    private static final Pattern BOX_CODE = Pattern.compile("^[0-9]{3,4}$");
    /**
     * Filled lazily under a class lock with double-checked reads, so the resource is parsed once
     * per class loader.
     */
    private static volatile List<Entry> embeddedCache;
    /**
     * Keyed by template sheet name, so months that share one template share one map; nothing in
     * this class removes entries.
     */
    private static final Map<String, Map<String, String>> retainedPairCache = new ConcurrentHashMap<>();
    private final Path configDir;
    /**
     * Null until the first read; saveCustom replaces it so later reads skip the file.
     */
    private volatile List<Entry> customCache;
    /**
     * Set when the file exists but cannot be loaded; nothing here resets it, so saves stay blocked
     * for this instance's lifetime.
     */
    private volatile boolean customUnreadable;

    /**
     * DIRECT names one base box; CONDITIONAL keeps several candidate boxes in baseBox as a
     * comma-separated list; EXCLUDE marks codes not declared on F103.
     */
    public enum Rule {DIRECT, CONDITIONAL, EXCLUDE}

    public record Entry(LocalDate effectiveDate, String airCode, String baseBox, String retainedBox,
                        Rule rule, String description, String rateReference, String source, boolean custom) {
        /**
         * Every text field becomes trimmed and never null, the code also loses inner spaces and is
         * upper-cased, and a null rule becomes DIRECT; effectiveDate is left as given.
         */
        public Entry {
            airCode = normalizeCode(airCode);
            baseBox = n(baseBox);
            retainedBox = n(retainedBox);
            description = n(description);
            rateReference = n(rateReference);
            source = n(source);
            rule = rule == null ? Rule.DIRECT : rule;
        }

        public String mappingLabel() {
            return switch (rule) {
                // For example base "303" with retained "353" gives "303 / ret. 353", and a blank
                // retained box gives just "303".
                case DIRECT -> baseBox + (retainedBox.isBlank() ? "" : " / ret. " + retainedBox);
                // The stored list is normalized for display, so "411;422" shows as "411, 422".
                case CONDITIONAL -> "REQUIERE DEFINIR · " + formatBoxList(baseBox);
                case EXCLUDE -> "NO APLICA F103";
            };
        }

        public String originLabel() {
            return custom ? "Personalizada" : "Base PRITELOR";
        }
    }

    public SriForm103EquivalenceService() {
        // The data folder structure is created before its path is resolved; if the f103 subfolder
        // cannot be created the service cannot be constructed at all.
        DataPaths.get().ensureStructure();
        this.configDir = DataPaths.get().dataDir().resolve("f103");
        try {
            Files.createDirectories(configDir);
        } catch (IOException ex) {
            throw new IllegalStateException("No fue posible preparar la configuración de equivalencias F103.", ex);
        }
    }

    /** Carpeta donde se guarda la configuración personalizada. */
    public Path configDir() {
        return configDir;
    }

    /**
     * Returns empty for a blank code or a null date; otherwise the embedded and user lists are
     * merged again on each call.
     */
    public Optional<Entry> resolve(String airCode, LocalDate date) {
        String code = normalizeCode(airCode);
        if (code.isBlank() || date == null) return Optional.empty();
        return Optional.ofNullable(resolveFrom(mergedEntries(), code, date));
    }

    /**
     * Linear scan that skips other codes, undated entries and entries dated after the target,
     * keeping the newest remaining one. Example: an embedded and a user entry both dated
     * 2023-01-01 with target 2024-05-10 yield the user entry, and an entry dated 2025-01-01 is
     * ignored.
     */
    private Entry resolveFrom(List<Entry> entries, String code, LocalDate date) {
        Entry best = null;
        for (Entry e : entries) {
            if (!code.equals(e.airCode()) || e.effectiveDate() == null || e.effectiveDate().isAfter(date)) continue;
            if (best == null || e.effectiveDate().isAfter(best.effectiveDate())
                    || (e.effectiveDate().equals(best.effectiveDate()) && e.custom() && !best.custom())) {
                best = e;
            }
        }
        return best == null ? null : enrichRetainedBox(best, date);
    }

    /**
     * Completa el casillero de valor retenido desde la plantilla F103 vigente
     * para el mismo casillero base.
     */
    public Entry enrichRetainedBox(Entry entry, LocalDate date) {
        // Only DIRECT entries that have a base box but no retained box are enriched; records are
        // immutable, so a new Entry is built with just that field filled.
        if (entry == null || entry.rule() != Rule.DIRECT) return entry;
        if (!entry.retainedBox().isBlank() || entry.baseBox().isBlank()) return entry;
        String retained = retainedBoxForBase(entry.baseBox(), date);
        if (retained.isBlank()) return entry;
        return new Entry(entry.effectiveDate(), entry.airCode(), entry.baseBox(), retained,
                entry.rule(), entry.description(), entry.rateReference(), entry.source(), entry.custom());
    }

    /**
     * Devuelve el casillero de valor retenido asociado a un casillero base F103,
     * según la plantilla correspondiente al mes de la fecha indicada.
     */
    public String retainedBoxForBase(String baseBox, LocalDate date) {
        String base = n(baseBox);
        // Anything that is not a box code returns "" without loading a template.
        if (!BOX_CODE.matcher(base).matches()) return "";
        // A null date falls back to the current month.
        YearMonth ym = YearMonth.from(date == null ? LocalDate.now() : date);
        return retainedPairs(ym).getOrDefault(base, "");
    }

    /** Nombre orientativo de la plantilla usada para la vista actual. */
    public String templateLabel(LocalDate date) {
        // Any failure while naming the template falls back to the generic label instead of
        // propagating.
        try {
            return new SriTaxFormTemplateService().source103SheetName(date);
        } catch (Exception ex) {
            return "Formulario 103";
        }
    }

    /**
     * Builds the base-to-retained map for the month's template on first use of its sheet name.
     * Only base boxes of embedded DIRECT entries are searched, so a base box that appears only in
     * user entries gets no pair. Exceptions while opening or reading the workbook are swallowed,
     * and whatever was collected is frozen with Map.copyOf and cached.
     */
    private static Map<String, String> retainedPairs(YearMonth ym) {
        SriTaxFormTemplateService templateService = new SriTaxFormTemplateService();
        String cacheKey = templateService.source103SheetName(ym.atDay(1));
        return retainedPairCache.computeIfAbsent(cacheKey, key -> {
            LinkedHashMap<String, String> out = new LinkedHashMap<>();
            try (XSSFWorkbook wb = templateService.createWorkbookWith103Template(ym.getYear(), ym.getMonthValue())) {
                // The sheet named BORRADOR_103 is preferred and the first sheet is the fallback.
                Sheet sh = wb.getSheet("BORRADOR_103");
                if (sh == null && wb.getNumberOfSheets() > 0) sh = wb.getSheetAt(0);
                if (sh == null) return Map.of();
                DataFormatter fmt = new DataFormatter(Locale.ROOT);
                LinkedHashSet<String> bases = new LinkedHashSet<>();
                for (Entry e : embeddedEntries()) {
                    if (e.rule() == Rule.DIRECT && BOX_CODE.matcher(e.baseBox()).matches()) bases.add(e.baseBox());
                }
                for (String base : bases) {
                    String paired = findPairedCodeOnRow(sh, base, fmt);
                    if (!paired.isBlank()) out.put(base, paired);
                }
            } catch (Exception ignored) {
            }
            return Map.copyOf(out);
        });
    }

    /**
     * Scans rows from the top for a cell whose formatted text equals the base box, then returns
     * the first box code to the right of it that differs from the base. Example: a row holding
     * "Honorarios", "303", "" and "353" gives "353". If a matching row has no such code the scan
     * moves on to later rows, and "" means no pair was found.
     */
    private static String findPairedCodeOnRow(Sheet sh, String base, DataFormatter fmt) {
        for (Row row : sh) {
            int baseCol = -1;
            for (Cell c : row) {
                if (base.equals(fmt.formatCellValue(c).trim())) {
                    baseCol = c.getColumnIndex();
                    break;
                }
            }
            if (baseCol < 0) continue;
            // El casillero retenido es el primer código de casillero a la derecha
            // del casillero base en la misma fila.
            for (Cell c : row) {
                if (c.getColumnIndex() <= baseCol) continue;
                String v = fmt.formatCellValue(c).trim();
                if (BOX_CODE.matcher(v).matches() && !v.equals(base)) return v;
            }
        }
        return "";
    }

    /** Filas vigentes a una fecha: una por código AIR con regla definida. */
    public List<Entry> rowsAt(LocalDate date) {
        // One resolved entry per distinct code, in TreeSet string order, so "1000" sorts before
        // "303"; codes whose entries all start after the target date are left out.
        LocalDate target = date == null ? LocalDate.now() : date;
        List<Entry> merged = mergedEntries();
        TreeSet<String> codes = new TreeSet<>();
        for (Entry e : merged) codes.add(e.airCode());
        List<Entry> out = new ArrayList<>();
        for (String code : codes) {
            Entry e = resolveFrom(merged, code, target);
            if (e != null) out.add(e);
        }
        return List.copyOf(out);
    }

    /** Historial completo: base + personalizaciones. */
    public List<Entry> history() {
        List<Entry> out = new ArrayList<>(mergedEntries());
        // Sorted by code ascending, then newest effective date first within each code.
        out.sort(Comparator.comparing(Entry::airCode).thenComparing(Entry::effectiveDate, Comparator.reverseOrder()));
        return List.copyOf(out);
    }

    public List<Entry> historyForCode(String airCode) {
        String code = normalizeCode(airCode);
        // The argument is normalized the same way as stored codes, so " 312a " matches "312A".
        return history().stream().filter(x -> x.airCode().equals(code)).toList();
    }

    /**
     * Reads the user file once per instance. A missing file is cached as an empty list; a file
     * that cannot be loaded is cached as empty and also flagged. Entries are read for indexes 1 to
     * the count property, a missing or non-numeric count reads nothing, and any entry whose date
     * or rule fails to parse is dropped silently.
     */
    public List<Entry> customEntries() {
        List<Entry> cached = customCache;
        if (cached != null) return cached;
        Path f = customFile();
        if (!Files.isRegularFile(f)) {
            customCache = List.of();
            return customCache;
        }
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(f)) {
            p.load(in);
        } catch (Exception ex) {
            customUnreadable = true;
            customCache = List.of();
            return customCache;
        }
        int count = parseInt(p.getProperty("count"), 0);
        List<Entry> out = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            String pre = "entry." + i + ".";
            try {
                String code = normalizeCode(p.getProperty(pre + "air_code", ""));
                if (code.isBlank()) continue;
                LocalDate effective = LocalDate.parse(p.getProperty(pre + "effective_date"));
                // The rule defaults to DIRECT and is trimmed and upper-cased here, so
                // "conditional" is accepted.
                Rule rule = Rule.valueOf(p.getProperty(pre + "rule", "DIRECT").trim().toUpperCase(Locale.ROOT));
                out.add(new Entry(effective, code,
                        p.getProperty(pre + "base_box", ""),
                        p.getProperty(pre + "retained_box", ""),
                        rule,
                        p.getProperty(pre + "description", ""),
                        p.getProperty(pre + "rate_reference", ""),
                        "Configuración del usuario",
                        true));
            } catch (Exception ignored) {
            }
        }
        // Same order as the embedded list: code, then oldest date first.
        out.sort(Comparator.comparing(Entry::airCode).thenComparing(Entry::effectiveDate));
        customCache = List.copyOf(out);
        return customCache;
    }

    /**
     * Validates before touching the file: a valid AIR code and a date are always required, DIRECT
     * needs one box code, and CONDITIONAL needs at least two distinct box codes, which are
     * rewritten as a comma list, so "411 422;432" is stored as "411, 422, 432". EXCLUDE accepts
     * any base text, and a retained box is optional but must be a box code when given.
     */
    public void upsertCustom(String airCode, String description, LocalDate effectiveDate,
                             String baseBox, String retainedBox, Rule rule) throws IOException {
        String code = normalizeCode(airCode);
        String base = n(baseBox);
        String ret = n(retainedBox);
        Rule r = rule == null ? Rule.DIRECT : rule;
        if (!AIR_CODE.matcher(code).matches()) {
            throw new IllegalArgumentException("Código AIR inválido.");
        }
        if (effectiveDate == null) {
            throw new IllegalArgumentException("Indique la fecha de vigencia.");
        }
        if (r == Rule.DIRECT && !BOX_CODE.matcher(base).matches()) {
            throw new IllegalArgumentException("Ingrese un casillero base F103 válido de 3 o 4 dígitos.");
        }
        if (r == Rule.CONDITIONAL) {
            List<String> options = boxOptions(base);
            if (options.size() < 2 || options.stream().anyMatch(x -> !BOX_CODE.matcher(x).matches())) {
                throw new IllegalArgumentException("Para una regla que requiere selección, ingrese al menos dos casilleros válidos separados por coma. Ej.: 411, 422, 432.");
            }
            base = String.join(", ", options);
        }
        if (!ret.isBlank() && !BOX_CODE.matcher(ret).matches()) {
            throw new IllegalArgumentException("El casillero de valor retenido debe tener 3 o 4 dígitos.");
        }
        List<Entry> entries = new ArrayList<>(customEntries());
        // At most one user entry exists per code and date; a new one for the same pair replaces
        // the old one.
        entries.removeIf(x -> x.airCode().equals(code) && x.effectiveDate().equals(effectiveDate));
        entries.add(new Entry(effectiveDate, code, base, ret, r, description, "", "Configuración del usuario", true));
        saveCustom(entries);
    }

    /**
     * Matches the normalized code and the exact date and saves only when something was removed.
     * When the file could not be read the cached list is empty, so this returns false instead of
     * throwing.
     */
    public boolean removeCustom(String airCode, LocalDate effectiveDate) throws IOException {
        String code = normalizeCode(airCode);
        List<Entry> entries = new ArrayList<>(customEntries());
        boolean changed = entries.removeIf(x -> x.airCode().equals(code) && Objects.equals(x.effectiveDate(), effectiveDate));
        if (changed) saveCustom(entries);
        return changed;
    }

    /**
     * Writes one row per code as resolved by rowsAt at the date, where a null date means today,
     * and creates missing parent folders first.
     */
    public Path exportMatrixExcel(Path target, LocalDate date) throws Exception {
        Objects.requireNonNull(target, "Archivo de destino requerido");
        Path parent = target.toAbsolutePath().getParent();
        if (parent != null) Files.createDirectories(parent);
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            Sheet sh = wb.createSheet("EQUIVALENCIAS_F103");
            String[] h = {"Código AIR", "Concepto", "Vigencia desde", "Se declara en F103", "Se declara retención en casillero", "Regla", "Origen", "Referencia"};
            Row hr = sh.createRow(0);
            for (int i = 0; i < h.length; i++) hr.createCell(i).setCellValue(h[i]);
            int row = 1;
            for (Entry e : rowsAt(date)) {
                Row rr = sh.createRow(row++);
                rr.createCell(0).setCellValue(e.airCode());
                rr.createCell(1).setCellValue(e.description());
                rr.createCell(2).setCellValue(e.effectiveDate().toString());
                // CONDITIONAL lists are re-normalized to the comma form; other rules show the base
                // box as stored.
                rr.createCell(3).setCellValue(e.rule() == Rule.CONDITIONAL ? formatBoxList(e.baseBox()) : e.baseBox());
                rr.createCell(4).setCellValue(e.retainedBox());
                rr.createCell(5).setCellValue(ruleLabel(e.rule()));
                rr.createCell(6).setCellValue(e.originLabel());
                rr.createCell(7).setCellValue(e.source());
            }
            // POI column widths are in 1/256 of a character, so these are about 14, 65 and 22
            // characters wide.
            sh.setColumnWidth(0, 3584);
            sh.setColumnWidth(1, 16640);
            for (int i = 2; i < h.length; i++) sh.setColumnWidth(i, 5632);
            try (OutputStream out = Files.newOutputStream(target)) {
                wb.write(out);
            }
        }
        return target;
    }

    /**
     * Builds a zip with a manifest and the raw bytes of the user file; when no file exists that
     * entry is empty. The entry count in the manifest comes from the parsed list, not from the raw
     * bytes.
     */
    public Path exportCustomPackage(Path target) throws Exception {
        Objects.requireNonNull(target, "Archivo de destino requerido");
        Path parent = target.toAbsolutePath().getParent();
        if (parent != null) Files.createDirectories(parent);
        Properties manifest = new Properties();
        manifest.setProperty("type", "PRITELOR_F103_EQUIVALENCIAS");
        manifest.setProperty("format_version", "1");
        manifest.setProperty("created_at", OffsetDateTime.now().toString());
        manifest.setProperty("entries", Integer.toString(customEntries().size()));
        // The manifest is serialized in memory first so the zip holds only finished content.
        ByteArrayOutputStream mb = new ByteArrayOutputStream();
        manifest.store(mb, "PRITELOR F103 equivalence configuration");
        byte[] config = Files.isRegularFile(customFile()) ? Files.readAllBytes(customFile()) : new byte[0];
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(target))) {
            z.putNextEntry(new ZipEntry("manifest.properties"));
            z.write(mb.toByteArray());
            z.closeEntry();
            z.putNextEntry(new ZipEntry("f103_custom.properties"));
            z.write(config);
            z.closeEntry();
        }
        return target;
    }

    /**
     * Reads every non-directory zip entry into memory, keeping only the manifest and the user
     * configuration. The manifest type must match and the configuration entry must be present,
     * otherwise the package is rejected. Each entry is then applied through upsertCustom, so it is
     * validated and saved one at a time; one bad entry stops the import with earlier ones already
     * saved.
     */
    public int importCustomPackage(Path source) throws Exception {
        if (source == null || !Files.isRegularFile(source)) {
            throw new IllegalArgumentException("Seleccione un paquete de equivalencias F103 válido.");
        }
        byte[] config = null;
        Properties manifest = new Properties();
        try (ZipInputStream z = new ZipInputStream(Files.newInputStream(source))) {
            ZipEntry e;
            while ((e = z.getNextEntry()) != null) {
                if (e.isDirectory()) continue;
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                z.transferTo(b);
                if ("manifest.properties".equals(e.getName())) manifest.load(new ByteArrayInputStream(b.toByteArray()));
                else if ("f103_custom.properties".equals(e.getName())) config = b.toByteArray();
            }
        }
        if (!"PRITELOR_F103_EQUIVALENCIAS".equals(manifest.getProperty("type")) || config == null) {
            throw new IllegalArgumentException("El archivo no corresponde a una configuración F103 exportada por PRITELOR.");
        }
        // The configuration bytes go through a temporary file that the finally block deletes
        // whether loading succeeds or fails.
        Path tmp = Files.createTempFile("pritelor-f103-import-", ".properties");
        try {
            Files.write(tmp, config);
            Properties p = new Properties();
            try (InputStream in = Files.newInputStream(tmp)) {
                p.load(in);
            }
            int count = parseInt(p.getProperty("count"), 0);
            int imported = 0;
            for (int i = 1; i <= count; i++) {
                String pre = "entry." + i + ".";
                String code = p.getProperty(pre + "air_code", "");
                if (code.isBlank()) continue;
                // Unlike customEntries, the rule text here is not trimmed or upper-cased, so it
                // must match a constant name exactly, and a missing effective date ends the import
                // with an exception.
                upsertCustom(code,
                        p.getProperty(pre + "description", ""),
                        LocalDate.parse(p.getProperty(pre + "effective_date")),
                        p.getProperty(pre + "base_box", ""),
                        p.getProperty(pre + "retained_box", ""),
                        Rule.valueOf(p.getProperty(pre + "rule", "DIRECT")));
                imported++;
            }
            return imported;
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    /**
     * Returns a fresh mutable list with the embedded entries first and the user entries after
     * them.
     */
    private List<Entry> mergedEntries() {
        List<Entry> out = new ArrayList<>(embeddedEntries());
        out.addAll(customEntries());
        return out;
    }

    /**
     * Double-checked lazy load under the class lock. A missing resource or a read failure throws
     * IllegalStateException and leaves the cache unset, so the next call tries again. The header
     * is skipped, split with limit -1 keeps trailing empty fields, and lines with fewer than eight
     * fields or a bad date or rule are dropped.
     */
    private static List<Entry> embeddedEntries() {
        List<Entry> c = embeddedCache;
        if (c != null) return c;
        synchronized (SriForm103EquivalenceService.class) {
            if (embeddedCache != null) return embeddedCache;
            List<Entry> out = new ArrayList<>();
            try (InputStream in = SriForm103EquivalenceService.class.getResourceAsStream(RESOURCE)) {
                if (in == null) throw new IllegalStateException("No se encontró la matriz interna de equivalencias F103.");
                try (BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                    String line; boolean first = true;
                    while ((line = br.readLine()) != null) {
                        if (first) { first = false; continue; }
                        String[] p = line.split("\\t", -1);
                        if (p.length < 8) continue;
                        try {
                            out.add(new Entry(LocalDate.parse(p[0]), p[1], p[2], p[3], Rule.valueOf(p[4]), p[5], p[6], p[7], false));
                        } catch (Exception ignored) {
                        }
                    }
                }
            } catch (IOException ex) {
                throw new IllegalStateException("No fue posible leer la matriz interna F103.", ex);
            }
            out.sort(Comparator.comparing(Entry::airCode).thenComparing(Entry::effectiveDate));
            embeddedCache = List.copyOf(out);
            return embeddedCache;
        }
    }

    /**
     * Splits on commas, semicolons, slashes, pipes and whitespace and drops duplicates while
     * keeping first order. A single digit run longer than four digits whose length is a multiple
     * of three is cut into three-digit boxes, so "411422432" becomes 411, 422 and 432, while
     * "41142" stays whole.
     */
    public static List<String> boxOptions(String raw) {
        String v = n(raw);
        if (v.isBlank()) return List.of();
        String[] parts = v.split("[,;/|\\s]+");
        List<String> out = new ArrayList<>();
        if (parts.length == 1 && v.matches("\\d+") && v.length() > 4 && v.length() % 3 == 0) {
            for (int i = 0; i < v.length(); i += 3) out.add(v.substring(i, i + 3));
        } else {
            for (String x : parts) {
                String z = n(x);
                if (!z.isBlank()) out.add(z);
            }
        }
        return out.stream().distinct().toList();
    }

    public static String formatBoxList(String raw) {
        return String.join(", ", boxOptions(raw));
    }

    /**
     * The end date is the day before the next later entry for the same code among embedded and
     * user entries. Example: an entry from 2023-01-01 followed by one from 2024-07-01 ends on
     * 2024-06-30; with no later entry the result is empty, meaning open-ended.
     */
    public Optional<LocalDate> effectiveUntil(Entry entry) {
        if (entry == null || entry.effectiveDate() == null) return Optional.empty();
        LocalDate next = mergedEntries().stream()
                .filter(x -> x.airCode().equals(entry.airCode()) && x.effectiveDate() != null && x.effectiveDate().isAfter(entry.effectiveDate()))
                .map(Entry::effectiveDate)
                .min(LocalDate::compareTo)
                .orElse(null);
        return next == null ? Optional.empty() : Optional.of(next.minusDays(1));
    }

    /**
     * Descripción visible del casillero base tomada desde la plantilla F103
     * del mes de la fecha indicada.
     */
    public String boxDescription(String baseBox, LocalDate date) {
        String code = n(baseBox);
        if (!BOX_CODE.matcher(code).matches()) return "Casillero " + code;
        try (XSSFWorkbook wb = new SriTaxFormTemplateService().createWorkbookWith103Template(
                (date == null ? LocalDate.now() : date).getYear(),
                (date == null ? LocalDate.now() : date).getMonthValue())) {
            Sheet sh = wb.getSheet("BORRADOR_103");
            if (sh == null && wb.getNumberOfSheets() > 0) sh = wb.getSheetAt(0);
            if (sh == null) return "Casillero " + code;
            DataFormatter fmt = new DataFormatter(Locale.ROOT);
            for (Row row : sh) {
                int col = -1;
                for (Cell c : row) if (code.equals(fmt.formatCellValue(c).trim())) { col = c.getColumnIndex(); break; }
                if (col < 0) continue;
                String best = "";
                for (Cell c : row) {
                    if (c.getColumnIndex() >= col) continue;
                    String v = fmt.formatCellValue(c).trim();
                    if (v.length() > best.length() && !v.matches("\\d+(?:[.,]\\d+)?")) best = v;
                }
                if (!best.isBlank()) return best;
            }
        } catch (Exception ignored) {
        }
        return "Casillero " + code;
    }

    /**
     * A null rule gets the DIRECT label, matching the Entry default.
     */
    public static String ruleLabel(Rule rule) {
        return switch (rule == null ? Rule.DIRECT : rule) {
            case DIRECT -> "Automática";
            case CONDITIONAL -> "Requiere selección";
            case EXCLUDE -> "No aplica F103";
        };
    }

    private Path customFile() {
        return configDir.resolve("equivalencias_custom.properties");
    }

    /**
     * Refuses to write when the existing file could not be read, so that file is never replaced by
     * a partial list. The given list is sorted in place and written to a sibling .tmp file, then
     * moved over the real file atomically where the file system supports it, otherwise by a plain
     * replace. The cache changes only after the move succeeds.
     */
    private void saveCustom(List<Entry> entries) throws IOException {
        if (customUnreadable) {
            throw new IOException("No fue posible leer la configuración personalizada de equivalencias F103 existente; no se sobrescribirá.");
        }
        entries.sort(Comparator.comparing(Entry::airCode).thenComparing(Entry::effectiveDate));
        Properties p = new Properties();
        p.setProperty("count", Integer.toString(entries.size()));
        int i = 1;
        for (Entry e : entries) {
            String pre = "entry." + i++ + ".";
            p.setProperty(pre + "air_code", e.airCode());
            p.setProperty(pre + "description", e.description());
            p.setProperty(pre + "effective_date", e.effectiveDate().toString());
            p.setProperty(pre + "base_box", e.baseBox());
            p.setProperty(pre + "retained_box", e.retainedBox());
            p.setProperty(pre + "rule", e.rule().name());
        }
        Path temp = customFile().resolveSibling(customFile().getFileName() + ".tmp");
        try (OutputStream out = Files.newOutputStream(temp)) {
            p.store(out, "PRITELOR F103 custom equivalences");
        }
        try {
            Files.move(temp, customFile(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ex) {
            Files.move(temp, customFile(), StandardCopyOption.REPLACE_EXISTING);
        }
        customCache = List.copyOf(entries);
    }

    /**
     * Null, blank or non-numeric text gives the fallback instead of an exception.
     */
    private static int parseInt(String s, int fallback) {
        try { return Integer.parseInt(s); } catch (Exception ex) { return fallback; }
    }

    /**
     * For example " 312 a " becomes "312A".
     */
    private static String normalizeCode(String s) {
        return n(s).replaceAll("\\s+", "").toUpperCase(Locale.ROOT);
    }

    /**
     * Null becomes "", so callers can use string methods without null checks.
     */
    private static String n(String s) {
        return s == null ? "" : s.trim();
    }
}
