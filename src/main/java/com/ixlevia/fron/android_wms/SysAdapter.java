/*
 * Lists SysItem entries as clickable rows, each showing its title and warehouse id joined by a
 * bar. Tapping a row stores that warehouse id in preferences through SPUtils under the key wareId
 * and opens MenuActivity.
 */
package com.ixlevia.fron.android_wms;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevia.fron.android_wms.util.SPUtils;

import java.util.List;

public class SysAdapter extends ArrayAdapter<SysItem> {

    private int resource;
    private Context context;

    /**
     * Stored in each row view's tag so recycled rows skip findViewById; wareId tracks the item
     * last bound to the row.
     */
    class ViewHolder {
        TextView sysContent;
        String wareId;
    }

    public SysAdapter(Context context, int resource, List<SysItem> objects) {
        super(context, resource, objects);
        this.resource = resource;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final View view;
        ViewHolder viewHolder = null;

        SysItem sysItem = getItem(position);//获取当前项的实例

        final String wareId = sysItem.wareId;

        Log.i("mylog", "当前仓库为-->" + wareId);

        // A null convertView means there is no row to reuse, so one is inflated and given a
        // holder; otherwise the holder comes back from the tag.
        if (convertView == null) {
            view = LayoutInflater.from(getContext()).inflate(resource, null);
            viewHolder = new ViewHolder();
            TextView tv = (TextView) view.findViewById(R.id.sysText);
            tv.setTag(wareId);
            viewHolder.sysContent = tv;
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.sysContent.setText(sysItem.title + "|" + sysItem.wareId);
        viewHolder.wareId = sysItem.wareId;

        // The listener is set on every bind because recycled rows change position, so the captured
        // wareId always matches the item now shown.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getContext(), "您进入了" + ((TextView) v.findViewById(R.id.sysText)).getText(), Toast.LENGTH_SHORT).show();

                // The row's own item gives the warehouse id, whatever its title holds.
                SPUtils.put(getContext(), "wareId", wareId);

                // Reading the key back only feeds the log line below.
                Object obj = SPUtils.get(getContext(), "wareId", "");

                Log.i("mylog", "当前仓库为-->" + obj);

                Intent intent = new Intent();
                intent.setClass(getContext(), MenuActivity.class);
                context.startActivity(intent);
            }
        });

        return view;
    }

}
