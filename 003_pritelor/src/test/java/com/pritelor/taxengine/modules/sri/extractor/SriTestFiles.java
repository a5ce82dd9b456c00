/*
 * Produces the fixtures used across the extractor tests. These are authorized SRI XML files for
 * invoices, purchase settlements, credit notes and retentions, plus one-page PDFs with plain text
 * lines laid out like a RIDE. The public builders derive the access key first and compute rounded
 * VAT and totals. They then assemble the inner voucher XML from shared fragments and hand it to
 * write, which wraps it in an authorization envelope. Random RUCs and cédulas give each test fresh
 * identifiers in the shared database.
 */
package com.pritelor.taxengine.modules.sri.extractor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

/** Writes made-up SRI authorized XML files and RIDE-like PDFs for the tests. */
public final class SriTestFiles {
    /**
     * Day/month/year format for emission and support dates inside the voucher XML.
     */
    private static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    /**
     * One unseeded generator is shared by ruc and cedula, so the values differ from run to run.
     */
    private static final java.util.Random RANDOM = new java.util.Random();

    private SriTestFiles() {}

    /** A made-up company RUC not used before in this database, so tests never meet older rows. */
    public static String ruc() {
        // Builds 13 characters: "09", eight zero-padded random digits, then "001"; Locale.ROOT
        // keeps the digits ASCII.
        return String.format(Locale.ROOT, "09%08d001", RANDOM.nextInt(100_000_000));
    }

    /** A made-up valid cédula (province 17), fresh on every call. */
    public static String cedula() {
        // The nine-digit body is "170" followed by six random digits.
        String body = String.format(Locale.ROOT, "170%06d", RANDOM.nextInt(1_000_000));
        int sum = 0;
        for (int i = 0; i < 9; i++) {
            // Digits at even positions are doubled and the odd ones kept as they are; a product
            // over 9 has 9 taken off, so a doubled 7 adds 5.
            int digit = (body.charAt(i) - '0') * (i % 2 == 0 ? 2 : 1);
            sum += digit > 9 ? digit - 9 : digit;
        }
        // The check digit brings the sum up to a multiple of ten; for body 170000000 the sum is 2
        // + 7 = 9, giving a check digit of 1.
        return body + (10 - sum % 10) % 10;
    }

    /**
     * Builds the key from the date as ddMMyyyy, the two-digit type, the RUC, fixed digits around
     * the sequential, and a check digit. With a 13-digit RUC and a 9-digit sequential, the body
     * has 48 digits and the key 49.
     */
    public static String accessKey(LocalDate date, String codDoc, String ruc, String sequential) {
        String body = date.format(DateTimeFormatter.ofPattern("ddMMyyyy")) + codDoc + ruc + "2" + "001001"
                + sequential + "12345678" + "1";
        int factor = 2;
        int sum = 0;
        // Modulo-11 weighting: starting from the rightmost digit, the weights run 2 through 7 and
        // then start again at 2.
        for (int i = body.length() - 1; i >= 0; i--) {
            sum += (body.charAt(i) - '0') * factor;
            factor = factor == 7 ? 2 : factor + 1;
        }
        int check = 11 - sum % 11;
        // 11 minus the remainder gives the check digit, with 11 becoming 0 and 10 becoming 1; a
        // remainder of 4 gives 7.
        return body + (check == 11 ? 0 : check == 10 ? 1 : check);
    }

