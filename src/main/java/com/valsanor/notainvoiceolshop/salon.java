package com.valsanor.notainvoiceolshop;

/**
 * The invoice flow of customerDetail under the label "Nota Salon", which the manifest gives it.
 */
public class salon extends customerDetail {
}
