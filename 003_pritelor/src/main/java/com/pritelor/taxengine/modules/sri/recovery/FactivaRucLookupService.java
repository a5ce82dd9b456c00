/*
 * Looks up a taxpayer in the SRI public RUC registry over HTTP. The registry's base address comes
 * from the pritelor.sri.rucRegistryUrl setting. A lookup is GET <base>/contribuyentes/<ruc>, and
 * the answer is plain UTF-8 text with one "campo=valor" line per field; HTTP 404 means the registry
 * holds no such RUC. The call is interruptible, so cancelling its task with interruption ends it.
 */
package com.pritelor.taxengine.modules.sri.recovery;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

public final class FactivaRucLookupService {
    public static final String BASE_URL_PROPERTY = "pritelor.sri.rucRegistryUrl";
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(12)).followRedirects(HttpClient.Redirect.NEVER).build();

    /** The registry's general data of one taxpayer, with the local time of the lookup. */
    public record Result(String ruc, String legalName, String status, String taxpayerType, String regime, String mainActivity,
                         String accountingObliged, String retentionAgent, String activityStartDate, LocalDateTime queriedAt) {}
    /** special, phantom and nonexistent are SI, NO or NO DISPONIBLE (not informed by the registry). */
    public record AuditResult(Result general, String special, String phantom, String nonexistent, String representatives, String establishments) {}

    public AuditResult lookupAudit(String ruc) throws IOException, InterruptedException {
        if (ruc == null || !ruc.matches("[0-9]{13}")) throw new IllegalArgumentException("RUC debe tener 13 dígitos");
        String base = System.getProperty(BASE_URL_PROPERTY, "").strip();
        if (base.isEmpty()) throw new IllegalStateException("Servicio de consulta RUC no configurado (" + BASE_URL_PROPERTY + ")");
        HttpRequest request = HttpRequest.newBuilder(URI.create(base.replaceAll("/+$", "") + "/contribuyentes/" + ruc))
                .timeout(Duration.ofSeconds(35)).header("Accept", "text/plain").GET().build();
        HttpResponse<String> http = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        if (http.statusCode() == 404) throw new IllegalStateException("El catastro del SRI no registra el RUC " + ruc);
        if (http.statusCode() != 200) throw new IOException("El catastro del SRI respondió HTTP " + http.statusCode());
        Map<String, String> f = new HashMap<>();
        for (String line : http.body().split("\\R")) {
            int eq = line.indexOf('=');
            if (eq > 0) f.put(line.substring(0, eq).strip(), line.substring(eq + 1).strip());
        }
        Result general = new Result(ruc, f.get("razonSocial"), f.get("estado"), f.get("tipoContribuyente"), f.get("regimen"),
                f.get("actividadPrincipal"), f.get("obligadoContabilidad"), f.get("agenteRetencion"), f.get("inicioActividades"), LocalDateTime.now());
        return new AuditResult(general, RucAuditStore.flag(f.get("contribuyenteEspecial")), RucAuditStore.flag(f.get("fantasma")),
                RucAuditStore.flag(f.get("transaccionesInexistentes")), f.getOrDefault("representantes", ""), f.getOrDefault("establecimientos", ""));
    }
}
