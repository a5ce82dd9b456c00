/*
 * Checks a parsed ATS tax annex and returns a flat list of issues instead of throwing, so every
 * problem in the file is reported in one pass. `validate` runs one pass per section in a fixed
 * order: informant header, purchases with their retentions, sales, annulled documents,
 * reimbursements, and finally the physical-sales total. Most sections work out the period's last
 * day from the `Anio`/`Mes` header and ask `AtsCatalogService` which codes are in force on that
 * day. Each check appends an `AtsValidationIssue` marked ERROR, ADVERTENCIA or INFO, tagged with a
 * section name and a record reference that the caller can show next to each message.
 */
package com.pritelor.taxengine.modules.ats.service;

import com.pritelor.taxengine.modules.ats.domain.AtsValidationIssue;
import com.pritelor.taxengine.modules.ats.domain.AtsXmlDocument;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import org.w3c.dom.Element;

public final class AtsValidator {

    /**
     * One catalog instance per validator. The helper methods share it, and every per-period code
     * lookup goes through it.
     */
    private final AtsCatalogService catalog = new AtsCatalogService();
    /**
     * STRICT resolution with `uuuu` rejects impossible calendar dates such as 31/02/2025 rather
     * than rolling them over. The same formatter backs both the format check and the
     * registration-date comparison.
     */
    private static final DateTimeFormatter dateFormatter =
            DateTimeFormatter.ofPattern("dd/MM/uuuu").withResolverStyle(ResolverStyle.STRICT);

    /**
     * Issues come back in section order. The header issues are first, and the cross-check of
     * `totalVentas` against the sales records is last.
     */
    public List<AtsValidationIssue> validate(AtsXmlDocument doc) {
        List<AtsValidationIssue> out = new ArrayList<>();
        // This fixed INFO entry is always added first, so the returned list is never empty, even
        // for a file with no problems at all.
        out.add(new AtsValidationIssue(AtsValidationIssue.Severity.INFO, "Perfil SRI", "Vigencia",
                "Estructura ATS vigente · Catálogo 06-08-2026 · Ficha técnica 07-02-2025 · at.xsd 02-12-2020"));
        validateInformant(doc, out);
        validatePurchases(doc, out);
        validateSales(doc, out);
        validateAnnulled(doc, out);
        validateReimbursements(doc, out);
        validateSalesTotal(doc, out);
        return out;
    }

    private void validateInformant(AtsXmlDocument doc, List<AtsValidationIssue> out) {
        requireNonBlank(out, "Informante", "TipoIDInformante", doc.header("TipoIDInformante"));
        // A blank type fails both this check and the required check above, so it produces two
        // errors.
        if (!"R".equals(doc.header("TipoIDInformante")))
            addError(out, "Informante", "TipoIDInformante", "El tipo de identificación del informante debe ser R.");
        requireNonBlank(out, "Informante", "IdInformante", doc.header("IdInformante"));
        String ruc = doc.header("IdInformante");
        // Skipped when blank, so an empty RUC is reported only once, by `requireNonBlank`.
        // Example: "1790012345001" passes, while a 13-digit value ending in "002" fails.
        if (!ruc.isBlank() && (!ruc.matches("\\d{13}") || !ruc.endsWith("001")))
            addError(out, "Informante", ruc, "El RUC informante debe tener 13 dígitos y terminar en 001.");
        requireNonBlank(out, "Informante", "razonSocial", doc.header("razonSocial"));
        String anyo = doc.header("Anio");
        String mes = doc.header("Mes");
        if (!anyo.matches("\\d{4}"))
            addError(out, "Informante", "Año", "Año inválido.");
        else {
            int year = Integer.parseInt(anyo);
            // The upper bound moves with the system clock: it is the current year plus one, so
            // next year's annex is still accepted.
            if (year < 2002 || year > LocalDate.now().getYear() + 1)
                addError(out, "Informante", "Año", "El año informado está fuera del rango esperado para ATS.");
        }
        // `month` stays 0 when `Mes` cannot be parsed. It keeps an out-of-range value such as 13,
        // because the assignment happens before the throw. Either way the semiannual check below
        // then also fails.
        int month = 0;
        try { month = Integer.parseInt(mes); if (month < 1 || month > 12) throw new IllegalArgumentException(); }
        catch (Exception ignored) { addError(out, "Informante", "Mes", "Mes inválido; use 01 a 12."); }
        String micro = doc.header("regimenMicroempresa");
        if (!micro.isBlank()) {
            // Presence of `regimenMicroempresa` marks the report as semiannual. Its value, its
            // month (06 or 12) and its year are then checked independently, so one bad header can
            // raise up to three errors here.
            if (!"SI".equalsIgnoreCase(micro))
                addError(out, "Informante", "regimenMicroempresa", "Para anexo mensual este campo no se envía; para reporte semestral debe contener únicamente SI.");
            if (month != 6 && month != 12)
                addError(out, "Informante", "regimenMicroempresa", "El reporte semestral RIMPE solo puede informar mes 06 (enero-junio) o 12 (julio-diciembre).");
            try {
                // A non-numeric year was already reported above, so a parse failure here is
                // swallowed to avoid a second error.
                if (Integer.parseInt(anyo) < 2020)
                    addError(out, "Informante", "regimenMicroempresa", "El esquema semestral aplica únicamente desde año fiscal 2020 en adelante.");
            } catch (Exception ignored) {}
        }
        String estab = doc.header("numEstabRuc");
        if (!estab.matches("\\d{3}") || "000".equals(estab))
            addError(out, "Informante", "numEstabRuc", "Debe contener tres dígitos y ser mayor a 000.");
        // Runs only when the format check above passed. The declared count must equal the number
        // of `ventaEst` records. Example: "002" with three records gives an error quoting 002 and
        // 3.
        if (estab.matches("\\d{3}") && !"000".equals(estab)) {
            try {
                int e = Integer.parseInt(estab);
                int actualRegistros = doc.salesByEstablishment().size();
                if (e != actualRegistros)
                    addError(out, "Ventas por establecimiento", "numEstabRuc",
                            "El número de establecimientos declarado (" + estab + ") debe coincidir con los registros ventaEst (" + actualRegistros + ").");
            } catch (Exception ignored) {}
        }
        if (!"IVA".equals(doc.header("codigoOperativo")))
            addError(out, "Informante", "codigoOperativo", "Para ATS el código operativo debe ser IVA.");
        if (AtsXmlDocument.num(doc.header("totalVentas")) < 0)
            addError(out, "Informante", "totalVentas", "El total de ventas no puede ser negativo.");
    }

