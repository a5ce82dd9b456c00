/*
 * Tests how SriForm103EquivalenceService picks, for an AIR code, the row in effect on a date, and
 * how custom dated entries are added, removed, exported and re-imported. The built-in data is
 * expected to hold two rows for code 312, effective 2019-01-01 and 2023-01-01. Custom rows for
 * code 3971 are then exported as a package, deleted, and restored from that package through a
 * fresh service instance.
 */
package com.pritelor.taxengine.modules.sri.extractor;

import com.pritelor.taxengine.core.db.Database;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SriForm103EquivalenceServiceTest {
    @BeforeAll
    static void initializeDatabase() {
        Database.get().initialize();
    }

    @Test
    void resolvesDatedRowsAndManagesCustomEntries(@TempDir Path dir) throws Exception {
        SriForm103EquivalenceService service = new SriForm103EquivalenceService();
        // 2022-06-01 falls under the 2019 row for code 312, and 2026-06-01 falls under the 2023
        // row.
        SriForm103EquivalenceService.Entry before = service.resolve("312", LocalDate.of(2022, 6, 1)).orElseThrow();
        SriForm103EquivalenceService.Entry after = service.resolve("312", LocalDate.of(2026, 6, 1)).orElseThrow();
        assertEquals(LocalDate.of(2019, 1, 1), before.effectiveDate());
        assertEquals(LocalDate.of(2023, 1, 1), after.effectiveDate());
        assertEquals("362", after.retainedBox());
        // A row stays in effect until the day before the next row begins: 2023-01-01 minus one day
        // is 2022-12-31.
        assertEquals(LocalDate.of(2022, 12, 31), service.effectiveUntil(before).orElseThrow());
        // No row for code 3440 is in effect in mid-2022.
        assertTrue(service.rowsAt(LocalDate.of(2022, 6, 1)).stream().noneMatch(e -> e.airCode().equals("3440")));
        assertEquals(2, service.historyForCode("312").size());

        // Two custom rows for 3971, starting in 2025 and 2026. The first is saved with an empty
        // retained box.
        service.upsertCustom("3971", "Concepto propio", LocalDate.of(2025, 1, 1), "346", "", SriForm103EquivalenceService.Rule.DIRECT);
        service.upsertCustom("3971", "Concepto propio", LocalDate.of(2026, 1, 1), "343", "393", SriForm103EquivalenceService.Rule.DIRECT);
        // On 2025-05-01 the 2025 row applies, and its retained box resolves to "396" even though
        // "" was saved.
        assertEquals("396", service.resolve("3971", LocalDate.of(2025, 5, 1)).orElseThrow().retainedBox());
        assertEquals("343", service.resolve("3971", LocalDate.of(2026, 5, 1)).orElseThrow().baseBox());
        // An empty description combined with the CONDITIONAL rule is rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> service.upsertCustom("3972", "", LocalDate.of(2026, 1, 1), "343",
                "", SriForm103EquivalenceService.Rule.CONDITIONAL));

        Path matrix = service.exportMatrixExcel(dir.resolve("matriz.xlsx"), LocalDate.of(2026, 5, 1));
        try (InputStream in = Files.newInputStream(matrix); Workbook workbook = WorkbookFactory.create(in)) {
            // The sheet's zero-based last row index equals the number of rows in effect on
            // 2026-05-01, which is one data row per entry below the header.
            assertEquals(service.rowsAt(LocalDate.of(2026, 5, 1)).size(), workbook.getSheet("EQUIVALENCIAS_F103").getLastRowNum());
        }
        // The count is taken before the removals, so the import below must restore every custom
        // entry.
        int customCount = service.customEntries().size();
        Path pack = service.exportCustomPackage(dir.resolve("f103.scgttf103"));
        // Custom rows are removed by code and effective date. After both removals, 3971 no longer
        // resolves.
        assertTrue(service.removeCustom("3971", LocalDate.of(2026, 1, 1)));
        assertTrue(service.removeCustom("3971", LocalDate.of(2025, 1, 1)));
        assertTrue(service.resolve("3971", LocalDate.of(2026, 5, 1)).isEmpty());

        // A new service instance imports the package and sees both 3971 rows again, so the import
        // is persisted.
        assertEquals(customCount, new SriForm103EquivalenceService().importCustomPackage(pack));
        assertEquals(2, new SriForm103EquivalenceService().historyForCode("3971").size());
        // A plain text file with the package extension is not accepted as a package.
        Files.writeString(dir.resolve("otro.scgttf103"), "no es un paquete");
        assertThrows(IllegalArgumentException.class, () -> service.importCustomPackage(dir.resolve("otro.scgttf103")));
    }
}
