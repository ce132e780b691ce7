/*
 * The Room database holding the User and Nota tables, opened once as a process-wide instance named
 * nota_database.
 */
package com.valsanor.notainvoiceolshop.Database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.valsanor.notainvoiceolshop.DAO.NotaDao;
import com.valsanor.notainvoiceolshop.DAO.UserDao;
import com.valsanor.notainvoiceolshop.EntityModelClass.Nota;
import com.valsanor.notainvoiceolshop.EntityModelClass.User;

/**
 * The app's one database: the shop details (User) and the saved notas (Nota).
 */
@Database(entities = {User.class, Nota.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    private static AppDatabase instance;

    public abstract UserDao userDao();

    public abstract NotaDao notaDao();

    // It is synchronized so that two threads asking for the first time at once still get one
    // instance. The application context keeps the instance from holding on to an activity.
    public static synchronized AppDatabase getInstance(Context context) {
        if (instance == null) {
            instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "nota_database").build();
        }
        return instance;
    }
}