    private void validatePurchases(AtsXmlDocument doc, List<AtsValidationIssue> out) {
        LocalDate periodEnd = resolvePeriodEnd(doc);
        // These code sets are resolved once per call and reused for every purchase in the loop.
        Set<String> purchaseProviderIds = catalogCodes(AtsCatalogService.Category.PURCHASE_ID, periodEnd);
        Set<String> supportCodes = catalogCodes(AtsCatalogService.Category.SUPPORT, periodEnd);
        Set<String> providerKinds = catalogCodes(AtsCatalogService.Category.PROVIDER_TYPE, periodEnd);
        // `checked` only counts loop iterations. It exists so that an empty purchase list yields a
        // single INFO entry.
        int checked = 0;
        Set<String> seen = new HashSet<>();
        for (Element compra : doc.purchases()) {
            checked++;
            // `ref` is the establishment-point-sequential key that prefixes every purchase
            // message. It becomes "" when all three fields are blank.
            String ref = buildLineKey(doc, compra);
            requireNonBlank(out, "Compras", ref + " codSustento", doc.text(compra, "codSustento"));
            requireNonBlank(out, "Compras", ref + " tpIdProv", doc.text(compra, "tpIdProv"));
            requireNonBlank(out, "Compras", ref + " idProv", doc.text(compra, "idProv"));
            requireNonBlank(out, "Compras", ref + " tipoComprobante", doc.text(compra, "tipoComprobante"));
            requireNonBlank(out, "Compras", ref + " parteRel", doc.text(compra, "parteRel"));
            requireNonBlank(out, "Compras", ref + " fechaRegistro", doc.text(compra, "fechaRegistro"));
            requireNonBlank(out, "Compras", ref + " establecimiento", doc.text(compra, "establecimiento"));
            requireNonBlank(out, "Compras", ref + " puntoEmision", doc.text(compra, "puntoEmision"));
            requireNonBlank(out, "Compras", ref + " secuencial", doc.text(compra, "secuencial"));
            requireNonBlank(out, "Compras", ref + " fechaEmision", doc.text(compra, "fechaEmision"));
            requireNonBlank(out, "Compras", ref + " autorizacion", doc.text(compra, "autorizacion"));
            String tipoComprobanteSustento = AtsCatalogService.normalizeDocumentCode(doc.text(compra, "tipoComprobante"));
            // Codes 04 and 05 are labelled NC and ND in the messages. A missing authorization or
            // any missing modified-document field only raises a warning here, on top of the
            // required-field error for `autorizacion`.
            if ("04".equals(tipoComprobanteSustento) || "05".equals(tipoComprobanteSustento)) {
                String tipoReferencia = "04".equals(tipoComprobanteSustento) ? "NC" : "ND";
                // An empty key is replaced by "sin número", so the message still reads sensibly.
                String etiquetaSecuencial = ref.isBlank() ? "sin número" : ref;
                String prefijo = "En la " + tipoReferencia + " número " + etiquetaSecuencial + " ";
                if (doc.text(compra, "autorizacion").isBlank())
                    addWarning(out, "Compras", etiquetaSecuencial, prefijo + "debe completar el número de autorización.");
                boolean faltaDocModificado = List.of("docModificado", "estabModificado", "ptoEmiModificado",
                        "secModificado", "autModificado").stream().anyMatch(tag -> doc.text(compra, tag).isBlank());
                if (faltaDocModificado)
                    addWarning(out, "Compras", etiquetaSecuencial, prefijo + "debe completar la información del documento relacionado.");
            }

            // Two separate checks run here: first the code must exist in the general document
            // catalog, then it must be allowed in the purchase section. A code that fails both
            // produces two errors.
            validateDocumentType(doc.text(compra, "tipoComprobante"), periodEnd, out, "Compras", ref);
            validateDocumentTypeForSection(doc.text(compra, "tipoComprobante"), catalog.purchaseDocumentTypes(periodEnd), out, "Compras", ref);
            // Code 18 gets its own explicit error, in addition to whatever the section list
            // reports.
            if ("18".equals(AtsCatalogService.normalizeDocumentCode(doc.text(compra, "tipoComprobante"))))
                addError(out, "Compras", ref + " tipoComprobante", "El código 18 corresponde a ventas y no puede informarse en compras.");
            validateDateField(out, "Compras", ref + " fechaRegistro", doc.text(compra, "fechaRegistro"));
            validateDateField(out, "Compras", ref + " fechaEmision", doc.text(compra, "fechaEmision"));
            validateAmounts(out, "Compras", ref, compra, doc, "baseNoGraIva", "baseImponible", "baseImpGrav", "baseImpExe", "montoIce", "montoIva", "valRetBien10", "valRetServ20", "valorRetBienes", "valRetServ50", "valorRetServicios", "valRetServ100", "totbasesImpReemb");
            // The duplicate key uses the raw, un-normalized field texts, so two records count as
            // duplicates only when all five values match exactly. Each repeat after the first gets
            // a warning.
            String key = doc.text(compra, "idProv") + "|" + doc.text(compra, "tipoComprobante") + "|" + doc.text(compra, "establecimiento") + "|" + doc.text(compra, "puntoEmision") + "|" + doc.text(compra, "secuencial");
            if (!seen.add(key)) addWarning(out, "Compras", ref, "Existe otra compra con proveedor/tipo/serie/secuencial iguales.");
            if (!doc.text(compra, "establecimiento").matches("\\d{3}")) addError(out, "Compras", ref, "El establecimiento debe tener 3 dígitos.");
            if (!doc.text(compra, "puntoEmision").matches("\\d{3}")) addError(out, "Compras", ref, "El punto de emisión debe tener 3 dígitos.");
            if (!doc.text(compra, "secuencial").matches("\\d{1,9}")) addError(out, "Compras", ref, "El secuencial debe contener de 1 a 9 dígitos.");
            String tpIdProv = doc.text(compra, "tpIdProv");
            String idProv = doc.text(compra, "idProv");
            // The provider type is compared as raw text against the catalog codes, so it must
            // match a catalog code character for character.
            if (!purchaseProviderIds.contains(tpIdProv))
                addError(out, "Compras", ref, "tpIdProv no pertenece a los códigos vigentes de COMPRA: 01 RUC, 02 cédula o 03 exterior.");
            if ("01".equals(tpIdProv) && !idProv.matches("\\d{13}")) addError(out, "Compras", ref, "Para tipo de proveedor 01 se espera RUC de 13 dígitos.");
            if ("02".equals(tpIdProv) && !idProv.matches("\\d{10}")) addError(out, "Compras", ref, "Para tipo de proveedor 02 se espera cédula de 10 dígitos.");
            // Type 03 requires both `tipoProv`, which must be in the provider-kind catalog, and
            // `denoProv`. For any other type, filling either field is an error.
            if ("03".equals(tpIdProv)) {
                String kind = doc.text(compra, "tipoProv");
                if (kind.isBlank()) addError(out, "Compras", ref, "Para pasaporte / identificación del exterior, tipoProv es obligatorio.");
                else if (!providerKinds.contains(kind)) addError(out, "Compras", ref, "tipoProv debe ser 01 Persona Natural o 02 Sociedad.");
                if (doc.text(compra, "denoProv").isBlank()) addError(out, "Compras", ref, "Para pasaporte / identificación del exterior, denoProv es obligatorio.");
            } else if (!doc.text(compra, "tipoProv").isBlank() || !doc.text(compra, "denoProv").isBlank()) {
                addError(out, "Compras", ref, "tipoProv y denoProv solo deben informarse cuando tpIdProv es 03 (pasaporte / exterior).");
            }
            String codSustento = doc.text(compra, "codSustento");
            if (!supportCodes.contains(codSustento))
                addError(out, "Compras", ref, "codSustento " + codSustento + " no corresponde a los sustentos vigentes para el período informado.");
            String parteRel = doc.text(compra, "parteRel");
            // Uppercasing with `Locale.ROOT` makes "si" and "No" acceptable, independent of the
            // JVM's default locale.
            if (!Set.of("SI", "NO").contains(parteRel.toUpperCase(Locale.ROOT))) addError(out, "Compras", ref, "parteRel debe ser SI o NO.");
            double bases = AtsXmlDocument.num(doc.text(compra, "baseNoGraIva")) + AtsXmlDocument.num(doc.text(compra, "baseImponible")) + AtsXmlDocument.num(doc.text(compra, "baseImpGrav")) + AtsXmlDocument.num(doc.text(compra, "baseImpExe"));
            // The sum of the four bases triggers a warning when it is zero or negative. A single
            // negative base also gets its own error from `validateAmounts`.
            if (bases <= 0) addWarning(out, "Compras", ref, "Todas las bases IVA están en cero; revise el comprobante.");
            // The 15 % reference check applies only to periods ending in 2025 or later, and only
            // when the taxed base is positive. A mismatch is reported as INFO, not as an error.
            if (periodEnd.getYear() >= 2025) {
                double baseGravada = AtsXmlDocument.num(doc.text(compra, "baseImpGrav"));
                if (baseGravada > 0) {
                    double ivaInformado = AtsXmlDocument.num(doc.text(compra, "montoIva"));
                    // The expected VAT is rounded HALF_UP to cents. Example: base 33.33 × 0.15 =
                    // 4.9995, which rounds to 5.00. A reported 4.99 then differs by 0.01 and does
                    // not exceed the tolerance, while 4.98 does.
                    double ivaReferencial = BigDecimal.valueOf(baseGravada).multiply(new BigDecimal("0.15")).setScale(2, RoundingMode.HALF_UP).doubleValue();
                    if (Math.abs(ivaInformado - ivaReferencial) > 0.01)
                        out.add(new AtsValidationIssue(AtsValidationIssue.Severity.INFO, "Compras", ref + " montoIva", "Informativo: el IVA registrado (" + AtsXmlDocument.money(ivaInformado) + ") no corresponde con el esperado (" + AtsXmlDocument.money(ivaReferencial) + ") al aplicar la referencia general del 15 %. Revise el XML y las tarifas especiales o mixtas antes de corregirlo."));
                }
            }
            String pagoLocExt = doc.text(compra, "pagoExterior/pagoLocExt");
            if (pagoLocExt.isBlank()) addWarning(out, "Compras", ref, "Falta pagoExterior/pagoLocExt. Revise pago local o exterior.");
            else if (!Set.of("01", "02").contains(pagoLocExt)) addError(out, "Compras", ref, "pagoLocExt debe ser 01 residente/EP o 02 no residente.");
            // Date-range checks run after the format checks, because `validateRegistrationDate`
            // stays silent on unparsable dates.
            validateRegistrationDate(doc, compra, out, ref);
            validatePaymentForms(doc, compra, out, "Compras", ref);
            // A 02 (non-resident) payment requires `tipoRegi`, plus at least one of the two
            // country fields.
            if ("02".equals(pagoLocExt)) {
                requireNonBlank(out, "Compras", ref + " tipoRegi", doc.text(compra, "pagoExterior/tipoRegi"));
                if (doc.text(compra, "pagoExterior/paisEfecPagoGen").isBlank() && doc.text(compra, "pagoExterior/paisEfecPago").isBlank())
                    addWarning(out, "Compras", ref, "Pago al exterior: falta país de pago/residencia según el régimen seleccionado.");
            }
            // Every purchase scans the whole retention list and keeps entries whose `purchase()`
            // is this exact `Element` object. Matching is by reference identity, so it relies on
            // `retentions()` and `purchases()` yielding the same node instances.
            for (AtsXmlDocument.RetentionRef ref2 : doc.retentions()) {
                if (ref2.purchase() != compra) continue;
                Element r = ref2.retention();
                String codRet = doc.text(r, "codRetAir");
                String porcentaje = doc.text(r, "porcentajeAir");
                requireNonBlank(out, "Retenciones", ref + " codRetAir", codRet);
                validateAmounts(out, "Retenciones", ref, r, doc, "baseImpAir", "porcentajeAir", "valRetAir");
                // An unknown AIR code, or a rate outside the catalog options, only raises a
                // warning. A blank rate skips the rate comparison entirely.
                Optional<AtsCatalogService.AirConcept> concept = catalog.airConcept(codRet, periodEnd);
                if (concept.isEmpty()) {
                    // The period is shown as month/year with zero padding. Example: a period
                    // ending 31 March 2025 prints 03/2025.
                    addWarning(out, "Retenciones", ref + " / " + codRet, "Código AIR no reconocido para el período " + String.format(Locale.ROOT, "%02d/%04d", periodEnd.getMonthValue(), periodEnd.getYear()) + ". Se conserva el valor del ATS para revisión.");
                } else if (!porcentaje.isBlank() && !catalog.rateMatches(concept.get(), porcentaje)) {
                    addWarning(out, "Retenciones", ref + " / " + codRet, "El porcentaje " + porcentaje + "% no coincide con las opciones del catálogo para el período. Regla: " + concept.get().rateLabel() + ". Contabix no modifica el valor importado automáticamente.");
                }
            }
        }
        if (checked == 0) out.add(new AtsValidationIssue(AtsValidationIssue.Severity.INFO, "Compras", "Sin registros", "No existen compras en el ATS actual."));
    }

