/*
 * Shows the function menu and opens either the check-in screen or the query screen from its two
 * buttons. The menu is not finished, so it stays beneath whichever screen it starts.
 */
package com.ixlevia.fron.android_wms;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 * 功能菜单: 收货验货, 查询
 * */

public class MenuActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu);
        ((Button) findViewById(R.id.checkInBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent is explicit and carries no extras, so the check-in screen starts with
                // no notice.
                startActivity(new Intent(MenuActivity.this, CheckInActivity.class));
            }
        });
        ((Button) findViewById(R.id.searchBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MenuActivity.this, SearchActivity.class));
            }
        });
    }
}
