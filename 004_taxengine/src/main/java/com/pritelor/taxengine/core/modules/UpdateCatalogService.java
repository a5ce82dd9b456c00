/*
 * Downloads and validates the update catalog, a JSON manifest that describes the core package and
 * optional modules. fetch gets the manifest address from a system property or the default and
 * requires strict HTTPS. It disables redirects, rejects non-200 replies and bodies over the size
 * cap, and passes the UTF-8 text to fromJson. fromJson parses with the embedded strict JsonReader,
 * checks the schema version, product id and channel, and turns the core object and each module
 * object into PackageInfo records through entry. The resulting Catalog holds an unmodifiable
 * module map keyed by id.
 */
package com.pritelor.taxengine.core.modules;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

public final class UpdateCatalogService {
  public static final String DEFAULT_URL =
      "https://descargas.example/actualizaciones/gestion360/stable.json";
  public static final String URL_PROPERTY = "pritelor.gestion360.updateManifestUrl";
  private static final Pattern VERSION =
      Pattern.compile("[0-9]+(?:\\.[0-9]+){1,3}");
  private static final Pattern SHA256 =
      Pattern.compile("[a-fA-F0-9]{64}");
  /**
   * Upper bound in bytes on the manifest body, checked only after the whole body has been
   * received.
   */
  private static final int MAX_MANIFEST_BYTES = 512_000;

  public record PackageInfo(String id, String name, String version,
      String minCore, boolean available, URI downloadUrl, String sha256,
      Long sizeBytes, URI signatureUrl) {
    /**
     * True only when the package is flagged available and has a 64-hex-digit hash, a positive
     * size, and both download and signature URIs. UpdateInstallerService.prepare refuses any
     * package for which this is false.
     */
    public boolean downloadable() {
      return available && downloadUrl != null && sha256 != null
          && SHA256.matcher(sha256).matches() && sizeBytes != null
          && sizeBytes > 0 && signatureUrl != null;
    }
  }

  public record Catalog(String channel, PackageInfo core,
      Map<String, PackageInfo> modules) {
    /**
     * Returns null for an id that is not in the catalog.
     */
    public PackageInfo find(String id) { return modules.get(id); }
  }

  private UpdateCatalogService() {}