    private void validateSales(AtsXmlDocument doc, List<AtsValidationIssue> out) {
        LocalDate periodEnd = resolvePeriodEnd(doc);
        Set<String> buyerTypes = catalogCodes(AtsCatalogService.Category.SALE_ID, periodEnd);
        Set<String> emissionTypes = catalogCodes(AtsCatalogService.Category.EMISSION_TYPE, periodEnd);
        int checked = 0;
        for (Element venta : doc.sales()) {
            checked++;
            // Sale references combine the client id and the document type, for example "0912345678
            // / 18". There is no duplicate detection for sales.
            String ref = doc.text(venta, "idCliente") + " / " + doc.text(venta, "tipoComprobante");
            requireNonBlank(out, "Ventas", ref + " tpIdCliente", doc.text(venta, "tpIdCliente"));
            requireNonBlank(out, "Ventas", ref + " idCliente", doc.text(venta, "idCliente"));
            requireNonBlank(out, "Ventas", ref + " parteRelVtas", doc.text(venta, "parteRelVtas"));
            requireNonBlank(out, "Ventas", ref + " tipoComprobante", doc.text(venta, "tipoComprobante"));
            requireNonBlank(out, "Ventas", ref + " tipoEmision", doc.text(venta, "tipoEmision"));
            requireNonBlank(out, "Ventas", ref + " numeroComprobantes", doc.text(venta, "numeroComprobantes"));
            validateDocumentType(doc.text(venta, "tipoComprobante"), periodEnd, out, "Ventas", ref);
            validateDocumentTypeForSection(doc.text(venta, "tipoComprobante"), catalog.saleDocumentTypes(periodEnd), out, "Ventas", ref);
            // `numeroComprobantes` is included so that a negative or non-numeric count is reported
            // here. The zero check comes further down.
            validateAmounts(out, "Ventas", ref, venta, doc, "numeroComprobantes", "baseNoGraIva", "baseImponible", "baseImpGrav", "montoIva", "montoIce", "valorRetIva", "valorRetRenta");
            String tp = doc.text(venta, "tpIdCliente");
            String id = doc.text(venta, "idCliente");
            if (!buyerTypes.contains(tp)) addError(out, "Ventas", ref, "tpIdCliente no pertenece a los códigos vigentes de VENTA para el período informado.");
            if ("04".equals(tp) && !id.matches("\\d{13}")) addError(out, "Ventas", ref, "Para tipo de cliente 04 se espera RUC de 13 dígitos.");
            if ("05".equals(tp) && !id.matches("\\d{10}")) addError(out, "Ventas", ref, "Para tipo de cliente 05 se espera cédula de 10 dígitos.");
            // A final-consumer client with another id is only a warning, not an error.
            if ("07".equals(tp) && !"9999999999999".equals(id)) addWarning(out, "Ventas", ref, "Consumidor final normalmente debe informarse con 9999999999999.");
            if ("06".equals(tp) && doc.text(venta, "tipoCliente").isBlank()) addWarning(out, "Ventas", ref, "Cliente exterior: complete tipoCliente/denominación cuando corresponda.");
            String parteRelVtas = doc.text(venta, "parteRelVtas");
            if (!Set.of("SI", "NO").contains(parteRelVtas.toUpperCase(Locale.ROOT))) addError(out, "Ventas", ref, "parteRelVtas debe ser SI o NO.");
            // The emission type is uppercased before the lookup, so "e" passes whenever the
            // catalog contains "E".
            if (!emissionTypes.contains(doc.text(venta, "tipoEmision").toUpperCase(Locale.ROOT))) addError(out, "Ventas", ref, "tipoEmision debe ser F (física) o E (electrónica).");
            validatePaymentForms(doc, venta, out, "Ventas", ref);
            if (AtsXmlDocument.num(doc.text(venta, "numeroComprobantes")) <= 0) addError(out, "Ventas", ref, "numeroComprobantes debe ser mayor a cero.");
        }
        if (checked == 0) out.add(new AtsValidationIssue(AtsValidationIssue.Severity.INFO, "Ventas", "Sin registros", "No existen ventas en el ATS actual."));
    }

