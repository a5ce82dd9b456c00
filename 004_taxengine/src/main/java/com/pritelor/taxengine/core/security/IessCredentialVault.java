/*
 * Stores a username and password for each RUC as encrypted files in the app's credentials
 * directory. On Windows, save first encrypts through DPAPI in a PowerShell child process, reads
 * the file back to verify it, and on success removes any local-store copy. If that step fails, or
 * on other systems, it writes an AES-GCM file keyed by a random key kept in the same directory,
 * again verified by reading it back. load tries the DPAPI file, then an older SecureString format
 * in that same file (rewriting it in the current format), then the AES file. Every format holds
 * the same plaintext: the username, a newline, then the password, in UTF-8.
 */
package com.pritelor.taxengine.core.security;

import com.pritelor.taxengine.core.db.Database;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class IessCredentialVault {
    /**
     * save trims the username but keeps the password exactly as given.
     */
    public record Credential(String username, String password) {}
    /**
     * output holds stdout and stderr merged into one stream, decoded as UTF-8 and trimmed.
     */
    private record PsResult(int exitCode, String output) {}

    /**
     * Marker at the start of every local file. The layout is this header, then the 12-byte IV,
     * then the ciphertext with its 16-byte GCM tag appended.
     */
    private static final byte[] LOCAL_HEADER = "SCGTTCRED1".getBytes(StandardCharsets.US_ASCII);
    private static final int IV_LENGTH = 12;

    /**
     * Database.get() is called when the vault is constructed, so the directory is fixed from then
     * on.
     */
    private final Path dir = Database.get().appDir().resolve("credentials");
    private final Path localKeyFile = dir.resolve("local-vault.key");

    /**
     * The AES file store has no platform check, so this answer does not depend on the operating
     * system.
     */
    public boolean supportsPersistentStorage() {
        return true;
    }

    /**
     * Only checks that a file exists and does not decrypt it, so a file that is present but
     * unreadable still counts.
     */
    public boolean exists(String ruc) {
        return Files.isRegularFile(dpapiFileFor(ruc)) || Files.isRegularFile(localFileFor(ruc));
    }

    public void save(String ruc, String username, String password) {
        // Only digits are kept, so "17-9x" becomes "179", and a RUC with no digits becomes blank
        // and is rejected.
        String cleanRuc = safeRuc(ruc);
        if (cleanRuc.isBlank()) throw new IllegalArgumentException("RUC requerido para guardar credenciales.");
        if (username == null || username.isBlank() || password == null || password.isBlank()) {
            throw new IllegalArgumentException("Usuario y contraseña son obligatorios.");
        }
        Credential expected = new Credential(username.trim(), password);
        Exception dpapiFailure = null;

        if (isWindows()) {
            try {
                saveDpapi(cleanRuc, expected);
                Optional<Credential> check = loadDpapi(cleanRuc);
                // The local copy is removed only after the DPAPI file reads back equal, which
                // leaves a single stored copy.
                if (check.isPresent() && same(expected, check.get())) {
                    Files.deleteIfExists(localFileFor(cleanRuc));
                    return;
                }
                // Throwing here sends control to the catch, which removes the unverified DPAPI
                // file and falls through to the local store.
                throw new IllegalStateException("Windows no pudo verificar el archivo DPAPI recién creado.");
            } catch (Exception ex) {
                dpapiFailure = ex;
                // The failed DPAPI file must go, because load would otherwise try it before the
                // local file.
                try { Files.deleteIfExists(dpapiFileFor(cleanRuc)); } catch (Exception ignored) {}
            }
        }

        // Runs when the system is not Windows or when the DPAPI path failed.
        try {
            saveLocal(cleanRuc, expected);
            Optional<Credential> check = loadLocal(cleanRuc);
            if (check.isEmpty() || !same(expected, check.get())) {
                throw new IllegalStateException("No fue posible verificar el almacén cifrado local.");
            }
        } catch (Exception localFailure) {
            // The message carries both failures so the caller can see why each store was rejected.
            String detail = dpapiFailure == null ? "" : " DPAPI: " + safeMessage(dpapiFailure) + ".";
            throw new IllegalStateException("No fue posible guardar las credenciales de forma cifrada." + detail + " Almacén local: " + safeMessage(localFailure), localFailure);
        }
    }

    public Optional<Credential> load(String ruc) {
        String cleanRuc = safeRuc(ruc);
        if (cleanRuc.isBlank()) return Optional.empty();

        if (isWindows() && Files.isRegularFile(dpapiFileFor(cleanRuc))) {
            Optional<Credential> direct = loadDpapi(cleanRuc);
            if (direct.isPresent()) return direct;
            // A DPAPI file that Unprotect cannot read may still be in the older SecureString text
            // format.
            Optional<Credential> legacy = loadLegacySecureString(cleanRuc);
            if (legacy.isPresent()) {
                // Rewrites the file in the current format; a failure here is ignored because the
                // credential was already recovered.
                try { saveDpapi(cleanRuc, legacy.get()); } catch (Exception ignored) {}
                return legacy;
            }
        }

        // Also reached when a DPAPI file exists but neither DPAPI reader could decode it.
        if (Files.isRegularFile(localFileFor(cleanRuc))) return loadLocal(cleanRuc);
        return Optional.empty();
    }

    /**
     * The RUC is not checked here; a RUC with no digits resolves to "iess-.dpapi" and
     * "iess-.localcred".
     */
    public void delete(String ruc) {
        try {
            Files.deleteIfExists(dpapiFileFor(ruc));
            Files.deleteIfExists(localFileFor(ruc));
        } catch (Exception ex) {
            throw new IllegalStateException("No fue posible eliminar las credenciales guardadas", ex);
        }
    }

    private void saveDpapi(String ruc, Credential credential) throws Exception {
        Files.createDirectories(dir);
        Path file = dpapiFileFor(ruc);
        // Cifra con ProtectedData (ámbito del usuario actual); las credenciales llegan por stdin en Base64.
        String script = "$ErrorActionPreference='Stop';[Console]::InputEncoding=New-Object System.Text.UTF8Encoding($false);try{Add-Type -AssemblyName System.Security -ErrorAction SilentlyContinue}catch{};" +
                "$raw=[Console]::In.ReadToEnd().Trim();$plain=[Convert]::FromBase64String($raw);" +
                "$protected=[System.Security.Cryptography.ProtectedData]::Protect($plain,$null,[System.Security.Cryptography.DataProtectionScope]::CurrentUser);" +
                "[IO.File]::WriteAllBytes('" + psQuote(file.toAbsolutePath().toString()) + "',$protected);";
        // The credential travels over stdin as Base64 rather than inside the script text; the
        // script trims it before decoding.
        String stdin = Base64.getEncoder().encodeToString(encode(credential));
        PsResult result = runPowerShell(script, stdin);
        // Existence and a nonzero size are checked as well as the exit code, so an empty or
        // missing output file counts as failure.
        if (result.exitCode() != 0 || !Files.isRegularFile(file) || Files.size(file) == 0) throw new IllegalStateException(shortPowerShellError(result.output()));
    }

    private Optional<Credential> loadDpapi(String ruc) {
        Path file = dpapiFileFor(ruc);
        if (!isWindows() || !Files.isRegularFile(file)) return Optional.empty();
        try {
            String script = "$ErrorActionPreference='Stop';[Console]::OutputEncoding=New-Object System.Text.UTF8Encoding($false);try{Add-Type -AssemblyName System.Security -ErrorAction SilentlyContinue}catch{};" +
                    "$protected=[IO.File]::ReadAllBytes('" + psQuote(file.toAbsolutePath().toString()) + "');" +
                    "$plain=[System.Security.Cryptography.ProtectedData]::Unprotect($protected,$null,[System.Security.Cryptography.DataProtectionScope]::CurrentUser);" +
                    "[Console]::Out.Write([Convert]::ToBase64String($plain));";
            PsResult result = runPowerShell(script, "");
            // Any failure, including a nonzero exit or blank output, yields empty so load can fall
            // back to the other formats.
            if (result.exitCode() != 0 || result.output() == null || result.output().isBlank()) return Optional.empty();
            // Console output can carry NULs or stray characters, which cleanBase64 strips before
            // decoding.
            return decode(Base64.getDecoder().decode(cleanBase64(result.output())));
        } catch (Exception ignored) {
            return Optional.empty();
        }
    }

    private Optional<Credential> loadLegacySecureString(String ruc) {
        Path file = dpapiFileFor(ruc);
        if (!isWindows() || !Files.isRegularFile(file)) return Optional.empty();
        try {
            // Reads the file as text, turns it into a SecureString, and copies it out through a
            // BSTR that is zeroed and freed in the finally block.
            String script = "$ErrorActionPreference='Stop';[Console]::OutputEncoding=New-Object System.Text.UTF8Encoding($false);" +
                    "$enc=[IO.File]::ReadAllText('" + psQuote(file.toAbsolutePath().toString()) + "',[Text.Encoding]::UTF8);" +
                    "$secure=ConvertTo-SecureString -String $enc;$ptr=[Runtime.InteropServices.Marshal]::SecureStringToBSTR($secure);" +
                    "try{$plain=[Runtime.InteropServices.Marshal]::PtrToStringBSTR($ptr)}finally{if($ptr -ne [IntPtr]::Zero){[Runtime.InteropServices.Marshal]::ZeroFreeBSTR($ptr)}};" +
                    "[Console]::Out.Write([Convert]::ToBase64String([Text.Encoding]::UTF8.GetBytes($plain)));";
            PsResult result = runPowerShell(script, "");
            if (result.exitCode() != 0 || result.output() == null || result.output().isBlank()) return Optional.empty();
            return decode(Base64.getDecoder().decode(cleanBase64(result.output())));
        } catch (Exception ignored) {
            return Optional.empty();
        }
    }

    private void saveLocal(String ruc, Credential credential) throws Exception {
        Files.createDirectories(dir);
        SecretKey key = localKey();
        byte[] iv = new byte[IV_LENGTH];
        // A fresh random IV is drawn for every save, because GCM must not reuse an IV under the
        // same key.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // 128 is the tag length in bits, and loadLocal must pass the same value.
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] encrypted = cipher.doFinal(encode(credential));
        byte[] out = new byte[LOCAL_HEADER.length + iv.length + encrypted.length];
        System.arraycopy(LOCAL_HEADER, 0, out, 0, LOCAL_HEADER.length);
        System.arraycopy(iv, 0, out, LOCAL_HEADER.length, iv.length);
        System.arraycopy(encrypted, 0, out, LOCAL_HEADER.length + iv.length, encrypted.length);
        Path target = localFileFor(ruc);
        atomicWrite(target, out);
        hideOnWindows(target);
    }

    private Optional<Credential> loadLocal(String ruc) {
        Path file = localFileFor(ruc);
        if (!Files.isRegularFile(file)) return Optional.empty();
        try {
            byte[] all = Files.readAllBytes(file);
            // A file of 22 bytes or fewer (10 header + 12 IV) has no ciphertext left and is
            // rejected before decryption.
            if (all.length <= LOCAL_HEADER.length + IV_LENGTH) return Optional.empty();
            if (!Arrays.equals(LOCAL_HEADER, Arrays.copyOfRange(all, 0, LOCAL_HEADER.length))) return Optional.empty();
            byte[] iv = Arrays.copyOfRange(all, LOCAL_HEADER.length, LOCAL_HEADER.length + IV_LENGTH);
            byte[] encrypted = Arrays.copyOfRange(all, LOCAL_HEADER.length + IV_LENGTH, all.length);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, localKey(), new GCMParameterSpec(128, iv));
            // doFinal fails if the tag does not match, for example after the key file changes; the
            // catch turns that into empty.
            return decode(cipher.doFinal(encrypted));
        } catch (Exception ignored) {
            return Optional.empty();
        }
    }

    private SecretKey localKey() throws Exception {
        Files.createDirectories(dir);
        // A missing key file, or one not exactly 32 bytes, causes a new 256-bit key. Local files
        // written under the old key then fail to decrypt and load as empty.
        if (!Files.isRegularFile(localKeyFile) || Files.size(localKeyFile) != 32) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            byte[] key = generator.generateKey().getEncoded();
            atomicWrite(localKeyFile, key);
            try {
                // Clears read and write access for everyone and then grants it to the owner only;
                // the boolean results are not checked.
                localKeyFile.toFile().setReadable(false, false);
                localKeyFile.toFile().setReadable(true, true);
                localKeyFile.toFile().setWritable(false, false);
                localKeyFile.toFile().setWritable(true, true);
            } catch (Exception ignored) {}
            hideOnWindows(localKeyFile);
        }
        return new SecretKeySpec(Files.readAllBytes(localKeyFile), "AES");
    }

    private void atomicWrite(Path target, byte[] bytes) throws Exception {
        Files.createDirectories(target.getParent());
        // The temp file sits next to the target, so the move stays within one directory.
        Path temp = target.resolveSibling(target.getFileName() + ".tmp");
        Files.write(temp, bytes);
        try {
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception ignored) {
            // Falls back to a plain replacing move when the file system rejects an atomic move.
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * decode splits on the first newline, so a newline inside the username would break it, while
     * one inside the password survives.
     */
    private byte[] encode(Credential c) { return (c.username() + "\n" + c.password()).getBytes(StandardCharsets.UTF_8); }

    private Optional<Credential> decode(byte[] plain) {
        String text = new String(plain, StandardCharsets.UTF_8);
        int split = text.indexOf('\n');
        // Rejects a missing newline (-1) and an empty username (0); for "bob\npw" split is 3,
        // giving "bob" and "pw".
        if (split < 1) return Optional.empty();
        return Optional.of(new Credential(text.substring(0, split), text.substring(split + 1)));
    }

    private boolean same(Credential a, Credential b) {
        return a.username().equals(b.username()) && a.password().equals(b.password());
    }

    private PsResult runPowerShell(String script, String stdin) throws Exception {
        // -EncodedCommand takes Base64 of UTF-16LE text, which also spares the script any
        // command-line quoting.
        String encoded = Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_16LE));
        Exception last = null;
        // Only an IOException, such as an executable that cannot be started, moves on to pwsh.exe;
        // other exceptions propagate at once.
        for (String executable : new String[]{"powershell.exe", "pwsh.exe"}) {
            try {
                Process p = new ProcessBuilder(executable, "-NoLogo", "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass", "-EncodedCommand", encoded)
                        .redirectErrorStream(true)
                        .start();
                // Output is drained while the process runs so a full pipe cannot stall it.
                CompletableFuture<byte[]> output = CompletableFuture.supplyAsync(() -> {
                    try { return p.getInputStream().readAllBytes(); } catch (IOException e) { throw new UncheckedIOException(e); }
                });
                // Closing stdin even when it is empty lets ReadToEnd in the script return instead
                // of waiting.
                if (stdin != null && !stdin.isEmpty()) p.getOutputStream().write(stdin.getBytes(StandardCharsets.UTF_8));
                p.getOutputStream().close();
                // After 15 seconds the process is killed and the call fails instead of blocking
                // the caller.
                boolean finished = p.waitFor(15, TimeUnit.SECONDS);
                if (!finished) {
                    p.destroyForcibly();
                    throw new IllegalStateException("Windows tardó demasiado en responder al cifrado local de credenciales.");
                }
                // Waits for the reader thread to finish, which it does once the process has exited
                // and the pipe is closed.
                byte[] bytes = output.get();
                return new PsResult(p.exitValue(), new String(bytes, StandardCharsets.UTF_8).trim());
            } catch (IOException ex) { last = ex; }
        }
        throw new IllegalStateException("No se encontró Windows PowerShell para aplicar DPAPI.", last);
    }

    private void hideOnWindows(Path path) {
        if (!isWindows()) return;
        try { Files.setAttribute(path, "dos:hidden", true); } catch (Exception ignored) {}
    }

    /**
     * Removes NULs and every character outside the standard Base64 alphabet.
     */
    private String cleanBase64(String output) { return output.replace("\0", "").replaceAll("[^A-Za-z0-9+/=]", ""); }

    private String shortPowerShellError(String output) {
        if (output == null || output.isBlank()) return "Windows PowerShell no pudo completar DPAPI.";
        // Collapses all whitespace to single spaces and caps the text at 220 characters plus an
        // ellipsis.
        String clean = output.replace('\r', ' ').replace('\n', ' ').replaceAll("\\s+", " ").trim();
        if (clean.length() > 220) clean = clean.substring(0, 220) + "…";
        return "Windows PowerShell devolvió: " + clean;
    }

    private String safeMessage(Exception ex) {
        String m = ex == null ? "error desconocido" : ex.getMessage();
        return (m == null || m.isBlank()) ? ex.getClass().getSimpleName() : m;
    }

    /**
     * Matches any os.name that contains "win" once lowercased.
     */
    private boolean isWindows() { return System.getProperty("os.name", "").toLowerCase().contains("win"); }
    private Path dpapiFileFor(String ruc) { return dir.resolve("iess-" + safeRuc(ruc) + ".dpapi"); }
    private Path localFileFor(String ruc) { return dir.resolve("iess-" + safeRuc(ruc) + ".localcred"); }
    private String safeRuc(String ruc) { return String.valueOf(ruc == null ? "" : ruc).replaceAll("\\D", ""); }
    /**
     * Doubling single quotes escapes them inside a PowerShell single-quoted string literal.
     */
    private String psQuote(String s) { return s.replace("'", "''"); }
}
