/*
 * Builds editable drafts of the Formulario 104 (for one month or one semester) and the monthly
 * Formulario 103 from a list of documents, then writes each draft into a spreadsheet template.
 * periodsFor104 and periodsFor103 list the months that have data. prepare104 and prepare103 read
 * per-document tax totals and retention lines from the repositories and add them up by box code
 * into Draft104Data or Draft103Data. generate104 and generate103 take that data plus the user's
 * edits and find each box in the template by its code label. They write values and total formulas,
 * evaluate the workbook, compare the totals with the expected numbers, then save the file and
 * re-open it to check it. The only shared state is the set of repository and service instances;
 * the declaration configuration is reloaded at the start of every 104 draft.
 */
package com.pritelor.taxengine.modules.sri.extractor;

import com.pritelor.taxengine.modules.sri.domain.SriDocumentType;
import com.pritelor.taxengine.modules.sri.domain.SriEmittedDocument;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.Month;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Motor local de borradores tributarios.
 */
public final class SriTaxDraftService {

    /**
     * Supplies per-document VAT totals, retention lines and the pending-retention check used by
     * prepare103.
     */
    private final SriAuxRepository auxRepository = new SriAuxRepository();
    private final SriTaxFormTemplateService taxFormTemplateService = new SriTaxFormTemplateService();
    /**
     * Gives the allowed box codes for a RUC, year, direction, document type and concept;
     * prepare104 reloads it before each draft so the newest saved setup applies.
     */
    private final SriDeclarationConfigService declarationConfigService = new SriDeclarationConfigService();
    /**
     * Decides whether a document takes part in the 104/ATS draft and resolves which box code a
     * document's concept goes to.
     */
    private final SriDeclarationRepository declarationRepository = new SriDeclarationRepository();
    /**
     * Maps an AIR code to its F103 boxes for a date; form103ConditionalRepository stores the box
     * chosen per retention line when that mapping is conditional.
     */
    private final SriForm103EquivalenceService form103EquivalenceService = new SriForm103EquivalenceService();
    private final SriForm103ConditionalRepository form103ConditionalRepository = new SriForm103ConditionalRepository();

    /**
     * A calendar month; compareTo orders first by year, then by month, so a TreeSet of periods
     * iterates in date order, and toString gives a form such as 2024-03.
     */
    public record Period(int year, int month) implements Comparable<Period> {
        @Override public int compareTo(Period other) {
            int y = Integer.compare(year, other.year);
            return y != 0 ? y : Integer.compare(month, other.month);
        }
        @Override public String toString() {
            return String.format(Locale.ROOT, "%04d-%02d", year, month);
        }
        public String monthName() {
            // Uses the Spanish (Ecuador) locale, which yields a lower-case name such as "marzo";
            // generate103 capitalises it before writing box 101.
            return Month.of(month).getDisplayName(TextStyle.FULL, new Locale("es", "EC"));
        }
    }

    /**
     * Periodo de presentacion del Formulario 104: un mes o un semestre
     * (rango de meses dentro de un mismo año).
     */
    public record Form104Period(int year, int startMonth, int endMonth, String label) {
        /**
         * Rejects years before 2000 and any range outside 1..12 or running backwards; for example
         * 7..12 is accepted and 8..7 throws. A null label becomes an empty string and any other
         * label is trimmed.
         */
        public Form104Period {
            if (year < 2000) throw new IllegalArgumentException("Año inválido para Formulario 104.");
            if (startMonth < 1 || startMonth > 12 || endMonth < startMonth || endMonth > 12) {
                throw new IllegalArgumentException("Rango inválido para Formulario 104.");
            }
            label = label == null ? "" : label.trim();
        }

        /**
         * A null period fails here with the "Período requerido" message before any field is read.
         */
        public static Form104Period month(Period period) {
            return month(Objects.requireNonNull(period, "Período requerido").year(), period.month());
        }

        public static Form104Period month(int year, int month) {
            // Month.of throws for a month outside 1..12 before the record constructor gets to
            // check the range.
            String monthLabel = Month.of(month).getDisplayName(TextStyle.FULL, new Locale("es", "EC"));
            monthLabel = capitalizeFirst(monthLabel);
            return new Form104Period(year, month, month, monthLabel + " " + year);
        }

        /**
         * Half 1 covers months 1..6 and half 2 covers 7..12; the SEM prefix in the label matches
         * the end month, so 2024 half 1 is labelled "SEM 06 · Enero–Junio 2024".
         */
        public static Form104Period semester(int year, int halfYear) {
            if (halfYear == 1) return new Form104Period(year, 1, 6, "SEM 06 · Enero–Junio " + year);
            if (halfYear == 2) return new Form104Period(year, 7, 12, "SEM 12 · Julio–Diciembre " + year);
            throw new IllegalArgumentException("Semestre inválido. Use 1 o 2.");
        }

        /**
         * A period counts as a semester exactly when it spans more than one month; the factories
         * only build single months or six-month ranges.
         */
        public boolean isSemester() { return startMonth != endMonth; }

        /**
         * A null date is never included, and the date must fall in the same year and within the
         * inclusive month range.
         */
        public boolean includes(LocalDate date) {
            return date != null
                    && date.getYear() == year
                    && date.getMonthValue() >= startMonth
                    && date.getMonthValue() <= endMonth;
        }

        /**
         * Returns the last month of the range, e.g. 12 for the second semester and the month
         * itself for a single month.
         */
        public int representativeMonth() { return endMonth; }

        /**
         * Gives a semester key based on its end month, e.g. first semester 2024 gives "2024-S06",
         * and March 2024 gives "2024-03".
         */
        public String key() {
            return isSemester()
                    ? String.format(Locale.ROOT, "%04d-S%02d", year, endMonth)
                    : String.format(Locale.ROOT, "%04d-%02d", year, startMonth);
        }

        /**
         * Gives a file-name token such as "2024_SEM06" or "2024_03"; draft104FileName appends it
         * to the name of the output file.
         */
        public String fileToken() {
            return isSemester()
                    ? String.format(Locale.ROOT, "%04d_SEM%02d", year, endMonth)
                    : String.format(Locale.ROOT, "%04d_%02d", year, startMonth);
        }

        /**
         * Falls back to key() when the label is blank, so a period built with a null label still
         * shows as e.g. "2024-03".
         */
        public String displayLabel() { return label.isBlank() ? key() : label; }

        @Override public String toString() { return displayLabel(); }

        /**
         * Upper-cases only the first character with the es-EC locale, so "marzo" becomes "Marzo";
         * a null or blank value gives an empty string.
         */
        private static String capitalizeFirst(String value) {
            if (value == null || value.isBlank()) return "";
            return value.substring(0, 1).toUpperCase(new Locale("es", "EC")) + value.substring(1);
        }
    }

    /**
     * prepare104 defaults a null choice to WITHOUT_CREDIT and stores the choice in the returned
     * draft; toString gives the Spanish label shown to the user.
     */
    public enum ZeroSalesTreatment {
        WITHOUT_CREDIT("0% sin derecho a crédito tributario"),
        WITH_CREDIT("0% con derecho a crédito tributario");
        private final String label;
        ZeroSalesTreatment(String label) { this.label = label; }
        @Override public String toString() { return label; }
    }

    /**
     * Chooses whether prepare104 fills box 564 with purchases times the proportion in box 563
     * (WITH_CREDIT) or with 0 (WITHOUT_CREDIT); null defaults to WITH_CREDIT.
     */
    public enum PurchaseCreditTreatment {
        WITH_CREDIT("Compras gravadas con derecho a crédito tributario"),
        WITHOUT_CREDIT("Compras gravadas sin derecho a crédito tributario");
        private final String label;
        PurchaseCreditTreatment(String label) { this.label = label; }
        @Override public String toString() { return label; }
    }

    /** Resultado editable del borrador del Formulario 104. */
    public record Draft104Data(
            Form104Period period,
            String companyRuc,
            String companyName,
            ZeroSalesTreatment zeroSalesTreatment,
            PurchaseCreditTreatment purchaseCreditTreatment,
            LinkedHashMap<String, Double> values,
            int salesDocuments,
            int salesCreditNotes,
            int purchaseDocuments,
            int purchaseCreditNotes,
            String warning
    ) {}

    /** Línea editable del borrador mensual del Formulario 103. */
    public record Draft103Line(
            String baseCode,
            String retainedCode,
            double percentage,
            double base,
            double retained,
            String sourceCodes
    ) {
        /**
         * Shortcut for a line with no list of source AIR codes; sourceCodes becomes an empty
         * string.
         */
        public Draft103Line(String baseCode, String retainedCode, double percentage, double base, double retained) {
            this(baseCode, retainedCode, percentage, base, retained, "");
        }
    }

    /**
     * prepare103 builds this with lines sorted by base box code, because it groups them in a
     * TreeMap. totalBase and totalRetained are plain sums of those lines and are not rounded.
     */
    public record Draft103Data(
            Period period,
            String companyRuc,
            String companyName,
            List<Draft103Line> lines,
            double totalBase,
            double totalRetained
    ) {}

    /**
     * summarize103 fills this with every amount rounded to two decimals. totalRetained is the
     * rounded sum of the retained amounts for the country and foreign groups.
     */
    public record Draft103Totals(
            double baseCountry,
            double retainedCountry,
            double baseForeign,
            double retainedForeign,
            double totalRetained
    ) {}

    /**
     * Se lanza cuando un código AIR con equivalencia condicional no tiene aún
     * un casillero seleccionado para la línea de retención; lleva los
     * casilleros candidatos para que se elija uno antes de generar el Formulario 103.
     */
    public static final class ConditionalSelectionRequiredException extends IllegalStateException {
        private final long retentionLineId;
        private final String documentNumber;
        private final String airCode;
        private final String description;
        private final List<String> candidates;
        private final LocalDate periodDate;

        /**
         * prepare103 throws this exception for the first conditional line that has no stored
         * choice. The caller can show the candidates to the user and save the choice through
         * saveConditional103Selection, then run prepare103 again.
         */
        public ConditionalSelectionRequiredException(
                long retentionLineId,
                String documentNumber,
                String airCode,
                String description,
                List<String> candidates,
                LocalDate periodDate) {
            super("El código AIR " + airCode + " requiere seleccionar el tratamiento aplicable antes de generar el Formulario 103.");
            this.retentionLineId = retentionLineId;
            this.documentNumber = documentNumber;
            this.airCode = airCode;
            this.description = description;
            // List.copyOf makes the candidate list unmodifiable and throws if the list or any
            // element is null.
            this.candidates = List.copyOf(candidates);
            this.periodDate = periodDate;
        }

        public long retentionLineId() { return retentionLineId; }
        public String documentNumber() { return documentNumber; }
        public String airCode() { return airCode; }
        public String description() { return description; }
        public List<String> candidates() { return candidates; }
        public LocalDate periodDate() { return periodDate; }
    }

    /**
     * Passes straight through to the equivalence service to get a box label valid on the given
     * date.
     */
    public String f103BoxDescription(String boxCode, LocalDate date) {
        return form103EquivalenceService.boxDescription(boxCode, date);
    }

    /**
     * Stores the chosen base box for one retention line. prepare103 later loads it by line id and
     * accepts it only if the AIR code matches (case-insensitive) and the box is among the allowed
     * options.
     */
    public void saveConditional103Selection(
            long retentionLineId, String airCode, String selectedBoxCode, LocalDate date) throws Exception {
        form103ConditionalRepository.save(
                retentionLineId, airCode, selectedBoxCode, "");
    }

