/*
 * Lists the kinds of IESS novelty documents, with NO_RECONOCIDO for unrecognized ones and a
 * Spanish display label for each.
 */
package com.pritelor.taxengine.modules.iess.domain;

/**
 * Tipos de documentos de novedades IESS.
 */
public enum IessDocumentType {
    AVISO_ENTRADA,
    AVISO_SALIDA,
    VARIACION_SUELDO,
    MODIFICACION_SUELDO,
    MODIFICACION_DIAS_LABORADOS,
    OTRA_NOVEDAD,
    NO_RECONOCIDO;

    /**
     * The switch covers every constant, so a new constant without a label fails compilation.
     */
    public String label() {
        return switch (this) {
            case AVISO_ENTRADA -> "Avisos de Entrada";
            case AVISO_SALIDA -> "Avisos de Salida";
            case VARIACION_SUELDO -> "Variación de Sueldo";
            case MODIFICACION_SUELDO -> "Modificación de Sueldo";
            case MODIFICACION_DIAS_LABORADOS -> "Modificación de Días Laborados";
            case OTRA_NOVEDAD -> "Otra Novedad IESS";
            case NO_RECONOCIDO -> "No reconocido";
        };
    }
}
