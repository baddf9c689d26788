/*
 * Shows the stock held on one storage location of the current warehouse, looked up by location
 * code and narrowed by a barcode prefix. A change to the location box starts
 * searchShelfInventorySkuTask on a new thread. That task posts a signed form request and hands the
 * raw reply to handler on the main thread. handler groups the rows by barcode into resultData and
 * calls searchDataByBarcode. A change to the barcode box only reruns searchDataByBarcode over
 * resultData, with no request. Scans arrive by broadcast and follow the same text-change paths,
 * and the receiver registered in onCreate is removed in onDestroy.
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
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.qs.service.ScanService;
import com.ixlevia.fron.android_wms.util.DialogUtils;
import com.ixlevia.fron.android_wms.util.HttpUtils;
import com.ixlevia.fron.android_wms.util.Md5Util;
import com.ixlevia.fron.android_wms.util.PropertyUtils;
import com.ixlevia.fron.android_wms.util.SPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 货位库存查询
 * */

public class QueryShelfInventoryActivity extends AppCompatActivity {
    private EditText queryWsIdEdit;//库位编码输入框
    private EditText queryBarCodeEdit;//商品条码输入框
    private Button scanQueryWsIdBtn;
    private Button scanQueryBarCodeBtn;
    private Button searchShelfInventorybtn;
    private Button returnSearchMain;
    private Button userNameBtn;
    /**
     * Read once in onCreate; both TextWatchers refuse a location code that does not begin with it.
     */
    private String wareId;//仓库编码
    /**
     * Read in onCreate, sent in the request body and included in the signed parameters, but kept
     * out of the log lines.
     */
    private String accessToken =null;
    private String searchShelfInventoryUrl;
    private String secretKey;
    /**
     * Set by the two scan buttons and compared by identity in the receiver to choose the target
     * box.
     */
    private Button currentClickBtn;
    private QuerySkuAdapter querySkuAdapter;
    private ListView queryListView;
    private LinearLayout queryListLinear;
    /**
     * Keyed by barcode, each value holding every returned row with that barcode. handler replaces
     * it with a new map on each reply, so rows from an earlier location never mix in;
     * searchDataByBarcode only reads it.
     */
    private Map<String,List<Map<String,Object>>> resultData = new HashMap<>();//必须设置为一个全局的查询结果的库存数量;

    private ScanBroadcastReceiver scanBroadcastReceiver;

    /**
     * Puts a scanned code into the box whose scan button was pressed last. If neither button was
     * pressed yet, currentClickBtn is null and the code is dropped. Setting the text fires that
     * box's TextWatcher: a scanned location starts a query, and a scanned barcode refilters.
     */
    class ScanBroadcastReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String scannedCode = intent.getExtras().getString("code");
            if(currentClickBtn==scanQueryWsIdBtn){
                queryWsIdEdit.setText(scannedCode);
                Editable editable=queryWsIdEdit.getText();
                Selection.setSelection(editable,editable.length());
            }
            if(currentClickBtn==scanQueryBarCodeBtn){
                queryBarCodeEdit.setText(scannedCode);
                Editable editable=queryBarCodeEdit.getText();
                Selection.setSelection(editable,editable.length());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.queryshelfinventory);

        // Keeps the soft keyboard closed when the screen opens and lets the layout shrink when the
        // keyboard is shown.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // The endpoint is the configured root URL plus a fixed path; the namespace and method in
        // the request body name the same call.
        searchShelfInventoryUrl = PropertyUtils.getProperties(getApplicationContext()).getProperty("wmsRootUrl")
                                 +"pdaMaintShift//pdaSearchProShelfByWsIdAndBarCode";
        secretKey=PropertyUtils.getProperties(getApplicationContext()).getProperty("secretKey");
        queryWsIdEdit=(EditText)findViewById(R.id.queryWsIdEdit);
        queryBarCodeEdit=(EditText)findViewById(R.id.queryBarCodeEdit);
        searchShelfInventorybtn=(Button)findViewById(R.id.searchShelfInventorybtn);
        scanQueryBarCodeBtn=(Button)findViewById(R.id.scanQueryBarCodeBtn);
        scanQueryWsIdBtn=(Button)findViewById(R.id.scanQueryWsIdBtn);
        returnSearchMain=(Button)findViewById(R.id.returnSearchMain);

