/*
 * Checks AtsXmlDocument from the outside: a created document saved as XML and as ZIP reads back
 * with its header and purchase values intact. It also parses a legacy lowercase root and rejects
 * other roots and an empty ZIP. A last test checks that totalVentas counts only physical sales and
 * subtracts credit notes.
 */
package com.pritelor.taxengine.modules.ats.domain;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import static org.junit.jupiter.api.Assertions.*;

class AtsXmlDocumentTest {

    @Test
    void savedXmlAndZipAreImportedBackWithTheirPeriodFileName() throws Exception {
        // The hyphenated RUC, the markup in the name and zero establishments are chosen to show
        // how create normalizes its inputs.
        AtsXmlDocument ats = AtsXmlDocument.create("1791250001-001", "EMPRESA <XML>", 2026, 3, 0);
        Element purchase = ats.addPurchase();
        ats.set(purchase, "pagoExterior/pagoLocExt", "01");
        ats.set(purchase, "idProv", "0991250002001");
        ats.set(purchase, "codSustento", "01");
        ats.set(purchase, "denoProv", "");
        Path dir = Files.createTempDirectory("ats-xml");
        assertEquals("AT032026.xml", ats.xmlFileName());
        ats.saveXml(dir.resolve(ats.xmlFileName()));
        ats.saveZip(dir.resolve(ats.zipFileName()));
        for (Path file : new Path[]{dir.resolve("AT032026.xml"), dir.resolve("AT032026.zip")}) {
            AtsXmlDocument back = AtsXmlDocument.parseAny(file);
            // The hyphen is gone from the informant id after the round trip.
            assertEquals("1791250001001", back.header("IdInformante"));
            // Both angle brackets are removed and the space left between the words stays, giving
            // two spaces.
            assertEquals("EMPRESA  XML", back.header("razonSocial"));
            // Zero establishments still read back as "001".
            assertEquals("001", back.header("numEstabRuc"));
            Element row = back.purchases().getFirst();
            assertEquals("0991250002001", back.text(row, "idProv"));
            assertEquals("", back.text(row, "denoProv"));
            assertFalse(back.generatedFromSri());
        }
        // codSustento is written before idProv whatever order it was set in.
        assertTrue(Files.readString(dir.resolve("AT032026.xml")).indexOf("<codSustento>") < Files.readString(dir.resolve("AT032026.xml")).indexOf("<idProv>"));
    }

    @Test
    void legacyLowercasePeriodAndOtherRootsAreHandled() throws Exception {
        AtsXmlDocument legacy = AtsXmlDocument.parse("<iva><anio>2025</anio><mes>7</mes></iva>");
        assertEquals(2025, legacy.periodYear());
        legacy.setHeader("Mes", "08");
        assertEquals("AT082025.xml", legacy.xmlFileName());
        // A root other than the ATS one is rejected.
        assertThrows(IllegalArgumentException.class, () -> AtsXmlDocument.parse("<factura/>"));
        Path emptyZip = Files.createTempFile("vacio", ".zip");
        new java.util.zip.ZipOutputStream(Files.newOutputStream(emptyZip)).close();
        // A ZIP with no entries is rejected as well.
        assertThrows(IllegalArgumentException.class, () -> AtsXmlDocument.parseAny(emptyZip));
    }

    @Test
    void totalVentasCountsOnlyPhysicalSalesAndSubtractsCreditNotes() throws Exception {
        AtsXmlDocument ats = AtsXmlDocument.create("1791250001001", "EMPRESA", 2026, 3, 1);
        sale(ats, "18", "F", "100.00");
        // This credit note uses type "4" and still counts as one, so 100.00 minus 30.00 gives
        // 70.00 while the 500.00 electronic sale is left out.
        sale(ats, "4", "F", "30.00");
        sale(ats, "18", "E", "500.00");
        ats.recalculateTotalVentas();
        assertEquals("70.00", ats.header("totalVentas"));
    }

    private static void sale(AtsXmlDocument ats, String type, String emission, String base) {
        Element sale = ats.addSale();
        ats.set(sale, "tipoComprobante", type);
        ats.set(sale, "tipoEmision", emission);
        ats.set(sale, "baseImpGrav", base);
    }
}
