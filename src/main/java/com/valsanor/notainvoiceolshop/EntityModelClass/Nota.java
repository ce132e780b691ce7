package com.valsanor.notainvoiceolshop.EntityModelClass;

/**
 * Plain data holder. jumlahBayar is stored as text, so any arithmetic needs it parsed first.
 */
public class Nota {
    public int id;
    public String tanggalNota;
    public String nomorNota;
    public String namaPelanggan;
    public String jumlahBayar;

}
