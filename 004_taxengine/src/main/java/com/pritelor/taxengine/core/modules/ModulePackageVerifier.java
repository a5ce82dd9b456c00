/*
 * Validates a module either as a zip package or as an installed folder, with the same steps in the
 * same order. It parses the canonical manifest, then checkSigned confirms the Ed25519 signature
 * and the product code, and only after that is the manifest's payload path used to locate the
 * payload. The payload's SHA-256 is then compared with the signed value. Problems come back as
 * failed ModulePackageValidation results carrying a Spanish message: an IllegalArgumentException
 * keeps its own text, a non-zip file gets a fixed message, and other errors are prefixed.
 */
package com.pritelor.taxengine.core.modules;

import com.pritelor.taxengine.core.hash.Hashing;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;
import java.util.HexFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Checks a module package (.scgmod zip) or an installed module folder: canonical manifest.pritelor,
 * Ed25519 signature manifest.sig over the canonical payload with the PRITELOR public key (read as UpdateInstallerService reads it), product
 * code and SHA-256 of the payload file.
 */
public final class ModulePackageVerifier {
    public ModulePackageValidation verify(Path packageFile) {
        if (packageFile == null || !Files.isRegularFile(packageFile)) return ModulePackageValidation.fail("No se encontró el paquete del módulo.");
        // Entry names are decoded as UTF-8; a file that is not a zip fails here with a
        // ZipException.
        try (ZipFile zip = new ZipFile(packageFile.toFile(), StandardCharsets.UTF_8)) {
            // read throws IllegalArgumentException for a missing entry, and that text becomes the
            // failure message.
            ModuleManifest m = ModuleManifest.parseCanonical(new String(read(zip, "manifest.pritelor"), StandardCharsets.UTF_8));
            String problem = checkSigned(m, read(zip, "manifest.sig"));
            if (problem != null) return ModulePackageValidation.fail(problem);
            // normalizeEntry turns a manifest path written with backslashes or a leading slash
            // into the zip's entry name.
            ZipEntry payload = zip.getEntry(normalizeEntry(m.payloadFile()));
            if (payload == null || payload.isDirectory()) return ModulePackageValidation.fail("Falta " + m.payloadFile() + " en el paquete.");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream in = zip.getInputStream(payload)) {
                // Streams the payload in 64 KB chunks straight from the zip instead of extracting
                // it.
                byte[] buf = new byte[65536]; int n;
                while ((n = in.read(buf)) != -1) digest.update(buf, 0, n);
            }
            // Compared ignoring case, so a manifest written with uppercase hex still matches.
            if (!HexFormat.of().formatHex(digest.digest()).equalsIgnoreCase(m.payloadSha256()))
                return ModulePackageValidation.fail("La huella SHA-256 del módulo no coincide con el manifiesto firmado.");
            return ModulePackageValidation.ok(m);
        } catch (ZipException ex) {
            // The launcher test expects this message for a text file given a .scgmod name.
            return ModulePackageValidation.fail("El archivo no es un paquete de módulo PRITELOR.");
        } catch (IllegalArgumentException ex) {
            return ModulePackageValidation.fail(ex.getMessage());
        } catch (Exception ex) {
            return ModulePackageValidation.fail("No fue posible verificar el paquete: " + ex.getMessage());
        }
    }

    public ModulePackageValidation verifyInstalled(InstalledModule installed) {
        if (installed == null || installed.installDir() == null) return ModulePackageValidation.fail("Módulo no instalado.");
        try {
            Path dir = installed.installDir();
            ModuleManifest m = ModuleManifest.parseCanonical(Files.readString(dir.resolve("manifest.pritelor"), StandardCharsets.UTF_8));
            String problem = checkSigned(m, Files.readAllBytes(dir.resolve("manifest.sig")));
            if (problem != null) return ModulePackageValidation.fail(problem);
            // The resolved path is normalised before the containment check, so a manifest path
            // such as ../x.jar resolves outside the folder and is refused.
            Path payload = dir.resolve(normalizeEntry(m.payloadFile())).normalize();
            if (!payload.startsWith(dir) || !Files.isRegularFile(payload)) return ModulePackageValidation.fail("Falta " + m.payloadFile() + " en la instalación.");
            // Hashing gives lowercase hex, and the comparison ignores case.
            if (!Hashing.sha256(payload).equalsIgnoreCase(m.payloadSha256()))
                return ModulePackageValidation.fail("La huella SHA-256 del módulo instalado no coincide con el manifiesto firmado.");
            return ModulePackageValidation.ok(m);
        } catch (IllegalArgumentException ex) {
            return ModulePackageValidation.fail(ex.getMessage());
        } catch (Exception ex) {
            return ModulePackageValidation.fail("No fue posible verificar el módulo instalado: " + ex.getMessage());
        }
    }

    /**
     * Zip entry name of a manifest path: backslashes become '/', surrounding blanks and leading
     * slashes are dropped.
     */
    public static String normalizeEntry(String name) {
        // Example: " \lib\mod.jar " is trimmed, gets '/' separators and loses its leading slash,
        // giving "lib/mod.jar".
        String s = name == null ? "" : name.trim().replace('\\', '/');
        while (s.startsWith("/")) s = s.substring(1);
        // Null, blank or slash-only names end up empty and are refused.
        if (s.isBlank()) throw new IllegalArgumentException("El manifiesto no indica el archivo del módulo.");
        return s;
    }

    /**
     * Null when the signature (Base64 text, 64 bytes) matches and the product is this one;
     * otherwise the reason.
     */
    private static String checkSigned(ModuleManifest m, byte[] sigText) throws Exception {
        byte[] sig;
        // The MIME decoder accepts line breaks inside the Base64 text; text that is not valid
        // Base64 is reported as an invalid signature.
        try { sig = Base64.getMimeDecoder().decode(new String(sigText, StandardCharsets.US_ASCII).strip()); }
        catch (IllegalArgumentException ex) { return "La firma digital del módulo no es válida."; }
        Signature verifier = Signature.getInstance("Ed25519");
        verifier.initVerify(UpdateInstallerService.publicKey());
        verifier.update(m.canonicalPayload());
        boolean ok;
        // An Ed25519 signature is exactly 64 bytes; any other length, or an exception during
        // verification, counts as a failure.
        try { ok = sig.length == 64 && verifier.verify(sig); } catch (Exception ex) { ok = false; }
        if (!ok) return "La firma digital del módulo no es válida.";
        // The product is checked only after the signature over the canonical payload has passed.
        if (!ModuleManifest.PRODUCT_CODE.equals(m.product())) return "El módulo corresponde a otro producto PRITELOR.";
        return null;
    }

    /**
     * A missing entry, or one that is a directory, throws IllegalArgumentException naming it; the
     * callers turn that into the failure text.
     */
    private static byte[] read(ZipFile zip, String name) throws Exception {
        ZipEntry e = zip.getEntry(name);
        if (e == null || e.isDirectory()) throw new IllegalArgumentException("Falta " + name + " en el paquete.");
        try (InputStream in = zip.getInputStream(e)) { return in.readAllBytes(); }
    }
}
