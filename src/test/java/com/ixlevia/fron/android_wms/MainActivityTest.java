/*
 * Tests the warehouse list screen. A signed-in user's warehouses fill a list, and tapping a row
 * stores that warehouse and opens the menu. A refused request closes the loading dialog, and each
 * ListFragment keeps the list it was made with.
 */
package com.ixlevia.fron.android_wms;

import static com.ixlevia.fron.android_wms.Support.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevia.fron.android_wms.util.SPUtils;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends WithServer {

    @Test
    public void theUsersWarehousesAreListedAndATapOpensTheMenu() throws Exception {
        Support.signIn(server);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The test waits for the list view, since it appears only after the warehouses arrive.
        until(() -> activity.findViewById(R.id.lv_sysListView) != null);
        ListView list = activity.findViewById(R.id.lv_sysListView);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        // Each row reads title|wareId; row 1 is the second warehouse.
        assertEquals("苏州二号仓|WH02", ((TextView) row.findViewById(R.id.sysText)).getText().toString());
        row.performClick();
        // The tap stores the row's warehouse id under wareId before opening MenuActivity.
        assertEquals("WH02", SPUtils.get(activity, "wareId", ""));
        assertEquals(MenuActivity.class.getName(), Support.started());
    }

    @Test
    public void aRefusedRequestClosesTheDialogAndSaysSo() throws Exception {
        // A token stored as expired, with no sign-in, makes the request fail.
        SPUtils.put(RuntimeEnvironment.getApplication(), "accessToken", "expired");
        Robolectric.setupActivity(MainActivity.class);
        until(() -> "请求失败,请稍后重试".equals(Support.toast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void eachListFragmentKeepsItsOwnWarehouses() {
        SysItem item = new SysItem();
        item.title = "上海一号仓";
        item.wareId = "WH01";
        ListFragment first = ListFragment.newInstance(Collections.singletonList(item));
        // A second instance made with an empty list must not change the first one, whose list
        // still has one row.
        ListFragment.newInstance(new ArrayList<SysItem>());
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        // commitNow attaches the fragment at once, so its view exists when the count is checked.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, first).commitNow();
        assertEquals(1, ((ListView) first.getView().findViewById(R.id.lv_sysListView)).getAdapter().getCount());
    }
}
