/*
 * Holds one named extra field of a document, keyed by document id and line number.
 */
package com.pritelor.taxengine.modules.sri.extractor;

public record SriAdditionalField(long documentId, int lineNo, String name, String value) {}
