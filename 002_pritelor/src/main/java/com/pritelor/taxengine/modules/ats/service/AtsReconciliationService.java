/*
 * Compares the purchase and sale totals of an ATS XML with the documents stored for the same RUC
 * and period, and produces warnings for differences. compare reads the informant, year and month
 * from the header and loads stored documents for that month or semester. It splits them into
 * received and issued, sums their per-document tax totals, sums the matching ATS fields, and calls
 * addDifferenceIssue for counts, bases and VAT. An empty result is replaced by one INFO entry
 * saying the totals agree.
 */
package com.pritelor.taxengine.modules.ats.service;

import com.pritelor.taxengine.modules.ats.domain.AtsValidationIssue;
import com.pritelor.taxengine.modules.ats.domain.AtsXmlDocument;
import com.pritelor.taxengine.modules.sri.domain.SriEmittedDocument;
import com.pritelor.taxengine.modules.sri.extractor.SriAuxRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriDeclarationRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriDocumentRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriVatBreakdown;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public final class AtsReconciliationService {
    private final SriDocumentRepository documentRepository = new SriDocumentRepository();
    private final SriAuxRepository auxRepository = new SriAuxRepository();
    private final SriDeclarationRepository declarationRepository = new SriDeclarationRepository();

    public List<AtsValidationIssue> compare(AtsXmlDocument xml) {
        List<AtsValidationIssue> output = new ArrayList<>();
        String ruc = xml.header("IdInformante");
        int year = parseIntOrZero(xml.header("Anio"));
        int month = parseIntOrZero(xml.header("Mes"));
        // A header value that is blank or not an integer stops the comparison with a single INFO
        // issue.
        if (ruc.isBlank() || year == 0 || month == 0) {
            return List.of(new AtsValidationIssue(AtsValidationIssue.Severity.INFO,
                    "Conciliación", "Sin contexto",
                    "Complete RUC, año y mes para comparar contra la base SRI."));
        }
        // Semiannual returns cover a half year: month 6 selects January to June, and any other
        // month selects July to December. Monthly returns use their own month only. A month
        // outside 1–12 makes YearMonth.of throw.
        int fromMonth = isSemiannualPeriod(xml) ? (month == 6 ? 1 : 7) : month;
        int toMonth = isSemiannualPeriod(xml) ? (month == 6 ? 6 : 12) : month;
        LocalDate from = YearMonth.of(year, fromMonth).atDay(1);
        LocalDate to = YearMonth.of(year, toMonth).atEndOfMonth();
        List<SriEmittedDocument> sri = documentRepository.listForCompanyPeriod(ruc, from, to);
        // Received documents are compared with ATS purchases and issued ones with sales. Both must
        // be tax documents and included for the 104 return.
        List<SriEmittedDocument> receivedSri = sri.stream()
                .filter(item -> "RECIBIDO".equalsIgnoreCase(item.direction()))
                .filter(this::isTaxDocumentRecord)
                .filter(this::isIncludedFor104).toList();
        List<SriEmittedDocument> issuedSri = sri.stream()
                .filter(item -> "EMITIDO".equalsIgnoreCase(item.direction()))
                .filter(this::isTaxDocumentRecord)
                .filter(this::isIncludedFor104).toList();
        double receivedBase = 0, receivedVat = 0, emittedBase = 0, emittedVat = 0;
        for (SriEmittedDocument item : receivedSri) {
            // Each document's base is the sum of all rate buckets from its stored tax totals.
            SriVatBreakdown vat = SriVatBreakdown.from(auxRepository.taxTotals(item.id()));
            receivedBase += totalBase(vat);
            receivedVat += vat.vatTotal();
        }
        for (SriEmittedDocument item : issuedSri) {
            SriVatBreakdown vat = SriVatBreakdown.from(auxRepository.taxTotals(item.id()));
            emittedBase += totalBase(vat);
            emittedVat += vat.vatTotal();
        }
        double atsPurchaseBase = 0, atsPurchaseVat = 0, atsSaleBase = 0, atsSaleVat = 0;
        for (Element purchase : xml.purchases()) {
            // Purchase bases add four fields including baseImpExe, while sale bases below add only
            // three.
            atsPurchaseBase += readXmlAmount(xml, purchase, "baseNoGraIva")
                    + readXmlAmount(xml, purchase, "baseImponible")
                    + readXmlAmount(xml, purchase, "baseImpGrav")
                    + readXmlAmount(xml, purchase, "baseImpExe");
            atsPurchaseVat += readXmlAmount(xml, purchase, "montoIva");
        }
        for (Element sale : xml.sales()) {
            atsSaleBase += readXmlAmount(xml, sale, "baseNoGraIva")
                    + readXmlAmount(xml, sale, "baseImponible")
                    + readXmlAmount(xml, sale, "baseImpGrav");
            atsSaleVat += readXmlAmount(xml, sale, "montoIva");
        }
        // Counts use zero tolerance, so any difference warns; money amounts use one cent.
        addDifferenceIssue(output, "Compras", "Cantidad",
                xml.purchases().size(), receivedSri.size(), 0);
        addDifferenceIssue(output, "Compras", "Bases",
                atsPurchaseBase, receivedBase, 0.01);
        addDifferenceIssue(output, "Compras", "IVA",
                atsPurchaseVat, receivedVat, 0.01);
        // The ATS sales count sums numeroComprobantes, since each sale element carries its own
        // document count. Each value is truncated to int.
        addDifferenceIssue(output, "Ventas", "Documentos / resúmenes",
                xml.sales().stream().mapToInt(sale -> (int) AtsXmlDocument.num(
                        xml.text(sale, "numeroComprobantes"))).sum(),
                issuedSri.size(), 0);
        addDifferenceIssue(output, "Ventas", "Bases",
                atsSaleBase, emittedBase, 0.01);
        addDifferenceIssue(output, "Ventas", "IVA",
                atsSaleVat, emittedVat, 0.01);
        if (output.isEmpty()) {
            output.add(new AtsValidationIssue(AtsValidationIssue.Severity.INFO,
                    "Conciliación", "Base SRI",
                    "Los principales totales ATS coinciden con la base documental SRI del "
                            + (isSemiannualPeriod(xml) ? "semestre" : "período mensual") + " informado."));
        }
        return output;
    }

    private boolean isSemiannualPeriod(AtsXmlDocument xml) {
        return xml != null && xml.isSemiannual();
    }

    private boolean isTaxDocumentRecord(SriEmittedDocument item) {
        return item != null && item.documentType() != null && item.documentType().isTaxDocument();
    }

    private boolean isIncludedFor104(SriEmittedDocument item) {
        // Documents without an id cannot be checked against the declaration repository and are
        // kept.
        return item == null || item.id() == null
                || declarationRepository.isIncludedFor104Ats(item.id());
    }

    private double totalBase(SriVatBreakdown vat) {
        // Adds every rate bucket, so the base does not depend on which rates a document used.
        return vat.base0() + vat.noObjectBase() + vat.exemptBase()
                + vat.base5() + vat.base8() + vat.base12()
                + vat.base15() + vat.otherBase();
    }

    private double readXmlAmount(AtsXmlDocument xml, Element element, String name) {
        return AtsXmlDocument.num(xml.text(element, name));
    }

    private int parseIntOrZero(String value) {
        // Null or non-numeric text gives 0, which compare treats as a missing header value.
        try { return Integer.parseInt(value); } catch (Exception ignored) { return 0; }
    }

    private void addDifferenceIssue(List<AtsValidationIssue> output, String group,
                                    String label, double atsValue, double sriValue,
                                    double tolerance) {
        // The difference is ATS minus the stored value. For example, ATS 100.00 against 99.98
        // differs by 0.02, which is above the 0.01 tolerance, so a warning is added.
        if (Math.abs(atsValue - sriValue) > tolerance) {
            output.add(new AtsValidationIssue(AtsValidationIssue.Severity.ADVERTENCIA,
                    "Conciliación " + group, label,
                    "ATS: " + AtsXmlDocument.money(atsValue) + " · Base SRI: "
                            + AtsXmlDocument.money(sriValue) + " · Diferencia: "
                            + AtsXmlDocument.money(atsValue - sriValue)));
        }
    }
}