    private void validateAnnulled(AtsXmlDocument doc, List<AtsValidationIssue> out) {
        LocalDate periodEnd = resolvePeriodEnd(doc);
        // Annulled ranges get required-field and document-type checks only. Their sequential
        // ranges and authorization format are not inspected.
        for (Element e : doc.anulled()) {
            String ref = doc.text(e, "establecimiento") + "-" + doc.text(e, "puntoEmision") + " " + doc.text(e, "secuencialInicio") + "/" + doc.text(e, "secuencialFin");
            requireNonBlank(out, "Anulados", ref + " tipoComprobante", doc.text(e, "tipoComprobante"));
            requireNonBlank(out, "Anulados", ref + " establecimiento", doc.text(e, "establecimiento"));
            requireNonBlank(out, "Anulados", ref + " puntoEmision", doc.text(e, "puntoEmision"));
            requireNonBlank(out, "Anulados", ref + " secuencialInicio", doc.text(e, "secuencialInicio"));
            requireNonBlank(out, "Anulados", ref + " secuencialFin", doc.text(e, "secuencialFin"));
            requireNonBlank(out, "Anulados", ref + " autorizacion", doc.text(e, "autorizacion"));
            validateDocumentType(doc.text(e, "tipoComprobante"), periodEnd, out, "Anulados", ref);
        }
    }


