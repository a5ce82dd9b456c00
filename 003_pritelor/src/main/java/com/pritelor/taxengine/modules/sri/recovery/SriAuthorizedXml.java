/*
 * Turns one <autorizacion> node of the SRI offline authorization SOAP answer into the standalone
 * authorized XML kept beside the documents: an <autorizacion> root with estado,
 * numeroAutorizacion, fechaAutorizacion, ambiente and the comprobante as CDATA, the envelope that
 * SriXmlParser and SriXmlAnalyzer read as authorized.
 */
package com.pritelor.taxengine.modules.sri.recovery;

import org.w3c.dom.Node;

public final class SriAuthorizedXml {
    private SriAuthorizedXml() {}

    /**
     * The comprobante is the node's text, so it is the same whether the answer carried it as CDATA
     * or as escaped text. A "]]>" inside it is split across two CDATA sections.
     */
    public static String fromSoapAuthorization(Node authorization) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<autorizacion>\n"
                + "<estado>" + SriXmlRecoveryService.escapeXml(SriXmlRecoveryClient.findElementText(authorization, "estado")) + "</estado>\n"
                + "<numeroAutorizacion>" + SriXmlRecoveryService.escapeXml(SriXmlRecoveryClient.findElementText(authorization, "numeroAutorizacion")) + "</numeroAutorizacion>\n"
                + "<fechaAutorizacion>" + SriXmlRecoveryService.escapeXml(SriXmlRecoveryClient.findElementText(authorization, "fechaAutorizacion")) + "</fechaAutorizacion>\n"
                + "<ambiente>" + SriXmlRecoveryService.escapeXml(SriXmlRecoveryClient.findElementText(authorization, "ambiente")) + "</ambiente>\n"
                + "<comprobante><![CDATA[" + SriXmlRecoveryClient.findElementText(authorization, "comprobante").replace("]]>", "]]]]><![CDATA[>")
                + "]]></comprobante>\n</autorizacion>\n";
    }
}
