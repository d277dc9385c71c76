/*
 * Builds the database helper and the repository on top of it when the process starts, before any
 * activity is created. It keeps them in public fields that BaseActivity copies, and getInstance
 * returns this application.
 */
package com.brivotra.wallet.activity;

import android.app.Application;

import app.backup.WalletDataHelper;
import app.wallet.data.WalletDbHelper;

public class MyApplication extends Application{

    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    public WalletDbHelper database;
    public WalletDataHelper repository;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        database = new WalletDbHelper(this);
        repository = new WalletDataHelper(database);

    }
}
