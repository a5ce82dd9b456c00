/*
 * One validation finding: its severity, the section and reference it concerns, and a message.
 */
package com.pritelor.taxengine.modules.ats.domain;

public record AtsValidationIssue(
        Severity severity,
        String section,
        String reference,
        String message
) {
    public enum Severity {
        ERROR,
        ADVERTENCIA,
        INFO
    }
}
