/*
 * Adapter for goods rows showing name, spec, unit, remaining quantity and barcode, with one
 * inflated layout per row and a ReceiptSku holder cached in each row's tag. Every getView call
 * rewrites all fields and the background, so recycled rows show no stale data or highlight. Values
 * are cast to String and read under prodName, spec, unit, num and skuBarcode, while skuId and
 * whinAsnProdId are only kept on the holder.
 */
package com.ixlevia.fron.android_wms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * 商品信息适配器
 */

public class ReceiptSkuAdapter extends BaseAdapter{
    private Context context;
    private LayoutInflater layoutInflater;
    private List<Map<String,Object>> data;
    private int resource;
    private ReceiptSku sku ;
    /**
     * -1 matches no position, so nothing is highlighted until setSelectItem sets a row.
     */
    private int selectItem = -1;

    public ReceiptSkuAdapter(Context context, int resource, List<Map<String,Object>> data){
        this.context = context;
        this.data = data;
        this.layoutInflater = LayoutInflater.from(context);
        this.resource =  resource;
    }

    public void setSelectItem(int selectItem) {
        // The highlight changes only when getView next runs for the rows.
        this.selectItem =  selectItem;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids do not stay with a row when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null){
            sku = new ReceiptSku();
            // Inflated without a parent, so the root layout params from the row layout are
            // ignored.
            convertView = layoutInflater.inflate(resource, null);
            sku.prodNameText = (TextView)convertView.findViewById(R.id.prodNameText);
            sku.skuSpecText = (TextView)convertView.findViewById(R.id.skuSpecText);
            sku.unitText = (TextView)convertView.findViewById(R.id.unitText);
            sku.remainNumText = (TextView)convertView.findViewById(R.id.remainNumText);
            sku.skuBarCodeText = (TextView)convertView.findViewById(R.id.skuBarCodeText);
            convertView.setTag(sku);
        }else{
            sku = (ReceiptSku)convertView.getTag();
        }
        sku.prodNameText.setText((String) data.get(position).get("prodName"));
        sku.skuSpecText.setText((String) data.get(position).get("spec"));
        sku.unitText.setText((String) data.get(position).get("unit"));
        sku.remainNumText.setText((String) data.get(position).get("num"));
        sku.skuBarCodeText.setText((String) data.get(position).get("skuBarcode"));
        sku.skuId = (String) data.get(position).get("skuId");
        // skuId and whinAsnProdId are stored on the holder but never shown.
        sku.whinAsnProdId = (String) data.get(position).get("whinAsnProdId");
        if(position == selectItem){
            convertView.setBackgroundResource(R.drawable.sku_select_style);
        }
        else{
            convertView.setBackgroundResource(R.drawable.side_line);
        }
        return convertView;
    }

    /**
     * View holder kept in the row's tag so each view is looked up once per inflated row.
     */
    public final class ReceiptSku{
        public TextView prodNameText;
        public TextView skuSpecText;
        public TextView unitText;
        public TextView remainNumText;
        public TextView skuBarCodeText;
        public String skuId;
        public String whinAsnProdId;
    }
}