    /** Authorized invoice (codDoc 01), purchase settlement (03) or credit note (04) with one 15% line and one 0% line. */
    public static Path invoice(Path dir, String file, String codDoc, String issuerRuc, String issuerName,
                               String buyerId, String buyerName, LocalDate date, String sequential,
                               double base15, double base0) throws Exception {
        // The key is built first because both the infoTributaria block and the authorization
        // number carry it.
        String key = accessKey(date, codDoc, issuerRuc, sequential);
        // VAT is 15% of base15 rounded to cents, so 100.20 gives 15.03. The total adds both bases,
        // so with 20.00 at 0% it comes to 135.23.
        double vat = round(base15 * 0.15);
        double total = round(base15 + base0 + vat);
        boolean note = "04".equals(codDoc);
        // codDoc picks the root and info element names: 04 gives a credit note, 03 a purchase
        // settlement, and anything else an invoice.
        String root = note ? "notaCredito" : "03".equals(codDoc) ? "liquidacionCompra" : "factura";
        String info = note ? "infoNotaCredito" : "03".equals(codDoc) ? "infoLiquidacionCompra" : "infoFactura";
        // A credit note adds the modified-document fields and valorModificacion, and leaves out
        // importeTotal and the payment block. The 0% tax total and 0% detail line appear only when
        // base0 is above zero.
        String inner = "<" + root + " id=\"comprobante\" version=\"1.1.0\">"
                + infoTributaria(issuerRuc, issuerName, key, codDoc, sequential)
                + "<" + info + "><fechaEmision>" + date.format(DMY) + "</fechaEmision>"
                + "<dirEstablecimiento>Av. Amazonas N1</dirEstablecimiento><obligadoContabilidad>SI</obligadoContabilidad>"
                + "<tipoIdentificacionComprador>04</tipoIdentificacionComprador>"
                + "<razonSocialComprador>" + buyerName + "</razonSocialComprador>"
                + "<identificacionComprador>" + buyerId + "</identificacionComprador>"
                + "<direccionComprador>Calle Falsa 123</direccionComprador>"
                + (note ? "<codDocModificado>01</codDocModificado><numDocModificado>001-001-000000001</numDocModificado>"
                        + "<fechaEmisionDocSustento>" + date.format(DMY) + "</fechaEmisionDocSustento>" : "")
                + "<totalSinImpuestos>" + amount(base15 + base0) + "</totalSinImpuestos><totalDescuento>0.00</totalDescuento>"
                + "<totalConImpuestos>"
                + "<totalImpuesto><codigo>2</codigo><codigoPorcentaje>4</codigoPorcentaje><baseImponible>" + amount(base15)
                + "</baseImponible><tarifa>15</tarifa><valor>" + amount(vat) + "</valor></totalImpuesto>"
                + (base0 > 0 ? "<totalImpuesto><codigo>2</codigo><codigoPorcentaje>0</codigoPorcentaje><baseImponible>"
                + amount(base0) + "</baseImponible><tarifa>0</tarifa><valor>0.00</valor></totalImpuesto>" : "")
                + "</totalConImpuestos>"
                + (note ? "<valorModificacion>" + amount(total) + "</valorModificacion><motivo>Devolución</motivo>"
                        : "<propina>0.00</propina><importeTotal>" + amount(total) + "</importeTotal>")
                + "<moneda>DOLAR</moneda>"
                + (note ? "" : "<pagos><pago><formaPago>20</formaPago><total>" + amount(total) + "</total></pago></pagos>")
                + "</" + info + "><detalles>"
                + detail("P-15", "Servicio gravado", base15, "4", 15, vat)
                + (base0 > 0 ? detail("P-0", "Producto tarifa cero", base0, "0", 0, 0) : "")
                + "</detalles><infoAdicional><campoAdicional nombre=\"Email\">cliente@example.test</campoAdicional></infoAdicional>"
                + "</" + root + ">";
        return write(dir, file, key, inner);
    }

    /** Authorized retention voucher (codDoc 07, version 2.0.0) with one income and one VAT line. */
    public static Path retention(Path dir, String file, String agentRuc, String agentName, String subjectRuc,
                                 String subjectName, LocalDate date, String sequential, String airCode,
                                 double base, double percentage, LocalDate supportDate) throws Exception {
        String key = accessKey(date, "07", agentRuc, sequential);
        // Income retained is base times percentage over 100. The VAT line always withholds 30% of
        // a VAT base that is 15% of the income base. With base 40.40 and 1.75 this gives 0.71,
        // 6.06 and 1.82.
        double retained = round(base * percentage / 100);
        double vatBase = round(base * 0.15);
        double vatRetained = round(vatBase * 0.30);
        // The supporting document number is fixed and only its date varies; periodoFiscal takes
        // the month and year of the emission date.
        String inner = "<comprobanteRetencion id=\"comprobante\" version=\"2.0.0\">"
                + infoTributaria(agentRuc, agentName, key, "07", sequential)
                + "<infoCompRetencion><fechaEmision>" + date.format(DMY) + "</fechaEmision>"
                + "<obligadoContabilidad>SI</obligadoContabilidad><tipoIdentificacionSujetoRetenido>04</tipoIdentificacionSujetoRetenido>"
                + "<razonSocialSujetoRetenido>" + subjectName + "</razonSocialSujetoRetenido>"
                + "<identificacionSujetoRetenido>" + subjectRuc + "</identificacionSujetoRetenido>"
                + "<periodoFiscal>" + date.format(DateTimeFormatter.ofPattern("MM/yyyy")) + "</periodoFiscal></infoCompRetencion>"
                + "<docsSustento><docSustento><codSustento>01</codSustento><codDocSustento>01</codDocSustento>"
                + "<numDocSustento>001001000000777</numDocSustento><fechaEmisionDocSustento>" + supportDate.format(DMY)
                + "</fechaEmisionDocSustento><retenciones>"
                + "<retencion><codigo>1</codigo><codigoRetencion>" + airCode + "</codigoRetencion><baseImponible>" + amount(base)
                + "</baseImponible><porcentajeRetener>" + amount(percentage) + "</porcentajeRetener><valorRetenido>" + amount(retained)
                + "</valorRetenido></retencion>"
                + "<retencion><codigo>2</codigo><codigoRetencion>2</codigoRetencion><baseImponible>" + amount(vatBase)
                + "</baseImponible><porcentajeRetener>30.00</porcentajeRetener><valorRetenido>" + amount(vatRetained)
                + "</valorRetenido></retencion>"
                + "</retenciones></docSustento></docsSustento></comprobanteRetencion>";
        return write(dir, file, key, inner);
    }

