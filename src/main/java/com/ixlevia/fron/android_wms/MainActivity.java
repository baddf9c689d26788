/*
 * Loads the warehouses available to the signed-in user and shows them as a one-tab list. onCreate
 * reads the endpoint and signing key from properties and the user id and token from stored
 * preferences. It then shows a loading dialog and runs networkTask on a new thread. networkTask
 * builds a query string, appends an MD5 signature over its parameters, posts it and passes the
 * response to handler. handler parses the response and wires a ListFragment into the ViewPager and
 * TabLayout, or shows a toast if parsing fails.
 */
package com.ixlevia.fron.android_wms;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.ixlevia.fron.android_wms.util.DialogUtils;
import com.ixlevia.fron.android_wms.util.HttpUtils;
import com.ixlevia.fron.android_wms.util.Md5Util;
import com.ixlevia.fron.android_wms.util.PropertyUtils;
import com.ixlevia.fron.android_wms.util.SPUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;

public class MainActivity extends AppCompatActivity {

    /**
     * Set in onCreate before the worker thread starts and read by networkTask, as are the three
     * fields below.
     */
    private String uriAPI;
    private String secretKey;
    private String userId = null;
    private String accessToken = null;

    /**
     * Created while the activity is built, so handleMessage runs on the main thread where views
     * may be touched; the raw response arrives under the key "value".
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String val = msg.getData().getString("value");
            Log.i("mylog","请求结果为-->"+val);
            List<SysItem> sysItemList = new ArrayList<SysItem>();
            // 解析返回结果
            try {
                // Expects a top-level JSON array whose elements carry string values for wareName
                // and wareId; an empty array still builds the tab with an empty list.
                JSONArray array = new JSONArray(val);
                for (int i = 0; i < array.length(); i++) {
                    SysItem item = new SysItem();
                    item.title = (String)(array.getJSONObject(i).get("wareName"));
                    item.wareId = (String)(array.getJSONObject(i).get("wareId"));
                    sysItemList.add(item);
                }
                //网络请求结束,关闭dialog
                DialogUtils.closeLoadingDialog();
                // 加载fragment碎片页面
                ListFragment  listFragment = ListFragment.newInstance(sysItemList);
                // The adapter takes its page count from the title array, so these two arrays must
                // stay the same length.
                Fragment[] tabFrames = {listFragment};
                String[] tabTitles = {"请选择要进入的仓库"};
                // 声明TabLayout
                TabLayout tabLayout = (TabLayout)findViewById(R.id.tabLayout);
                TabFragmentPagerAdapter pagerAdapter = new TabFragmentPagerAdapter(getSupportFragmentManager(),tabTitles,tabFrames);
                // setupWithViewPager below rebuilds the tabs from the adapter's page titles.
                for (int i = 0; i <tabTitles.length;i++){
                    tabLayout.addTab(tabLayout.newTab().setText(tabTitles[i]));
                }
                ViewPager viewPager = (ViewPager)findViewById(R.id.container);
                viewPager.setAdapter(pagerAdapter);
                tabLayout.setupWithViewPager(viewPager);
            } catch (JSONException e) {
                e.printStackTrace();
                DialogUtils.closeLoadingDialog();
                Toast.makeText(getApplicationContext(), "请求失败,请稍后重试", Toast.LENGTH_SHORT).show();
            }
        }
    };

    Runnable networkTask =new Runnable() {
        @Override
        public void run() { Message msg = new Message();
            Bundle data = new Bundle();
     // The parameters are parsed into a TreeMap, so they reach md5Signature sorted by key,
     // whatever their order in this string.
     String param= "namespace=thirdClient&method=findUserWarehouseByUserId&accessToken="+accessToken+"&userId="+userId;
            TreeMap<String,String> paramMap = HttpUtils.getUrlParams(param);
      String signBack= Md5Util.md5Signature(paramMap,secretKey);
            // sign is appended only after signing, so it is not part of the signed set.
            param = param+"&sign="+signBack;
            // 日志中隐藏accessToken
            Log.i("mylog","参数为-->"+param.replace("accessToken="+accessToken,"accessToken=***"));
            // Blocking network call, which is why this runs off the main thread; the returned
            // string is passed on unchanged.
            String result = HttpUtils.doPost(uriAPI,param);
            data.putString("value",result);
            msg.setData(data);
            handler.sendMessage(msg);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab);
        // The lookup path is appended directly to the configured root URL.
        uriAPI = PropertyUtils.getProperties(getApplicationContext()).getProperty("wmsRootUrl") + "thirdClient//findUserWarehouseByUserId";
        secretKey = PropertyUtils.getProperties(getApplicationContext()).getProperty("secretKey");
        // Missing preferences fall back to empty strings, which are still sent in the request.
        userId = (String)SPUtils.get(getApplicationContext(),"userId","");
        accessToken = (String)SPUtils.get(getApplicationContext(),"accessToken","");
        // 打开LoadingDialog提示
        DialogUtils.showLoadingDialog(MainActivity.this,"正在加载中。。。",true,R.style.dialog);

        // Started only after the fields above are set, because networkTask reads them.
        new Thread(networkTask).start();
    }

    /**
     * Serves fixed fragment and title arrays; getItem and getPageTitle index them directly by
     * position.
     */
    public class TabFragmentPagerAdapter  extends FragmentPagerAdapter{
        public String[] titles;
        public Fragment[] tabFrames;

         public TabFragmentPagerAdapter(FragmentManager fm,String[] titles,Fragment[] tabFrames) {
            super(fm);
             this.titles = titles;
             this.tabFrames = tabFrames;
        }
        @Override
        public Fragment getItem(int position) {
            return tabFrames[position];
        }

        @Override
        public int getCount() {
            return titles.length;
        }
        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }

    /**
     * Builds and prints a signed query string the same way networkTask does, without sending it or
     * using any Android API.
     */
    public static void main(String[] args) {

        String accessToken = "YOUR_ACCESS_TOKEN";
        String userId = "YOUR_USER_ID";
        String param= "namespace=thirdClient&method=findUserWarehouseByUserId&accessToken="+accessToken+"&userId="+userId;
        TreeMap<String,String> paramMap = HttpUtils.getUrlParams(param);
        String signBack= Md5Util.md5Signature(paramMap,"YOUR_SECRET_KEY");
        param = param+"&sign="+signBack;
        System.out.println("参数为-->"+param);
    }
}
