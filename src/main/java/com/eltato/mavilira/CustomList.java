/*
 * Adapts a list of BtList rows to list_single row views. It reuses the recycled view when the list
 * view supplies one, otherwise inflates a new one, and fills its name text and picture from the
 * row. A view missing either child is returned unfilled.
 */
package com.eltato.mavilira;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class CustomList extends ArrayAdapter<BtList> {


    /**
     * The list passed in becomes the adapter's backing list, so changes made to it show after
     * notifyDataSetChanged.
     */
    public CustomList(Context context, int resource, List<BtList> items) {
        super(context, resource, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        if (v == null) {

            LayoutInflater vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.list_single, parent,false);

        }

        BtList b = getItem(position);

        if (b != null) {

            ImageView imageView = v.findViewById(R.id.imageView);
            TextView tv_n = v.findViewById(R.id.textViewName);

            if (imageView != null && tv_n != null) {

                tv_n.setText(b.getName());
                imageView.setImageResource(b.getPictureResourceID());

            }



        }


        return v;

    }

}