  public static Catalog fetch() throws IOException, InterruptedException {
    // The property lets the manifest location be overridden at run time. strictHttps rejects
    // non-HTTPS, host-less, user-info or fragment URIs before any request is made.
    URI uri = strictHttps(System.getProperty(URL_PROPERTY, DEFAULT_URL));
    HttpClient client = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NEVER)
        .connectTimeout(Duration.ofSeconds(7)).build();
    HttpRequest request = HttpRequest.newBuilder(uri)
        .timeout(Duration.ofSeconds(12)).header("Accept", "application/json")
        .GET().build();
    HttpResponse<byte[]> response =
        client.send(request, HttpResponse.BodyHandlers.ofByteArray());
    if (response.statusCode() != 200) {
      throw new IOException("El servidor devolvió HTTP " + response.statusCode());
    }
    if (response.body().length > MAX_MANIFEST_BYTES)
      throw new IOException("El catálogo supera el tamaño permitido");
    return fromJson(new String(response.body(), StandardCharsets.UTF_8));
  }

  public static Catalog fromJson(String json) throws IOException {
    // A leading byte-order mark is dropped because the reader treats only space, tab, CR and LF as
    // whitespace and would otherwise fail at position 0.
    Object parsed = new JsonReader(json != null && json.startsWith("\uFEFF")
        ? json.substring(1) : json).read();
    Map<?, ?> root = map(parsed, "raíz");
    // number returns -1 when the key is missing or not numeric, so an absent schema_version fails
    // here.
    if (number(root, "schema_version") != 1)
      throw new IOException("Versión de formato de catálogo no soportada");
    if (!"PRITELOR-GESTION-360".equals(value(root, "product_id")))
      throw new IOException("El catálogo no pertenece a PRITELOR GESTIÓN 360");
    String channel = value(root, "channel");
    if (!"stable".equals(channel) && !"test".equals(channel))
      throw new IOException("Canal del catálogo no reconocido");
    // For the core entry, entry fixes the name as "Core" and the minimum core as "0.0.0", so those
    // keys are never read from the core object.
    PackageInfo core = entry(map(root.get("core"), "core"), true);
    if (!"PRITELOR-CORE".equals(core.id()))
      throw new IOException("Identificador de Core incorrecto");
    if (!(root.get("modules") instanceof List<?> list))
      throw new IOException("La lista de módulos no es válida");
    Map<String, PackageInfo> modules = new HashMap<>();
    for (Object obj : list) {
      PackageInfo e = entry(map(obj, "módulo"), false);
      // putIfAbsent returns the earlier entry when an id repeats, so a second occurrence is
      // rejected rather than silently replacing the first.
      if (modules.putIfAbsent(e.id(), e) != null)
        throw new IOException("Módulo duplicado: " + e.id());
    }
    return new Catalog(channel, core, Map.copyOf(modules));
  }

  private static PackageInfo entry(Map<?, ?> m, boolean core)
      throws IOException {
    String id = value(m, "id");
    String name = core ? "Core" : value(m, "name");
    String version = value(m, "version");
    String minCore = core ? "0.0.0" : value(m, "min_core");
    // Ids must be 3 to 80 characters of uppercase letters, digits and hyphens: "AB-1" passes,
    // while "ab" or "A" fails. A missing name, version or min_core also ends up here.
    if (id == null || !id.matches("[A-Z0-9-]{3,80}") || name == null
        || version == null || !VERSION.matcher(version).matches()
        || minCore == null || !VERSION.matcher(minCore).matches())
      throw new IOException("Metadatos de versión incorrectos para " + id);
    // Only a JSON true makes the package available; a missing key, null or any other value counts
    // as false.
    boolean available = Boolean.TRUE.equals(m.get("available"));
    // URLs are optional at this stage, but a present one must pass strictHttps, so a single
    // malformed URL makes the whole catalog fail.
    URI url = optionalHttps(m.get("download_url"));
    URI signature = optionalHttps(m.get("signature_url"));
    String hash = value(m, "sha256");
    Long size = m.get("size_bytes") instanceof Number n
        ? n.longValue() : null;
    return new PackageInfo(id, name, version, minCore, available, url, hash,
        size, signature);
  }

  public static URI strictHttps(String text) throws IOException {
    try {
      // normalize removes "." and ".." path segments before the checks. A null text throws
      // NullPointerException from requireNonNull, not IOException.
      URI uri = URI.create(Objects.requireNonNull(text)).normalize();
      if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
          || uri.getUserInfo() != null || uri.getFragment() != null)
        throw new IOException("Solo se permiten direcciones HTTPS válidas");
      return uri;
    } catch (IllegalArgumentException ex) {
      throw new IOException("Dirección HTTPS no válida", ex);
    }
  }

  private static URI optionalHttps(Object obj) throws IOException {
    return obj == null ? null : strictHttps(obj.toString());
  }

  private static Map<?, ?> map(Object obj, String name) throws IOException {
    if (obj instanceof Map<?, ?> m) return m;
    throw new IOException("Objeto JSON no válido: " + name);
  }

  private static String value(Map<?, ?> m, String key) {
    // Any value that is not a string, including numbers and booleans, reads as null, which callers
    // treat as missing.
    Object x = m.get(key); return x instanceof String s ? s : null;
  }

  private static int number(Map<?, ?> m, String key) {
    Object x = m.get(key); return x instanceof Number n ? n.intValue() : -1;
  }

  /** Lector JSON pequeño, estricto y sin dependencias externas. */
  private static final class JsonReader {
    /**
     * s is the whole input and i is the cursor; every helper reads from i and advances it past
     * what it consumed.
     */
    private final String s; private int i;
    JsonReader(String s) { this.s = s; }
    /**
     * After the top-level value only whitespace may remain; any trailing text fails and reports
     * the cursor position.
     */
    Object read() throws IOException { Object v = next(0); ws();
      if (i != s.length()) fail(); return v; }
    Object next(int depth) throws IOException {
      // Each nested object or array adds one to depth, so nesting more than 32 levels below the
      // top value is rejected and recursion stays bounded.
      if (depth > 32) throw new IOException("JSON demasiado anidado");
      ws(); if (i >= s.length()) fail();
      char c = s.charAt(i);
      if (c == '"') return string();
      if (c == '{') { i++; Map<String, Object> m = new HashMap<>();
        ws(); if (peek('}')) { i++; return m; }
        while (true) { ws(); if (!peek('"')) fail(); String k = string();
          ws(); expect(':'); Object v = next(depth + 1);
          // A key repeated within one object fails instead of the last value winning.
          if (m.containsKey(k)) fail(); m.put(k, v); ws();
          if (peek('}')) { i++; return m; } expect(','); } }
      if (c == '[') { i++; List<Object> list = new ArrayList<>();
        ws(); if (peek(']')) { i++; return list; }
        while (true) { list.add(next(depth + 1)); ws();
          if (peek(']')) { i++; return list; } expect(','); } }
      // Literals are matched by prefix only, so in "truex" the leftover "x" is left for the
      // caller's separator or end-of-input check to reject.
      for (String token : new String[] {"true", "false", "null"})
        if (s.startsWith(token, i)) { i += token.length(); return switch (token) {
          case "true" -> true; case "false" -> false; default -> null; }; }
      if (c == '-' || Character.isDigit(c)) { int start = i;
        while (i < s.length() && "-+0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
        try { return new BigDecimal(s.substring(start, i)); } catch (Exception ex) { fail(); } }
      fail(); return null;
    }
    String string() throws IOException { expect('"'); StringBuilder sb = new StringBuilder();
      while (i < s.length()) { char c = s.charAt(i++);
        if (c == '"') return sb.toString();
        // Raw control characters below U+0020 must be escaped inside JSON strings, so they fail
        // here.
        if (c < 0x20) fail();
        if (c != '\\') { sb.append(c); continue; }
        if (i >= s.length()) fail(); char e = s.charAt(i++);
        switch (e) { case '"', '\\', '/' -> sb.append(e); case 'b' -> sb.append('\b');
          case 'f' -> sb.append('\f'); case 'n' -> sb.append('\n'); case 'r' -> sb.append('\r');
          case 't' -> sb.append('\t'); case 'u' -> { if (i + 4 > s.length()) fail();
              try { sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); }
              catch (Exception ex) { fail(); } i += 4; } default -> fail(); } }
      // Reaching the end of the input without a closing quote fails.
      fail(); return ""; }
    void ws() { while (i < s.length() && " \n\r\t".indexOf(s.charAt(i)) >= 0) i++; }
    void expect(char c) throws IOException { ws(); if (!peek(c)) fail(); i++; }
    boolean peek(char c) { return i < s.length() && s.charAt(i) == c; }
    void fail() throws IOException { throw new IOException("JSON mal formado en posición " + i); }
  }
}
