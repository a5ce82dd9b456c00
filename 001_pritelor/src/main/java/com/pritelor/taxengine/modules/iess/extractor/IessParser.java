/*
 * Turns a PDF's extracted text, its path and its SHA-256 hash into one IessDocument.
 */
package com.pritelor.taxengine.modules.iess.extractor;

import com.pritelor.taxengine.modules.iess.domain.IessDocument;

import java.nio.file.Path;

public interface IessParser {
    IessDocument parse(Path source, String text, String sha256);
}
