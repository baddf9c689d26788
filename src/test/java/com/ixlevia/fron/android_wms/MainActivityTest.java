package com.ixlevia.fron.android_wms;

import static com.ixlevia.fron.android_wms.Support.until;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevia.fron.android_wms.util.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends WithServer {

    @Test
    public void theUsersWarehousesAreListedAndATapOpensTheMenu() throws Exception {
        Support.signIn(server);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> activity.findViewById(R.id.lv_sysListView) != null);
        ListView list = activity.findViewById(R.id.lv_sysListView);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("苏州二号仓|WH02", ((TextView) row.findViewById(R.id.sysText)).getText().toString());
        row.performClick();
        assertEquals("WH02", SPUtils.get(activity, "wareId", ""));
        assertEquals(MenuActivity.class.getName(), Support.started());
    }
}
