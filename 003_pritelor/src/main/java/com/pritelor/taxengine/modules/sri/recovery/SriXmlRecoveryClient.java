/*
 * Fetches an authorized electronic document from the SRI offline authorization SOAP service by its
 * 49-digit access key. query posts the envelope and turns redirects, non-200 codes and HTML pages
 * into distinct errors. It then hands the body to parseResponse, which rejects faults and foreign
 * structures and returns the first authorized entry that passes key and production checks.
 * parseXml and findElementText are the shared DOM helpers for both the outer response and the
 * embedded comprobante.
 */
package com.pritelor.taxengine.modules.sri.recovery;

import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Locale;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class SriXmlRecoveryClient {
    public static final URI PRODUCTION = URI.create("https://cel.sri.gob.ec/comprobantes-electronicos-ws/AutorizacionComprobantesOffline");
    public static final String ENDPOINT_PROPERTY = "pritelor.sri.authorizationUrl";
    private final URI endpoint; private final HttpClient httpClient;
    /**
     * Only http or https endpoints are allowed. Redirects are never followed, so a redirect
     * reaches query as a 3xx status and is reported there instead of being silently chased.
     */
    public SriXmlRecoveryClient(){this(URI.create(System.getProperty(ENDPOINT_PROPERTY,PRODUCTION.toString())));} public SriXmlRecoveryClient(URI endpoint){if(!"https".equalsIgnoreCase(endpoint.getScheme())&&!"http".equalsIgnoreCase(endpoint.getScheme()))throw new IllegalArgumentException("Protocolo no permitido");this.endpoint=endpoint;this.httpClient=HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(12)).followRedirects(HttpClient.Redirect.NEVER).build();}
    /**
     * True only when status is AUTORIZADO and the XML is non-blank, so SIN_XML and NO_AUTORIZADO
     * responses both count as not recovered.
     */
    public record Response(String status,String xml,String authorization,String authorizedAt,String environment,String message){public boolean recovered(){return "AUTORIZADO".equalsIgnoreCase(status)&&xml!=null&&!xml.isBlank();}}
    /**
     * The key is checked to be exactly 49 digits before being formatted into the envelope, so only
     * digits reach the request body.
     */
    public Response query(String accessKey)throws Exception{if(accessKey==null||!accessKey.matches("[0-9]{49}"))throw new IllegalArgumentException("Clave de acceso debe contener exactamente 49 dígitos");String body="""
<?xml version="1.0" encoding="UTF-8"?>
<soapenv:Envelope xmlns:soapenv="http://schemas.xmlsoap.org/soap/envelope/" xmlns:aut="http://ec.gob.sri.ws.autorizacion">
<soapenv:Header/><soapenv:Body><aut:autorizacionComprobante><claveAccesoComprobante>%s</claveAccesoComprobante></aut:autorizacionComprobante></soapenv:Body></soapenv:Envelope>
""".formatted(accessKey);HttpRequest request=HttpRequest.newBuilder(endpoint).timeout(Duration.ofSeconds(35)).header("Content-Type","text/xml; charset=UTF-8").header("SOAPAction","\"\"").POST(HttpRequest.BodyPublishers.ofString(body)).build();
HttpResponse<String> http=httpClient.send(request,HttpResponse.BodyHandlers.ofString());
// These five codes are reported with their Location header, so a redirected call is not mistaken
// for a missing document.
if(http.statusCode()==301||http.statusCode()==302||http.statusCode()==303||http.statusCode()==307||http.statusCode()==308)throw new IllegalStateException("SERVICIO_REDIRECCIONADO: SRI respondió HTTP "+http.statusCode()+" (destino: "+http.headers().firstValue("Location").orElse("sin cabecera Location")+"). No se descargó XML. Verifique conectividad, DNS y disponibilidad del WS oficial.");
if(http.statusCode()!=200)throw new IllegalStateException("SERVICIO_HTTP_"+http.statusCode()+": El servicio oficial no respondió con HTTP 200");
// An HTML page, detected by content type or a leading doctype, is an error rather than a "not
// found" result.
String contentType=http.headers().firstValue("Content-Type").orElse("").toLowerCase(Locale.ROOT); String bodyText=http.body(); if(contentType.contains("text/html")||bodyText.stripLeading().toLowerCase(Locale.ROOT).startsWith("<!doctype html"))throw new IllegalStateException("RESPUESTA_HTML: El SRI devolvió una página web y no XML SOAP; no se considera documento inexistente");
return parseResponse(http.body(),accessKey);}
    /**
     * Bodies over 10,000,000 characters are refused. Authorization nodes are scanned in order,
     * collecting each estado, and the first AUTORIZADO one returns. Before it does, its embedded
     * comprobante must carry the same claveAcceso, numeroAutorizacion must be blank or equal to
     * the key, the key's character at index 23 must be "2", and ambiente must be blank,
     * PRODUCCION, PRODUCCIÓN or "2". If no node is authorized, states "RECHAZADO" and "NO
     * AUTORIZADO" produce NO_AUTORIZADO with "Estados: RECHAZADO, NO AUTORIZADO".
     */
    public static Response parseResponse(String response,String accessKey)throws Exception{if(response==null||response.isBlank()||response.length()>10_000_000)throw new IllegalArgumentException("Respuesta vacía o demasiado grande");Document d=parseXml(response);NodeList f=d.getElementsByTagNameNS("*","Fault");if(f.getLength()>0)throw new IllegalStateException("Servicio SRI: "+findElementText(f.item(0),"faultstring"));NodeList auths=d.getElementsByTagNameNS("*","autorizacion");boolean hasAuthorizationResponse=auths.getLength()>0||d.getElementsByTagNameNS("*","RespuestaAutorizacionComprobante").getLength()>0||d.getElementsByTagNameNS("*","autorizaciones").getLength()>0;if(!hasAuthorizationResponse)throw new IllegalStateException("RESPUESTA_NO_SOAP: No se encontró la estructura de autorizaciones del SRI. No permite concluir que la clave sea inválida.");String statuses="";for(int i=0;i<auths.getLength();i++){Node n=auths.item(i);String state=findElementText(n,"estado");statuses=statuses.isBlank()?state:statuses+", "+state;if(!"AUTORIZADO".equalsIgnoreCase(state))continue;String comprobante=findElementText(n,"comprobante");if(comprobante.isBlank())return new Response("SIN_XML","",findElementText(n,"numeroAutorizacion"),findElementText(n,"fechaAutorizacion"),findElementText(n,"ambiente"),"Autorizado pero sin comprobante XML");String innerKey=findElementText(parseXml(comprobante).getDocumentElement(),"claveAcceso");if(!accessKey.equals(innerKey))throw new IllegalStateException("Clave del XML no coincide con la solicitada");String authNumber=findElementText(n,"numeroAutorizacion");if(!authNumber.isBlank()&&!authNumber.equals(accessKey))throw new IllegalStateException("Número de autorización distinto a la clave consultada");String envText=findElementText(n,"ambiente");if(!"2".equals(accessKey.substring(23,24)))throw new IllegalStateException("La clave solicitada no corresponde a producción");if(!envText.isBlank()&&!envText.equalsIgnoreCase("PRODUCCION")&&!envText.equalsIgnoreCase("PRODUCCIÓN")&&!envText.equals("2"))throw new IllegalStateException("Autorizaci"+"ón no corresponde a producción");return new Response("AUTORIZADO",SriAuthorizedXml.fromSoapAuthorization(n),findElementText(n,"numeroAutorizacion"),findElementText(n,"fechaAutorizacion"),envText,"XML autorizado completo recuperado desde respuesta SRI");}return new Response(auths.getLength()==0?"SIN_RESPUESTA_AUTORIZACION":"NO_AUTORIZADO","","","","",(statuses.isBlank()?"El servicio respondió correctamente, pero no entregó registros de autorización para esta clave":"Estados: "+statuses));}
    /**
     * The factory is namespace-aware so the "*" namespace lookups match, and any DOCTYPE makes the
     * parse throw.
     */
    static Document parseXml(String xml)throws Exception{DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();factory.setNamespaceAware(true);factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl",true);factory.setFeature("http://xml.org/sax/features/external-general-entities",false);factory.setFeature("http://xml.org/sax/features/external-parameter-entities",false);factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING,true);factory.setXIncludeAware(false);factory.setExpandEntityReferences(false);factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD,"");factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA,"");return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));}
    /**
     * A depth-first search that matches by local or qualified name and returns trimmed text
     * including descendants. A nested match with empty text is skipped and the search moves on,
     * and no match gives "".
     */
    static String findElementText(Node n,String name){if(n==null)return "";if(n instanceof Element e&&(name.equals(e.getLocalName())||name.equals(e.getNodeName())))return e.getTextContent().trim();for(Node c=n.getFirstChild();c!=null;c=c.getNextSibling()){if(c instanceof Element){String value=findElementText(c,name);if(!value.isEmpty())return value;}}return "";}
}
