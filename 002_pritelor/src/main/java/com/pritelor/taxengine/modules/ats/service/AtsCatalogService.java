/*
 * Supplies the code lists used to fill and check ATS records, and keeps an archive of imported
 * official catalog workbooks, one per effective date. Fixed option lists are built in code.
 * Withholding concepts (AIR) and VAT withholding percentages are chosen by operation date from the
 * imported catalog in force, or else from the embedded workbook history, with user-defined AIR
 * entries merged on top. Importing a workbook copies it into the catalog directory and writes
 * sidecar files (a metadata properties file plus TSV extracts), which later lookups read instead
 * of parsing the workbook again. User AIR entries live in one properties file that is rewritten
 * whole on every change and can be moved between installations as a zip package.
 */
package com.pritelor.taxengine.modules.ats.service;

import com.pritelor.taxengine.core.data.DataPaths;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/** Servicios oficiales de cat\u00e1logos ATS: embebidos para el ejercicio disponible e importables por vigencia. */
public final class AtsCatalogService {

    /**
     * Keys the option lists returned by options. Each constant carries a human-readable label, and
     * the switch in options must cover every constant.
     */
    public enum Category {
        PURCHASE_ID("Tipo ID proveedor"),
        SALE_ID("Tipo ID cliente"),
        SUPPORT("Sustento tributario"),
        DOCUMENT("Tipo de comprobante"),
        PROVIDER_TYPE("Tipo de proveedor"),
        PAYMENT_RESIDENCY("Pago residente / exterior"),
        FISCAL_REGIME("R\u00e9gimen fiscal exterior"),
        PAYMENT_FORM("Forma de pago"),
        EMISSION_TYPE("Tipo de emisi\u00f3n"),
        COUNTRY("Pa\u00eds");

        private final String label;

        Category(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }

    /** C\u00f3digo SRI con su descripci\u00f3n. */
    public record Option(String code, String description) {
        /**
         * The compact constructor turns null into an empty string and trims both fields. This
         * means code comparisons, such as the filters in purchaseDocumentTypes, never meet null or
         * padded codes.
         */
        public Option {
            code = code == null ? "" : code.trim();
            description = description == null ? "" : description.trim();
        }

        @Override
        public String toString() {
            // Renders "code - description", or only the code when the description is blank. For
            // example, code 01 with description RUC gives "01 - RUC".
            return code + (description.isBlank() ? "" : " - " + description);
        }
    }

    public static final LocalDate EMBEDDED_EFFECTIVE = LocalDate.of(2026, 8, 6);
    /**
     * Returned by activeCatalogLabel whenever no imported catalog has an effective date on or
     * before the operation date.
     */
    public static final String EMBEDDED_LABEL = "Cat\u00e1logo ATS SRI \u00b7 06/08/2026";
    /**
     * Start date given to every embedded concept. It is also the earliest operation date for which
     * airConcepts falls back to the embedded flat list; earlier dates get nothing from that
     * fallback.
     */
    private static final LocalDate CUTOFF_DATE = LocalDate.of(2024, 7, 1);
    private static final DateTimeFormatter ISO_DATE_FORMATTER = DateTimeFormatter.ISO_LOCAL_DATE;

    /**
     * Accepts an AIR code of three or four digits, an optional letter and an optional trailing
     * digit, ignoring case. So 312, 3440, 312A and 323B1 match, while 31 and 312AB do not. Used
     * both to validate user entries and to spot code cells while reading workbooks.
     */
    private static final Pattern CODE_PATTERN = Pattern.compile("^[0-9]{3,4}[A-Z]?[0-9]?$", Pattern.CASE_INSENSITIVE);

    /**
     * Directory holding imported workbooks, their sidecar files and the user AIR properties file.
     * The constructor creates it.
     */
    private final Path catalogPath;
    /**
     * Both lists are built once at construction and never replaced. embeddedHistory is derived
     * from embeddedConcepts when the bundled workbook cannot be read.
     */
    private final List<AirConcept> embeddedConcepts;
    private final List<AirHistoryRow> embeddedHistory;

    public AtsCatalogService() {
        // Makes sure the application data tree exists before resolving the ats/catalogos
        // subdirectory beneath it.
        DataPaths.get().ensureStructure();
        this.catalogPath = DataPaths.get().dataDir().resolve("ats").resolve("catalogos");
        try {
            // Creating the directory up front lets imports copy into it and listings run without
            // further checks. A failure here leaves the service unusable, so it surfaces as an
            // unchecked exception.
            Files.createDirectories(catalogPath);
        } catch (IOException e) {
            throw new IllegalStateException("No fue posible preparar los cat\u00e1logos ATS.", e);
        }
        // Concepts must load first: the fallback in loadEmbeddedHistory iterates embeddedConcepts,
        // which would still be null if the two assignments were swapped.
        this.embeddedConcepts = loadEmbeddedConcepts();
        this.embeddedHistory = loadEmbeddedHistory();
    }

    public Path catalogDir() {
        return catalogPath;
    }

    /**
     * Returns the fixed code list for a category. Only SUPPORT and PAYMENT_FORM depend on
     * issueDate, and for them a null date means today. A null category makes the switch throw
     * NullPointerException.
     */
    public List<Option> options(Category category, LocalDate issueDate) {
        return switch (category) {
            case PURCHASE_ID -> List.of(optionOf("01", "RUC"),
                    optionOf("02", "C\u00e9dula"),
                    optionOf("03", "Pasaporte / Identificaci\u00f3n tributaria del exterior"));
            case SALE_ID -> List.of(optionOf("04", "RUC"),
                    optionOf("05", "C\u00e9dula"),
                    optionOf("06", "Pasaporte / Identificaci\u00f3n tributaria del exterior"),
                    optionOf("07", "Consumidor final"),
                    optionOf("19", "Placa o RAMV/CPN"));
            case SUPPORT -> supportOptions(issueDate);
            case DOCUMENT -> documentOptions();
            case PROVIDER_TYPE -> List.of(optionOf("01", "Persona natural"),
                    optionOf("02", "Sociedad"));
            case PAYMENT_RESIDENCY -> List.of(optionOf("01", "Pago a residente / establecimiento permanente"),
                    optionOf("02", "Pago a no residente"));
            case FISCAL_REGIME -> List.of(optionOf("01", "R\u00e9gimen general"),
                    optionOf("02", "Para\u00edso fiscal"),
                    optionOf("03", "R\u00e9gimen fiscal preferente o jurisdicci\u00f3n de menor imposici\u00f3n"));
            case PAYMENT_FORM -> paymentOptions(issueDate);
            case EMISSION_TYPE -> List.of(optionOf("F", "Facturaci\u00f3n f\u00edsica"),
                    optionOf("E", "Facturaci\u00f3n electr\u00f3nica"));
            case COUNTRY -> countryOptions();
        };
    }

    /**
     * Prefers the VAT percentages extracted from the imported catalog in force at operationDate,
     * returned as stored without further date filtering. Otherwise it uses the built-in list and
     * keeps only entries whose start is on or before the date. A null date makes validAt reject
     * every built-in entry.
     */
    public List<VatRetention> vatRetentions(LocalDate operationDate) {
        List<VatRetention> imported = storedVatRetentions(operationDate);
        if (!imported.isEmpty()) return imported;
        return List.of(
                new VatRetention("9", "10", LocalDate.of(2015, 6, 1), null),
                new VatRetention("10", "20", LocalDate.of(2015, 6, 1), null),
                new VatRetention("1", "30", LocalDate.of(2002, 1, 1), null),
                new VatRetention("11", "50", LocalDate.of(2016, 1, 1), null),
                new VatRetention("2", "70", LocalDate.of(2002, 1, 1), null),
                new VatRetention("3", "100", LocalDate.of(2002, 1, 1), null)
        ).stream().filter(retention -> retention.validAt(operationDate)).toList();
    }

    /**
     * Resolves the AIR concepts in force at a date (today if null). History comes from the
     * imported catalog in force at that date, or else from the embedded history, and user entries
     * are then merged in. Each history row contributes the version with the latest effective date
     * on or before the date, so a row whose first version is later than the date is left out.
     */
    public List<AirConcept> airConcepts(LocalDate operationDate) {
        LocalDate date = operationDate == null ? LocalDate.now() : operationDate;
        List<AirHistoryRow> history = storedHistoryAt(date);
        if (history.isEmpty()) history = embeddedHistory;
        // User entries can add codes or override versions at their own effective dates; see
        // mergeCustomAir.
        List<AirHistoryRow> customized = mergeCustomAir(history);
        if (!customized.isEmpty()) {
            List<AirConcept> concepts = new ArrayList<>();
            for (AirHistoryRow row : customized) {
                // The concept's start is the chosen version's effective date, not the operation
                // date, and its end stays open.
                row.versionAt(date).ifPresent(version -> concepts.add(new AirConcept(
                        row.code(), row.description(), version.rateExpression(), version.rates(),
                        version.variable(), version.effectiveDate(), null)));
            }
            // Codes sort as text, so 3440 comes before 344A because digits sort before letters.
            concepts.sort(Comparator.comparing(AirConcept::code));
            return List.copyOf(concepts);
        }
        // Flat fallback. Embedded concepts all start at CUTOFF_DATE, so only dates from then on
        // can return them.
        if (!date.isBefore(CUTOFF_DATE)) {
            return embeddedConcepts.stream()
                    .filter(concept -> concept.validAt(date))
                    .toList();
        }
        return List.of();
    }

    /**
     * Returns the full version matrix used by the export, ignoring any operation date. It reads
     * the history extract of the imported catalog with the latest effective date, then overlays
     * the fixed rate updates and user entries. It falls back to the embedded history when no
     * catalog is imported or that extract has no rows.
     */
    public List<AirHistoryRow> airHistoryRows() {
        StoredCatalog stored = findLatestImportedCatalog();
        if (stored != null) {
            List<AirHistoryRow> rows = readHistoryTsv(stored.file);
            if (!rows.isEmpty()) return mergeCustomAir(applyRateUpdates(rows));
        }
        return mergeCustomAir(embeddedHistory);
    }

    public List<LocalDate> airHistoryDates() {
        // Reverse order puts the newest effective date first, and the TreeSet also collapses dates
        // shared by several codes into one.
        TreeSet<LocalDate> dates = new TreeSet<>(Comparator.reverseOrder());
        for (AirHistoryRow row : airHistoryRows()) dates.addAll(row.versions().keySet());
        return List.copyOf(dates);
    }

    /**
     * Finds one concept among those in force at the date, matching the code case-insensitively
     * after trimming, so " 312a " finds 312. A null code returns empty without loading any
     * catalog.
     */
    public Optional<AirConcept> airConcept(String code, LocalDate operationDate) {
        if (code == null) return Optional.empty();
        String normalized = code.trim();
        return airConcepts(operationDate).stream()
                .filter(concept -> concept.code().equalsIgnoreCase(normalized))
                .findFirst();
    }

    /**
     * Checks a rate written on a document against the concept. Rates compare as numbers, so "2,75"
     * matches a catalog rate of 2.75. A variable concept with no listed rates accepts any
     * non-blank rate; a variable concept that lists rates still needs one of them to match. Null
     * inputs or a blank document rate give false.
     */
    public boolean rateMatches(AirConcept concept, String documentRate) {
        if (concept == null || documentRate == null || documentRate.isBlank()) return false;
        if (concept.variable()) return concept.rates().isEmpty()
                || concept.rates().stream().anyMatch(rate -> valuesMatch(rate, documentRate));
        return concept.rates().stream().anyMatch(rate -> valuesMatch(rate, documentRate));
    }

