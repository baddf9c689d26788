/*
 * Looks up an inbound receiving notice by its id and hands the found notice on to the check
 * screen. Any change to the id field, typed or filled by a scan broadcast, starts
 * searchWhinAsnTask on a new thread. The task signs and posts the request and passes the reply to
 * handler on the main thread, which either fills whinAsnJsonStr, whinAsnProdListJsonStr and the
 * vendor name or clears them. The start button only moves on once whinAsnJsonStr is set, so a
 * failed or empty search keeps the user on this screen.
 */
package com.ixlevia.fron.android_wms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.qs.service.ScanService;
import com.ixlevia.fron.android_wms.util.DialogUtils;
import com.ixlevia.fron.android_wms.util.HttpUtils;
import com.ixlevia.fron.android_wms.util.Md5Util;
import com.ixlevia.fron.android_wms.util.PropertyUtils;
import com.ixlevia.fron.android_wms.util.SPUtils;

import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckInActivity extends AppCompatActivity {
    /**
     * Filled from stored preferences and app properties in onCreate. The two JSON strings stay
     * null until a search reply with result "1" sets them, and each failed reply sets
     * whinAsnJsonStr back to null.
     */
    private String url,accessToken,wareId,secretKey,whinAsnJsonStr,whinAsnProdListJsonStr;
    private EditText asnId;
    private Button  asnBtn,startCheckBtn,returnMainFromAsn;
    /**
     * Remembers which button opened the scanner, so the scan receiver knows which field the code
     * is meant for; only asnBtn sets it here.
     */
    private Button currentClickBtn;
    private TextView userNameText,vendorNameText;
    private ScanBroadcastReceiver scanBroadcastReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.findskuforcheck);
        asnBtn = (Button) findViewById(R.id.asnBtn);
        startCheckBtn = (Button) findViewById(R.id.startCheckBtn);
        returnMainFromAsn = (Button) findViewById(R.id.returnMainFromAsn);

        asnId = (EditText) findViewById(R.id.asnId);
        vendorNameText = (TextView) findViewById(R.id.vendorNameText);
        userNameText = (TextView) findViewById(R.id.userNameText);
        userNameText.setText((String) SPUtils.get(getApplicationContext(), "userName", ""));
        accessToken = (String) SPUtils.get(getApplicationContext(), "accessToken", "");
        // Endpoint for the notice search, read once here; searchWhinAsnTask posts to it.
        url = PropertyUtils.getProperties(getApplicationContext()).getProperty("wmsRootUrl") +
                "//pdaWhinReceipt//pdaSearchWhinAsnByAsnId";
        wareId = (String) SPUtils.get(getApplicationContext(), "wareId", "");
        secretKey = PropertyUtils.getProperties(getApplicationContext()).getProperty("secretKey");

        asnId.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit, down to a single keystroke, shows the loading dialog and starts its
                // own request thread, so several searches can be running at once; handler keeps
                // only the reply that matches the current text.
                DialogUtils.showLoadingDialog(CheckInActivity.this, "搜索中。。。", true,R.style.dialog);  //控制滚动轮
                new Thread(searchWhinAsnTask).start();
            }
        });

        // Starts the scanner service so its read loop and broadcasts run; the service's onCreate,
        // which opens the port, runs only when the service is not already running.
        Intent newIntent=new Intent(CheckInActivity.this, ScanService.class);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(newIntent);
        //scanBroadcast接收器
        scanBroadcastReceiver=new ScanBroadcastReceiver();
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction("com.zkc.scancode");
        // Registered here and unregistered in onDestroy, so the receiver lives as long as this
        // activity.
        registerReceiver(scanBroadcastReceiver,intentFilter);
        //打开扫描
        asnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                asnId.requestFocus();
                // Set before the scan starts, so the broadcast that follows is routed into asnId.
                currentClickBtn = asnBtn;
                ScanService.openScan();
            }
        });

        //开始验货
        startCheckBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // whinAsnJsonStr is non-null only after the latest handled reply returned result
                // "1".
                if(whinAsnJsonStr == null){
                    Toast.makeText(getApplicationContext(), "请先搜索确认通知单号", Toast.LENGTH_SHORT).show();
                }else {
                    Intent intent = new Intent();
                    Bundle bundle=new Bundle();
                    bundle.putString("whinAsnJsonStr",whinAsnJsonStr);
                    bundle.putString("whinAsnProdListJsonStr",whinAsnProdListJsonStr);
                    intent.putExtras(bundle);
                    intent.setClass(CheckInActivity.this, CheckActivity.class);
                    startActivity(intent);
                    // This screen is finished so it is not left in the back stack behind the check
                    // screen.
                    finish();
                }
            }
        });

        //返回主页
        returnMainFromAsn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(CheckInActivity.this, MenuActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(scanBroadcastReceiver);
        super.onDestroy();
    }

    //接收扫描枪广播消息
    class ScanBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            //获取扫描枪扫描内容
            String text=intent.getExtras().getString("code");
            // Codes that arrive while no button, or another button, opened the scanner are
            // ignored; setting the text fires the text watcher, which starts a search.
            if(currentClickBtn == asnBtn){
                asnId.setText(text);
            }
        }
    }

    Runnable searchWhinAsnTask=new Runnable(){
        @Override
        public void run () {
            Message msg=new Message();
            Bundle data=new Bundle();
            // Only the id is URL-encoded here. The query string is parsed into a TreeMap, which
            // keeps its keys sorted, and signed with secretKey. The sign is appended afterwards,
            // so it is not part of what it signs.
            String param = "wareId=" + wareId + "&clientId=" + PropertyUtils.getProperties(getApplicationContext()).getProperty("clientId")
                    +"&namespace=pdaWhinReceipt&method=pdaSearchWhinAsnByAsnId&accessToken=" + accessToken +"&whinAsnId="+ HttpUtils.encode(asnId.getText().toString());
            TreeMap<String, String> paramMap = HttpUtils.getUrlParams(param);
            String signBack = Md5Util.md5Signature(paramMap, secretKey);
            param = param + "&sign=" + signBack;
            // Runs on the worker thread because it waits on the network; the result is passed on
            // to handler in the message.
            String result =HttpUtils.doPost(url,param);
            data.putString("value",result);//请求结果...
            // The searched id travels with the reply, so handler can compare it with the field's
            // current text.
            data.putString("whinAsnId",paramMap.get("whinAsnId"));
            msg.setData(data);
            handler.sendMessage(msg);
        }
    };

    Handler handler =new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String val=msg .getData().getString("value");
            Log.i("mylog", "请求结果为-->" + val);
            // A reply for an id that was typed over since is not the notice shown; the newer
            // search's reply closes the dialog.
            if (!asnId.getText().toString().equals(msg.getData().getString("whinAsnId"))) {
                return;
            }
            DialogUtils.closeLoadingDialog();
            try {
                // A reply that is not JSON, or that lacks a key read with get below, throws
                // JSONException and lands in the catch, which clears the found notice.
                JSONObject dataJson = new JSONObject(val);

                // A reply without "result" carries its error text in "msg".
                if (!dataJson.has("result")) {
                    whinAsnJsonStr = null;
                    vendorNameText.setText("");
                    Toast.makeText(getApplicationContext(), (String)dataJson.get("msg"), Toast.LENGTH_SHORT).show();
                } else {
                    // Only the string "1" counts as found. The notice and its product list are
                    // kept as JSON text for CheckActivity, and the notice's defaultWsId is saved
                    // to preferences.
                    if(dataJson.get("result").equals("1")){
                        JSONObject whinAsnJson = (JSONObject)dataJson.get("whinAsn");
                        whinAsnJsonStr = whinAsnJson.toString();
                        whinAsnProdListJsonStr = ((JSONArray)dataJson.get("whinAsnProdList")).toString();
                        vendorNameText.setText((String)((JSONObject)whinAsnJson.get("properties")).get("companyName"));
                        SPUtils.put(getApplicationContext(), "defaultWsId", (String)((JSONObject)whinAsnJson.get("properties")).get("defaultWsId"));
                    }else {
                        whinAsnJsonStr = null;
                        vendorNameText.setText("");
                    }
                }
                // Shown after every parsed reply, found or not; get throws when "message" is
                // absent, which sends even a found notice into the catch.
                Toast.makeText(getApplicationContext(), (String)dataJson.get("message"), Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
                e .printStackTrace();
                whinAsnJsonStr = null;
                vendorNameText.setText("");
                Toast.makeText(getApplicationContext(), "请求失败,请稍后重试", Toast.LENGTH_SHORT).show();
            }
        }
    };

}
