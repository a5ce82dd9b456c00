/*
 * Builds a new ATS for one company and period from the SRI documents stored in Documentos
 * Tributarios. Received tax documents (and the purchase settlements the company issued) become
 * detalleCompras with their bases and VAT taken from the stored tax totals, and the retention
 * vouchers the company issued fill each purchase's AIR lines, VAT retention fields and retention
 * number. Issued tax documents become detalleVentas, one per customer, document type and emission
 * type, carrying the received retentions that cite them. Only documents included for 104/ATS are
 * used. Retentions recovered from PDF that still lack an AIR code or a linked support document are
 * returned as ERROR notes in section "Retenciones PDF".
 */
package com.pritelor.taxengine.modules.ats.service;

import com.pritelor.taxengine.modules.ats.domain.AtsValidationIssue;
import com.pritelor.taxengine.modules.ats.domain.AtsXmlDocument;
import com.pritelor.taxengine.modules.sri.domain.SriDocumentType;
import com.pritelor.taxengine.modules.sri.domain.SriEmittedDocument;
import com.pritelor.taxengine.modules.sri.extractor.SriAuxRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriDeclarationRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriDocumentRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriTaxTotal;
import com.pritelor.taxengine.modules.sri.extractor.SriVatBreakdown;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * Holds its repositories and services as final fields created with the instance, while generate
 * keeps all working maps local, so each call starts from a fresh document.
 */
public final class AtsSriGeneratorService {
    /**
     * Two-digit day and month, four-digit year; an issue date of 2026-03-05 prints as "05/03/2026"
     * in fechaRegistro, fechaEmision and fechaEmiRet1.
     */
    private static final DateTimeFormatter ATS_DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    private final SriDocumentRepository documentRepository = new SriDocumentRepository();
    private final SriAuxRepository auxRepository = new SriAuxRepository();
    private final SriDeclarationRepository declarationRepository = new SriDeclarationRepository();
    private final AtsRetentionControlService retentionControl = new AtsRetentionControlService();
    private final AtsCatalogService catalogService = new AtsCatalogService();
    /**
     * Supplies the payment minimum and fallback payment code that addPurchase uses for
     * formasDePago.
     */
    private final AtsGenerationSettings settings = new AtsGenerationSettings();

    /**
     * Notes hold the ERROR issues raised for PDF retentions; generate hands them back as an
     * unmodifiable copy.
     */
    public record GenerationResult(AtsXmlDocument ats, List<AtsValidationIssue> notes) {}

