/*
 * Adapts a list of string maps for a list view and shows each map's "codigo" value in a row
 * inflated from codigo_row. The constructor also builds a Ctx over the given context and calls
 * connectDb on it before any row is drawn.
 */
package py.com.mambo.globalbox;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

public class ArrayListMapAdapter extends BaseAdapter {

    /**
     * The constructor replaces this initial list with the caller's list by reference, so later
     * changes the caller makes to that list show up here.
     */
    private ArrayList<Map<String, String>> mData = new ArrayList<Map<String, String>>();
    private Context mContext;
    private String mode;
    private Ctx ctx;

    public ArrayListMapAdapter(Context mContext, ArrayList<Map<String, String>> mData, String mode) {
        this.mData = mData;
        this.mContext = mContext;
        this.ctx = new Ctx(mContext);
        this.ctx.connectDb();
        this.mode = mode;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply its position.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Map<String, String> m = mData.get(position);
        RelativeLayout singleRelativeLayout;


        LayoutInflater inflater = LayoutInflater.from(this.mContext);
        // Each call inflates a fresh row and does not use convertView.
        singleRelativeLayout = (RelativeLayout) inflater.inflate(R.layout.codigo_row, null);
        TextView codigoText = (TextView)singleRelativeLayout.findViewById(R.id.codigoTextView);
        codigoText.setText(m.get("codigo"));


        return singleRelativeLayout;

    }
}
