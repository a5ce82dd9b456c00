/*
 * Checks how a manually entered paper document is handled. It must be saved with a received
 * direction and manual status, and it must load back with its bases, notes and third-party id. It
 * can be edited in place by id, and saving the same data again as a new record is refused. The
 * paper helper fills one fixed purchase with a base of 20.00 and a chosen 15% base.
 */
package com.pritelor.taxengine.modules.sri.extractor;

import com.pritelor.taxengine.core.db.Database;
import com.pritelor.taxengine.modules.sri.domain.SriDocumentType;
import com.pritelor.taxengine.modules.sri.domain.SriEmittedDocument;

import java.time.LocalDate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SriPhysicalDocumentServiceTest {
    @BeforeAll
    static void initializeDatabase() {
        Database.get().initialize();
    }

    private static SriPhysicalDocumentService.ManualDocumentData paper(Long id, double base15, String notes) {
        // VAT is the 15% base times 15, rounded to whole cents by Math.round and then divided by
        // 100.
        return new SriPhysicalDocumentService.ManualDocumentData(id, "RECIBIDO", SriDocumentType.FACTURA, LocalDate.of(2026, 3, 15),
                "1790000303001", "FERRETERIA PAPEL", "002", "001", "4567", "1234567890", "01", "01",
                20.00, 0, 0, 0, 0, 0, 0, 0, 0, base15, Math.round(base15 * 15) / 100.0, 0, 0, 0, 0, 0, notes);
    }

    @Test
    void savesAndLoadsPaperDocument() {
        SriCompanyRepository.Company company = new SriCompanyRepository().save(SriTestFiles.ruc(), "PAPELES SA", null);
        SriPhysicalDocumentService service = new SriPhysicalDocumentService();

        SriEmittedDocument saved = service.save(company, paper(null, 100.10, "factura en papel"));

        assertEquals("RECIBIDO", saved.direction());
        assertEquals("FISICO_MANUAL", saved.integrityStatus());
        SriPhysicalDocumentService.ManualDocumentData loaded = service.load(saved.id(), company.primaryId()).orElseThrow();
        assertEquals(100.10, loaded.base15(), 0.001);
        assertEquals(20.00, loaded.base0(), 0.001);
        assertEquals("factura en papel", loaded.notes());
        assertEquals("1790000303001", loaded.thirdPartyId());
        // 135.12 is 20.00 plus 100.10 plus 15.02 of VAT.
        assertEquals(135.12, saved.total(), 0.001);

        service.save(company, paper(saved.id(), 50.50, "corregida"));
        assertEquals(50.50, service.load(saved.id(), company.primaryId()).orElseThrow().base15(), 0.001);
        // A null id asks for a new record with the same document data as the one already saved,
        // and that must be refused.
        assertThrows(IllegalArgumentException.class, () -> service.save(company, paper(null, 50.50, "repetida")));
    }
}
