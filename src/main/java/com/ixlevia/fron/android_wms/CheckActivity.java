/*
 * Runs the receipt check for one inbound ASN on a handheld. The ASN header and its product lines
 * arrive as JSON text in the launching intent. The lines are grouped by SKU barcode into
 * resultData and shown in a list, which a typed or scanned barcode filters by prefix. The user
 * picks a row, enters received and rejected counts plus an optional reason and production date,
 * and stages it. Each staging appends an underscore-joined record to sels and lowers that line's
 * open count in remainNums. Once the number of distinct staged lines equals the ASN's prodCount,
 * submitTask posts every record in a signed request on a worker thread, and handler2 applies the
 * reply on the main thread.
 */
package com.ixlevia.fron.android_wms;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.qs.service.ScanService;
import com.ixlevia.fron.android_wms.util.DialogUtils;
import com.ixlevia.fron.android_wms.util.HttpUtils;
import com.ixlevia.fron.android_wms.util.Md5Util;
import com.ixlevia.fron.android_wms.util.PropertyUtils;
import com.ixlevia.fron.android_wms.util.SPUtils;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckActivity extends AppCompatActivity {
    /**
     * Formats the production date shown in prodDate and appended to staged records: a four-digit
     * year, two-digit month and two-digit day joined by hyphens.
     */
    DateFormat fmtDate = new SimpleDateFormat("yyyy-MM-dd");
    // 用来获取日期和时间
    Calendar dateAndTime = Calendar.getInstance(Locale.CHINA);
    //声明控件
    private EditText otherReason;
    private Spinner spinner;
    private EditText actualNum;
    private EditText rejectNum;
    private ScanBroadcastReceiver scanBroadcastReceiver;
    private List<String> list;
    private Button returnMainToAsnId;
    private Button scanSkuBarCodeBtn;
    private Button addStarForBarCodeBtn;
    private Button addActualNumBtn;
    private Button addRejectNumBtn;
    private Button subActualNumBtn;
    private Button subRejectNumBtn;
    private Button temporaryAndNextBtn;
    private Button saveReceiptBtn;
    private ListView listView;
    private Button checkDateBtn;
    private EditText prodDate;
    /**
     * Holds the staged records in staging order. The same line can appear several times, and all
     * records go out together in one submit as a JSON array of strings.
     */
    private List<String> sels;
    private String accessToken;
    private LinearLayout listLinear;
    private String wareId;
    private String defaultWsId;
    private String searchSkuUrl;
    private String secretKey;
    private JSONObject whinAsnJson;
    private JSONArray whinAsnProdListJson;
    //条码可编辑文本框
    private EditText barCodeText;
    private String selectSkuId;
    private String selectBarCode;
    private String currentSkuBarCode;
    private ReceiptSkuAdapter receiptSkuAdapter;
    /**
     * Maps each SKU barcode to its ASN rows. A barcode used on several ASN lines keeps one row map
     * per line, and these maps are the same objects the list adapter shows.
     */
    private Map<String,List<Map<String,Object>>> resultData;
    private TextView whinAsnIdText;
    private TextView companyNameText;
    /**
     * Open count of the selected line, taken from the row or the search reply and replaced by the
     * remainNums value once staged. It caps the stepper buttons and the staging check.
     */
    private int currentNum = 0;
    /**
     * Spinner position of the chosen reason. Position 6 is the entry whose reason text is read
     * from otherReason instead of the spinner label.
     */
    private int currentReasonPosition = 0;
    private String reasonStr = "";
    private String currentWhinAsnProdId;
    /**
     * Open count left for each staged whinAsnProdId. The final submit looks only at how many keys
     * it has, so a line staged down to zero still counts, and staging the same line twice counts
     * once.
     */
    private Map<String,Integer> remainNums;
    /**
     * Only the scan button sets this; a scan broadcast fills the barcode field only while it
     * points at that button.
     */
    private Button currentClickBtn;
    private String submitUrl;
    private int prodAllCount;
    private String isBatch=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check);
        listLinear = (LinearLayout) findViewById(R.id.listLinear1);
        listView = (ListView) findViewById(R.id.list1);
        sels = new ArrayList<String>();
        remainNums = new HashMap<String,Integer>();
        defaultWsId = (String)SPUtils.get(getApplicationContext(),"defaultWsId","");
        whinAsnIdText = (TextView) findViewById(R.id.whinAsnIdText);
        companyNameText = (TextView) findViewById(R.id.companyNameText);
        checkDateBtn = (Button) findViewById(R.id.checkDateBtn);
        // 弹出软键盘时，只改变布局，不遮挡控件输入
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        accessToken = (String)SPUtils.get(getApplicationContext(),"accessToken","");
        wareId = (String)SPUtils.get(getApplicationContext(),"wareId","");
        // Both endpoints are the wmsRootUrl property plus a fixed path, and secretKey is the key
        // used to sign every request.
        searchSkuUrl = PropertyUtils.getProperties(getApplicationContext()).getProperty("wmsRootUrl")+"//pdaWhinReceipt//pdaSelectSkuByBarcodeAndAsnId";
        submitUrl = PropertyUtils.getProperties(getApplicationContext()).getProperty("wmsRootUrl")+"//pdaWhinReceipt//whinReceiptAndUpShelf";
        secretKey = PropertyUtils.getProperties(getApplicationContext()).getProperty("secretKey");
        prodDate = (EditText) findViewById(R.id.prodDate1);
        spinner = (Spinner) findViewById(R.id.reasonSpinner);
        otherReason = (EditText) findViewById(R.id.otherReason);
        actualNum = (EditText) findViewById(R.id.actualNum);
        rejectNum = (EditText) findViewById(R.id.rejectNum);

        returnMainToAsnId = (Button) findViewById(R.id.returnMainToAsnId);
        addStarForBarCodeBtn = (Button) findViewById(R.id.addStarForBarCodeBtn);
        addActualNumBtn = (Button) findViewById(R.id.addActualNumBtn);
        subActualNumBtn = (Button) findViewById(R.id.subActualNumBtn);
        addRejectNumBtn = (Button) findViewById(R.id.addRejectNumBtn);
        subRejectNumBtn = (Button) findViewById(R.id.subRejectNumBtn);
        scanSkuBarCodeBtn = (Button) findViewById(R.id.scanSkuBarCodeBtn);
        temporaryAndNextBtn = (Button) findViewById(R.id.temporaryAndNextBtn);
        saveReceiptBtn = (Button) findViewById(R.id.saveReceiptBtn);
        barCodeText = (EditText) findViewById(R.id.barCodeText);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The intent extras must carry whinAsnJsonStr and whinAsnProdListJsonStr as JSON text; a
        // parse error is only printed, leaving the list and header unfilled.
        String whinAsnJsonStr = bundle.getString("whinAsnJsonStr");

        try {
            whinAsnJson = new JSONObject(whinAsnJsonStr);
            whinAsnProdListJson = new JSONArray(bundle.getString("whinAsnProdListJsonStr"));
            resultData = new HashMap<String, List<Map<String,Object>>>();
            for(int i=0; i<whinAsnProdListJson.length(); i++){
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("skuBarcode",whinAsnProdListJson.getJSONObject(i).get("skuBarcode"));
                map.put("prodName",whinAsnProdListJson.getJSONObject(i).get("skuZhName"));
                map.put("spec",whinAsnProdListJson.getJSONObject(i).get("skuSpec"));
                map.put("unit",whinAsnProdListJson.getJSONObject(i).get("unit"));
                // No fraction digits are kept, so a nums value of 12.0 becomes the text "12" that
                // the list shows and that click handling parses back with Integer.parseInt.
                DecimalFormat decimalFormat=new DecimalFormat("######");
                String numString=decimalFormat.format(whinAsnProdListJson.getJSONObject(i).get("nums"));
                map.put("num",numString);
                map.put("skuId",whinAsnProdListJson.getJSONObject(i).get("skuId"));
                // The batch flag sits inside the line's nested properties object; a value of "1"
                // makes a production date mandatory when staging.
                map.put("isBatch",((JSONObject)whinAsnProdListJson.getJSONObject(i).get("properties")).get("isBatch"));
                map.put("whinAsnProdId",whinAsnProdListJson.getJSONObject(i).get("id"));
                // Groups rows by barcode: two lines both carrying barcode X end up as one key X
                // with a list of two maps, and both rows are listed.
                if(!resultData.containsKey(whinAsnProdListJson.getJSONObject(i).get("skuBarcode"))){
                    List<Map<String,Object>> skuDataList = new ArrayList<Map<String,Object>>();
                    skuDataList.add(map);
                    resultData.put((String) map.get("skuBarcode"),skuDataList);
                }else{
                    List<Map<String,Object>> skuDataList = resultData.get(map.get("skuBarcode"));
                    skuDataList.add(map);
                    resultData.put((String) map.get("skuBarcode"),skuDataList);
                }
            }
            // The first search runs with an empty barcode field, so every row is listed and
            // receiptSkuAdapter exists before any row click uses it.
            searchDataByBarcode();
            JSONObject propertiesJson = (JSONObject)whinAsnJson.get("properties");
            whinAsnIdText.setText((String) whinAsnJson.get("id"));
            companyNameText.setText((String)propertiesJson.get("companyName"));
            // This total is the target that remainNums.size() must reach before the final submit
            // is allowed.
            prodAllCount =  (Integer) propertiesJson.get("prodCount");


        } catch (JSONException e) {
            e.printStackTrace();
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // selectSkuId and selectBarCode are set only here and cleared again by
                // initViewParam.
                selectSkuId = ((Map<String, String>)listView.getItemAtPosition(position)).get("skuId");
                selectBarCode = ((Map<String, String>)listView.getItemAtPosition(position)).get("skuBarcode");
                currentSkuBarCode = ((Map<String, String>)listView.getItemAtPosition(position)).get("skuBarcode");
                currentWhinAsnProdId = ((Map<String, String>)listView.getItemAtPosition(position)).get("whinAsnProdId");
                // The "num" stored in each row is the remaining count once the line has been
                // staged, so selecting a staged row resumes from what is still open; the check
                // against remainNums below covers a row whose map has not been refreshed yet.
                currentNum = Integer.parseInt ( ((Map<String, String>)listView.getItemAtPosition(position)).get("num"));
                isBatch = ((Map<String, String>)listView.getItemAtPosition(position)).get("isBatch");
                if(remainNums.containsKey(currentWhinAsnProdId)){
                    currentNum = remainNums.get(currentWhinAsnProdId);
                }
                // Hands the clicked position to the adapter and invalidates the list so the
                // highlight is redrawn.
                receiptSkuAdapter.setSelectItem(position);
                receiptSkuAdapter.notifyDataSetInvalidated();
                // Prefills the received count with the whole open count; the rejected count is
                // left as it was.
                actualNum.setText(""+currentNum);
            }
        });
        // Starts the scanner service and listens for its com.zkc.scancode broadcasts until
        // onDestroy unregisters the receiver.
        Intent newIntent = new Intent(this, ScanService.class);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(newIntent);
        scanBroadcastReceiver = new ScanBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zkc.scancode");
        registerReceiver(scanBroadcastReceiver, intentFilter);
        saveReceiptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(remainNums.size()==prodAllCount){
                    DialogUtils.showLoadingDialog(CheckActivity.this, "核检上架中...", true, R.style.dialog);
                    // The post runs on a worker thread, and the loading dialog stays up until
                    // handler2 gets the reply on the main thread.
                    new Thread(submitTask).start();
                }else{
                    Toast.makeText(getApplicationContext(), "您还有商品未操作,无法核检完成", Toast.LENGTH_SHORT).show();
                }

            }
        });
        temporaryAndNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each search clears currentWhinAsnProdId, so after typing, scanning or staging
                // the user must click a row again before staging.
                if(currentWhinAsnProdId==null){
                    Toast.makeText(getApplicationContext(), "请先选中商品再进行核检操作", Toast.LENGTH_SHORT).show();
                }else{
                    int num1=0;
                    int num2=0;
                    if(isBatch.equals("1") && prodDate.getText().toString().equals("")){
                        Toast.makeText(getApplicationContext(), "该商品需批次管理,请填写生产日期", Toast.LENGTH_SHORT).show();
                    }else if(actualNum.getText().toString().equals("") && rejectNum.getText().toString().equals("")){
                        Toast.makeText(getApplicationContext(), "请填写实收数量或应收数量", Toast.LENGTH_SHORT).show();
                    }else{
                        if(!(actualNum.getText().toString()).equals("")){
                            num1=Integer.parseInt(actualNum.getText().toString());
                        }
                        if(!(rejectNum.getText().toString()).equals("")){
                            num2=Integer.parseInt(rejectNum.getText().toString());
                        }
                        // When the selected line has nothing left open, the click stages nothing
                        // and shows no message.
                        if(currentNum!=0){
                            // The counts are checked only as a sum: with 10 open, 7 received plus
                            // 4 rejected is refused, while 7 plus 3 is accepted.
                            if((num1+num2)>currentNum){
                                Toast.makeText(getApplicationContext(), "实收数量和拒收数量之和不能多于应收数量", Toast.LENGTH_SHORT).show();
                            }else{
                                if(currentReasonPosition==6){
                                    reasonStr=otherReason.getText().toString();
                                }
                                // Record fields are id, open count before staging, received,
                                // rejected, reason position, reason text and a fixed 0. For
                                // example, line A1 with 10 open, 7 received, 2 rejected and reason
                                // position 0 labelled x gives A1_10_7_2_0_x_0. Reason text that
                                // contains an underscore adds fields.
                                String sel = currentWhinAsnProdId+"_"+currentNum+"_"+num1+"_"+num2+"_"+currentReasonPosition+"_"+reasonStr+"_"+"0";
                                Log.i("mylog", "prodDate为------------->"+prodDate.getText().toString());
                                // The production date becomes an eighth field only when one is
                                // filled in.
                                if(!prodDate.getText().toString().equals("")){
                                    sel = sel+"_"+prodDate.getText().toString();
                                }
                                Log.i("mylog", "sel为------------->"+sel);
                                sels.add(sel);
                                // The open count drops by both counts; with the example above, A1
                                // now has 1 left, and the next pick of that row resumes from 1.
                                currentNum = currentNum-num1-num2;
                                remainNums.put(currentWhinAsnProdId,currentNum);
                                DialogUtils.showLoadingDialog(CheckActivity.this, "暂存中...", true, R.style.dialog);
                                // The delay only closes the dialog and runs initView after 1000
                                // ms. The toast and the search below run at once, so the list
                                // shows the new remainder while the dialog is still up.
                                delay_operation(1000);
                                Toast.makeText(getApplicationContext(), "暂存成功", Toast.LENGTH_SHORT).show();
                                // The search clears the selection and zeroes both count fields.
                                // initView then writes currentNum, the remainder of the line just
                                // staged, back into actualNum when the delay ends.
                                searchDataByBarcode();
                            }
                        }
                    }
                }

            }
        });

        barCodeText.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            // Fires for every change, including text set by the scan receiver and the star button,
            // so each of those also rebuilds the list and drops the selection.
            public void afterTextChanged(Editable s) {
                searchDataByBarcode();

            }
        });
        scanSkuBarCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Focuses the barcode field and marks this button as the scan target; the scanned
                // code arrives later through ScanBroadcastReceiver, not from openScan.
                barCodeText.requestFocus();
                currentClickBtn = scanSkuBarCodeBtn;
                ScanService.openScan();
            }
        });
        // One listener serves both the date button and the date field, and the picker opens at the
        // last date chosen because dateAndTime keeps it.
        final View.OnClickListener dateOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 创建 DatePickerDialog 并显示它
                DatePickerDialog dateDlg = new DatePickerDialog(CheckActivity.this,
                        d, dateAndTime.get(Calendar.YEAR), dateAndTime
                        .get(Calendar.MONTH), dateAndTime
                        .get(Calendar.DATE));
                dateDlg.show();
            }
        };
        checkDateBtn.setOnClickListener(dateOnClickListener);
        prodDate.setOnClickListener(dateOnClickListener);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // INVISIBLE keeps the free-text field's space in the layout, so other controls do
                // not shift when reason 6 is toggled.
                if(position==6){
                    otherReason.setVisibility(View.VISIBLE);
                }else{
                    otherReason.setVisibility(View.INVISIBLE);
                }
                currentReasonPosition = position;
                // Keeps the selected entry's label as the reason text; staging replaces it with
                // otherReason's text only for position 6.
                reasonStr =  ((TextView) view).getText().toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Toast.makeText(getApplicationContext(), "Spinner1: unselected", Toast.LENGTH_SHORT).show();
            }
        });

        // Shows the same confirm dialog as the back key, and confirming finishes the activity,
        // which drops sels and remainNums.
        returnMainToAsnId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog isExit=new AlertDialog.Builder(CheckActivity.this).create();
                isExit.setTitle("系统提示");
                isExit.setMessage("如果要退出，暂存的数据将被清除，确定要退出吗");
                isExit.setButton(AlertDialog.BUTTON_POSITIVE,"确定", listener);
                isExit.setButton(AlertDialog.BUTTON_NEGATIVE,"取消", listener);
                isExit.show();


            }
        });
        addStarForBarCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String barcode = barCodeText.getText().toString();
                // Appends at most one star. searchDataByBarcode strips stars, so 69 and 69* filter
                // the same rows, but the text change still reruns the search.
                if(!barcode.equals("") && !barcode.endsWith("*")){
                    barCodeText.setText(barcode+"*");
                }
            }
        });
        addActualNumBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(actualNum.getText().toString().equals("")){
                    Toast.makeText(getApplicationContext(), "请填写实收数量", Toast.LENGTH_SHORT).show();
                }else{
                    // The received count only rises while below the open count: with 3 open, a
                    // field holding 3 stays 3. The rejected count is capped separately, so their
                    // sum is checked only when staging.
                    if(Integer.parseInt(actualNum.getText().toString())<currentNum){
                        int i = Integer.parseInt(actualNum.getText().toString())+1;
                        actualNum.setText(""+i);
                    }
                    // Moves the cursor back to the end, since setText leaves it at the start.
                    Spannable spanText = actualNum.getText();
                    Selection.setSelection(spanText, spanText.length());
                }

            }
        });
        subActualNumBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(actualNum.getText().toString().equals("")){
                    Toast.makeText(getApplicationContext(), "请填写实收数量", Toast.LENGTH_SHORT).show();
                }else{
                    // Stops at 0 so the count never goes negative through this button.
                    if(Integer.parseInt(actualNum.getText().toString())>0){
                        int i = Integer.parseInt(actualNum.getText().toString())-1;
                        actualNum.setText(""+i);
                    }
                    Spannable spanText = actualNum.getText();
                    Selection.setSelection(spanText, spanText.length());
                }
            }
        });
        addRejectNumBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(rejectNum.getText().toString().equals("")){
                    Toast.makeText(getApplicationContext(), "请填写拒收数量", Toast.LENGTH_SHORT).show();
                }else{
                    // Same cap as for the received count, measured against the whole open count
                    // and not against what received leaves over.
                    if(Integer.parseInt(rejectNum.getText().toString())<currentNum){
                        int i = Integer.parseInt(rejectNum.getText().toString())+1;
                        rejectNum.setText(""+i);
                    }
                    Spannable spanText = rejectNum.getText();
                    Selection.setSelection(spanText, spanText.length());
                }
            }
        });
        subRejectNumBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(rejectNum.getText().toString().equals("")){
                    Toast.makeText(getApplicationContext(), "请填写拒收数量", Toast.LENGTH_SHORT).show();
                }else{
                    // Stops at 0, matching the received stepper.
                    if(Integer.parseInt(rejectNum.getText().toString())>0){
                        int i = Integer.parseInt(rejectNum.getText().toString())-1;
                        rejectNum.setText(""+i);
                    }
                    Spannable spanText = rejectNum.getText();
                    Selection.setSelection(spanText, spanText.length());
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The receiver was registered in onCreate, so it is released here before the activity is
        // torn down.
        unregisterReceiver(scanBroadcastReceiver);
        super.onDestroy();
    }

    //dlg监听器
    DatePickerDialog.OnDateSetListener d = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            // Stores the picked date so the next dialog opens on it, then writes it into prodDate
            // through fmtDate.
            dateAndTime.set(Calendar.YEAR, year);
            dateAndTime.set(Calendar.MONTH, monthOfYear);
            dateAndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            upDateDate();
        }
    };

    //更新日期
    private void upDateDate() {
        prodDate.setText(fmtDate.format(dateAndTime.getTime()));
        Spannable spanText = prodDate.getText();
        Selection.setSelection(spanText, spanText.length());
    }
    public void initView(){
        // Runs after the staging delay: clears the date and sets the counts to the remaining open
        // count received and 0 rejected.
        prodDate.setText("");
        actualNum.setText(""+currentNum);
        rejectNum.setText("0");
    }

    public void delay_operation(long time){
        // The Handler binds to the calling thread's Looper, here the main thread, so the dialog
        // and views are touched there after time milliseconds.
        Handler ha=new Handler();
        ha.postDelayed(new Runnable() {
            @Override
            public void run() {
                DialogUtils.closeLoadingDialog();
                initView();
            }
        }, time);
    }

    public boolean onKeyDown(int keyCode,KeyEvent event){
        // Only the back key opens the confirm dialog; returning false leaves every key, back
        // included, marked as not consumed.
        if(keyCode==KeyEvent.KEYCODE_BACK){
            AlertDialog isExit=new AlertDialog.Builder(this).create();
            isExit.setTitle("系统提示");
            isExit.setMessage("如果要退出，暂存的数据将被清除，确定要退出吗");
            isExit.setButton(AlertDialog.BUTTON_POSITIVE,"确定",listener);
            isExit.setButton(AlertDialog.BUTTON_NEGATIVE,"取消",listener);
            isExit.show();
        }
        return false;

    }
    DialogInterface.OnClickListener listener =new DialogInterface.OnClickListener(){
        public void onClick(DialogInterface dialog, int which){
            switch(which){
                case AlertDialog.BUTTON_POSITIVE:

                    // Finishing discards all staged records, which live only in this activity's
                    // fields.
                    CheckActivity.this.finish();
                    break;
                case AlertDialog.BUTTON_NEGATIVE:
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Rebuilds the list from every barcode group whose key starts with the typed text, a "*" in it
     * standing for the rest. Empty text matches every group. It first clears the current
     * selection, so after each search or staging the user must pick a row again.
     */
    public void searchDataByBarcode(){
        initViewParam();
        List<Map<String, Object>> totalList = new ArrayList<Map<String, Object>>();
        Iterator<Map.Entry<String, List<Map<String,Object>>>> it = resultData.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String, List<Map<String,Object>>> entry = it.next();
            // Stars are removed before the prefix test: typed text 69* matches keys 6901 and 6902,
            // and empty text matches every key. Groups come out in HashMap order.
            if(entry.getKey().startsWith(barCodeText.getText().toString().replace("*", ""))){
                List<Map<String,Object>> value = entry.getValue();
                for(int i=0; i<entry.getValue().size(); i++){
                    if(remainNums.containsKey(entry.getValue().get(i).get("whinAsnProdId"))){
                        // Writes the remainder into the shared row map as text, so the row keeps
                        // showing it even after a later search filters it out and back in.
                        entry.getValue().get(i).put("num",remainNums.get(entry.getValue().get(i).get("whinAsnProdId")).toString());
                    }
                }
                totalList.addAll(entry.getValue());
            }
        }
        // A new adapter is built on every search, and the list height is then recomputed for the
        // new row count.
        receiptSkuAdapter =  new ReceiptSkuAdapter(getApplicationContext(),R.layout.receiptsku_item,totalList);
        listView.setAdapter(receiptSkuAdapter);
        setListViewHeightBasedOnChildren(listView);
        // Moves the cursor to the end of the barcode field so further typing appends.
        Spannable spanText = barCodeText.getText();
        Selection.setSelection(spanText, spanText.length());
    }
    public void setListViewHeightBasedOnChildren(ListView listView) {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
            View listItem = listAdapter.getView(i, null, listView);
            // A measure spec of 0 is UNSPECIFIED with size 0, so each row reports its natural
            // height, not one bounded by the list.
            listItem.measure(0, 0); // 计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between items, hence count - 1: three rows of 50 with a divider of 2
        // give 154, and no rows give 0.
        params.height = totalHeight
                + (listView.getDividerHeight() * Math.max(listAdapter.getCount() - 1, 0));
        listView.setLayoutParams(params);
    }

    public void initViewParam(){
        // Clears the selection and both counts but leaves currentNum, which the delayed initView
        // later reads.
        currentSkuBarCode = null;
        currentWhinAsnProdId = null;
        selectSkuId = null;
        selectBarCode = null;
        isBatch=null;
        actualNum.setText("0");
        rejectNum.setText("0");
    }
    Runnable searchSkuTask = new Runnable(){
        @Override
        public void run() {
            Message msg = new Message();
            Bundle data = new Bundle();
            // The query starts with an ampersand and URL-encodes only the barcode; the ASN id
            // comes from the header text view.
            String param = "&clientId=" + PropertyUtils.getProperties(getApplicationContext()).getProperty("clientId") + "&namespace=pdaWhinReceipt&method=pdaSelectSkuByBarcodeAndAsnId" +
                    "&accessToken=" + accessToken+
                    "&whinAsnId="+whinAsnIdText.getText()+
                    "&barcode="+HttpUtils.encode(barCodeText.getText().toString());
            // The parameters are parsed into a TreeMap, ordered by key, before signing; the sign
            // is appended afterwards, so it is not part of the signed set.
            TreeMap<String, String> paramMap = HttpUtils.getUrlParams(param);
            String signBack = Md5Util.md5Signature(paramMap, secretKey);
            param += "&sign=" + signBack;
            // 日志中隐去访问令牌
            String logParam = param.replace("&accessToken=" + accessToken, "&accessToken=***");
            Log.i("mylog", "参数为-->" + logParam);
            String result = HttpUtils.doPost(searchSkuUrl, param);
            Log.i("mylog", "参数为-->" + logParam);
            data.putString("value", result);
            msg.setData(data);
            // The blocking post runs on this worker thread, and the reply reaches the main thread
            // only through handler.
            handler.sendMessage(msg);
        }
    };
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String val = msg.getData().getString("value");
            Log.i("mylog", "请求结果为-->" + val);
            DialogUtils.closeLoadingDialog();
            try {
                JSONObject dataJson = new JSONObject(val);
                // The reply's result must equal the string "1" for the scanned SKU to become the
                // selected line.
                if(dataJson.get("result").equals("1")){
                    JSONObject productSkuJson = (JSONObject) dataJson.get("productSku");
                    JSONObject propertiesJson = (JSONObject) productSkuJson.get("properties");
                    DecimalFormat decimalFormat=new DecimalFormat("######");
                    // nums is cast to Double before formatting, so a value of 5.0 yields 5, which
                    // becomes the open count.
                    String numString=decimalFormat.format(((Double)(propertiesJson.get("nums"))).doubleValue());
                    Log.i("mylog", "数量结果为-------------------->" + numString);
                    currentSkuBarCode = (String)productSkuJson.get("skuBarcode");
                    currentWhinAsnProdId = (String)propertiesJson.get("whinAsnProdId");
                    currentNum = Integer.parseInt(numString);
                    // A line already staged resumes from its remainder instead of the ASN
                    // quantity.
                    if(remainNums.containsKey(currentWhinAsnProdId)){
                        currentNum = remainNums.get(currentWhinAsnProdId);
                    }
                    actualNum.setText(""+currentNum);

                }
                // The server message is shown whether or not the lookup succeeded.
                Toast.makeText(getApplicationContext(), (String)dataJson.get("message"), Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    Runnable submitTask = new Runnable(){
        @Override
        public void run() {
            Message msg = new Message();
            Bundle data = new Bundle();
            // Defaults of empty text are sent for any header field not read below.
            String whinAsnId = "";
            String vendorId = "";
            String logisticId = "";
            String vendorPid = "";
            String wareinType = "";
            String remark = "";
            String whinWay = "";
            // The reads stop at the first missing key, leaving that field and every later one as
            // empty text.
            try {
                whinAsnId =  (String)whinAsnJson.get("id");
                vendorId =  (String)whinAsnJson.get("vendorId");
                logisticId =  (String)whinAsnJson.get("logisticId");
                vendorPid =  (String)whinAsnJson.get("vendorPid");
                wareinType =  (String)whinAsnJson.get("wareinType");
                remark =  (String)whinAsnJson.get("remark");
                whinWay =  (String)whinAsnJson.get("whinWay");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String param = "clientId=" + PropertyUtils.getProperties(getApplicationContext()).getProperty("clientId") +
                "&namespace=pdaWhinReceipt&method=whinReceiptAndUpShelf"+
                    "&accessToken="+accessToken
                    +"&wareId="+wareId
                    +"&whinAsnId="+HttpUtils.encode(whinAsnId)
                    +"&vendorId="+HttpUtils.encode(vendorId)
                    +"&logisticId="+HttpUtils.encode(logisticId)
                    +"&vendorPid="+HttpUtils.encode(vendorPid)
                    +"&userId="+SPUtils.get(getApplicationContext(),"userId","")
                    +"&wareinType="+HttpUtils.encode(wareinType)
                    +"&remark="+HttpUtils.encode(remark)
                    +"&whinWay="+HttpUtils.encode(whinWay)
                    +"&sels="+HttpUtils.encode(new JSONArray(sels).toString());
            // The sign must follow the full parameter string, including sels, because the server
            // checks it against these exact values, decoded as it reads them.
            TreeMap<String, String> paramMap = HttpUtils.getUrlParams(param);
            String signBack = Md5Util.md5Signature(paramMap, secretKey);
            param += "&sign=" + signBack;
            // 日志中隐去访问令牌
            String logParam = param.replace("&accessToken=" + accessToken, "&accessToken=***");
            Log.i("mylog", "参数为-->" + logParam);
            String result = HttpUtils.doPost(submitUrl, param);
            Log.i("mylog", "参数为-->" + logParam);
            data.putString("value", result);
            msg.setData(data);
            // handler2 runs on the main thread, where it closes the dialog and navigates.
            handler2.sendMessage(msg);
        }
    };
    Handler handler2 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String val = msg.getData().getString("value");
            Log.i("mylog", "请求结果为-->" + val);
            DialogUtils.closeLoadingDialog();
            try {
                JSONObject dataJson = new JSONObject(val);
                // On success the user is sent to CheckInActivity and this activity finishes,
                // ending its staged data.
                if(dataJson.get("result").equals("1")){
                    Toast.makeText(getApplicationContext(), (String)dataJson.get("message"), Toast.LENGTH_SHORT).show();
                    DialogUtils.closeLoadingDialog();
                    Intent intent2 = new Intent();
                    intent2.setClass(CheckActivity.this, CheckInActivity.class);
                    startActivity(intent2);
                    CheckActivity.this.finish();
                }else{
                    // On failure sels and remainNums are kept, so pressing save again resubmits
                    // the same records.
                    Toast.makeText(getApplicationContext(), (String)dataJson.get("message"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                // A reply that is not valid JSON, or that lacks result or message, ends here with
                // a generic retry message.
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "请求失败,请稍后重试", Toast.LENGTH_SHORT).show();
            }
        }
    };


    /**
     * Receives scanner broadcasts while the activity is alive; onReceive runs on the main thread,
     * so it can set view text directly.
     */
    class ScanBroadcastReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {

            //获取Intent中的barcode信息
            String text = intent.getExtras().getString("code");
            // Scans are applied only after the scan button was pressed; setting the text reruns
            // the barcode search through the text watcher.
            if(currentClickBtn == scanSkuBarCodeBtn){
                barCodeText.setText(text);
                // Clears the production date so a new product does not inherit the previous one's
                // date.
                prodDate.setText("");
            }

        }
    }
}
