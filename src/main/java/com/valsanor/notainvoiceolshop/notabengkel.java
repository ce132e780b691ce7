package com.valsanor.notainvoiceolshop;

/**
 * The invoice flow of customerDetail under the label "Nota Bengkel", which the manifest gives it.
 */
public class notabengkel extends customerDetail {
}
