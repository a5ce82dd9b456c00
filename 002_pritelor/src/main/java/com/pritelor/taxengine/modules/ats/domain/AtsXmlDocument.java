/*
 * Loads, builds, edits and writes an XML tax-report document whose root must be <iva>. The
 * document is held as one mutable DOM that every method reads and changes in place. Instances come
 * from parse (file or string), parseAny (plain XML or the first XML inside a ZIP) or create
 * (header fields plus empty sections). Callers then read and change header fields and detail rows
 * through slash-separated path helpers. Missing elements are created through getOrInsertChild,
 * which uses childOrderByTag to place each new child at its expected position. Before writing,
 * saveXml and saveZip move legacy lowercase period tags to their canonical names and prune empty
 * optional elements, so saving also changes the in-memory tree.
 */
package com.pritelor.taxengine.modules.ats.domain;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class AtsXmlDocument {
    public static final String PROFILE_VERSION = "Estructura ATS vigente";
    public static final String CATALOG_DATE = "06-08-2026";
    public static final String TECHNICAL_SHEET_DATE = "07-02-2025";
    public static final String XSD_DATE = "02-12-2020";

    /**
     * The wrapped DOM; accessors return this same instance, so edits made through dom() or root()
     * are visible to every other method.
     */
    private final Document document;
    /**
     * Set by parse(Path), parseAny and saveXml to an absolute normalized path; stays null for
     * documents from parse(String) or create until saved as XML.
     */
    private Path sourcePath;
    /**
     * True only after create or an explicit setGeneratedFromSri(true); parsing leaves it false.
     */
    private boolean generatedFromSri;

    // Expected child order per parent tag, used to insert new children at their schema position.
    private static final Map<String, List<String>> childOrderByTag = Map.ofEntries(
            Map.entry("iva", List.of("TipoIDInformante", "IdInformante", "razonSocial", "Anio", "Mes", "regimenMicroempresa", "numEstabRuc", "totalVentas", "codigoOperativo", "compras", "ventas", "ventasEstablecimiento", "anulados", "rendFinancieros")),
            Map.entry("detalleCompras", List.of("codSustento", "tpIdProv", "idProv", "tipoComprobante", "tipoProv", "denoProv", "parteRel", "fechaRegistro", "establecimiento", "puntoEmision", "secuencial", "fechaEmision", "autorizacion", "baseNoGraIva", "baseImponible", "baseImpGrav", "baseImpExe", "montoIce", "montoIva", "valRetBien10", "valRetServ20", "valorRetBienes", "valRetServ50", "valorRetServicios", "valRetServ100", "valorRetencionNc", "totbasesImpReemb", "pagoExterior", "formasDePago", "air", "estabRetencion1", "ptoEmiRetencion1", "secRetencion1", "autRetencion1", "fechaEmiRet1", "docModificado", "estabModificado", "ptoEmiModificado", "secModificado", "autModificado", "reembolsos")),
            Map.entry("pagoExterior", List.of("pagoLocExt", "tipoRegi", "paisEfecPagoGen", "paisEfecPagoParFis", "denopago", "paisEfecPago", "aplicConvDobTrib", "pagExtSujRetNorLeg")),
            Map.entry("detalleAir", List.of("codRetAir", "baseImpAir", "porcentajeAir", "valRetAir")),
            Map.entry("detalleVentas", List.of("tpIdCliente", "idCliente", "parteRelVtas", "tipoCliente", "DenoCli", "denoCli", "tipoComprobante", "tipoEmision", "numeroComprobantes", "baseNoGraIva", "baseImponible", "baseImpGrav", "montoIva", "montoIce", "valorRetIva", "valorRetRenta", "formasDePago")),
            Map.entry("reembolso", List.of("tipoComprobanteReemb", "tpIdProvReemb", "idProvReemb", "establecimientoReemb", "puntoEmisionReemb", "secuencialReemb", "fechaEmisionReemb", "autorizacionReemb", "baseImponibleReemb", "baseImpGravReemb", "baseNoGraIvaReemb", "baseImpExeReemb", "montoIceRemb", "montoIvaRemb")),
            Map.entry("detalleAnulados", List.of("tipoComprobante", "establecimiento", "puntoEmision", "secuencialInicio", "secuencialFin", "autorizacion")),
            Map.entry("ventaEst", List.of("codEstab", "ventasEstab", "ivaComp"))
    );

    /**
     * Rejects any root other than iva, compared case-insensitively, so every other method can
     * assume root() is the report element.
     */
    public AtsXmlDocument(Document document) {
        this.document = Objects.requireNonNull(document);
        if (!"iva".equalsIgnoreCase(document.getDocumentElement().getTagName())) {
            throw new IllegalArgumentException("El XML no tiene raíz <iva> y no corresponde al ATS vigente.");
        }
    }

    /**
     * The stream is closed before validation, and sourcePath is only set once the constructor has
     * accepted the root.
     */
    public static AtsXmlDocument parse(Path xml) throws Exception {
        DocumentBuilderFactory factory = createSecureFactory();
        Document doc;
        try (InputStream in = Files.newInputStream(xml)) {
            doc = factory.newDocumentBuilder().parse(in);
        }
        AtsXmlDocument parsed = new AtsXmlDocument(doc);
        parsed.sourcePath = xml.toAbsolutePath().normalize();
        return parsed;
    }

    /**
     * Leaves sourcePath null, because there is no file behind the text.
     */
    public static AtsXmlDocument parse(String xml) throws Exception {
        Document doc = createSecureFactory().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        return new AtsXmlDocument(doc);
    }

    /**
     * Names without a case-insensitive .zip suffix go straight to parse(file). For archives, only
     * the first non-directory entry whose name ends in .xml is used and any later entries are
     * ignored. Its bytes are decoded as UTF-8 before parsing, and sourcePath points at the
     * archive, not the entry.
     */
    public static AtsXmlDocument parseAny(Path file) throws Exception {
        if (!file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".zip")) {
            return parse(file);
        }
        try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(file), StandardCharsets.UTF_8)) {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                if (!entry.isDirectory() && entry.getName().toLowerCase(Locale.ROOT).endsWith(".xml")) {
                    byte[] bytes = zin.readAllBytes();
                    AtsXmlDocument parsed = parse(new String(bytes, StandardCharsets.UTF_8));
                    parsed.sourcePath = file.toAbsolutePath().normalize();
                    return parsed;
                }
            }
        }
        // Reached when the archive is exhausted without a matching entry, including an empty
        // archive.
        throw new IllegalArgumentException("El ZIP no contiene un XML ATS.");
    }

    /**
     * Builds the header in the same order as the iva entry of childOrderByTag and adds the five
     * sections empty. Numbers are zero-padded: year 7 gives "0007", month 3 gives "03", and
     * establishmentCount 0 is raised to 1 and written "001". The ruc is reduced to letters and
     * digits, and the name has control characters and angle brackets replaced.
     */
    public static AtsXmlDocument create(String ruc, String name, int year, int month, int establishmentCount) throws Exception {
        Document document = createSecureFactory().newDocumentBuilder().newDocument();
        Element root = document.createElement("iva");
        document.appendChild(root);
        appendTextElement(document, root, "TipoIDInformante", "R");
        appendTextElement(document, root, "IdInformante", keepAlphanumeric(ruc));
        appendTextElement(document, root, "razonSocial", cleanText(name));
        appendTextElement(document, root, "Anio", String.format(Locale.ROOT, "%04d", year));
        appendTextElement(document, root, "Mes", String.format(Locale.ROOT, "%02d", month));
        // Math.max ensures numEstabRuc is at least "001" even for zero or negative counts.
        appendTextElement(document, root, "numEstabRuc", String.format(Locale.ROOT, "%03d", Math.max(1, establishmentCount)));
        appendTextElement(document, root, "totalVentas", "0.00");
        appendTextElement(document, root, "codigoOperativo", "IVA");
        root.appendChild(document.createElement("compras"));
        root.appendChild(document.createElement("ventas"));
        root.appendChild(document.createElement("ventasEstablecimiento"));
        root.appendChild(document.createElement("anulados"));
        root.appendChild(document.createElement("rendFinancieros"));
        AtsXmlDocument parsed = new AtsXmlDocument(document);
        parsed.generatedFromSri = true;
        return parsed;
    }

    /**
     * Disallows DOCTYPE declarations, turns off external general and parameter entities, XInclude
     * and entity expansion. Parsing therefore fails with an exception on any input containing a
     * DOCTYPE. Namespace awareness is off, so tag names are matched as literal qualified names.
     */
    private static DocumentBuilderFactory createSecureFactory() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setXIncludeAware(false);
        factory.setExpandEntityReferences(false);
        return factory;
    }

    public Document dom() {
        return document;
    }

    public Element root() {
        return document.getDocumentElement();
    }

    public Path sourcePath() {
        return sourcePath;
    }

    public boolean generatedFromSri() {
        return generatedFromSri;
    }

    public void setGeneratedFromSri(boolean value) {
        this.generatedFromSri = value;
    }

    /**
     * Falls back to a legacy spelling only when the canonical tag is missing or blank. For
     * example, a document with only <anio>2</anio> returns "2" for header("Anio").
     */
    public String header(String field) {
        String value = childText(root(), field);
        if (value.isBlank() && "Anio".equals(field)) value = childText(root(), "anio");
        if (value.isBlank() && "Mes".equals(field)) value = childText(root(), "mes");
        if (value.isBlank() && "regimenMicroempresa".equals(field)) value = childText(root(), "RegimenMicroempresa");
        return value;
    }

    /**
     * Removes the legacy spelling first, so a document never ends up with both <mes> and <Mes>
     * after an update. The canonical tag is then created at its ordered position if absent.
     */
    public void setHeader(String field, String value) {
        if ("Anio".equals(field) || "Mes".equals(field)) {
            String legacy = "Anio".equals(field) ? "anio" : "mes";
            Element oldLegacy = findChild(root(), legacy);
            if (oldLegacy != null) root().removeChild(oldLegacy);
        }
        if ("regimenMicroempresa".equals(field)) {
            Element oldLegacy = findChild(root(), "RegimenMicroempresa");
            if (oldLegacy != null) root().removeChild(oldLegacy);
        }
        setChildText(root(), field, value);
    }

    /**
     * Blank or null field names are ignored; removing regimenMicroempresa also drops the
     * capitalised legacy variant.
     */
    public void removeHeader(String field) {
        if (field == null || field.isBlank()) return;
        Element child = findChild(root(), field);
        if (child != null) root().removeChild(child);
        if ("regimenMicroempresa".equals(field)) {
            Element legacy = findChild(root(), "RegimenMicroempresa");
            if (legacy != null) root().removeChild(legacy);
        }
    }

    /**
     * Relies on header's fallback, so a legacy RegimenMicroempresa of "si" also counts.
     */
    public boolean isSemiannual() {
        return "SI".equalsIgnoreCase(header("regimenMicroempresa"));
    }

    /**
     * Blank or non-numeric values, including a missing tag, yield 0 rather than an exception.
     */
    public int periodYear() {
        try { return Integer.parseInt(header("Anio")); } catch (Exception ignored) { return 0; }
    }

    public int periodMonth() {
        try { return Integer.parseInt(header("Mes")); } catch (Exception ignored) { return 0; }
    }

    /**
     * Lookups use create=false, so a missing section returns an empty list and never adds an
     * element.
     */
    public List<Element> purchases() { return findChildren(getSection("compras", false), "detalleCompras"); }
    public List<Element> sales() { return findChildren(getSection("ventas", false), "detalleVentas"); }
    public List<Element> anulled() { return findChildren(getSection("anulados", false), "detalleAnulados"); }
    public List<Element> salesByEstablishment() { return findChildren(getSection("ventasEstablecimiento", false), "ventaEst"); }

    /**
     * Flattens detalleAir rows from every purchase's air wrapper, keeping each paired with its
     * purchase so callers can edit either side. Purchases without air are skipped.
     */
    public List<RetentionRef> retentions() {
        List<RetentionRef> result = new ArrayList<>();
        for (Element purchase : purchases()) {
            Element air = findChild(purchase, "air");
            if (air == null) continue;
            for (Element detail : findChildren(air, "detalleAir")) result.add(new RetentionRef(purchase, detail));
        }
        return result;
    }

    public List<ReimbursementRef> reimbursements() {
        List<ReimbursementRef> result = new ArrayList<>();
        for (Element purchase : purchases()) {
            Element section = findChild(purchase, "reembolsos");
            if (section == null) continue;
            for (Element reimbursement : findChildren(section, "reembolso")) result.add(new ReimbursementRef(purchase, reimbursement));
        }
        return result;
    }

    /**
     * Adders create the section at its ordered position when absent, but always append the new row
     * after existing rows of that section.
     */
    public Element addPurchase() { return appendElement(getSection("compras", true), "detalleCompras"); }
    public Element addSale() { return appendElement(getSection("ventas", true), "detalleVentas"); }
    public Element addAnulled() { return appendElement(getSection("anulados", true), "detalleAnulados"); }
    public Element addSalesEstablishment() { return appendElement(getSection("ventasEstablecimiento", true), "ventaEst"); }
    public Element addRetention(Element purchase) { return appendElement(getOrInsertChild(purchase, "air"), "detalleAir"); }
    public Element addReimbursement(Element purchase) { return appendElement(getOrInsertChild(purchase, "reembolsos"), "reembolso"); }

    /**
     * Null or already detached elements are ignored.
     */
    public void remove(Element element) {
        if (element == null || element.getParentNode() == null) return;
        element.getParentNode().removeChild(element);
    }

    /**
     * Walks one direct child per step, taking the first match, so "pagoExterior/pagoLocExt" reads
     * the first pagoLocExt under the first pagoExterior. Any missing step returns "", and the
     * result is trimmed.
     */
    public String text(Element parent, String path) {
        if (parent == null || path == null || path.isBlank()) return "";
        Element cur = parent;
        for (String tag : path.split("/")) {
            cur = findChild(cur, tag);
            if (cur == null) return "";
        }
        return cur.getTextContent() == null ? "" : cur.getTextContent().trim();
    }

    /**
     * Intermediate steps are created in schema order when missing, and the last step is written
     * through setChildText. A null value produces an empty element, which pruning removes later
     * unless it is protected.
     */
    public void set(Element parent, String path, String value) {
        if (parent == null || path == null || path.isBlank()) return;
        Element cur = parent;
        String[] tags = path.split("/");
        for (int i = 0; i < tags.length - 1; i++) {
            cur = getOrInsertChild(cur, tags[i]);
        }
        setChildText(cur, tags[tags.length - 1], value);
    }

    /**
     * Only the last path element is removed; intermediate wrappers stay even if they become empty,
     * until pruning runs.
     */
    public void removePath(Element parent, String path) {
        if (parent == null || path == null || path.isBlank()) return;
        Element cur = parent;
        String[] tags = path.split("/");
        for (int i = 0; i < tags.length - 1; i++) {
            cur = findChild(cur, tags[i]);
            if (cur == null) return;
        }
        Element child = findChild(cur, tags[tags.length - 1]);
        if (child != null) cur.removeChild(child);
    }

    /**
     * Appends a new value element to the wrapper, creating the wrapper if needed; blank values add
     * nothing and never create the wrapper.
     */
    public void addValue(Element parent, String wrapperTag, String valueTag, String value) {
        if (parent == null || value == null || value.isBlank()) return;
        Element wrapper = getOrInsertChild(parent, wrapperTag);
        appendTextElement(document, wrapper, valueTag, value.trim());
    }

    /**
     * Returns an empty immutable list when the wrapper is absent, including when parent is null.
     */
    public List<String> values(Element parent, String wrapperTag, String valueTag) {
        Element wrapper = findChild(parent, wrapperTag);
        if (wrapper == null) return List.of();
        List<String> result = new ArrayList<>();
        for (Element child : findChildren(wrapper, valueTag)) result.add(child.getTextContent().trim());
        return result;
    }

    /**
     * Drops the whole existing wrapper, then rebuilds it at its ordered position from the
     * non-blank values. A null or empty collection only removes the wrapper. If every value is
     * blank, the freshly created wrapper is removed again.
     */
    public void replaceValues(Element parent, String wrapperTag, String valueTag, Collection<String> values) {
        Element old = findChild(parent, wrapperTag);
        if (old != null) parent.removeChild(old);
        if (values == null || values.isEmpty()) return;
        Element wrapper = getOrInsertChild(parent, wrapperTag);
        for (String value : values) {
            if (value == null || value.isBlank()) continue;
            appendTextElement(document, wrapper, valueTag, value.trim());
        }
        if (!wrapper.hasChildNodes()) parent.removeChild(wrapper);
    }

    /**
     * Only sales whose tipoEmision is F count, and code "04" is subtracted. For example, an F sale
     * with tipoComprobante "4" and bases 10, 20 and 0 normalizes to "04" and contributes -30.
     * Another F sale of 100 then gives a total written as "70.00".
     */
    public void recalculateTotalVentas() {
        double total = 0d;
        for (Element sale : sales()) {
            if (!"F".equalsIgnoreCase(text(sale, "tipoEmision"))) continue;
            String documentType = normalizeDocumentCode(text(sale, "tipoComprobante"));
            double sign = "04".equals(documentType) ? -1D : 1D;
            total += sign * (num(text(sale, "baseNoGraIva")) + num(text(sale, "baseImponible")) + num(text(sale, "baseImpGrav")));
        }
        setHeader("totalVentas", money(total));
    }

    /**
     * Pads a single digit with a leading zero, so "4" becomes "04" while "18" and "" are
     * unchanged.
     */
    private static String normalizeDocumentCode(String value) {
        String text = value == null ? "" : value.trim();
        return text.matches("\\d") ? "0" + text : text;
    }

    /**
     * Uses padMonth and padYear, so Mes "7" with a missing year gives "AT070000.xml".
     */
    public String xmlFileName() {
        return "AT" + padMonth(header("Mes")) + padYear(header("Anio")) + ".xml";
    }

    public String zipFileName() {
        return "AT" + padMonth(header("Mes")) + padYear(header("Anio")) + ".zip";
    }

    /**
     * These names survive even when empty, both lowercase and canonical period spellings included.
     * The set is applied at every depth, not only under the root.
     */
    public void pruneOptionalEmptyNodes() {
        Set<String> protectedNames = Set.of("TipoIDInformante", "IdInformante", "razonSocial", "anio", "Anio", "mes", "Mes", "numEstabRuc", "totalVentas", "codigoOperativo");
        pruneEmptyElements(root(), protectedNames, true);
    }

    /**
     * Children are copied out first because the live NodeList shifts as nodes are removed. Each
     * child is pruned depth-first and then checked again, since recursion may have emptied it. For
     * example, a compras whose only detalleCompras held just an empty fechaEmision loses all
     * three. Whitespace-only text counts as empty.
     */
    private boolean pruneEmptyElements(Element parent, Set<String> protectedNames, boolean rootLevel) {
        List<Element> children = new ArrayList<>();
        for (int i = 0; i < parent.getChildNodes().getLength(); i++) {
            if (parent.getChildNodes().item(i) instanceof Element e) children.add(e);
        }
        for (Element child : children) {
            boolean hasElements = false;
            for (int i = 0; i < child.getChildNodes().getLength(); i++) if (child.getChildNodes().item(i) instanceof Element) { hasElements = true; break; }
            if (hasElements) pruneEmptyElements(child, protectedNames, false);
            boolean selfHasElements = false;
            for (int i = 0; i < child.getChildNodes().getLength(); i++) if (child.getChildNodes().item(i) instanceof Element) { selfHasElements = true; break; }
            String text = child.getTextContent() == null ? "" : child.getTextContent().trim();
            if (protectedNames.contains(child.getTagName()) || selfHasElements || !text.isBlank()) continue;
            parent.removeChild(child);
        }
        // The root itself is never reported as removable.
        if (rootLevel) return false;
        boolean anyChild = false;
        for (int i = 0; i < parent.getChildNodes().getLength(); i++) if (parent.getChildNodes().item(i) instanceof Element) { anyChild = true; break; }
        return !anyChild && (parent.getTextContent() == null || parent.getTextContent().trim().isBlank());
    }

    /**
     * Serializes the current tree without an XML declaration or indentation and returns the
     * lowercase hex SHA-256. It does not normalize or prune first, so the hash reflects the tree
     * exactly as it stands.
     */
    public String contentSha256() throws Exception {
        TransformerFactory factory = TransformerFactory.newInstance();
        // The feature call is wrapped because some TransformerFactory implementations reject it;
        // the hash is still computed without it.
        try { factory.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true); } catch (Exception ignored) {}
        Transformer transformer = factory.newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.setOutputProperty(OutputKeys.INDENT, "no");
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        transformer.transform(new DOMSource(document), new StreamResult(buffer));
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(buffer.toByteArray());
        return HexFormat.of().formatHex(hash);
    }

    /**
     * Normalization must precede pruning so that empty canonical period tags are created before
     * the protected-name check. The parent directory is created before writing. sourcePath is
     * updated only after the transform completes.
     */
    public void saveXml(Path output) throws Exception {
        normalizePeriodHeaders();
        pruneOptionalEmptyNodes();
        Files.createDirectories(output.toAbsolutePath().normalize().getParent());
        TransformerFactory factory = TransformerFactory.newInstance();
        try { factory.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true); } catch (Exception ignored) {}
        Transformer transformer = factory.newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // This property is implementation-specific; an implementation that rejects it still writes
        // indented output with its default spacing.
        try { transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2"); } catch (Exception ignored) {}
        try (OutputStream out = Files.newOutputStream(output)) {
            transformer.transform(new DOMSource(document), new StreamResult(out));
        }
        sourcePath = output.toAbsolutePath().normalize();
    }

    /**
     * The XML is serialized to memory first, then stored as one entry named by xmlFileName(),
     * whatever the archive is called. Unlike saveXml, sourcePath is left unchanged.
     */
    public void saveZip(Path output) throws Exception {
        normalizePeriodHeaders();
        pruneOptionalEmptyNodes();
        Files.createDirectories(output.toAbsolutePath().normalize().getParent());
        ByteArrayOutputStream xmlBytes = new ByteArrayOutputStream();
        TransformerFactory factory = TransformerFactory.newInstance();
        try { factory.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true); } catch (Exception ignored) {}
        Transformer transformer = factory.newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        try { transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2"); } catch (Exception ignored) {}
        transformer.transform(new DOMSource(document), new StreamResult(xmlBytes));
        try (ZipOutputStream zipOut = new ZipOutputStream(Files.newOutputStream(output), StandardCharsets.UTF_8)) {
            zipOut.putNextEntry(new ZipEntry(xmlFileName()));
            zipOut.write(xmlBytes.toByteArray());
            zipOut.closeEntry();
        }
    }

    /**
     * With create=false a missing section yields null, which findChildren turns into an empty
     * list.
     */
    private Element getSection(String name, boolean create) {
        Element section = findChild(root(), name);
        if (section == null && create) section = getOrInsertChild(root(), name);
        return section;
    }

    /**
     * Values are read through header() before the legacy elements are removed, so a value stored
     * only as <anio> moves to <Anio>. Reversing the order would lose it. When neither spelling
     * exists, empty Anio and Mes elements are still written.
     */
    private void normalizePeriodHeaders() {
        String year = header("Anio");
        String month = header("Mes");
        Element legacyYear = findChild(root(), "anio");
        Element legacyMonth = findChild(root(), "mes");
        if (legacyYear != null) root().removeChild(legacyYear);
        if (legacyMonth != null) root().removeChild(legacyMonth);
        setChildText(root(), "Anio", year);
        setChildText(root(), "Mes", month);
    }

    private Element appendElement(Element parent, String tag) {
        Element child = document.createElement(tag);
        parent.appendChild(child);
        return child;
    }

    /**
     * Returns the first existing child with that tag. Otherwise the new element is inserted before
     * the first sibling listed later in the parent's order, and appended when no such sibling
     * exists or the tag or parent is unlisted. For example, adding porcentajeAir to a detalleAir
     * holding codRetAir and valRetAir places it between them.
     */
    private Element getOrInsertChild(Element parent, String tag) {
        Element existing = findChild(parent, tag);
        if (existing != null) return existing;
        Element child = document.createElement(tag);
        List<String> order = childOrderByTag.getOrDefault(parent.getTagName(), List.of());
        int tagIndex = order.indexOf(tag);
        if (tagIndex < 0) {
            parent.appendChild(child);
            return child;
        }
        for (int i = 0; i < parent.getChildNodes().getLength(); i++) {
            // Text and other non-element nodes are skipped, and siblings missing from the order
            // list never stop the scan.
            if (!(parent.getChildNodes().item(i) instanceof Element sibling)) continue;
            int siblingIndex = order.indexOf(sibling.getTagName());
            if (siblingIndex >= 0 && siblingIndex > tagIndex) {
                parent.insertBefore(child, sibling);
                return child;
            }
        }
        parent.appendChild(child);
        return child;
    }

    /**
     * Reuses an existing child, so repeated calls overwrite rather than duplicate; null becomes an
     * empty element.
     */
    private void setChildText(Element parent, String tag, String value) {
        Element child = getOrInsertChild(parent, tag);
        child.setTextContent(value == null ? "" : value.trim());
    }

    private static String childText(Element parent, String tag) {
        Element child = findChild(parent, tag);
        return child == null || child.getTextContent() == null ? "" : child.getTextContent().trim();
    }

    /**
     * Only direct children are searched, with a case-sensitive tag match, so <anio> and <Anio> are
     * distinct.
     */
    private static Element findChild(Element parent, String tag) {
        if (parent == null) return null;
        for (int i = 0; i < parent.getChildNodes().getLength(); i++) {
            if (parent.getChildNodes().item(i) instanceof Element child && tag.equals(child.getTagName())) return child;
        }
        return null;
    }

    /**
     * A null parent yields an immutable empty list; otherwise the result is a new mutable list in
     * document order.
     */
    private static List<Element> findChildren(Element parent, String tag) {
        if (parent == null) return List.of();
        List<Element> result = new ArrayList<>();
        for (int i = 0; i < parent.getChildNodes().getLength(); i++) {
            if (parent.getChildNodes().item(i) instanceof Element child && tag.equals(child.getTagName())) result.add(child);
        }
        return result;
    }

    /**
     * Always appends at the end and ignores childOrderByTag, so callers must add elements in the
     * right order themselves.
     */
    private static void appendTextElement(Document doc, Element parent, String tag, String value) {
        Element child = doc.createElement(tag);
        child.setTextContent(value == null ? "" : value);
        parent.appendChild(child);
    }

    /**
     * Strips everything but ASCII letters and digits: "12-34 5" becomes "12345".
     */
    private static String keepAlphanumeric(String value) {
        return value == null ? "" : value.replaceAll("[^A-Za-z0-9]", "");
    }

    /**
     * Each control character or angle bracket becomes a space before trimming, so inner runs of
     * spaces are kept.
     */
    private static String cleanText(String value) {
        return value == null ? "" : value.replaceAll("[\\p{Cntrl}<>]", " ").trim();
    }

    /**
     * A comma is treated as the decimal separator: "12,50" gives 12.5. Null, blank or unparseable
     * text gives 0.
     */
    public static double num(String value) {
        try {
            return Double.parseDouble((value == null ? "" : value.trim()).replace(",", "."));
        } catch (Exception ignored) {
            return 0D;
        }
    }

    /**
     * Locale.US forces a dot separator and two decimals: 1234.5 becomes "1234.50" and -0.004
     * becomes "-0.00".
     */
    public static String money(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * A null or non-numeric value falls into the catch and yields "00"; "3" becomes "03".
     */
    private static String padMonth(String value) {
        try {
            return String.format(Locale.ROOT, "%02d", Integer.parseInt(value.trim()));
        } catch (Exception ignored) {
            return "00";
        }
    }

    /**
     * Unparseable input yields "0000"; "25" becomes "0025".
     */
    private static String padYear(String value) {
        try {
            return String.format(Locale.ROOT, "%04d", Integer.parseInt(value.trim()));
        } catch (Exception ignored) {
            return "0000";
        }
    }

    /**
     * Each record pairs a detail row with the purchase it sits under, so callers can reach both
     * without walking the DOM upward.
     */
    public record RetentionRef(Element purchase, Element retention) {}
    public record ReimbursementRef(Element purchase, Element reimbursement) {}
}
