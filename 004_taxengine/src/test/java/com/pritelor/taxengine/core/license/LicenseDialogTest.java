/*
 * Covers the licence parts a user meets: the dialog showing and copying the installation id, the
 * request text naming this computer, and the refusal of licence files that are forged or are not
 * licences at all. The forged file carries a payload for this installation signed with a freshly
 * generated Ed25519 key, so the signature check is the one that must fail.
 */
package com.pritelor.taxengine.core.license;

import com.pritelor.taxengine.testsupport.FxTestSupport;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.Signature;

import static org.junit.jupiter.api.Assertions.*;

class LicenseDialogTest {
    @Test
    void dialogShowsAndCopiesTheInstallationIdAndTheRequestNamesThisComputer() throws Exception {
        ModuleLicenseService service = new ModuleLicenseService();
        String id = service.installationId();
        // Expected form: a fixed prefix followed by six dash-separated groups of four uppercase
        // hex digits.
        assertTrue(id.matches("PRITELOR-G360(-[0-9A-F]{4}){6}"), id);
        FxTestSupport.run(() -> {
            // Built with null for the first and third arguments and never shown, so CSS is applied
            // by hand before the lookups.
            LicenseDialog dialog = new LicenseDialog(null, service, null);
            dialog.getScene().getRoot().applyCss();
            assertTrue(dialog.getScene().getRoot().lookupAll(".text-field").stream().anyMatch(n -> id.equals(((TextField) n).getText())));
            dialog.getScene().getRoot().lookupAll(".button").stream().filter(n -> "Copiar Installation ID".equals(((Button) n).getText()))
                    .map(Button.class::cast).findFirst().orElseThrow().fire();
            // The copy button must put exactly the id on the system clipboard, read back on the FX
            // thread.
            assertEquals(id, Clipboard.getSystemClipboard().getString());
        });
        String request = LicenseRequest.currentRequestText();
        assertTrue(request.startsWith(LicenseRequest.HEADER + "\n"));
        // The request is line-based key=value text after a header line, and installation_id and
        // product must each appear as whole lines.
        assertTrue(request.contains("\ninstallation_id=" + id + "\n") && request.contains("\nproduct=PRITELOR_GESTION_360\n"));
    }

    @Test
    void installingAnUnsignedOrMalformedLicenceIsRefusedWithItsReason(@TempDir Path dir) throws Exception {
        ModuleLicenseService service = new ModuleLicenseService();
        // The payload names this installation as device_id, so only the signature can be at fault.
        byte[] payload = ("schema=2\nproduct=PRITELOR_GESTION_360\ndevice_id=" + service.installationId() + "\n").getBytes(StandardCharsets.UTF_8);
        Signature s = Signature.getInstance("Ed25519");
        s.initSign(KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPrivate());
        s.update(payload);
        // The envelope pairs the payload with its signature, and encode gives the text stored in
        // the .scglic file.
        Path forged = Files.writeString(dir.resolve("forjada.scglic"), new LicenseEnvelope(payload, s.sign()).encode());
        Path garbage = Files.writeString(dir.resolve("basura.scglic"), "no es una licencia");

        LicenseValidation refused = service.installLicense(forged);
        // A bad signature has its own status and a fixed message.
        assertEquals(LicenseStatus.INVALID_SIGNATURE, refused.status());
        assertEquals("La firma digital de la licencia no es válida.", refused.message());
        assertEquals(LicenseStatus.INVALID_FORMAT, service.installLicense(garbage).status());
        // Neither refused file may leave the service with a valid licence or with SRI_ATS enabled.
        assertNotEquals(LicenseStatus.VALID, service.refresh().status());
        assertFalse(service.isEnabled("SRI_ATS"));
    }
}