    /**
     * Validates the source, parses it, then archives a copy and writes its sidecar files. Parsing
     * runs before any write, so a workbook with no recognizable AIR or VAT table leaves the
     * catalog directory untouched.
     */
    public ImportResult importOfficialCatalog(Path source, LocalDate effectiveDate) throws Exception {
        if (source == null || !Files.isRegularFile(source)) {
            throw new IllegalArgumentException("Seleccione un cat\u00e1logo ATS v\u00e1lido.");
        }
        if (effectiveDate == null) {
            throw new IllegalArgumentException("Indique la fecha de vigencia del cat\u00e1logo.");
        }
        // The extension check is case-insensitive through extensionOf, and the same lowercase
        // extension is used in the stored file name.
        String extension = extensionOf(source.getFileName().toString());
        if (!Set.of("xls", "xlsx").contains(extension)) {
            throw new IllegalArgumentException("El cat\u00e1logo debe estar en formato XLS o XLSX.");
        }

        ParsedCatalog parsed = parseOfficialCatalog(source, effectiveDate);
        if (parsed.airConcepts.isEmpty() && parsed.vatRetentions.isEmpty()) {
            throw new IllegalArgumentException("No se reconocieron tablas AIR/IVA en el archivo. "
                    + "Verifique que corresponda al Cat\u00e1logo ATS oficial del SRI.");
        }

        // The stored name depends only on effective date and extension, so importing again with
        // the same date and extension replaces the earlier archive and its sidecars. Different
        // extensions for the same date produce two catalogs, and on such a tie the lookups keep
        // the one that sorts first by path.
        String fileName = "Catalogo_ATS_" + effectiveDate + "." + extension;
        Path stored = catalogPath.resolve(fileName);
        Files.copy(source, stored, StandardCopyOption.REPLACE_EXISTING);

        // The metadata file is what makes the copy visible: findCatalogAt and
        // findLatestImportedCatalog skip any workbook without a readable effective_date in its
        // properties sidecar.
        Properties metadata = new Properties();
        metadata.setProperty("effective_date", effectiveDate.format(ISO_DATE_FORMATTER));
        metadata.setProperty("source_name", source.getFileName().toString());
        metadata.setProperty("air_count", Integer.toString(parsed.airConcepts.size()));
        metadata.setProperty("vat_count", Integer.toString(parsed.vatRetentions.size()));
        try (OutputStream out = Files.newOutputStream(propertiesFile(stored))) {
            metadata.store(out, "PRITELOR ATS - cat\u00e1logo oficial SRI importado");
        }
        // These extracts let later lookups read concepts, history and VAT percentages without
        // opening the workbook again.
        writeConceptsTsv(stored, parsed.airConcepts);
        writeHistoryTsv(stored, parsed.historyRows);
        writeVatTsv(stored, parsed.vatRetentions);

        return new ImportResult(stored, effectiveDate, parsed.airConcepts.size(),
                parsed.vatRetentions.size(), parsed.notes);
    }

    /**
     * Lists archived workbooks by extension only (xls or xlsx, any case), sorted by path. Sidecar
     * files end in other suffixes and are excluded. Any listing error yields an empty list, which
     * the lookups treat as no imported catalog.
     */
    public List<Path> importedCatalogs() {
        try (var stream = Files.list(catalogPath)) {
            return stream.filter(Files::isRegularFile)
                    .filter(path -> {
                        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
                        return name.matches(".*\\.(xls|xlsx)$");
                    })
                    .sorted()
                    .toList();
        } catch (Exception e) {
            return List.of();
        }
    }

    /**
     * Describes the catalog in force for the date. That is the imported one with the latest
     * effective date not after it, shown with a day/month/year date, or EMBEDDED_LABEL when none
     * qualifies.
     */
    public String activeCatalogLabel(LocalDate operationDate) {
        StoredCatalog stored = findCatalogAt(operationDate);
        if (stored == null) return EMBEDDED_LABEL;
        return "Cat\u00e1logo ATS SRI importado \u00b7 vigencia "
                + stored.effectiveDate.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
    }

    /**
     * Uses the same selection as activeCatalogLabel but returns the archived workbook path.
     */
    public Optional<Path> activeImportedCatalog(LocalDate operationDate) {
        StoredCatalog stored = findCatalogAt(operationDate);
        return stored == null ? Optional.empty() : Optional.of(stored.file);
    }

    // ------------------------------------------------------------------
    // Cat\u00e1logo AIR editable: permite registrar c\u00f3digos nuevos y cambios
    // por vigencia sin depender \u00fanicamente del cat\u00e1logo importado.
    // ------------------------------------------------------------------

    public List<CustomAirEntry> customAirEntries() {
        // Reads the user AIR file written by saveCustomAir: a count key plus entry.N.* keys
        // numbered from 1. A missing or unreadable file yields no entries, and a non-numeric count
        // is treated as zero.
        Path file = customAirFile();
        if (!Files.isRegularFile(file)) return List.of();
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            props.load(in);
        } catch (Exception e) {
            return List.of();
        }
        int count;
        try {
            count = Integer.parseInt(props.getProperty("count", "0"));
        } catch (Exception e) {
            count = 0;
        }
        List<CustomAirEntry> rows = new ArrayList<>();
        // Blank codes are skipped. An entry whose effective_date is missing or unparseable throws
        // inside the try and is dropped on its own.
        for (int i = 1; i <= count; i++) {
            try {
                String prefix = "entry." + i + ".";
                String code = props.getProperty(prefix + "code", "").trim();
                if (code.isBlank()) continue;
                rows.add(new CustomAirEntry(code,
                        props.getProperty(prefix + "description", ""),
                        LocalDate.parse(props.getProperty(prefix + "effective_date")),
                        props.getProperty(prefix + "rate_expression", ""),
                        Boolean.parseBoolean(props.getProperty(prefix + "variable", "false"))));
            } catch (Exception ignored) {
                // Se omite una entrada corrupta para no bloquear el resto del cat\u00e1logo.
            }
        }
        // Sorted by code, then date, which is the order saveCustomAir writes, so repeated loads
        // and saves keep the numbering stable.
        rows.sort(Comparator.comparing(CustomAirEntry::code)
                .thenComparing(CustomAirEntry::effectiveDate));
        return List.copyOf(rows);
    }

    /**
     * Adds or replaces the user entry for one code and effective date. The code is trimmed and
     * uppercased before validation. A pattern mismatch, blank description, null date or blank rate
     * is rejected. A non-variable entry must contain at least one number parseRates recognizes, so
     * "conforme tabla" alone is refused unless variable is set.
     */
    public void upsertCustomAir(String code, String description, LocalDate effectiveDate,
            String rateExpression, boolean variable) throws IOException {
        String cleanCode = code == null ? "" : code.trim().toUpperCase(Locale.ROOT);
        String cleanDescription = description == null ? "" : description.trim();
        String cleanRate = rateExpression == null ? "" : rateExpression.trim();
        if (!CODE_PATTERN.matcher(cleanCode).matches()) {
            throw new IllegalArgumentException("C\u00f3digo AIR inv\u00e1lido. Use un c\u00f3digo de 3 o 4 d\u00edgitos y, cuando aplique, su sufijo oficial.");
        }
        if (cleanDescription.isBlank()) {
            throw new IllegalArgumentException("Ingrese el concepto de la retenci\u00f3n AIR.");
        }
        if (effectiveDate == null) {
            throw new IllegalArgumentException("Indique la fecha de vigencia.");
        }
        if (cleanRate.isBlank()) {
            throw new IllegalArgumentException("Ingrese el porcentaje o expresi\u00f3n de retenci\u00f3n.");
        }
        RateInfo parsed = parseRates(cleanRate);
        if (!variable && parsed.rates().isEmpty()) {
            throw new IllegalArgumentException("No se reconoci\u00f3 un porcentaje num\u00e9rico. Marque VARIABLE si corresponde a una regla especial.");
        }
        List<CustomAirEntry> entries = new ArrayList<>(customAirEntries());
        // Replacing by code and date keeps one entry per pair, while entries for the same code at
        // other dates remain as separate versions.
        entries.removeIf(entry -> entry.code().equalsIgnoreCase(cleanCode)
                && entry.effectiveDate().equals(effectiveDate));
        entries.add(new CustomAirEntry(cleanCode, cleanDescription, effectiveDate,
                cleanRate, variable || parsed.variable()));
        // The whole file is rewritten from the merged list, with entries renumbered from 1.
        saveCustomAir(entries);
    }

    /**
     * Removes the entry with this code (trimmed, case-insensitive) and exact effective date, and
     * returns whether one was found. The file is rewritten only when something was removed.
     */
    public boolean removeCustomAir(String code, LocalDate effectiveDate) throws IOException {
        List<CustomAirEntry> entries = new ArrayList<>(customAirEntries());
        boolean removed = entries.removeIf(entry -> entry.code().equalsIgnoreCase(code == null ? "" : code.trim())
                && Objects.equals(entry.effectiveDate(), effectiveDate));
        if (removed) saveCustomAir(entries);
        return removed;
    }

