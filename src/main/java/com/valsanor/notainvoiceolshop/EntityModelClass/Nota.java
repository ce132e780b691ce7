/*
 * Room entity row in which every column except the generated integer key, even the amount paid, is
 * stored as text.
 */
package com.valsanor.notainvoiceolshop.EntityModelClass;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class Nota {
    @PrimaryKey(autoGenerate = true)
    public int id;
    public String tanggalNota;
    public String nomorNota;
    public String namaPelanggan;
    public String jumlahBayar;

}