    private void validateReimbursements(AtsXmlDocument doc, List<AtsValidationIssue> out) {
        LocalDate periodEnd = resolvePeriodEnd(doc);
        for (AtsXmlDocument.ReimbursementRef ref : doc.reimbursements()) {
            // Reimbursement issues are keyed by the parent purchase's line key, so they group with
            // that purchase in the output.
            String compraRef = buildLineKey(doc, ref.purchase());
            Element reemb = ref.reimbursement();
            requireNonBlank(out, "Reembolsos", compraRef + " tipoComprobanteReemb", doc.text(reemb, "tipoComprobanteReemb"));
            requireNonBlank(out, "Reembolsos", compraRef + " tpIdProvReemb", doc.text(reemb, "tpIdProvReemb"));
            requireNonBlank(out, "Reembolsos", compraRef + " idProvReemb", doc.text(reemb, "idProvReemb"));
            requireNonBlank(out, "Reembolsos", compraRef + " fechaEmisionReemb", doc.text(reemb, "fechaEmisionReemb"));
            validateDocumentType(doc.text(reemb, "tipoComprobanteReemb"), periodEnd, out, "Reembolsos", compraRef);
            validateDateField(out, "Reembolsos", compraRef + " fechaEmisionReemb", doc.text(reemb, "fechaEmisionReemb"));
            validateAmounts(out, "Reembolsos", compraRef, reemb, doc, "baseImponibleReemb", "baseImpGravReemb", "baseNoGraIvaReemb", "baseImpExeReemb", "montoIceRemb", "montoIvaRemb");
        }
    }

