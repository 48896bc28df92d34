package com.obtetia.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtetia.android.R;
import com.obtetia.android.model.SpinnerNavItem;

import java.util.ArrayList;

/**
 * Rows of the action bar's list navigation: the item's icon and title.
 */
public class TitleNavigationAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<SpinnerNavItem> spinnerNavItem;

    public TitleNavigationAdapter(Context context, ArrayList<SpinnerNavItem> spinnerNavItem) {
        this.context = context;
        this.spinnerNavItem = spinnerNavItem;
    }

    @Override
    public int getCount() {
        return spinnerNavItem.size();
    }

    @Override
    public Object getItem(int position) {
        return spinnerNavItem.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_title_navigation, parent, false);

        ImageView imgIcon = convertView.findViewById(R.id.imgIcon);
        TextView txtTitle = convertView.findViewById(R.id.txtTitle);

        SpinnerNavItem item = spinnerNavItem.get(position);
        imgIcon.setImageResource(item.getIcon());
        txtTitle.setText(item.getTitle());
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }
}
