/*
 * Keeps ATS drafts as XML files under the data directory, in one folder per sanitized RUC and one
 * subfolder per "yyyy-MM" period, each holding ATS_borrador.xml. save builds the path from the
 * document's own IdInformante, Anio and Mes headers through draftPath, so load and list find what
 * save wrote as long as the same RUC string is passed. list scans the period folders and reports
 * only well-formed periods whose draft file exists.
 */
package com.pritelor.taxengine.modules.ats.service;

import com.pritelor.taxengine.core.data.DataPaths;
import com.pritelor.taxengine.modules.ats.domain.AtsXmlDocument;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/** Borradores ATS por año y mes. */
public final class AtsDraftStorage {

    public record DraftInfo(int year, int month, Path path) {
        @Override public String toString() { return String.format("%04d - %02d", year, month); }
    }

    /** Lista borradores ordenados del más reciente al más antiguo. */
    public List<DraftInfo> list(String ruc) throws Exception {
        // Every non-alphanumeric character is removed so the RUC cannot add path segments, and a
        // null RUC maps to the SIN_RUC folder; for example "1799-999.001" becomes "1799999001".
        String safeRuc = ruc == null ? "SIN_RUC" : ruc.replaceAll("[^A-Za-z0-9]", "");
        Path root = DataPaths.get().dataDir().resolve("ats").resolve("borradores").resolve(safeRuc);
        if (!Files.isDirectory(root)) return List.of();
        // try-with-resources closes the directory stream. reversed() applies to the whole
        // year-then-month comparator, so 2026-10 sorts before 2026-03, which sorts before 2025-12.
        try (Stream<Path> stream = Files.list(root)) {
            return stream.filter(dir -> Files.isDirectory(dir)).map(dir -> {
                String name = dir.getFileName().toString();
                // A folder whose name is not four digits, a dash and two digits, or that lacks the
                // draft file, maps to null and is filtered out below.
                if (!name.matches("\\d{4}-\\d{2}")) return null;
                Path xml = dir.resolve("ATS_borrador.xml");
                if (!Files.isRegularFile(xml)) return null;
                int year = Integer.parseInt(name.substring(0, 4));
                int month = Integer.parseInt(name.substring(5));
                // "2026-13" passes the name pattern but is dropped here by the month range check.
                return (month >= 1 && month <= 12) ? new DraftInfo(year, month, xml) : null;
            }).filter(Objects::nonNull)
              .sorted(Comparator.comparingInt(DraftInfo::year).thenComparingInt(DraftInfo::month).reversed())
              .toList();
        }
    }

    public Path draftPath(String ruc, int year, int month) {
        // This must sanitize exactly like list, or drafts would be written to a folder that list
        // never scans.
        String safeRuc = ruc == null ? "SIN_RUC" : ruc.replaceAll("[^A-Za-z0-9]", "");
        return DataPaths.get().dataDir().resolve("ats").resolve("borradores").resolve(safeRuc)
                .resolve("%04d-%02d".formatted(year, month)).resolve("ATS_borrador.xml");
    }

    public Path save(AtsXmlDocument document) throws Exception {
        // The headers must hold integer text; otherwise NumberFormatException propagates before
        // anything is written.
        int year = Integer.parseInt(document.header("Anio"));
        int month = Integer.parseInt(document.header("Mes"));
        Path path = draftPath(document.header("IdInformante"), year, month);
        document.saveXml(path);
        return path;
    }

    public AtsXmlDocument load(String ruc, int year, int month) throws Exception {
        Path path = draftPath(ruc, year, month);
        // A missing draft yields null rather than an exception.
        return Files.isRegularFile(path) ? AtsXmlDocument.parse(path) : null;
    }
}