    /**
     * Lists, in ascending order and without repeats, the months that have a dated tax document or
     * retention document that counts for the 104.
     */
    public List<Period> periodsFor104(List<SriEmittedDocument> documents) {
        TreeSet<Period> periods = new TreeSet<>();
        for (SriEmittedDocument document : nullToEmptyList(documents)) {
            if (document.issueDate() == null) continue;
            // Retention documents count here whatever their direction; other types only count if
            // their type is a tax document.
            boolean participatesAsTaxDocument = hasTaxDocumentType(document)
                    || isRetentionDocument(document);
            // Tax documents that have an id must be flagged for 104/ATS; documents without an id
            // and retention documents always pass this test.
            boolean include104 = !hasTaxDocumentType(document)
                    || document.id() == null
                    || declarationRepository.isIncludedFor104Ats(document.id());
            if (participatesAsTaxDocument && include104) {
                periods.add(new Period(document.issueDate().getYear(), document.issueDate().getMonthValue()));
            }
        }
        return new ArrayList<>(periods);
    }

    /**
     * Every document with a date adds its month, whatever its type or direction, so some listed
     * months may have no emitted retentions.
     */
    public List<Period> periodsFor103(List<SriEmittedDocument> documents) {
        TreeSet<Period> periods = new TreeSet<>();
        for (SriEmittedDocument document : nullToEmptyList(documents)) {
            if (document.issueDate() == null) continue;
            periods.add(new Period(document.issueDate().getYear(), document.issueDate().getMonthValue()));
        }
        return new ArrayList<>(periods);
    }

    /**
     * Wraps the single month as a Form104Period and delegates, so monthly and semester drafts
     * share one calculation.
     */
    public Draft104Data prepare104(
            List<SriEmittedDocument> documents,
            String companyRuc,
            String companyName,
            Period period,
            ZeroSalesTreatment zeroTreatment,
            PurchaseCreditTreatment purchaseTreatment) {
        return prepare104(
                documents, companyRuc, companyName,
                Form104Period.month(period), zeroTreatment, purchaseTreatment
        );
    }

    /**
     * Works in two passes. The loop below counts documents and adds up income-tax retentions;
     * fillSalesBoxes and fillPurchaseBoxes then fill the base and VAT boxes. After that the totals
     * and balance boxes are derived in a fixed order, because each box reads boxes already
     * written.
     */
    public Draft104Data prepare104(
            List<SriEmittedDocument> documents,
            String companyRuc,
            String companyName,
            Form104Period period,
            ZeroSalesTreatment zeroTreatment,
            PurchaseCreditTreatment purchaseTreatment) {

        Objects.requireNonNull(period, "Período requerido");
        // Cada borrador lee la configuración más reciente guardada.
        declarationConfigService.reload();
        // A null treatment takes its default here, so the returned draft never carries a null
        // treatment.
        if (zeroTreatment == null) zeroTreatment = ZeroSalesTreatment.WITHOUT_CREDIT;
        if (purchaseTreatment == null) purchaseTreatment = PurchaseCreditTreatment.WITH_CREDIT;

        // Each Flow keeps separate running sums for regular documents and credit notes, one Flow
        // for sales and one for purchases.
        Flow ventas = new Flow();
        Flow compras = new Flow();
        // These counters separate normal documents from credit notes so that boxes 111, 115 and
        // 117 can report them.
        int salesDocs = 0;
        int salesNotes = 0;
        int purchaseDocs = 0;
        int purchaseNotes = 0;

        /*
         * Retenciones con código de impuesto "2": las recibidas van a 609 y las
         * emitidas se agrupan por porcentaje:
         *   721 = 10%, 723 = 20%, 725 = 30%, 727 = 50%, 729 = 70%, 731 = 100%.
         */
        double rentaRetainedReceived = 0.0;
        double rentaRetained10 = 0.0;
        double rentaRetained20 = 0.0;
        double rentaRetained30 = 0.0;
        double rentaRetained50 = 0.0;
        double rentaRetained70 = 0.0;
        double rentaRetained100 = 0.0;

        // Only documents dated inside the period go further; a document with a null date is
        // skipped by includes.
        for (SriEmittedDocument document : nullToEmptyList(documents)) {
            if (!period.includes(document.issueDate())) {
                continue;
            }
            // Same inclusion rule as periodsFor104: only tax documents that have an id are checked
            // against the 104/ATS flag.
            boolean includedFor104 = !hasTaxDocumentType(document)
                    || document.id() == null
                    || declarationRepository.isIncludedFor104Ats(document.id());
            if (!includedFor104) continue;

            if (hasTaxDocumentType(document)) {
                // A document without an id has no stored totals, so it adds a zero breakdown but
                // still counts towards the document totals.
                SriVatBreakdown breakdown = document.id() == null
                        ? SriVatBreakdown.ZERO
                        : SriVatBreakdown.from(auxRepository.taxTotals(document.id()));
                boolean note = document.documentType() == SriDocumentType.NOTA_CREDITO;
                // isPurchase treats an issued liquidación de compra as a purchase and any other
                // type as a purchase when received; everything else falls to sales here.
                Flow target = isPurchase(document) ? compras : ventas;
                target.add(breakdown, note);

                if (isPurchase(document)) {
                    if (note) purchaseNotes++;
                    else purchaseDocs++;
                } else {
                    if (note) salesNotes++;
                    else salesDocs++;
                }
                continue;
            }

            // A retention without an id is ignored. Received retentions need the 104/ATS flag and
            // issued ones are always used. Only lines with tax code "2" feed the boxes below.
            if (isRetentionDocument(document) && document.id() != null) {
                boolean includeRetention = !"RECIBIDO".equals(nullToEmpty(document.direction()))
                        || declarationRepository.isIncludedFor104Ats(document.id());
                if (!includeRetention) continue;
                List<SriRetentionLine> lines = auxRepository.retentionLines(document.id());
                for (SriRetentionLine line : lines) {
                    if (!"2".equals(line.taxCode())) continue;
                    if ("RECIBIDO".equals(nullToEmpty(document.direction()))) {
                        rentaRetainedReceived += line.retainedValue();
                    } else if ("EMITIDO".equals(nullToEmpty(document.direction()))) {
                        double percent = line.percentage();
                        // Percentages match within 0.001, so 9.9995 counts as 10; a line at any
                        // other rate, e.g. 25%, is not added to any 7xx box.
                        if (isClose(percent, 10.0)) rentaRetained10 += line.retainedValue();
                        else if (isClose(percent, 20.0)) rentaRetained20 += line.retainedValue();
                        else if (isClose(percent, 30.0)) rentaRetained30 += line.retainedValue();
                        else if (isClose(percent, 50.0)) rentaRetained50 += line.retainedValue();
                        else if (isClose(percent, 70.0)) rentaRetained70 += line.retainedValue();
                        else if (isClose(percent, 100.0)) rentaRetained100 += line.retainedValue();
                    }
                }
            }
        }

        // The LinkedHashMap keeps the first-insert order of codes, which is the order generate104
        // writes cells in; a later putRounded on the same code replaces the value but keeps its
        // position.
        LinkedHashMap<String, Double> values = new LinkedHashMap<>();

        // Ventas y otras operaciones efectuadas.
        fillSalesBoxes(
                values, documents, period, companyRuc);
        // Box 111 gets the count of sales documents that are not credit notes, and box 113 is
        // always written as 0.
        putRounded(values, "111", salesDocs);
        putRounded(values, "113", 0.0);

        // Compras y adquisiciones.
        fillPurchaseBoxes(
                values, documents, period, companyRuc);
        // Boxes 115 and 117 count purchase documents and purchase credit notes; box 119 counts
        // liquidaciones de compra issued in the period.
        putRounded(values, "115", purchaseDocs);
        putRounded(values, "117", purchaseNotes);
        putRounded(values, "119", countSettlements(documents, period));

        // Box 563 is the share of box 419 made up by the listed boxes, clamped to 0..1. For
        // example, 800 over 1000 gives 0.8, and a box 419 of zero gives 0.
        double total419 = values.getOrDefault("419", 0.0);
        double vatableSales = sumValues(values, "411", "412", "420", "435", "415", "416", "417", "418");
        // 563 es un coeficiente entre 0 y 1, no un porcentaje.
        double proportion = total419 > 1e-7 ? Math.max(0.0, Math.min(1.0, vatableSales / total419)) : 0.0;
        putRounded(values, "563", proportion);

        // Adds up the purchase credit boxes and subtracts box 527; e.g. 520 = 300 and 521 = 200
        // with 527 = 0 gives 500.
        double totalPurchasesAndImports = round2(
                sumValues(values, "520", "521", "534", "560", "523", "524", "525", "526")
                        - values.getOrDefault("527", 0.0)
        );
        // With credit, the total is scaled by the proportion, e.g. 500 × 0.8 = 400; a negative
        // result becomes 0. The 1.0 default never applies, because box 563 has just been written.
        double creditAllowed = purchaseTreatment == PurchaseCreditTreatment.WITH_CREDIT
                ? Math.max(0.0, round2(totalPurchasesAndImports * values.getOrDefault("563", 1.0)))
                : 0.0;
        putRounded(values, "564", creditAllowed);
        // Box 565 is what remains of box 529 after the allowed credit, never below zero; e.g. 529
        // = 500 and credit 400 gives 100.
        putRounded(values, "565", round2(Math.max(0.0, values.getOrDefault("529", 0.0) - creditAllowed)));

        // IVA, retenciones y saldos.
        putRounded(values, "482", values.getOrDefault("429", 0.0));
        // Box 482 copies 429 and box 484 copies 482, while 483 and 485 are 0, so box 499 always
        // ends up equal to box 429.
        putRounded(values, "483", 0.0);
        putRounded(values, "484", values.getOrDefault("482", 0.0));
        putRounded(values, "485", 0.0);
        putRounded(values, "499", sumValues(values, "483", "484"));

        // Splits the difference between VAT and allowed credit into a payable part and a credit
        // part; e.g. 499 = 120 and credit 80 gives 601 = 40 and 602 = 0, and the opposite case
        // gives 602 = 40.
        double vatTotalAfterCredit = values.getOrDefault("499", 0.0);
        putRounded(values, "601", Math.max(0.0, vatTotalAfterCredit - creditAllowed));
        putRounded(values, "602", Math.max(0.0, creditAllowed - vatTotalAfterCredit));
        // Received income-tax retentions go to box 609; issued ones go to their rate boxes, and
        // box 799 is their sum.
        putRounded(values, "609", rentaRetainedReceived);
        putRounded(values, "721", rentaRetained10);
        putRounded(values, "723", rentaRetained20);
        putRounded(values, "725", rentaRetained30);
        putRounded(values, "727", rentaRetained50);
        putRounded(values, "729", rentaRetained70);
        putRounded(values, "731", rentaRetained100);
        putRounded(values, "799", rentaRetained10 + rentaRetained20 + rentaRetained30
                + rentaRetained50 + rentaRetained70 + rentaRetained100);

        // Box 609 reduces the payable VAT but never below zero; e.g. 601 = 40 and 609 = 50 gives
        // 0. Box 699 repeats this value because box 621 is 0.
        double updatedVatDifference = Math.max(0.0,
                values.getOrDefault("601", 0.0) - values.getOrDefault("609", 0.0));
        putRounded(values, "620", updatedVatDifference);
        putRounded(values, "621", 0.0);
        putRounded(values, "699", updatedVatDifference);
        // The payment chain: 801 = 799, 859 = 699 + 801, 902 = 859 − 898 and 999 = 902 + 903 +
        // 904; with 699 = 40 and 799 = 15 that gives 55 throughout, since the other boxes are 0.
        putRounded(values, "800", 0.0);
        putRounded(values, "802", 0.0);
        putRounded(values, "801", values.getOrDefault("799", 0.0));
        putRounded(values, "859", values.getOrDefault("699", 0.0) + values.getOrDefault("801", 0.0));
        putRounded(values, "897", 0.0);
        putRounded(values, "898", 0.0);
        putRounded(values, "899", 0.0);
        putRounded(values, "890", sumValues(values, "897", "898", "899"));
        putRounded(values, "902", values.getOrDefault("859", 0.0) - values.getOrDefault("898", 0.0));
        putRounded(values, "903", 0.0);
        putRounded(values, "904", 0.0);
        putRounded(values, "999", sumValues(values, "902", "903", "904"));

        // Fixed text shown with every draft, whatever documents were processed.
        String warning = "Borrador documental editable. Ventas se clasifican con "
                + "los casilleros configurados por vigencia y por documento; las notas de crédito reducen los casilleros netos asociados. "
                + "Revise crédito tributario, activos fijos, importaciones, saldos anteriores, sustitutivas y valores prellenados por el "
                + "SRI antes de declarar.";

        // A null RUC or company name is stored as an empty string, so file names and cells never
        // receive null from here.
        return new Draft104Data(
                period,
                nullToEmpty(companyRuc),
                nullToEmpty(companyName),
                zeroTreatment,
                purchaseTreatment,
                values,
                salesDocs,
                salesNotes,
                purchaseDocs,
                purchaseNotes,
                warning
        );
    }