    /**
     * In semiannual mode month 6 covers January to June and any other month July to December, as
     * AtsRetentionControlService reads it.
     */
    public GenerationResult generate(String ruc, String name, int year, int month, int establishments, boolean semiannual) throws Exception {
        // The establishments count also sizes the physical sales array and the number of
        // ventasEstablecimiento rows built at the end.
        AtsXmlDocument ats = AtsXmlDocument.create(ruc, name, year, month, establishments);
        if (semiannual) ats.setHeader("regimenMicroempresa", "SI");
        List<AtsValidationIssue> notes = new ArrayList<>();
        // Semiannual month 9 gives months 7 to 12 and month 6 gives 1 to 6; monthly mode with
        // month 3 gives 3 to 3.
        int monthFrom = semiannual ? (month == 6 ? 1 : 7) : month;
        int monthTo = semiannual ? (month == 6 ? 6 : 12) : month;
        List<SriEmittedDocument> period = documentRepository.listForCompanyPeriod(ruc,
                YearMonth.of(year, monthFrom).atDay(1), YearMonth.of(year, monthTo).atEndOfMonth());
        // Exclusions are looked up over every period document, retentions included, so an excluded
        // retention is dropped along with excluded tax documents.
        Set<Long> excluded = declarationRepository.excludedFor104Ats(period.stream().map(SriEmittedDocument::id).toList());
        List<SriEmittedDocument> documents = new ArrayList<>();
        Map<Long, SriEmittedDocument> retentionsById = new HashMap<>();
        for (SriEmittedDocument document : period) {
            // Documents with no id, an excluded id or no type are skipped; retentions are kept by
            // id for the issued-retention pass, and documents of any other non-tax type are
            // dropped.
            if (document.id() == null || excluded.contains(document.id()) || document.documentType() == null) continue;
            if (document.documentType() == SriDocumentType.COMPROBANTE_RETENCION) retentionsById.put(document.id(), document);
            else if (document.documentType().isTaxDocument()) documents.add(document);
        }
        // Oldest first, so the ATS lists the documents in the order they were issued; the period
        // query only returns documents with an issue date.
        documents.sort(Comparator.comparing(SriEmittedDocument::issueDate));
        // A document with no stored totals falls back to an empty list below, so all its bases,
        // VAT and ICE come out as zero.
        Map<Long, List<SriTaxTotal>> taxTotals = auxRepository.taxTotalsForDocuments(documents.stream().map(SriEmittedDocument::id).toList());

        // Keyed by counterparty id, a pipe and the formatted document number, the same shape the
        // issued-retention lookup builds later; a second purchase with the same key replaces the
        // first in the map.
        Map<String, Element> purchasesByKey = new HashMap<>();
        // Groups sales by customer, type and emission, and its insertion order follows the date
        // order of the documents. salesBySupport maps each sale's formatted number to its group
        // row for received retentions.
        Map<String, Element> salesByKey = new LinkedHashMap<>();
        Map<String, Element> salesBySupport = new HashMap<>();
        // Indexed by establishment number from 1, with slot 0 unused; with zero establishments
        // there is still a slot for establishment 1.
        double[] physicalSales = new double[Math.max(1, establishments) + 1];
        for (SriEmittedDocument document : documents) {
            List<SriTaxTotal> totals = taxTotals.getOrDefault(document.id(), List.of());
            SriVatBreakdown vat = SriVatBreakdown.from(totals);
            // ICE is the sum of totals whose tax code is "3"; VAT bases come from the breakdown
            // built from the same totals.
            double ice = totals.stream().filter(total -> "3".equals(trim(total.taxCode()))).mapToDouble(SriTaxTotal::value).sum();
            boolean emitted = "EMITIDO".equalsIgnoreCase(document.direction());
            // For an emitted document the counterparty is the recipient, for a received one the
            // issuer.
            String counterpartyId = trim(emitted ? document.recipientId() : document.issuerRuc());
            String counterpartyName = trim(emitted ? document.recipientName() : document.issuerName());
            // A purchase settlement is issued by the buyer, so it is a purchase when emitted.
            if (emitted == (document.documentType() == SriDocumentType.LIQUIDACION_COMPRA)) {
                Element purchase = addPurchase(ats, document, counterpartyId, counterpartyName, vat, ice);
                purchasesByKey.put(counterpartyId + "|" + AtsRetentionControlService.formatDocumentNumber(document.establishment(), document.issuePoint(), document.sequential()), purchase);
                continue;
            }
            // Credit notes become "04", debit notes "05" and every other sale type "18".
            String type = switch (document.documentType()) {
                case NOTA_CREDITO -> "04";
                case NOTA_DEBITO -> "05";
                default -> "18";
            };
            boolean physical = isPhysical(document);
            // The first document of a group creates its row with a zero count and zero amounts, so
            // the additions below always have a number to start from; three electronic invoices to
            // one customer end as one row with numeroComprobantes 3.
            Element sale = salesByKey.computeIfAbsent(counterpartyId + "|" + type + "|" + physical, key -> {
                Element row = ats.addSale();
                ats.set(row, "tpIdCliente", customerIdType(counterpartyId));
                ats.set(row, "idCliente", counterpartyId);
                ats.set(row, "parteRelVtas", "NO");
                ats.set(row, "tipoComprobante", type);
                ats.set(row, "tipoEmision", physical ? "F" : "E");
                for (String tag : List.of("numeroComprobantes", "baseNoGraIva", "baseImponible", "baseImpGrav", "montoIva", "montoIce", "valorRetIva", "valorRetRenta"))
                    ats.set(row, tag, "numeroComprobantes".equals(tag) ? "0" : "0.00");
                return row;
            });
            // The current count is read back from the row text and rewritten one higher.
            ats.set(sale, "numeroComprobantes", Integer.toString((int) AtsXmlDocument.num(ats.text(sale, "numeroComprobantes")) + 1));
            // On sales the exempt base joins the no-object base in baseNoGraIva, whereas purchases
            // keep it apart in baseImpExe.
            addAmount(ats, sale, "baseNoGraIva", vat.noObjectBase() + vat.exemptBase());
            addAmount(ats, sale, "baseImponible", vat.base0());
            addAmount(ats, sale, "baseImpGrav", taxedBase(vat));
            addAmount(ats, sale, "montoIva", vat.vatTotal());
            addAmount(ats, sale, "montoIce", ice);
            String supportKey = AtsRetentionControlService.formatDocumentNumber(document.establishment(), document.issuePoint(), document.sequential());
            // A blank number is not indexed, and when two sales share a number the later one wins
            // the lookup.
            if (!supportKey.isBlank()) salesBySupport.put(supportKey, sale);
            // Physical sales feed ventasEstablecimiento; credit notes subtract, as in totalVentas.
            int establishment = (int) AtsXmlDocument.num(AtsRetentionControlService.digitsOnly(document.establishment()));
            // A physical credit note of 30.00 subtracts 30.00 from its establishment, and any
            // other physical document adds its full base.
            if (physical && establishment >= 1 && establishment < physicalSales.length)
                physicalSales[establishment] += ("04".equals(type) ? -1 : 1) * (vat.noObjectBase() + vat.exemptBase() + vat.base0() + taxedBase(vat));
        }

        // Received retentions, as included and edited in "Retenciones recibidas", go to the sale
        // that holds the document they cite; the rest stay for the pending wizard.
        for (AtsRetentionControlService.RetentionControlRow row : retentionControl.list(ruc, year, month, "RECIBIDO", semiannual)) {
            // Rows left out of the declaration or without a saved line are skipped, as are rows
            // whose support document matches no sale in this ATS; amounts are added, so several
            // retentions on one sale accumulate.
            if (!row.included() || row.lineId() <= 0L) continue;
            Element sale = salesBySupport.get(row.supportDocument());
            if (sale == null) continue;
            if ("1".equals(row.taxCode())) addAmount(ats, sale, "valorRetRenta", row.retained());
            else if ("2".equals(row.taxCode())) addAmount(ats, sale, "valorRetIva", row.retained());
        }

        // Issued retentions fill the purchase they cite.
        LocalDate periodEnd = YearMonth.of(year, monthTo).atEndOfMonth();
        // Rows are grouped by retention document in listing order, and only retentions still
        // present in this period's non-excluded documents are kept.
        Map<Long, List<AtsRetentionControlService.RetentionControlRow>> issuedRetentions = new LinkedHashMap<>();
        for (AtsRetentionControlService.RetentionControlRow row : retentionControl.list(ruc, year, month, "EMITIDO", semiannual)) {
            if (row.included() && retentionsById.containsKey(row.documentId()))
                issuedRetentions.computeIfAbsent(row.documentId(), id -> new ArrayList<>()).add(row);
        }
        for (Map.Entry<Long, List<AtsRetentionControlService.RetentionControlRow>> entry : issuedRetentions.entrySet()) {
            SriEmittedDocument retention = retentionsById.get(entry.getKey());
            // The PDF flag only decides whether the notes below are raised; the purchase is filled
            // the same way either way.
            boolean fromPdf = "PDF_ONLY".equalsIgnoreCase(trim(retention.integrityStatus()));
            Element linkedPurchase = null;
            boolean unlinked = false;
            for (AtsRetentionControlService.RetentionControlRow row : entry.getValue()) {
                // Rows without a saved line are skipped without counting as unlinked.
                if (row.lineId() <= 0L) continue;
                // Built like the keys of purchasesByKey, so a row links only when both its
                // counterparty and its support number match; a blank support number counts as
                // unlinked.
                Element purchase = row.supportDocument().isBlank() ? null : purchasesByKey.get(trim(row.counterpartyId()) + "|" + row.supportDocument());
                if (purchase == null) { unlinked = true; continue; }
                linkedPurchase = purchase;
                // These retention header fields are overwritten for each linked row, so when
                // several retentions cite one purchase the last one processed stays.
                ats.set(purchase, "estabRetencion1", retention.establishment());
                ats.set(purchase, "ptoEmiRetencion1", retention.issuePoint());
                ats.set(purchase, "secRetencion1", retention.sequential());
                ats.set(purchase, "autRetencion1", authorization(retention));
                ats.set(purchase, "fechaEmiRet1", retention.issueDate() == null ? "" : ATS_DATE.format(retention.issueDate()));
                // Tax code "1" adds one AIR line per row, code "2" adds to the VAT field picked
                // from the catalogue, and any other code changes nothing on the purchase.
                if ("1".equals(row.taxCode())) {
                    Element air = ats.addRetention(purchase);
                    ats.set(air, "codRetAir", row.retentionCode());
                    ats.set(air, "baseImpAir", AtsXmlDocument.money(row.base()));
                    ats.set(air, "porcentajeAir", rate(row.percentage()));
                    ats.set(air, "valRetAir", AtsXmlDocument.money(row.retained()));
                } else if ("2".equals(row.taxCode())) {
                    String field = vatRetentionField(row, periodEnd);
                    // A percentage with no matching field gives a blank name, and that amount is
                    // not written anywhere.
                    if (!field.isBlank()) addAmount(ats, purchase, field, row.retained());
                }
            }
            if (!fromPdf) continue;
            // Names the last purchase this retention was linked to, or nothing when none matched.
            String reference = linkedPurchase == null ? "" : " de la compra número " + purchaseNumber(ats, linkedPurchase);
            if (auxRepository.hasPendingIncomeRetention(retention.id()))
                notes.add(new AtsValidationIssue(AtsValidationIssue.Severity.ERROR, "Retenciones PDF", "codRetAir",
                        "La retención " + retention.documentNumber() + " recuperada desde PDF/RIDE" + reference
                                + " no tiene código AIR de impuesto a la renta. Complete el código antes de exportar."));
            // Raised when any row failed to link or when no row linked at all, which includes a
            // retention whose rows all lacked a line id.
            if (unlinked || linkedPurchase == null)
                notes.add(new AtsValidationIssue(AtsValidationIssue.Severity.ERROR, "Retenciones PDF", "documentoSustento",
                        "La retención " + retention.documentNumber() + " recuperada desde PDF/RIDE no tiene un documento sustento vinculado a una compra del período ATS."));
        }

        // One row per establishment from 1 up to at least 1; establishment 1 gets codEstab "001",
        // and ivaComp is always "0.00".
        for (int establishment = 1; establishment <= Math.max(1, establishments); establishment++) {
            Element row = ats.addSalesEstablishment();
            ats.set(row, "codEstab", String.format(Locale.ROOT, "%03d", establishment));
            ats.set(row, "ventasEstab", AtsXmlDocument.money(establishment < physicalSales.length ? physicalSales[establishment] : 0));
            ats.set(row, "ivaComp", "0.00");
        }
        // Runs after every sale row is final; the test below shows totalVentas taking physical
        // sales and subtracting credit notes.
        ats.recalculateTotalVentas();
        return new GenerationResult(ats, List.copyOf(notes));
    }