    /** A one-page PDF whose text layer holds the given lines, top to bottom. */
    public static Path pdf(Path dir, String file, String... lines) throws Exception {
        // Parent folders are created first, so callers can pass folders that do not exist yet.
        Files.createDirectories(dir);
        Path target = dir.resolve(file);
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                // Text starts near the top of the default page and moves 14 points down per line,
                // so the lines read top to bottom in the order given.
                float y = 760;
                for (String line : lines) {
                    content.beginText();
                    // Each line is its own text object at x = 40 in 9-point Helvetica.
                    content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 9);
                    content.newLineAtOffset(40, y);
                    content.showText(line);
                    content.endText();
                    y -= 14;
                }
            }
            document.save(target.toFile());
        }
        return target;
    }

    /** RIDE text of an issued invoice, as the PDF parser reads it. */
    public static Path ride(Path dir, String file, String key, String buyerId, String buyerName,
                            double base15, double vat) throws Exception {
        // The total line adds only base15 and vat; no 0% base appears in this text.
        return pdf(dir, file, "FACTURA", "CLAVE DE ACCESO", key,
                "Razón Social / Nombres y Apellidos: " + buyerName, "Identificación " + buyerId,
                "SUBTOTAL 15% " + amount(base15), "SUBTOTAL SIN IMPUESTOS " + amount(base15),
                "IVA 15% " + amount(vat), "VALOR TOTAL " + amount(base15 + vat));
    }

    private static String infoTributaria(String ruc, String name, String key, String codDoc, String sequential) {
        return "<infoTributaria><ambiente>2</ambiente><tipoEmision>1</tipoEmision><razonSocial>" + name + "</razonSocial>"
                + "<nombreComercial>" + name + "</nombreComercial><ruc>" + ruc + "</ruc><claveAcceso>" + key + "</claveAcceso>"
                + "<codDoc>" + codDoc + "</codDoc><estab>001</estab><ptoEmi>001</ptoEmi><secuencial>" + sequential + "</secuencial>"
                + "<dirMatriz>Quito</dirMatriz></infoTributaria>";
    }

    private static String detail(String code, String description, double base, String percentageCode, double rate, double vat) {
        return "<detalle><codigoPrincipal>" + code + "</codigoPrincipal><descripcion>" + description + "</descripcion>"
                + "<cantidad>1.00</cantidad><precioUnitario>" + amount(base) + "</precioUnitario><descuento>0.00</descuento>"
                + "<precioTotalSinImpuesto>" + amount(base) + "</precioTotalSinImpuesto><impuestos><impuesto><codigo>2</codigo>"
                + "<codigoPorcentaje>" + percentageCode + "</codigoPorcentaje><tarifa>" + amount(rate) + "</tarifa><baseImponible>"
                + amount(base) + "</baseImponible><valor>" + amount(vat) + "</valor></impuesto></impuestos></detalle>";
    }

    private static Path write(Path dir, String file, String key, String inner) throws Exception {
        Files.createDirectories(dir);
        // The voucher is embedded as CDATA inside an AUTORIZADO envelope whose authorization
        // number is the access key; the authorization timestamp is the same for every file.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><autorizacion><estado>AUTORIZADO</estado>"
                + "<numeroAutorizacion>" + key + "</numeroAutorizacion><fechaAutorizacion>2026-03-10T10:00:00-05:00</fechaAutorizacion>"
                + "<ambiente>PRODUCCIÓN</ambiente><comprobante><![CDATA[<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + inner
                + "]]></comprobante></autorizacion>";
        Path target = dir.resolve(file);
        // Files.writeString replaces any existing file of the same name.
        Files.writeString(target, xml, StandardCharsets.UTF_8);
        return target;
    }

    public static String amount(double value) {
        // Locale.US keeps the decimal point whatever the default locale is, and %.2f rounds to two
        // places.
        return String.format(Locale.US, "%.2f", value);
    }

    private static double round(double value) {
        // Rounds to cents with Math.round, which sends halves toward positive infinity.
        return Math.round(value * 100.0) / 100.0;
    }
}
