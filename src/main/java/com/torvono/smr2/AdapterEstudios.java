/*
 * Binds a list of series maps to list_row_serie rows, each showing "Serie " plus the oeNumeroSerie
 * value and the oeImagenes value plus " imágenes". The list is kept as given, so the row count
 * follows its size. getItem and getItemId both return the position, not the map.
 */
package com.torvono.smr2;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterEstudios extends BaseAdapter {

    private ArrayList<HashMap<String, String>> data;
    private LayoutInflater inflater;

    public AdapterEstudios(Activity a, ArrayList<HashMap<String, String>> d) {
        data = d;
        inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses convertView when the list passes one and inflates a row otherwise. Either way both
     * texts are set again from the map at that position, so a recycled row never keeps an older
     * series.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (convertView == null)
            vi = inflater.inflate(R.layout.list_row_serie, null);

        TextView serie = (TextView) vi.findViewById(R.id.series);
        TextView imagenes = (TextView) vi.findViewById(R.id.imagenes);

        HashMap<String, String> est = data.get(position);
        serie.setText("Serie " + est.get("oeNumeroSerie"));
        imagenes.setText(est.get("oeImagenes") + " imágenes");
        return vi;
    }
}
