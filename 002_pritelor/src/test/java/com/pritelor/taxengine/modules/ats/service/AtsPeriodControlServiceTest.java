/*
 * Stores declaration PDFs for a company and period and compares the boxes read from them with an
 * ATS built in memory. The pdf helper writes each given string as its own line of text, the
 * storage keeps three files (one of them for another RUC and period), and analyze returns for each
 * file a form number, a status of OK or REVISAR, the boxes it read and a detail text.
 */
package com.pritelor.taxengine.modules.ats.service;

import com.pritelor.taxengine.core.db.Database;
import com.pritelor.taxengine.modules.ats.domain.AtsXmlDocument;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import static org.junit.jupiter.api.Assertions.*;

class AtsPeriodControlServiceTest {
    static final String COMPANY = "1791280001001";

    @Test
    void declarationPdfsAreStoredForThePeriodAndTheirBoxesComparedWithTheAts() throws Exception {
        Database.get().initialize();
        AtsXmlDocument ats = AtsXmlDocument.create(COMPANY, "EMPRESA CONTROL", 2026, 3, 1);
        Element purchase = ats.addPurchase();
        // The ATS holds 20.00 of income retention and a sale with 75.00 VAT, the amounts that
        // boxes 399 and 429 are checked against.
        ats.set(ats.addRetention(purchase), "valRetAir", "20.00");
        Element sale = ats.addSale();
        ats.set(sale, "baseImpGrav", "500.00");
        ats.set(sale, "montoIva", "75.00");
        Path dir = Files.createTempDirectory("ats-control");
        Path f103 = pdf(dir.resolve("f103.pdf"), "FORMULARIO 103", "RUC " + COMPANY, "PERIODO 03/2026", "399 TOTAL RETENIDO 20,00");
        Path f104 = pdf(dir.resolve("f104.pdf"), "FORMULARIO 104", "RUC " + COMPANY, "PERIODO 03/2026", "429 IVA VENTAS 75.00");
        // Another RUC, February instead of March, and 25.00 in box 399.
        Path wrong = pdf(dir.resolve("otro.pdf"), "FORMULARIO 103", "RUC 1791289999001", "PERIODO 02/2026", "399 TOTAL 25.00");

        AtsPeriodControlStorage storage = new AtsPeriodControlStorage();
        // The test takes the stored paths in the same order as the source files.
        List<Path> stored = storage.importFiles(COMPANY, 2026, 3, List.of(f103, f104, wrong));
        // The file for the other company is stored as well; the mismatch shows only at analysis.
        assertEquals(3, storage.list(COMPANY, 2026, 3).size());
        AtsPeriodControlService control = new AtsPeriodControlService();
        AtsPeriodControlService.ControlRecord r103 = control.analyze(stored.get(0), COMPANY, 2026, 3, ats);
        // Box 399 keeps the text 20,00 exactly as it appears in the PDF.
        assertEquals(List.of("103", "OK", "20,00"), List.of(r103.form(), r103.status(), r103.boxes().get("399")));
        AtsPeriodControlService.ControlRecord r104 = control.analyze(stored.get(1), COMPANY, 2026, 3, ats);
        assertEquals("OK", r104.status());
        assertTrue(r104.detail().contains("diferencia referencial IVA 0.00"));
        AtsPeriodControlService.ControlRecord bad = control.analyze(stored.get(2), COMPANY, 2026, 3, ats);
        assertEquals("REVISAR", bad.status());
        // The RUC differs, and 25.00 minus the ATS's 20.00 gives the reported 5.00.
        assertTrue(bad.detail().contains("no coincide con " + COMPANY) && bad.detail().contains("diferencia 5.00"));
        // A file that is not a PDF gives REVISAR instead of an exception.
        assertEquals("REVISAR", control.analyze(Files.writeString(dir.resolve("roto.pdf"), "x"), COMPANY, 2026, 3, ats).status());
    }

    private static Path pdf(Path file, String... lines) throws Exception {
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 11);
                // Lines start at y 700 and step 20 points down, so four lines sit at 700, 680, 660
                // and 640.
                float y = 700;
                for (String line : lines) {
                    content.beginText();
                    content.newLineAtOffset(50, y);
                    content.showText(line);
                    content.endText();
                    y -= 20;
                }
            }
            document.save(file.toFile());
        }
        return file;
    }
}
