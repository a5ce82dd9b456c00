/*
 * Builds synthetic IESS novelty PDFs and runs one long scenario through the extractor module. The
 * scenario imports a folder, queries the stored rows by employer, year and month, reprocesses
 * them, exports to Excel, organizes the files into a folder tree, renames them, and finally
 * deletes by period and by RUC. The steps share state and must keep their order: later steps read
 * rows stored by the import and file paths changed by the move and rename steps. The static
 * writeNovelty helper is public because IessImportRulesTest and ExtractorPaneTest build their
 * input with it.
 */
package com.pritelor.taxengine.modules.iess.extractor;

import static org.junit.jupiter.api.Assertions.*;

import com.pritelor.taxengine.core.db.Database;
import com.pritelor.taxengine.modules.iess.domain.IessDocument;
import com.pritelor.taxengine.modules.iess.domain.IessDocumentType;
import com.pritelor.taxengine.modules.iess.domain.ProcessingStatus;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.YearMonth;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Novedades IESS · organizar: import, duplicates, filters, reprocess, clear, Excel, organize, rename. */
public class IessNoveltyOrganizeTest {
    private static final String RUC = "1799456120001";
    private final IessDocumentRepository repository = new IessDocumentRepository();

    @TempDir Path temp;

    @BeforeAll
    static void database() {
        Database.get().initialize();
    }