    /**
     * Groups the month's issued retention lines with tax code "1" by base box. An AIR code is
     * resolved through the dated equivalences and, for conditional codes, through the stored
     * choice per line. Any document or line that cannot be classified stops the whole draft with
     * an exception rather than leaving out a partial amount.
     */
    public Draft103Data prepare103(
            List<SriEmittedDocument> documents,
            String companyRuc,
            String companyName,
            Period period) {

        // A TreeMap keyed by base box code gives output lines in the string order of the codes and
        // merges every line that maps to the same box.
        Map<String, Accumulator> grouped = new TreeMap<>();
        for (SriEmittedDocument document : nullToEmptyList(documents)) {
            if (document.issueDate() == null) continue;
            // Only the exact month counts; prepare103 has no semester form.
            if (document.issueDate().getYear() != period.year() || document.issueDate().getMonthValue() != period.month()) continue;
            // Only issued retention documents that have an id contribute; received ones and
            // documents without an id are skipped.
            if (!isRetentionDocument(document) || !"EMITIDO".equals(nullToEmpty(document.direction())) || document.id() == null) continue;

            // A single document waiting for review stops the draft, so that totals are never built
            // without that document's income-tax retention.
            if (auxRepository.hasPendingIncomeRetention(document.id())) {
                throw new IllegalStateException(
                        "Existe un comprobante de retención emitido pendiente de revisar ("
                                + document.documentNumber()
                                + "). Complete la retención en la fuente o confirme que el PDF/RIDE no contiene retención de RENTA antes de generar el Formulario 103."
                );
            }

            List<SriRetentionLine> lines = auxRepository.retentionLines(document.id());
            for (SriRetentionLine line : lines) {
                // Only tax code "1" lines go to the 103; other tax codes are skipped here.
                if (!"1".equals(line.taxCode())) continue;

                String code = nullToEmpty(line.retentionCode()).trim();
                // A line with no AIR code stops the draft instead of being left out of the totals.
                if (code.isBlank()) {
                    throw new IllegalStateException(
                            "Existe una retención emitida pendiente de identificar ("
                                    + document.documentNumber()
                                    + "). Complete el código AIR en Documentos Tributarios antes de generar el Formulario 103."
                    );
                }
                // Equivalences are looked up as of the last day of the month; e.g. February 2024
                // resolves at 2024-02-29.
                LocalDate periodDate = LocalDate.of(period.year(), period.month(), 1)
                        .withDayOfMonth(LocalDate.of(period.year(), period.month(), 1).lengthOfMonth());
                // An AIR code with no equivalence on that date stops the draft with a message that
                // names the code and the period.
                var equivalence = form103EquivalenceService.resolve(code, periodDate)
                        .orElseThrow(() -> new IllegalStateException(
                                "El código AIR " + code + " de la retención "
                                        + document.documentNumber()
                                        + " no tiene una equivalencia F103 definida para "
                                        + period + ". Revise Configuración tributaria → Equivalencias F103."));

                // Excluded codes are dropped completely and count in no box or total.
                if (equivalence.rule() == SriForm103EquivalenceService.Rule.EXCLUDE) continue;
                String baseBoxCode = equivalence.baseBox();
                String retainedBoxCode = equivalence.retainedBox();
                // For a conditional code, the allowed boxes come from the options of its default
                // base box. Only a stored choice for this exact line id with a matching AIR code
                // and an allowed box is accepted; without one, the caller has to choose.
                if (equivalence.rule() == SriForm103EquivalenceService.Rule.CONDITIONAL) {
                    List<String> allowed = SriForm103EquivalenceService.boxOptions(equivalence.baseBox());
                    var selected = form103ConditionalRepository.load(line.id())
                            .filter(item -> item.airCode().equalsIgnoreCase(code)
                                    && allowed.contains(item.baseBox()));
                    if (selected.isEmpty()) {
                        throw new ConditionalSelectionRequiredException(
                                line.id(), document.documentNumber(), code,
                                equivalence.description(), allowed, periodDate);
                    }
                    baseBoxCode = selected.get().baseBox();
                    retainedBoxCode = selected.get().retainedBox();
                    // If the stored choice has no retained box but the line did retain money, the
                    // retained box is derived from the chosen base box; a zero retention may stay
                    // without one.
                    if (retainedBoxCode.isBlank() && Math.abs(line.retainedValue()) > 1e-7) {
                        retainedBoxCode = form103EquivalenceService
                                .retainedBoxForBase(baseBoxCode, periodDate);
                    }
                }

                // A base box is needed to group the line; a blank one stops the draft.
                if (baseBoxCode.isBlank()) {
                    throw new IllegalStateException(
                            "El código AIR " + code + " no tiene casillero base F103 definido para "
                                    + period + ".");
                }
                // Every line that shares a base box must give the same retained box. The first
                // non-blank one is kept, a different one later throws, and blank ones leave it
                // unchanged.
                Accumulator accumulator = grouped.computeIfAbsent(baseBoxCode, ignored -> new Accumulator());
                if (!retainedBoxCode.isBlank()) {
                    if (!accumulator.retainedBox.isBlank()
                            && !accumulator.retainedBox.equals(retainedBoxCode)) {
                        throw new IllegalStateException(
                                "Las equivalencias del casillero " + baseBoxCode
                                        + " definen casilleros de retención diferentes. Revise Configuración tributaria → Equivalencias F103.");
                    }
                    accumulator.retainedBox = retainedBoxCode;
                }
                // Repeated AIR codes are stored once, in the order first seen, and later joined
                // with ", " into sourceCodes.
                accumulator.sourceCodes.add(code);
                accumulator.baseTotal += line.baseAmount();
                accumulator.retainedTotal += line.retainedValue();
                // The rate is weighted by the absolute base, so negative bases still weigh
                // positively in the average rate computed below.
                accumulator.absoluteBaseTotal += Math.abs(line.baseAmount());
                accumulator.weightedPercentTotal += Math.abs(line.baseAmount()) * line.percentage();
            }
        }

        List<Draft103Line> lines = new ArrayList<>();
        double totalBase = 0.0;
        double totalRetained = 0.0;
        for (var entry : grouped.entrySet()) {
            Accumulator accumulator = entry.getValue();
            // Weighted average rate of the group; e.g. bases 1000 at 2% and 500 at 1% give (2000 +
            // 500) / 1500 ≈ 1.6667, and an all-zero base gives 0.
            double percent = accumulator.absoluteBaseTotal == 0.0
                    ? 0.0
                    : accumulator.weightedPercentTotal / accumulator.absoluteBaseTotal;
            lines.add(new Draft103Line(
                    entry.getKey(),
                    accumulator.retainedBox,
                    percent,
                    accumulator.baseTotal,
                    accumulator.retainedTotal,
                    String.join(", ", accumulator.sourceCodes)
            ));
            // The draft totals are unrounded sums of the group totals; rounding to two decimals
            // only happens in summarize103 and in the cells.
            totalBase += accumulator.baseTotal;
            totalRetained += accumulator.retainedTotal;
        }

        return new Draft103Data(
                period,
                nullToEmpty(companyRuc),
                nullToEmpty(companyName),
                lines,
                totalBase,
                totalRetained
        );
    }

    /**
     * Splits lines into foreign and domestic by base box code and rounds each sum to two decimals;
     * null lines, lines without a base box and an empty or null list add nothing.
     */
    public Draft103Totals summarize103(List<Draft103Line> lines) {
        double baseCountry = 0.0;
        double retainedCountry = 0.0;
        double baseForeign = 0.0;
        double retainedForeign = 0.0;
        for (Draft103Line line : nullToEmptyList(lines)) {
            if (line == null || nullToEmpty(line.baseCode()).isBlank()) continue;
            if (isForeignOperationCode(line.baseCode())) {
                baseForeign += line.base();
                retainedForeign += line.retained();
            } else {
                baseCountry += line.base();
                retainedCountry += line.retained();
            }
        }
        return new Draft103Totals(
                round2(baseCountry),
                round2(retainedCountry),
                round2(baseForeign),
                round2(retainedForeign),
                round2(retainedCountry + retainedForeign)
        );
    }

    /**
     * Same as the full overload with no reviewed codes, so template formulas are kept except in
     * the boxes that are always overwritten.
     */
    public Path generate104(Path output, Draft104Data data, Map<String, Double> editedValues) throws Exception {
        return generate104(output, data, editedValues, Set.of());
    }

