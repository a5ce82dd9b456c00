/*
 * Checks the RUC audit lookup against a local HTTP registry started once for the class from a
 * one-row TSV, whose address reaches the service through a system property. One test looks up the
 * known RUC, stores the official result and reads it back normalized, then stores a manual copy
 * with one flag changed and sees it become the latest entry. One test shows that a RUC absent from
 * the TSV fails and leaves nothing stored. One test shows that a lookup on an already interrupted
 * thread ends with InterruptedException.
 */
package com.pritelor.taxengine.modules.sri.recovery;

import com.pritelor.stubs.SriRucRegistryStub;
import com.pritelor.taxengine.core.db.Database;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import static org.junit.jupiter.api.Assertions.*;

class FactivaRucLookupServiceTest {
    /**
     * Only KNOWN has a row in the registry TSV, so UNKNOWN exercises the failure path.
     */
    private static final String KNOWN = "1792468013001";
    private static final String UNKNOWN = "1792468024001";
    @TempDir static Path dir;
    private static HttpServer stub;

    @BeforeAll
    static void startStub() throws Exception {
        // The database must be initialized before any RucAuditStore use in the tests.
        Database.get().initialize();
        // The row mixes "SI", "No", "si" and an empty field on purpose: the first test expects
        // them read back as "SI", "NO", "SI" and "NO DISPONIBLE".
        Path records = Files.writeString(dir.resolve("catastro.tsv"), String.join("\t", "ruc", "razonSocial", "estado", "tipoContribuyente",
                "regimen", "actividadPrincipal", "obligadoContabilidad", "agenteRetencion", "inicioActividades", "contribuyenteEspecial",
                "fantasma", "transaccionesInexistentes", "representantes", "establecimientos") + "\n"
                + String.join("\t", KNOWN, "AUDITORIA RUC PRUEBA CIA. LTDA.", "ACTIVO", "SOCIEDAD", "GENERAL", "VENTA AL POR MAYOR",
                "SI", "No", "2015-03-02", "NO", "si", "", "PEREZ ANA (1712345678)", "001 MATRIZ QUITO; 002 GUAYAQUIL") + "\n");
        stub = SriRucRegistryStub.start(records, 0);
        // Every FactivaRucLookupService built afterwards reads this property, so it talks to the
        // local server at the port that server reports.
        System.setProperty(FactivaRucLookupService.BASE_URL_PROPERTY, "http://127.0.0.1:" + stub.getAddress().getPort());
    }

    @AfterAll
    static void stopStub() {
        // Clearing the property keeps later test classes from reaching a server that no longer
        // exists.
        System.clearProperty(FactivaRucLookupService.BASE_URL_PROPERTY);
        stub.stop(0);
    }

    /** Look up through the registry, store and read back; then register a manual official lookup. */
    @Test
    void looksUpStoresAndRegistersManualLookup() throws Exception {
        RucAuditStore store = new RucAuditStore();
        // The official lookup result is turned into a store entry and persisted before latest()
        // can find it.
        store.add(RucAuditStore.fromOfficial(new FactivaRucLookupService().lookupAudit(KNOWN)));
        RucAuditStore.Entry entry = store.latest(KNOWN).orElseThrow();
        assertEquals("AUDITORIA RUC PRUEBA CIA. LTDA.", entry.name());
        assertEquals("ACTIVO", entry.state());
        assertEquals("SI", entry.accounting());
        assertEquals("NO", entry.retentionAgent());
        assertEquals("SI", entry.phantom());
        assertEquals("NO DISPONIBLE", entry.nonexistent());
        assertEquals("001 MATRIZ QUITO; 002 GUAYAQUIL", entry.establishments());

        // Copies the first 14 values, one per TSV column; index 9 holds the phantom flag, as the
        // phantom() assertion after the second add shows.
        String[] manual = entry.values().subList(0, 14).toArray(String[]::new);
        manual[9] = "NO";
        // A manual entry added after the official one becomes the latest for the same RUC and
        // carries the manual-capture source text.
        store.add(RucAuditStore.create(manual));
        RucAuditStore.Entry latest = store.latest(KNOWN).orElseThrow();
        assertEquals("NO", latest.phantom());
        assertEquals("Consulta SRI capturada manualmente", latest.source());
    }

    @Test
    void unknownRucFailsAndStoresNothing() {
        // The error message must name the RUC that was looked up.
        IllegalStateException error = assertThrows(IllegalStateException.class, () -> new FactivaRucLookupService().lookupAudit(UNKNOWN));
        assertTrue(error.getMessage().contains(UNKNOWN));
        // A fresh store still finds no entry, so the failed lookup persisted nothing.
        assertTrue(new RucAuditStore().latest(UNKNOWN).isEmpty());
    }

    /** task.cancel(true) interrupts the lookup thread: the lookup ends with InterruptedException, not a result. */
    @Test
    void interruptedLookupEnds() throws Exception {
        CompletableFuture<Throwable> outcome = new CompletableFuture<>();
        Thread thread = new Thread(() -> {
            // The interrupt flag is set before the lookup starts, so the test does not depend on
            // when a cancel would arrive.
            Thread.currentThread().interrupt();
            // Any outcome completes the future, null on success and the throwable on failure, so
            // outcome.get() cannot hang.
            try { new FactivaRucLookupService().lookupAudit(KNOWN); outcome.complete(null); } catch (Throwable t) { outcome.complete(t); }
        });
        thread.start();
        assertInstanceOf(InterruptedException.class, outcome.get());
    }
}