    /**
     * Writes a one-page PDF in 10 pt Helvetica with one field per line. The type is written as a
     * bare line; every other field follows its label, so an empty argument leaves just the label.
     * Any extra strings are appended after the date line, which lets callers add fields such as a
     * salary or a status.
     */
    public static void writeNovelty(Path pdf, String ruc, String number, String type, String cedula, String name, String date, String... extra) throws Exception {
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream text = new PDPageContentStream(document, page)) {
                text.beginText();
                text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 10);
                // A leading of 14 makes each newLine move down 14 units. Text starts 50 units
                // right of and 740 above the page's lower-left corner.
                text.setLeading(14);
                text.newLineAtOffset(50, 740);
                // Copied into an ArrayList because List.of returns an immutable list, and the
                // extras are appended to it next.
                List<String> lines = new java.util.ArrayList<>(List.of(
                        "INSTITUTO ECUATORIANO DE SEGURIDAD SOCIAL",
                        "Numero de la novedad: " + number,
                        "Nombre del empleador: CONFECCIONES QUITENAS DEMO SA",
                        "RUC: " + ruc,
                        type,
                        "Cedula del afiliado: " + cedula,
                        "Nombre afiliado: " + name,
                        "Fecha de afectacion: " + date));
                lines.addAll(List.of(extra));
                for (String line : lines) { text.showText(line); text.newLine(); }
                text.endText();
            }
            // The inner try has already closed the content stream, so its text is written out
            // before the document is saved.
            document.save(pdf.toFile());
        }
    }

    @Test
    void importsQueriesExportsOrganizesAndRenamesNovelties() throws Exception {
        // This class has no cleanup in @BeforeAll, so the test clears its own RUC first and keeps
        // every later count exact.
        repository.deleteByEmployerRuc(RUC);
        Path source = Files.createDirectories(temp.resolve("lote"));
        writeNovelty(source.resolve("a.pdf"), RUC, "4500001", "AVISO DE ENTRADA", "1711111111", "MORALES VERA ANA LUCIA", "02/03/2026");
        writeNovelty(source.resolve("b.pdf"), RUC, "4500002", "AVISO DE SALIDA", "1722222222", "ZAMBRANO ROSERO LUIS", "15/04/2026");
        // The copy has the same bytes as a.pdf, so one of the three imports comes back DUPLICATE
        // and only two rows are stored. Every count below relies on that.
        Files.copy(source.resolve("a.pdf"), source.resolve("a-copia.pdf"));

        List<IessDocument> imported = new IessImportService().importPaths(List.of(source));
        assertEquals(3, imported.size());
        assertEquals(1, imported.stream().filter(d -> d.processingStatus() == ProcessingStatus.DUPLICATE).count());
        // Filtering on a non-null id picks the stored entry notice rather than the duplicate
        // result of the same type.
        IessDocument entry = imported.stream().filter(d -> d.documentType() == IessDocumentType.AVISO_ENTRADA && d.id() != null).findFirst().orElseThrow();
        assertEquals(ProcessingStatus.OK, entry.processingStatus(), entry.validationMessage());
        assertEquals("1711111111", entry.affiliateId());
        assertEquals("CONFECCIONES QUITENAS DEMO SA", entry.employerName());

        // Filters: employer, year and month.
        assertEquals(List.of(2026), repository.listYears(RUC));
        // March holds only the entry notice. A null month means the whole year, which covers both
        // rows.
        assertEquals(1, repository.listForEmployerWindow(RUC, 2026, 3).size());
        assertEquals(2, repository.listForEmployerWindow(RUC, 2026, null).size());
        assertTrue(repository.listEmployerSummaries().stream().anyMatch(s -> RUC.equals(s.ruc())));

        // Reprocess reads the stored files again without adding rows.
        IessImportService.ReprocessResult reprocessed = new IessImportService().reprocessStored(repository.listByEmployerScope(RUC, null));
        // Reprocessing reads the files again: both stored rows are updated and the row count stays
        // at two.
        assertEquals(2, reprocessed.updated());
        assertEquals(2, repository.countByEmployerRuc(RUC));

        // Excel export of the view.
        Path xlsx = temp.resolve("iess.xlsx");
        new IessExcelExporter().export(xlsx, repository.listByEmployerScope(RUC, null), Map.of("Empresa", RUC));
        try (InputStream in = Files.newInputStream(xlsx); Workbook workbook = WorkbookFactory.create(in)) {
            // The sheet is expected to hold three physical rows for the two exported documents.
            assertEquals(3, workbook.getSheet("IESS_BASE").getPhysicalNumberOfRows());
        }

        // Organize copies into RUC / year / month / type, then move the originals.
        Path tree = temp.resolve("organizado");
        // COPY leaves the originals where they are, as the check on a-copia.pdf below confirms.
        IessOrganizationService.Result copies = new IessOrganizationService().organize(repository.listByEmployerScope(RUC, null), tree, IessOrganizationService.Mode.COPY);
        assertEquals(2, copies.success());
        // The expected layout is "RUC - employer name", then the year, then a two-digit month with
        // its Spanish name. The type folder's name is not predicted, so the test takes the first
        // entry listed.
        Path marchFolder = tree.resolve(RUC + " - CONFECCIONES QUITENAS DEMO SA").resolve("2026").resolve("03 MARZO");
        try (var types = Files.list(marchFolder)) {
            Path typeFolder = types.findFirst().orElseThrow();
            // The expected file name a-copia.pdf shows that the stored entry row points at the
            // copy, not at a.pdf.
            assertTrue(Files.isRegularFile(typeFolder.resolve("a-copia.pdf")), typeFolder.toString());
        }
        assertTrue(Files.exists(source.resolve("a-copia.pdf")));
        // Scoped to April, so only the exit notice moves, and b.pdf disappears from the source
        // folder.
        IessOrganizationService.Result moves = new IessOrganizationService().organize(repository.listByEmployerScope(RUC, YearMonth.of(2026, 4)), temp.resolve("movidos"), IessOrganizationService.Mode.MOVE_ORIGINALS);
        assertEquals(1, moves.moved().size());
        assertFalse(Files.exists(source.resolve("b.pdf")));
        // The organize result only reports where files went; the test writes the new paths back
        // itself. The in-place rename below works from the row's sourcePath.
        for (IessOrganizationService.MovedFile moved : moves.moved()) repository.updateSourceAfterRename(moved.documentId(), moved.destination(), moved.renamedFile());

        // Copy-and-rename and rename in place with the naming patterns.
        IessDocument march = repository.listForEmployerWindow(RUC, 2026, 3).getFirst();
        // NAME_TYPE_DATE gives "name - TYPE - yyyy-MM-dd.pdf". The display type is upper-cased
        // with Locale.ROOT, and the dd/MM/yyyy date read from the PDF is turned into ISO form.
        Path renamedCopy = new IessRenameService().copyRenamed(march, temp.resolve("renombrados"), IessRenameService.Pattern.NAME_TYPE_DATE, null);
        assertEquals("MORALES VERA ANA LUCIA - " + march.displayType().toUpperCase(java.util.Locale.ROOT) + " - 2026-03-02.pdf", renamedCopy.getFileName().toString());
        IessDocument april = repository.listForEmployerWindow(RUC, 2026, 4).getFirst();
        // The CUSTOM placeholders {CEDULA} and {NOVEDAD} expand to the cédula and the novelty
        // number, joined by the literal underscore. The row's stored sourcePath then equals the
        // renamed path.
        Path renamed = new IessRenameService().renameOriginal(april, IessRenameService.Pattern.CUSTOM, "{CEDULA}_{NOVEDAD}");
        assertEquals("1722222222_4500002.pdf", renamed.getFileName().toString());
        assertEquals(renamed, repository.listForEmployerWindow(RUC, 2026, 4).getFirst().sourcePath());

        // Clear by period, then by RUC.
        assertEquals(1, repository.deleteByEmployerRucAndPeriod(RUC, YearMonth.of(2026, 4)));
        assertEquals(1, repository.deleteByEmployerRuc(RUC));
        assertEquals(0, repository.countByEmployerRuc(RUC));
    }
}