    /**
     * Writes a workbook with two sheets. AIR_CONFIG lists the user entries; MATRIZ_AIR shows every
     * code against every known effective date. The parent directory is created first, and an
     * existing destination file is overwritten.
     */
    public Path exportCustomAirExcel(Path destination) throws Exception {
        Objects.requireNonNull(destination, "Archivo de destino requerido");
        Path parent = destination.toAbsolutePath().getParent();
        if (parent != null) Files.createDirectories(parent);
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet("AIR_CONFIG");
            String[] headers = {"C\u00f3digo", "Concepto", "Vigencia desde",
                    "Porcentaje / expresi\u00f3n", "Variable"};
            Row header = sheet.createRow(0);
            for (int i = 0; i < headers.length; i++) {
                header.createCell(i).setCellValue(headers[i]);
            }
            int rowIndex = 1;
            for (CustomAirEntry entry : customAirEntries()) {
                Row row = sheet.createRow(rowIndex++);
                row.createCell(0).setCellValue(entry.code());
                row.createCell(1).setCellValue(entry.description());
                row.createCell(2).setCellValue(entry.effectiveDate().toString());
                row.createCell(3).setCellValue(entry.rateExpression());
                row.createCell(4).setCellValue(entry.variable() ? "SI" : "NO");
            }
            // autoSizeColumn runs after all rows exist because it measures the cells already
            // written.
            for (int i = 0; i < headers.length; i++) sheet.autoSizeColumn(i);

            Sheet history = workbook.createSheet("MATRIZ_AIR");
            // Dates are newest first, so the matrix columns run from the latest version backwards.
            List<LocalDate> dates = airHistoryDates();
            Row hHeader = history.createRow(0);
            hHeader.createCell(0).setCellValue("C\u00f3digo");
            hHeader.createCell(1).setCellValue("Concepto");
            for (int i = 0; i < dates.size(); i++) {
                hHeader.createCell(i + 2).setCellValue("Desde " + dates.get(i));
            }
            int hRow = 1;
            for (AirHistoryRow airRow : airHistoryRows()) {
                Row row = history.createRow(hRow++);
                row.createCell(0).setCellValue(airRow.code());
                row.createCell(1).setCellValue(airRow.description());
                for (int i = 0; i < dates.size(); i++) {
                    // valueAt picks the version in force at the column date. A code unchanged at
                    // that date repeats its earlier rate, and a column before the code's first
                    // version stays blank.
                    row.createCell(i + 2).setCellValue(airRow.valueAt(dates.get(i)));
                }
            }
            // Widths are in 1/256 of a character, so 14 * 256 is about fourteen characters.
            history.setColumnWidth(0, 14 * 256);
            history.setColumnWidth(1, 65 * 256);
            for (int i = 2; i < dates.size() + 2; i++) history.setColumnWidth(i, 18 * 256);
            try (OutputStream out = Files.newOutputStream(destination)) {
                workbook.write(out);
            }
        }
        return destination;
    }

    /**
     * Packs the raw user AIR file and a manifest into a zip. The manifest type is what
     * importCustomConfigPackage checks; the entries count is informational only. With no user
     * file, an empty air entry is written, which imports as zero entries.
     */
    public Path exportCustomConfigPackage(Path destination) throws Exception {
        Objects.requireNonNull(destination, "Archivo de destino requerido");
        Path parent = destination.toAbsolutePath().getParent();
        if (parent != null) Files.createDirectories(parent);
        Properties manifest = new Properties();
        manifest.setProperty("type", "PRITELOR_ATS_AIR_CONFIG");
        manifest.setProperty("format_version", "1");
        manifest.setProperty("created_at", OffsetDateTime.now().toString());
        manifest.setProperty("entries", Integer.toString(customAirEntries().size()));
        ByteArrayOutputStream manifestBytes = new ByteArrayOutputStream();
        manifest.store(manifestBytes, "PRITELOR ATS AIR configuration package");
        byte[] air = Files.isRegularFile(customAirFile()) ? Files.readAllBytes(customAirFile()) : new byte[0];
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(destination))) {
            zip.putNextEntry(new ZipEntry("manifest.properties"));
            zip.write(manifestBytes.toByteArray());
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("air_custom.properties"));
            zip.write(air);
            zip.closeEntry();
        }
        return destination;
    }

    /**
     * Reads a package made by exportCustomConfigPackage and upserts each entry into the local user
     * file. Only the two known entry names are used, and anything else, directories included, is
     * skipped. The package is rejected unless the manifest type matches and an air entry is
     * present.
     */
    public int importCustomConfigPackage(Path source) throws Exception {
        if (source == null || !Files.isRegularFile(source)) {
            throw new IllegalArgumentException("Seleccione un paquete de configuraci\u00f3n PRITELOR v\u00e1lido.");
        }
        Properties manifest = new Properties();
        byte[] air = null;
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(source))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                zip.transferTo(data);
                if ("manifest.properties".equals(entry.getName())) {
                    manifest.load(new ByteArrayInputStream(data.toByteArray()));
                } else if ("air_custom.properties".equals(entry.getName())) {
                    air = data.toByteArray();
                }
            }
        }
        if (!"PRITELOR_ATS_AIR_CONFIG".equals(manifest.getProperty("type")) || air == null) {
            throw new IllegalArgumentException("El archivo no corresponde a una configuraci\u00f3n AIR exportada por PRITELOR.");
        }
        // The air bytes are written to a temporary file and loaded from there. The finally block
        // removes that file even when an entry fails.
        Path airFile = Files.createTempFile("pritelor-air-import-", ".properties");
        try {
            Files.write(airFile, air);
            Properties incoming = new Properties();
            try (InputStream in = Files.newInputStream(airFile)) { incoming.load(in); }
            // A non-numeric count throws NumberFormatException here, unlike customAirEntries,
            // which treats it as zero.
            int count = Integer.parseInt(incoming.getProperty("count", "0"));
            int imported = 0;
            for (int i = 1; i <= count; i++) {
                String prefix = "entry." + i + ".";
                String code = incoming.getProperty(prefix + "code", "");
                if (code.isBlank()) continue;
                // Each entry goes through upsertCustomAir, so it is validated and saved at once.
                // An invalid entry stops the loop, with earlier entries already written. Incoming
                // entries replace local ones with the same code and date and leave the rest alone.
                upsertCustomAir(code, incoming.getProperty(prefix + "description", ""),
                        LocalDate.parse(incoming.getProperty(prefix + "effective_date")),
                        incoming.getProperty(prefix + "rate_expression", ""),
                        Boolean.parseBoolean(incoming.getProperty(prefix + "variable", "false")));
                imported++;
            }
            // The count covers only entries with non-blank codes that were upserted.
            return imported;
        } finally {
            Files.deleteIfExists(airFile);
        }
    }

    /**
     * Overlays user entries on base history rows. Rows are keyed by uppercased code, so case
     * differences between base and user codes do not create duplicate rows. A user entry adds or
     * replaces the version at its own effective date and, when its description is non-blank,
     * renames the row. A code missing from the base gets a new row. Base versions are copied into
     * builders, so the input rows are not changed.
     */
    private List<AirHistoryRow> mergeCustomAir(List<AirHistoryRow> baseRows) {
        LinkedHashMap<String, HistoryBuilder> builders = new LinkedHashMap<>();
        if (baseRows != null) {
            for (AirHistoryRow row : baseRows) {
                HistoryBuilder builder = new HistoryBuilder(row.code(), row.description());
                builder.versions.putAll(row.versions());
                builders.put(row.code().toUpperCase(Locale.ROOT), builder);
            }
        }
        for (CustomAirEntry entry : customAirEntries()) {
            HistoryBuilder builder = builders.computeIfAbsent(entry.code().toUpperCase(Locale.ROOT),
                    ignored -> new HistoryBuilder(entry.code(), entry.description()));
            if (!entry.description().isBlank()) builder.description = entry.description();
            RateInfo parsed = parseRates(entry.rateExpression());
            builder.versions.put(entry.effectiveDate(), new AirRateVersion(entry.effectiveDate(),
                    entry.rateExpression(), parsed.rates(), entry.variable() || parsed.variable()));
        }
        List<AirHistoryRow> rows = new ArrayList<>();
        for (HistoryBuilder builder : builders.values()) {
            rows.add(new AirHistoryRow(builder.code, builder.description, builder.versions));
        }
        // Sorting by code keeps the result in the same order as the other history lists.
        rows.sort(Comparator.comparing(AirHistoryRow::code));
        return List.copyOf(rows);
    }

    /**
     * Serializes entries sorted by code and date with fresh numbering from 1, so the file carries
     * no gaps after removals.
     */
    private void saveCustomAir(List<CustomAirEntry> entries) throws IOException {
        List<CustomAirEntry> sorted = new ArrayList<>(entries == null ? List.of() : entries);
        sorted.sort(Comparator.comparing(CustomAirEntry::code)
                .thenComparing(CustomAirEntry::effectiveDate));
        Properties props = new Properties();
        props.setProperty("count", Integer.toString(sorted.size()));
        int index = 0;
        for (CustomAirEntry entry : sorted) {
            index++;
            String prefix = "entry." + index + ".";
            props.setProperty(prefix + "code", entry.code());
            props.setProperty(prefix + "description", entry.description());
            props.setProperty(prefix + "effective_date", entry.effectiveDate().toString());
            props.setProperty(prefix + "rate_expression", entry.rateExpression());
            props.setProperty(prefix + "variable", Boolean.toString(entry.variable()));
        }
        // The properties are written to a sibling .tmp file and then moved over the target. When
        // the atomic move succeeds, readers see either the old file or the new one, never a partly
        // written one.
        Path target = customAirFile();
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
        try (OutputStream out = Files.newOutputStream(tmp)) {
            props.store(out, "PRITELOR ATS - AIR personalizado por vigencia");
        }
        // The atomic move is tried first; when the file system does not support it, a plain
        // replace is used instead.
        try {
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Shared by load, save and package export so all three use the same file in the catalog
     * directory.
     */
    private Path customAirFile() {
        return catalogPath.resolve("air_custom.properties");
    }

    /**
     * One user AIR version. The compact constructor trims text, uppercases the code and turns null
     * strings into empty ones. The effective date is not checked here; upsertCustomAir rejects
     * null before constructing an entry.
     */
    public record CustomAirEntry(String code, String description, LocalDate effectiveDate,
            String rateExpression, boolean variable) {
        public CustomAirEntry {
            code = code == null ? "" : code.trim().toUpperCase(Locale.ROOT);
            description = description == null ? "" : description.trim();
            rateExpression = rateExpression == null ? "" : rateExpression.trim();
        }
    }

    /**
     * Support codes 01 to 15 apply at any date (today when null). Code 00 is appended only for
     * dates up to its end, so when present it appears last.
     */
    private List<Option> supportOptions(LocalDate issueDate) {
        LocalDate date = issueDate == null ? LocalDate.now() : issueDate;
        List<Option> options = new ArrayList<>(List.of(
                optionOf("01", "Cr\u00e9dito tributario IVA - servicios/bienes distintos de inventario y activos fijos"),
                optionOf("02", "Costo o gasto para Impuesto a la Renta"),
                optionOf("03", "Activo fijo - cr\u00e9dito tributario IVA"),
                optionOf("04", "Activo fijo - costo o gasto IR"),
                optionOf("05", "Gastos de viaje/hospedaje/alimentaci\u00f3n a nombre de empleados"),
                optionOf("06", "Inventario - cr\u00e9dito tributario IVA"),
                optionOf("07", "Inventario - costo o gasto IR"),
                optionOf("08", "Valor pagado para solicitar reembolso de gasto"),
                optionOf("09", "Reembolso por siniestros"),
                optionOf("10", "Distribuci\u00f3n de dividendos, beneficios o utilidades"),
                optionOf("11", "Convenios de d\u00e9bito o recaudaci\u00f3n para IFI"),
                optionOf("12", "Impuestos y retenciones presuntivos"),
                optionOf("13", "Valores reconocidos por entidades del sector p\u00fablico"),
                optionOf("14", "Valores facturados por socios a operadoras de transporte"),
                optionOf("15", "Pagos por consumos propios/terceros de servicios digitales")));
        if (!date.isAfter(LocalDate.of(2015, 2, 28))) {
            options.add(optionOf("00", "Casos especiales cuyo sustento no aplica en las opciones anteriores (vigente hasta 28/02/2015)"));
        }
        return List.copyOf(options);
    }

    /**
     * Each payment form has an inclusive start and an optional end, and the list keeps those valid
     * at the date (today when null). Codes 02 to 14 share one closed window, while the others are
     * open-ended.
     */
    private List<Option> paymentOptions(LocalDate issueDate) {
        LocalDate date = issueDate == null ? LocalDate.now() : issueDate;
        List<DatedOption> options = new ArrayList<>();
        options.add(datedOption("01", "Sin utilizaci\u00f3n del sistema financiero",
                LocalDate.of(2013, 1, 1), null));
        for (String[] item : new String[][]{
                {"02", "Cheque propio"}, {"03", "Cheque certificado"}, {"04", "Cheque de gerencia"},
                {"05", "Cheque del exterior"}, {"06", "D\u00e9bito de cuenta"},
                {"07", "Transferencia propio banco"}, {"08", "Transferencia otro banco nacional"},
                {"09", "Transferencia banco exterior"}, {"10", "Tarjeta de cr\u00e9dito nacional"},
                {"11", "Tarjeta de cr\u00e9dito internacional"}, {"12", "Giro"},
                {"13", "Dep\u00f3sito en cuenta"}, {"14", "Endoso de inversi\u00f3n"}}) {
            options.add(datedOption(item[0], item[1], LocalDate.of(2013, 1, 1), LocalDate.of(2016, 8, 31)));
        }
        options.add(datedOption("15", "Compensaci\u00f3n de deudas", LocalDate.of(2013, 1, 1), null));
        options.add(datedOption("16", "Tarjeta de d\u00e9bito", LocalDate.of(2016, 5, 1), null));
        options.add(datedOption("17", "Dinero electr\u00f3nico", LocalDate.of(2016, 5, 1), null));
        options.add(datedOption("18", "Tarjeta prepago", LocalDate.of(2016, 5, 1), null));
        options.add(datedOption("19", "Tarjeta de cr\u00e9dito", LocalDate.of(2016, 6, 1), null));
        options.add(datedOption("20", "Otros con utilizaci\u00f3n del sistema financiero", LocalDate.of(2016, 6, 1), null));
        options.add(datedOption("21", "Endoso de t\u00edtulos", LocalDate.of(2016, 6, 1), null));
        return options.stream().filter(option -> option.validAt(date))
                .map(DatedOption::option).toList();
    }

    /**
     * Document types do not depend on date. purchaseDocumentTypes and saleDocumentTypes filter
     * this list by code.
     */
    private List<Option> documentOptions() {
        return List.of(
                optionOf("01", "Factura"),
                optionOf("02", "Nota o boleta de venta"),
                optionOf("03", "Liquidaci\u00f3n de compra de bienes o prestaci\u00f3n de servicios"),
                optionOf("04", "Nota de cr\u00e9dito"),
                optionOf("05", "Nota de d\u00e9bito"),
                optionOf("06", "Gu\u00eda de remisi\u00f3n"),
                optionOf("07", "Comprobante de retenci\u00f3n"),
                optionOf("08", "Boleto/entrada a espect\u00e1culo p\u00fablico"),
                optionOf("09", "Tiquete o vale de m\u00e1quina registradora"),
                optionOf("11", "Pasaje empresa de aviaci\u00f3n"),
                optionOf("12", "Documento instituci\u00f3n financiera"),
                optionOf("15", "Comprobante de venta emitido en el exterior"),
                optionOf("16", "Documento aduanero FUE/DAU/DAV"),
                optionOf("18", "Documento autorizado utilizado en ventas"),
                optionOf("19", "Comprobante de pago de cuotas o aportes"),
                optionOf("20", "Documento por servicios administrativos del Estado"),
                optionOf("21", "Carta de porte a\u00e9reo"),
                optionOf("22", "RECAP"),
                optionOf("23", "Nota de cr\u00e9dito TC"),
                optionOf("24", "Nota de d\u00e9bito TC"),
                optionOf("41", "Comprobante de venta emitido por reembolso"),
                optionOf("42", "Documento de retenci\u00f3n presuntiva / propio vendedor/intermediario"),
                optionOf("43", "Liquidaci\u00f3n hidrocarburos"),
                optionOf("44", "Comprobante de contribuciones y aportes"),
                optionOf("45", "Liquidaci\u00f3n por reclamos de aseguradoras"),
                optionOf("47", "Nota de cr\u00e9dito por reembolso"),
                optionOf("48", "Nota de d\u00e9bito por reembolso"),
                optionOf("49", "Proveedor directo de exportador bajo r\u00e9gimen especial"),
                optionOf("50", "Instituci\u00f3n Estado/empresa p\u00fablica con ingreso exento"),
                optionOf("51", "NC instituci\u00f3n Estado/empresa p\u00fablica"),
                optionOf("52", "ND instituci\u00f3n Estado/empresa p\u00fablica"),
                optionOf("294", "Liquidaci\u00f3n compra bienes muebles usados"),
                optionOf("344", "Liquidaci\u00f3n compra veh\u00edculos usados"),
                optionOf("364", "Acta Entrega-Recepci\u00f3n PET"),
                optionOf("370", "Factura operadora transporte / socio"),
                optionOf("371", "Comprobante socio a operadora transporte"),
                optionOf("372", "NC operadora transporte / socio"),
                optionOf("373", "ND operadora transporte / socio"),
                optionOf("374", "ND operadora transporte / socio"),
                optionOf("375", "Liquidaci\u00f3n compra RISE"));
    }

    /**
     * Keeps, in catalog order, only the document codes accepted for purchases. The issue date is
     * passed on but does not change the DOCUMENT list.
     */
    public List<Option> purchaseDocumentTypes(LocalDate issueDate) {
        Set<String> allowed = Set.of("01", "02", "03", "04", "05", "08", "09", "11", "12", "15",
                "19", "20", "21", "41", "42", "43", "45", "47", "48", "294", "344", "364", "375");
        return options(Category.DOCUMENT, issueDate).stream()
                .filter(option -> allowed.contains(option.code()))
                .toList();
    }

    /**
     * Same filtering for sales; codes 04, 05, 41, 47 and 48 appear in both the purchase and sale
     * sets.
     */
    public List<Option> saleDocumentTypes(LocalDate issueDate) {
        Set<String> allowed = Set.of("04", "05", "18", "41", "44", "47", "48", "49", "50", "51",
                "52", "370", "371", "372", "373", "374");
        return options(Category.DOCUMENT, issueDate).stream()
                .filter(option -> allowed.contains(option.code()))
                .toList();
    }

    /**
     * Pads a single-digit code with a zero so it matches the two-digit codes in the lists: "1"
     * becomes "01", while "12" and "294" stay as they are. The value is trimmed first, and null
     * gives an empty string.
     */
    public static String normalizeDocumentCode(String code) {
        if (code == null) return "";
        String value = code.trim();
        return value.matches("\\d") ? "0" + value : value;
    }

    /**
     * Fixed country list with ECUADOR first, then the other entries in ascending code order.
     */
    private List<Option> countryOptions() {
        return List.of(
                optionOf("593", "ECUADOR"),
                optionOf("101", "ARGENTINA"),
                optionOf("102", "BOLIVIA"),
                optionOf("103", "BRASIL"),
                optionOf("104", "CANAD\u00c1"),
                optionOf("105", "COLOMBIA"),
                optionOf("106", "COSTA RICA"),
                optionOf("108", "CHILE"),
                optionOf("110", "ESTADOS UNIDOS"),
                optionOf("116", "M\u00c9XICO"),
                optionOf("118", "PANAM\u00c1"),
                optionOf("120", "PER\u00da"),
                optionOf("126", "VENEZUELA"),
                optionOf("202", "ALEMANIA"),
                optionOf("209", "ESPA\u00d1A"),
                optionOf("211", "FRANCIA"),
                optionOf("213", "REINO UNIDO"),
                optionOf("219", "ITALIA"),
                optionOf("224", "PORTUGAL"),
                optionOf("331", "CHINA"),
                optionOf("338", "SINGAPUR"),
                optionOf("501", "AUSTRALIA"));
    }

    /**
     * Builds the compiled-in concept list. Every entry starts at CUTOFF_DATE with no end; the
     * helpers differ only in how the label and rate list are formed. Rates use a dot as decimal
     * separator while labels keep the comma. The list is sorted by code and made immutable.
     */
    private List<AirConcept> loadEmbeddedConcepts() {
        List<AirConcept> concepts = new ArrayList<>();
        addConcept(concepts, "303", "Honorarios profesionales y servicios relacionados con t\u00edtulo profesional", "10", "10");
        addConcept(concepts, "303A", "Servicios profesionales prestados por sociedades residentes", "3", "3");
        addConcept(concepts, "304", "Servicios profesionales prestados por sociedades residentes", "10", "10");
        addConcept(concepts, "304A", "Comisiones y servicios donde predomina intelecto no relacionados con t\u00edtulo profesional", "10", "10");
        addConcept(concepts, "304B", "Pagos a notarios y registradores", "10", "10");
        addConcept(concepts, "304C", "Pagos a deportistas, entrenadores, \u00e1rbitros y cuerpo t\u00e9cnico", "8", "8");
        addConcept(concepts, "304D", "Pagos a artistas", "8", "8");
        addConcept(concepts, "304E", "Honorarios y servicios de docencia", "10", "10");
        addConcept(concepts, "307", "Servicios donde predomina la mano de obra", "2", "2");
        addConcept(concepts, "308", "Utilizaci\u00f3n o aprovechamiento de imagen o renombre", "10", "10");
        addConcept(concepts, "309", "Medios de comunicaci\u00f3n y agencias de publicidad", "2,75", "2.75");
        addConcept(concepts, "310", "Transporte privado de pasajeros o transporte p\u00fablico/privado de carga", "1", "1");
        addConcept(concepts, "311", "Pagos mediante liquidaci\u00f3n de compra por nivel cultural/rusticidad", "2", "2");
        addConcept(concepts, "312", "Transferencia de bienes muebles de naturaleza corporal", "2", "2");
        addConcept(concepts, "312A", "Compras al productor de bienes bioacu\u00e1ticos/forestales y art. 27.1 LRTI", "1", "1");
        addConcept(concepts, "312C", "Compras al comercializador de bienes bioacu\u00e1ticos/forestales y art. 27.1 LRTI", "1,75", "1.75");
        for (String code : List.of("314A", "314B", "314C", "314D")) {
            addConcept(concepts, code, "Regal\u00edas/c\u00e1nones/derechos seg\u00fan C\u00f3digo INGENIOS", "10", "10");
        }
        addConcept(concepts, "319", "Cuotas de arrendamiento mercantil prestado por sociedades", "2", "2");
        addConcept(concepts, "320", "Arrendamiento de bienes inmuebles", "10", "10");
        addConcept(concepts, "322", "Seguros y reaseguros (primas y cesiones)", "1", "1");
        addConcept(concepts, "323", "Rendimientos financieros pagados a naturales y sociedades (no IFI)", "2", "2");
        for (String code : List.of("323A", "323B1", "323E", "323F", "323G", "323H",
                "323I", "323M", "323P", "323Q", "323S")) {
            addConcept(concepts, code, "Rendimientos financieros - concepto espec\u00edfico SRI", "2", "2");
        }
        for (String code : List.of("323E2", "323N", "323O", "323R", "323T", "323U")) {
            addConcept(concepts, code, "Rendimientos financieros exentos/no sujetos - concepto espec\u00edfico SRI", "0", "0");
        }
        for (String code : List.of("324A", "324B", "324C")) {
            addConcept(concepts, code, "Operaciones financieras entre instituciones / intermediaci\u00f3n BCE", "1", "1");
        }
        // A concept with several allowed rates lists each of them, so rateMatches accepts any one.
        addConceptWithRates(concepts, "325", "Anticipo de dividendos", "22 o 25", List.of("22", "25"));
        addConceptWithRates(concepts, "325A", "Pr\u00e9stamos a accionistas, beneficiarios o part\u00edcipes residentes", "22 o 25", List.of("22", "25"));
        // Variable concepts with an empty rate list accept any non-blank document rate in
        // rateMatches.
        addVariableConcept(concepts, "326", "Dividendos - impuesto \u00fanico art. 27 LRTI", "Hasta 25 conforme resoluci\u00f3n", List.of());
        addVariableConcept(concepts, "327", "Dividendos a personas naturales residentes", "Hasta 25 conforme resoluci\u00f3n", List.of());
        for (String code : List.of("328", "329", "331", "332", "332B", "332C", "332D",
                "332F", "332G", "332H", "332I")) {
            addConcept(concepts, code, "Concepto no sujeto / exento seg\u00fan tabla AIR SRI", "0", "0");
        }
        addVariableConceptEntry(concepts, "332E", "Valores entregados por cooperativas de transporte a sus socios", "0 o 1", List.of("0", "1"));
        addConcept(concepts, "333", "Ganancia en enajenaci\u00f3n de derechos representativos de capital cotizados", "10", "10");
        addConcept(concepts, "334", "Contraprestaci\u00f3n por enajenaci\u00f3n de derechos representativos de capital no cotizados", "1", "1");
        addConcept(concepts, "335", "Loter\u00edas, rifas, pron\u00f3sticos deportivos, apuestas y similares", "15", "15");
        // The label states a per-thousand rate while the stored value is its percentage, so 2 per
        // thousand is stored as 0.20.
        addConcept(concepts, "336", "Venta de combustibles a comercializadoras", "2 por mil", "0.20");
        addConcept(concepts, "337", "Venta de combustibles a distribuidores", "3 por mil", "0.30");
        addVariableConcept(concepts, "338", "Producci\u00f3n y venta local de banano", "1 a 2", List.of("1", "2"));
        addConcept(concepts, "340", "Impuesto \u00fanico a la exportaci\u00f3n de banano", "3", "3");
        addConcept(concepts, "343", "Otras retenciones aplicables al 1% (incluye RIMPE emprendedores)", "1", "1");
        addConcept(concepts, "343A", "Energ\u00eda el\u00e9ctrica", "1", "1");
        addConcept(concepts, "343B", "Construcci\u00f3n de obra material inmueble, urbanizaci\u00f3n o similares", "1,75", "1.75");
        addConcept(concepts, "343C", "Recepci\u00f3n de botellas pl\u00e1sticas PET", "2", "2");
        addConcept(concepts, "3440", "Otras retenciones aplicables al 3%", "3", "3");
        addConcept(concepts, "344A", "Pago local tarjeta cr\u00e9dito/d\u00e9bito reportado por emisora/IFI", "2", "2");
        addConcept(concepts, "344B", "Adquisici\u00f3n de sustancias minerales en territorio nacional", "2", "2");
        addVariableConcept(concepts, "346", "Otras retenciones aplicables a otros porcentajes", "Varios porcentajes", List.of());
        addVariableConcept(concepts, "346A", "Otras ganancias de capital", "Varios porcentajes", List.of());
        addVariableConcept(concepts, "346B", "Donaciones en dinero", "Seg\u00fan art. 36 LRTI", List.of());
        addVariableConceptEntry(concepts, "346C", "Autorretenci\u00f3n por producci\u00f3n/comercializaci\u00f3n de minerales y otros bienes", "0 o 10", List.of("0", "10"));
        addVariableConceptEntry(concepts, "346D", "Autorretenci\u00f3n por comercializaci\u00f3n de productos forestales", "0 o 10", List.of("0", "10"));
        addConceptWithRates(concepts, "350", "Otras autorretenciones art. 92.1 RLRTI", "1,50 o 1,75", List.of("1.50", "1.75"));
        addConcept(concepts, "3480", "IR \u00fanico operadores de pron\u00f3sticos deportivos", "15", "15");
        addVariableConcept(concepts, "3481", "Autorretenciones sociedades grandes contribuyentes", "Conforme resoluci\u00f3n NAC-DGERCGC24-00000003", List.of());
        addConcept(concepts, "3482", "Comisiones a sociedades residentes/EP domiciliados", "3", "3");
        // The label is the rates joined with " o ", so 25 and 37 give "25 o 37".
        addConceptFromRates(concepts, "500", "Rentas inmobiliarias", List.of("25", "37"));
        addConceptFromRates(concepts, "501", "Beneficios/servicios empresariales", List.of("25", "37"));
        addConceptFromRates(concepts, "501A", "Servicios t\u00e9cnicos, administrativos, consultor\u00eda y regal\u00edas", List.of("25", "37"));
        addConceptFromRates(concepts, "503", "Navegaci\u00f3n mar\u00edtima y/o a\u00e9rea", List.of("0", "25", "37"));
        addConcept(concepts, "504", "Pago a no residentes - dividendos", "25", "25");
        addVariableConcept(concepts, "504A", "Dividendos a sociedades con beneficiario efectivo persona natural residente", "Hasta 25 conforme resoluci\u00f3n", List.of());
        addConcept(concepts, "504B", "Dividendos a no residentes incumpliendo composici\u00f3n societaria", "37", "37");
        addVariableConcept(concepts, "504C", "Dividendos en para\u00edso fiscal/r\u00e9gimen menor imposici\u00f3n", "Hasta 25 conforme resoluci\u00f3n", List.of());
        addVariableConcept(concepts, "504D", "Dividendos a fideicomisos en para\u00edso fiscal/r\u00e9gimen menor imposici\u00f3n", "Hasta 25 conforme resoluci\u00f3n", List.of());
        addVariableConceptFromRates(concepts, "504E", "Anticipo dividendos no domiciliada en para\u00edso fiscal", List.of("22", "25"));
        addVariableConceptFromRates(concepts, "504F", "Anticipo dividendos domiciliada en para\u00edso fiscal", List.of("22", "25", "28"));
        addVariableConceptFromRates(concepts, "504G", "Pr\u00e9stamos accionistas/beneficiarios no para\u00edso fiscal", List.of("22", "25"));
        addVariableConceptFromRates(concepts, "504H", "Pr\u00e9stamos accionistas/beneficiarios en para\u00edso fiscal", List.of("22", "25", "28"));
        addVariableConceptFromRates(concepts, "504I", "Pr\u00e9stamos no comerciales partes relacionadas no para\u00edso fiscal", List.of("22", "25"));
        addVariableConceptFromRates(concepts, "504J", "Pr\u00e9stamos no comerciales partes relacionadas en para\u00edso fiscal", List.of("22", "25", "28"));
        for (String code : List.of("505", "505F", "509", "509A", "511", "512", "513A",
                "514", "516", "517", "518", "519", "520A")) {
            addConceptFromRates(concepts, code, "Pago a no residentes - concepto espec\u00edfico SRI", List.of("25", "37"));
        }
        for (String code : List.of("505A", "505B", "505C")) {
            addVariableConceptFromRates(concepts, code, "Intereses/cr\u00e9ditos a no residentes - concepto espec\u00edfico SRI", List.of("0", "25"));
        }
        addConcept(concepts, "505D", "Intereses por financiamiento de proveedores externos", "25", "25");
        addConcept(concepts, "505E", "Intereses de otros cr\u00e9ditos externos", "25", "25");
        addVariableConceptFromRates(concepts, "510", "Otras ganancias de capital no residentes", List.of("5", "25", "37"));
        addVariableConcept(concepts, "515", "Artistas y espect\u00e1culos de no residentes", "0-15 / 0-25 / 37 seg\u00fan norma", List.of());
        for (String code : List.of("520B", "520D", "520F", "520G")) {
            addVariableConceptFromRates(concepts, code, "Pago a no residentes - concepto espec\u00edfico SRI", List.of("0", "25", "37"));
        }
        addConcept(concepts, "520E", "Transporte mar\u00edtimo/a\u00e9reo y pesca alta mar - no residentes", "0", "0");
        addVariableConceptFromRates(concepts, "521", "Enajenaci\u00f3n de derechos representativos de capital - no residentes", List.of("1", "10"));
        addVariableConceptFromRates(concepts, "523A", "Seguros y reaseguros a no residentes", List.of("0", "22", "37"));
        addVariableConcept(concepts, "525", "Donaciones en dinero a no residentes", "Seg\u00fan art. 36 LRTI", List.of());
        concepts.sort(Comparator.comparing(AirConcept::code));
        return List.copyOf(concepts);
    }

    /**
     * Single fixed rate: rateLabel is what is displayed, and rate is the only value rateMatches
     * accepts.
     */
    private static void addConcept(List<AirConcept> target, String code, String description,
            String rateLabel, String rate) {
        target.add(new AirConcept(code, description, rateLabel, List.of(rate),
                false, CUTOFF_DATE, null));
    }

    private static void addConceptWithRates(List<AirConcept> target, String code, String description,
            String rateLabel, List<String> rates) {
        target.add(new AirConcept(code, description, rateLabel, rates, false, CUTOFF_DATE, null));
    }

    /**
     * Marks the concept variable. With an empty rates list, any document rate passes rateMatches.
     */
    private static void addVariableConcept(List<AirConcept> target, String code, String description,
            String rateLabel, List<String> rates) {
        target.add(new AirConcept(code, description, rateLabel, rates, true, CUTOFF_DATE, null));
    }

    private static void addVariableConceptEntry(List<AirConcept> target, String code, String description,
            String rateLabel, List<String> rates) {
        addVariableConcept(target, code, description, rateLabel, rates);
    }

    /**
     * Derives the label from the rate list joined with " o ".
     */
    private static void addConceptFromRates(List<AirConcept> target, String code, String description,
            List<String> rates) {
        addConceptWithRates(target, code, description, String.join(" o ", rates), rates);
    }

    private static void addVariableConceptFromRates(List<AirConcept> target, String code,
            String description, List<String> rates) {
        addConceptFromRates(target, code, description, rates);
    }

    /**
     * Parses a workbook in four passes: the dated AIR matrix, the AIR concept table, the VAT
     * percentage table, then a reconciliation. If the matrix yields a version in force at
     * effectiveDate for any code, that list replaces the concepts taken from the table. Duplicates
     * are then reduced per code, and notes summarise the counts.
     */
    private ParsedCatalog parseOfficialCatalog(Path file, LocalDate effectiveDate) throws Exception {
        List<AirConcept> concepts = new ArrayList<>();
        List<String> notes = new ArrayList<>();
        List<VatRetention> vat = new ArrayList<>();
        List<AirHistoryRow> history = List.of();

        try (InputStream in = Files.newInputStream(file);
             Workbook workbook = WorkbookFactory.create(in)) {
            // A formatter in Locale.ROOT renders cell numbers independently of the machine locale,
            // which the digit checks below depend on.
            DataFormatter format = new DataFormatter(Locale.ROOT);

            history = readHistoryRows(workbook, format);

            // Sheets are chosen by content first. Only when no sheet mentions the heading is a
            // sheet picked by a name containing RETENC.
            List<Sheet> conceptSheets = findSheetsByName(workbook, "CONCEPTOS DE RETEN");
            if (conceptSheets.isEmpty()) {
                Sheet legacy = findSheet(workbook, "RETENC");
                if (legacy != null) conceptSheets = List.of(legacy);
            }

            for (Sheet sheet : conceptSheets) {
                // A sheet found by its heading starts inactive and switches on at the heading row.
                // A legacy sheet without the heading is read from its first row.
                boolean active = !sheetMentions(sheet, format, "CONCEPTOS DE RETEN");
                for (Row row : sheet) {
                    List<String> values = rowTexts(row, format);
                    if (values.isEmpty()) continue;
                    String joined = normalizeText(String.join(" ", values));
                    // The heading row itself is not data and is skipped.
                    if (joined.contains("CONCEPTOS DE RETENC") && joined.contains("RENTA")) {
                        active = true;
                        continue;
                    }
                    // A later row starting with "TABLA " marks the next table and ends the AIR
                    // block, unless it repeats the AIR heading.
                    if (active && joined.startsWith("TABLA ")
                            && !joined.contains("CONCEPTOS DE RETENC")) {
                        active = false;
                    }
                    if (!active) continue;
                    // Rows without a code-like cell, or missing a description or rate after it,
                    // are ignored, so titles and spacer rows pass through.
                    int codeIndex = findCodeCell(values);
                    if (codeIndex < 0) continue;
                    // Inner spaces are removed, so a code split as "323 B1" is read as 323B1.
                    String code = values.get(codeIndex).replaceAll("\\s+", "").trim();
                    String description = findDescriptionAfter(values, codeIndex);
                    String rateText = findRateTextAfter(values, codeIndex);
                    if (description.isBlank() || rateText.isBlank()) continue;
                    RateInfo parsed = parseRates(rateText);
                    concepts.add(new AirConcept(code, description, rateText, parsed.rates(),
                            parsed.variable(), effectiveDate, null));
                }
            }

            // Same content-first sheet choice for VAT percentages, with a sheet name containing
            // REFERENC as fallback.
            List<Sheet> percentageSheets = findSheetsByName(workbook, "PORCENTAJES DE RETEN");
            if (percentageSheets.isEmpty()) {
                Sheet legacy = findSheet(workbook, "REFERENC");
                if (legacy != null) percentageSheets = List.of(legacy);
            }

            for (Sheet sheet : percentageSheets) {
                // VAT sheets always start inactive and need a heading that mentions both the
                // percentages and IVA.
                boolean active = false;
                for (Row row : sheet) {
                    List<String> values = rowTexts(row, format);
                    String joined = normalizeText(String.join(" ", values));
                    if (joined.contains("PORCENTAJES DE RETEN") && joined.contains("IVA")) {
                        active = true;
                        continue;
                    }
                    // A "PORCENTAJE DE IVA" heading without RETEN starts an unrelated table and
                    // ends the block.
                    if (active && joined.contains("PORCENTAJE DE IVA")
                            && !joined.contains("RETEN")) {
                        active = false;
                    }
                    if (!active) continue;
                    String code = "";
                    String percentage = "";
                    for (int i = 0; i < values.size(); i++) {
                        // Stripping a trailing .0 turns numeric cells rendered as 1.0 into 1, so
                        // they pass the one- or two-digit code test.
                        String value = values.get(i).replaceAll("\\.0$", "").trim();
                        // The first one- or two-digit cell is the code. The percentage is the
                        // first later cell that equals a known VAT percentage after removing % and
                        // changing comma to dot. For example, cells "2", "Bienes", "70%" give code
                        // 2 and percentage 70.
                        if (code.isBlank() && value.matches("\\d{1,2}")) {
                            code = value;
                            continue;
                        }
                        if (!code.isBlank()) {
                            String candidate = value.replace("%", "").replace(",", ".").trim();
                            if (candidate.matches("10|20|30|50|70|100")) {
                                percentage = candidate;
                                break;
                            }
                        }
                    }
                    if (!code.isBlank() && !percentage.isBlank()) {
                        vat.add(new VatRetention(code, percentage, effectiveDate, null));
                    }
                }
            }
        }

        if (!history.isEmpty()) {
            List<AirConcept> historicalConcepts = new ArrayList<>();
            for (AirHistoryRow row : history) {
                row.versionAt(effectiveDate).ifPresent(version -> historicalConcepts.add(new AirConcept(
                        row.code(), row.description(), version.rateExpression(), version.rates(),
                        version.variable(), version.effectiveDate(), null)));
            }
            // Concepts from the matrix carry the version's own effective date as start, which may
            // be earlier than effectiveDate.
            if (!historicalConcepts.isEmpty()) concepts = historicalConcepts;
        }

        // Reduces the list to one concept per code; see uniqueByCode.
        concepts = uniqueByCode(concepts);
        // Merging with (first, second) -> second keeps the later VAT row for a repeated code while
        // preserving the order in which codes first appeared.
        vat = vat.stream().collect(Collectors.toMap(
                VatRetention::code, value -> value, (first, second) -> second, LinkedHashMap::new))
                .values().stream().toList();
        notes.add("AIR reconocidos: " + concepts.size());
        notes.add("Porcentajes de retenci\u00f3n IVA reconocidos: " + vat.size());
        notes.add("El archivo oficial completo queda archivado por vigencia. "
                + "AIR e IVA reconocidos se activan autom\u00e1ticamente; los dem\u00e1s cat\u00e1logos generales "
                + "contin\u00faan usando la referencia oficial incorporada y el archivo importado queda "
                + "disponible para revisi\u00f3n.");
        return new ParsedCatalog(concepts, history, vat, notes);
    }

    /**
     * Returns every sheet whose first rows mention the token after accent and case folding, in
     * workbook order.
     */
    private static List<Sheet> findSheetsByName(Workbook workbook, String token) {
        List<Sheet> result = new ArrayList<>();
        String normalizedToken = normalizeText(token);
        DataFormatter format = new DataFormatter(Locale.ROOT);
        for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
            Sheet sheet = workbook.getSheetAt(i);
            if (sheetMentions(sheet, format, normalizedToken)) {
                result.add(sheet);
            }
        }
        return result;
    }

    /**
     * Scans at most 251 rows: the counter is tested before it is incremented, so the 252nd row
     * triggers the break. Each row's cell texts are joined with spaces and normalized, so a
     * heading spread across cells still matches.
     */
    private static boolean sheetMentions(Sheet sheet, DataFormatter formatter, String token) {
        String normalizedToken = normalizeText(token);
        int inspected = 0;
        for (Row row : sheet) {
            if (inspected++ > 250) break;
            String value = normalizeText(String.join(" ", rowTexts(row, formatter)));
            if (value.contains(normalizedToken)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Folds text for comparisons: it decomposes accented letters and drops the marks, uppercases,
     * and collapses runs of whitespace. "Concepto  retención" becomes "CONCEPTO RETENCION". Null
     * becomes an empty string.
     */
    private static String normalizeText(String value) {
        String withoutMarks = Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "");
        return withoutMarks.toUpperCase(Locale.ROOT).replaceAll("\\s+", " ").trim();
    }

    /**
     * Reads the version matrix from the workbook bundled as a class-path resource. If the resource
     * is missing, unreadable or has no matrix, it instead builds one single-version row per
     * embedded concept at that concept's start. Either way, applyRateUpdates then adds the fixed
     * later versions.
     */
    private List<AirHistoryRow> loadEmbeddedHistory() {
        try (InputStream in = AtsCatalogService.class.getResourceAsStream(
                "/com/pritelor/taxengine/ats/Catalogo_ATS_2026-08-06.xls")) {
            if (in != null) {
                try (Workbook workbook = WorkbookFactory.create(in)) {
                    List<AirHistoryRow> rows = readHistoryRows(workbook, new DataFormatter(Locale.ROOT));
                    if (!rows.isEmpty()) return applyRateUpdates(rows);
                }
            }
        } catch (Exception ignored) {
            // Si el recurso no puede leerse, se utiliza una versi\u00f3n resumida
            // compilada en el programa.
        }
        // This fallback depends on embeddedConcepts having been loaded before this method runs.
        Map<String, AirHistoryRow> fallback = new LinkedHashMap<>();
        for (AirConcept concept : embeddedConcepts) {
            TreeMap<LocalDate, AirRateVersion> versions = new TreeMap<>();
            versions.put(concept.start(), new AirRateVersion(concept.start(), concept.rateExpression(),
                    concept.rates(), concept.variable()));
            fallback.put(concept.code(), new AirHistoryRow(concept.code(), concept.description(), versions));
        }
        // Extra versions for 312 are added here too. applyRateUpdates puts the same keys with the
        // same expressions again, so both paths give the same 312 row.
        AirHistoryRow raw312 = fallback.get("312");
        TreeMap<LocalDate, AirRateVersion> versions312 = new TreeMap<>(
                raw312 == null ? Map.of() : raw312.versions());
        versions312.put(LocalDate.of(2025, 9, 1), rateVersionOf(LocalDate.of(2025, 9, 1), "1,75"));
        versions312.put(LocalDate.of(2026, 2, 1), rateVersionOf(LocalDate.of(2026, 2, 1), "1,75"));
        versions312.put(LocalDate.of(2026, 3, 1), rateVersionOf(LocalDate.of(2026, 3, 1), "2"));
        versions312.put(LocalDate.of(2026, 8, 1), rateVersionOf(LocalDate.of(2026, 8, 1), "2"));
        versions312.put(LocalDate.of(2026, 8, 6), rateVersionOf(LocalDate.of(2026, 8, 6), "2"));
        fallback.put("312", new AirHistoryRow("312", "Transferencia de bienes muebles de naturaleza corporal", versions312));
        return applyRateUpdates(List.copyOf(fallback.values()));
    }

    /**
     * Overlays fixed versions onto codes 312, 3440 and 332E, creating those rows when the source
     * lacks them. A fixed version replaces any source version with the same effective date, and
     * other source versions remain. For 3440 and 332E the description is always replaced by the
     * fixed text, while 312 keeps a source description when one exists. The result is sorted by
     * code and immutable.
     */
    private List<AirHistoryRow> applyRateUpdates(List<AirHistoryRow> source) {
        LinkedHashMap<String, AirHistoryRow> merged = new LinkedHashMap<>();
        if (source != null) {
            // A later source row with the same code replaces an earlier one.
            for (AirHistoryRow row : source) merged.put(row.code(), row);
        }
        AirHistoryRow transfer = merged.get("312");
        TreeMap<LocalDate, AirRateVersion> transferVersions = new TreeMap<>(
                transfer == null ? Map.of() : transfer.versions());
        transferVersions.put(LocalDate.of(2025, 9, 1), rateVersionOf(LocalDate.of(2025, 9, 1), "1,75"));
        transferVersions.put(LocalDate.of(2026, 2, 1), rateVersionOf(LocalDate.of(2026, 2, 1), "1,75"));
        transferVersions.put(LocalDate.of(2026, 3, 1), rateVersionOf(LocalDate.of(2026, 3, 1), "2"));
        transferVersions.put(LocalDate.of(2026, 8, 1), rateVersionOf(LocalDate.of(2026, 8, 1), "2"));
        transferVersions.put(LocalDate.of(2026, 8, 6), rateVersionOf(LocalDate.of(2026, 8, 6), "2"));
        merged.put("312", new AirHistoryRow("312",
                transfer == null ? "Transferencia de bienes muebles de naturaleza corporal" : transfer.description(),
                transferVersions));

        AirHistoryRow generic3 = merged.get("3440");
        TreeMap<LocalDate, AirRateVersion> generic3Versions = new TreeMap<>(
                generic3 == null ? Map.of() : generic3.versions());
        generic3Versions.put(LocalDate.of(2026, 3, 1), rateVersionOf(LocalDate.of(2026, 3, 1), "3"));
        generic3Versions.put(LocalDate.of(2026, 8, 1), rateVersionOf(LocalDate.of(2026, 8, 1), "3"));
        generic3Versions.put(LocalDate.of(2026, 8, 6), rateVersionOf(LocalDate.of(2026, 8, 6), "3"));
        merged.put("3440", new AirHistoryRow("3440", "Otras retenciones aplicables al 3%", generic3Versions));

        AirHistoryRow v332e = merged.get("332E");
        TreeMap<LocalDate, AirRateVersion> versions332e = new TreeMap<>(
                v332e == null ? Map.of() : v332e.versions());
        // The 332E version is built directly rather than parsed, so it is always variable with
        // rates 0 and 1.
        versions332e.put(LocalDate.of(2026, 8, 1),
                new AirRateVersion(LocalDate.of(2026, 8, 1), "0 o 1", List.of("0", "1"), true));
        merged.put("332E", new AirHistoryRow("332E",
                "Valores entregados por cooperativas de transporte a sus socios", versions332e));

        List<AirHistoryRow> rows = new ArrayList<>(merged.values());
        rows.sort(Comparator.comparing(AirHistoryRow::code));
        return List.copyOf(rows);
    }

    /**
     * Parses an expression into a version: "1,75" gives rates [1.75] and a fixed version, and "0 o
     * 1" gives rates [0, 1].
     */
    private static AirRateVersion rateVersionOf(LocalDate date, String rateExpression) {
        RateInfo parsed = parseRates(rateExpression);
        return new AirRateVersion(date, rateExpression, parsed.rates, parsed.variable);
    }

    /**
     * Finds every dated AIR matrix in the workbook and merges them by code. Each row index of each
     * sheet is tried as a header position. When a layout is found, data rows below it are read
     * until more than 25 consecutive rows are missing or lack a valid code. For each code, every
     * non-blank date cell becomes a version keyed by that date, so a later sheet overwrites the
     * same key. Codes with no versions are dropped.
     */
    private List<AirHistoryRow> readHistoryRows(Workbook workbook, DataFormatter format) {
        Map<String, HistoryBuilder> builders = new LinkedHashMap<>();
        for (int sheetIndex = 0; sheetIndex < workbook.getNumberOfSheets(); sheetIndex++) {
            Sheet sheet = workbook.getSheetAt(sheetIndex);
            for (int rowIndex = 0; rowIndex <= sheet.getLastRowNum(); rowIndex++) {
                ColumnLayout layout = findColumnHeader(sheet, rowIndex, format);
                // A layout without date columns is not a matrix.
                if (layout == null || layout.dateColumns().isEmpty()) continue;
                int blankRun = 0;
                for (int dataIndex = layout.dataStartRow(); dataIndex <= sheet.getLastRowNum(); dataIndex++) {
                    Row row = sheet.getRow(dataIndex);
                    if (row == null) {
                        if (++blankRun > 25) break;
                        continue;
                    }
                    String code = cellText(row, layout.codeColumn(), format).replaceAll("\\s+", "").trim();
                    if (!CODE_PATTERN.matcher(code).matches()) {
                        if (++blankRun > 25) break;
                        continue;
                    }
                    // A valid code resets the run counter even if its description turns out to be
                    // blank.
                    blankRun = 0;
                    String description = cellText(row, layout.descriptionColumn(), format).trim();
                    if (description.isBlank()) continue;
                    HistoryBuilder builder = builders.computeIfAbsent(code,
                            value -> new HistoryBuilder(value, description));
                    // Of the descriptions seen for one code, the longest is kept.
                    if (builder.description.isBlank() || description.length() > builder.description.length()) {
                        builder.description = description;
                    }
                    for (Map.Entry<Integer, LocalDate> column : layout.dateColumns().entrySet()) {
                        String rateText = cellText(row, column.getKey(), format).trim();
                        if (rateText.isBlank()) continue;
                        RateInfo parsed = parseRates(rateText);
                        builder.versions.put(column.getValue(), new AirRateVersion(column.getValue(),
                                rateText, parsed.rates(), parsed.variable()));
                    }
                }
                // rowIndex jumps to just past the data start before the loop increments it. The
                // next search window then begins at the data start, so the same header is not
                // matched again.
                rowIndex = Math.max(rowIndex, layout.dataStartRow() + 1);
            }
        }
        List<AirHistoryRow> rows = new ArrayList<>();
        for (HistoryBuilder builder : builders.values()) {
            if (!builder.versions.isEmpty()) {
                rows.add(new AirHistoryRow(builder.code, builder.description, builder.versions));
            }
        }
        rows.sort(Comparator.comparing(AirHistoryRow::code));
        return List.copyOf(rows);
    }

    /**
     * Searches the rows from two above to two below firstRow for three things: a code column
     * labelled NUMERO DE CAMPO, a description column containing both CONCEPTO RETENCION and RENTA,
     * and any cells holding a date. Returns null unless all three are found. For code and
     * description the first matching column wins, while every date cell becomes a column keyed by
     * its index.
     */
    private static ColumnLayout findColumnHeader(Sheet sheet, int firstRow, DataFormatter format) {
        int lastRow = Math.min(sheet.getLastRowNum(), firstRow + 2);
        int codeColumn = -1;
        int descriptionColumn = -1;
        int dataStartRow = -1;
        TreeMap<Integer, LocalDate> dateColumns = new TreeMap<>();
        for (int r = Math.max(0, firstRow - 2); r <= lastRow; r++) {
            Row row = sheet.getRow(r);
            if (row == null) continue;
            for (int c = 0; c < row.getLastCellNum(); c++) {
                String raw = cellText(row, c, format);
                String normalized = normalizeText(raw);
                if (codeColumn < 0 && normalized.contains("NUMERO DE CAMPO")) codeColumn = c;
                if (descriptionColumn < 0 && normalized.contains("CONCEPTO RETENCION")
                        && normalized.contains("RENTA")) descriptionColumn = c;
                LocalDate date = parseDateHeader(raw);
                if (date != null) dateColumns.put(c, date);
            }
            // Because the found flags accumulate, every non-null row after the first hit raises
            // dataStartRow to one past itself. readHistoryRows tries indices from the top, so the
            // first window that sees all three parts ends at the header's last row. For example, a
            // header on row 5 is first matched with firstRow 3, giving dataStartRow 6.
            if (codeColumn >= 0 || descriptionColumn >= 0 || !dateColumns.isEmpty()) {
                dataStartRow = Math.max(dataStartRow, r + 1);
            }
        }
        if (codeColumn < 0 || descriptionColumn < 0 || dateColumns.isEmpty()) return null;
        return new ColumnLayout(codeColumn, descriptionColumn, dateColumns, dataStartRow);
    }

    /**
     * Extracts the first day/month/year date anywhere in the text, with an optional DESDE prefix,
     * so a header such as "Desde" followed by a date yields that date. Text without the pattern
     * returns null. An impossible day or month makes LocalDate.of throw, which also returns null.
     */
    private static LocalDate parseDateHeader(String value) {
        if (value == null) return null;
        String text = value.trim();
        var matcher = Pattern.compile("(?i)(?:DESDE\\s*)?(\\d{2})/(\\d{2})/(\\d{4})").matcher(text);
        if (!matcher.find()) return null;
        try {
            return LocalDate.of(
                    Integer.parseInt(matcher.group(3)),
                    Integer.parseInt(matcher.group(2)),
                    Integer.parseInt(matcher.group(1)));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Missing cells, blank cells and a negative column all read as an empty string.
     */
    private static String cellText(Row row, int column, DataFormatter format) {
        if (row == null || column < 0) return "";
        Cell cell = row.getCell(column, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL);
        return cell == null ? "" : format.formatCellValue(cell).trim();
    }

    /**
     * History of the imported catalog in force at the date, with the fixed rate updates overlaid.
     * It is empty only when no imported catalog applies; otherwise the fixed codes are present
     * even if the extract is missing or empty.
     */
    private List<AirHistoryRow> storedHistoryAt(LocalDate operationDate) {
        StoredCatalog stored = findCatalogAt(operationDate);
        if (stored == null) return List.of();
        return applyRateUpdates(readHistoryTsv(stored.file));
    }

    /**
     * Reads the six-field history extract written by writeHistoryTsv. Comment lines, blank lines
     * and lines with fewer than six fields are skipped, and for each code the first description
     * read wins. An unparseable date stops reading but keeps the rows already built. An empty
     * rates field gives an empty list.
     */
    private List<AirHistoryRow> readHistoryTsv(Path source) {
        Path history = airHistoryTsvFile(source);
        if (!Files.isRegularFile(history)) return List.of();
        Map<String, HistoryBuilder> builders = new LinkedHashMap<>();
        try {
            for (String line : Files.readAllLines(history)) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] parts = line.split("\\t", -1);
                if (parts.length < 6) continue;
                LocalDate date = LocalDate.parse(parts[2]);
                HistoryBuilder builder = builders.computeIfAbsent(parts[0],
                        value -> new HistoryBuilder(parts[0], parts[1]));
                List<String> rates = parts[4].isBlank() ? List.of() : Arrays.asList(parts[4].split(";"));
                builder.versions.put(date, new AirRateVersion(date, parts[3], rates,
                        Boolean.parseBoolean(parts[5])));
            }
        } catch (Exception ignored) {
            // Se conservan las filas le\u00eddas antes del error.
        }
        List<AirHistoryRow> rows = new ArrayList<>();
        for (HistoryBuilder builder : builders.values()) {
            rows.add(new AirHistoryRow(builder.code, builder.description, builder.versions));
        }
        rows.sort(Comparator.comparing(AirHistoryRow::code));
        return List.copyOf(rows);
    }

    /**
     * Writes one line per code and version. tsvSafe keeps tabs and line breaks out of the text
     * fields, so each line splits back into exactly six parts. Rates are joined with ';', which
     * parseRates output never contains.
     */
    private void writeHistoryTsv(Path source, List<AirHistoryRow> rows) throws IOException {
        List<String> lines = new ArrayList<>();
        // The header starts with #, which the readers skip, so its content has no effect on
        // parsing.
        lines.add("#code\\tdescription\\teffectiveDate\\trateExpression\\trates\\tvariable");
        for (AirHistoryRow row : rows) {
            for (AirRateVersion version : row.versions().values()) {
                lines.add(tsvSafe(row.code()) + "\t" + tsvSafe(row.description()) + "\t"
                        + version.effectiveDate() + "\t" + tsvSafe(version.rateExpression()) + "\t"
                        + String.join(";", version.rates()) + "\t" + version.variable());
            }
        }
        Files.write(airHistoryTsvFile(source), lines);
    }

    /**
     * Picks the archived workbook with the greatest effective date, regardless of any operation
     * date. Files without readable metadata are skipped, and ties keep the first path in sorted
     * order.
     */
    private StoredCatalog findLatestImportedCatalog() {
        StoredCatalog latest = null;
        for (Path file : importedCatalogs()) {
            try {
                Properties props = new Properties();
                Path metadata = propertiesFile(file);
                if (!Files.isRegularFile(metadata)) continue;
                try (InputStream in = Files.newInputStream(metadata)) {
                    props.load(in);
                }
                LocalDate date = LocalDate.parse(props.getProperty("effective_date"));
                if (latest == null || date.isAfter(latest.effectiveDate)) {
                    latest = new StoredCatalog(file, date);
                }
            } catch (Exception ignored) {
                continue;
            }
        }
        return latest;
    }

    private List<AirConcept> storedConceptsAt(LocalDate operationDate) {
        StoredCatalog stored = findCatalogAt(operationDate);
        if (stored == null) return List.of();
        Path air = airTsvFile(stored.file);
        if (!Files.isRegularFile(air)) return List.of();
        List<AirConcept> concepts = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(air)) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] parts = line.split("\\t", -1);
                if (parts.length < 5) continue;
                concepts.add(new AirConcept(parts[0], parts[1], parts[2],
                        parts[3].isBlank() ? List.of() : Arrays.asList(parts[3].split(";")),
                        Boolean.parseBoolean(parts[4]), stored.effectiveDate, null));
            }
        } catch (Exception ignored) {
            // Se conservan los conceptos le\u00eddos antes del error.
        }
        return concepts;
    }

    /**
     * Five-field extract: code, description, rate expression, ';'-joined rates and the variable
     * flag.
     */
    private void writeConceptsTsv(Path source, List<AirConcept> concepts) throws IOException {
        List<String> lines = new ArrayList<>();
        lines.add("#code\\tdescription\\trateExpression\\trates\\tvariable");
        for (AirConcept concept : concepts) {
            lines.add(tsvSafe(concept.code()) + "\t" + tsvSafe(concept.description()) + "\t"
                    + tsvSafe(concept.rateExpression()) + "\t"
                    + String.join(";", concept.rates()) + "\t" + concept.variable());
        }
        Files.write(airTsvFile(source), lines);
    }

    /**
     * VAT extract of the catalog in force at the date. Each line needs at least a code and a
     * percentage, and every retention gets the catalog's effective date as start and no end.
     * Reading stops at the first error but keeps what was read.
     */
    private List<VatRetention> storedVatRetentions(LocalDate operationDate) {
        StoredCatalog stored = findCatalogAt(operationDate);
        if (stored == null) return List.of();
        Path vat = vatTsvFile(stored.file);
        if (!Files.isRegularFile(vat)) return List.of();
        List<VatRetention> retentions = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(vat)) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] parts = line.split("\t", -1);
                if (parts.length >= 2) {
                    retentions.add(new VatRetention(parts[0], parts[1], stored.effectiveDate, null));
                }
            }
        } catch (Exception ignored) {
            // Se conservan las retenciones le\u00eddas antes del error.
        }
        return retentions;
    }

    /**
     * Writes two tab-separated fields per retention.
     */
    private void writeVatTsv(Path source, List<VatRetention> vat) throws IOException {
        List<String> lines = new ArrayList<>();
        lines.add("#code\tpercentage");
        for (VatRetention retention : vat) {
            lines.add(tsvSafe(retention.code()) + "\t" + tsvSafe(retention.percentage()));
        }
        Files.write(vatTsvFile(source), lines);
    }

    /**
     * Selects the archived workbook whose effective date is the latest one not after
     * operationDate. With catalogs effective at A and a later B, an operation date between them
     * selects A, one on or after B selects B, and one before A selects none. Files with missing or
     * unreadable metadata are skipped, and ties keep the first path in sorted order.
     */
    private StoredCatalog findCatalogAt(LocalDate operationDate) {
        StoredCatalog result = null;
        for (Path file : importedCatalogs()) {
            try {
                Properties props = new Properties();
                Path metadata = propertiesFile(file);
                if (!Files.isRegularFile(metadata)) continue;
                try (InputStream in = Files.newInputStream(metadata)) {
                    props.load(in);
                }
                LocalDate effective = LocalDate.parse(props.getProperty("effective_date"));
                if (!effective.isAfter(operationDate)
                        && (result == null || effective.isAfter(result.effectiveDate))) {
                    result = new StoredCatalog(file, effective);
                }
            } catch (Exception ignored) {
                // Los cat\u00e1logos con metadatos inv\u00e1lidos se omiten.
            }
        }
        return result;
    }

    /**
     * Matches sheet names by uppercase substring. The tokens passed are uppercase without accents,
     * and accents in the sheet name are not folded here.
     */
    private static Sheet findSheet(Workbook workbook, String token) {
        for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
            Sheet sheet = workbook.getSheetAt(i);
            if (sheet.getSheetName().toUpperCase(Locale.ROOT).contains(token)) return sheet;
        }
        return null;
    }

    /**
     * Returns one string per cell position up to the last cell, with blanks as empty strings, so
     * list indices line up with column indices. A null row, or a row reporting no cells, gives an
     * empty list.
     */
    private static List<String> rowTexts(Row row, DataFormatter format) {
        List<String> values = new ArrayList<>();
        if (row == null) return values;
        for (int i = 0; i < row.getLastCellNum(); i++) {
            Cell cell = row.getCell(i, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL);
            values.add(cell == null ? "" : format.formatCellValue(cell).trim());
        }
        return values;
    }

    /**
     * Returns the index of the first cell that matches CODE_PATTERN once its whitespace is
     * removed, or -1 when no cell does.
     */
    private static int findCodeCell(List<String> values) {
        for (int i = 0; i < values.size(); i++) {
            String value = values.get(i).replaceAll("\\s+", "");
            if (CODE_PATTERN.matcher(value).matches() && value.length() >= 3) return i;
        }
        return -1;
    }

    /**
     * First looks for a cell after the code that is longer than 8 characters and contains
     * something other than digits, ASCII letters, spaces and . , % / -, such as an accented letter
     * or a parenthesis. Failing that, it takes the first cell longer than 15 characters that is
     * not a plain number or percentage; "Honorarios profesionales" fails the first test but passes
     * the second. Returns an empty string when neither exists, which makes the caller skip the
     * row.
     */
    private static String findDescriptionAfter(List<String> values, int codeIndex) {
        for (int i = codeIndex + 1; i < values.size(); i++) {
            String value = values.get(i).trim();
            if (value.length() > 8 && !value.matches("[0-9.,% /oa-zA-Z-]+")) return value;
        }
        for (int i = codeIndex + 1; i < values.size(); i++) {
            String value = values.get(i).trim();
            if (value.length() > 15 && !value.matches("\\d+[.,]?\\d*%?")) return value;
        }
        return "";
    }

    /**
     * Scans from the last cell back toward the code and returns the first non-blank cell that
     * contains a digit and either contains o, var, hasta, conforme or %, or consists only of
     * digits, separators, spaces, slashes and hyphens. "22 o 25", "2 por mil" and "10" all
     * qualify.
     */
    private static String findRateTextAfter(List<String> values, int codeIndex) {
        for (int i = values.size() - 1; i > codeIndex; i--) {
            String value = values.get(i).trim();
            if (value.isBlank()) continue;
            String lower = value.toLowerCase(Locale.ROOT);
            if (value.matches(".*\\d.*") && (lower.contains("o")
                    || lower.contains("var") || lower.contains("hasta")
                    || lower.contains("conforme") || lower.contains("%")
                    || value.matches("[0-9., /-]+"))) {
                return value;
            }
        }
        return "";
    }

    /**
     * Collects distinct numbers with one or two integer digits and up to two decimals, after
     * turning commas into dots. The lookarounds stop longer numbers from being split, so 100
     * yields nothing. The expression is variable when it contains var, hasta, conforme,
     * según/segun or " a ", or has more than three distinct rates. "0-15 / 0-25 / 37" gives 0, 15,
     * 25 and 37 and is variable; "22 o 25" gives 22 and 25 and is fixed. The value must not be
     * null.
     */
    private static RateInfo parseRates(String value) {
        String normalized = value.replace(',', '.');
        List<String> rates = new ArrayList<>();
        var matcher = Pattern.compile("(?<!\\d)(\\d{1,2}(?:\\.\\d{1,2})?)(?!\\d)").matcher(normalized);
        while (matcher.find()) {
            String rate = matcher.group(1);
            if (!rates.contains(rate)) rates.add(rate);
        }
        String lower = value.toLowerCase(Locale.ROOT);
        boolean variable = lower.contains("var") || lower.contains("hasta")
                || lower.contains("conforme") || lower.contains("seg\u00fan")
                || lower.contains("segun") || lower.contains(" a ")
                || rates.size() > 3;
        return new RateInfo(List.copyOf(rates), variable);
    }

    /**
     * The last concept for each code wins, kept at the position where the code first appeared.
     */
    private static List<AirConcept> uniqueByCode(List<AirConcept> concepts) {
        Map<String, AirConcept> seen = new LinkedHashMap<>();
        for (AirConcept concept : concepts) {
            seen.put(concept.code(), concept);
        }
        return new ArrayList<>(seen.values());
    }

    /**
     * Compares numerically within 0.0001 after accepting comma decimals, so "2,75" equals "2.75"
     * and "10" equals "10.00". If either side is not a number, it falls back to a trimmed,
     * case-insensitive text comparison.
     */
    private static boolean valuesMatch(String catalogRate, String documentRate) {
        try {
            return Math.abs(Double.parseDouble(catalogRate.replace(',', '.'))
                    - Double.parseDouble(documentRate.replace(',', '.'))) < 0.0001;
        } catch (Exception e) {
            return catalogRate.trim().equalsIgnoreCase(documentRate.trim());
        }
    }

    private static Option optionOf(String code, String description) {
        return new Option(code, description);
    }

    private static DatedOption datedOption(String code, String description, LocalDate start, LocalDate end) {
        return new DatedOption(optionOf(code, description), start, end);
    }

    /**
     * Returns the lowercased text after the last dot, so "Catalogo.XLSX" gives "xlsx". A name
     * without a dot gives an empty extension, which the import rejects.
     */
    private static String extensionOf(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * Sidecar names append a suffix to the full workbook name, so each archived workbook has its
     * own .properties, .air.tsv, .air-history.tsv and .vat.tsv files beside it.
     */
    private static Path propertiesFile(Path source) {
        return source.resolveSibling(source.getFileName() + ".properties");
    }

    private static Path airTsvFile(Path source) {
        return source.resolveSibling(source.getFileName() + ".air.tsv");
    }

    private static Path airHistoryTsvFile(Path source) {
        return source.resolveSibling(source.getFileName() + ".air-history.tsv");
    }

    private static Path vatTsvFile(Path source) {
        return source.resolveSibling(source.getFileName() + ".vat.tsv");
    }

    /**
     * Replaces tab, carriage return and line feed with spaces so a value cannot add fields or
     * lines to an extract; null becomes empty.
     */
    private static String tsvSafe(String value) {
        return value == null ? "" : value.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ');
    }


    /**
     * Header positions found by findColumnHeader. dateColumns maps each column index, in column
     * order, to the effective date in its header.
     */
    private record ColumnLayout(int codeColumn,
                                int descriptionColumn,
                                NavigableMap<Integer, LocalDate> dateColumns,
                                int dataStartRow) {}

    /**
     * Result of parseRates: the distinct numeric rates in order of appearance, plus the variable
     * flag.
     */
    private record RateInfo(List<String> rates, boolean variable) {}

    /**
     * Option with an inclusive validity window, where a null end means open-ended.
     */
    private record DatedOption(Option option, LocalDate start, LocalDate end) {
        boolean validAt(LocalDate date) {
            return !date.isBefore(start) && (end == null || !date.isAfter(end));
        }
    }

    /**
     * An archived workbook paired with the effective date read from its metadata.
     */
    private record StoredCatalog(Path file, LocalDate effectiveDate) {}

    /**
     * Everything extracted from one workbook import. historyRows is written to the history extract
     * as parsed, without the fixed rate updates.
     */
    private record ParsedCatalog(List<AirConcept> airConcepts,
                                 List<AirHistoryRow> historyRows,
                                 List<VatRetention> vatRetentions,
                                 List<String> notes) {}

    /**
     * Mutable accumulator for one code while rows are read. Versions are keyed by date, so a later
     * put for the same date replaces the earlier one. AirHistoryRow copies the map, so later
     * changes to the builder do not reach rows already built.
     */
    private static final class HistoryBuilder {
        private final String code;
        private String description;
        private final TreeMap<LocalDate, AirRateVersion> versions = new TreeMap<>();

        private HistoryBuilder(String code, String description) {
            this.code = code;
            this.description = description == null ? "" : description;
        }
    }

    /**
     * VAT withholding percentage with its code and an inclusive validity window. validAt returns
     * false for a null date.
     */
    public record VatRetention(String code, String percentage, LocalDate start, LocalDate end) {
        public boolean validAt(LocalDate date) {
            return date != null && !date.isBefore(start) && (end == null || !date.isAfter(end));
        }

        /**
         * Renders, for example, "70% · código SRI 2".
         */
        public String display() {
            return percentage + "% \u00b7 c\u00f3digo SRI " + code;
        }

        @Override
        public String toString() {
            return display();
        }
    }

    /**
     * AIR concept as offered for a date. The compact constructor trims text, maps nulls to empty
     * values and copies rates into an immutable list. start is inclusive, and a null end means
     * open-ended.
     */
    public record AirConcept(String code, String description, String rateExpression, List<String> rates,
                             boolean variable, LocalDate start, LocalDate end) {
        public AirConcept {
            code = code == null ? "" : code.trim();
            description = description == null ? "" : description.trim();
            rateExpression = rateExpression == null ? "" : rateExpression.trim();
            rates = rates == null ? List.of() : List.copyOf(rates);
        }

        public boolean validAt(LocalDate date) {
            return date != null && !date.isBefore(start) && (end == null || !date.isAfter(end));
        }

        /**
         * Variable concepts are prefixed with "VARIABLE ·" so the label shows the rate is not
         * fixed.
         */
        public String rateLabel() {
            return variable ? "VARIABLE \u00b7 " + rateExpression : rateExpression;
        }

        @Override
        public String toString() {
            return code + " - " + description + " | " + rateLabel();
        }
    }

    /**
     * One dated rate of an AIR code. rates is copied into an immutable list, with null becoming
     * empty.
     */
    public record AirRateVersion(LocalDate effectiveDate, String rateExpression,
                                 List<String> rates, boolean variable) {
        public AirRateVersion {
            rateExpression = rateExpression == null ? "" : rateExpression.trim();
            rates = rates == null ? List.of() : List.copyOf(rates);
        }

        public String label() {
            return variable ? "VARIABLE \u00b7 " + rateExpression : rateExpression;
        }
    }

    /**
     * An AIR code with all its dated versions. The compact constructor copies versions into a new
     * TreeMap and wraps it as unmodifiable, so callers cannot alter it and it is always ordered by
     * date.
     */
    public record AirHistoryRow(String code, String description,
                                NavigableMap<LocalDate, AirRateVersion> versions) {
        public AirHistoryRow {
            code = code == null ? "" : code.trim();
            description = description == null ? "" : description.trim();
            versions = Collections.unmodifiableNavigableMap(
                    new TreeMap<>(versions == null ? Map.of() : versions));
        }

        /**
         * Returns the version in force at the date: the one with the greatest effective date on or
         * before it. With versions at A and B, any date from A up to the day before B gives A. A
         * date before A, or null, gives empty.
         */
        public Optional<AirRateVersion> versionAt(LocalDate date) {
            if (date == null || versions.isEmpty()) return Optional.empty();
            var entry = versions.floorEntry(date);
            return entry == null ? Optional.empty() : Optional.of(entry.getValue());
        }

        /**
         * Returns the label of that version, or an empty string, which leaves the matrix cell
         * blank in the export.
         */
        public String valueAt(LocalDate date) {
            return versionAt(date).map(AirRateVersion::label).orElse("");
        }
    }

    /**
     * Summary returned after an import: the stored file, effective date, AIR and VAT counts, and
     * the parse notes.
     */
    public record ImportResult(Path storedFile, LocalDate effectiveDate,
                               int airConcepts, int vatRates, List<String> notes) {}
}
