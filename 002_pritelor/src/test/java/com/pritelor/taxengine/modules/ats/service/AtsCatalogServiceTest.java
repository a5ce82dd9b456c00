/*
 * Checks the ATS retention catalogue: dated lookups in the bundled catalogue, custom AIR entries
 * that are added, exported to Excel and to a package, removed and imported back, and an official
 * workbook import that takes over from its own start date. Each test builds its own
 * AtsCatalogService, and the custom entry 998Z is removed again before the second test ends.
 */
package com.pritelor.taxengine.modules.ats.service;

import com.pritelor.taxengine.core.db.Database;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class AtsCatalogServiceTest {

    @Test
    void bundledCatalogueGivesTheAirRateInForceAtTheOperationDate() {
        Database.get().initialize();
        AtsCatalogService catalog = new AtsCatalogService();
        // Code 312 has the rate 1,75 on 2025-10-31 and 2 on 2026-03-31, so the lookup returns the
        // entry in force on the operation date.
        assertEquals("1,75", catalog.airConcept("312", LocalDate.of(2025, 10, 31)).orElseThrow().rateExpression());
        assertEquals("2", catalog.airConcept("312", LocalDate.of(2026, 3, 31)).orElseThrow().rateExpression());
        // rateMatches compares an entry's rate expression with a plain decimal string such as
        // 10.00.
        assertTrue(catalog.rateMatches(catalog.airConcept("303", LocalDate.of(2026, 3, 31)).orElseThrow(), "10.00"));
        assertTrue(catalog.airConcept("999", LocalDate.of(2026, 3, 31)).isEmpty());
    }

    @Test
    void customAirEntriesAreAddedExportedMovedAsPackageAndRemoved() throws Exception {
        AtsCatalogService catalog = new AtsCatalogService();
        LocalDate from = LocalDate.of(2026, 1, 1);
        // A two-character code is refused, while the four-character 998Z below is accepted.
        assertThrows(IllegalArgumentException.class, () -> catalog.upsertCustomAir("31", "Mal código", from, "2", false));
        // A rate that is not a number is refused for a custom entry.
        assertThrows(IllegalArgumentException.class, () -> catalog.upsertCustomAir("998Z", "Sin tasa", from, "conforme tabla", false));
        catalog.upsertCustomAir("998z", "Concepto propio de prueba", from, "4", false);
        // Same code in the other case and the same start date; lookups for 998Z then return this
        // call's description and rate 5.
        catalog.upsertCustomAir("998Z", "Concepto propio editado", from, "5", false);
        assertEquals("5", catalog.airConcept("998Z", LocalDate.of(2026, 3, 31)).orElseThrow().rateExpression());
        // One day before its 2026-01-01 start the custom entry is not in force.
        assertTrue(catalog.airConcept("998Z", LocalDate.of(2025, 12, 31)).isEmpty());

        Path dir = Files.createTempDirectory("ats-air");
        try (var workbook = WorkbookFactory.create(catalog.exportCustomAirExcel(dir.resolve("air.xlsx")).toFile())) {
            assertNotNull(workbook.getSheet("MATRIZ_AIR"));
            assertTrue(workbook.getSheet("AIR_CONFIG").getLastRowNum() >= 1);
        }
        // The package is written while 998Z still exists, so it carries the entry that is removed
        // next.
        Path pack = catalog.exportCustomConfigPackage(dir.resolve("air.scgttair"));
        assertTrue(catalog.removeCustomAir("998Z", from));
        assertTrue(catalog.airConcept("998Z", LocalDate.of(2026, 3, 31)).isEmpty());
        // The import returns how many entries it brought in and restores 998Z with its edited
        // description.
        assertTrue(catalog.importCustomConfigPackage(pack) >= 1);
        assertEquals("Concepto propio editado", catalog.airConcept("998Z", LocalDate.of(2026, 3, 31)).orElseThrow().description());
        assertTrue(catalog.removeCustomAir("998Z", from));
        assertThrows(IllegalArgumentException.class, () -> catalog.importCustomConfigPackage(dir.resolve("air.xlsx")));
    }

    @Test
    void officialWorkbookImportBecomesTheActiveCatalogueFromItsDate() throws Exception {
        AtsCatalogService catalog = new AtsCatalogService();
        // The reference workbook is copied to a temporary folder and only the copy is imported.
        Path reference = new AtsReferenceCatalogService().materialize();
        Path copy = Files.copy(reference, Files.createTempDirectory("ats-cat").resolve("oficial.xls"));
        AtsCatalogService.ImportResult result = catalog.importOfficialCatalog(copy, LocalDate.of(2026, 8, 6));
        assertTrue(result.airConcepts() > 100);
        assertEquals(6, result.vatRates());
        // From the 2026-08-06 import date the stored copy is the active catalogue; on 2026-07-31
        // the label is still EMBEDDED_LABEL.
        assertEquals(result.storedFile(), catalog.activeImportedCatalog(LocalDate.of(2026, 9, 30)).orElseThrow());
        assertEquals(AtsCatalogService.EMBEDDED_LABEL, catalog.activeCatalogLabel(LocalDate.of(2026, 7, 31)));
        Path notACatalogue = Files.writeString(copy.resolveSibling("otro.xls"), "texto");
        assertThrows(Exception.class, () -> catalog.importOfficialCatalog(notACatalogue, LocalDate.of(2026, 8, 6)));
        // A .csv path, not even created on disk, is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> catalog.importOfficialCatalog(copy.resolveSibling("x.csv"), LocalDate.of(2026, 8, 6)));
    }
}