        userNameBtn=(Button)findViewById(R.id.userNameBtn);
        userNameBtn.setText((String) SPUtils.get(getApplicationContext(), "userName", ""));

        queryListLinear=(LinearLayout)findViewById(R.id.queryListLinear);
        queryListView=(ListView)findViewById(R.id.queryList);

        wareId=(String)SPUtils.get(getApplicationContext(),"wareId","");
        accessToken=(String)SPUtils.get(getApplicationContext(),"accessToken","");


        // Starts the scanner service; decoded codes come back as the com.zkc.scancode broadcast
        // that the receiver registered next listens for.
        Intent newIntent=new Intent(this, ScanService.class);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(newIntent);

        scanBroadcastReceiver=new ScanBroadcastReceiver();
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction("com.zkc.scancode");
        // Paired with unregisterReceiver in onDestroy; unregistering a receiver that was never
        // registered throws, so the two calls must stay matched.
        registerReceiver(scanBroadcastReceiver,intentFilter);

        queryWsIdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
               // Runs after every change to the location box, typed key by key or scanned, so each
               // edit that begins with wareId starts a fresh request thread. With wareId W01,
               // W01-A-03 sends a query, while X01-A-03 only shows the warning and leaves the old
               // list on screen.
               if(!queryWsIdEdit.getText().toString().startsWith(wareId)){
                   Toast.makeText(getApplicationContext(),"库位输入有误,请操作当前所在仓的货位", Toast.LENGTH_SHORT).show();
               }else{
                   // handler closes this dialog once the reply has been processed.
                   DialogUtils.showLoadingDialog(QueryShelfInventoryActivity.this, "搜索商品中。。。", true, R.style.dialog);
                   new Thread(searchShelfInventorySkuTask).start();
               }
            }
        });
        queryBarCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                // Refilters only when a location has been entered; with an empty location box,
                // barcode edits change nothing on screen. No request is made here: the rows come
                // from the last reply held in resultData.
                if(!queryWsIdEdit.getText().toString().equals("")){
                    if(!queryWsIdEdit.getText().toString().startsWith(wareId)){
                        Toast.makeText(getApplicationContext(),"库位输入有误,请操作当前所在仓的货位", Toast.LENGTH_SHORT).show();
                    }else{
                        // searchDataByBarcode closes this dialog again at its end, so it shows
                        // only during the local filtering.
                        DialogUtils.showLoadingDialog(QueryShelfInventoryActivity.this, "搜索商品中。。。", true, R.style.dialog);
                        searchDataByBarcode();//通过商品条码过滤数据
                    }
                }
            }
        });
        scanQueryWsIdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //获取当前焦点
                queryWsIdEdit.requestFocus();
                currentClickBtn=scanQueryWsIdBtn;
                ScanService.openScan();
            }
        });
        scanQueryBarCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                queryBarCodeEdit.requestFocus();
                currentClickBtn=scanQueryBarCodeBtn;
                ScanService.openScan();
            }
        });
        searchShelfInventorybtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String barcode=queryBarCodeEdit.getText().toString();
                // Appending * changes the text, which fires the barcode TextWatcher and refilters;
                // searchDataByBarcode strips the * again, so 6901 and 6901* select the same rows.
                // A second press finds the * already there and does nothing, as does an empty box.
                if(!barcode.equals("") && !barcode.endsWith("*")){
                    queryBarCodeEdit.setText(barcode+"*");
                }
            }
        });
        returnSearchMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns to the query menu and finishes this screen, so the next visit starts
                // with empty boxes, empty results and a new receiver.
                Intent intent=new Intent();
                intent.setClass(QueryShelfInventoryActivity.this,SearchActivity.class);
                startActivity(intent);
                finish();
            }
        });


    }

    @Override
    protected void onDestroy() {
        // Removes the receiver registered in onCreate so that no scan is delivered to a destroyed
        // screen.
        unregisterReceiver(scanBroadcastReceiver);
        super.onDestroy();
    }

    /*查询商品库存数量*/
    Runnable searchShelfInventorySkuTask = new Runnable() {
        @Override
        public void run() {
            // Runs on a worker thread so the blocking network call stays off the main thread; the
            // result goes back through handler instead of touching views.
            Message msg=new Message();
            Bundle data=new Bundle();
            StringBuffer sb=new StringBuffer();
            // Builds the form body in a fixed order; only wsId and barCode go through
            // HttpUtils.encode, and the other values are sent as they are.
            sb.append("clientId="+PropertyUtils.getProperties(getApplicationContext()).getProperty("clientId")+"&")
                      .append("namespace=pdaMaintShift&")
                      .append("method=pdaSearchProShelfByWsIdAndBarCode&")
                      .append("accessToken="+ accessToken +"&")
                      .append("wsId="+HttpUtils.encode(queryWsIdEdit.getText().toString())+"&")
                      .append("barCode="+HttpUtils.encode(queryBarCodeEdit.getText().toString()));
            // The TreeMap orders the parameters by key, so the signature input does not depend on
            // the append order above. The sign is computed before &sign= is appended, so it is not
            // part of its own input.
            TreeMap<String,String> paramMap= HttpUtils.getUrlParams(sb.toString());//参数进行排序
            String signBack= Md5Util.md5Signature(paramMap,secretKey);
            sb.append("&sign="+signBack);
            //日志中不输出令牌和签名
            String logParam="wsId="+queryWsIdEdit.getText().toString()+"&barCode="+queryBarCodeEdit.getText().toString();
            Log.i("mylog","参数为-->"+logParam);
            // Blocks this thread until the reply arrives; whatever string comes back, even one
            // that is not JSON, is passed on and judged in handler.
            String result= HttpUtils.doPost(searchShelfInventoryUrl, sb.toString());
            Log.i("mylog","参数1为-->"+logParam);
            data.putString("value",result);
            msg.setData(data);
            handler.sendMessage(msg);
        }
    };

    /*处理查询结果*/
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The Handler is created with no Looper argument while the activity is built on the
            // main thread, so this runs there and may update views.
            String val=msg.getData().getString("value");
            Log.i("mylog","请求结果为-->"+val);
            DialogUtils.closeLoadingDialog();
            try {
                JSONObject dataJson=new JSONObject(val);
                // A result of 1 means the lookup succeeded; any other value shows an empty list
                // and the server's message.
                if(dataJson.optString("result").equals("1")){
                    JSONArray jsonList=dataJson.getJSONArray("proSheInventory");
                    // A fresh map per reply. Rows are grouped by skuBarCood: rows for barcodes A,
                    // A and B give {A: [row1, row2], B: [row3]}, and each row keeps its own wsId,
                    // date and amount.
                    resultData=new HashMap<String,List<Map<String,Object>>>();
                    for(int i=0;i<jsonList.length();i++){
                        Map<String,Object> skuMap=new HashMap<String,Object>();
                        skuMap.put("skuBarCood",jsonList.getJSONObject(i).get("skuBarCood"));
                        skuMap.put("prodName",jsonList.getJSONObject(i).get("skuZhName"));
                        skuMap.put("spec",jsonList.getJSONObject(i).get("skuSpec"));
                        skuMap.put("unit",jsonList.getJSONObject(i).get("unit"));
                        skuMap.put("prodDate",jsonList.getJSONObject(i).get("prodDate"));
                        // amount is turned into text here because QuerySkuAdapter casts each shown
                        // value to String.
                        skuMap.put("num",jsonList.getJSONObject(i).get("amount")+"");
                        // The barcode is stored twice: skuBarCood is the grouping key, and barcode
                        // is the key QuerySkuAdapter shows.
                        skuMap.put("barcode",jsonList.getJSONObject(i).get("skuBarCood"));
                        skuMap.put("wsId",jsonList.getJSONObject(i).get("wsId"));
                        skuMap.put("skuId",jsonList.getJSONObject(i).get("skuId"));
                        if(!resultData.containsKey(jsonList.getJSONObject(i).get("skuBarCood"))){
                              List<Map<String,Object>> skuDataList=new ArrayList<Map<String, Object>>();
                              skuDataList.add(skuMap);
                              resultData.put((String) skuMap.get("skuBarCood"),skuDataList);
                        }else{
                              List<Map<String,Object>> skuDataList=resultData.get(skuMap.get("skuBarCood"));
                               skuDataList.add(skuMap);
                               resultData.put((String) skuMap.get("skuBarCood"),skuDataList);
                        }
                    }

                    // Applies whatever prefix is already in the barcode box to the new rows, so a
                    // filter entered before the reply still holds.
                    QueryShelfInventoryActivity.this.searchDataByBarcode();
                    DialogUtils.closeLoadingDialog();
                }else{
                    DialogUtils.closeLoadingDialog();
                    // Clears the shown list with an empty adapter and lets the list container wrap
                    // its content.
                    querySkuAdapter=new QuerySkuAdapter(getApplicationContext(),R.layout.query_sku_item, new ArrayList<Map<String, Object>>());
                    queryListView.setAdapter(querySkuAdapter);
                    queryListLinear.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    Toast.makeText(getApplicationContext(),(String)dataJson.get("message"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A reply that cannot be parsed also empties resultData and refilters, which shows
                // an empty list instead of the previous location's rows.
                resultData=new HashMap<String,List<Map<String,Object>>>();
                QueryShelfInventoryActivity.this.searchDataByBarcode();
                Toast.makeText(getApplicationContext(),"请求失败,请稍后重试", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /*动态搜索商品:按商品条码输入框中的内容过滤全局查询结果*/
    public void searchDataByBarcode(){
        //按条码前缀匹配
        List<Map<String,Object>> totalList=new ArrayList<Map<String, Object>>();
        // Prefix match: text "6901" or "6901*" keeps every barcode beginning with "6901". Rows
        // come out in HashMap iteration order, not sorted.
        for (Map.Entry<String, List<Map<String, Object>>> entry : resultData.entrySet()){
            // An empty barcode box gives an empty prefix, which every key starts with, so all rows
            // of the location are shown.
            if(entry.getKey().startsWith(queryBarCodeEdit.getText().toString().replace("*", ""))){
                  totalList.addAll(entry.getValue());
            }
        }
        // A new adapter is set on each call instead of updating the old one, and the list height
        // is then recomputed for the new row count.
        querySkuAdapter=new QuerySkuAdapter(getApplicationContext(),R.layout.query_sku_item,totalList);
        queryListView.setAdapter(querySkuAdapter);
        setListViewHeightBasedOnChildren(queryListView);
        // Moves the cursor to the end of the barcode box so further typing goes after the existing
        // text.
        Editable editable=queryBarCodeEdit.getText();
        Selection.setSelection(editable,editable.length());
        // Closes the loading dialog for both callers, the barcode TextWatcher and handler.
        DialogUtils.closeLoadingDialog();
    }


    /*LiseView嵌套ScrollView添加一个方法*/
    public void setListViewHeightBasedOnChildren(ListView listView) {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        int len = listAdapter.getCount();
        for (int i = 0; i < len; i++) { // listAdapter.getCount()返回数据项的数目
            // measure(0, 0) passes UNSPECIFIED for both sides, so each row reports its natural
            // height; summing these lets the list show all rows at full height inside the outer
            // scroll view.
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0); // 计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Rows plus dividers between them. Four 60px rows with a 2px divider give 4*60 + 2*3 =
        // 246; no rows give 0.
        params.height = totalHeight
                + (listView.getDividerHeight() * Math.max(listAdapter.getCount() - 1, 0));
        // Setting the params again triggers a relayout at the computed height.
        listView.setLayoutParams(params);
    }
}
