/*
 * Room access to the Nota table, which inserts one row or reads every row ordered by id.
 */
package com.valsanor.notainvoiceolshop.DAO;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.valsanor.notainvoiceolshop.EntityModelClass.Nota;

import java.util.List;

@Dao
public interface NotaDao {
    @Insert
    void insertNota(Nota nota);

    /** In insertion order. */
    @Query("SELECT * FROM Nota ORDER BY id")
    List<Nota> getAllNotas();
}