    /**
     * Writes the effective values into the 104 template and adds the suggested values, RUC and
     * name. It then puts the balance formulas back, evaluates the workbook and checks the control
     * boxes. The file is written only after those checks pass, and it is re-read after saving.
     */
    public Path generate104(Path output, Draft104Data data, Map<String, Double> editedValues, Set<String> reviewedCodes) throws Exception {
        try (XSSFWorkbook workbook = taxFormTemplateService.createWorkbookWith104Template()) {
            XSSFSheet sheet = workbook.getSheet("BORRADOR_104");
            // If the template has no sheet named BORRADOR_104 the first sheet is used; either way
            // it is renamed, because verifySavedFile looks for "Formulario 104".
            if (sheet == null) sheet = workbook.getSheetAt(0);
            workbook.setSheetName(workbook.getSheetIndex(sheet), "Formulario 104");

            // User edits replace computed values code by code; an edited code that is not in the
            // draft is added at the end of the map.
            Map<String, Double> effective = new LinkedHashMap<>(data.values());
            if (editedValues != null) effective.putAll(editedValues);
            // A reviewed code is written as a constant even where the template has a valid formula
            // in that cell.
            Set<String> reviewed = reviewedCodes == null ? Set.of() : reviewedCodes;

            for (Map.Entry<String, Double> entry : effective.entrySet()) {
                // The note attached to each written cell includes the period's display label
                // through its toString.
                setValue(
                        sheet,
                        entry.getKey(),
                        entry.getValue(),
                        reviewed.contains(entry.getKey()),
                        "PRITELOR: valor revisado del borrador " + data.period()
                );
            }

            // Suggested values are computed from the effective map, so edits to boxes 601, 602,
            // 605, 606 or 609 affect them.
            fillSuggestedValues(sheet, effective);
            setTextValue(sheet, "201", data.companyRuc());
            setTextValue(sheet, "202", data.companyName());

            // Las fórmulas de 601, 602, 859 y 902 se aplican después de escribir los valores.
            applyFormulas(sheet);

            // Cached formula results are cleared before evaluating, so the controls read results
            // computed from the values just written.
            FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
            evaluator.clearAllCachedResultValues();
            evaluator.evaluateAll();

            checkNoExternalRefs(workbook, "Formulario 104");
            // Controls compare against the effective values. If an edit disagrees with a formula
            // box, such as 601 against the values of 499 and 564, generation throws before
            // anything is saved.
            verifyForm104Controls(sheet, evaluator, effective);

            // Fuerza el recálculo de fórmulas al abrir el libro.
            forceRecalculation(workbook);
            // Only after saving is the file checked on disk, so a failed check can leave the file
            // behind at the output path.
            saveTo(workbook, output);
            verifySavedFile(output, "Formulario 104");
            return output;
        }
    }

    /**
     * Loads the 103 template for the draft's year and month. It writes each line's base and
     * retained amounts next to their codes, then sets the subtotal and total boxes as formulas
     * over those cells. The evaluated formulas must match summarize103 of the same lines before
     * the file is saved.
     */
    public Path generate103(Path output, Draft103Data data, List<Draft103Line> editedLines) throws Exception {
        try (XSSFWorkbook workbook = taxFormTemplateService.createWorkbookWith103Template(
                data.period().year(), data.period().month())) {

            XSSFSheet sheet = workbook.getSheet("BORRADOR_103");
            if (sheet == null) sheet = workbook.getSheetAt(0);
            workbook.setSheetName(workbook.getSheetIndex(sheet), "Formulario 103");

            // Box 101 gets the capitalised Spanish month name and box 102 gets the year, rounded
            // to two decimals like any numeric box.
            setText(sheet, "101", upperFirst(data.period().monthName()));
            setRoundedValue(sheet, "102",
                    data.period().year(), "PRITELOR: año del período");
            setText(sheet, "201", data.companyRuc());
            setText(sheet, "202", data.companyName());

            // A non-null list of edited lines replaces the draft's lines completely; it is not
            // merged with them.
            List<Draft103Line> effectiveLines = editedLines == null ? data.lines() : editedLines;
            List<String> countryBaseRefs = new ArrayList<>();
            List<String> countryRetainedRefs = new ArrayList<>();
            List<String> foreignBaseRefs = new ArrayList<>();
            List<String> foreignRetainedRefs = new ArrayList<>();
            for (Draft103Line line : effectiveLines) {
                if (line == null || nullToEmpty(line.baseCode()).isBlank()) continue;
                // Every base box must exist in this template, because the subtotal formulas need
                // its cell address.
                Cell baseCell = findValueCell(sheet, line.baseCode());
                if (baseCell == null) {
                    throw new IllegalStateException(
                            "El casillero base " + line.baseCode()
                                    + " no existe en la plantilla vigente del Formulario 103."
                    );
                }

                setRoundedValue(sheet, line.baseCode(), line.base(),
                        "PRITELOR: base de retención emitida " + data.period());
                // Without an explicit retained box, the next 3–5 digit code to the right of the
                // base code on the same row is used.
                String retainedCode = !nullToEmpty(line.retainedCode()).isBlank()
                        ? nullToEmpty(line.retainedCode())
                        : findSiblingCode(sheet, line.baseCode());
                Cell retainedCell = null;
                // A line with money retained but no retained box stops generation; a zero
                // retention with no box writes only the base.
                if (line.retained() != 0.0 && (retainedCode == null || retainedCode.isBlank())) {
                    throw new IllegalStateException(
                            "No se encontró el casillero de valor retenido asociado a la base "
                                    + line.baseCode() + " en el Formulario 103."
                    );
                }
                if (retainedCode != null && !retainedCode.isBlank()) {
                    retainedCell = findValueCell(sheet, retainedCode);
                    if (retainedCell == null) {
                        throw new IllegalStateException(
                                "El casillero retenido " + retainedCode
                                        + " no existe en la plantilla vigente del Formulario 103."
                        );
                    }
                    setRoundedValue(sheet, retainedCode, line.retained(),
                            "PRITELOR: valor retenido emitido " + data.period());
                }
                // Cell addresses are collected separately for domestic and foreign boxes, so each
                // subtotal formula sums only its own group's cells.
                if (isForeignOperationCode(line.baseCode())) {
                    foreignBaseRefs.add(baseCell.getAddress().formatAsString());
                    if (retainedCell != null) {
                        foreignRetainedRefs.add(retainedCell.getAddress().formatAsString());
                    }
                } else {
                    countryBaseRefs.add(baseCell.getAddress().formatAsString());
                    if (retainedCell != null) {
                        countryRetainedRefs.add(retainedCell.getAddress().formatAsString());
                    }
                }
            }

            // Los casilleros de total se escriben como fórmulas y luego se verifica
            // su resultado evaluado contra los totales calculados.
            setFormulaCell(sheet, "349", buildSumFormula(countryBaseRefs),
                    "PRITELOR: subtotal base operaciones efectuadas en el país");
            // Subtotal 399 sums the domestic retained cells; when a group has no cells its
            // subtotal is written as 0.
            setFormulaCell(sheet, "399", buildSumFormula(countryRetainedRefs),
                    "PRITELOR: subtotal retenido operaciones efectuadas en el país");
            setFormulaCell(sheet, "497", buildSumFormula(foreignBaseRefs),
                    "PRITELOR: subtotal base operaciones con el exterior");
            setFormulaCell(sheet, "498", buildSumFormula(foreignRetainedRefs),
                    "PRITELOR: subtotal retenido operaciones con el exterior");
            // Box 499 = 399 + 498, box 902 repeats 499, and box 999 adds the template's own 903
            // and 904 to 902.
            setSumFormula(sheet, "499", List.of("399", "498"),
                    "PRITELOR: total retenciones en la fuente = 399 + 498");
            setSumFormula(sheet, "902", List.of("499"),
                    "PRITELOR: total impuesto a pagar preliminar");
            setSumFormula(sheet, "999", List.of("902", "903", "904"),
                    "PRITELOR: total pagado = 902 + 903 + 904");

            // The evaluated subtotals are compared with summarize103 of the same effective lines,
            // rounded to two decimals.
            FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
            evaluator.clearAllCachedResultValues();
            evaluator.evaluateAll();
            Draft103Totals totals = summarize103(effectiveLines);
            verifyForm103Controls(sheet, evaluator, totals);
            checkNoExternalRefs(workbook, "Formulario 103");

            forceRecalculation(workbook);
            saveTo(workbook, output);
            verifySavedFile(output, "Formulario 103");
            return output;
        }
    }

    /**
     * Looks for a "Documents" folder, then "Documentos", then the home folder itself, and creates
     * the nested draft folders for the RUC if they are missing.
     */
    public Path defaultOutputDirectory(String cleanRuc) throws Exception {
        // Usa "Documents", luego "Documentos" y, si no existen, la carpeta del usuario.
        String home = System.getProperty("user.home", ".");
        Path documents = Path.of(home, "Documents");
        if (!Files.isDirectory(documents)) documents = Path.of(home, "Documentos");
        if (!Files.isDirectory(documents)) documents = Path.of(home);
        Path directory = documents
                .resolve("PRITELOR Gestion 360")
                .resolve("Borradores Tributarios")
                .resolve(sanitizeFileName(cleanRuc));
        Files.createDirectories(directory);
        return directory;
    }

    /**
     * For example RUC "A B/C" and the first semester of 2024 give
     * "PRITELOR_Borrador_104_A_B_C_2024_SEM06.xlsx".
     */
    public String draft104FileName(String cleanRuc, Form104Period period) {
        return "PRITELOR_Borrador_104_" + sanitizeFileName(cleanRuc)
                + "_" + period.fileToken() + ".xlsx";
    }

    public String draft104FileName(String cleanRuc, Period period) {
        return draft104FileName(cleanRuc, Form104Period.month(period));
    }

    /**
     * The month is padded to two digits, e.g. "PRITELOR_Borrador_103_A_B_C_2024_03.xlsx".
     */
    public String draft103FileName(String cleanRuc, Period period) {
        return "PRITELOR_Borrador_103_" + sanitizeFileName(cleanRuc) + "_"
                + period.year() + "_" + String.format(Locale.ROOT, "%02d", period.month()) + ".xlsx";
    }

