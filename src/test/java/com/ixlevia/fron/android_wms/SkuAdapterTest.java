/*
 * Checks that one SkuAdapter row shows the product name, quantity and lot number from a single
 * map.
 */
package com.ixlevia.fron.android_wms;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SkuAdapterTest {

    @Test
    public void aRowShowsTheSkuWithItsLotNumber() {
        Map<String, Object> sku = new HashMap<String, Object>();
        sku.put("prodName", "纯牛奶");
        sku.put("num", "12");
        sku.put("lotNo", "L20261130");
        SkuAdapter adapter = new SkuAdapter(RuntimeEnvironment.getApplication(), R.layout.sku_item, Collections.singletonList(sku));
        // A null convertView and parent, so the row must be built fresh, not recycled.
        View row = adapter.getView(0, null, null);
        assertEquals("纯牛奶", ((TextView) row.findViewById(R.id.prodName)).getText().toString());
        assertEquals("12", ((TextView) row.findViewById(R.id.num)).getText().toString());
        assertEquals("L20261130", ((TextView) row.findViewById(R.id.lotNo)).getText().toString());
    }
}
