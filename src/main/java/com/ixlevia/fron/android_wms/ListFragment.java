/*
 * Shows a list of SysItem rows in a ListView through SysAdapter. newInstance is the way to create
 * it with a list: the list goes into the fragment's arguments, and onCreateView reads it back from
 * there each time the view is built.
 */
package com.ixlevia.fron.android_wms;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class ListFragment extends Fragment {
    private List<SysItem> sysItemList;
    private ListView sysListView;
    private SysAdapter adapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    static ListFragment newInstance(List<SysItem> sysItemList) {
        ListFragment f = new ListFragment();
        // Kept in the arguments, so each fragment has its own list, also when it is restored.
        Bundle args = new Bundle();
        args.putSerializable("sysItemList", new ArrayList<SysItem>(sysItemList));
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.list_fragment, null);
        sysListView = (ListView)v.findViewById(R.id.lv_sysListView);
        // Read from the arguments rather than a field, so a fragment recreated by the system still
        // finds its list; a fragment made without newInstance has no arguments here.
        sysItemList = (List<SysItem>) getArguments().getSerializable("sysItemList");
        adapter = new SysAdapter(getActivity(), R.layout.item, sysItemList);
        sysListView.setAdapter(adapter);
        return v;
    }

}
