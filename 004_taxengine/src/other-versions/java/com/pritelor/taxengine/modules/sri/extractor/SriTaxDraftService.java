/*
 * Builds draft VAT returns (Formulario 104, monthly or by calendar semester) and monthly
 * withholding returns (Formulario 103) from tax documents, and exports them to Excel templates
 * with Apache POI. The prepare methods filter documents by period, direction and the 104/ATS
 * inclusion flag, read totals and retention lines from the repositories, and map amounts to form
 * boxes through the declaration configuration and F103 equivalences. The generate methods find
 * each box by its code text on the sheet, write the cell to its right, add sum formulas, evaluate,
 * compare with the draft, then write and reopen the file. A conditional F103 code blocks
 * prepare103 until saveConditional103Selection stores a choice.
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
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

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
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public final class SriTaxDraftService {

    /**
     * Each service instance builds its own collaborators here, so configuration reloaded by one
     * instance is not shared through these fields with another instance.
     */
    private final SriAuxRepository aux = new SriAuxRepository();
    private final SriTaxFormTemplateService templates = new SriTaxFormTemplateService();
    private final SriDeclarationConfigService declarationConfig = new SriDeclarationConfigService();
    private final SriDeclarationRepository declarationRepo = new SriDeclarationRepository();
    private final SriForm103EquivalenceService form103Equivalences = new SriForm103EquivalenceService();
    private final SriForm103ConditionalRepository form103Conditional = new SriForm103ConditionalRepository();

    /**
     * Orders by year, then by month, so a TreeSet of periods iterates chronologically. The record
     * does not validate the month; Month.of in monthName throws DateTimeException for a month
     * outside 1..12.
     */
    public record Period(int year, int month) implements Comparable<Period> {
        @Override public int compareTo(Period o) {
            int c = Integer.compare(year, o.year);
            return c != 0 ? c : Integer.compare(month, o.month);
        }
        /**
         * Zero-padded and locale-independent, e.g. year 2024, month 3 gives "2024-03"; it is also
         * used inside error messages and cell notes.
         */
        @Override public String toString() { return String.format(Locale.ROOT, "%04d-%02d", year, month); }
        /**
         * Uses the Spanish (Ecuador) locale, so month 3 gives the lower-case name "marzo";
         * generate103 capitalizes it before writing box 101.
         */
        public String monthName() {
            return Month.of(month).getDisplayName(TextStyle.FULL, new Locale("es", "EC"));
        }
    }

    /** Período del Formulario 104: mes simple o semestre calendario. */
    public record Form104Period(int year, int startMonth, int endMonth, String label) {
        /**
         * Rejects years before 2000 and any range not inside 1..12 with start not after end, e.g.
         * (2024, 7, 6) throws. A null label becomes "" and any other label is trimmed, so
         * displayLabel can fall back to key.
         */
        public Form104Period {
            if (year < 2000) throw new IllegalArgumentException("Año inválido para Formulario 104.");
            if (startMonth < 1 || startMonth > 12 || endMonth < startMonth || endMonth > 12) {
                throw new IllegalArgumentException("Rango inválido para Formulario 104.");
            }
            label = label == null ? "" : label.trim();
        }
        /**
         * Rejects a null period with NullPointerException before delegating to the numeric
         * overload.
         */
        public static Form104Period month(Period p) { Objects.requireNonNull(p, "Período requerido"); return month(p.year(), p.month()); }
        public static Form104Period month(int year, int month) {
            // For month 3 of 2024 the Spanish name "marzo" is capitalized, giving the label "Marzo
            // 2024".
            String name = Month.of(month).getDisplayName(TextStyle.FULL, new Locale("es", "EC"));
            return new Form104Period(year, month, month, capitalizeStatic(name) + " " + year);
        }
        /**
         * Only semester 1 (months 1..6) and semester 2 (months 7..12) are accepted; any other
         * number throws.
         */
        public static Form104Period semester(int year, int semester) {
            if (semester == 1) return new Form104Period(year, 1, 6, "SEM 06 · Enero–Junio " + year);
            if (semester == 2) return new Form104Period(year, 7, 12, "SEM 12 · Julio–Diciembre " + year);
            throw new IllegalArgumentException("Semestre inválido. Use 1 o 2.");
        }
        /**
         * True for any multi-month range the constructor accepts, not only the two produced by
         * semester().
         */
        public boolean isSemester() { return startMonth != endMonth; }
        /**
         * A null date is never included; the year must match exactly, so a semester never spans
         * two years.
         */
        public boolean includes(LocalDate date) {
            return date != null && date.getYear() == year && date.getMonthValue() >= startMonth && date.getMonthValue() <= endMonth;
        }
        /**
         * A semester is represented by its last month, e.g. the July–December semester gives 12.
         */
        public int representativeMonth() { return endMonth; }
        /**
         * Semester keys carry the end month after an "S", e.g. first semester of 2024 is
         * "2024-S06"; a single month is "2024-03".
         */
        public String key() { return isSemester() ? String.format(Locale.ROOT, "%04d-S%02d", year, endMonth) : String.format(Locale.ROOT, "%04d-%02d", year, startMonth); }
        /**
         * Same shape as key but file-name friendly, e.g. "2024_SEM06" or "2024_03", used by
         * draft104FileName.
         */
        public String fileToken() { return isSemester() ? String.format(Locale.ROOT, "%04d_SEM%02d", year, endMonth) : String.format(Locale.ROOT, "%04d_%02d", year, startMonth); }
        /**
         * A blank label (null was normalized to "" in the constructor) shows the key instead.
         */
        public String displayLabel() { return label.isBlank() ? key() : label; }
        @Override public String toString() { return displayLabel(); }
        /**
         * Upper-cases only the first character with the Spanish (Ecuador) locale; null or blank
         * input yields "".
         */
        private static String capitalizeStatic(String s) { return s == null || s.isBlank() ? "" : s.substring(0, 1).toUpperCase(new Locale("es", "EC")) + s.substring(1); }
    }

    /**
     * The toString labels are the Spanish texts shown to the user; prepare104 stores the choice in
     * the draft and defaults a null choice to WITHOUT_CREDIT.
     */
    public enum ZeroSalesTreatment {
        WITHOUT_CREDIT("0% sin derecho a crédito tributario"),
        WITH_CREDIT("0% con derecho a crédito tributario");
        private final String label;
        ZeroSalesTreatment(String label) { this.label = label; }
        @Override public String toString() { return label; }
    }

    /**
     * Decides in prepare104 whether box 564 receives the proportional purchase credit
     * (WITH_CREDIT, the default for null) or zero.
     */
    public enum PurchaseCreditTreatment {
        WITH_CREDIT("Compras gravadas con derecho a crédito tributario"),
        WITHOUT_CREDIT("Compras gravadas sin derecho a crédito tributario");
        private final String label;
        PurchaseCreditTreatment(String label) { this.label = label; }
        @Override public String toString() { return label; }
    }

    /**
     * The values map holds box code to amount, each already rounded to cents by put, in the order
     * prepare104 wrote them; the counters are the included sales and purchase documents and credit
     * notes of the period.
     */
    public record Draft104Data(Form104Period period, String companyRuc, String companyName,
                               ZeroSalesTreatment zeroSalesTreatment, PurchaseCreditTreatment purchaseCreditTreatment,
                               LinkedHashMap<String, Double> values, int salesDocuments, int salesCreditNotes,
                               int purchaseDocuments, int purchaseCreditNotes, String warning) {
    }

    /**
     * percentage is the base-weighted average of the retention percentages grouped under baseCode,
     * and sourceCodes is the comma-separated list of AIR codes that fed the line.
     */
    public record Draft103Line(String baseCode, String retainedCode, double percentage, double base, double retained, String sourceCodes) {
        /**
         * Convenience constructor for lines with no recorded source codes; sourceCodes becomes "".
         */
        public Draft103Line(String baseCode, String retainedCode, double percentage, double base, double retained) {
            this(baseCode, retainedCode, percentage, base, retained, "");
        }
    }

    /**
     * totalBase and totalRetained are unrounded sums over all lines; summarize103 produces the
     * rounded country/foreign split.
     */
    public record Draft103Data(Period period, String companyRuc, String companyName, List<Draft103Line> lines, double totalBase, double totalRetained) {
    }


    /**
     * totalRetained is the rounded sum of the country and foreign retained amounts, which
     * generate103 checks against boxes 499 and 902.
     */
    public record Draft103Totals(double baseCountry, double retainedCountry, double baseForeign, double retainedForeign, double totalRetained) {
    }

    /**
     * El código AIR tiene un tratamiento condicional y no existe una selección guardada para
     * la línea de retención emitida concreta. La interfaz debe pedir al usuario resolverla.
     */
    public static final class ConditionalSelectionRequiredException extends IllegalStateException {
        /**
         * Carries what the user interface needs to ask for a choice: the retention line to save it
         * against, the document and AIR code to show, the allowed base boxes and the date used to
         * resolve them.
         */
        private final long retentionLineId;
        private final String documentNumber;
        private final String airCode;
        private final String description;
        private final List<String> candidates;
        private final LocalDate periodDate;

        public ConditionalSelectionRequiredException(long retentionLineId,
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
            // List.copyOf keeps an unmodifiable snapshot and throws NullPointerException for a
            // null list or a null element.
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
     * Box descriptions depend on the date because equivalences are resolved by validity date.
     */
    public String f103BoxDescription(String box, LocalDate date) { return form103Equivalences.boxDescription(box, date); }

    /**
     * Persists the chosen base box for one retention line with a blank retained box; prepare103
     * later derives the retained box through retainedBoxForBase when that line has a non-zero
     * retained value.
     */
    public void saveConditional103Selection(long lineId, String airCode, String baseBox, LocalDate date) throws Exception {
        form103Conditional.save(lineId, airCode, baseBox, "");
    }

    /**
     * Lists every month that has a dated retention document, or a dated commercial document that
     * is included for 104/ATS or has no id yet; duplicates collapse in the TreeSet and the result
     * is ascending.
     */
    public List<Period> periodsFor104(List<SriEmittedDocument> docs) {
        TreeSet<Period> out = new TreeSet<>();
        for (SriEmittedDocument d : safe(docs)) {
            if (d.issueDate() == null) continue;
            // Reads as: retention documents always pass; commercial documents pass unless they
            // have an id that is not marked as included.
            if ((isCommercial(d) || isRetention(d))
                    && (!isCommercial(d) || d.id() == null || declarationRepo.isIncludedFor104Ats(d.id()))) {
                out.add(new Period(d.issueDate().getYear(), d.issueDate().getMonthValue()));
            }
        }
        return new ArrayList<>(out);
    }

    public List<Period> periodsFor103(List<SriEmittedDocument> docs) {
        TreeSet<Period> out = new TreeSet<>();
        for (SriEmittedDocument d : safe(docs)) {
            // Every dated document counts here, whatever its type or direction.
            if (d.issueDate() != null) out.add(new Period(d.issueDate().getYear(), d.issueDate().getMonthValue()));
        }
        return new ArrayList<>(out);
    }

    /**
     * Monthly entry point; the period is wrapped with Form104Period.month, which rejects a null
     * period.
     */
    public Draft104Data prepare104(List<SriEmittedDocument> docs, String companyRuc, String companyName, Period period,
                                   ZeroSalesTreatment zeroTreatment, PurchaseCreditTreatment purchaseCredit) {
        return prepare104(docs, companyRuc, companyName, Form104Period.month(period), zeroTreatment, purchaseCredit);
    }

    /**
     * Counts and VAT retentions are gathered in one pass over the documents; sales and purchase
     * boxes are then filled by the two configured-assignment passes, and every later box is
     * derived from those in a fixed order, because each step reads boxes written before it.
     */
    public Draft104Data prepare104(List<SriEmittedDocument> docs, String companyRuc, String companyName, Form104Period period,
                                   ZeroSalesTreatment zeroTreatment, PurchaseCreditTreatment purchaseCredit) {
        Objects.requireNonNull(period, "Período requerido");
        // Reloads the declaration configuration so both assignment passes below see the currently
        // saved box codes.
        declarationConfig.reload();
        // Null treatments fall back to no credit on zero-rated sales and credit on taxed
        // purchases.
        if (zeroTreatment == null) zeroTreatment = ZeroSalesTreatment.WITHOUT_CREDIT;
        if (purchaseCredit == null) purchaseCredit = PurchaseCreditTreatment.WITH_CREDIT;
        Flow sales = new Flow();
        Flow purchases = new Flow();
        // These counters feed boxes 111, 115 and 117 and are also returned in the draft record.
        int saleDocs = 0, saleNc = 0, purchaseDocs = 0, purchaseNc = 0;
        // Retained VAT from received retentions goes to box 609; the six amounts below split
        // retained VAT on emitted retentions by percentage for boxes 721 to 731.
        double vatRetentionReceived = 0;
        double vat10 = 0, vat20 = 0, vat30 = 0, vat50 = 0, vat70 = 0, vat100 = 0;
        for (SriEmittedDocument d : safe(docs)) {
            // Drops documents outside the period, including those without an issue date.
            if (!period.includes(d.issueDate())) continue;
            // Solo cuentan los comprobantes comerciales marcados como incluidos para 104/ATS.
            if (isCommercial(d) && d.id() != null && !declarationRepo.isIncludedFor104Ats(d.id())) continue;
            if (isCommercial(d)) {
                // A commercial document without an id contributes an all-zero breakdown but is
                // still counted below.
                SriVatBreakdown b = d.id() == null ? SriVatBreakdown.ZERO : SriVatBreakdown.from(aux.taxTotals(d.id()));
                boolean nc = d.documentType() == SriDocumentType.NOTA_CREDITO;
                Flow f = isPurchase(d) ? purchases : sales;
                f.add(b, nc);
                if (isPurchase(d)) {
                    if (nc) purchaseNc++; else purchaseDocs++;
                } else {
                    if (nc) saleNc++; else saleDocs++;
                }
            } else if (isRetention(d) && d.id() != null
                    && (!"RECIBIDO".equals(n(d.direction()))
                    || declarationRepo.isIncludedFor104Ats(d.id()))) {
                for (SriRetentionLine l : aux.retentionLines(d.id())) {
                    // Only lines with tax code "2" are considered; lines with tax code "1" are
                    // handled by prepare103.
                    if ("2".equals(l.taxCode())) {
                        if ("RECIBIDO".equals(n(d.direction()))) vatRetentionReceived += l.retainedValue();
                        else if ("EMITIDO".equals(n(d.direction()))) {
                            // The percentage is matched within 0.001, so 30.0 and 29.9995 both
                            // land in the 30 bucket; a percentage outside the six listed values,
                            // e.g. 25, is not added to any box.
                            double p = l.percentage();
                            if (close(p, 10)) vat10 += l.retainedValue();
                            else if (close(p, 20)) vat20 += l.retainedValue();
                            else if (close(p, 30)) vat30 += l.retainedValue();
                            else if (close(p, 50)) vat50 += l.retainedValue();
                            else if (close(p, 70)) vat70 += l.retainedValue();
                            else if (close(p, 100)) vat100 += l.retainedValue();
                        }
                    }
                }
            }
        }

        // Insertion-ordered so the draft lists boxes in the order they are computed below.
        LinkedHashMap<String, Double> v = new LinkedHashMap<>();

        // Ventas: casilleros según la configuración de declaración del período.
        applyConfiguredSalesAssignments(v, docs, period, companyRuc);
        // Box 113 is always written as zero here.
        put(v, "111", saleDocs);
        put(v, "113", 0.0);
        applyConfiguredPurchaseAssignments(v, docs, period, companyRuc);
        put(v, "115", purchaseDocs);
        put(v, "117", purchaseNc);
        // Box 119 counts emitted purchase liquidations in the period, including those without an
        // id.
        put(v, "119", countLiquidations(docs, period));
        // Box 563 is the share of net sales that gives credit: e.g. 419 = 1000 and the listed net
        // boxes sum to 800 gives 0.80. It is clamped to 0..1 and is 0 when 419 is not positive.
        double salesNet = v.getOrDefault("419", 0.0);
        double creditSales = sum(v, "411", "412", "420", "435", "415", "416", "417", "418");
        put(v, "563", salesNet > 1e-7 ? Math.max(0.0, Math.min(1.0, creditSales / salesNet)) : 0.0);
        // Crédito tributario IVA: IVA de compras menos 527, aplicado el factor de proporcionalidad 563.
        double eligibleCredit = roundMoney(sum(v, "520", "521", "534", "560", "523", "524", "525", "526") - v.getOrDefault("527", 0.0));
        // Example: purchase VAT boxes sum to 150 and 527 is 0, so eligible credit is 150; with 563
        // = 0.80 box 564 gets 120.00. Without credit the box is 0, and a negative result is raised
        // to 0.
        double credit = purchaseCredit == PurchaseCreditTreatment.WITH_CREDIT
                ? Math.max(0.0, roundMoney(eligibleCredit * v.getOrDefault("563", 1.0)))
                : 0.0;
        put(v, "564", credit);
        // Box 565 is the part of total purchase VAT (529) not covered by the credit, never
        // negative.
        put(v, "565", roundMoney(Math.max(0.0, v.getOrDefault("529", 0.0) - credit)));
        // Sales VAT total 429 flows through 482 and 484 into 499, with 483 and 485 fixed at zero.
        put(v, "482", v.getOrDefault("429", 0.0));
        put(v, "483", 0.0);
        put(v, "484", v.getOrDefault("482", 0.0));
        put(v, "485", 0.0);
        put(v, "499", sum(v, "483", "484"));

        double output = v.getOrDefault("499", 0.0);
        // Only one of 601 and 602 can be positive: e.g. output 200 and credit 120 give 601 = 80
        // and 602 = 0; output 100 and credit 150 give 601 = 0 and 602 = 50.
        put(v, "601", Math.max(0.0, output - credit));
        put(v, "602", Math.max(0.0, credit - output));
        // Box 609 reduces the payable amount below; boxes 721 to 731 and their total 799 report
        // retained VAT by percentage.
        put(v, "609", vatRetentionReceived);
        put(v, "721", vat10); put(v, "723", vat20); put(v, "725", vat30); put(v, "727", vat50); put(v, "729", vat70); put(v, "731", vat100);
        put(v, "799", vat10 + vat20 + vat30 + vat50 + vat70 + vat100);
        // Example: 601 = 80 and 609 = 30 give 620 and 699 equal to 50; if 609 exceeds 601 the
        // subtotal is 0.
        double subtotalPay = Math.max(0.0, v.getOrDefault("601", 0.0) - v.getOrDefault("609", 0.0));
        put(v, "620", subtotalPay);
        put(v, "621", 0.0);
        put(v, "699", subtotalPay);
        put(v, "800", 0.0);
        put(v, "802", 0.0);
        put(v, "801", v.getOrDefault("799", 0.0));
        // Box 859 adds the VAT subtotal 699 and the retention total 801, which copies 799.
        put(v, "859", v.getOrDefault("699", 0.0) + v.getOrDefault("801", 0.0));
        put(v, "897", 0.0);
        put(v, "898", 0.0);
        put(v, "899", 0.0);
        put(v, "890", sum(v, "897", "898", "899"));
        // Box 898 is zero here, so 902 equals 859 and 999 equals 902 unless the user edits 903 or
        // 904 later.
        put(v, "902", v.getOrDefault("859", 0.0) - v.getOrDefault("898", 0.0));
        put(v, "903", 0.0);
        put(v, "904", 0.0);
        put(v, "999", sum(v, "902", "903", "904"));

        // Null company data becomes "" so the export never writes null text.
        return new Draft104Data(period, n(companyRuc), n(companyName), zeroTreatment, purchaseCredit, v,
                saleDocs, saleNc, purchaseDocs, purchaseNc,
                "Borrador documental editable. Ventas se clasifican con los casilleros configurados por vigencia y por documento; las notas de crédito reducen los casilleros netos asociados. Revise crédito tributario, activos fijos, importaciones, saldos anteriores, sustitutivas y valores prellenados por el SRI antes de declarar.");
    }

    public Draft103Data prepare103(List<SriEmittedDocument> docs, String companyRuc, String companyName, Period period) {
        // A TreeMap keyed by base box code, so draft lines come out sorted by code as strings.
        Map<String, Accumulator> map = new TreeMap<>();
        for (SriEmittedDocument d : safe(docs)) {
            // Only documents dated inside the exact month of the period are read.
            if (d.issueDate() == null || d.issueDate().getYear() != period.year() || d.issueDate().getMonthValue() != period.month()) continue;
            // Only emitted retention documents that have an id can provide retention lines.
            if (!isRetention(d) || !"EMITIDO".equals(n(d.direction())) || d.id() == null) continue;
            // A single pending document stops the whole draft; the message names the document
            // number so the user can complete it.
            if (aux.hasPendingIncomeRetention(d.id())) {
                throw new IllegalStateException("Existe un comprobante de retención emitido pendiente de revisar ("
                        + d.documentNumber() + "). Complete la retención en la fuente o confirme que el PDF/RIDE no contiene retención de RENTA antes de generar el Formulario 103.");
            }
            for (SriRetentionLine l : aux.retentionLines(d.id())) {
                // Only lines with tax code "1" belong to this form; other tax codes are skipped
                // silently.
                if (!"1".equals(l.taxCode())) continue;
                String rawCode = n(l.retentionCode()).trim();
                // A line without an AIR code aborts the draft instead of being dropped, so totals
                // never silently miss it.
                if (rawCode.isBlank()) {
                    throw new IllegalStateException("Existe una retención emitida pendiente de identificar ("
                            + d.documentNumber() + "). Complete el código AIR en Documentos Tributarios antes de generar el Formulario 103.");
                }
                // Equivalences are resolved as of the last day of the period, e.g. February 2024
                // gives 2024-02-29.
                LocalDate queryDate = LocalDate.of(period.year(), period.month(), 1)
                        .withDayOfMonth(LocalDate.of(period.year(), period.month(), 1).lengthOfMonth());
                // An AIR code with no equivalence valid on that date aborts the draft with a
                // message naming the code, the document and the period.
                SriForm103EquivalenceService.Entry eq = form103Equivalences.resolve(rawCode, queryDate)
                        .orElseThrow(() -> new IllegalStateException("El código AIR " + rawCode
                                + " de la retención " + d.documentNumber()
                                + " no tiene una equivalencia F103 definida para " + period
                                + ". Revise Configuración tributaria → Equivalencias F103."));
                // Codes whose equivalence rule is EXCLUDE contribute nothing to any box.
                if (eq.rule() == SriForm103EquivalenceService.Rule.EXCLUDE) continue;
                String code = eq.baseBox();
                String retainedBox = eq.retainedBox();
                // For conditional codes the saved choice is used only if its AIR code matches
                // ignoring case and its base box is still one of the current options; otherwise
                // the user must choose, and prepare103 can be called again after saving.
                if (eq.rule() == SriForm103EquivalenceService.Rule.CONDITIONAL) {
                    List<String> options = SriForm103EquivalenceService.boxOptions(eq.baseBox());
                    Optional<SriForm103ConditionalRepository.Selection> saved = form103Conditional.load(l.id())
                            .filter(x -> x.airCode().equalsIgnoreCase(rawCode) && options.contains(x.baseBox()));
                    if (saved.isEmpty()) {
                        throw new ConditionalSelectionRequiredException(l.id(), d.documentNumber(), rawCode, eq.description(), options, queryDate);
                    }
                    code = saved.get().baseBox();
                    retainedBox = saved.get().retainedBox();
                    // A saved choice with a blank retained box gets the retained box for its base
                    // box, but only when the line actually retained something.
                    if (retainedBox.isBlank() && Math.abs(l.retainedValue()) > 1e-7) {
                        retainedBox = form103Equivalences.retainedBoxForBase(code, queryDate);
                    }
                }
                // Even after resolution a line must land in a base box, otherwise the draft is
                // refused.
                if (code.isBlank()) {
                    throw new IllegalStateException("El código AIR " + rawCode
                            + " no tiene casillero base F103 definido para " + period + ".");
                }
                // All lines resolving to the same base box share one accumulator and therefore one
                // draft line.
                Accumulator a = map.computeIfAbsent(code, x -> new Accumulator());
                if (!retainedBox.isBlank()) {
                    // Lines sharing a base box must agree on the retained box; the first non-blank
                    // retained box fixes it, and a different one later aborts the draft.
                    if (!a.retainedCode.isBlank() && !a.retainedCode.equals(retainedBox)) {
                        throw new IllegalStateException("Las equivalencias del casillero " + code
                                + " definen casilleros de retención diferentes. Revise Configuración tributaria → Equivalencias F103.");
                    }
                    a.retainedCode = retainedBox;
                }
                // Duplicate AIR codes are kept once, in first-seen order, for the sourceCodes
                // text.
                a.sourceCodes.add(rawCode);
                a.base += l.baseAmount();
                a.retained += l.retainedValue();
                // The percentage is weighted by absolute base: e.g. base 100 at 1% and base 300 at
                // 2% give (100 + 600) / 400 = 1.75.
                a.weight += Math.abs(l.baseAmount());
                a.weightedPct += Math.abs(l.baseAmount()) * l.percentage();
            }
        }
        List<Draft103Line> lines = new ArrayList<>();
        double base = 0, ret = 0;
        for (Map.Entry<String, Accumulator> e : map.entrySet()) {
            Accumulator a = e.getValue();
            // A group whose bases are all zero reports a percentage of 0 instead of dividing by
            // zero.
            double pct = a.weight == 0 ? 0 : a.weightedPct / a.weight;
            lines.add(new Draft103Line(e.getKey(), a.retainedCode, pct, a.base, a.retained, String.join(", ", a.sourceCodes)));
            // Totals are summed without rounding; only summarize103 rounds.
            base += a.base;
            ret += a.retained;
        }
        return new Draft103Data(period, n(companyRuc), n(companyName), lines, base, ret);
    }

    /**
     * Suma bases y retenciones del Formulario 103 en dos grupos: operaciones realizadas dentro
     * del país y operaciones con el exterior.
     */
    public Draft103Totals summarize103(List<Draft103Line> lines) {
        // Null lines and lines without a base box are ignored; each group is summed and rounded to
        // cents at the end.
        double baseCountry = 0, retCountry = 0, baseForeign = 0, retForeign = 0;
        for (Draft103Line line : safe(lines)) {
            if (line == null || n(line.baseCode()).isBlank()) continue;
            // Base boxes numbered 402 to 433 count as operations abroad; every other box counts as
            // domestic.
            if (is103ForeignBaseCode(line.baseCode())) {
                baseForeign += line.base();
                retForeign += line.retained();
            } else {
                baseCountry += line.base();
                retCountry += line.retained();
            }
        }
        // The grand total adds the two rounded-before-sum retained amounts, then rounds again.
        return new Draft103Totals(roundMoney(baseCountry), roundMoney(retCountry), roundMoney(baseForeign),
                roundMoney(retForeign), roundMoney(retCountry + retForeign));
    }

    public Path generate104(Path target, Draft104Data data, Map<String, Double> editedValues) throws Exception {
        // Without overrides, template formulas that look valid are kept rather than replaced by
        // draft values.
        return generate104(target, data, editedValues, Set.of());
    }

    public Path generate104(Path target, Draft104Data data, Map<String, Double> editedValues, Set<String> manualOverrideCodes) throws Exception {
        // The template workbook is closed by try-with-resources after the file has been written
        // and checked.
        try (XSSFWorkbook wb = templates.createWorkbookWith104Template()) {
            Sheet sh = wb.getSheet("BORRADOR_104");
            // Falls back to the first sheet when the expected draft sheet name is absent; the
            // rename matters because validateWrittenWorkbook looks for "Formulario 104" by name.
            if (sh == null) sh = wb.getSheetAt(0);
            wb.setSheetName(wb.getSheetIndex(sh), "Formulario 104");
            // Edited values replace draft values with the same code; the draft's own map is
            // copied, so it is not changed.
            Map<String, Double> values = new LinkedHashMap<>(data.values());
            if (editedValues != null) values.putAll(editedValues);
            // Codes in this set are typed as values even where the template cell holds a valid
            // formula.
            Set<String> overrides = manualOverrideCodes == null ? Set.of() : manualOverrideCodes;
            for (Map.Entry<String, Double> e : values.entrySet()) {
                // Boxes whose code is not found on the sheet are skipped without error.
                set104ValuePreservingFormula(sh, e.getKey(), e.getValue(), overrides.contains(e.getKey()), "PRITELOR: valor revisado del borrador " + data.period());
            }
            // Runs after the values pass and uses the same merged map, so suggestion cells reflect
            // user edits.
            synchronize104SuggestionCells(sh, values);
            setTextRightOfCode(sh, "201", data.companyRuc());
            setTextRightOfCode(sh, "202", data.companyName());
            // Runs after the values pass, so boxes 601, 602, 859 and 902 end up with formulas even
            // if a value was typed into them.
            enforce104VerifiedFormulas(sh);
            FormulaEvaluator evaluator = wb.getCreationHelper().createFormulaEvaluator();
            // Cached results are cleared so every formula is recomputed from the values just
            // written.
            evaluator.clearAllCachedResultValues();
            evaluator.evaluateAll();
            // Evaluation happens first so a formula with a broken or external reference is
            // reported before the comparison against expected values.
            validateNoBrokenOrExternalFormulas(wb, "Formulario 104");
            // The expected values include the user's edits, so an edit that disagrees with a
            // template formula blocks the export.
            validate104Export(sh, evaluator, values);
            // Sets the flag that asks the spreadsheet application to recalculate everything when
            // the file is opened.
            forceRecalc(wb);
            write(wb, target);
            // Reopens the saved file to confirm it exists, is large enough, contains the sheet and
            // has no bad formula references.
            validateWrittenWorkbook(target, "Formulario 104");
            return target;
        }
    }

    /**
     * Genera el Formulario 103 exigiendo que la plantilla vigente contenga los casilleros
     * necesarios; si falta alguno, no se genera el archivo.
     */
    public Path generate103(Path target, Draft103Data data, List<Draft103Line> editedLines) throws Exception {
        // Plantilla vigente para el año y mes del período.
        try (XSSFWorkbook wb = templates.createWorkbookWith103Template(data.period().year(), data.period().month())) {
            // Same sheet fallback and rename as the 104 export; the written file is later checked
            // for the sheet "Formulario 103".
            Sheet sh = wb.getSheet("BORRADOR_103");
            if (sh == null) sh = wb.getSheetAt(0);
            wb.setSheetName(wb.getSheetIndex(sh), "Formulario 103");

            // Box 101 gets the capitalized Spanish month name and box 102 the year as a number.
            set103TextRightOfCode(sh, "101", capitalize(data.period().monthName()));
            set103NumberRightOfCode(sh, "102", data.period().year(), "PRITELOR: año del período");
            set103TextRightOfCode(sh, "201", data.companyRuc());
            set103TextRightOfCode(sh, "202", data.companyName());

            // Edited lines, when given, fully replace the draft lines; they are also the input for
            // the expected totals below.
            List<Draft103Line> lines = editedLines == null ? data.lines() : editedLines;
            List<String> baseCountryCells = new ArrayList<>();
            List<String> retCountryCells = new ArrayList<>();
            List<String> baseForeignCells = new ArrayList<>();
            List<String> retForeignCells = new ArrayList<>();
            for (Draft103Line line : lines) {
                if (line == null || n(line.baseCode()).isBlank()) continue;
                // Unlike the subtotal boxes, a missing base box aborts the export rather than
                // being skipped.
                Cell baseCell = find103InputRightOfCode(sh, line.baseCode());
                if (baseCell == null) {
                    throw new IllegalStateException("El casillero base " + line.baseCode()
                            + " no existe en la plantilla vigente del Formulario 103.");
                }
                // Values are rounded to cents before being written and any template formula in the
                // cell is removed.
                set103NumberRightOfCode(sh, line.baseCode(), line.base(),
                        "PRITELOR: base de retención emitida " + data.period());
                // The retained box comes from the line when set, otherwise from the first other 3
                // to 5 digit code to the right of the base code on the sheet.
                String retained = !n(line.retainedCode()).isBlank()
                        ? n(line.retainedCode())
                        : findPairedCodeOnRow(sh, line.baseCode());
                Cell retainedCell = null;
                // A non-zero retained amount with no retained box aborts; a zero amount with no
                // retained box is allowed and simply writes nothing.
                if (line.retained() != 0.0 && (retained == null || retained.isBlank())) {
                    throw new IllegalStateException("No se encontró el casillero de valor retenido asociado a la base "
                            + line.baseCode() + " en el Formulario 103.");
                }
                // A named retained box must exist as an input cell on the sheet, or the export
                // stops.
                if (retained != null && !retained.isBlank()) {
                    retainedCell = find103InputRightOfCode(sh, retained);
                    if (retainedCell == null) {
                        throw new IllegalStateException("El casillero retenido " + retained
                                + " no existe en la plantilla vigente del Formulario 103.");
                    }
                    set103NumberRightOfCode(sh, retained, line.retained(),
                            "PRITELOR: valor retenido emitido " + data.period());
                }
                // Cell addresses are collected by group so the subtotal boxes sum exactly the
                // cells written for that group.
                if (is103ForeignBaseCode(line.baseCode())) {
                    baseForeignCells.add(baseCell.getAddress().formatAsString());
                    if (retainedCell != null) retForeignCells.add(retainedCell.getAddress().formatAsString());
                } else {
                    baseCountryCells.add(baseCell.getAddress().formatAsString());
                    if (retainedCell != null) retCountryCells.add(retainedCell.getAddress().formatAsString());
                }
            }

            // Cada casillero de subtotal lleva solo la fórmula de su grupo.
            set103FormulaOrZero(sh, "349", sumFormula(baseCountryCells), "PRITELOR: subtotal base operaciones efectuadas en el país");
            // An empty group writes 0 and removes any template formula from the subtotal box.
            set103FormulaOrZero(sh, "399", sumFormula(retCountryCells), "PRITELOR: subtotal retenido operaciones efectuadas en el país");
            set103FormulaOrZero(sh, "497", sumFormula(baseForeignCells), "PRITELOR: subtotal base operaciones con el exterior");
            set103FormulaOrZero(sh, "498", sumFormula(retForeignCells), "PRITELOR: subtotal retenido operaciones con el exterior");
            // Box 499 adds the two retained subtotals; source boxes not found on the sheet are
            // left out of the formula.
            set103FormulaFromCodes(sh, "499", List.of("399", "498"), "PRITELOR: total retenciones en la fuente = 399 + 498");
            // With a single source the formula is a plain cell reference, so 902 simply mirrors
            // 499.
            set103FormulaFromCodes(sh, "902", List.of("499"), "PRITELOR: total impuesto a pagar preliminar");
            // Boxes 903 and 904 are not written by this export, so 999 picks up whatever the
            // template holds there.
            set103FormulaFromCodes(sh, "999", List.of("902", "903", "904"), "PRITELOR: total pagado = 902 + 903 + 904");
            FormulaEvaluator evaluator = wb.getCreationHelper().createFormulaEvaluator();
            // All formulas are recomputed before validation so the comparison sees the newly
            // written bases and subtotals.
            evaluator.clearAllCachedResultValues();
            evaluator.evaluateAll();
            // Expected totals come from the same lines that were written, so edited lines are
            // checked against themselves.
            Draft103Totals expected = summarize103(lines);
            validate103Export(sh, evaluator, expected);
            validateNoBrokenOrExternalFormulas(wb, "Formulario 103");
            forceRecalc(wb);
            write(wb, target);
            // The saved file is reopened and checked after writing, as for the 104 export.
            validateWrittenWorkbook(target, "Formulario 103");
            return target;
        }
    }

    public Path defaultOutputDirectory(String companyRuc) throws Exception {
        // Falls back to the working directory when the user.home property is not set.
        String home = System.getProperty("user.home", ".");
        Path docs = Path.of(home, "Documents");
        // Tries "Documents", then "Documentos", and finally the home directory itself.
        if (!Files.isDirectory(docs)) docs = Path.of(home, "Documentos");
        if (!Files.isDirectory(docs)) docs = Path.of(home);
        // One folder per company; the RUC is sanitized by safeFile, and a null or blank RUC
        // becomes "EMPRESA".
        Path dir = docs.resolve("PRITELOR Gestion 360").resolve("Borradores Tributarios").resolve(safeFile(companyRuc));
        // Creates any missing parent directories; an existing directory is not an error.
        Files.createDirectories(dir);
        return dir;
    }

    /**
     * Example: "PRITELOR_Borrador_104_<ruc>_2024_SEM06.xlsx" for a first semester.
     */
    public String draft104FileName(String ruc, Form104Period p) {
        // The RUC is sanitized by safeFile and the period token comes from fileToken, e.g.
        // "2024_03" for a month.
        return "PRITELOR_Borrador_104_" + safeFile(ruc) + "_" + p.fileToken() + ".xlsx";
    }

    public String draft104FileName(String ruc, Period p) {
        // A monthly Period gives the same name as the equivalent Form104Period, e.g.
        // "..._2024_03.xlsx".
        return draft104FileName(ruc, Form104Period.month(p));
    }

    public String draft103FileName(String ruc, Period p) {
        // The month is zero-padded, so March 2024 gives "..._2024_03.xlsx".
        return "PRITELOR_Borrador_103_" + safeFile(ruc) + "_" + p.year() + "_" + String.format(Locale.ROOT, "%02d", p.month()) + ".xlsx";
    }

    /**
     * Ventas: cada comprobante incluido se asigna al casillero que la configuración de declaración
     * define para su tipo y concepto. Las notas de crédito se restan del casillero neto que les
     * corresponde.
     */
    private void applyConfiguredSalesAssignments(Map<String, Double> v, List<SriEmittedDocument> docs,
                                                 Form104Period period, String companyRuc) {
        // Bases and VAT are kept apart for invoices (gross) and credit notes, each keyed by the
        // box code they resolve to, so netting can happen per box afterwards.
        Map<String, Double> grossBase = new LinkedHashMap<>();
        Map<String, Double> creditBase = new LinkedHashMap<>();
        Map<String, Double> grossVat = new LinkedHashMap<>();
        Map<String, Double> creditVat = new LinkedHashMap<>();
        // These boxes are always reset, whether or not the configuration uses them, so no value
        // survives from a previous run of the same map.
        Set<String> clearCodes = new LinkedHashSet<>(List.of("401", "402", "403", "404", "405", "406", "407",
                "408", "409", "410", "411", "412", "413", "414", "415", "416", "417", "418", "419", "420", "421",
                "422", "423", "424", "425", "429", "430", "431", "435", "441", "442", "443", "445", "453"));

        // Primero se ponen en cero todos los códigos de ventas que la configuración puede usar
        // en el período; luego se escriben o restan los valores de cada comprobante.
        for (SriDocumentType t : SriDocumentType.values()) {
            // Only tax document types can carry sales boxes; other types are skipped.
            if (!t.isTaxDocument()) continue;
            // A purchase liquidation counts as a sale when received, mirroring isSale; every other
            // type counts as a sale when emitted.
            String salesDirection = t == SriDocumentType.LIQUIDACION_COMPRA ? "RECIBIDO" : "EMITIDO";
            for (SriDeclarationConfigService.Concept c : SriDeclarationConfigService.Concept.values()) {
                // Every box the configuration allows for this year, direction, type and concept is
                // zeroed, together with its derived net and VAT boxes.
                for (String code : declarationConfig.allowedCodeList(companyRuc, period.year(), salesDirection, t, c)) {
                    clearCodes.add(code);
                    // For a credit-note box only the box ten above is added; for other boxes both
                    // ten and twenty above, e.g. 401 adds 411 and 421.
                    addDerivedSalesCodes(clearCodes, code, t == SriDocumentType.NOTA_CREDITO);
                }
            }
        }
        // The zeroing must happen before any document value is written, because later writes use
        // put, not merge.
        for (String code : clearCodes) put(v, code, 0.0);

        for (SriEmittedDocument d : safe(docs)) {
            // isSale returns false for a null document type, so isTaxDocument is never called on
            // null.
            if (!period.includes(d.issueDate()) || !isSale(d) || !d.documentType().isTaxDocument() || d.id() == null) continue;
            // A sale without the 104/ATS inclusion flag contributes to no box.
            if (!declarationRepo.isIncludedFor104Ats(d.id())) continue;
            SriVatBreakdown b = SriVatBreakdown.from(aux.taxTotals(d.id()));
            boolean nc = d.documentType() == SriDocumentType.NOTA_CREDITO;
            for (SriDeclarationConfigService.Concept concept : SriDeclarationConfigService.Concept.values()) {
                // Concepts with a zero or negative base are skipped, so a breakdown only fills the
                // boxes it actually uses.
                double base = baseOf(b, concept);
                if (base <= 1e-7) continue;
                // The box is resolved per document through the repository, which receives the
                // configuration to fall back on; an unresolved box drops that concept.
                String code = declarationRepo.codeFor(d.id(), companyRuc, period.year(),
                        d.documentType() == SriDocumentType.LIQUIDACION_COMPRA ? "RECIBIDO" : "EMITIDO",
                        d.documentType(), concept, declarationConfig);
                if (code == null || code.isBlank()) continue;
                // Credit-note amounts are keyed by their own box, which the netting below treats
                // as a net box: e.g. invoice base 1000 in 401 and credit note 200 in 411 leave 411
                // at 800.
                if (nc) creditBase.merge(code, base, Double::sum);
                else grossBase.merge(code, base, Double::sum);

                // VAT exists only for the taxed concepts; vatOf returns 0 for the others.
                double tax = vatOf(b, concept);
                if (tax > 1e-7) {
                    // Credit-note VAT goes ten above its net box and invoice VAT twenty above its
                    // gross box, so 411 and 401 both reach 421.
                    String taxCode = nc ? plusCode(code, 10) : plusCode(code, 20);
                    // Only a non-numeric box code yields a blank VAT box; this skips to the next
                    // concept after the base has already been recorded.
                    if (taxCode.isBlank()) continue;
                    if (nc) creditVat.merge(taxCode, tax, Double::sum);
                    else grossVat.merge(taxCode, tax, Double::sum);
                    clearCodes.add(taxCode);
                }
            }
        }

        // Gross boxes receive invoice bases only; credit notes never reduce a gross box.
        grossBase.forEach((code, value) -> put(v, code, value));
        Set<String> netCodes = new LinkedHashSet<>();
        // Each gross box implies a net box ten above it, so a net box is written even when no
        // credit note touched it.
        for (String grossCode : grossBase.keySet()) {
            String net = plusCode(grossCode, 10);
            if (!net.isBlank()) netCodes.add(net);
        }
        // Credit-note boxes without any matching invoice still become net boxes and produce
        // negative nets below.
        netCodes.addAll(creditBase.keySet());
        // Carry amounts collect the excess of credit notes over sales, split between zero-rated or
        // non-taxable boxes and taxable boxes.
        double carryZero = 0.0;
        double carryTaxable = 0.0;
        for (String netCode : netCodes) {
            String grossCode = plusCode(netCode, -10);
            double gross = grossBase.getOrDefault(grossCode, 0.0);
            double credit = creditBase.getOrDefault(netCode, 0.0);
            double net = gross - credit;
            // The gross box for a net box is found by subtracting ten, e.g. 411 reads 401.
            if (net >= 0.0) {
                put(v, netCode, net);
            } else {
                // Un neto negativo no se declara; el excedente pasa a los casilleros de arrastre.
                put(v, netCode, 0.0);
                // Example: 411 gross 100 and credits 250 give net -150, so 411 is 0 and 150 is
                // added to the taxable carry.
                if (isZeroOrNonTaxableNetCode(netCode)) carryZero += -net;
                else carryTaxable += -net;
            }
        }
        // VAT boxes from invoices and from credit notes are netted per box in one pass.
        Set<String> taxCodes = new LinkedHashSet<>();
        taxCodes.addAll(grossVat.keySet());
        taxCodes.addAll(creditVat.keySet());
        double carryVat = 0.0;
        // A negative VAT net is written as 0 and its excess goes to the VAT carry box 453.
        for (String taxCode : taxCodes) {
            double net = grossVat.getOrDefault(taxCode, 0.0) - creditVat.getOrDefault(taxCode, 0.0);
            if (net >= 0.0) {
                put(v, taxCode, net);
            } else {
                put(v, taxCode, 0.0);
                carryVat += -net;
            }
        }
        // Casilleros de arrastre del excedente de notas de crédito.
        put(v, "442", carryZero);
        // These overwrite the zeros written for 442, 443 and 453 in the reset pass.
        put(v, "443", carryTaxable);
        put(v, "453", carryVat);

        // The totals read values already rounded by put; 419 and 429 feed box 563 and the output
        // VAT in prepare104.
        double grossTotal = sum(v, "401", "402", "410", "425", "403", "404", "405", "406", "407", "408");
        double netTotal = sum(v, "411", "412", "420", "435", "413", "414", "415", "416", "417", "418");
        double taxTotal = sum(v, "421", "422", "430", "445");
        // Box 409 totals the gross boxes, 419 the net boxes and 429 the VAT boxes; any box missing
        // from the map counts as 0.
        put(v, "409", grossTotal);
        put(v, "419", netTotal);
        put(v, "429", taxTotal);
    }

    private void applyConfiguredPurchaseAssignments(Map<String, Double> v, List<SriEmittedDocument> docs,
                                                    Form104Period period, String companyRuc) {
        // Same gross, credit, and VAT split as the sales pass; here box relations come from the
        // fixed mapping tables below instead of code arithmetic.
        Map<String, Double> grossBase = new LinkedHashMap<>();
        Map<String, Double> creditBase = new LinkedHashMap<>();
        Map<String, Double> grossVat = new LinkedHashMap<>();
        Map<String, Double> creditVat = new LinkedHashMap<>();
        // Fixed gross, net and VAT box sets are always reset, and configured boxes with their
        // mapped partners are added to them.
        Set<String> grossCodes = new LinkedHashSet<>(List.of("500", "501", "502", "503", "504", "505",
                "506", "507", "508", "530", "531", "532", "540"));
        Set<String> netCodes = new LinkedHashSet<>(List.of("510", "511", "512", "513", "514", "515",
                "516", "517", "518", "533", "541", "542", "550"));
        Set<String> taxCodes = new LinkedHashSet<>(List.of("520", "521", "522", "523", "524", "525", "534", "560"));

        // Configured purchase boxes are collected for every tax document type and concept so they
        // are zeroed before any document is applied.
        for (SriDocumentType t : SriDocumentType.values()) {
            if (!t.isTaxDocument()) continue;
            for (SriDeclarationConfigService.Concept c : SriDeclarationConfigService.Concept.values()) {
                // A purchase liquidation counts as a purchase when emitted; every other type when
                // received, mirroring isPurchase.
                String direction = t == SriDocumentType.LIQUIDACION_COMPRA ? "EMITIDO" : "RECIBIDO";
                for (String code : declarationConfig.allowedCodeList(companyRuc, period.year(), direction, t, c)) {
                    // Credit-note boxes are treated as net boxes and contribute only their mapped
                    // VAT box; other boxes contribute their mapped net and VAT boxes.
                    if (t == SriDocumentType.NOTA_CREDITO) {
                        netCodes.add(code);
                        String tax = purchaseTaxFromNet(code);
                        if (!tax.isBlank()) taxCodes.add(tax);
                    } else {
                        grossCodes.add(code);
                        String net = purchaseNetFromGross(code);
                        String tax = purchaseTaxFromGross(code);
                        if (!net.isBlank()) netCodes.add(net);
                        if (!tax.isBlank()) taxCodes.add(tax);
                    }
                }
            }
        }

        // Zeroing happens before documents are applied, since later writes replace values rather
        // than add to them.
        for (String code : grossCodes) put(v, code, 0.0);
        for (String code : netCodes) put(v, code, 0.0);
        for (String code : taxCodes) put(v, code, 0.0);

        for (SriEmittedDocument d : safe(docs)) {
            // isPurchase is false for a null type, and the explicit null check guards
            // isTaxDocument in the same way.
            if (!period.includes(d.issueDate()) || !isPurchase(d)
                    || d.documentType() == null || !d.documentType().isTaxDocument()) continue;
            // Unlike the counting in prepare104, a purchase without an id is skipped here.
            if (d.id() == null || !declarationRepo.isIncludedFor104Ats(d.id())) continue;
            SriVatBreakdown b = SriVatBreakdown.from(aux.taxTotals(d.id()));
            boolean nc = d.documentType() == SriDocumentType.NOTA_CREDITO;
            // The direction is passed upper-cased, so mixed-case directions resolve the same way
            // as in isPurchase.
            String direction = n(d.direction()).toUpperCase(Locale.ROOT);
            for (SriDeclarationConfigService.Concept concept : SriDeclarationConfigService.Concept.values()) {
                double base = baseOf(b, concept);
                if (base <= 1e-7) continue;
                String code = declarationRepo.codeFor(d.id(), companyRuc, period.year(),
                        direction, d.documentType(), concept, declarationConfig);
                // A concept whose box cannot be resolved is dropped for this document only.
                if (code == null || code.isBlank()) continue;
                double tax = vatOf(b, concept);
                // Credit notes record their base under the net box and their VAT under the VAT box
                // mapped from that net box; VAT below 1e-7 or without a mapped box is ignored.
                if (nc) {
                    creditBase.merge(code, base, Double::sum);
                    netCodes.add(code);
                    String taxCode = purchaseTaxFromNet(code);
                    if (tax > 1e-7 && !taxCode.isBlank()) {
                        creditVat.merge(taxCode, tax, Double::sum);
                        taxCodes.add(taxCode);
                    }
                } else {
                    // Invoices record their base under the gross box and VAT under its mapped VAT
                    // box; the mapped net box is registered so netting below always writes it.
                    grossBase.merge(code, base, Double::sum);
                    grossCodes.add(code);
                    String netCode = purchaseNetFromGross(code);
                    String taxCode = purchaseTaxFromGross(code);
                    if (!netCode.isBlank()) netCodes.add(netCode);
                    if (tax > 1e-7 && !taxCode.isBlank()) {
                        grossVat.merge(taxCode, tax, Double::sum);
                        taxCodes.add(taxCode);
                    }
                }
            }
        }

        // Gross boxes hold invoice bases only; credit notes reduce the net boxes.
        grossBase.forEach((code, value) -> put(v, code, value));
        // Negative nets are carried to 543 for the zero-rated net boxes, 544 for the others, and
        // negative VAT to 554.
        double carryZero = 0.0, carryTaxable = 0.0, carryIva = 0.0;
        for (String netCode : netCodes) {
            // A net box without a gross mapping gets "" as its gross box, so its net is just minus
            // its credits.
            String grossCode = purchaseGrossFromNet(netCode);
            // Example: gross 500 in 500 and credit 620 in 510 give net -120, so 510 is written as
            // 0 and 120 joins the taxable carry.
            double net = roundMoney(grossBase.getOrDefault(grossCode, 0.0)
                    - creditBase.getOrDefault(netCode, 0.0));
            if (net >= 0.0) put(v, netCode, net);
            else {
                put(v, netCode, 0.0);
                // Only these five net boxes feed the zero-rated carry; every other negative net
                // feeds the taxable carry.
                if (Set.of("516", "517", "518", "541", "542").contains(netCode)) carryZero += -net;
                else carryTaxable += -net;
            }
        }
        // Each VAT box nets invoice VAT against credit-note VAT; a negative result becomes 0 and
        // adds to the VAT carry.
        for (String taxCode : taxCodes) {
            double net = roundMoney(grossVat.getOrDefault(taxCode, 0.0) - creditVat.getOrDefault(taxCode, 0.0));
            if (net >= 0.0) put(v, taxCode, net);
            else {
                put(v, taxCode, 0.0);
                carryIva += -net;
            }
        }
        // The carries are rounded again, since they add several already rounded amounts.
        put(v, "543", roundMoney(carryZero));
        put(v, "544", roundMoney(carryTaxable));
        put(v, "554", roundMoney(carryIva));
        // Totals read values already in the map; a listed box never written counts as 0.
        put(v, "509", sum(v, "500", "501", "530", "540", "502", "503", "504", "505", "506", "507", "508"));
        put(v, "519", sum(v, "510", "511", "533", "550", "512", "513", "514", "515", "516", "517", "518"));
        // Box 529 includes 526 and 527 as well, which prepare104 reads when computing boxes 564
        // and 565.
        put(v, "529", sum(v, "520", "521", "534", "560", "522", "523", "524", "525", "526", "527"));
        // Con valores en el casillero 530 se marca 8 en el casillero 203.
        if (v.getOrDefault("530", 0.0) > 1e-7) put(v, "203", 8.0);
    }

    /**
     * Fixed gross-to-net mapping for purchase boxes; input is trimmed and null-tolerant, and any
     * unlisted code yields "".
     */
    private String purchaseNetFromGross(String code) {
        return switch (n(code).trim()) {
            case "500" -> "510"; case "501" -> "511"; case "502" -> "512"; case "503" -> "513";
            case "504" -> "514"; case "505" -> "515"; case "506" -> "516"; case "507" -> "517";
            case "508" -> "518"; case "530" -> "533"; case "531" -> "541"; case "532" -> "542";
            case "540" -> "550"; default -> "";
        };
    }

    /**
     * Inverse of purchaseNetFromGross; used to find the gross amount each net box is netted
     * against.
     */
    private String purchaseGrossFromNet(String code) {
        return switch (n(code).trim()) {
            case "510" -> "500"; case "511" -> "501"; case "512" -> "502"; case "513" -> "503";
            case "514" -> "504"; case "515" -> "505"; case "516" -> "506"; case "517" -> "507";
            case "518" -> "508"; case "533" -> "530"; case "541" -> "531"; case "542" -> "532";
            case "550" -> "540"; default -> "";
        };
    }

    /**
     * Only taxed gross boxes have a VAT box; e.g. 506 to 508 and 531 to 532 map to "".
     */
    private String purchaseTaxFromGross(String code) {
        return switch (n(code).trim()) {
            case "500" -> "520"; case "501" -> "521"; case "502" -> "522"; case "503" -> "523";
            case "504" -> "524"; case "505" -> "525"; case "530" -> "534"; case "540" -> "560";
            default -> "";
        };
    }

    /**
     * VAT box for a credit-note net box; zero-rated net boxes such as 516 map to "".
     */
    private String purchaseTaxFromNet(String code) {
        return switch (n(code).trim()) {
            case "510" -> "520"; case "511" -> "521"; case "512" -> "522"; case "513" -> "523";
            case "514" -> "524"; case "515" -> "525"; case "533" -> "534"; case "550" -> "560";
            default -> "";
        };
    }

    /**
     * Blank codes add nothing; a credit-note box adds its VAT box ten above, an invoice box adds
     * net (ten above) and VAT (twenty above).
     */
    private void addDerivedSalesCodes(Set<String> out, String code, boolean isCredit) {
        if (code == null || code.isBlank()) return;
        if (isCredit) {
            String tax = plusCode(code, 10);
            if (!tax.isBlank()) out.add(tax);
        } else {
            String net = plusCode(code, 10);
            String tax = plusCode(code, 20);
            if (!net.isBlank()) out.add(net);
            if (!tax.isBlank()) out.add(tax);
        }
    }

    /**
     * Works on the trimmed numeric value, e.g. "401" and 10 give "411"; null, blank or non-numeric
     * input gives "" instead of throwing.
     */
    private String plusCode(String code, int delta) {
        try { return Integer.toString(Integer.parseInt(n(code).trim()) + delta); }
        catch (Exception ex) { return ""; }
    }

    /**
     * Net sales boxes whose negative excess is carried to 442 rather than 443; the match is exact,
     * without trimming.
     */
    private boolean isZeroOrNonTaxableNetCode(String code) {
        return Set.of("413", "414", "415", "416", "417", "418", "441").contains(n(code));
    }

    /**
     * An exhaustive switch over Concept, so a new constant makes this fail to compile until it is
     * mapped.
     */
    private double baseOf(SriVatBreakdown b, SriDeclarationConfigService.Concept c) {
        return switch (c) {
            case BASE0 -> b.base0();
            case NO_OBJECT -> b.noObjectBase();
            case EXEMPT -> b.exemptBase();
            case BASE5 -> b.base5();
            case BASE8 -> b.base8();
            case BASE12 -> b.base12();
            case BASE15 -> b.base15();
            case OTHER -> b.otherBase();
        };
    }

    /**
     * Concepts without VAT (zero-rated, non-object, exempt) fall to the default and return 0.
     */
    private double vatOf(SriVatBreakdown b, SriDeclarationConfigService.Concept c) {
        return switch (c) {
            case BASE5 -> b.vat5();
            case BASE8 -> b.vat8();
            case BASE12 -> b.vat12();
            case BASE15 -> b.vat15();
            case OTHER -> b.otherVat();
            default -> 0.0;
        };
    }

    /**
     * Accepts only 3 to 5 digit codes; "0402" parses to 402 and counts as foreign, while "40A" is
     * domestic.
     */
    private boolean is103ForeignBaseCode(String code) {
        String x = n(code).trim();
        if (!x.matches("\\d{3,5}")) return false;
        try { int v = Integer.parseInt(x); return v >= 402 && v <= 433; }
        catch (Exception ex) { return false; }
    }

    /**
     * Counts emitted purchase liquidations in the period; one without an id is counted without
     * checking the inclusion flag.
     */
    private int countLiquidations(List<SriEmittedDocument> docs, Form104Period p) {
        int c = 0;
        for (SriEmittedDocument d : safe(docs)) {
            // The direction is compared case-sensitively here, unlike isPurchase and isSale.
            if (p.includes(d.issueDate()) && d.documentType() == SriDocumentType.LIQUIDACION_COMPRA
                    && "EMITIDO".equals(n(d.direction()))
                    && (d.id() == null || declarationRepo.isIncludedFor104Ats(d.id()))) c++;
        }
        return c;
    }

    /**
     * Direction is compared case-insensitively; a purchase liquidation is a purchase when emitted,
     * every other document when received.
     */
    private boolean isPurchase(SriEmittedDocument d) {
        if (d == null || d.documentType() == null) return false;
        String dir = n(d.direction()).toUpperCase(Locale.ROOT);
        if (d.documentType() == SriDocumentType.LIQUIDACION_COMPRA) return "EMITIDO".equals(dir);
        return "RECIBIDO".equals(dir);
    }
    /**
     * The inverse classification: a purchase liquidation is a sale when received, every other
     * document when emitted. A null type is neither.
     */
    private boolean isSale(SriEmittedDocument d) {
        if (d == null || d.documentType() == null) return false;
        String dir = n(d.direction()).toUpperCase(Locale.ROOT);
        if (d.documentType() == SriDocumentType.LIQUIDACION_COMPRA) return "RECIBIDO".equals(dir);
        return "EMITIDO".equals(dir);
    }

    /**
     * A commercial document is any tax document type; retention documents are recognized
     * separately by isRetention.
     */
    private boolean isCommercial(SriEmittedDocument d) { return d != null && d.documentType() != null && d.documentType().isTaxDocument(); }
    private boolean isRetention(SriEmittedDocument d) { return d != null && d.documentType() == SriDocumentType.COMPROBANTE_RETENCION; }

    /**
     * A box whose input cell is not found is skipped silently. A non-empty formula replaces the
     * cell content; an empty one removes any template formula and writes 0.
     */
    private void set103FormulaOrZero(Sheet sh, String code, String formula, String comment) {
        Cell target = find103InputRightOfCode(sh, code);
        if (target == null) return;
        if (formula != null && !formula.isBlank()) {
            target.setCellFormula(formula);
        } else {
            if (target.getCellType() == CellType.FORMULA) target.removeFormula();
            target.setCellValue(0.0);
        }
        // The previous note is cleared first so each cell carries at most one note from this
        // export.
        target.setCellComment(null);
        if (comment != null && !comment.isBlank()) addComment(target, comment);
    }

    /**
     * Source boxes missing from the sheet are left out, so the target sums only the boxes found,
     * or becomes 0 when none are.
     */
    private void set103FormulaFromCodes(Sheet sh, String code, List<String> sourceCodes, String comment) {
        List<String> cells = new ArrayList<>();
        for (String source : sourceCodes) {
            Cell c = find103InputRightOfCode(sh, source);
            if (c != null) cells.add(c.getAddress().formatAsString());
        }
        set103FormulaOrZero(sh, code, sumFormula(cells), comment);
    }

    /**
     * One cell gives a plain reference, e.g. "D12"; several give "SUM(D12,D20)"; none gives "",
     * which callers turn into 0.
     */
    private String sumFormula(List<String> cells) {
        if (cells == null || cells.isEmpty()) return "";
        if (cells.size() == 1) return cells.get(0);
        return "SUM(" + String.join(",", cells) + ")";
    }

    /**
     * Compara los casilleros principales evaluados en la hoja con los valores esperados del
     * borrador; una diferencia bloquea la exportación.
     */
    private void validate104Export(Sheet sh, FormulaEvaluator evaluator, Map<String, Double> expected) {
        // Only boxes present in the expected map are checked, so e.g. 615 is compared only when an
        // edit supplied it.
        List<String> keys = List.of("409", "419", "429", "499", "509", "519", "529", "563", "564", "565",
                "601", "602", "609", "615", "617", "618", "619", "620", "699", "799", "801", "859",
                "890", "898", "902", "903", "904", "999");
        for (String code : keys) {
            if (!expected.containsKey(code)) continue;
            assertCodeValue(sh, evaluator, code, expected.get(code), "Formulario 104");
        }
    }

    /**
     * The six computed boxes are compared directly; 999 is compared against 902 plus whatever 903
     * and 904 hold on the sheet.
     */
    private void validate103Export(Sheet sh, FormulaEvaluator evaluator, Draft103Totals expected) {
        assertCodeValue(sh, evaluator, "349", expected.baseCountry(), "Formulario 103");
        assertCodeValue(sh, evaluator, "399", expected.retainedCountry(), "Formulario 103");
        assertCodeValue(sh, evaluator, "497", expected.baseForeign(), "Formulario 103");
        assertCodeValue(sh, evaluator, "498", expected.retainedForeign(), "Formulario 103");
        assertCodeValue(sh, evaluator, "499", expected.totalRetained(), "Formulario 103");
        assertCodeValue(sh, evaluator, "902", expected.totalRetained(), "Formulario 103");
        Cell c903 = find103InputRightOfCode(sh, "903");
        Cell c904 = find103InputRightOfCode(sh, "904");
        // Missing 903 or 904 cells read as 0 through numericCell.
        double total = expected.totalRetained() + numericCell(c903, evaluator) + numericCell(c904, evaluator);
        assertCodeValue(sh, evaluator, "999", roundMoney(total), "Formulario 103");
    }

    private void assertCodeValue(Sheet sh, FormulaEvaluator evaluator, String code, double expected, String label) {
        // A label ending in "103" uses the strict immediate-right lookup; any other label uses the
        // wider 104 search.
        Cell c = label.endsWith("103") ? find103InputRightOfCode(sh, code) : findInputRightOfCode(sh, code);
        if (c == null) {
            throw new IllegalStateException("Control Excel " + label + ": no se encontró el casillero " + code + ".");
        }
        // Both sides are rounded to cents and may differ by at most 0.01: e.g. expected 120.004
        // becomes 120.00, and a sheet value of 120.02 fails.
        double actual = roundMoney(numericCell(c, evaluator));
        double exp = roundMoney(expected);
        if (Math.abs(actual - exp) > 0.01) {
            throw new IllegalStateException("Control Excel " + label + " · casillero " + code
                    + ": esperado " + String.format(Locale.ROOT, "%.2f", exp)
                    + " / Excel " + String.format(Locale.ROOT, "%.2f", actual) + ".");
        }
    }

    /**
     * Never throws: a null cell, an error result, a non-numeric string or any exception all read
     * as 0.
     */
    private double numericCell(Cell c, FormulaEvaluator evaluator) {
        if (c == null) return 0.0;
        try {
            // Formula cells are evaluated; a string result is parsed with a comma turned into a
            // dot, e.g. "12,5" reads 12.5, and TRUE reads 1.
            if (c.getCellType() == CellType.FORMULA) {
                CellValue v = evaluator.evaluate(c);
                if (v == null) return 0.0;
                return switch (v.getCellType()) {
                    case NUMERIC -> v.getNumberValue();
                    case STRING -> Double.parseDouble(v.getStringValue().replace(",", "."));
                    case BOOLEAN -> v.getBooleanValue() ? 1.0 : 0.0;
                    default -> 0.0;
                };
            }
            if (c.getCellType() == CellType.NUMERIC) return c.getNumericCellValue();
            // Typed text counts only when it looks like a plain number, so "1.000,50" reads as 0.
            if (c.getCellType() == CellType.STRING && looksNumber(c.getStringCellValue().trim())) {
                return Double.parseDouble(c.getStringCellValue().trim().replace(',', '.'));
            }
        } catch (Exception ignored) {
            return 0.0;
        }
        return 0.0;
    }

    /**
     * Bloquea fórmulas con referencias externas o rotas.
     */
    private void validateNoBrokenOrExternalFormulas(Workbook wb, String label) {
        // Every sheet is scanned, not only the form sheet, so a bad formula anywhere blocks the
        // export.
        for (Sheet sh : wb) {
            for (Row row : sh) {
                for (Cell c : row) {
                    if (c.getCellType() != CellType.FORMULA) continue;
                    String f = c.getCellFormula();
                    // Any formula text containing "#REF!" or "[" is rejected, with its cell
                    // address in the message.
                    if (f.contains("#REF!") || f.contains("[")) {
                        throw new IllegalStateException("Control Excel " + label
                                + ": quedó una referencia externa o rota en " + c.getAddress()
                                + " (" + f + ").");
                    }
                }
            }
        }
    }

    private void validateWrittenWorkbook(Path target, String requiredSheet) throws Exception {
        // A missing file, a non-regular file or a file under 1024 bytes is treated as a failed
        // write.
        if (target == null || !Files.isRegularFile(target) || Files.size(target) < 1024L) {
            throw new IllegalStateException("Control Excel: el archivo no fue creado correctamente.");
        }
        // Reopened through WorkbookFactory, which reads the written bytes again instead of the
        // in-memory workbook.
        try (InputStream in = Files.newInputStream(target); Workbook check = WorkbookFactory.create(in)) {
            if (check.getSheet(requiredSheet) == null) {
                throw new IllegalStateException("Control Excel: el archivo guardado no contiene la hoja " + requiredSheet + ".");
            }
            // Formula references are checked again on the reloaded copy.
            validateNoBrokenOrExternalFormulas(check, requiredSheet);
        }
    }

    /**
     * Fija las fórmulas de los casilleros 601, 602, 859 y 902 a partir de sus casilleros de origen.
     */
    private void enforce104VerifiedFormulas(Sheet sh) {
        // Each formula is installed only when all the boxes it references are found; otherwise the
        // template cell is left as it is.
        Cell c499 = findInputRightOfCode(sh, "499");
        Cell c564 = findInputRightOfCode(sh, "564");
        Cell c601 = findInputRightOfCode(sh, "601");
        Cell c602 = findInputRightOfCode(sh, "602");
        if (c499 != null && c564 != null && c601 != null && c602 != null) {
            String a = c499.getAddress().formatAsString();
            String b = c564.getAddress().formatAsString();
            // Example: 499 = 200 and 564 = 120 give 601 = 80.00 and 602 = 0; with 499 = 100 and
            // 564 = 150, 601 = 0 and 602 = 50.00.
            c601.setCellFormula("IF((" + a + "-" + b + ")>0,ROUND(" + a + "-" + b + ",2),0)");
            c602.setCellFormula("IF((" + a + "-" + b + ")<0,ROUND(-" + a + "+" + b + ",2),0)");
        }
        Cell c699 = findInputRightOfCode(sh, "699");
        Cell c801 = findInputRightOfCode(sh, "801");
        Cell c859 = findInputRightOfCode(sh, "859");
        if (c699 != null && c801 != null && c859 != null) {
            // Box 859 becomes a live sum of 699 and 801, matching how prepare104 derives it.
            c859.setCellFormula(c699.getAddress().formatAsString() + "+" + c801.getAddress().formatAsString());
        }
        Cell c898 = findInputRightOfCode(sh, "898");
        Cell c902 = findInputRightOfCode(sh, "902");
        if (c859 != null && c898 != null && c902 != null) {
            // Box 902 becomes 859 minus 898, using the 859 cell even if its own formula was not
            // installed.
            c902.setCellFormula(c859.getAddress().formatAsString() + "-" + c898.getAddress().formatAsString());
        }
    }

    /**
     * A box missing from the sheet is skipped. A kept template formula also keeps its existing
     * note, since the method returns before touching it.
     */
    private void set104ValuePreservingFormula(Sheet sh, String code, double value, boolean manualOverride, String comment) {
        Cell target = findInputRightOfCode(sh, code);
        if (target == null) return;
        // Estos casilleros siempre se escriben como valor, aunque la plantilla traiga fórmula.
        boolean forceTyped = "903".equals(code) || "904".equals(code) || "534".equals(code) || "564".equals(code) || "615".equals(code) || "617".equals(code);
        // Conserva las fórmulas válidas de la plantilla salvo anulación manual.
        if (target.getCellType() == CellType.FORMULA && !manualOverride && !forceTyped) {
            String f = target.getCellFormula();
            if (f != null && !f.contains("[") && !f.contains("#REF!")) return;
        }
        // The formula is removed before the value is set so the cell ends up as a plain number.
        if (target.getCellType() == CellType.FORMULA) target.removeFormula();
        target.setCellValue(value);
        // The previous note is replaced so each cell keeps a single note naming the draft period.
        target.setCellComment(null);
        if (comment != null && !comment.isBlank()) addComment(target, comment);
    }

    private void setNumberRightOfCode(Sheet sh, String code, double value, String comment) {
        Cell target = findInputRightOfCode(sh, code);
        if (target == null) return;
        target.setCellValue(value);
        target.setCellComment(null);
        if (comment != null && !comment.isBlank()) addComment(target, comment);
    }

    /**
     * Null text is written as "", and template formulas are not removed first, unlike
     * set103TextRightOfCode.
     */
    private void setTextRightOfCode(Sheet sh, String code, String value) {
        Cell target = findInputRightOfCode(sh, code);
        if (target != null) target.setCellValue(n(value));
    }

    /**
     * En las filas "valor sugerido" escribe la celda a la izquierda del código: 615 y 617 se
     * calculan, las demás quedan en blanco.
     */
    private void synchronize104SuggestionCells(Sheet sh, Map<String, Double> values) {
        // A row is a suggestion row when it has a "valor sugerido" label and, to the right of it,
        // a cell showing exactly three digits; the last such cell in the row is taken as the code.
        DataFormatter fmt = new DataFormatter(Locale.ROOT);
        for (Row row : sh) {
            Cell label = null;
            Cell codeCell = null;
            for (Cell c : row) {
                String text = fmt.formatCellValue(c).trim();
                if (text.toLowerCase(Locale.ROOT).startsWith("valor sugerido")) label = c;
                if (text.matches("\\d{3}")) codeCell = c;
            }
            // Because the label must be left of the code cell, the code column is at least 1, so
            // the target column one to its left is never negative.
            if (label == null || codeCell == null || label.getColumnIndex() >= codeCell.getColumnIndex()) continue;
            // getCell creates the row or cell when missing, so the target always exists.
            Cell target = getCell(sh, row.getRowNum(), codeCell.getColumnIndex() - 1);
            if (target.getCellType() == CellType.FORMULA) target.removeFormula();
            String code = fmt.formatCellValue(codeCell).trim();
            // Example: 602 = 0, 605 = 50 and 601 = 30 give 615 = 0 + (50 - 30) = 20.00.
            if ("615".equals(code)) target.setCellValue(roundMoney(values.getOrDefault("602", 0.0)
                    + Math.max(0.0, values.getOrDefault("605", 0.0) - values.getOrDefault("601", 0.0))));
            else if ("617".equals(code)) {
                // Example: 601 = 80, 605 = 0, 606 = 0 and 609 = 30 give remaining 80 and 617 =
                // max(0, 30 - 80) = 0.
                double remaining = Math.max(0.0, values.getOrDefault("601", 0.0) - values.getOrDefault("605", 0.0));
                target.setCellValue(roundMoney(Math.max(0.0, values.getOrDefault("606", 0.0)
                        + values.getOrDefault("609", 0.0) - remaining)));
            } else target.setBlank();
        }
    }

    /**
     * Returns false when the box has no input cell; the value is rounded to cents and any template
     * formula is removed first.
     */
    private boolean set103NumberRightOfCode(Sheet sh, String code, double value, String comment) {
        Cell target = find103InputRightOfCode(sh, code);
        if (target == null) return false;
        if (target.getCellType() == CellType.FORMULA) target.removeFormula();
        target.setCellValue(roundMoney(value));
        target.setCellComment(null);
        if (comment != null && !comment.isBlank()) addComment(target, comment);
        return true;
    }

    /**
     * Removes a template formula before writing so the text is not replaced on recalculation; null
     * becomes "".
     */
    private void set103TextRightOfCode(Sheet sh, String code, String value) {
        Cell target = find103InputRightOfCode(sh, code);
        if (target != null) {
            if (target.getCellType() == CellType.FORMULA) target.removeFormula();
            target.setCellValue(n(value));
        }
    }

    /**
     * Solo acepta la celda inmediata a la derecha del código (o el inicio de su región combinada),
     * y únicamente si admite un valor.
     */
    private Cell find103InputRightOfCode(Sheet sh, String code) {
        // Only the first cell showing the code, in row-major order, is tried; if the cell to its
        // right is labelled text, null is returned without looking further.
        DataFormatter fmt = new DataFormatter(Locale.ROOT);
        for (Row row : sh) {
            for (Cell codeCell : row) {
                if (!code.equals(fmt.formatCellValue(codeCell).trim())) continue;
                int r = row.getRowNum();
                int col = codeCell.getColumnIndex() + 1;
                // 16383 is the last column index of an .xlsx sheet, so a code in the last column
                // has no input cell.
                if (col > 16383) return null;
                // If the neighbouring cell is inside a merged region, its top-left cell is the one
                // that holds the value.
                CellRangeAddress merged = mergedRegion(sh, r, col);
                Cell target;
                if (merged != null) target = getCell(sh, merged.getFirstRow(), merged.getFirstColumn());
                else target = getCell(sh, r, col);
                String shown = fmt.formatCellValue(target).trim();
                CellType type = target.getCellType();
                // Blank, numeric, formula or number-like text counts as an input; any other text
                // is a label.
                boolean inputLike = shown.isBlank() || type == CellType.NUMERIC || type == CellType.FORMULA || looksNumber(shown);
                return inputLike ? target : null;
            }
        }
        return null;
    }

    /**
     * Looks up to fifteen columns right of the first cell showing the code and returns the first
     * input-like cell; a merged region is tested once, at its first column.
     */
    private Cell findInputRightOfCode(Sheet sh, String code) {
        DataFormatter fmt = new DataFormatter(Locale.ROOT);
        for (Row row : sh) {
            for (Cell c : row) {
                if (!code.equals(fmt.formatCellValue(c).trim())) continue;
                int start = c.getColumnIndex() + 1;
                // The range ends at the last valid column index, so a code near the right edge
                // gets a shorter search.
                for (int col = start; col <= Math.min(start + 14, 16383); col++) {
                    CellRangeAddress merged = mergedRegion(sh, row.getRowNum(), col);
                    Cell x;
                    if (merged != null) {
                        // Columns inside a merged region other than its first are skipped so the
                        // region is not tested twice.
                        if (col != merged.getFirstColumn()) continue;
                        x = getCell(sh, merged.getFirstRow(), merged.getFirstColumn());
                        // Jumps to the region's last column; the loop increment then moves past
                        // the region.
                        col = merged.getLastColumn();
                    } else {
                        x = getCell(sh, row.getRowNum(), col);
                    }
                    String txt = fmt.formatCellValue(x).trim();
                    if (txt.isBlank() || x.getCellType() == CellType.NUMERIC || x.getCellType() == CellType.FORMULA || looksNumber(txt)) return x;
                }
                // Only the first cell showing the code is used; if nothing near it is an input,
                // null is returned without checking later occurrences.
                return null;
            }
        }
        return null;
    }

    /**
     * Linear scan over all merged regions on every call; the first region containing the cell
     * wins.
     */
    private CellRangeAddress mergedRegion(Sheet sh, int row, int col) {
        for (CellRangeAddress r : sh.getMergedRegions()) if (r.isInRange(row, col)) return r;
        return null;
    }

    /**
     * Uses the first occurrence of the base code in each row, then returns the first other 3 to 5
     * digit text to its right; rows without such a pair are passed over and later rows are tried.
     */
    private String findPairedCodeOnRow(Sheet sh, String baseCode) {
        DataFormatter fmt = new DataFormatter(Locale.ROOT);
        for (Row row : sh) {
            int baseCol = -1;
            for (Cell c : row) {
                if (baseCode.equals(fmt.formatCellValue(c).trim())) { baseCol = c.getColumnIndex(); break; }
            }
            if (baseCol < 0) continue;
            for (Cell c : row) {
                if (c.getColumnIndex() <= baseCol) continue;
                String v = fmt.formatCellValue(c).trim();
                if (v.matches("\\d{3,5}") && !v.equals(baseCode)) return v;
            }
        }
        return null;
    }

    /**
     * The note box spans four columns and three rows from the target cell; any failure is
     * swallowed, so the value stays written without its note.
     */
    private void addComment(Cell target, String text) {
        try {
            Sheet sh = target.getSheet();
            CreationHelper h = sh.getWorkbook().getCreationHelper();
            Drawing<?> d = sh.createDrawingPatriarch();
            ClientAnchor a = h.createClientAnchor();
            a.setCol1(target.getColumnIndex());
            a.setCol2(Math.min(target.getColumnIndex() + 4, 16383));
            a.setRow1(target.getRowIndex());
            a.setRow2(target.getRowIndex() + 3);
            Comment c = d.createCellComment(a);
            c.setAuthor("PRITELOR");
            c.setString(h.createRichTextString(text));
            target.setCellComment(c);
        } catch (Exception ignored) {
        }
    }

    /**
     * Both the workbook flag and each sheet flag are set, so every sheet is recalculated when the
     * file is opened.
     */
    private void forceRecalc(XSSFWorkbook wb) {
        wb.setForceFormulaRecalculation(true);
        for (Sheet sh : wb) sh.setForceFormulaRecalculation(true);
    }

    private void write(XSSFWorkbook wb, Path target) throws Exception {
        // toAbsolutePath guarantees a parent for a bare file name; missing directories are
        // created.
        Files.createDirectories(target.toAbsolutePath().getParent());
        // Files.newOutputStream with default options creates or truncates the file, so an existing
        // draft is overwritten.
        try (OutputStream out = Files.newOutputStream(target)) { wb.write(out); }
    }

    /**
     * Lookups through this helper add empty rows and cells to the sheet when they are missing.
     */
    private Cell getCell(Sheet sh, int r, int c) {
        Row row = sh.getRow(r);
        if (row == null) row = sh.createRow(r);
        Cell x = row.getCell(c);
        return x == null ? row.createCell(c) : x;
    }

    /**
     * Accepts an optional sign, digits, and one decimal part with dot or comma, e.g. "-3.5" or
     * "1,25"; "1.000,50" does not match.
     */
    private boolean looksNumber(String s) { return s.matches("[-+]?\\d+(?:[.,]\\d+)?"); }
    /**
     * Every value stored in a draft map is rounded to cents at write time.
     */
    private static void put(Map<String, Double> m, String k, double v) { m.put(k, roundMoney(v)); }
    /**
     * Missing keys count as 0; the sum is not rounded, only values below 1e-7 in magnitude become
     * 0.
     */
    private static double sum(Map<String, Double> m, String... keys) { double s = 0; for (String k : keys) s += m.getOrDefault(k, 0.0); return clean(s); }
    private static double clean(double v) { return Math.abs(v) < 0.0000001 ? 0.0 : v; }
    /**
     * BigDecimal.valueOf uses the decimal text of the double, so 2.675 rounds HALF_UP to 2.68;
     * magnitudes below 1e-7 return 0 directly.
     */
    private static double roundMoney(double v) { if (Math.abs(v) < 0.0000001) return 0.0; return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).doubleValue(); }
    /**
     * Tolerance used to match retention percentages, e.g. 29.9995 matches 30.
     */
    private static boolean close(double a, double b) { return Math.abs(a - b) < 0.001; }
    private static String n(String s) { return s == null ? "" : s; }
    private static <T> List<T> safe(List<T> x) { return x == null ? List.of() : x; }
    /**
     * Each run of characters outside letters, digits, dot, underscore and hyphen becomes one
     * underscore, e.g. "17 9/2" gives "17_9_2"; null or blank becomes "EMPRESA".
     */
    private static String safeFile(String s) { String x = n(s).replaceAll("[^0-9A-Za-z._-]+", "_"); return x.isBlank() ? "EMPRESA" : x; }
    /**
     * Upper-cases the first character with Character.toUpperCase, without a locale; null or blank
     * gives "".
     */
    private static String capitalize(String s) { return s == null || s.isBlank() ? "" : Character.toUpperCase(s.charAt(0)) + s.substring(1); }

    /**
     * Running totals for one base box in prepare103; retainedCode stays "" until a line supplies a
     * retained box.
     */
    private static final class Accumulator {
        double base, retained, weight, weightedPct;
        String retainedCode = "";
        final LinkedHashSet<String> sourceCodes = new LinkedHashSet<>();
    }

    private static final class Flow {
        final VatBucket gross = new VatBucket();
        final VatBucket credit = new VatBucket();
        void add(SriVatBreakdown b, boolean isCredit) { (isCredit ? credit : gross).add(b); }
        Bucket general() { return bucket(gross.base12 + gross.base15 + gross.otherBase, gross.vat12 + gross.vat15 + gross.otherVat, credit.base12 + credit.base15 + credit.otherBase, credit.vat12 + credit.vat15 + credit.otherVat); }
        Bucket rate5() { return bucket(gross.base5, gross.vat5, credit.base5, credit.vat5); }
        Bucket rate8() { return bucket(gross.base8, gross.vat8, credit.base8, credit.vat8); }
        Bucket rate0() { return bucket(gross.base0, 0, credit.base0, 0); }
        Bucket noObject() { return bucket(gross.noObject, 0, credit.noObject, 0); }
        Bucket exempt() { return bucket(gross.exempt, 0, credit.exempt, 0); }
        Bucket noObjectExempt() { return bucket(gross.noObject + gross.exempt, 0, credit.noObject + credit.exempt, 0); }
        Bucket bucket(double gb, double gv, double cb, double cv) { return new Bucket(gb, gv, cb, cv); }
    }

    private record Bucket(double grossBase, double grossVat, double creditBase, double creditVat) {
        double netBase() { return clean(grossBase - creditBase); }
        double netVat() { return clean(grossVat - creditVat); }
    }

    /**
     * Running sums of every breakdown field; instances are never reset, so each Flow adds up all
     * documents passed to it.
     */
    private static final class VatBucket {
        double base0, noObject, exempt, base5, vat5, base8, vat8, base12, vat12, base15, vat15, otherBase, otherVat;
        void add(SriVatBreakdown b) {
            base0 += b.base0(); noObject += b.noObjectBase(); exempt += b.exemptBase();
            base5 += b.base5(); vat5 += b.vat5(); base8 += b.base8(); vat8 += b.vat8();
            base12 += b.base12(); vat12 += b.vat12(); base15 += b.base15(); vat15 += b.vat15();
            otherBase += b.otherBase(); otherVat += b.otherVat();
        }
    }
}