    private void validateSalesTotal(AtsXmlDocument doc, List<AtsValidationIssue> out) {
        double total = 0.0;
        // Only physical (F) sales count toward the total. Code 04 records subtract their bases
        // instead of adding them. Example: an F invoice with bases 100 plus an F code-04 record
        // with base 30 gives 70.
        for (Element venta : doc.sales()) {
            String tipoEmision = doc.text(venta, "tipoEmision");
            if (!"F".equalsIgnoreCase(tipoEmision)) continue; // electrónica no entra en totalVentas físico
            double multiplicador = "04".equals(AtsCatalogService.normalizeDocumentCode(doc.text(venta, "tipoComprobante"))) ? -1.0 : 1.0;
            // Only three bases are summed here; `montoIva` and `montoIce` are left out.
            total += multiplicador * (AtsXmlDocument.num(doc.text(venta, "baseNoGraIva")) + AtsXmlDocument.num(doc.text(venta, "baseImponible")) + AtsXmlDocument.num(doc.text(venta, "baseImpGrav")));
        }
        double informado = AtsXmlDocument.num(doc.header("totalVentas"));
        // A difference of up to one cent is tolerated. A larger difference raises a warning, not
        // an error.
        if (Math.abs(total - informado) > 0.01)
            addWarning(out, "Cuadre", "totalVentas", "El encabezado reporta " + AtsXmlDocument.money(informado) + " y la facturación física (tipoEmision=F) suma " + AtsXmlDocument.money(total) + ". Use Recalcular totalVentas.");
    }

