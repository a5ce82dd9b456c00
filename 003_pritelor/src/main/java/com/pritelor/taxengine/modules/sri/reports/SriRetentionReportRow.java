/*
 * Immutable row for a tabular report of SRI retention documents, with one field per column and
 * nothing computed. It covers the source file, the agent, the subject, the document's numbering
 * and dates, the supporting document, two income lines and two VAT blocks split by percentage.
 */
package com.pritelor.taxengine.modules.sri.reports;

/**
 * Dates and identifiers stay as text while amounts are doubles. Each row has room for only two
 * income lines and two VAT blocks, so any further lines cannot be stored here.
 */
public record SriRetentionReportRow(
        long documentId,
        String fileName,

        String agentId,
        String xmlVersion,
        String agentName,

        String subjectId,
        String subjectIdType,
        String subjectName,

        String documentType,
        String establishment,
        String issuePoint,
        String sequential,
        String authorization,
        String accessKey,
        String issueDate,
        String authorizationDate,
        String deadlineValidation,
        String fiscalPeriod,

        String supportType,
        String supportEstablishment,
        String supportIssuePoint,
        String supportSequential,
        String supportDate,

        String incomeCode1,
        double incomeBase1,
        double incomePct1,
        double incomeValue1,
        String incomeCode2,
        double incomeBase2,
        double incomePct2,
        double incomeValue2,

        double vatBase1,
        double vat10_1,
        double vat20_1,
        double vat30_1,
        double vat50_1,
        double vat70_1,
        double vat100_1,

        double vatBase2,
        double vat10_2,
        double vat20_2,
        double vat30_2,
        double vat50_2,
        double vat70_2,
        double vat100_2
) {
}
