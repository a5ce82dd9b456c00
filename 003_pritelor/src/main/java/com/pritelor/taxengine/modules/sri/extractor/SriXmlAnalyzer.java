/*
 * Reads a UTF-8 SRI XML file and flattens it into one Analysis record of header strings, amounts
 * as doubles, and lists of lines, tax totals, retentions, payments and extra fields. analyze is
 * the only entry point. It removes byte-order marks and parses the file. If the root is or
 * contains an autorizacion wrapper without its own infoTributaria, it records the authorization
 * data and re-parses the embedded comprobante text as the real document. Every later lookup goes
 * through findDescendant, childText and firstNonBlankText, which search the whole subtree by tag
 * name and return blanks for absent elements instead of throwing. The class keeps no state between
 * calls.
 */
package com.pritelor.taxengine.modules.sri.extractor;

import com.pritelor.taxengine.modules.sri.domain.SriDocumentType;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class SriXmlAnalyzer {
    /**
     * Flat result of analyze. String fields are empty rather than null when the source tag is
     * missing, and amounts are 0.0 when missing or unparseable. retentions is empty for every type
     * except COMPROBANTE_RETENCION.
     */
    public record Analysis(
            SriDocumentType documentType,
            String xmlVersion,
            String authorizationDate,
            String authorizationStatus,
            String authorizationNumber,
            String fiscalPeriod,
            String subjectIdType,
            String relatedDocument,
            String relatedDate,
            String reason,
            String issuerRuc,
            String issuerName,
            String commercialName,
            String recipientId,
            String recipientName,
            String recipientAddress,
            String accessKey,
            String establishment,
            String issuePoint,
            String sequential,
            String issueDate,
            String address,
            String establishmentAddress,
            String specialTaxpayer,
            String obligedAccounting,
            String currency,
            String paymentMethods,
            String environment,
            String emissionType,
            String rimpeRegime,
            String retentionAgent,
            double subtotal,
            double discount,
            double vat,
            double total,
            double tip,
            List<DetailData> details,
            List<TaxTotalData> taxTotals,
            List<RetentionData> retentions,
            List<PaymentData> payments,
            List<AdditionalFieldData> additionalInfo) {
    }

    /**
     * One item line. lineNo counts only the kept entries, starting at 1. The three VAT fields come
     * from impuesto children with codigo "2" and stay blank or zero when there is none.
     */
    public record DetailData(int lineNo, String mainCode, String auxiliaryCode, String description,
                             double quantity, double unitPrice, double discount, double subtotal,
                             String vatPercentageCode, double vatRate, double vatAmount) {
    }

    /**
     * One totalImpuesto entry in document order. rate goes through SriVatBreakdown.effectiveRate
     * only when taxCode is "2"; otherwise it is the raw tarifa or porcentajeIva value.
     */
    public record TaxTotalData(int lineNo, String taxCode, String percentageCode, double rate,
                               double taxableBase, double value) {
    }

    /**
     * One retained tax line paired with its support document data. parseRetention may split
     * establishment, issue point and sequential out of a digits-only support number.
     */
    public record RetentionData(int lineNo, String supportType, String supportEstablishment,
                                String supportIssuePoint, String supportSequential, String supportDate,
                                String taxCode, String retentionCode, double baseAmount,
                                double percentage, double retainedValue) {
    }

    /**
     * Built only for pago elements with a non-blank formaPago, and its code also feeds the
     * deduplicated paymentMethods string.
     */
    public record PaymentData(String code, double total, String term, String timeUnit) {
    }

    public record AdditionalFieldData(String name, String value) {
    }

    /**
     * Order matters: the wrapper is unwrapped before infoTributaria is looked up, because the
     * embedded comprobante is text and its elements are not in the outer tree until re-parsed.
     * Throws IllegalArgumentException when the final document has no infoTributaria, and passes
     * I/O and parse errors to the caller.
     */
    public Analysis analyze(Path path) throws Exception {
        // A byte-order mark before the XML declaration makes the parser reject the input, so every
        // U+FEFF in the string is removed first.
        String outerXml = Files.readString(path, StandardCharsets.UTF_8).replace("\uFEFF", "");
        Document outer = parseXml(outerXml);
        Element outerRoot = outer.getDocumentElement();

        Document document = outer;
        String authorizationDate = "";
        String authorizationStatus = "";
        String authorizationNumber = "";

        // The wrapper is accepted as the root itself, compared case-insensitively, or as any
        // descendant with the exact name autorizacion.
        Element authorization = "autorizacion".equalsIgnoreCase(outerRoot.getNodeName())
                ? outerRoot
                : findDescendant(outerRoot, "autorizacion");
        // If infoTributaria is already in the outer tree, the file is not wrapped text and the
        // authorization fields stay blank. A blank comprobante leaves document as the outer tree,
        // which then fails the infoTributaria check below.
        if (authorization != null && findDescendant(outerRoot, "infoTributaria") == null) {
            authorizationDate = childText(authorization, "fechaAutorizacion");
            authorizationStatus = childText(authorization, "estado");
            authorizationNumber = childText(authorization, "numeroAutorizacion");
            String comprobante = childText(authorization, "comprobante");
            if (!comprobante.isBlank()) {
                // The text content of comprobante is itself an XML document, so it needs a
                // separate parse.
                document = parseXml(comprobante);
            }
        }

        Element root = document.getDocumentElement();
        Element infoTributaria = findDescendant(root, "infoTributaria");
        if (infoTributaria == null) {
            throw new IllegalArgumentException("XML sin infoTributaria");
        }

        // codDoc is tried first. The root element name is used only when the code maps to
        // DESCONOCIDO, so an unrecognized codDoc still gets a second chance.
        SriDocumentType type = SriDocumentType.fromCode(childText(infoTributaria, "codDoc"));
        if (type == SriDocumentType.DESCONOCIDO) {
            type = SriDocumentType.fromRoot(root.getNodeName());
        }

        // For DESCONOCIDO or any unlisted type, info is null. Every childText and
        // firstNonBlankText call on it then returns an empty string, so those amounts become 0.0.
        Element infoSpecific = switch (type) {
            case FACTURA -> findDescendant(root, "infoFactura");
            case LIQUIDACION_COMPRA -> findDescendant(root, "infoLiquidacionCompra");
            case NOTA_CREDITO -> findDescendant(root, "infoNotaCredito");
            case NOTA_DEBITO -> findDescendant(root, "infoNotaDebito");
            case GUIA_REMISION -> findDescendant(root, "infoGuiaRemision");
            case COMPROBANTE_RETENCION -> findDescendant(root, "infoCompRetencion");
            default -> null;
        };

        Element info = infoSpecific;
        // Candidate tags run buyer, supplier, retained subject, recipient. The first non-blank
        // value wins, so a block holding two of them reports the earlier one.
        String recipientId = firstNonBlankText(info, "identificacionComprador", "identificacionProveedor",
                "identificacionSujetoRetenido", "identificacionDestinatario");
        String recipientName = firstNonBlankText(info, "razonSocialComprador", "razonSocialProveedor",
                "razonSocialSujetoRetenido", "razonSocialDestinatario");
        String recipientAddress = firstNonBlankText(info, "direccionComprador", "direccionProveedor",
                "direccionSujetoRetenido", "dirDestinatario");
        String subjectIdType = firstNonBlankText(info, "tipoIdentificacionComprador", "tipoIdentificacionProveedor",
                "tipoIdentificacionSujetoRetenido");

        // A remission guide can keep its recipient in a destinatario element outside the info
        // block. Only the first destinatario in the document is read, and a missing one leaves all
        // three values blank.
        if (type == SriDocumentType.GUIA_REMISION && recipientId.isBlank()) {
            Element destinatario = findDescendant(root, "destinatario");
            recipientId = childText(destinatario, "identificacionDestinatario");
            recipientName = childText(destinatario, "razonSocialDestinatario");
            recipientAddress = firstNonBlankText(destinatario, "dirDestinatario", "direccionDestinatario");
        }

        String accessKey = childText(infoTributaria, "claveAcceso");
        // Without an authorization wrapper the access key is used as the authorization number, so
        // authorizationNumber ends up blank only when claveAcceso is blank too.
        if (authorizationNumber.isBlank()) {
            authorizationNumber = accessKey;
        }

        // The modified-document tag is preferred over the support tag, and the support emission
        // date over the modified one.
        String relatedDocument = firstNonBlankText(info, "numDocModificado", "numDocSustento");
        String relatedDate = firstNonBlankText(info, "fechaEmisionDocSustento", "fechaEmisionDocModificado");
        String reason = firstNonBlankText(info, "motivo", "razonModificacion");

        // Both spellings of the subtotal tag are accepted. parseAmount turns missing or malformed
        // text into 0.0.
        double subtotal = parseAmount(firstNonBlankText(info, "totalSinImpuestos", "totalSinImpuesto"));
        double discount = parseAmount(childText(info, "totalDescuento"));
        List<TaxTotalData> taxTotals = parseTaxTotals(root);
        // VAT is the sum of the tax-total values whose code is "2". For example, entries of 12.00
        // and 3.00 give 15.00.
        double vat = taxTotals.stream()
                .filter(data -> "2".equals(data.taxCode()))
                .mapToDouble(TaxTotalData::value)
                .sum();
        // When the sum is exactly 0.0, including when there are no tax totals, sumVatTotals
        // recomputes it directly from the totalImpuesto elements.
        if (vat == 0.0) {
            vat = sumVatTotals(root);
        }

        // The first non-blank of importeTotal, valorModificacion and valorTotal is used, in that
        // order.
        double total = parseAmount(firstNonBlankText(info, "importeTotal", "valorModificacion", "valorTotal"));
        // A retention receipt may have none of those tags. Its total is then the sum of every
        // valorRetenido in the document, so 10.00 and 2.50 give 12.50.
        if (type == SriDocumentType.COMPROBANTE_RETENCION && total == 0.0) {
            total = sumTexts(root, "valorRetenido");
        }

        double tip = parseAmount(childText(info, "propina"));
        List<DetailData> details = parseDetails(root);
        // Retention lines are parsed only for COMPROBANTE_RETENCION; every other type gets an
        // immutable empty list.
        List<RetentionData> retentions = type == SriDocumentType.COMPROBANTE_RETENCION
                ? parseRetentions(root)
                : List.of();
        List<PaymentData> payments = parsePayments(root);
        List<AdditionalFieldData> additionalInfo = parseAdditionalFields(root);

        // Fields not gathered above are read here. infoTributaria supplies issuer and numbering
        // data and info supplies dates and flags. The RIMPE and retention-agent flags are searched
        // anywhere under root, and a missing version attribute yields an empty string.
        return new Analysis(
                type,
                root.getAttribute("version"),
                authorizationDate,
                authorizationStatus,
                authorizationNumber,
                childText(info, "periodoFiscal"),
                subjectIdType,
                relatedDocument,
                relatedDate,
                reason,
                childText(infoTributaria, "ruc"),
                childText(infoTributaria, "razonSocial"),
                childText(infoTributaria, "nombreComercial"),
                recipientId,
                recipientName,
                recipientAddress,
                accessKey,
                childText(infoTributaria, "estab"),
                childText(infoTributaria, "ptoEmi"),
                childText(infoTributaria, "secuencial"),
                childText(info, "fechaEmision"),
                childText(infoTributaria, "dirMatriz"),
                childText(info, "dirEstablecimiento"),
                childText(info, "contribuyenteEspecial"),
                childText(info, "obligadoContabilidad"),
                childText(info, "moneda"),
                joinPaymentCodes(payments),
                childText(infoTributaria, "ambiente"),
                childText(infoTributaria, "tipoEmision"),
                firstNonBlankText(root, "contribuyenteRimpe", "regimenMicroempresas", "regimenMicroempresa"),
                firstNonBlankText(root, "agenteRetencion"),
                subtotal,
                discount,
                vat,
                total,
                tip,
                details,
                taxTotals,
                retentions,
                payments,
                additionalInfo);
    }

    /**
     * Collects detalle elements at any depth in document order. When none is kept, it falls back
     * to motivo elements so that reason-and-value documents still get rows.
     */
    private List<DetailData> parseDetails(Element root) {
        List<DetailData> output = new ArrayList<>();
        NodeList nodes = root.getElementsByTagName("detalle");
        // line advances only for kept entries, so skipped detalle elements leave no gaps in
        // lineNo.
        int line = 1;
        for (int i = 0; i < nodes.getLength(); i++) {
            if (!(nodes.item(i) instanceof Element detail)) {
                continue;
            }
            String description = childText(detail, "descripcion");
            String mainCode = firstNonBlankText(detail, "codigoPrincipal", "codigoInterno");
            // A detalle with no description and no principal or internal code is treated as empty
            // and skipped.
            if (description.isBlank() && mainCode.isBlank()) {
                continue;
            }

            String vatCode = "";
            double vatRate = 0.0;
            double vatAmount = 0.0;
            // Only impuesto elements with codigo "2" count. The first one fixes vatCode, vatRate
            // is recomputed for each so the last one wins, and vatAmount sums all their valor
            // values.
            NodeList taxes = detail.getElementsByTagName("impuesto");
            for (int j = 0; j < taxes.getLength(); j++) {
                if (!(taxes.item(j) instanceof Element tax)) {
                    continue;
                }
                if (!"2".equals(childText(tax, "codigo"))) {
                    continue;
                }
                if (vatCode.isBlank()) {
                    vatCode = childText(tax, "codigoPorcentaje");
                }
                double rate = parseAmount(firstNonBlankText(tax, "tarifa", "porcentajeIva"));
                double base = parseAmount(childText(tax, "baseImponible"));
                double value = parseAmount(childText(tax, "valor"));
                // Every call gets the first matching element's percentage code, not the current
                // one's, together with this element's rate, base and value.
                vatRate = SriVatBreakdown.effectiveRate(vatCode, rate, base, value);
                vatAmount += value;
            }

            output.add(new DetailData(
                    line++,
                    mainCode,
                    firstNonBlankText(detail, "codigoAuxiliar", "codigoAdicional"),
                    description,
                    parseAmount(childText(detail, "cantidad")),
                    parseAmount(childText(detail, "precioUnitario")),
                    parseAmount(childText(detail, "descuento")),
                    parseAmount(childText(detail, "precioTotalSinImpuesto")),
                    vatCode,
                    vatRate,
                    vatAmount));
        }

        // When no detalle was kept, each motivo with a razon or valor becomes a line of quantity
        // 1.0 whose unit price and subtotal both equal the value. For example, valor 25.50 gives
        // 1.0 x 25.50 = 25.50, with no VAT data, numbered from 1.
        if (output.isEmpty()) {
            NodeList motivos = root.getElementsByTagName("motivo");
            for (int i = 0; i < motivos.getLength(); i++) {
                if (!(motivos.item(i) instanceof Element motivo)) {
                    continue;
                }
                String reason = childText(motivo, "razon");
                String value = childText(motivo, "valor");
                if (reason.isBlank() && value.isBlank()) {
                    continue;
                }
                double amount = parseAmount(value);
                output.add(new DetailData(line++, "", "", reason, 1.0, amount, 0.0, amount, "", 0.0, 0.0));
            }
        }
        return output;
    }

    /**
     * Every totalImpuesto at any depth becomes one entry with no filtering of blank codes,
     * numbered from 1 in document order.
     */
    private List<TaxTotalData> parseTaxTotals(Element root) {
        List<TaxTotalData> output = new ArrayList<>();
        NodeList nodes = root.getElementsByTagName("totalImpuesto");
        int line = 1;
        for (int i = 0; i < nodes.getLength(); i++) {
            if (!(nodes.item(i) instanceof Element tax)) {
                continue;
            }
            String taxCode = childText(tax, "codigo");
            String percentageCode = childText(tax, "codigoPorcentaje");
            double base = parseAmount(childText(tax, "baseImponible"));
            double value = parseAmount(childText(tax, "valor"));
            // tarifa is preferred over porcentajeIva. For code "2" the parsed rate is then
            // replaced by SriVatBreakdown.effectiveRate, given the percentage code, base and
            // value.
            double rate = parseAmount(firstNonBlankText(tax, "tarifa", "porcentajeIva"));
            if ("2".equals(taxCode)) {
                rate = SriVatBreakdown.effectiveRate(percentageCode, rate, base, value);
            }
            output.add(new TaxTotalData(line++, taxCode, percentageCode, rate, base, value));
        }
        return output;
    }

    /**
     * Entries without formaPago are dropped. total, plazo and unidadTiempo default to 0.0 or empty
     * strings when absent.
     */
    private List<PaymentData> parsePayments(Element root) {
        List<PaymentData> output = new ArrayList<>();
        NodeList nodes = root.getElementsByTagName("pago");
        for (int i = 0; i < nodes.getLength(); i++) {
            if (!(nodes.item(i) instanceof Element payment)) {
                continue;
            }
            String code = childText(payment, "formaPago");
            if (code.isBlank()) {
                continue;
            }
            output.add(new PaymentData(
                    code,
                    parseAmount(childText(payment, "total")),
                    childText(payment, "plazo"),
                    childText(payment, "unidadTiempo")));
        }
        return output;
    }

    /**
     * The LinkedHashSet keeps first-seen order and drops repeats, so codes 01, 20, 01 join to "01,
     * 20"; an empty list gives an empty string.
     */
    private String joinPaymentCodes(List<PaymentData> payments) {
        Set<String> codes = new LinkedHashSet<>();
        for (PaymentData payment : payments) {
            if (!payment.code().isBlank()) {
                codes.add(payment.code());
            }
        }
        return String.join(", ", codes);
    }

    /**
     * Explicit campoAdicional entries come first, then labelled values pulled from transport and
     * support tags. seen holds lower-cased labels so that a derived field never repeats a label
     * already present.
     */
    private List<AdditionalFieldData> parseAdditionalFields(Element root) {
        List<AdditionalFieldData> output = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        NodeList nodes = root.getElementsByTagName("campoAdicional");
        for (int i = 0; i < nodes.getLength(); i++) {
            if (!(nodes.item(i) instanceof Element field)) {
                continue;
            }
            String name = field.getAttribute("nombre").trim();
            // The null check turns a missing text content into an empty value before trimming.
            String value = field.getTextContent() == null ? "" : field.getTextContent().trim();
            if (name.isBlank() && value.isBlank()) {
                continue;
            }
            // A field with a value but no nombre attribute gets the label Información. Several
            // such fields are all kept, because only derived fields consult seen.
            String safeName = name.isBlank() ? "Información" : name;
            output.add(new AdditionalFieldData(safeName, value));
            seen.add(safeName.toLowerCase(java.util.Locale.ROOT));
        }
        // Each call adds at most one field, using the first non-blank of its tags anywhere under
        // root; the call order sets the order of the added fields.
        addAdditionalField(output, seen, root, "Guía de remisión", "guiaRemision");
        addAdditionalField(output, seen, root, "Placa", "placa");
        addAdditionalField(output, seen, root, "Dirección de partida", "dirPartida");
        addAdditionalField(output, seen, root, "Transportista", "razonSocialTransportista");
        addAdditionalField(output, seen, root, "Tipo ID transportista", "tipoIdentificacionTransportista");
        addAdditionalField(output, seen, root, "Identificación transportista",
                "rucTransportista", "identificacionTransportista");
        addAdditionalField(output, seen, root, "Inicio transporte", "fechaIniTransporte");
        addAdditionalField(output, seen, root, "Fin transporte", "fechaFinTransporte");
        addAdditionalField(output, seen, root, "Motivo traslado", "motivoTraslado");
        addAdditionalField(output, seen, root, "Ruta", "ruta");
        addAdditionalField(output, seen, root, "Documento aduanero", "docAduaneroUnico");
        addAdditionalField(output, seen, root, "Establecimiento destino", "codEstabDestino");
        addAdditionalField(output, seen, root, "Documento sustento", "numDocSustento");
        addAdditionalField(output, seen, root, "Código documento sustento", "codDocSustento");
        return output;
    }

    /**
     * Returns without adding when no tag has text, or when the label, compared case-insensitively,
     * was already added explicitly or by an earlier call.
     */
    private static void addAdditionalField(
            List<AdditionalFieldData> output,
            Set<String> seen,
            Element root,
            String label,
            String... tags) {
        String value = firstNonBlankText(root, tags);
        if (value.isBlank() || seen.contains(label.toLowerCase(java.util.Locale.ROOT))) {
            return;
        }
        output.add(new AdditionalFieldData(label, value));
        seen.add(label.toLowerCase(java.util.Locale.ROOT));
    }

    /**
     * Reads retencion elements when the document has any. Only otherwise does it read impuesto
     * elements, keeping those with a non-blank codigoRetencion. Each line is linked to its nearest
     * enclosing docSustento, if any.
     */
    private List<RetentionData> parseRetentions(Element root) {
        List<RetentionData> output = new ArrayList<>();
        NodeList retentions = root.getElementsByTagName("retencion");
        int line = 1;
        // The two layouts are exclusive: a single retencion element means no impuesto element is
        // read.
        if (retentions.getLength() > 0) {
            for (int i = 0; i < retentions.getLength(); i++) {
                if (!(retentions.item(i) instanceof Element retention)) {
                    continue;
                }
                Element docSupport = findAncestor(retention, "docSustento");
                output.add(parseRetention(line++, retention, docSupport, root));
            }
            return output;
        }

        NodeList impuestos = root.getElementsByTagName("impuesto");
        for (int i = 0; i < impuestos.getLength(); i++) {
            if (!(impuestos.item(i) instanceof Element retention)
                    || childText(retention, "codigoRetencion").isBlank()) {
                continue;
            }
            Element docSupport = findAncestor(retention, "docSustento");
            output.add(parseRetention(line++, retention, docSupport, root));
        }
        return output;
    }

    private RetentionData parseRetention(
            int line,
            Element retention,
            Element docSupport,
            Element root) {
        // Without an enclosing docSustento the support fields are searched from root, so every
        // such line shares the first matching support data in the document.
        Element support = docSupport == null ? root : docSupport;
        String supportType = firstNonBlankText(support, "codDocSustento", "codSustento", "tipoDocSustento");
        // Non-digits are stripped, so 001-002-000000123 becomes 001002000000123.
        String supportNumber = firstNonBlankText(support, "numDocSustento", "numeroDocSustento")
                .replaceAll("\\D", "");
        String establishment = childText(support, "estabDocSustento");
        String issuePoint = childText(support, "ptoEmiDocSustento");
        String sequential = childText(support, "secDocSustento");
        // When any part is missing and at least 15 digits remain, all three parts are taken from
        // the number: the first three digits, the next three and the last nine. So 001002000000123
        // gives 001, 002 and 000000123, and extra middle digits in longer numbers are ignored.
        if ((establishment.isBlank() || issuePoint.isBlank() || sequential.isBlank()) && supportNumber.length() >= 15) {
            establishment = supportNumber.substring(0, 3);
            issuePoint = supportNumber.substring(3, 6);
            sequential = supportNumber.substring(supportNumber.length() - 9);
        }
        return new RetentionData(
                line,
                supportType,
                establishment,
                issuePoint,
                sequential,
                firstNonBlankText(support, "fechaEmisionDocSustento", "fechaEmisionSustento"),
                childText(retention, "codigo"),
                childText(retention, "codigoRetencion"),
                parseAmount(childText(retention, "baseImponible")),
                parseAmount(childText(retention, "porcentajeRetener")),
                parseAmount(childText(retention, "valorRetenido")));
    }

    /**
     * Walks up from the node's parent to the document and returns the nearest element with that
     * exact name, or null. The start node itself is never matched.
     */
    private static Element findAncestor(Node start, String nodeName) {
        Node current = start == null ? null : start.getParentNode();
        while (current != null) {
            if (current instanceof Element element && nodeName.equals(element.getNodeName())) {
                return element;
            }
            current = current.getParentNode();
        }
        return null;
    }

    /**
     * Namespace awareness is off, so tag searches match raw names including any prefix. Doctype
     * declarations, external entities and external DTD and schema access are turned off, each in
     * its own try, so a parser lacking a setting ignores it instead of failing.
     */
    private static Document parseXml(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        factory.setXIncludeAware(false);
        factory.setExpandEntityReferences(false);
        try { factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); } catch (Exception ignored) { }
        try { factory.setFeature("http://xml.org/sax/features/external-general-entities", false); } catch (Exception ignored) { }
        try { factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); } catch (Exception ignored) { }
        try { factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, ""); } catch (Exception ignored) { }
        try { factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, ""); } catch (Exception ignored) { }
        // Malformed input throws the parser's exception, which analyze passes on to its caller.
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /**
     * Returns the first element with that tag in document order at any depth, not just among
     * direct children. A null root gives null, so lookups on missing elements can be chained.
     */
    private static Element findDescendant(Element root, String tagName) {
        if (root == null) {
            return null;
        }
        NodeList nodes = root.getElementsByTagName(tagName);
        return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }

    /**
     * Because the search is deep, a name shared by nested elements returns the first one found.
     * The text of all its descendants is joined before trimming.
     */
    private static String childText(Element parent, String tagName) {
        Element child = findDescendant(parent, tagName);
        return child == null ? "" : child.getTextContent().trim();
    }

    /**
     * Tries the names in order and returns the first trimmed non-blank text, or an empty string
     * when all are missing or blank.
     */
    private static String firstNonBlankText(Element parent, String... tagNames) {
        for (String name : tagNames) {
            String value = childText(parent, name);
            if (!value.isBlank()) {
                return value;
            }
        }
        return "";
    }

    /**
     * A decimal comma becomes a point, so "12,50" parses as 12.5. Null, blank or unparseable text
     * returns 0.0 instead of throwing.
     */
    private static double parseAmount(String value) {
        if (value == null || value.isBlank()) {
            return 0.0;
        }
        try {
            return Double.parseDouble(value.trim().replace(',', '.'));
        } catch (Exception ignored) {
            return 0.0;
        }
    }

    /**
     * Sums every element with the tag at any depth, each parsed with parseAmount so that
     * unreadable values count as zero.
     */
    private static double sumTexts(Element root, String tagName) {
        double total = 0.0;
        NodeList nodes = root.getElementsByTagName(tagName);
        for (int i = 0; i < nodes.getLength(); i++) {
            total += parseAmount(nodes.item(i).getTextContent());
        }
        return total;
    }

    /**
     * Adds the valor of every totalImpuesto whose codigo is "2", and returns 0.0 when there is
     * none.
     */
    private static double sumVatTotals(Element root) {
        double total = 0.0;
        NodeList nodes = root.getElementsByTagName("totalImpuesto");
        for (int i = 0; i < nodes.getLength(); i++) {
            if (!(nodes.item(i) instanceof Element tax)) {
                continue;
            }
            if ("2".equals(childText(tax, "codigo"))) {
                total += parseAmount(childText(tax, "valor"));
            }
        }
        return total;
    }
}