    private void validateDocumentType(String value, LocalDate periodEnd, List<AtsValidationIssue> out, String section, String ref) {
        // A null or blank code returns silently, because the required-field check in each section
        // already reports missing values.
        String raw = value == null ? "" : value.trim();
        if (raw.isBlank()) return;
        // Format is checked before the catalog lookup, so a non-numeric code such as "F1" gets one
        // clear error instead of a "not in table" error.
        if (!raw.matches("\\d{2,3}")) {
            addError(out, section, ref + " tipoComprobante",
                    "El tipo de comprobante debe tener 2 o 3 dígitos conforme a la ficha ATS (ej.: 01 - Factura). Valor actual: " + raw + ".");
            return;
        }
        String code = AtsCatalogService.normalizeDocumentCode(raw);
        Set<String> vigentes = catalogCodes(AtsCatalogService.Category.DOCUMENT, periodEnd);
        if (!vigentes.contains(code)) {
            addError(out, section, ref + " tipoComprobante", "El código " + raw + " no pertenece a la Tabla 4 de tipos de comprobante autorizados.");
        }
    }


    private void validateDocumentTypeForSection(String value, java.util.List<AtsCatalogService.Option> allowed,
                                                List<AtsValidationIssue> out, String section, String ref) {
        String code = AtsCatalogService.normalizeDocumentCode(value);
        if (code.isBlank()) return;
        // A null `allowed` list makes every non-blank code fail, so each such record gets an
        // error.
        boolean permitido = allowed != null && allowed.stream().anyMatch(o -> code.equals(o.code()));
        if (!permitido) {
            addError(out, section, ref + " tipoComprobante", "El código " + code + " existe en la Tabla 4, pero no está habilitado para la sección " + section + " según el tipo de transacción ATS vigente.");
        }
    }

    private void validatePaymentForms(AtsXmlDocument doc, Element owner, List<AtsValidationIssue> out, String section, String ref) {
        // Called once per purchase and once per sale, so the period and the payment-form catalog
        // are resolved again for every record.
        LocalDate periodEnd = resolvePeriodEnd(doc);
        Set<String> forms = catalogCodes(AtsCatalogService.Category.PAYMENT_FORM, periodEnd);
        for (String f : doc.values(owner, "formasDePago", "formaPago")) {
            // Values that are not two digits are errors. Well-formed codes missing from the period
            // catalog are only warnings.
            if (!f.matches("\\d{2}")) addError(out, section, ref, "Forma de pago inválida: " + f + ".");
            else if (!forms.contains(f)) addWarning(out, section, ref, "Forma de pago " + f + " no está vigente para este período según el catálogo ATS.");
        }
    }

    private Set<String> catalogCodes(AtsCatalogService.Category category, LocalDate periodEnd) {
        // `LinkedHashSet` removes duplicate option codes and keeps the catalog's order. Callers
        // only use it for membership tests.
        Set<String> codes = new LinkedHashSet<>();
        for (AtsCatalogService.Option option : catalog.options(category, periodEnd)) {
            codes.add(option.code());
        }
        return codes;
    }

