/*
 * Exercises the IESS import rules against the real database, building novelty PDFs with
 * IessNoveltyOrganizeTest.writeNovelty and passing them through IessImportService.importPaths. All
 * three tests share one employer RUC, whose rows are deleted once before any test runs. Counts are
 * therefore measured as differences rather than absolutes. The tests cover logical duplicates
 * against changed data, a missing affiliate ID, an unreadable file and a ZIP batch, and rename
 * collisions, a blank custom pattern and reprocessing after the source file is deleted.
 */
package com.pritelor.taxengine.modules.iess.extractor;

import static org.junit.jupiter.api.Assertions.*;

import com.pritelor.taxengine.core.db.Database;
import com.pritelor.taxengine.modules.iess.domain.IessDocument;
import com.pritelor.taxengine.modules.iess.domain.ProcessingStatus;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The import rules: logical duplicates against modifications, incomplete or unreadable files, ZIP input, reprocess and rename limits. */
class IessImportRulesTest {
    /**
     * A RUC of its own, so the deletion in the setup does not touch rows stored by the other test
     * classes.
     */
    private static final String RUC = "1799456140001";
    private final IessDocumentRepository repository = new IessDocumentRepository();
    private final IessImportService importService = new IessImportService();

    @TempDir Path temp;

    @BeforeAll
    static void database() {
        // The database must be initialized before any repository call. Clearing this RUC stops
        // rows left by an earlier run from turning the first import below into a DUPLICATE.
        Database.get().initialize();
        new IessDocumentRepository().deleteByEmployerRuc(RUC);
    }

    /**
     * Imports a single path and returns the status of the first document in the result; callers
     * pass one PDF, so that document is the PDF's own outcome.
     */
    private ProcessingStatus importOne(Path pdf) {
        return importService.importPaths(List.of(pdf)).getFirst().processingStatus();
    }

    @Test
    void sameNoveltyIsADuplicateUnlessItsDataChanged() throws Exception {
        // Taken before importing, so the final check holds no matter what the other tests in this
        // class stored under the same RUC.
        int before = repository.countByEmployerRuc(RUC);
        IessNoveltyOrganizeTest.writeNovelty(temp.resolve("v1.pdf"), RUC, "6700001", "AVISO DE ENTRADA", "1744444441", "GUERRERO PONCE ELENA", "05/05/2026", "Valor sueldo / extra: 650.00");
        // The first version, with a salary of 650.00, has no earlier match and is stored as OK.
        assertEquals(ProcessingStatus.OK, importOne(temp.resolve("v1.pdf")));
        // Other bytes, same key and same relevant data: not saved again.
        IessNoveltyOrganizeTest.writeNovelty(temp.resolve("v2.pdf"), RUC, "6700001", "AVISO DE ENTRADA", "1744444441", "GUERRERO PONCE ELENA", "05/05/2026", "Valor sueldo / extra: 650.00", "Estado de la novedad: APROBADA");
        assertEquals(ProcessingStatus.DUPLICATE, importOne(temp.resolve("v2.pdf")));
        // Same key, another salary: saved and flagged for review.
        IessNoveltyOrganizeTest.writeNovelty(temp.resolve("v3.pdf"), RUC, "6700001", "AVISO DE ENTRADA", "1744444441", "GUERRERO PONCE ELENA", "05/05/2026", "Valor sueldo / extra: 700.00");
        assertEquals(ProcessingStatus.REVIEW, importOne(temp.resolve("v3.pdf")));
        // Only v1 and v3 add rows: the REVIEW version is still saved, while the duplicate v2 adds
        // nothing.
        assertEquals(before + 2, repository.countByEmployerRuc(RUC));
    }

    @Test
    void incompleteUnreadableAndZippedFiles() throws Exception {
        // An empty cédula leaves the "Cedula del afiliado:" label with nothing after it. The
        // import is expected to keep the document in REVIEW and say why in its validation message.
        IessNoveltyOrganizeTest.writeNovelty(temp.resolve("sin_cedula.pdf"), RUC, "6700002", "AVISO DE SALIDA", "", "HIDALGO SOLIS MARCO", "07/05/2026");
        IessDocument incomplete = importService.importPaths(List.of(temp.resolve("sin_cedula.pdf"))).getFirst();
        assertEquals(ProcessingStatus.REVIEW, incomplete.processingStatus());
        assertTrue(incomplete.validationMessage().contains("Cédula no identificada"), incomplete.validationMessage());

        // Plain text under a .pdf name: the import is expected to report ERROR and to assign no
        // id.
        Files.writeString(temp.resolve("roto.pdf"), "no es un PDF");
        IessDocument broken = importService.importPaths(List.of(temp.resolve("roto.pdf"))).getFirst();
        assertEquals(ProcessingStatus.ERROR, broken.processingStatus());
        assertNull(broken.id());

        // The PDF is written to disk first, and its bytes are then copied into a ZIP entry inside
        // a subfolder. The import must open the archive and read the nested entry to extract the
        // affiliate ID.
        Path inner = temp.resolve("interno.pdf");
        IessNoveltyOrganizeTest.writeNovelty(inner, RUC, "6700003", "AVISO DE ENTRADA", "1744444443", "IZA CORDOVA RAUL", "08/05/2026");
        Path zip = temp.resolve("lote.zip");
        // The try-with-resources closes the ZipOutputStream before the import reads the file.
        // Closing it writes the archive's central directory; without that, the ZIP could not be
        // opened.
        try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream zipped = new ZipOutputStream(out)) {
            zipped.putNextEntry(new ZipEntry("carpeta/interno.pdf"));
            zipped.write(Files.readAllBytes(inner));
            zipped.closeEntry();
        }
        IessDocument fromZip = importService.importPaths(List.of(zip)).getFirst();
        assertEquals(ProcessingStatus.OK, fromZip.processingStatus(), fromZip.validationMessage());
        assertEquals("1744444443", fromZip.affiliateId());
    }

    @Test
    void reprocessKeepsRecordsWhoseFileIsGoneAndRenamesNeverOverwrite() throws Exception {
        Path pdf = temp.resolve("r.pdf");
        IessNoveltyOrganizeTest.writeNovelty(pdf, RUC, "6700004", "AVISO DE ENTRADA", "1744444444", "JARAMILLO VACA SARA", "09/05/2026");
        IessDocument stored = importService.importPaths(List.of(pdf)).getFirst();
        IessRenameService rename = new IessRenameService();
        // Both copies go to the same folder with the same pattern. The second must come out as "X
        // (2).pdf" next to "X.pdf" instead of overwriting the first copy.
        Path first = rename.copyRenamed(stored, temp.resolve("copias"), IessRenameService.Pattern.TYPE_NAME, null);
        Path second = rename.copyRenamed(stored, temp.resolve("copias"), IessRenameService.Pattern.TYPE_NAME, null);
        assertEquals(first.getFileName().toString().replace(".pdf", " (2).pdf"), second.getFileName().toString());
        // A CUSTOM pattern made only of a space is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> rename.renameOriginal(stored, IessRenameService.Pattern.CUSTOM, " "));

        // With the source file gone, reprocessing counts it as missing. The stored row keeps its
        // affiliate name instead of being dropped or blanked.
        Files.delete(pdf);
        IessImportService.ReprocessResult result = importService.reprocessStored(repository.listByIds(List.of(stored.id())));
        assertEquals(1, result.missing());
        assertEquals("JARAMILLO VACA SARA", repository.listByIds(List.of(stored.id())).getFirst().affiliateName());
    }
}
