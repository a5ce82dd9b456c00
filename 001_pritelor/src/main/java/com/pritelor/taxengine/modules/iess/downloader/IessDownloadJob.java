package com.pritelor.taxengine.modules.iess.downloader;

import java.nio.file.Path;
import java.time.LocalDate;

/** Solicitud de descarga de novedades. */
public record IessDownloadJob(LocalDate from, LocalDate to, String noveltyFilter, Path destination) {
}
