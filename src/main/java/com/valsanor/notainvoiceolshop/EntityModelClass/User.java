package com.valsanor.notainvoiceolshop.EntityModelClass;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class User {
    public String shopMobil, shopNam, shopAddres, shopEmai, gstNumbe, shopPincod;
    /**
     * Room assigns this key on insert when it is 0, the default that an unsaved object keeps.
     */
    @PrimaryKey(autoGenerate = true)
    public int angka;

    /**
     * Sets every text column but not the key, so a new object holds 0 until Room inserts it.
     */
    public User(String shopMobil, String shopNam, String shopAddres, String shopEmai, String gstNumbe, String shopPincod) {
        this.shopMobil = shopMobil;
        this.shopNam  = shopNam;
        this.shopPincod  = shopPincod;
        this.shopAddres = shopAddres;
        this.shopEmai = shopEmai;
        this.gstNumbe = gstNumbe;

    }

    public String getshopMobil() {
        return shopMobil;
    }

    public void setShopMobil(String shopMobil) {
        this.shopMobil = shopMobil;
    }

    public String getshopNam() {
        return shopNam;
    }

    public void setshopNam(String shopNam) {
        this.shopNam = shopNam;
    }


    public String getshopAddres() {
        return shopAddres;
    }

    public void setshopAddres(String shopAddres) {
        this.shopAddres = shopAddres;
    }
    public String getshopPincod() {
        return shopPincod;
    }

    public void setshopPincod(String shopPincod) {
        this.shopPincod = shopPincod;
    }

    public String getshopEmai() {
        return shopEmai;
    }

    public void setshopEmai(String shopEmai) {
        this.shopEmai = shopEmai;
    }

    public String getGstNumbe() {
        return gstNumbe;
    }

    public void setGstNumbe(String gstNumbe) {
        this.gstNumbe = gstNumbe;
    }
}
