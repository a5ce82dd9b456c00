/*
 * Turns a list of SRI emitted documents into analytic report rows: a listing with one row per
 * retention voucher, monthly and per-rate retention totals, and monthly, per-counterparty and
 * per-VAT-rate document totals. Every report method takes the same document list. Each one fetches
 * tax totals, retention lines and retention meta through private lookups, which first check the
 * caches filled by preload and otherwise query the aux repository once per document. Calling
 * preload with the same list before the reports replaces those per-document queries with three
 * batched ones. retentionRows is the only method that writes: it stores paired-factura support
 * data through the repository and then refreshes the cached lines.
 */
package com.pritelor.taxengine.modules.sri.reports;

import com.pritelor.taxengine.modules.sri.domain.SriDocumentType;
import com.pritelor.taxengine.modules.sri.domain.SriEmittedDocument;
import com.pritelor.taxengine.modules.sri.extractor.SriAuxRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriRetentionLine;
import com.pritelor.taxengine.modules.sri.extractor.SriRetentionMeta;
import com.pritelor.taxengine.modules.sri.extractor.SriTaxTotal;
import com.pritelor.taxengine.modules.sri.extractor.SriVatBreakdown;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the SRI analytic reports from emitted documents, reading line-level data
 * (taxTotal / retentionLine / retentionMeta) through the aux repository.
 *
 * Lookups query the aux repository on demand unless {@link #preload(List)} has cached them
 * first; a lookup missing from the cache still goes to the repository.
 */
public final class SriReportService {

    /**
     * Created by the constructor and used for every batched and per-document read, and for the one
     * support update in retentionRows.
     */
    private final SriAuxRepository auxRepository;

    // Caches populated by preload(). Ids missing from them are queried on demand.
    private Map<Long, List<SriTaxTotal>>     taxTotalByEmittedId = Map.of();
    /**
     * Like the map above, it starts as an empty Map.of(), so before preload runs every lookup
     * falls through to the repository.
     */
    private Map<Long, List<SriRetentionLine>> retentionLinesByEmittedId = Map.of();
    /**
     * Only retention vouchers get entries here and in the lines map, because preload fills them
     * from the filtered retention id list.
     */
    private Map<Long, SriRetentionMeta>      retentionMetaByEmittedId = Map.of();

    public SriReportService() {
        // The service builds its own repository instance; no shared or external instance is used.
        this.auxRepository = new SriAuxRepository();
    }

    /**
     * Loads the tax totals of every document id and the retention lines and meta of every
     * retention voucher id in the supplied list, and caches them. Calling preload multiple
     * times replaces the caches.
     */
    public void preload(List<SriEmittedDocument> emitted) {
        // Null and duplicate ids are dropped, and a null list gives empty id lists, so the
        // repository always receives distinct non-null ids.
        List<Long> allIds = emitted == null ? List.of() : emitted.stream()
                .map(SriEmittedDocument::id).filter(java.util.Objects::nonNull).distinct().toList();
        // The assignment replaces the whole map, so ids cached by an earlier preload and absent
        // from this list are no longer cached.
        this.taxTotalByEmittedId = auxRepository.taxTotalsForDocuments(allIds);

        // A second pass keeps only COMPROBANTE_RETENCION documents, because only those have
        // retention lines and meta worth loading.
        List<Long> retentionIds = emitted == null ? List.of() : emitted.stream()
                .filter(SriReportService::isRetentionVoucher)
                .map(SriEmittedDocument::id).filter(java.util.Objects::nonNull).distinct().toList();
        this.retentionLinesByEmittedId = auxRepository.retentionLinesMapForDocuments(retentionIds);
        this.retentionMetaByEmittedId  = auxRepository.retentionMetaForDocuments(retentionIds);
    }

    /**
     * Support references count as well-formed only when the establishment and issue point are
     * exactly three digits and the sequential has one to nine digits. For example, establishment
     * "1" fails, and a null field becomes "" through orEmpty and fails too.
     */
    private static boolean isValidSupportLine(SriRetentionLine line) {
        return line != null
                && orEmpty(line.supportEstablishment()).matches("[0-9]{3}")
                && orEmpty(line.supportIssuePoint()).matches("[0-9]{3}")
                && orEmpty(line.supportSequential()).matches("[0-9]{1,9}");
    }

    /**
     * Locates a FACTURA of the same company and opposite direction with the matching counterparty,
     * issued 0 to 45 days before the retention, whose subtotal is within 0.02 of the summed base of
     * the code 1 lines (code 2 lines when there are no code 1 lines).
     * Returns null when zero or multiple candidates remain — caller treats ambiguity as "skip".
     */
    private static SriEmittedDocument findPairedFactura(SriEmittedDocument retention,
                                                         List<SriRetentionLine> ownLines,
                                                         List<SriEmittedDocument> all) {
        // Without a retention date the day window cannot be computed, and without a company RUC no
        // candidate can be matched, so both cases give no pairing.
        if (retention.issueDate() == null || retention.companyRuc() == null) return null;
        List<SriRetentionLine> codeOne = ownLines.stream()
                .filter(l -> "1".equals(l.taxCode())).toList();
        // The code 2 lines stand in for the base only when there is no code 1 line at all; the two
        // codes are never mixed in one sum.
        if (codeOne.isEmpty()) codeOne = ownLines.stream()
                .filter(l -> "2".equals(l.taxCode())).toList();
        if (codeOne.isEmpty()) return null;
        // Example: code 1 bases of 60 and 40 give an expected base of 100, so a factura subtotal
        // of 100.01 matches and one of 100.03 does not.
        double expectedBase = codeOne.stream().mapToDouble(SriRetentionLine::baseAmount).sum();
        if (expectedBase <= 0) return null;
        // Direction is compared case-insensitively here, while counterpartySummary compares
        // "EMITIDO" exactly.
        boolean emitted = "EMITIDO".equalsIgnoreCase(orEmpty(retention.direction()));
        // Factura counterparty is the other side: when the retention is EMITIDO,
        // the factura to pair was RECIBIDO with issuer = retention.recipientId.
        String expectedCounterparty = emitted ? orEmpty(retention.recipientId())
                                              : orEmpty(retention.issuerRuc());
        List<SriEmittedDocument> matches = new ArrayList<>();
        for (SriEmittedDocument c : all) {
            // Skips candidates with a null id and the retention itself.
            if (c.id() == null || c.id().equals(retention.id())) continue;
            if (c.documentType() != SriDocumentType.FACTURA) continue;
            if (c.issueDate() == null) continue;
            if (!orEmpty(retention.companyRuc()).equals(orEmpty(c.companyRuc()))) continue;
            String cDir = orEmpty(c.direction());
            String wanted = emitted ? "RECIBIDO" : "EMITIDO";
            if (!cDir.equalsIgnoreCase(wanted)) continue;
            String cCounterparty = emitted ? orEmpty(c.issuerRuc()) : orEmpty(c.recipientId());
            if (!expectedCounterparty.equals(cCounterparty)) continue;
            // A positive delta means the factura was issued before the retention. Example: a
            // factura 10 days earlier gives 10 and stays, one 46 days earlier is dropped, and one
            // a day after the retention gives -1 and is dropped.
            long delta = java.time.temporal.ChronoUnit.DAYS.between(c.issueDate(), retention.issueDate());
            if (delta < 0 || delta > 45) continue;
            if (c.subtotal() == null) continue;
            if (Math.abs(c.subtotal() - expectedBase) > 0.02) continue;
            matches.add(c);
            // Returns as soon as a second match appears, without scanning the rest, because any
            // ambiguity yields null anyway.
            if (matches.size() > 1) return null;  // ambiguous — skip
        }
        return matches.size() == 1 ? matches.get(0) : null;
    }

    /** One row per retention voucher with up to two codes per tax (income/VAT). */
    public List<SriRetentionReportRow> retentionRows(List<SriEmittedDocument> emitted) {
        // Only COMPROBANTE_RETENCION documents with a non-null id produce a row. The row order
        // follows the input list.
        List<SriRetentionReportRow> rows = new ArrayList<>();
        for (SriEmittedDocument document : emitted) {
            if (document.documentType() != SriDocumentType.COMPROBANTE_RETENCION) continue;
            if (document.id() == null) continue;
            SriRetentionMeta meta = retentionMeta(document.id());
            List<SriRetentionLine> lines = retentionLines(document.id());
            // Pairing is attempted only when the voucher has lines and every one of them fails the
            // support-format check. A single well-formed line leaves all lines untouched.
            if (!lines.isEmpty() && lines.stream().allMatch(l -> !isValidSupportLine(l))) {
                SriEmittedDocument paired = findPairedFactura(document, lines, emitted);
                if (paired != null) {
                    // The type code is taken from the paired factura, with "01" as the fallback
                    // when it has no type.
                    String dt = paired.documentType() == null ? "01" : paired.documentType().code();
                    auxRepository.updateRetentionSupportForDocument(
                            document.id(), dt,
                            orEmpty(paired.establishment()), orEmpty(paired.issuePoint()), orEmpty(paired.sequential()),
                            paired.issueDate() == null ? "" : paired.issueDate().toString());
                    // Lines are re-read straight from the repository after the update, so this row
                    // shows the support data just written rather than the stale cached lines.
                    lines = auxRepository.retentionLines(document.id());
                    // The cache is rebuilt as a copy and then swapped in, so the map held before
                    // is never written to. Ids not cached are left alone because later lookups for
                    // them hit the repository and see the update.
                    if (retentionLinesByEmittedId.containsKey(document.id())) {
                        Map<Long, List<SriRetentionLine>> refreshed = new java.util.HashMap<>(retentionLinesByEmittedId);
                        refreshed.put(document.id(), lines);
                        retentionLinesByEmittedId = refreshed;
                    }
                }
            }
            // Lines are split by tax code; lines with other codes appear only through the support
            // columns, and then only when one of them is first.
            List<SriRetentionLine> taxOne = lines.stream().filter(l -> "1".equals(l.taxCode())).toList();
            List<SriRetentionLine> taxTwo = lines.stream().filter(l -> "2".equals(l.taxCode())).toList();
            // The row has room for two income lines and two VAT lines. lineAt returns null past
            // the end, so a third line of the same code never reaches the row.
            SriRetentionLine i1 = lineAt(taxOne, 0),  i2 = lineAt(taxOne, 1);
            SriRetentionLine v1 = lineAt(taxTwo, 0),  v2 = lineAt(taxTwo, 1);
            // All support columns come from the first line, whatever its tax code.
            SriRetentionLine support = lines.isEmpty() ? null : lines.get(0);
            rows.add(new SriRetentionReportRow(
                    document.id(),
                    orEmpty(document.originalFile()),
                    orEmpty(document.issuerRuc()),
                    orEmpty(meta.xmlVersion()),
                    orEmpty(document.issuerName()),
                    orEmpty(document.recipientId()),
                    orEmpty(meta.subjectIdType()),
                    orEmpty(document.recipientName()),
                    document.documentType().code(),
                    orEmpty(document.establishment()), orEmpty(document.issuePoint()), orEmpty(document.sequential()),
                    orEmpty(document.authorizationNumber()),
                    orEmpty(document.accessKey()),
                    formatDdMmYyyy(document.issueDate()),
                    orEmpty(meta.authorizationDate()),
                    deadlineStatus(document.issueDate(), meta.authorizationDate()),
                    orEmpty(meta.fiscalPeriod()),
                    support == null ? "" : orEmpty(support.supportType()),
                    support == null ? "" : orEmpty(support.supportEstablishment()),
                    support == null ? "" : orEmpty(support.supportIssuePoint()),
                    support == null ? "" : orEmpty(support.supportSequential()),
                    support == null ? "" : orEmpty(support.supportDate()),
                    i1 == null ? "" : orEmpty(i1.retentionCode()),
                    i1 == null ? 0.0 : i1.baseAmount(),
                    i1 == null ? 0.0 : i1.percentage(),
                    i1 == null ? 0.0 : i1.retainedValue(),
                    i2 == null ? "" : orEmpty(i2.retentionCode()),
                    i2 == null ? 0.0 : i2.baseAmount(),
                    i2 == null ? 0.0 : i2.percentage(),
                    i2 == null ? 0.0 : i2.retainedValue(),
                    v1 == null ? 0.0 : v1.baseAmount(),
                    retainedAtRate(v1, 10),  retainedAtRate(v1, 20),  retainedAtRate(v1, 30),
                    retainedAtRate(v1, 50),  retainedAtRate(v1, 70),  retainedAtRate(v1, 100),
                    v2 == null ? 0.0 : v2.baseAmount(),
                    retainedAtRate(v2, 10),  retainedAtRate(v2, 20),  retainedAtRate(v2, 30),
                    retainedAtRate(v2, 50),  retainedAtRate(v2, 70),  retainedAtRate(v2, 100)
            ));
        }
        // The list is empty when the input holds no retention voucher with an id.
        return rows;
    }

    /** Income tax (code 1) retention lines of every retention voucher, summed by Y/M/code/pct. */
    public List<RetentionSourceSummary> sourceSummary(List<SriEmittedDocument> emitted) {
        // The TreeMap orders rows by SourceKey: year, month, retention code, then percentage.
        Map<SourceKey, double[]> totals = new TreeMap<>();
        for (SriEmittedDocument document : emitted) {
            if (!isRetentionVoucher(document)) continue;
            // Vouchers without an id or issue date are skipped entirely, since both the lines
            // lookup and the month key need them.
            if (document.id() == null || document.issueDate() == null) continue;
            for (SriRetentionLine line : retentionLines(document.id())) {
                if (!"1".equals(line.taxCode())) continue;
                SourceKey key = new SourceKey(document.issueDate().getYear(),
                        document.issueDate().getMonthValue(), orEmpty(line.retentionCode()), line.percentage());
                // Each accumulator holds the base sum at slot 0 and the retained sum at slot 1.
                // Percentages group only by exact double equality, so 30.0 and 30.0001 form
                // separate rows.
                double[] acc = totals.computeIfAbsent(key, k -> new double[2]);
                acc[0] += line.baseAmount();
                acc[1] += line.retainedValue();
            }
        }
        List<RetentionSourceSummary> rows = new ArrayList<>();
        totals.forEach((k, v) -> rows.add(new RetentionSourceSummary(
                k.year(), k.month(), k.code(), k.percentage(), v[0], v[1])));
        return rows;
    }

    /** VAT (code 2) retention lines of every retention voucher, summed by Y/M/pct. */
    public List<RetentionVatSummary> vatSummary(List<SriEmittedDocument> emitted) {
        // Same scheme as sourceSummary, but keyed without a retention code, so all code 2 lines of
        // a month at one percentage collapse into one row.
        Map<VatKey, double[]> totals = new TreeMap<>();
        for (SriEmittedDocument document : emitted) {
            if (!isRetentionVoucher(document)) continue;
            if (document.id() == null || document.issueDate() == null) continue;
            for (SriRetentionLine line : retentionLines(document.id())) {
                if (!"2".equals(line.taxCode())) continue;
                VatKey key = new VatKey(document.issueDate().getYear(),
                        document.issueDate().getMonthValue(), line.percentage());
                double[] acc = totals.computeIfAbsent(key, k -> new double[2]);
                acc[0] += line.baseAmount();
                acc[1] += line.retainedValue();
            }
        }
        List<RetentionVatSummary> rows = new ArrayList<>();
        totals.forEach((k, v) -> rows.add(new RetentionVatSummary(
                k.year(), k.month(), k.percentage(), v[0], v[1])));
        return rows;
    }

    /** Monthly retention summary split by direction, broken into impuesto a la renta vs IVA. */
    public List<RetentionMonthlySummary> retentionMonthly(List<SriEmittedDocument> emitted) {
        // Keys sort by year, month and then direction text, and a null direction becomes "" so
        // compareTo never sees null.
        Map<MonthKey, MonthlyTotals> totals = new TreeMap<>();
        for (SriEmittedDocument document : emitted) {
            if (!isRetentionVoucher(document)) continue;
            if (document.issueDate() == null) continue;
            MonthKey key = new MonthKey(document.issueDate().getYear(),
                    document.issueDate().getMonthValue(), orEmpty(document.direction()));
            MonthlyTotals acc = totals.computeIfAbsent(key, k -> new MonthlyTotals());
            // The count is increased before the id check, so a voucher without an id is still
            // counted but adds no amounts.
            acc.count++;
            if (document.id() == null) continue;
            for (SriRetentionLine line : retentionLines(document.id())) {
                if ("1".equals(line.taxCode())) {
                    acc.incomeBase += line.baseAmount();
                    acc.incomeRetained += line.retainedValue();
                } else if ("2".equals(line.taxCode())) {
                    acc.vatBase += line.baseAmount();
                    acc.vatRetained += line.retainedValue();
                }
            }
        }
        List<RetentionMonthlySummary> rows = new ArrayList<>();
        // Total retained is the sum of the income and VAT retained values; lines with other tax
        // codes are left out of every column.
        totals.forEach((k, v) -> rows.add(new RetentionMonthlySummary(
                k.year(), k.month(), k.direction(), v.count,
                v.incomeBase, v.incomeRetained, v.vatBase, v.vatRetained,
                v.incomeRetained + v.vatRetained)));
        return rows;
    }

    /**
     * Monthly split of the tax documents by direction and document type, with subtotal, base0,
     * base5, base8, base12, base15, IVA and total. Credit notes count negative.
     */
    public List<DocumentMonthlySummary> documentMonthly(List<SriEmittedDocument> emitted) {
        // A zero-padded "year|month|direction|type" key makes the TreeMap's string order match
        // chronological order. For example, "2|…" would sort after "10|…" without padding.
        Map<String, DocumentTotals> totals = new TreeMap<>();
        for (SriEmittedDocument document : emitted) {
            if (document.issueDate() == null) continue;
            // isTaxDocument also rejects a null type, which keeps the display() call in the key
            // safe.
            if (!isTaxDocument(document)) continue;
            String key = String.format(Locale.ROOT, "%04d|%02d|%s|%s",
                    document.issueDate().getYear(), document.issueDate().getMonthValue(),
                    orEmpty(document.direction()), document.documentType().display());
            totals.computeIfAbsent(key, k -> new DocumentTotals()).accumulate(document, vatBreakdownOf(document));
        }
        List<DocumentMonthlySummary> rows = new ArrayList<>();
        totals.forEach((k, v) -> {
            // The split limit of 4 keeps any "|" inside the type display text in the last part
            // rather than adding columns.
            String[] parts = k.split("\\|", 4);
            rows.add(new DocumentMonthlySummary(
                    Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), parts[2], parts[3],
                    v.count, v.subtotal, v.base0, v.noObjectBase, v.exemptBase, v.base5, v.vat5, v.base8, v.vat8, v.base12, v.vat12,
                    v.base15, v.vat15, v.vat, v.total));
        });
        return rows;
    }

    /** Tax document totals per direction and counterparty id, with the first counterparty name seen. */
    public List<CounterpartySummary> counterpartySummary(List<SriEmittedDocument> emitted) {
        // String keys "direction|id" put rows in order by direction text and then by counterparty
        // id.
        Map<String, DocumentTotals> totals = new TreeMap<>();
        Map<String, String> names = new java.util.HashMap<>();
        for (SriEmittedDocument document : emitted) {
            if (!isTaxDocument(document)) continue;
            String direction = orEmpty(document.direction());
            // Emitted → counterparty is the recipient; received → counterparty is the issuer.
            String id, name;
            // The direction must equal "EMITIDO" exactly. Any other value, including blank or
            // lower case, takes the issuer as the counterparty.
            if ("EMITIDO".equals(direction)) {
                id = orEmpty(document.recipientId());
                name = orEmpty(document.recipientName());
            } else {
                id = orEmpty(document.issuerRuc());
                name = orEmpty(document.issuerName());
            }
            // All documents without a counterparty id fall into one shared "SIN_ID" group per
            // direction.
            if (id.isBlank()) id = "SIN_ID";
            String key = direction + "|" + id;
            // The first name seen for a key wins; later documents with a different name for the
            // same id do not change it.
            names.putIfAbsent(key, name);
            totals.computeIfAbsent(key, k -> new DocumentTotals()).accumulate(document, vatBreakdownOf(document));
        }
        List<CounterpartySummary> rows = new ArrayList<>();
        totals.forEach((k, v) -> {
            // A limit of 2 splits only at the first "|", so the direction comes back intact as
            // long as it contains no "|" itself.
            String[] parts = k.split("\\|", 2);
            rows.add(new CounterpartySummary(
                    parts[0], parts[1], names.getOrDefault(k, ""), v.count,
                    v.subtotal, v.base0, v.noObjectBase, v.exemptBase, v.base5, v.vat5, v.base8, v.vat8, v.base12, v.vat12,
                    v.base15, v.vat15, v.vat, v.total));
        });
        return rows;
    }

    /**
     * IVA por documento/tarifa. Sums the VAT tax totals (codigo "2") of every tax document by month,
     * direction, VAT category and effective rate. Credit notes count negative.
     */
    public List<VatRateSummary> vatRateSummary(List<SriEmittedDocument> emitted) {
        // One entry per month, direction, VAT category and rate. Slot 0 sums the signed taxable
        // base and slot 1 sums the signed VAT value.
        Map<String, double[]> totals = new TreeMap<>();
        for (SriEmittedDocument document : emitted) {
            if (document.id() == null || document.issueDate() == null) continue;
            if (!isTaxDocument(document)) continue;
            for (SriTaxTotal tax : taxTotals(document.id())) {
                if (!"2".equals(tax.taxCode())) continue;
                // The rate and the category label both come from SriVatBreakdown, so the grouping
                // stays consistent with the breakdown used in the other document reports.
                double rate = SriVatBreakdown.effectiveRate(tax.percentageCode(), tax.rate(),
                        tax.taxableBase(), tax.value());
                String category = SriVatBreakdown.categoryLabel(tax.percentageCode(), rate);
                // The zero-padded rate keeps keys of the same category in numeric order.
                String key = String.format(Locale.US, "%04d|%02d|%s|%s|%010.4f",
                        document.issueDate().getYear(), document.issueDate().getMonthValue(),
                        orEmpty(document.direction()), category, rate);
                // A credit note subtracts. Example: a factura base of 100 and a credit-note base
                // of 30 in the same group give 70.
                double sign = signOf(document);
                double[] acc = totals.computeIfAbsent(key, k -> new double[2]);
                acc[0] += sign * tax.taxableBase();
                acc[1] += sign * tax.value();
            }
        }
        List<VatRateSummary> rows = new ArrayList<>();
        totals.forEach((k, v) -> {
            // Locale.US in the key guarantees a dot decimal separator, which Double.parseDouble
            // needs to read the rate back. For example, a rate of 15 is written as "00015.0000"
            // and parsed back to 15.0.
            String[] parts = k.split("\\|", 5);
            rows.add(new VatRateSummary(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                    parts[2], parts[3], Double.parseDouble(parts[4]), v[0], v[1]));
        });
        return rows;
    }

    /**
     * One row of vatRateSummary. The base and VAT are signed sums, so net credit notes can make
     * them negative.
     */
    public record VatRateSummary(int year, int month, String direction, String category, double rate,
                                 double base, double vat) {}

    // ------------------------------------------------------------------
    //  Internals
    // ------------------------------------------------------------------

    private static boolean isRetentionVoucher(SriEmittedDocument document) {
        // Null-safe check used by preload and the summary reports. retentionRows tests the type
        // directly instead.
        return document != null && document.documentType() == SriDocumentType.COMPROBANTE_RETENCION;
    }

    /**
     * A document counts as a tax document only when its type is non-null and that type reports
     * isTaxDocument.
     */
    private static boolean isTaxDocument(SriEmittedDocument document) {
        return document != null && document.documentType() != null && document.documentType().isTaxDocument();
    }

    private static double signOf(SriEmittedDocument document) {
        // Only NOTA_CREDITO gets -1; every other type, and null, adds positively.
        return document != null && document.documentType() == SriDocumentType.NOTA_CREDITO ? -1.0 : 1.0;
    }

    /** VAT breakdown for one emitted document, reusing the aux-store tax totals (cache-friendly). */
    private SriVatBreakdown vatBreakdownOf(SriEmittedDocument document) {
        // A document without an id cannot be looked up, so it contributes the ZERO breakdown
        // instead of querying.
        return document.id() == null ? SriVatBreakdown.ZERO
                : SriVatBreakdown.from(taxTotals(document.id()));
    }

    /**
     * Any cache entry that is present, even an empty list, is returned without querying. The
     * repository is asked only when the id has no entry.
     */
    private List<SriTaxTotal> taxTotals(long documentId) {
        List<SriTaxTotal> cached = taxTotalByEmittedId.get(documentId);
        return cached != null ? cached : auxRepository.taxTotals(documentId);
    }

    /**
     * Preload only caches retention vouchers, so lines for any other document always come from the
     * repository.
     */
    private List<SriRetentionLine> retentionLines(long documentId) {
        List<SriRetentionLine> cached = retentionLinesByEmittedId.get(documentId);
        return cached != null ? cached : auxRepository.retentionLines(documentId);
    }

    /**
     * Same cache-then-repository rule as the other lookups. retentionRows reads xmlVersion and
     * other fields from the result without a null check.
     */
    private SriRetentionMeta retentionMeta(long documentId) {
        SriRetentionMeta cached = retentionMetaByEmittedId.get(documentId);
        return cached != null ? cached : auxRepository.retentionMeta(documentId);
    }

    /**
     * Counts whole days from issue to authorization. Example: authorized 6 days after issue gives
     * "SUPERA PLAZO DE 5 DIAS", exactly 5 gives "PLAZO OK", and an authorization before the issue
     * date gives "REVISAR FECHAS".
     */
    private String deadlineStatus(java.time.LocalDate issueDate, String authorizationDate) {
        java.time.LocalDate auth = parseDateFlexible(authorizationDate);
        if (issueDate == null || auth == null) return "SIN FECHA PARA VALIDAR";
        long days = java.time.temporal.ChronoUnit.DAYS.between(issueDate, auth);
        if (days < 0) return "REVISAR FECHAS";
        return days > 5 ? "SUPERA PLAZO DE 5 DIAS" : "PLAZO OK";
    }

    /**
     * Tries ISO date-times with offset, then ISO local date-times, then the listed patterns, and
     * finally the first ten characters. It returns null when nothing parses and never throws a
     * parse error.
     */
    private java.time.LocalDate parseDateFlexible(String value) {
        if (value == null || value.isBlank()) return null;
        String v = value.trim();
        try { return java.time.OffsetDateTime.parse(v).toLocalDate(); }
        catch (java.time.format.DateTimeParseException ignored) {}
        try { return java.time.LocalDateTime.parse(v).toLocalDate(); }
        catch (java.time.format.DateTimeParseException ignored) {}
        // The patterns with time fields still yield a LocalDate, because parsing extracts only the
        // date from the parsed fields.
        for (java.time.format.DateTimeFormatter formatter : java.util.List.of(
                java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"),
                java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ssXXX"),
                java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy"),
                java.time.format.DateTimeFormatter.ISO_LOCAL_DATE)) {
            try { return java.time.LocalDate.parse(v, formatter); }
            catch (java.time.format.DateTimeParseException ignored) {}
        }
        // Last resort for strings that begin with a date and carry other text: the first ten
        // characters are tried as ISO yyyy-MM-dd and then as dd/MM/yyyy.
        if (v.length() >= 10) {
            String head = v.substring(0, 10);
            try { return java.time.LocalDate.parse(head, java.time.format.DateTimeFormatter.ISO_LOCAL_DATE); }
            catch (Exception ignored) {}
            try { return java.time.LocalDate.parse(head, java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy")); }
            catch (Exception ignored) {}
        }
        return null;
    }

    /**
     * A missing position yields null instead of an exception, and every row column is null-checked
     * for that.
     */
    private static SriRetentionLine lineAt(List<SriRetentionLine> lines, int index) {
        return index < lines.size() ? lines.get(index) : null;
    }

    /**
     * Places the retained value in a rate column only when the line's percentage is within 0.001
     * of it. Example: a 30 percent line fills only the 30 column, and a 25 percent line fills none
     * of the six.
     */
    private static double retainedAtRate(SriRetentionLine line, double rate) {
        return line != null && Math.abs(line.percentage() - rate) < 0.001 ? line.retainedValue() : 0.0;
    }

    private static String orEmpty(String value) { return value == null ? "" : value; }
    /**
     * Null amounts on a document add nothing to the totals.
     */
    private static double unboxOrZero(Double value) { return value == null ? 0.0 : value.doubleValue(); }
    /**
     * A null date becomes an empty cell.
     */
    private static String formatDdMmYyyy(java.time.LocalDate date) {
        return date == null ? ""
                : date.format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy"));
    }

    // ------------------------------------------------------------------
    //  Result types
    // ------------------------------------------------------------------
    public record RetentionSourceSummary(int year, int month, String code, double percentage,
                                         double base, double retained) {}
    /**
     * One row of vatSummary; the base and retained values are unsigned sums of code 2 lines.
     */
    public record RetentionVatSummary(int year, int month, double percentage,
                                      double base, double retained) {}
    /** Columns: base/retained for impuesto a la renta, base/retained for IVA, and total retained. */
    public record RetentionMonthlySummary(int year, int month, String direction, long count,
                                          double incomeBase, double incomeRetained,
                                          double vatBase, double vatRetained,
                                          double totalRetained) {}
    /** Columns: count, subtotal, IVA-category bases, IVA, total. */
    public record DocumentMonthlySummary(int year, int month, String direction, String type, long count,
                                         double subtotal, double base0, double noObjectBase, double exemptBase,
                                         double base5, double vat5, double base8, double vat8,
                                         double base12, double vat12, double base15, double vat15,
                                         double vat, double total) {}
    /** Columns: direction, counterparty id, name, the document totals, and the IVA-category bases. */
    public record CounterpartySummary(String direction, String id, String name, long count,
                                      double subtotal, double base0, double noObjectBase, double exemptBase,
                                      double base5, double vat5, double base8, double vat8,
                                      double base12, double vat12, double base15, double vat15,
                                      double vat, double total) {}

    /**
     * Ordering key for sourceSummary. The code is always non-null because it is built from
     * orEmpty, so compareTo cannot fail on it.
     */
    private record SourceKey(int year, int month, String code, double percentage)
            implements Comparable<SourceKey> {
        @Override @SuppressWarnings("NullableProblems")
        public int compareTo(SourceKey other) {
            int c1 = Integer.compare(year, other.year); if (c1 != 0) return c1;
            int c2 = Integer.compare(month, other.month); if (c2 != 0) return c2;
            int c3 = code.compareTo(other.code); if (c3 != 0) return c3;
            return Double.compare(percentage, other.percentage);
        }
    }

    /**
     * Ordering key for vatSummary: year, then month, then percentage compared with Double.compare.
     */
    private record VatKey(int year, int month, double percentage) implements Comparable<VatKey> {
        @Override @SuppressWarnings("NullableProblems")
        public int compareTo(VatKey other) {
            int c1 = Integer.compare(year, other.year); if (c1 != 0) return c1;
            int c2 = Integer.compare(month, other.month); if (c2 != 0) return c2;
            return Double.compare(percentage, other.percentage);
        }
    }

    /**
     * Mutable per-group accumulator for retentionMonthly, updated in place through the instance
     * kept in the map.
     */
    private static final class MonthlyTotals {
        long   count;
        double incomeBase;
        double incomeRetained;
        double vatBase;
        double vatRetained;
    }

    /**
     * Mutable accumulator shared by documentMonthly and counterpartySummary, so both reports sum
     * the same columns the same way.
     */
    private static final class DocumentTotals {
        long   count;
        double subtotal;
        /** Per-category bases and VAT taken from the document's VAT breakdown. */
        double base0, noObjectBase, exemptBase, base5, vat5, base8, vat8, base12, vat12, base15, vat15;
        double vat, total;

        void accumulate(SriEmittedDocument document, SriVatBreakdown breakdown) {
            // The count is never signed, so a credit note adds one to the count while subtracting
            // its amounts.
            count++;
            double sign = signOf(document);
            // The subtotal, VAT and total come from the document itself, while the per-category
            // columns come from the breakdown. Because they have different sources, the two sets
            // need not add up to each other.
            subtotal    += sign * unboxOrZero(document.subtotal());
            base0       += sign * breakdown.base0();
            noObjectBase += sign * breakdown.noObjectBase();
            exemptBase  += sign * breakdown.exemptBase();
            base5       += sign * breakdown.base5();  vat5  += sign * breakdown.vat5();
            base8       += sign * breakdown.base8();  vat8  += sign * breakdown.vat8();
            base12      += sign * breakdown.base12(); vat12 += sign * breakdown.vat12();
            base15      += sign * breakdown.base15(); vat15 += sign * breakdown.vat15();
            vat         += sign * unboxOrZero(document.vat());
            total       += sign * unboxOrZero(document.total());
        }
    }

    /**
     * Ordering key for retentionMonthly. The direction is built with orEmpty, so the string
     * comparison never sees null.
     */
    private record MonthKey(int year, int month, String direction) implements Comparable<MonthKey> {
        @Override @SuppressWarnings("NullableProblems")
        public int compareTo(MonthKey other) {
            int c1 = Integer.compare(year, other.year); if (c1 != 0) return c1;
            int c2 = Integer.compare(month, other.month); if (c2 != 0) return c2;
            return direction.compareTo(other.direction);
        }
    }
}
