/*
 * Outcome of processing one document, which IessDocument.displayStatus maps to a label.
 */
package com.pritelor.taxengine.modules.iess.domain;

public enum ProcessingStatus {
    OK,
    REVIEW,
    DUPLICATE,
    ERROR
}