    /**
     * Fills one purchase row from the document and its VAT figures, leaving every retention field
     * at zero so issued retentions can add to them later; the row is returned for purchasesByKey.
     */
    private Element addPurchase(AtsXmlDocument ats, SriEmittedDocument document, String providerId, String providerName,
                                SriVatBreakdown vat, double ice) {
        Element purchase = ats.addPurchase();
        // Thirteen digits give "01", ten give "02", anything else "03"; only type "03" gets
        // denoProv, so "0991250002001" is written without a name.
        String providerType = providerId.matches("\\d{13}") ? "01" : providerId.matches("\\d{10}") ? "02" : "03";
        String date = document.issueDate() == null ? "" : ATS_DATE.format(document.issueDate());
        // "01" is chosen when the document carries any VAT and "02" otherwise.
        ats.set(purchase, "codSustento", vat.vatTotal() > 0 ? "01" : "02");
        ats.set(purchase, "tpIdProv", providerType);
        ats.set(purchase, "idProv", providerId);
        ats.set(purchase, "tipoComprobante", document.documentType().code());
        if ("03".equals(providerType)) ats.set(purchase, "denoProv", providerName);
        ats.set(purchase, "parteRel", "NO");
        ats.set(purchase, "fechaRegistro", date);
        ats.set(purchase, "establecimiento", document.establishment());
        ats.set(purchase, "puntoEmision", document.issuePoint());
        ats.set(purchase, "secuencial", document.sequential());
        ats.set(purchase, "fechaEmision", date);
        ats.set(purchase, "autorizacion", authorization(document));
        ats.set(purchase, "baseNoGraIva", AtsXmlDocument.money(vat.noObjectBase()));
        ats.set(purchase, "baseImponible", AtsXmlDocument.money(vat.base0()));
        ats.set(purchase, "baseImpGrav", AtsXmlDocument.money(taxedBase(vat)));
        ats.set(purchase, "baseImpExe", AtsXmlDocument.money(vat.exemptBase()));
        ats.set(purchase, "montoIce", AtsXmlDocument.money(ice));
        ats.set(purchase, "montoIva", AtsXmlDocument.money(vat.vatTotal()));
        for (String field : List.of("valRetBien10", "valRetServ20", "valorRetBienes", "valRetServ50", "valorRetServicios", "valRetServ100"))
            ats.set(purchase, field, "0.00");
        ats.set(purchase, "pagoExterior/pagoLocExt", "01");
        // Same rule as the purchase editor: from the minimum amount on, the document's own payment
        // forms, or the configured fallback; below it no formasDePago block.
        double subtotal = vat.noObjectBase() + vat.base0() + taxedBase(vat) + vat.exemptBase() + ice + vat.vatTotal();
        // The subtotal adds every base, ICE and VAT; the 1e-6 margin lets a sum that rounding left
        // a hair under the minimum still count as reaching it.
        if (subtotal + 1e-6 >= settings.purchasePaymentMinimum()) {
            List<String> codes = new ArrayList<>();
            // Picks two-digit codes not inside a longer run of digits and keeps the first of each
            // duplicate, so "01, 20 y 01" gives 01 and 20 while "2024" gives none; no codes found
            // means the fallback code is used.
            Matcher matcher = Pattern.compile("(?<!\\d)\\d{2}(?!\\d)").matcher(trim(auxRepository.documentMeta(document.id()).paymentMethods()));
            while (matcher.find()) if (!codes.contains(matcher.group())) codes.add(matcher.group());
            ats.replaceValues(purchase, "formasDePago", "formaPago", codes.isEmpty() ? List.of(settings.purchasePaymentFallback()) : codes);
        }
        return purchase;
    }