    /**
     * Fills the sales boxes in three steps. Every box code that may appear is first set to 0.
     * Included sales are then added up by the box code resolved for each document and concept.
     * Finally the credit notes are netted against those sums, and any excess goes to the overflow
     * boxes.
     */
    private void fillSalesBoxes(
            Map<String, Double> values,
            List<SriEmittedDocument> documents,
            Form104Period period,
            String companyRuc) {

        // Ventas y notas de crédito se acumulan por separado para netear cada
        // casillero sin dejar valores negativos.
        Set<String> taxableCounterpartCodes = new LinkedHashSet<>(List.of(
                "401", "402", "403", "404", "405", "406", "407", "408", "409", "410",
                "411", "412", "413", "414", "415", "416", "417", "418", "419", "420",
                "421", "422", "423", "424", "425", "429", "430", "431", "435",
                "441", "442", "443", "445", "453"
        ));

        // Sales bases and credit-note bases are kept in separate maps by box code, and VAT in
        // separate maps by shifted code, so each box can be netted afterwards.
        Map<String, Double> baseDebits = new LinkedHashMap<>();
        Map<String, Double> baseCredits = new LinkedHashMap<>();
        Map<String, Double> vat704Debits = new LinkedHashMap<>();
        Map<String, Double> vat704Credits = new LinkedHashMap<>();

        // Asegura que todos los casilleros configurables queden en 0,00 cuando
        // no exista documento asociado.
        for (SriDocumentType type : SriDocumentType.values()) {
            // For sales, a liquidación de compra is looked up under RECIBIDO and every other tax
            // document under EMITIDO. Each allowed code and its shifted variants start at 0.
            if (!type.isTaxDocument()) continue;
            String direction = type == SriDocumentType.LIQUIDACION_COMPRA ? "RECIBIDO" : "EMITIDO";
            for (SriDeclarationConfigService.Concept concept : SriDeclarationConfigService.Concept.values()) {
                for (String code : declarationConfigService.allowedCodeList(companyRuc, period.year(), direction, type, concept)) {
                    taxableCounterpartCodes.add(code);
                    addCodeVariants(taxableCounterpartCodes, code, type == SriDocumentType.NOTA_CREDITO);
                }
            }
        }
        // Zeroing first means every configured box appears in the draft, and in the written sheet,
        // even in a month with no documents.
        for (String code : taxableCounterpartCodes) putRounded(values, code, 0.0);

        for (SriEmittedDocument document : nullToEmptyList(documents)) {
            // Takes only dated sales inside the period that are tax documents, have an id and are
            // flagged for 104/ATS; isSale has already rejected documents of null type.
            if (!period.includes(document.issueDate()) || !isSale(document) ||
                    !document.documentType().isTaxDocument() || document.id() == null
                    || !declarationRepository.isIncludedFor104Ats(document.id())) continue;

            SriVatBreakdown breakdown = SriVatBreakdown.from(auxRepository.taxTotals(document.id()));
            boolean note = document.documentType() == SriDocumentType.NOTA_CREDITO;
            for (SriDeclarationConfigService.Concept concept : SriDeclarationConfigService.Concept.values()) {
                double conceptBase = baseFor(breakdown, concept);
                // Concepts with no positive base are skipped, so a negative base never reaches the
                // boxes.
                if (conceptBase <= 1e-7) continue;
                // The box is resolved per document, so a document-level choice can override the
                // configured default.
                String code = declarationRepository.codeFor(
                        document.id(), companyRuc, period.year(),
                        document.documentType() == SriDocumentType.LIQUIDACION_COMPRA ? "RECIBIDO" : "EMITIDO",
                        document.documentType(), concept, declarationConfigService);
                if (code == null || code.isBlank()) continue;
                if (note) baseCredits.merge(code, conceptBase, Double::sum);
                else baseDebits.merge(code, conceptBase, Double::sum);

                double conceptVat = vatFor(breakdown, concept);
                if (conceptVat > 1e-7) {
                    // VAT on an invoice goes to its base code + 20, and VAT on a credit note to
                    // its code + 10. So an invoice coded 401 and a note coded 411 both land in 421
                    // and are netted there.
                    String vatCode = note ? shiftCode(code, 10) : shiftCode(code, 20);
                    if (!vatCode.isBlank()) {
                        if (note) vat704Credits.merge(vatCode, conceptVat, Double::sum);
                        else vat704Debits.merge(vatCode, conceptVat, Double::sum);
                        taxableCounterpartCodes.add(vatCode);
                    }
                }
            }
        }

        // Gross sales bases are written under their own codes before netting.
        baseDebits.forEach((code, debit) -> putRounded(values, code, debit));
        // The net boxes are each sales code + 10 plus every credit-note code. Each net value is
        // the sales base at code − 10 minus the notes at the code; e.g. 401 = 1000 and notes at
        // 411 = 200 give 411 = 800.
        Set<String> taxableBaseCodes = new LinkedHashSet<>();
        for (String code : baseDebits.keySet()) {
            String counterpart = shiftCode(code, 10);
            if (!counterpart.isBlank()) taxableBaseCodes.add(counterpart);
        }
        taxableBaseCodes.addAll(baseCredits.keySet());
        double negativeBase442 = 0.0;
        double negativeBase443 = 0.0;
        for (String code : taxableBaseCodes) {
            double net = baseDebits.getOrDefault(shiftCode(code, -10), 0.0) - baseCredits.getOrDefault(code, 0.0);
            if (net >= 0.0) putRounded(values, code, net);
            else {
                putRounded(values, code, 0.0);
                // A negative net is written as 0, and its size moves to 442 for the listed
                // credit-only codes or to 443 otherwise; e.g. notes of 300 at 411 with no sales
                // give 443 = 300.
                if (isCreditOnlyCode(code)) negativeBase442 += -net;
                else negativeBase443 += -net;
            }
        }

        Set<String> taxableVatCodes = new LinkedHashSet<>();
        taxableVatCodes.addAll(vat704Debits.keySet());
        taxableVatCodes.addAll(vat704Credits.keySet());
        double excessCredit453 = 0.0;
        // VAT is netted per code in the same way, and any excess of credit-note VAT over sales VAT
        // goes to 453.
        for (String code : taxableVatCodes) {
            double net = vat704Debits.getOrDefault(code, 0.0) - vat704Credits.getOrDefault(code, 0.0);
            if (net >= 0.0) putRounded(values, code, net);
            else {
                putRounded(values, code, 0.0);
                excessCredit453 += -net;
            }
        }

        // Los excedentes de notas de crédito sobre las ventas se llevan a 442, 443 y 453.
        putRounded(values, "442", negativeBase442);
        putRounded(values, "443", negativeBase443);
        putRounded(values, "453", excessCredit453);

        // The totals are recomputed from the netted boxes and replace whatever was written earlier
        // for 409, 419 and 429.
        double vatableTaxes = sumValues(values, "401", "402", "410", "425", "403", "404", "405", "406", "407", "408");
        double operationsThatGenerateTaxes = sumValues(values, "411", "412", "420", "435", "413", "414", "415", "416", "417", "418");
        double grandTotal = sumValues(values, "421", "422", "430", "445");
        putRounded(values, "409", vatableTaxes);
        putRounded(values, "419", operationsThatGenerateTaxes);
        putRounded(values, "429", grandTotal);
    }

    /**
     * Mirrors fillSalesBoxes for purchases, but uses fixed code tables instead of offsets. Invoice
     * bases map to a VAT box through toTaxCode and to a credit box through toRetainedCode. Credit
     * notes are coded directly with a VAT-column code and map to credit boxes through
     * toCreditRetainedCode.
     */
    private void fillPurchaseBoxes(
            Map<String, Double> values,
            List<SriEmittedDocument> documents,
            Form104Period period,
            String companyRuc) {

        Map<String, Double> baseDebits = new LinkedHashMap<>();
        Map<String, Double> baseCredits = new LinkedHashMap<>();
        Map<String, Double> vatDebits = new LinkedHashMap<>();
        Map<String, Double> vatCredits = new LinkedHashMap<>();

        // These fixed code lists are always zeroed, together with whatever codes the configuration
        // allows.
        Set<String> baseCodes = new LinkedHashSet<>(List.of(
                "500", "501", "502", "503", "504", "505", "506", "507", "508",
                "530", "531", "532", "540"));
        Set<String> vatCodes = new LinkedHashSet<>(List.of(
                "510", "511", "512", "513", "514", "515", "516", "517", "518",
                "533", "541", "542", "550"));
        Set<String> creditCodes = new LinkedHashSet<>(List.of(
                "520", "521", "522", "523", "524", "525", "534", "560"));

        for (SriDocumentType type : SriDocumentType.values()) {
            if (!type.isTaxDocument()) continue;
            for (SriDeclarationConfigService.Concept concept : SriDeclarationConfigService.Concept.values()) {
                // For purchases the directions are reversed: a liquidación de compra counts as
                // EMITIDO and every other tax document as RECIBIDO.
                String direction = type == SriDocumentType.LIQUIDACION_COMPRA ? "EMITIDO" : "RECIBIDO";
                for (String code : declarationConfigService.allowedCodeList(companyRuc, period.year(), direction, type, concept)) {
                    // A credit-note code is treated as a net (VAT-column) box; any other code is
                    // treated as a base box and also brings in its mapped VAT and credit boxes.
                    if (type == SriDocumentType.NOTA_CREDITO) {
                        vatCodes.add(code);
                        String credit = toCreditRetainedCode(code);
                        if (!credit.isBlank()) creditCodes.add(credit);
                    } else {
                        baseCodes.add(code);
                        String vat = toTaxCode(code);
                        String credit = toRetainedCode(code);
                        if (!vat.isBlank()) vatCodes.add(vat);
                        if (!credit.isBlank()) creditCodes.add(credit);
                    }
                }
            }
        }
        for (String code : baseCodes) putRounded(values, code, 0.0);
        for (String code : vatCodes) putRounded(values, code, 0.0);
        for (String code : creditCodes) putRounded(values, code, 0.0);

        for (SriEmittedDocument document : nullToEmptyList(documents)) {
            if (!period.includes(document.issueDate()) || !isPurchase(document)
                    || document.documentType() == null
                    || !document.documentType().isTaxDocument()
                    || document.id() == null
                    || !declarationRepository.isIncludedFor104Ats(document.id())) continue;

            SriVatBreakdown breakdown = SriVatBreakdown.from(auxRepository.taxTotals(document.id()));
            boolean note = document.documentType() == SriDocumentType.NOTA_CREDITO;
            // The document's own direction, upper-cased, is passed to the box lookup.
            String direction = nullToEmpty(document.direction()).toUpperCase(Locale.ROOT);
            for (SriDeclarationConfigService.Concept concept : SriDeclarationConfigService.Concept.values()) {
                double conceptBase = baseFor(breakdown, concept);
                if (conceptBase <= 1e-7) continue;
                String code = declarationRepository.codeFor(
                        document.id(), companyRuc, period.year(), direction,
                        document.documentType(), concept, declarationConfigService);
                if (code == null || code.isBlank()) continue;
                double conceptVat = vatFor(breakdown, concept);
                // A note subtracts its base under its own code and its VAT under the mapped credit
                // box; an invoice adds its base under the base code and its VAT under the
                // retained-credit box.
                if (note) {
                    baseCredits.merge(code, conceptBase, Double::sum);
                    vatCodes.add(code);
                    String credit = toCreditRetainedCode(code);
                    if (conceptVat > 1e-7 && !credit.isBlank()) {
                        vatCredits.merge(credit, conceptVat, Double::sum);
                        creditCodes.add(credit);
                    }
                } else {
                    baseDebits.merge(code, conceptBase, Double::sum);
                    baseCodes.add(code);
                    String vat = toTaxCode(code);
                    String credit = toRetainedCode(code);
                    if (!vat.isBlank()) vatCodes.add(vat);
                    if (conceptVat > 1e-7 && !credit.isBlank()) {
                        vatDebits.merge(credit, conceptVat, Double::sum);
                        creditCodes.add(credit);
                    }
                }
            }
        }

        // Gross purchase bases are written first; the net boxes written next are derived from
        // them.
        baseDebits.forEach((code, debit) -> putRounded(values, code, debit));
        double excessVat543 = 0.0;
        double excessVat544 = 0.0;
        double excessCredit554 = 0.0;
        // Each net box takes the base of its mapped base code minus the notes under it; e.g. 500 =
        // 1000 with notes at 510 = 100 gives 510 = 900. A code without a mapped base only
        // subtracts, so any note on it turns negative.
        for (String code : vatCodes) {
            String base = toBaseCode(code);
            double net = round2(baseDebits.getOrDefault(base, 0.0) - baseCredits.getOrDefault(code, 0.0));
            if (net >= 0.0) putRounded(values, code, net);
            else {
                putRounded(values, code, 0.0);
                // A negative net is written as 0, and the excess goes to 543 for the listed codes
                // and to 544 for all others.
                if (Set.of("516", "517", "518", "541", "542").contains(code)) excessVat543 += -net;
                else excessVat544 += -net;
            }
        }
        // Credit boxes are netted the same way; any excess of note VAT goes to 554.
        for (String code : creditCodes) {
            double net = round2(vatDebits.getOrDefault(code, 0.0) - vatCredits.getOrDefault(code, 0.0));
            if (net >= 0.0) putRounded(values, code, net);
            else {
                putRounded(values, code, 0.0);
                excessCredit554 += -net;
            }
        }
        putRounded(values, "543", round2(excessVat543));
        putRounded(values, "544", round2(excessVat544));
        putRounded(values, "554", round2(excessCredit554));

        // The group totals 509, 519 and 529 are taken from the netted boxes, so they already
        // include any credit-note reductions.
        putRounded(values, "509", sumValues(values,
                "500", "501", "530", "540", "502", "503", "504", "505", "506", "507", "508"));
        putRounded(values, "519", sumValues(values,
                "510", "511", "533", "550", "512", "513", "514", "515", "516", "517", "518"));
        putRounded(values, "529", sumValues(values,
                "520", "521", "534", "560", "522", "523", "524", "525", "526", "527"));
        // Box 203 is written here only when box 530 is positive; otherwise this method adds no
        // entry for it.
        if (values.getOrDefault("530", 0.0) > 1e-7) putRounded(values, "203", 8.0);
    }

