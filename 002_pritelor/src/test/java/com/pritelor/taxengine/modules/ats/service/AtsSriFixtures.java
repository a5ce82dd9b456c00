/*
 * Test fixture that writes SRI-style XML invoices, credit notes and retention vouchers into one
 * folder and imports them for a company, plus a helper that saves a PDF-only retention directly
 * through the repository. invoice and retention build their XML by string concatenation, take the
 * infoTributaria block and its access key from infoTributaria, and save through write. importFor
 * then reads the whole folder. The counter is shared by keys and file names, so both stay unique
 * only within one instance.
 */
package com.pritelor.taxengine.modules.ats.service;

import com.pritelor.taxengine.core.db.Database;
import com.pritelor.taxengine.modules.sri.domain.SriDocumentType;
import com.pritelor.taxengine.modules.sri.domain.SriEmittedDocument;
import com.pritelor.taxengine.modules.sri.extractor.SriDocumentRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriImportMode;
import com.pritelor.taxengine.modules.sri.extractor.SriImportService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/** Writes made-up authorized SRI XML files and imports them for a company, as Documentos Tributarios does. */
public final class AtsSriFixtures {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private final Path folder;
    /**
     * Each document uses two numbers, one for its key in infoTributaria and then one in write. The
     * first document has 00000001 in its key and is saved as doc002.xml; the second uses 3 and
     * doc004.xml.
     */
    private int counter;

    public AtsSriFixtures(Path folder) throws Exception {
        Database.get().initialize();
        // createDirectories also accepts a folder that already exists.
        this.folder = Files.createDirectories(folder);
    }

    /** One retention line: tax 1 = renta, 2 = IVA. */
    public record Line(String tax, String code, double base, double rate, double value) {}

    /**
     * base15 is taxed at 15 percent and base0 at zero; payment may be null.
     */
    public void invoice(String type, String issuerRuc, String issuerName, String buyerId, String buyerName, String number,
                        LocalDate date, double base15, double base0, String payment) throws Exception {
        // The number needs three hyphen-separated parts (establishment, emission point and
        // sequential), or infoTributaria fails on a missing array index.
        String[] n = number.split("-");
        // VAT is rounded to cents: base15 1000 gives round(15000) / 100 = 150.0, and 200 gives
        // 30.0.
        double vat = Math.round(base15 * 15) / 100.0;
        // Type 04 writes a credit note; any other type writes an invoice.
        String root = "04".equals(type) ? "notaCredito" : "factura";
        String info = "04".equals(type) ? "infoNotaCredito" : "infoFactura";
        // A tax block appears only when its base is positive, importeTotal and valorModificacion
        // both equal base plus VAT, and the pagos block is left out when payment is null.
        String xml = "<" + root + " id=\"comprobante\" version=\"1.1.0\">" + infoTributaria(type, issuerRuc, issuerName, n, date)
                + "<" + info + "><fechaEmision>" + DATE.format(date) + "</fechaEmision>"
                + "<tipoIdentificacionComprador>04</tipoIdentificacionComprador><razonSocialComprador>" + buyerName
                + "</razonSocialComprador><identificacionComprador>" + buyerId + "</identificacionComprador>"
                + "<totalSinImpuestos>" + money(base15 + base0) + "</totalSinImpuestos><totalDescuento>0.00</totalDescuento>"
                + "<totalConImpuestos>"
                + (base15 > 0 ? "<totalImpuesto><codigo>2</codigo><codigoPorcentaje>4</codigoPorcentaje><baseImponible>" + money(base15) + "</baseImponible><tarifa>15</tarifa><valor>" + money(vat) + "</valor></totalImpuesto>" : "")
                + (base0 > 0 ? "<totalImpuesto><codigo>2</codigo><codigoPorcentaje>0</codigoPorcentaje><baseImponible>" + money(base0) + "</baseImponible><tarifa>0</tarifa><valor>0.00</valor></totalImpuesto>" : "")
                + "</totalConImpuestos><importeTotal>" + money(base15 + base0 + vat) + "</importeTotal><valorModificacion>" + money(base15 + base0 + vat) + "</valorModificacion><moneda>DOLAR</moneda>"
                + (payment == null ? "" : "<pagos><pago><formaPago>" + payment + "</formaPago><total>" + money(base15 + base0 + vat) + "</total></pago></pagos>")
                + "</" + info + "><detalles><detalle><codigoPrincipal>A1</codigoPrincipal><descripcion>Servicio de prueba</descripcion><cantidad>1</cantidad>"
                + "<precioUnitario>" + money(base15 + base0) + "</precioUnitario><descuento>0.00</descuento><precioTotalSinImpuesto>" + money(base15 + base0)
                + "</precioTotalSinImpuesto></detalle></detalles></" + root + ">";
        write(xml);
    }