    /**
     * Chooses the VAT retention field by the line's retention code in the catalogue, or else by
     * its percentage.
     */
    private String vatRetentionField(AtsRetentionControlService.RetentionControlRow row, LocalDate periodEnd) {
        // Starts from the row's own rate and lets a catalogue entry with the same code override
        // it; when codes repeat, the last matching entry wins.
        String percentage = rate(row.percentage());
        for (AtsCatalogService.VatRetention retention : catalogService.vatRetentions(periodEnd))
            if (retention.code().equals(trim(row.retentionCode()))) percentage = retention.percentage();
        // A 70 percent line goes to valorRetServicios; any rate not listed here yields "" and the
        // caller drops the amount.
        return switch (percentage) {
            case "10" -> "valRetBien10";
            case "20" -> "valRetServ20";
            case "30" -> "valorRetBienes";
            case "50" -> "valRetServ50";
            case "70" -> "valorRetServicios";
            case "100" -> "valRetServ100";
            default -> "";
        };
    }

    private static double taxedBase(SriVatBreakdown vat) {
        // Sums every VAT base charged at a non-zero rate, including otherBase.
        return vat.base5() + vat.base8() + vat.base12() + vat.base15() + vat.otherBase();
    }

    private static void addAmount(AtsXmlDocument ats, Element row, String tag, double value) {
        // Reads the row's current amount, adds the value and writes it back through money, so
        // repeated calls accumulate.
        ats.set(row, tag, AtsXmlDocument.money(AtsXmlDocument.num(ats.text(row, tag)) + value));
    }