    /**
     * Maps a purchase base box to its VAT box, mostly by adding 10; 530, 531, 532 and 540 are the
     * exceptions. Any other code, or null, gives an empty string.
     */
    private String toTaxCode(String baseCode) {
        return switch (nullToEmpty(baseCode).trim()) {
            case "500" -> "510";
            case "501" -> "511";
            case "502" -> "512";
            case "503" -> "513";
            case "504" -> "514";
            case "505" -> "515";
            case "506" -> "516";
            case "507" -> "517";
            case "508" -> "518";
            case "530" -> "533";
            case "531" -> "541";
            case "532" -> "542";
            case "540" -> "550";
            default -> "";
        };
    }

    /**
     * Exact inverse of toTaxCode; an unmapped code gives an empty string, which fillPurchaseBoxes
     * then treats as having a base of 0.
     */
    private String toBaseCode(String taxCode) {
        return switch (nullToEmpty(taxCode).trim()) {
            case "510" -> "500";
            case "511" -> "501";
            case "512" -> "502";
            case "513" -> "503";
            case "514" -> "504";
            case "515" -> "505";
            case "516" -> "506";
            case "517" -> "507";
            case "518" -> "508";
            case "533" -> "530";
            case "541" -> "531";
            case "542" -> "532";
            case "550" -> "540";
            default -> "";
        };
    }

    /**
     * Only eight base boxes have a credit box; 506–508, 531 and 532 give an empty string, so their
     * VAT never reaches a credit box.
     */
    private String toRetainedCode(String baseCode) {
        return switch (nullToEmpty(baseCode).trim()) {
            case "500" -> "520";
            case "501" -> "521";
            case "502" -> "522";
            case "503" -> "523";
            case "504" -> "524";
            case "505" -> "525";
            case "530" -> "534";
            case "540" -> "560";
            default -> "";
        };
    }

    /**
     * For each mapped code this gives the same result as toRetainedCode(toBaseCode(code)); e.g.
     * 533 → 530 → 534.
     */
    private String toCreditRetainedCode(String vatCode) {
        return switch (nullToEmpty(vatCode).trim()) {
            case "510" -> "520";
            case "511" -> "521";
            case "512" -> "522";
            case "513" -> "523";
            case "514" -> "524";
            case "515" -> "525";
            case "533" -> "534";
            case "550" -> "560";
            default -> "";
        };
    }

    /**
     * An invoice code adds its +10 and +20 neighbours and a note code only its +10 neighbour; e.g.
     * 401 adds 411 and 421, and note code 411 adds 421.
     */
    private void addCodeVariants(Set<String> codes, String baseCode, boolean includeCreditCounterpart) {
        if (baseCode == null || baseCode.isBlank()) return;
        if (!includeCreditCounterpart) {
            String iva704 = shiftCode(baseCode, 10);
            String retained708 = shiftCode(baseCode, 20);
            if (!iva704.isBlank()) codes.add(iva704);
            if (!retained708.isBlank()) codes.add(retained708);
            return;
        }
        String counterpart = shiftCode(baseCode, 10);
        if (!counterpart.isBlank()) codes.add(counterpart);
    }

    /**
     * Numeric shift; e.g. "401" + 20 gives "421". Leading zeros are lost ("050" + 10 gives "60"),
     * and blank or non-numeric input gives an empty string.
     */
    private String shiftCode(String code, int offset) {
        try { return Integer.toString(Integer.parseInt(nullToEmpty(code).trim()) + offset); }
        catch (Exception exception) { return ""; }
    }

    /**
     * These codes send a negative sales net to box 442 instead of 443.
     */
    private boolean isCreditOnlyCode(String code) {
        return Set.of("413", "414", "415", "416", "417", "418", "441").contains(nullToEmpty(code));
    }

    /**
     * The switch covers every concept; there is no default branch.
     */
    private double baseFor(SriVatBreakdown breakdown, SriDeclarationConfigService.Concept concept) {
        return switch (concept) {
            case BASE0 -> breakdown.base0();
            case NO_OBJECT -> breakdown.noObjectBase();
            case EXEMPT -> breakdown.exemptBase();
            case BASE5 -> breakdown.base5();
            case BASE8 -> breakdown.base8();
            case BASE12 -> breakdown.base12();
            case BASE15 -> breakdown.base15();
            case OTHER -> breakdown.otherBase();
        };
    }

    /**
     * Concepts without VAT (0%, not subject, exempt) always give 0 VAT.
     */
    private double vatFor(SriVatBreakdown breakdown, SriDeclarationConfigService.Concept concept) {
        return switch (concept) {
            case BASE5 -> breakdown.vat5();
            case BASE8 -> breakdown.vat8();
            case BASE12 -> breakdown.vat12();
            case BASE15 -> breakdown.vat15();
            case OTHER -> breakdown.otherVat();
            default -> 0.0;
        };
    }