    /**
     * The issuer retains from the subject; each Line becomes one retencion element under a single
     * support document.
     */
    public void retention(String issuerRuc, String issuerName, String subjectId, String subjectName, String number, LocalDate date,
                          String supportNumber, Line... lines) throws Exception {
        String[] n = number.split("-");
        StringBuilder retentions = new StringBuilder();
        for (Line line : lines) {
            retentions.append("<retencion><codigo>").append(line.tax()).append("</codigo><codigoRetencion>").append(line.code())
                    .append("</codigoRetencion><baseImponible>").append(money(line.base())).append("</baseImponible><porcentajeRetener>")
                    .append(money(line.rate())).append("</porcentajeRetener><valorRetenido>").append(money(line.value())).append("</valorRetenido></retencion>");
        }
        // periodoFiscal is the date's month and year, for example 08/2026, and numDocSustento
        // drops the hyphens, so 001-001-000000010 becomes 001001000000010.
        String xml = "<comprobanteRetencion id=\"comprobante\" version=\"2.0.0\">" + infoTributaria("07", issuerRuc, issuerName, n, date)
                + "<infoCompRetencion><fechaEmision>" + DATE.format(date) + "</fechaEmision><tipoIdentificacionSujetoRetenido>04</tipoIdentificacionSujetoRetenido>"
                + "<razonSocialSujetoRetenido>" + subjectName + "</razonSocialSujetoRetenido><identificacionSujetoRetenido>" + subjectId
                + "</identificacionSujetoRetenido><periodoFiscal>" + String.format(Locale.ROOT, "%02d/%d", date.getMonthValue(), date.getYear())
                + "</periodoFiscal></infoCompRetencion><docsSustento><docSustento><codSustento>01</codSustento><codDocSustento>01</codDocSustento>"
                + "<numDocSustento>" + supportNumber.replace("-", "") + "</numDocSustento><fechaEmisionDocSustento>" + DATE.format(date)
                + "</fechaEmisionDocSustento><retenciones>" + retentions + "</retenciones></docSustento></docsSustento></comprobanteRetencion>";
        write(xml);
    }

    /** Imports every file written so far for the company. */
    public void importFor(String companyRuc) {
        new SriImportService().importFolder(folder, companyRuc, SriImportMode.XML_ONLY);
    }

    /** A retention voucher the company issued, known only from its PDF and without lines. */
    public static SriEmittedDocument pdfOnlyIssuedRetention(String companyRuc, String subjectId, String number, LocalDate date) {
        // Saved through the repository without writing a file or touching the counter; the hash
        // field joins number and company, so each pair gets its own value.
        String[] n = number.split("-");
        return new SriDocumentRepository().save(new SriEmittedDocument(null, companyRuc, "EMPRESA PDF", SriDocumentType.COMPROBANTE_RETENCION,
                "", "", "AUTORIZADO", n[0], n[1], n[2], date, subjectId, "PROVEEDOR PDF", 0.0, 0.0, 0.0, 0.0, "USD",
                "ret.pdf", null, "", LocalDateTime.now(), "sha-" + number + companyRuc, "", "PDF", "", "/tmp/ret.pdf", "PDF_ONLY",
                companyRuc, "EMITIDO"));
    }

    private String infoTributaria(String codDoc, String ruc, String name, String[] number, LocalDate date) {
        // The key joins an eight-digit date, the document code, the RUC, 2, establishment, point
        // and sequential, the counter padded to eight digits, and 1. With a 13-digit RUC and a
        // number like 001-001-000000045, that makes 48 digits before the check digit.
        String key = DateTimeFormatter.ofPattern("ddMMyyyy").format(date) + codDoc + ruc + "2" + number[0] + number[1] + number[2]
                + String.format(Locale.ROOT, "%08d", ++counter) + "1";
        int sum = 0, factor = 2;
        // Digits are weighted 2 to 7 starting from the right, and the weight returns to 2 after 7.
        for (int i = key.length() - 1; i >= 0; i--) { sum += (key.charAt(i) - '0') * factor; factor = factor == 7 ? 2 : factor + 1; }
        int check = 11 - sum % 11;
        // The check digit is 11 minus the sum modulo 11, with 11 written as 0 and 10 written as 1.
        key += check == 11 ? 0 : check == 10 ? 1 : check;
        return "<infoTributaria><ambiente>2</ambiente><tipoEmision>1</tipoEmision><razonSocial>" + name + "</razonSocial><ruc>" + ruc
                + "</ruc><claveAcceso>" + key + "</claveAcceso><codDoc>" + codDoc + "</codDoc><estab>" + number[0] + "</estab><ptoEmi>"
                + number[1] + "</ptoEmi><secuencial>" + number[2] + "</secuencial><dirMatriz>Quito</dirMatriz></infoTributaria>";
    }

    private void write(String xml) throws Exception {
        Files.writeString(folder.resolve(String.format(Locale.ROOT, "doc%03d.xml", ++counter)),
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml, StandardCharsets.UTF_8);
    }

    private static String money(double value) {
        // Locale.US keeps a decimal point in every locale, so 13.5 becomes 13.50.
        return String.format(Locale.US, "%.2f", value);
    }
}