    private static String purchaseNumber(AtsXmlDocument ats, Element purchase) {
        // Leading or trailing dashes are stripped, so a blank sequential turns "001", "002", ""
        // into "001-002".
        return (ats.text(purchase, "establecimiento") + "-" + ats.text(purchase, "puntoEmision") + "-" + ats.text(purchase, "secuencial")).replaceAll("^-+|-+$", "");
    }

    private static String authorization(SriEmittedDocument document) {
        // Prefers the authorization number and falls back to the access key when it is blank.
        return trim(document.authorizationNumber()).isBlank() ? trim(document.accessKey()) : trim(document.authorizationNumber());
    }

    private static boolean isPhysical(SriEmittedDocument document) {
        String format = trim(document.sourceFormat()).toUpperCase(Locale.ROOT);
        // A source format containing FISICO, with or without the accent, or the FISICO_MANUAL
        // integrity status marks a document as physical.
        return format.contains("FISICO") || format.contains("FÍSICO") || "FISICO_MANUAL".equalsIgnoreCase(trim(document.integrityStatus()));
    }

    /**
     * 07 final consumer, 04 RUC, 05 national ID, 06 anything else.
     */
    private static String customerIdType(String id) {
        // Checked before the 13-digit rule because this final-consumer id also has thirteen
        // digits.
        if ("9999999999999".equals(id)) return "07";
        if (id.matches("\\d{13}")) return "04";
        if (id.matches("\\d{10}")) return "05";
        return "06";
    }

    /**
     * Whole rates print without decimals, so 30.0 gives "30" and 2.75 gives "2.75".
     */
    private static String rate(double value) {
        return Math.rint(value) == value ? Long.toString(Math.round(value)) : AtsXmlDocument.money(value);
    }

    private static String trim(String value) {
        // Null becomes an empty string, so callers can call equals, isBlank and matches without
        // null checks.
        return value == null ? "" : value.trim();
    }
}