    /**
     * Counts a code of 3–5 digits as foreign when it lies in 402..433 inclusive; e.g. "403" is
     * foreign, while "3440" and "4a2" are not.
     */
    private boolean isForeignOperationCode(String code) {
        String normalized = nullToEmpty(code).trim();
        if (!normalized.matches("\\d{3,5}")) return false;
        try {
            int value = Integer.parseInt(normalized);
            return value >= 402 && value <= 433;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Counts issued liquidaciones de compra in the period; one without an id counts without the
     * 104/ATS check.
     */
    private int countSettlements(List<SriEmittedDocument> documents, Form104Period period) {
        int count = 0;
        for (SriEmittedDocument document : nullToEmptyList(documents)) {
            if (period.includes(document.issueDate())
                    && document.documentType() == SriDocumentType.LIQUIDACION_COMPRA
                    && "EMITIDO".equals(nullToEmpty(document.direction()))
                    && (document.id() == null || declarationRepository.isIncludedFor104Ats(document.id()))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Direction is compared without regard to case; a document with a blank or unknown direction
     * is neither a purchase nor a sale.
     */
    private boolean isPurchase(SriEmittedDocument document) {
        if (document == null || document.documentType() == null) return false;
        String direction = nullToEmpty(document.direction()).toUpperCase(Locale.ROOT);
        return document.documentType() == SriDocumentType.LIQUIDACION_COMPRA
                ? "EMITIDO".equals(direction)
                : "RECIBIDO".equals(direction);
    }

    /**
     * The mirror image of isPurchase: a received liquidación de compra, or any other type that was
     * issued.
     */
    private boolean isSale(SriEmittedDocument document) {
        if (document == null || document.documentType() == null) return false;
        String direction = nullToEmpty(document.direction()).toUpperCase(Locale.ROOT);
        return document.documentType() == SriDocumentType.LIQUIDACION_COMPRA
                ? "RECIBIDO".equals(direction)
                : "EMITIDO".equals(direction);
    }

    private boolean hasTaxDocumentType(SriEmittedDocument document) {
        return document != null && document.documentType() != null && document.documentType().isTaxDocument();
    }

    private boolean isRetentionDocument(SriEmittedDocument document) {
        return document != null && document.documentType() == SriDocumentType.COMPROBANTE_RETENCION;
    }

    /**
     * Escribe un casillero de total como fórmula de Excel sobre celdas de la
     * plantilla. Si no quedan sumandos, el total se neutraliza en 0,00.
     */
    private void setFormulaCell(Sheet sheet, String code, String formula, String note) {
        // Nothing happens if the box is not in the template. An empty formula removes any existing
        // formula and writes 0, and the cell's earlier note is always dropped before the new one
        // is added.
        Cell cell = findValueCell(sheet, code);
        if (cell == null) return;
        if (formula == null || formula.isBlank()) {
            if (cell.getCellType() == CellType.FORMULA) cell.removeFormula();
            cell.setCellValue(0.0);
        } else {
            // Apache POI espera las fórmulas sin el prefijo "=".
            cell.setCellFormula(formula);
        }
        cell.setCellComment(null);
        if (note != null && !note.isBlank()) addComment(cell, note);
    }

    /** Escribe un casillero como suma de las celdas de los casilleros indicados que existan. */
    private void setSumFormula(Sheet sheet, String code, List<String> sourceCodes, String note) {
        // Source boxes that are missing from the template are skipped; if none are found, the
        // target is written as 0.
        List<String> refs = new ArrayList<>();
        for (String sourceCode : sourceCodes) {
            Cell sourceCell = findValueCell(sheet, sourceCode);
            if (sourceCell != null) refs.add(sourceCell.getAddress().formatAsString());
        }
        setFormulaCell(sheet, code, buildSumFormula(refs), note);
    }

    /**
     * One address is used as a plain reference and several become SUM; e.g. ["B5", "D7"] gives
     * "SUM(B5,D7)".
     */
    private String buildSumFormula(List<String> refs) {
        if (refs == null || refs.isEmpty()) return "";
        if (refs.size() == 1) return refs.getFirst();
        return "SUM(" + String.join(",", refs) + ")";
    }

    // Compara los casilleros de control evaluados en Excel con los valores
    // esperados; cualquier diferencia detiene la generación del archivo.
    private void verifyForm104Controls(Sheet sheet, FormulaEvaluator evaluator,
                                        Map<String, Double> expectedValues) {
        // A code is checked only when the expected map holds it. So 615–619 are checked only if an
        // edit supplied them, because prepare104 never writes them.
        List<String> controlledCodes = List.of(
                "409", "419", "429", "499", "509", "519", "529", "563", "564", "565",
                "601", "602", "609", "615", "617", "618", "619", "620",
                "699", "799", "801", "859", "890", "898", "902", "903", "904", "999"
        );
        for (String code : controlledCodes) {
            if (!expectedValues.containsKey(code)) continue;
            verifyControl(sheet, evaluator, code,
                    expectedValues.get(code), "Formulario 104");
        }
    }

    private void verifyForm103Controls(
            Sheet sheet,
            FormulaEvaluator evaluator,
            Draft103Totals totals) {
        verifyControl(sheet, evaluator, "349", totals.baseCountry(), "Formulario 103");
        verifyControl(sheet, evaluator, "399", totals.retainedCountry(), "Formulario 103");
        verifyControl(sheet, evaluator, "497", totals.baseForeign(), "Formulario 103");
        verifyControl(sheet, evaluator, "498", totals.retainedForeign(), "Formulario 103");
        verifyControl(sheet, evaluator, "499", totals.totalRetained(), "Formulario 103");
        verifyControl(sheet, evaluator, "902", totals.totalRetained(), "Formulario 103");

        // Boxes 903 and 904 are not written by generate103, so the expected 999 adds whatever the
        // template holds there, as evaluated.
        Cell retainedCredits = findValueCell(sheet, "903");
        Cell otherCredits = findValueCell(sheet, "904");
        double expectedPaid = round2(
                totals.totalRetained()
                        + numericValue(retainedCredits, evaluator)
                        + numericValue(otherCredits, evaluator));
        verifyControl(sheet, evaluator, "999", expectedPaid, "Formulario 103");
    }

    private void verifyControl(
            Sheet sheet,
            FormulaEvaluator evaluator,
            String code,
            double expected,
            String workbookName) {
        // The 103 looks only at the cell next to the code and the 104 scans further right; each
        // matches the lookup used to write that form, so the control reads the cell that was
        // written.
        Cell cell = workbookName.endsWith("103")
                ? findValueCell(sheet, code)
                : findLabelValueCell(sheet, code);
        if (cell == null) {
            throw new IllegalStateException(
                    "Control Excel " + workbookName + ": no se encontró el casillero "
                            + code + ".");
        }

        // Both sides are rounded to two decimals; a gap above 0.01, e.g. 100.00 against 100.05,
        // aborts generation.
        double actual = round2(numericValue(cell, evaluator));
        double target = round2(expected);
        if (Math.abs(actual - target) > 0.01) {
            throw new IllegalStateException(
                    "Control Excel " + workbookName + " · casillero " + code
                            + ": esperado " + String.format(Locale.ROOT, "%.2f", target)
                            + " / Excel " + String.format(Locale.ROOT, "%.2f", actual) + ".");
        }
    }

    /**
     * Formulas are evaluated. Text results and numeric text with a comma decimal are parsed, so
     * "12,5" gives 12.5. Blank cells, errors and anything that fails to parse give 0.
     */
    private double numericValue(Cell cell, FormulaEvaluator evaluator) {
        if (cell == null) return 0.0;
        try {
            if (cell.getCellType() == CellType.FORMULA) {
                CellValue value = evaluator.evaluate(cell);
                if (value == null) return 0.0;
                return switch (value.getCellType()) {
                    case NUMERIC -> value.getNumberValue();
                    case STRING -> Double.parseDouble(value.getStringValue().replace(",", "."));
                    case BOOLEAN -> value.getBooleanValue() ? 1.0 : 0.0;
                    default -> 0.0;
                };
            }
            if (cell.getCellType() == CellType.NUMERIC) return cell.getNumericCellValue();
            if (cell.getCellType() == CellType.STRING && isNumeric(cell.getStringCellValue().trim())) {
                return Double.parseDouble(cell.getStringCellValue().trim().replace(',', '.'));
            }
        } catch (Exception exception) {
            return 0.0;
        }
        return 0.0;
    }

    /**
     * Every formula on every sheet is checked; any "[" or "#REF!" in the formula text stops
     * generation.
     */
    private void checkNoExternalRefs(Workbook workbook, String label) {
        // Recorre todas las hojas buscando referencias externas ("[") o rotas (#REF!).
        for (Sheet sheet : workbook) {
            for (Row row : sheet) {
                for (Cell cell : row) {
                    if (cell.getCellType() == CellType.FORMULA) {
                        String f = cell.getCellFormula();
                        if (f.contains("#REF!") || f.contains("[")) {
                            throw new IllegalStateException(
                                    "Control Excel " + label + ": quedó una referencia externa o rota en "
                                            + cell.getAddress() + " (" + f + ")."
                            );
                        }
                    }
                }
            }
        }
    }

    /**
     * A missing file, or one under 1024 bytes, is rejected. The file is then parsed again to make
     * sure the renamed sheet exists and no broken reference made it to disk.
     */
    private void verifySavedFile(Path path, String sheetName) throws Exception {
        if (path == null || !Files.isRegularFile(path) || Files.size(path) < 1024L) {
            throw new IllegalStateException("Control Excel: el archivo no fue creado correctamente.");
        }
        try (InputStream in = Files.newInputStream(path); Workbook wb = WorkbookFactory.create(in)) {
            if (wb.getSheet(sheetName) == null) {
                throw new IllegalStateException("Control Excel: el archivo guardado no contiene la hoja " + sheetName + ".");
            }
            checkNoExternalRefs(wb, sheetName);
        }
    }

    /**
     * Puts back the balance formulas: 601 and 602 split 499 − 564 and round to two decimals, 859 =
     * 699 + 801, and 902 = 859 − 898. Each is set only when all of its cells exist; e.g. 499 = 120
     * and 564 = 80 gives 601 = 40 and 602 = 0.
     */
    private void applyFormulas(Sheet sheet) {
        Cell vat499 = findLabelValueCell(sheet, "499");
        Cell retained564 = findLabelValueCell(sheet, "564");
        Cell payable601 = findLabelValueCell(sheet, "601");
        Cell credit602 = findLabelValueCell(sheet, "602");
        if (vat499 != null && retained564 != null && payable601 != null && credit602 != null) {
            String vat = vat499.getAddress().formatAsString();
            String retained = retained564.getAddress().formatAsString();
            payable601.setCellFormula("IF((" + vat + "-" + retained + ")>0,ROUND(" + vat + "-" + retained + ",2),0)");
            credit602.setCellFormula("IF((" + vat + "-" + retained + ")<0,ROUND(-" + vat + "+" + retained + ",2),0)");
        }

        Cell vatDifference699 = findLabelValueCell(sheet, "699");
        Cell withhold801 = findLabelValueCell(sheet, "801");
        Cell total859 = findLabelValueCell(sheet, "859");
        if (vatDifference699 != null && withhold801 != null && total859 != null) {
            total859.setCellFormula(vatDifference699.getAddress().formatAsString() + "+" + withhold801.getAddress().formatAsString());
        }

        Cell prepayments898 = findLabelValueCell(sheet, "898");
        Cell netPayment902 = findLabelValueCell(sheet, "902");
        if (total859 != null && prepayments898 != null && netPayment902 != null) {
            netPayment902.setCellFormula(total859.getAddress().formatAsString() + "-" + prepayments898.getAddress().formatAsString());
        }
    }

    /**
     * A valid template formula is kept unless the box was reviewed or is in the forced list.
     * Formulas with "[" or "#REF!" are always replaced. When the value is written, the formula and
     * old note are removed first.
     */
    private void setValue(Sheet sheet, String code, double value, boolean force, String note) {
        Cell cell = findLabelValueCell(sheet, code);
        if (cell == null) return;
        boolean forceZero = "903".equals(code) || "904".equals(code) || "534".equals(code)
                || "564".equals(code) || "615".equals(code) || "617".equals(code);
        if (cell.getCellType() == CellType.FORMULA && !force && !forceZero) {
            String formula = cell.getCellFormula();
            if (formula != null && !formula.contains("[") && !formula.contains("#REF!")) return;
        }
        if (cell.getCellType() == CellType.FORMULA) cell.removeFormula();
        cell.setCellValue(value);
        cell.setCellComment(null);
        if (note != null && !note.isBlank()) addComment(cell, note);
    }

    /**
     * Writes the number and note over whatever the cell holds, without the formula handling that
     * setValue does.
     */
    private void setNumericValue(Sheet sheet, String code, double value, String note) {
        Cell cell = findLabelValueCell(sheet, code);
        if (cell == null) return;
        cell.setCellValue(value);
        cell.setCellComment(null);
        if (note != null && !note.isBlank()) addComment(cell, note);
    }

    /**
     * A missing box is skipped; a null value is written as empty text.
     */
    private void setTextValue(Sheet sheet, String code, String value) {
        Cell cell = findLabelValueCell(sheet, code);
        if (cell != null) cell.setCellValue(nullToEmpty(value));
    }

    /**
     * Applies only to rows that have a "valor sugerido" label to the left of a three-digit code;
     * the cell just left of the code is overwritten. For 615, e.g. 602 = 0, 605 = 50 and 601 = 30
     * give 20. For 617, 606 + 609 = 10 with 601 ≤ 605 gives 10. Other codes leave the cell blank.
     */
    private void fillSuggestedValues(Sheet sheet, Map<String, Double> values) {
        DataFormatter formatter = new DataFormatter(Locale.ROOT);
        for (Row row : sheet) {
            Cell suggestionCell = null;
            Cell codeCell = null;
            for (Cell cell : row) {
                String text = formatter.formatCellValue(cell).trim();
                if (text.toLowerCase(Locale.ROOT).startsWith("valor sugerido")) suggestionCell = cell;
                // If a row has several matches, the last "valor sugerido" cell and the last
                // three-digit cell win.
                if (text.matches("\\d{3}")) codeCell = cell;
            }
            if (suggestionCell == null || codeCell == null
                    || suggestionCell.getColumnIndex() >= codeCell.getColumnIndex()) {
                continue;
            }
            // If the suggestion and the code sit in adjacent columns, this target is the
            // suggestion label cell itself, which is then overwritten.
            Cell target = getOrCreateCell(sheet, row.getRowNum(), codeCell.getColumnIndex() - 1);
            if (target.getCellType() == CellType.FORMULA) target.removeFormula();
            String code = formatter.formatCellValue(codeCell).trim();
            if ("615".equals(code)) {
                target.setCellValue(round2(values.getOrDefault("602", 0.0)
                        + Math.max(0.0, values.getOrDefault("605", 0.0) - values.getOrDefault("601", 0.0))));
            } else if ("617".equals(code)) {
                double priorCredits = Math.max(0.0, values.getOrDefault("601", 0.0) - values.getOrDefault("605", 0.0));
                double office = values.getOrDefault("606", 0.0) + values.getOrDefault("609", 0.0);
                target.setCellValue(round2(Math.max(0.0, office - priorCredits)));
            } else {
                target.setBlank();
            }
        }
    }

    /**
     * Returns false and writes nothing when the box has no usable adjacent cell; the value is
     * rounded to two decimals before writing.
     */
    private boolean setRoundedValue(Sheet sheet, String code, double value, String note) {
        /*
         * Identifica el casillero por su código exacto y escribe el valor en la
         * celda contigua. findLabelValueCell puede omitir celdas no numéricas de
         * una plantilla con cierto diseño y ajustar una coordenada vecina.
         */
        Cell cell = findValueCell(sheet, code);
        if (cell == null) return false;
        if (cell.getCellType() == CellType.FORMULA) cell.removeFormula();
        cell.setCellValue(round2(value));
        cell.setCellComment(null);
        if (note != null && !note.isBlank()) addComment(cell, note);
        return true;
    }

    /**
     * Writes text into the cell next to the code, removing any formula first; a missing box is
     * skipped.
     */
    private void setText(Sheet sheet, String code, String value) {
        Cell cell = findValueCell(sheet, code);
        if (cell != null) {
            if (cell.getCellType() == CellType.FORMULA) cell.removeFormula();
            cell.setCellValue(nullToEmpty(value));
        }
    }

    /** Devuelve exclusivamente la celda inmediatamente contigua al código. */
    private Cell findValueCell(Sheet sheet, String label) {
        // Uses the first cell whose whole text equals the code, searching row by row. The value
        // cell is the next column, or the top-left cell of the merged region there. If that cell
        // holds non-numeric text the method returns null without searching further. Looking up a
        // code can create rows and cells.
        DataFormatter formatter = new DataFormatter(Locale.ROOT);
        for (Row row : sheet) {
            for (Cell cell : row) {
                String text = formatter.formatCellValue(cell).trim();
                if (!label.equals(text)) continue;
                int candidateRow = row.getRowNum();
                int candidateCol = cell.getColumnIndex() + 1;
                // A code in the last column of the sheet has no neighbour, so it has no value
                // cell.
                if (candidateCol > SpreadsheetVersion.EXCEL2007.getLastColumnIndex()) return null;

                CellRangeAddress merged = mergedRegionAt(sheet, candidateRow, candidateCol);
                Cell candidate = merged == null
                        ? getOrCreateCell(sheet, candidateRow, candidateCol)
                        : getOrCreateCell(sheet, merged.getFirstRow(), merged.getFirstColumn());
                String candidateText = formatter.formatCellValue(candidate).trim();
                boolean canRemainBlank = candidateText.isBlank()
                        || candidate.getCellType() == CellType.NUMERIC
                        || candidate.getCellType() == CellType.FORMULA
                        || isNumeric(candidateText);
                return canRemainBlank ? candidate : null;
            }
        }
        return null;
    }

    /**
     * After the first exact match, scans up to 15 cells to its right and returns the first blank,
     * numeric, formula or numeric-text cell. For example, code in C, text in D and blank in E
     * gives E. If none qualifies, the result is null.
     */
    private Cell findLabelValueCell(Sheet sheet, String label) {
        DataFormatter formatter = new DataFormatter(Locale.ROOT);
        for (Row row : sheet) {
            for (Cell cell : row) {
                String text = formatter.formatCellValue(cell).trim();
                if (!label.equals(text)) continue;
                int start = cell.getColumnIndex() + 1;
                int end = Math.min(start + 14, SpreadsheetVersion.EXCEL2007.getLastColumnIndex());
                for (int col = start; col <= end; col++) {
                    CellRangeAddress merged = mergedRegionAt(sheet, row.getRowNum(), col);
                    Cell candidate;
                    if (merged != null) {
                        // Only the first column of a merged region is tested; the loop then jumps
                        // to the region's last column so the region is read once.
                        if (col != merged.getFirstColumn()) continue;
                        candidate = getOrCreateCell(sheet, merged.getFirstRow(), merged.getFirstColumn());
                        col = merged.getLastColumn();
                    } else {
                        candidate = getOrCreateCell(sheet, row.getRowNum(), col);
                    }
                    String candidateText = formatter.formatCellValue(candidate).trim();
                    if (candidateText.isBlank() || candidate.getCellType() == CellType.NUMERIC
                            || candidate.getCellType() == CellType.FORMULA
                            || isNumeric(candidateText)) {
                        return candidate;
                    }
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Linear search over all merged regions; the first region that contains the cell wins.
     */
    private CellRangeAddress mergedRegionAt(Sheet sheet, int row, int col) {
        for (CellRangeAddress region : sheet.getMergedRegions()) {
            if (region.isInRange(row, col)) return region;
        }
        return null;
    }

    /**
     * Takes the first 3–5 digit text to the right of the base code, ignoring the code itself. If a
     * row holding the code has none, rows further down that also hold it are tried.
     */
    private String findSiblingCode(Sheet sheet, String baseCode) {
        DataFormatter formatter = new DataFormatter(Locale.ROOT);
        for (Row row : sheet) {
            int baseCol = -1;
            for (Cell cell : row) {
                String text = formatter.formatCellValue(cell).trim();
                if (baseCode.equals(text)) {
                    baseCol = cell.getColumnIndex();
                    break;
                }
            }
            if (baseCol < 0) continue;
            for (Cell cell : row) {
                if (cell.getColumnIndex() <= baseCol) continue;
                String text = formatter.formatCellValue(cell).trim();
                if (text.matches("\\d{3,5}") && !text.equals(baseCode)) return text;
            }
        }
        return null;
    }

    /**
     * The note box spans up to four columns and three rows from the cell. Any failure while
     * creating it is swallowed, so the value stays written without a note.
     */
    private void addComment(Cell cell, String text) {
        try {
            Sheet sheet = cell.getSheet();
            CreationHelper helper = sheet.getWorkbook().getCreationHelper();
            Drawing<?> drawing = sheet.createDrawingPatriarch();
            ClientAnchor anchor = helper.createClientAnchor();
            anchor.setCol1(cell.getColumnIndex());
            anchor.setCol2(Math.min(cell.getColumnIndex() + 4, SpreadsheetVersion.EXCEL2007.getLastColumnIndex()));
            anchor.setRow1(cell.getRowIndex());
            anchor.setRow2(cell.getRowIndex() + 3);
            Comment comment = drawing.createCellComment(anchor);
            comment.setAuthor("PRITELOR");
            comment.setString(helper.createRichTextString(text));
            cell.setCellComment(comment);
        } catch (Exception ignored) {
            // No se debe fallar la generación por una nota no crítica.
        }
    }

    /**
     * Sets the flag on the workbook and on each sheet, so values computed here are replaced by the
     * spreadsheet program's own results when the file is opened.
     */
    private void forceRecalculation(XSSFWorkbook workbook) {
        workbook.setForceFormulaRecalculation(true);
        // Se marca el libro y cada hoja para forzar el recálculo al abrir.
        for (Sheet sheet : workbook) {
            sheet.setForceFormulaRecalculation(true);
        }
    }

    /**
     * Creates missing parent folders and overwrites any existing file at the output path.
     */
    private void saveTo(XSSFWorkbook workbook, Path output) throws Exception {
        Files.createDirectories(output.toAbsolutePath().getParent());
        try (OutputStream out = Files.newOutputStream(output)) {
            workbook.write(out);
        }
    }

    /**
     * Creates the row and cell when missing, so every lookup that reaches here adds empty cells to
     * the sheet.
     */
    private Cell getOrCreateCell(Sheet sheet, int rowIndex, int columnIndex) {
        Row row = sheet.getRow(rowIndex);
        if (row == null) row = sheet.createRow(rowIndex);
        Cell cell = row.getCell(columnIndex);
        return cell == null ? row.createCell(columnIndex) : cell;
    }

    /**
     * Accepts an optional sign, digits and at most one decimal separator; "12,5" passes, while
     * "1.234,56" and "" fail.
     */
    private boolean isNumeric(String value) {
        return value.matches("[-+]?\\d+(?:[.,]\\d+)?");
    }

    /**
     * Always overwrites, so the last write for a code decides its value, and the value is stored
     * already rounded.
     */
    private static void putRounded(Map<String, Double> values, String code, double value) {
        values.put(code, round2(value));
    }

    /**
     * Codes that are missing count as 0, and a sum within 1e-7 of zero is returned as exactly 0.
     */
    private static double sumValues(Map<String, Double> values, String... codes) {
        double total = 0.0;
        for (String code : codes) total += values.getOrDefault(code, 0.0);
        return zeroIfTiny(total);
    }

    private static double zeroIfTiny(double value) {
        return Math.abs(value) < 1e-7 ? 0.0 : value;
    }

    /**
     * Rounds half up on the decimal form of the double; e.g. 2.675 gives 2.68, and any value
     * within 1e-7 of zero gives 0.
     */
    private static double round2(double value) {
        if (Math.abs(value) < 1e-7) return 0.0;
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    private static boolean isClose(double first, double second) {
        return Math.abs(first - second) < 0.001;
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    private static <T> List<T> nullToEmptyList(List<T> value) {
        return value == null ? List.of() : value;
    }

    /**
     * Each run of disallowed characters becomes one underscore; e.g. "A B/C" gives "A_B_C". Only
     * null or empty input gives "EMPRESA", because whitespace alone becomes "_".
     */
    private static String sanitizeFileName(String value) {
        return nullToEmpty(value).replaceAll("[^0-9A-Za-z._-]+", "_").isBlank()
                ? "EMPRESA"
                : nullToEmpty(value).replaceAll("[^0-9A-Za-z._-]+", "_");
    }

    /**
     * Upper-cases only the first character and leaves the rest unchanged; null or blank gives an
     * empty string.
     */
    private static String upperFirst(String value) {
        if (value == null || value.isBlank()) return "";
        return Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }

    /**
     * Keeps two running totals, one for normal documents and one for credit notes. Each accessor
     * pairs them by rate into a Bucket; the main bucket combines the 12%, 15% and other rates.
     */
    private static final class Flow {
        final VatBucket regular = new VatBucket();
        final VatBucket credit = new VatBucket();

        void add(SriVatBreakdown breakdown, boolean creditNote) {
            (creditNote ? credit : regular).add(breakdown);
        }

        Bucket mainBucket() {
            return bucket(
                    regular.base12Sum + regular.base15Sum + regular.otherBaseSum,
                    regular.vat12Sum + regular.vat15Sum + regular.otherVatSum,
                    credit.base12Sum + credit.base15Sum + credit.otherBaseSum,
                    credit.vat12Sum + credit.vat15Sum + credit.otherVatSum
            );
        }

        Bucket base5Bucket() {
            return bucket(regular.base5Sum, regular.vat5Sum, credit.base5Sum, credit.vat5Sum);
        }

        Bucket base8Bucket() {
            return bucket(regular.base8Sum, regular.vat8Sum, credit.base8Sum, credit.vat8Sum);
        }

        Bucket base0Bucket() {
            return bucket(regular.base0Sum, 0.0, credit.base0Sum, 0.0);
        }

        Bucket noObjectBucket() {
            return bucket(regular.noObjectSum, 0.0, credit.noObjectSum, 0.0);
        }

        Bucket exemptBucket() {
            return bucket(regular.exemptSum, 0.0, credit.exemptSum, 0.0);
        }

        Bucket noObjectOrExemptBucket() {
            return bucket(
                    regular.noObjectSum + regular.exemptSum,
                    0.0,
                    credit.noObjectSum + credit.exemptSum,
                    0.0
            );
        }

        Bucket bucket(double debitBase, double debitVat, double creditBase, double creditVat) {
            return new Bucket(debitBase, debitVat, creditBase, creditVat);
        }
    }

    /**
     * Debit minus credit for base and VAT, with values within 1e-7 of zero snapped to exactly 0.
     */
    private record Bucket(double debitBase, double debitVat, double creditBase, double creditVat) {
        double baseDifference() { return zeroIfTiny(debitBase - creditBase); }
        double vatDifference() { return zeroIfTiny(debitVat - creditVat); }
    }

    /**
     * Running sums for each VAT rate; add adds every field of one breakdown at once.
     */
    private static final class VatBucket {
        double base0Sum;
        double noObjectSum;
        double exemptSum;
        double base5Sum;
        double vat5Sum;
        double base8Sum;
        double vat8Sum;
        double base12Sum;
        double vat12Sum;
        double base15Sum;
        double vat15Sum;
        double otherBaseSum;
        double otherVatSum;

        void add(SriVatBreakdown breakdown) {
            base0Sum += breakdown.base0();
            noObjectSum += breakdown.noObjectBase();
            exemptSum += breakdown.exemptBase();
            base5Sum += breakdown.base5();
            vat5Sum += breakdown.vat5();
            base8Sum += breakdown.base8();
            vat8Sum += breakdown.vat8();
            base12Sum += breakdown.base12();
            vat12Sum += breakdown.vat12();
            base15Sum += breakdown.base15();
            vat15Sum += breakdown.vat15();
            otherBaseSum += breakdown.otherBase();
            otherVatSum += breakdown.otherVat();
        }
    }

    /**
     * Running totals for one base box in prepare103. retainedBox starts blank and is set by the
     * first line that names one; the two weighted fields feed the average rate.
     */
    private static final class Accumulator {
        double baseTotal;
        double retainedTotal;
        double absoluteBaseTotal;
        double weightedPercentTotal;
        String retainedBox = "";
        final LinkedHashSet<String> sourceCodes = new LinkedHashSet<>();
    }
}
