package com.valsanor.notainvoiceolshop;

/**
 * The invoice flow of customerDetail under the label "Nota Servis", which the manifest gives it.
 */
public class notaservis extends customerDetail {
}
