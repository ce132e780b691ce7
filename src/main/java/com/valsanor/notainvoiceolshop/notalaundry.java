package com.valsanor.notainvoiceolshop;

/**
 * The invoice flow of customerDetail under the label "Nota Laundry", which the manifest gives it.
 */
public class notalaundry extends customerDetail {
}
