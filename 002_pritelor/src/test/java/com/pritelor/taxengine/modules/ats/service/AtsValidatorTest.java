/*
 * Checks that AtsValidator reports ERROR issues for a bad informant header, bad purchase and
 * retention data, and a bad sale. Each test builds an AtsXmlDocument with deliberately invalid
 * values and runs the validator. The results are reduced to "section|reference|message" strings,
 * and the test looks for expected message fragments. Tests match by substring or prefix, so extra
 * errors do not make them fail.
 */
package com.pritelor.taxengine.modules.ats.service;

import com.pritelor.taxengine.core.db.Database;
import com.pritelor.taxengine.modules.ats.domain.AtsValidationIssue;
import com.pritelor.taxengine.modules.ats.domain.AtsXmlDocument;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import static org.junit.jupiter.api.Assertions.*;

class AtsValidatorTest {
    /**
     * Runs once for the class, before any validator is built in the tests below.
     */
    @BeforeAll
    static void database() { Database.get().initialize(); }

    /**
     * Drops warnings and other non-ERROR severities, then joins section, reference and message
     * with "|". This lets a test match a prefix such as "Informante|razonSocial|".
     */
    private static List<String> errors(AtsXmlDocument ats) {
        return new AtsValidator().validate(ats).stream().filter(i -> i.severity() == AtsValidationIssue.Severity.ERROR)
                .map(i -> i.section() + "|" + i.reference() + "|" + i.message()).toList();
    }

    @Test
    void informantHeaderRulesBlock() throws Exception {
        // Each argument is set up to trip an asserted rule: the RUC ends in 002 instead of 001,
        // razonSocial is empty, and the month is 3.
        AtsXmlDocument ats = AtsXmlDocument.create("1791260001002", "", 2026, 3, 2);
        // With this header set to SI and month 3, the test expects the message that asks for month
        // 06 or 12.
        ats.setHeader("regimenMicroempresa", "SI");
        List<String> errors = errors(ats);
        assertTrue(errors.stream().anyMatch(e -> e.contains("terminar en 001")));
        assertTrue(errors.stream().anyMatch(e -> e.startsWith("Informante|razonSocial|")));
        assertTrue(errors.stream().anyMatch(e -> e.contains("mes 06 (enero-junio) o 12")));
        assertTrue(errors.stream().anyMatch(e -> e.startsWith("Ventas por establecimiento|numEstabRuc|")));
    }

    @Test
    void purchaseAndRetentionRulesBlock() throws Exception {
        // Uses a RUC ending in 001 and a company name, so the header does not cause the errors
        // asserted below.
        AtsXmlDocument ats = AtsXmlDocument.create("1791260001001", "EMPRESA VALIDA", 2026, 3, 1);
        Element est = ats.addSalesEstablishment();
        ats.set(est, "codEstab", "001");
        Element purchase = ats.addPurchase();
        // Each pair is a field name and its value. Several values are invalid on purpose:
        // codSustento 99, a short idProv under tpIdProv 01, sales code 18, parteRel "TAL VEZ", a
        // one-digit establishment, a negative base, and April dates against period month 3.
        for (String[] f : new String[][]{{"codSustento", "99"}, {"tpIdProv", "01"}, {"idProv", "099126"}, {"tipoComprobante", "18"},
                {"parteRel", "TAL VEZ"}, {"fechaRegistro", "15/04/2026"}, {"establecimiento", "1"}, {"puntoEmision", "001"},
                {"secuencial", "12"}, {"fechaEmision", "10/04/2026"}, {"autorizacion", "123"}, {"baseImpGrav", "-5"}})
            ats.set(purchase, f[0], f[1]);
        ats.addValue(purchase, "formasDePago", "formaPago", "2");
        // The retention gets a value but no codRetAir. Its expected reference "1-001-12 codRetAir"
        // is built from establecimiento, puntoEmision and secuencial exactly as they were entered.
        ats.set(ats.addRetention(purchase), "valRetAir", "1.00");
        // All messages are joined into one string, so each expected fragment may appear in any of
        // them.
        String errors = String.join("\n", errors(ats));
        for (String expected : List.of("codSustento 99", "RUC de 13 dígitos", "código 18 corresponde a ventas", "parteRel debe ser SI o NO",
                "3 dígitos", "positivos", "Forma de pago inválida: 2", "período ATS informado", "Retenciones|1-001-12 codRetAir|"))
            assertTrue(errors.contains(expected), expected + " in\n" + errors);
    }

    @Test
    void saleRulesBlock() throws Exception {
        AtsXmlDocument ats = AtsXmlDocument.create("1791260001001", "EMPRESA VALIDA", 2026, 3, 1);
        Element sale = ats.addSale();
        // tpIdCliente 04 with a four-character idCliente should give the RUC-length error. The
        // other values trigger the Ventas section, tipoEmision and zero-count messages.
        for (String[] f : new String[][]{{"tpIdCliente", "04"}, {"idCliente", "0991"}, {"parteRelVtas", "NO"}, {"tipoComprobante", "01"},
                {"tipoEmision", "X"}, {"numeroComprobantes", "0"}})
            ats.set(sale, f[0], f[1]);
        String errors = String.join("\n", errors(ats));
        for (String expected : List.of("RUC de 13 dígitos", "no está habilitado para la sección Ventas", "tipoEmision debe ser F", "numeroComprobantes debe ser mayor a cero"))
            assertTrue(errors.contains(expected), expected + " in\n" + errors);
    }
}
