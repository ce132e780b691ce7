package com.valsanor.notainvoiceolshop.DAO;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.valsanor.notainvoiceolshop.EntityModelClass.User;

import java.util.List;

@Dao
public interface UserDao {
    @Insert
    void insertrecord(User user);

    /** In insertion order, so the first one is the shop saved first. */
    @Query("SELECT * FROM User ORDER BY angka")
    List<User> getAllUsers();
}
