/*
 * Reads a receipt XML file and turns it into an SriEmittedDocument. If the file is an
 * authorization envelope, the receipt XML is taken from the text of its comprobante tag and parsed
 * a second time. Header fields come from infoTributaria. Buyer, amount, currency and date fields
 * come from the info block chosen by document type. The private helpers keep no state and accept a
 * null parent, so missing tags become "", 0.0 or null instead of exceptions; only a missing
 * infoTributaria or an empty comprobante causes a throw.
 */
package com.pritelor.taxengine.modules.sri.extractor;

import com.pritelor.taxengine.modules.sri.domain.SriDocumentType;
import com.pritelor.taxengine.modules.sri.domain.SriEmittedDocument;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class SriXmlParser {

    /**
     * Shared by every call; DateTimeFormatter is immutable. The dd/MM/yyyy form is tried before
     * ISO in parseDate.
     */
    private static final DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    /**
     * Failures to read the file or parse the XML propagate unchanged from Files and the DOM
     * parser.
     */
    public SriEmittedDocument parse(Path file,
                                    String sourceName) throws Exception {

        // Removes every U+FEFF character, not only a leading one, because the DOM parser rejects a
        // byte-order mark before the XML prolog.
        String xml = Files.readString(file, StandardCharsets.UTF_8)
                .replace("\uFEFF", "");

        Document root = parseXml(xml);

        Element doc = root.getDocumentElement();

        // Both stay blank unless an envelope is found; estado later falls back to "SIN ESTADO".
        String estado = "";
        String numeroAutorizacion = "";

        // The root name is compared ignoring case, but findElement is case-sensitive, so a nested
        // tag must be spelled exactly "autorizacion".
        Element autorizacion =
                "autorizacion".equalsIgnoreCase(doc.getNodeName())
                        ? doc
                        : findElement(doc, "autorizacion");

        // The input counts as an envelope only when no infoTributaria exists anywhere in the tree.
        // If the receipt is embedded as real elements, parsing goes on with the outer document.
        if (autorizacion != null && findElement(doc, "infoTributaria") == null) {

            estado = getTagText(autorizacion, "estado");
            numeroAutorizacion = getTagText(autorizacion, "numeroAutorizacion");

            String comprobante =
                    getTagText(autorizacion, "comprobante");

            if (comprobante == null || comprobante.isBlank()) {
                throw new IllegalArgumentException(
                        "El XML de autorización no contiene el comprobante electrónico."
                );
            }

            // From here on doc is the inner receipt, so all later lookups ignore the envelope.
            root = parseXml(comprobante);
            doc = root.getDocumentElement();
        }

        Element infoTributaria = findElement(doc, "infoTributaria");

        if (infoTributaria == null) {
            throw new IllegalArgumentException(
                    "No se encontró infoTributaria."
            );
        }

        String codDoc = getTagText(infoTributaria, "codDoc");

        // A non-blank codDoc takes priority; otherwise the type is guessed from the root element
        // name.
        SriDocumentType tipo =
                codDoc != null && !codDoc.isBlank()
                        ? SriDocumentType.fromCode(codDoc)
                        : SriDocumentType.fromRoot(doc.getNodeName());

        String claveAcceso =
                getTagText(infoTributaria, "claveAcceso");

        // Without an authorization number, the access key is used instead. getTagText returns ""
        // for a missing claveAcceso, so the result can still be blank.
        if ((numeroAutorizacion == null || numeroAutorizacion.isBlank())
                && claveAcceso != null) {
            numeroAutorizacion = claveAcceso;
        }

        // Types not listed below leave info null, and every helper then yields "" or 0.0 for it.
        Element info = null;

        if (tipo == SriDocumentType.FACTURA) {
            info = findElement(doc, "infoFactura");
        } else if (tipo == SriDocumentType.LIQUIDACION_COMPRA) {
            info = findElement(doc, "infoLiquidacionCompra");
        } else if (tipo == SriDocumentType.NOTA_CREDITO) {
            info = findElement(doc, "infoNotaCredito");
        } else if (tipo == SriDocumentType.NOTA_DEBITO) {
            info = findElement(doc, "infoNotaDebito");
        } else if (tipo == SriDocumentType.GUIA_REMISION) {
            info = findElement(doc, "infoGuiaRemision");
        } else if (tipo == SriDocumentType.COMPROBANTE_RETENCION) {
            info = findElement(doc, "infoCompRetencion");
        }

        // Each document type names its counterparty differently, so the first non-blank of these
        // tags wins.
        String buyerId = findFirstText(
                info,
                "identificacionComprador",
                "identificacionProveedor",
                "identificacionSujetoRetenido",
                "identificacionDestinatario"
        );

        String buyerName = findFirstText(
                info,
                "razonSocialComprador",
                "razonSocialProveedor",
                "razonSocialSujetoRetenido",
                "razonSocialDestinatario"
        );

        // On a remission guide the counterparty sits under destinatario rather than
        // infoGuiaRemision. A missing destinatario gives dest null, and both values become "".
        if ((buyerId == null || buyerId.isBlank())
                && tipo == SriDocumentType.GUIA_REMISION) {

            Element dest = findElement(doc, "destinatario");

            buyerId = getTagText(dest, "identificacionDestinatario");
            buyerName = getTagText(dest, "razonSocialDestinatario");
        }

        // Both spellings are accepted. If only totalSinImpuesto holds "10.00", subtotal is 10.0.
        double subtotal = parseAmount(findFirstText(
                info,
                "totalSinImpuestos",
                "totalSinImpuesto"
        ));

        double descuento = parseAmount(getTagText(info, "totalDescuento"));

        // Order matters: importeTotal is checked first, then valorModificacion, then valorTotal.
        double total = parseAmount(findFirstText(
                info,
                "importeTotal",
                "valorModificacion",
                "valorTotal"
        ));

        // Searches the whole receipt, not just info, so matching totalImpuesto entries in other
        // sections are summed too.
        double iva = sumIvaAmounts(doc);

        // Retention receipts carry no single total, so every valorRetenido is added up; for
        // example, "12.00" and "3.50" give 15.5. An explicit total of "0.00" also triggers this.
        if (tipo == SriDocumentType.COMPROBANTE_RETENCION && total == 0) {
            total = sumTagAmounts(doc, "valorRetenido");
        }

        String moneda = getTagText(info, "moneda");

        // Null when the date is absent or matches neither accepted format.
        LocalDate fechaEmision =
                parseDate(getTagText(info, "fechaEmision"));

        // Arguments are positional. The absolute normalized path is passed twice, once as a Path
        // and once as a String. The status text depends only on whether the type is DESCONOCIDO.
        return new SriEmittedDocument(
                null,
                getTagText(infoTributaria, "ruc"),
                getTagText(infoTributaria, "razonSocial"),
                tipo,
                claveAcceso,
                numeroAutorizacion,
                orDefault(estado, "SIN ESTADO"),
                getTagText(infoTributaria, "estab"),
                getTagText(infoTributaria, "ptoEmi"),
                getTagText(infoTributaria, "secuencial"),
                fechaEmision,
                buyerId,
                buyerName,
                subtotal,
                descuento,
                iva,
                total,
                moneda,
                file.getFileName().toString(),
                file.toAbsolutePath().normalize(),
                null,
                LocalDateTime.now(),
                sourceName,
                tipo == SriDocumentType.DESCONOCIDO
                        ? "Tipo de comprobante no reconocido"
                        : "OK",
                "XML",
                file.toAbsolutePath().normalize().toString(),
                null,
                "XML_ONLY",
                "",
                "SIN_CLASIFICAR"
        );
    }

    /**
     * A new factory is built on each call, so nothing is shared between parses.
     */
    private static Document parseXml(String xml) throws Exception {

        DocumentBuilderFactory factory =
                DocumentBuilderFactory.newInstance();

        // Without namespace awareness, tags match by their literal name, so a prefixed tag such as
        // "ns:infoFactura" would not match "infoFactura".
        factory.setNamespaceAware(false);
        factory.setXIncludeAware(false);
        factory.setExpandEntityReferences(false);

        // Each option sits in its own try block, because support varies by parser implementation
        // and one rejected option must not skip the rest. With doctype declarations disallowed,
        // any DOCTYPE makes the parse fail.
        try {
            factory.setFeature(
                    "http://apache.org/xml/features/disallow-doctype-decl",
                    true
            );
        } catch (Exception ignored) {}

        try {
            factory.setFeature(
                    "http://xml.org/sax/features/external-general-entities",
                    false
            );
        } catch (Exception ignored) {}

        try {
            factory.setFeature(
                    "http://xml.org/sax/features/external-parameter-entities",
                    false
            );
        } catch (Exception ignored) {}

        // An empty value allows no protocol for loading an external DTD or schema.
        try {
            factory.setAttribute(
                    XMLConstants.ACCESS_EXTERNAL_DTD,
                    ""
            );
        } catch (Exception ignored) {}

        try {
            factory.setAttribute(
                    XMLConstants.ACCESS_EXTERNAL_SCHEMA,
                    ""
            );
        } catch (Exception ignored) {}

        return factory
                .newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml)));
    }

    /**
     * getElementsByTagName searches all descendants in document order, so the first match may be
     * nested deeper than a direct child.
     */
    private static Element findElement(Element parent,
                                       String tagName) {

        if (parent == null) {
            return null;
        }

        NodeList list = parent.getElementsByTagName(tagName);

        return list.getLength() == 0
                ? null
                : (Element) list.item(0);
    }

    private static String getTagText(Element parent,
                                     String tagName) {

        Element element = findElement(parent, tagName);

        // Callers depend on never getting null: a missing tag gives "", and text is trimmed.
        return element == null
                ? ""
                : element.getTextContent().trim();
    }

    /**
     * Returns "" when every tag is missing or blank.
     */
    private static String findFirstText(Element parent,
                                        String... tags) {

        for (String tag : tags) {

            String value = getTagText(parent, tag);

            if (!value.isBlank()) {
                return value;
            }
        }

        return "";
    }

    /**
     * Accepts a decimal comma, so "12,50" becomes 12.5. Text that cannot be parsed, such as "abc",
     * yields 0.0 instead of an exception.
     */
    private static double parseAmount(String value) {

        if (value == null || value.isBlank()) {
            return 0.0;
        }

        try {
            return Double.parseDouble(
                    value.trim().replace(',', '.')
            );
        } catch (Exception ex) {
            return 0.0;
        }
    }

    private static double sumTagAmounts(Element parent,
                                        String tagName) {

        if (parent == null) {
            return 0.0;
        }

        double result = 0.0;

        // Covers every descendant with the tag at any depth.
        NodeList list = parent.getElementsByTagName(tagName);

        for (int i = 0; i < list.getLength(); i++) {
            result += parseAmount(
                    list.item(i).getTextContent()
            );
        }

        return result;
    }

    /**
     * Adds valor only for totalImpuesto entries whose codigo is "2". With entries (2, "1.80"), (2,
     * "0.60") and (3, "5.00"), the result is 2.4.
     */
    private static double sumIvaAmounts(Element root) {

        if (root == null) {
            return 0.0;
        }

        double result = 0.0;

        NodeList list =
                root.getElementsByTagName("totalImpuesto");

        for (int i = 0; i < list.getLength(); i++) {

            // The instanceof pattern guards the cast, because NodeList items are typed as Node.
            if (list.item(i) instanceof Element element
                    && "2".equals(getTagText(element, "codigo"))) {

                result += parseAmount(
                        getTagText(element, "valor")
                );
            }
        }

        return result;
    }

    /**
     * Tries dd/MM/yyyy first, then ISO yyyy-MM-dd; if neither fits, returns null rather than
     * throwing.
     */
    private static LocalDate parseDate(String value) {

        if (value == null || value.isBlank()) {
            return null;
        }

        try {
            return LocalDate.parse(value.trim(), dateFormat);
        } catch (DateTimeParseException ignored) {}

        try {
            return LocalDate.parse(value.trim());
        } catch (DateTimeParseException ignored) {}

        return null;
    }

    /**
     * Null and blank values, including whitespace only, both take the default.
     */
    private static String orDefault(String value,
                                    String defaultValue) {

        return value == null || value.isBlank()
                ? defaultValue
                : value;
    }
}