    private void validateRegistrationDate(AtsXmlDocument doc, Element compra, List<AtsValidationIssue> out, String ref) {
        try {
            // Any failure here skips the whole check without adding an issue: a bad date, a
            // non-numeric `Anio` or `Mes`, or a missing field. Those problems are reported by
            // other checks.
            LocalDate emision = LocalDate.parse(doc.text(compra, "fechaEmision"), dateFormatter);
            LocalDate registro = LocalDate.parse(doc.text(compra, "fechaRegistro"), dateFormatter);
            if (registro.isBefore(emision)) addError(out, "Compras", ref, "fechaRegistro no puede ser anterior a fechaEmision.");
            int anio = Integer.parseInt(doc.header("Anio"));
            int mes = Integer.parseInt(doc.header("Mes"));
            if (doc.isSemiannual()) {
                // For semiannual files, `Mes` 6 means January–June, and any other month is treated
                // as July–December.
                int desde = mes == 6 ? 1 : 7;
                int hasta = mes == 6 ? 6 : 12;
                // The registration date must fall inside the declared semester of the declared
                // year. Example: Anio 2024, Mes 12 accepts 15/09/2024 but rejects 15/05/2024.
                if (registro.getYear() != anio || registro.getMonthValue() < desde || registro.getMonthValue() > hasta)
                    addError(out, "Compras", ref, "fechaRegistro debe pertenecer al semestre ATS informado (" + (mes == 6 ? "enero-junio" : "julio-diciembre") + ").");
            } else if (registro.getYear() != anio || registro.getMonthValue() != mes)
                addError(out, "Compras", ref, "fechaRegistro debe pertenecer al período ATS informado.");
        } catch (Exception ignored) {}
    }

    private void validateAmounts(List<AtsValidationIssue> out, String section, String ref, Element owner, AtsXmlDocument doc, String... tags) {
        for (String tag : tags) {
            String raw = doc.text(owner, tag);
            // Blank amounts are skipped here, because required-field checks handle absence.
            if (raw.isBlank()) continue;
            try {
                // A comma is accepted as the decimal separator: "12,50" parses as 12.5. Zero is
                // allowed, and only values below zero are flagged.
                if (Double.parseDouble(raw.replace(",", ".")) < 0) addError(out, section, ref + " " + tag, "Los montos ATS deben ser positivos.");
            } catch (Exception e) { addError(out, section, ref + " " + tag, "Valor numérico inválido: " + raw); }
        }
    }

    private void validateDateField(List<AtsValidationIssue> out, String section, String ref, String value) {
        // Null or blank is skipped. Only a value that is present but fails the strict pattern is
        // reported.
        if (value == null || value.isBlank()) return;
        try { LocalDate.parse(value, dateFormatter); }
        catch (DateTimeParseException e) { addError(out, section, ref, "Fecha inválida; use dd/mm/aaaa: " + value); }
    }

    private void requireNonBlank(List<AtsValidationIssue> out, String section, String ref, String value) {
        if (value == null || value.isBlank()) addError(out, section, ref, "Campo obligatorio vacío.");
    }

    private void addError(List<AtsValidationIssue> out, String section, String ref, String message) { out.add(new AtsValidationIssue(AtsValidationIssue.Severity.ERROR, section, ref, message)); }
    private void addWarning(List<AtsValidationIssue> out, String section, String ref, String message) { out.add(new AtsValidationIssue(AtsValidationIssue.Severity.ADVERTENCIA, section, ref, message)); }

    private String buildLineKey(AtsXmlDocument doc, Element compra) {
        // Stray dashes at either end are removed when outer fields are blank: a blank sequential
        // turns "001-002-" into "001-002", while a blank middle field keeps "001--5".
        return (doc.text(compra, "establecimiento") + "-" + doc.text(compra, "puntoEmision") + "-" + doc.text(compra, "secuencial")).replaceAll("^-+|-+$", "");
    }

    private int parseIntOrDefault(String raw, int defaultValue) {
        try { return Integer.parseInt(raw); } catch (Exception e) { return defaultValue; }
    }

    private static LocalDate resolvePeriodEnd(AtsXmlDocument doc) {
        // The current year and month are the fallback when the header values cannot be parsed, so
        // the catalog lookups still get a date.
        int year = LocalDate.now().getYear();
        int month = LocalDate.now().getMonthValue();
        try { year = Integer.parseInt(doc.header("Anio")); } catch (Exception ignored) {}
        try { month = Integer.parseInt(doc.header("Mes")); } catch (Exception ignored) {}
        // The month is clamped into range first: 0 becomes 1 and 13 becomes 12. Example: Anio
        // 2024, Mes 02 resolves to 2024-02-29.
        month = Math.max(1, Math.min(12, month));
        YearMonth ym = YearMonth.of(year, month);
        return ym.atEndOfMonth();
    }
}
