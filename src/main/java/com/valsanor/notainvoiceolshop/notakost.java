package com.valsanor.notainvoiceolshop;

/**
 * The invoice flow of customerDetail under the label "Nota Kost", which the manifest gives it.
 */
public class notakost extends customerDetail {
}
