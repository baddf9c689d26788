/*
 * Entry menu for queries: tapping the stock-on-location entry opens QueryShelfInventoryActivity
 * and closes this screen.
 */
package com.ixlevia.fron.android_wms;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

/**
 * 选择查询事件
 * */

public class SearchActivity extends AppCompatActivity {
    private TextView searchWsInventoryBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);
        searchWsInventoryBtn=(TextView) findViewById(R.id.searchWsInventoryBtn);
        searchWsInventoryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent();
                intent.setClass(SearchActivity.this,QueryShelfInventoryActivity.class);
                startActivity(intent);
                // finish drops this menu from the back stack; QueryShelfInventoryActivity's return
                // button starts a new one instead of going back.
                finish();
            }
        });
    }
}
