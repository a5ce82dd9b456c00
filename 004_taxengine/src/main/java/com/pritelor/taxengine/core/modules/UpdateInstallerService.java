/*
 * Downloads a package listed in the catalog, verifies it and stages its Windows installer to run
 * after the application exits. prepare first checks that the package is downloadable and hosted on
 * the fixed publisher host. It then creates a fresh temporary folder under the local updates
 * directory, fetches the detached Ed25519 signature, and streams the ZIP to disk while feeding
 * each chunk to a SHA-256 digest and the signature verifier. Only after size, hash and signature
 * all match does it extract the single installer and write a PowerShell script beside it; any
 * failure deletes the folder. launchWhenClosed then starts that script with this process id.
 */
package com.pritelor.taxengine.core.modules;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.Base64;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class UpdateInstallerService {
  /**
   * Hard cap in bytes, applied to the declared size, the downloaded stream and the extracted
   * installer.
   */
  private static final long MAX_PACKAGE = 1_500_000_000L;
  /**
   * Classpath resource holding the Base64 X.509 encoding of the Ed25519 public key, read by
   * publicKey.
   */
  private static final String KEY_RESOURCE = "/com/pritelor/taxengine/license/public_key.b64";

  /**
   * installer is the extracted executable and launcher is the PowerShell script; both sit in the
   * same temporary folder.
   */
  public record Prepared(Path installer, Path launcher, String version) {}

  private UpdateInstallerService() {}

  public static Prepared prepare(UpdateCatalogService.PackageInfo pkg) throws Exception {
    if (pkg == null || !pkg.downloadable()) throw new IOException("Actualización sin firma, tamaño o huella verificados.");
    requirePublisher(pkg.downloadUrl()); requirePublisher(pkg.signatureUrl());
    if (pkg.sizeBytes() > MAX_PACKAGE) throw new IOException("El paquete es demasiado grande.");
    String localAppData = System.getenv("LOCALAPPDATA");
    // Falls back to AppData\Local under the home directory when LOCALAPPDATA is unset or blank.
    Path base = localAppData == null || localAppData.isBlank()
        ? Path.of(System.getProperty("user.home"), "AppData", "Local", "PRITELOR", "Gestion360", "updates")
        : Path.of(localAppData, "PRITELOR", "Gestion360", "updates");
    // createTempDirectory gives each call its own folder, so CREATE_NEW on the archive and
    // installer does not clash with earlier attempts.
    Files.createDirectories(base); Path dir = Files.createTempDirectory(base, "verified-");
    Path archive = dir.resolve("package.zip"); Path installer;
    try {
      HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER)
          .connectTimeout(Duration.ofSeconds(15)).build();
      // The signature is fetched before the large download, so a missing or malformed one fails
      // early.
      byte[] sig = fetchSignature(client, pkg.signatureUrl());
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      Signature verifier = Signature.getInstance("Ed25519"); verifier.initVerify(publicKey());
      long total = 0; var request = HttpRequest.newBuilder(pkg.downloadUrl()).timeout(Duration.ofMinutes(12)).GET().build();
      var response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
      // The body stream is closed before throwing so the connection is released.
      if (response.statusCode() != 200) { response.body().close(); throw new IOException("Servidor de actualización: HTTP " + response.statusCode()); }
      try (InputStream in = response.body(); OutputStream out = Files.newOutputStream(archive, StandardOpenOption.CREATE_NEW)) {
        byte[] buf = new byte[65536]; int n;
        while ((n = in.read(buf)) != -1) {
          // Checked on every chunk, so an oversized reply stops as soon as it passes the declared
          // size. For example, with a declared size of 1000 bytes, chunks of 600 and 600 fail at
          // 1200.
          total += n; if (total > MAX_PACKAGE || total > pkg.sizeBytes()) throw new IOException("Tamaño de descarga inesperado.");
          digest.update(buf, 0, n); verifier.update(buf, 0, n); out.write(buf, 0, n);
        }
      }
      // A short stream passes the loop unnoticed, so completeness is checked here after it.
      if (total != pkg.sizeBytes()) throw new IOException("La descarga está incompleta.");
      String sha = HexFormat.of().formatHex(digest.digest());
      if (!sha.equalsIgnoreCase(pkg.sha256())) throw new SecurityException("SHA-256 diferente al publicado.");
      // The signature covers the raw ZIP bytes fed to the verifier above, not the hex hash.
      if (!verifier.verify(sig)) throw new SecurityException("Firma digital PRITELOR no válida.");
      installer = extractInstaller(archive, dir, pkg);
      Path launcher = writeLauncher(dir, installer);
      return new Prepared(installer, launcher, pkg.version());
    } catch (Exception ex) {
      // Paths are deleted deepest first so each directory is empty when it is removed. Individual
      // delete errors are ignored and the original exception is rethrown.
      try (var walk = Files.walk(dir)) { walk.sorted(Comparator.reverseOrder()).forEach(p -> { try { Files.deleteIfExists(p); } catch (IOException e) { } }); }
      throw ex;
    }
  }

  public static void launchWhenClosed(Prepared prepared) throws IOException {
    // Passes this process id and the installer path to the script's ParentPid and Installer
    // parameters; Bypass lets the generated script run whatever the machine's execution policy.
    // The process is started but not waited on.
    new ProcessBuilder("powershell.exe", "-NoProfile", "-ExecutionPolicy", "Bypass",
        "-File", prepared.launcher().toString(), Long.toString(ProcessHandle.current().pid()),
        prepared.installer().toString()).directory(prepared.installer().getParent().toFile()).start();
  }

  private static byte[] fetchSignature(HttpClient client, URI uri) throws Exception {
    var r = client.send(HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(25)).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
    // A signature reply over 4096 bytes is refused before decoding.
    if (r.statusCode() != 200 || r.body().length > 4096) throw new IOException("No se pudo obtener la firma digital.");
    // The MIME decoder tolerates line breaks in the Base64 text. An Ed25519 signature is 64 bytes,
    // hence the length check.
    byte[] signature = Base64.getMimeDecoder().decode(new String(r.body(), StandardCharsets.US_ASCII).strip());
    if (signature.length != 64) throw new SecurityException("Firma Ed25519 inválida."); return signature;
  }

  private static void requirePublisher(URI url) throws IOException {
    // Besides HTTPS, the host must equal the fixed publisher host, and no explicit port is
    // allowed, not even 443.
    if (url == null || !"https".equalsIgnoreCase(url.getScheme()) || !"descargas.example".equalsIgnoreCase(url.getHost()) || url.getUserInfo() != null || url.getFragment() != null || url.getPort() != -1)
      throw new IOException("La descarga debe provenir del dominio oficial descargas.example.");
  }

  static PublicKey publicKey() throws Exception {
    try (InputStream input = UpdateInstallerService.class.getResourceAsStream(KEY_RESOURCE)) {
      if (input == null) throw new IOException("Falta la clave pública de PRITELOR.");
      byte[] der = Base64.getMimeDecoder().decode(new String(input.readAllBytes(), StandardCharsets.US_ASCII));
      return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(der));
    }
  }

  private static Path extractInstaller(Path zip, Path dir, UpdateCatalogService.PackageInfo pkg) throws Exception {
    Path exe = null; int count = 0;
    try (ZipFile z = new ZipFile(zip.toFile())) {
      for (Enumeration<? extends ZipEntry> entries = z.entries(); entries.hasMoreElements();) {
        ZipEntry entry = entries.nextElement(); if (entry.isDirectory()) continue;
        // Only top-level names matching the setup-executable pattern are accepted; refusing
        // separators keeps dir.resolve(name) inside dir.
        String name = entry.getName(); if (name.contains("/") || name.contains("\\") || !name.matches("PRITELOR_[A-Za-z0-9_.-]+_SETUP\\.exe"))
          throw new SecurityException("El paquete contiene un archivo no permitido: " + name);
        // A second file entry fails even when its name is valid. Directory entries are skipped and
        // not counted.
        if (++count > 1) throw new SecurityException("El ZIP debe contener exactamente un instalador.");
        // For version 2.4.1 the name must contain "2.4.1_SETUP.exe", e.g.
        // "PRITELOR_X_2.4.1_SETUP.exe".
        String v = pkg.version(); if (!name.contains(v + "_SETUP.exe")) throw new SecurityException("La versión del instalador no coincide con el manifiesto.");
        exe = dir.resolve(name);
        try (InputStream in = z.getInputStream(entry); OutputStream out = Files.newOutputStream(exe, StandardOpenOption.CREATE_NEW)) {
          byte[] buf = new byte[65536]; long size = 0; int n;
          // Extracted size is capped separately because a compressed entry can expand beyond the
          // size of the downloaded archive.
          while ((n = in.read(buf)) != -1) { size += n; if (size > MAX_PACKAGE) throw new IOException("Instalador excesivamente grande."); out.write(buf, 0, n); }
        }
      }
    }
    // Reached when the archive holds no entries or only directories.
    if (exe == null) throw new IOException("El paquete no contiene un instalador válido."); return exe;
  }

  private static Path writeLauncher(Path dir, Path exe) throws IOException {
    Path ps = dir.resolve("install-after-close.ps1");
    // The script polls every 500 ms, for up to three minutes, for the parent process to exit, then
    // runs the installer and waits for it. It logs the exit code; on any error it logs the message
    // and exits with code 1.
    String script = """
param([long]$ParentPid,[string]$Installer)
$ErrorActionPreference='Stop'
$base=Join-Path $env:LOCALAPPDATA 'PRITELOR\\Gestion360'
$logs=Join-Path $base 'logs'
New-Item -ItemType Directory -Force $logs | Out-Null
$log=Join-Path $logs 'ACTUALIZACION_ASISTIDA.log'
try {
  $deadline=(Get-Date).AddMinutes(3)
  while((Get-Process -Id $ParentPid -ErrorAction SilentlyContinue) -and (Get-Date) -lt $deadline) {Start-Sleep -Milliseconds 500}
  if(Get-Process -Id $ParentPid -ErrorAction SilentlyContinue) { throw 'La aplicación no se cerró: instalación cancelada.' }
  if(-not(Test-Path -LiteralPath $Installer)) {throw 'Instalador verificado no encontrado.'}
  $proc=Start-Process -FilePath $Installer -Wait -PassThru
  Add-Content -LiteralPath $log -Value "$(Get-Date -Format o) Instalador $Installer resultado $($proc.ExitCode)"
  if($proc.ExitCode -ne 0){throw "Instalador terminó con código $($proc.ExitCode)"}
} catch {Add-Content -LiteralPath $log -Value "$(Get-Date -Format o) ERROR $($_.Exception.Message)";exit 1}
""";
    // CREATE_NEW refuses to overwrite an existing file.
    Files.writeString(ps, script, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW); return ps;
  }
}
