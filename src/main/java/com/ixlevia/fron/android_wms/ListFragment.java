package com.ixlevia.fron.android_wms;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.List;

public class ListFragment extends Fragment {
    private static List<SysItem> sysItemList;
    private ListView sysListView;
    private SysAdapter adapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    static ListFragment newInstance(List<SysItem> sysItemList1) {
        sysItemList = sysItemList1;
        ListFragment f = new ListFragment();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.list_fragment, null);
        sysListView = (ListView)v.findViewById(R.id.lv_sysListView);
        adapter = new SysAdapter(getActivity(), R.layout.item, sysItemList);
        sysListView.setAdapter(adapter);
        return v;
    }

}
