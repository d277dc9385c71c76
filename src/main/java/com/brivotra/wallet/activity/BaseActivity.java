/*
 * Gives every screen shared setup. onCreate copies the application's database helper and
 * repository into static fields, so subclasses and their static nested tasks can reach them once
 * super.onCreate has run. It also styles the action bar with a back arrow.
 */
package com.brivotra.wallet.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import app.backup.WalletDataHelper;
import app.wallet.data.WalletDbHelper;

import com.brivotra.wallet.R;

/** 公用基类 */
@SuppressLint("Registered")
public class BaseActivity extends Activity {
    public static WalletDbHelper database;
    public static WalletDataHelper repository;
    public static MyApplication app;

    protected void setupActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar == null) return;
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setIcon(R.drawable.ic_home_logo);
        // 二级界面显示返回箭头
        actionBar.setDisplayHomeAsUpEnabled(true);
        // setHomeAsUpIndicator exists only from API 18, so older devices keep the default up
        // arrow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        }
    }

    protected void showToast(String msg) {
        // Posting through runOnUiThread lets this be called from any thread, because a Toast must
        // be shown on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (MyApplication) getApplication();

        database = app.database;
        repository = app.repository;
    }
}
