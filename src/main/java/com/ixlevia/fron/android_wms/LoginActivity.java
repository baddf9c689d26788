/*
 * Signs the user in and requests a verification code for the typed user name. The verify button
 * checks the name against a mobile-number pattern, disables itself for a 60-second countdown
 * driven by runnable on handlerVerify, and starts getCodeTask; the login button starts
 * networkTask. Both tasks build a signed form post on a worker thread and pass the reply to
 * handler or handler2 on the main thread. On a successful login, handler clears the stored
 * preferences, saves the session fields from the reply and opens MainActivity.
 */
package com.ixlevia.fron.android_wms;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.ixlevia.fron.android_wms.util.DialogUtils;
import com.ixlevia.fron.android_wms.util.HttpUtils;
import com.ixlevia.fron.android_wms.util.Md5Util;
import com.ixlevia.fron.android_wms.util.PropertyUtils;
import com.ixlevia.fron.android_wms.util.SPUtils;

import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private EditText userNameText, passwordText;
    private Button loginBtn, verifyBtn;
    private CheckBox rememberPwdChk;
    private String uriAPI,getCodeUri,secretKey;
    /**
     * Seconds left before a code can be asked for again; runnable counts it down and puts it back
     * to 60 when it reaches 0.
     */
    private int recLen = 60; //计时器的计数器

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        // Both URLs are read once from app properties; secretKey signs every request.
        uriAPI = PropertyUtils.getProperties(getApplicationContext()).getProperty("wmsRootUrl") + "thirdClientValidate//token";
        getCodeUri = PropertyUtils.getProperties(getApplicationContext()).getProperty("wmsRootUrl") + "thirdClientValidate//getMsgCode";
        secretKey = PropertyUtils.getProperties(getApplicationContext()).getProperty("secretKey");

        userNameText = (EditText) findViewById(R.id.userName);
        passwordText = (EditText) findViewById(R.id.password);
        loginBtn = (Button) findViewById(R.id.loginBtn);
        verifyBtn = (Button) findViewById(R.id.verifyBtn);

        // The last user name is kept under "userNameText" and refilled here. Both buttons save it
        // again before acting, and both handlers restore it right after clearing preferences.
        String userNameLocal = (String) SPUtils.get(getApplicationContext(), "userNameText", "");
        userNameText.setText(userNameLocal);

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(userNameText, 0);
        userNameText.requestFocus();

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saved before the empty check, so even a rejected attempt keeps the typed name.
                SPUtils.put(getApplicationContext(), "userNameText", userNameText.getText().toString());
                if (userNameText.getText().toString().equals("") || passwordText.getText().toString().equals("")) {
                    Toast.makeText(getApplicationContext(), "请填写用户名或验证码...", Toast.LENGTH_SHORT).show();
                } else {
                    DialogUtils.showLoadingDialog(LoginActivity.this, "登录中。。。", true,R.style.dialog);  //控制滚动轮
                    new Thread(networkTask).start();
                }
            }
        });

        verifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = userNameText.getText().toString();
                SPUtils.put(getApplicationContext(), "userNameText", phone);
                // Accepts exactly 11 digits: a 1, then one of 3, 4, 5, 7 or 8, then nine more. For
                // example 13000000000 passes, while 12000000000 and any 10-digit number fail.
                Pattern p = Pattern.compile("^1(3|4|5|7|8)\\d{9}$");
                Matcher m = p.matcher(phone);
                if (phone.equals("")) {
                    Toast.makeText(getApplicationContext(), "请填写用户名...", Toast.LENGTH_SHORT).show();
                } else {
                    if (!m.matches()) {
                        Toast.makeText(getApplicationContext(), "用户名格式错误...", Toast.LENGTH_SHORT).show();
                    } else {
                        // The button is disabled before the first tick is posted one second later,
                        // so a second tap cannot start a second countdown or request.
                        verifyBtn.setEnabled(false);
                        handlerVerify.postDelayed(runnable, 1000);
                        new Thread(getCodeTask).start();
                    }
                }
            }
        });
    }

    Handler handlerVerify = new Handler();

    //计时器
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // handler自带方法实现定时器
            recLen--;
            // Starting at 60, the first tick shows 59 after one second. The tick that brings
            // recLen to 0 resets it to 60, restores the label and enables the button, about 60
            // seconds after the tap.
            verifyBtn.setText(recLen + "秒后再发");
            if (recLen > 0) {
                handlerVerify.postDelayed(this, 1000);
            } else {
                recLen = 60;
                verifyBtn.setText("获取验证码");
                verifyBtn.setEnabled(true);
            }
        }
    };

    //登录请求任务
    Runnable networkTask=new Runnable(){
        @Override
        public void run () {
            Message msg=new Message();
            Bundle data=new Bundle();
            // The user name and password are URL-encoded. The string is parsed into a TreeMap and
            // signed with secretKey, and sign is appended only after signing.
            String param = "clientId=" + PropertyUtils.getProperties(getApplicationContext()).getProperty("clientId") + "&namespace=thirdClientValidate&method=token&loginName=" +
                    HttpUtils.encode(userNameText.getText().toString()) + "&password=" + HttpUtils.encode(passwordText.getText().toString());
            TreeMap<String, String> paramMap = HttpUtils.getUrlParams(param);
            String signBack = Md5Util.md5Signature(paramMap, secretKey);
            param = param + "&sign=" + signBack;
            String result =HttpUtils.doPost(uriAPI,param);
            data.putString("value",result);//请求结果...
            msg.setData(data);
            handler.sendMessage(msg);
        }
    };

    //登录消息接收
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String val=msg .getData().getString("value");
            try {
                // Every stored preference is wiped before the reply is parsed, including any
                // earlier session, and only the typed user name is put back. A failed login
                // therefore also leaves no session stored.
                SPUtils.clear(getApplicationContext());
                SPUtils.put(getApplicationContext(), "userNameText", userNameText.getText().toString());
                JSONObject dataJson = new JSONObject(val);
                // A reply counts as success when its "code" is missing or empty. get throws on any
                // missing session field, which ends in the failure toast in the catch, and the
                // fields saved up to that point stay stored.
                if (dataJson.optString("code").equals("")) {
                    SPUtils.put(getApplicationContext(), "clientId", dataJson.get("clientId"));
                    SPUtils.put(getApplicationContext(), "userId", dataJson.get("userId"));
                    SPUtils.put(getApplicationContext(), "accessToken", dataJson.get("accessToken"));
                    SPUtils.put(getApplicationContext(), "expiresIn", dataJson.get("expiresIn"));
                    SPUtils.put(getApplicationContext(), "userName", dataJson.get("userName"));
                    SPUtils.put(getApplicationContext(), "phone", dataJson.get("phone"));
                    SPUtils.put(getApplicationContext(), "businessName", dataJson.get("businessName"));
                    SPUtils.put(getApplicationContext(), "createDate", dataJson.get("createDate"));
                    SPUtils.put(getApplicationContext(), "userNameText", userNameText.getText());
                    SPUtils.put(getApplicationContext(), "password", passwordText.getText());
                    SPUtils.put(getApplicationContext(), "refreshToken", dataJson.get("refreshToken"));
                    SPUtils.put(getApplicationContext(), "refreshExpiresIn", dataJson.get("refreshExpiresIn"));

                    Toast.makeText(getApplicationContext(), "登录成功", Toast.LENGTH_SHORT).show();
                    DialogUtils.closeLoadingDialog();
                    Intent intent = new Intent();
                    intent.setClass(LoginActivity.this, MainActivity.class);
                    startActivity(intent);
                    // Finished so that going back from the main screen does not return to login.
                    finish();
                } else {
                    DialogUtils.closeLoadingDialog();
                    Toast.makeText(getApplicationContext(), (String)dataJson.get("msg"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e .printStackTrace();
                DialogUtils.closeLoadingDialog();
                Toast.makeText(getApplicationContext(), "请求失败,请稍后重试", Toast.LENGTH_SHORT).show();
            }
        }
    };

    //验证码请求任务
    Runnable getCodeTask = new Runnable() {
        @Override
        public void run () {
            Message msg=new Message();
            Bundle data=new Bundle();
            // The user name goes in as typed, without encoding; the button's pattern check allows
            // only digits to reach this point.
            String param = "clientId=" + PropertyUtils.getProperties(getApplicationContext()).getProperty("clientId") + "&namespace=thirdClientValidate&method=getMsgCode&loginName=" +
                    userNameText.getText().toString();
            TreeMap<String, String> paramMap = HttpUtils.getUrlParams(param);
            String signBack = Md5Util.md5Signature(paramMap, secretKey);
            param = param + "&sign=" + signBack;
            String result =HttpUtils.doPost(getCodeUri,param);
            data.putString("value",result);
            msg.setData(data);
            handler2.sendMessage(msg);
        }
    };

    //验证码消息接收
    Handler handler2=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String val=msg .getData().getString("value");
            Log.i("mylog", "请求结果为-->" + val);
            try {
                // Like the login handler, this wipes all stored preferences and puts back only the
                // typed user name, whatever the reply says.
                SPUtils.clear(getApplicationContext());
                SPUtils.put(getApplicationContext(), "userNameText", userNameText.getText().toString());
                JSONObject dataJson = new JSONObject(val);
                if (dataJson.optString("code").equals("")) {};
            } catch (JSONException e) {
                e .printStackTrace();
            }
        }
    };
}
