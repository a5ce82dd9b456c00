/*
 * Round-trips the ATS Excel template: it exports an empty and an example workbook, loads the
 * example into a preview with section counts and an AtsXmlDocument, and checks that the blank
 * template and a workbook with an altered header are both refused.
 */
package com.pritelor.taxengine.modules.ats.service;

import com.pritelor.taxengine.core.db.Database;
import com.pritelor.taxengine.modules.ats.domain.AtsXmlDocument;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class AtsExcelTemplateServiceTest {

    @Test
    void exampleTemplateIsImportedAsAnAtsAndAnAlteredHeaderIsRefused() throws Exception {
        Database.get().initialize();
        Path dir = Files.createTempDirectory("ats-template");
        AtsExcelTemplateService templates = new AtsExcelTemplateService();
        templates.exportEmpty(dir.resolve("vacia.xlsx"));
        Path example = dir.resolve("ejemplo.xlsx");
        templates.exportExample(example);

        AtsExcelTemplateService.Preview preview = templates.load(example);
        assertEquals("Compras: 1 · AIR: 1 · Ventas: 1 · Anulados: 0 · Establecimientos: 1", preview.summary());
        AtsXmlDocument ats = preview.ats();
        assertEquals("1799999999001", ats.header("IdInformante"));
        assertEquals("332", ats.text(ats.retentions().getFirst().retention(), "codRetAir"));
        // Sequence numbers keep their nine-digit zero padding after the load.
        assertEquals("000000045", ats.text(ats.purchases().getFirst(), "secRetencion1"));

        // The empty template has no informant, so loading it fails.
        assertThrows(IllegalArgumentException.class, () -> templates.load(dir.resolve("vacia.xlsx")), "informant still blank");

        try (Workbook workbook = WorkbookFactory.create(Files.newInputStream(example))) {
            // Only the first header cell of COMPRAS changes, and the result goes to a new file so
            // the example stays intact.
            workbook.getSheet("COMPRAS").getRow(0).getCell(0).setCellValue("OTRA COSA");
            try (OutputStream out = Files.newOutputStream(dir.resolve("alterada.xlsx"))) { workbook.write(out); }
        }
        assertThrows(IllegalArgumentException.class, () -> templates.load(dir.resolve("alterada.xlsx")));
    }
}
