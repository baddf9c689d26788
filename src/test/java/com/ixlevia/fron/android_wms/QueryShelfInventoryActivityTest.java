/*
 * Tests the shelf stock query. A location is checked against the current warehouse before any
 * search, typing a location lists its stock, and the barcode field narrows that list.
 */
package com.ixlevia.fron.android_wms;

import static com.ixlevia.fron.android_wms.Support.toast;
import static com.ixlevia.fron.android_wms.Support.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;
import android.widget.ListView;

import com.ixlevia.fron.android_wms.util.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QueryShelfInventoryActivityTest extends WithServer {

    @Test
    public void aLocationOutsideTheCurrentWarehouseIsRefused() {
        // With WH01 as the current warehouse, a WH02 location is refused at once and no list is
        // ever set.
        SPUtils.put(RuntimeEnvironment.getApplication(), "wareId", "WH01");
        QueryShelfInventoryActivity activity = Robolectric.setupActivity(QueryShelfInventoryActivity.class);
        ((EditText) activity.findViewById(R.id.queryWsIdEdit)).setText("WH02-A-01-01");
        assertEquals("库位输入有误,请操作当前所在仓的货位", toast());
        assertNull(((ListView) activity.findViewById(R.id.queryList)).getAdapter());
    }

    @Test
    public void theStockAtALocationIsListedNarrowedByBarcodeAndClearedWhereThereIsNone() throws Exception {
        Support.signIn(server);
        QueryShelfInventoryActivity activity = Robolectric.setupActivity(QueryShelfInventoryActivity.class);
        ListView rows = activity.findViewById(R.id.queryList);
        EditText location = activity.findViewById(R.id.queryWsIdEdit);
        location.setText("WH01-C-01-01");
        // WH01-C-01-01 holds three rows on the stub server.
        until(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3);
        ((EditText) activity.findViewById(R.id.queryBarCodeEdit)).setText("6902");
        assertEquals(2, rows.getAdapter().getCount());
        // The search button keeps the barcode filter, so there are still two rows.
        Support.click(activity, R.id.searchShelfInventorybtn);
        assertEquals(2, rows.getAdapter().getCount());
        ((EditText) activity.findViewById(R.id.queryBarCodeEdit)).setText("");
        // A location with no stock shows the message and empties the list to zero rows instead of
        // keeping the old ones.
        location.setText("WH01-Z-99-99");
        until(() -> "该货位没有库存".equals(toast()));
        assertEquals(0, rows.getAdapter().getCount());
    }
}
