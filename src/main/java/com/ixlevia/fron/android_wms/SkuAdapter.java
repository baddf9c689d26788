/*
 * Adapter for goods rows showing name, spec, unit, production date, quantity and lot number, with
 * a Sku holder cached in each row's tag. Each getView call rewrites all shown fields and the
 * background, so recycled rows keep no stale text or highlight. Values are cast to String and read
 * under prodName, spec, unit, prodDate, num and lotNo, and skuId is kept on the holder without
 * being shown.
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

public class SkuAdapter extends BaseAdapter{
    private Context context;
    private LayoutInflater layoutInflater;
    private List<Map<String,Object>> data;
    private int resource;
    private Sku sku ;
    /**
     * -1 matches no position, so no row is highlighted at first.
     */
    private int selectItem = -1;

    public SkuAdapter(Context context, int resource, List<Map<String,Object>> data){
        this.context = context;
        this.data = data;
        this.layoutInflater = LayoutInflater.from(context);
        this.resource =  resource;
    }

    public void setSelectItem(int selectItem) {
        // Takes effect the next time getView runs for the rows.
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
        // The position serves as the id, so ids do not stay with a row across data changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null){
            sku = new Sku();
            // Inflated without a parent, so the root layout params from the row layout are not
            // applied.
            convertView = layoutInflater.inflate(resource, null);
            sku.prodName = (TextView)convertView.findViewById(R.id.prodName);
            sku.spec = (TextView)convertView.findViewById(R.id.spec);
            sku.unit = (TextView)convertView.findViewById(R.id.unit);
            sku.prodDate = (TextView)convertView.findViewById(R.id.prodDate);
            sku.num = (TextView)convertView.findViewById(R.id.num);
            sku.lotNo=(TextView)convertView.findViewById(R.id.lotNo);
            convertView.setTag(sku);
        }else{
            sku = (Sku)convertView.getTag();
        }
        sku.prodName.setText((String) data.get(position).get("prodName"));
        sku.spec.setText((String) data.get(position).get("spec"));
        sku.unit.setText((String) data.get(position).get("unit"));
        sku.prodDate.setText((String) data.get(position).get("prodDate"));
        sku.num.setText((String) data.get(position).get("num"));
        sku.skuId = (String) data.get(position).get("skuId");
        sku.lotNo.setText((String) data.get(position).get("lotNo"));
        if(position == selectItem){
            convertView.setBackgroundResource(R.drawable.sku_select_style);
        }
        else{
            convertView.setBackgroundResource(R.drawable.side_line);
        }
        return convertView;
    }

    /**
     * View holder stored in each row's tag so the findViewById calls run only when a row is first
     * inflated.
     */
    public final class Sku{
        public TextView prodName;
        public TextView spec;
        public TextView unit;
        public TextView prodDate;
        public TextView num;
        public TextView lotNo;
        public String skuId;
    }
}
