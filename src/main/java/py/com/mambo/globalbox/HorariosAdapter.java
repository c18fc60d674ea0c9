/*
 * Adapter that shows a JSONArray of schedule objects in a list or spinner. Each row inflates
 * horario_row and shows the object's nombre. Item ids come from each object's integer id. Dropdown
 * rows use the same view as the closed row, with black text on a fixed background.
 */
package py.com.mambo.globalbox;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HorariosAdapter extends BaseAdapter {
    Context mContext;
    JSONArray horariosJSONArray;

    public HorariosAdapter(Context c, JSONArray horariosArray) {
        mContext = c;
        horariosJSONArray = horariosArray;
    }
    public int getCount() {
        return horariosJSONArray.length();
    }

    /**
     * Returns null when the index is outside the array, because the JSONException is caught.
     */
    public Object getItem(int i) {
        Object o = null;
        try {
            o = horariosJSONArray.get(i);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o;
    }

    /**
     * Returns 0 when the element is missing, or when its id is absent or not an integer.
     */
    public long getItemId(int i) {

        long returnVal = 0;
        JSONObject objHora = null;
        try {
            objHora = (JSONObject) horariosJSONArray.get(i);
            returnVal = objHora.getInt("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return returnVal;

    }

    /**
     * When reading the element or its nombre fails, the row is returned with the layout's default
     * text.
     */
    public View getView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        LinearLayout linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.horario_row, null);
        JSONObject objHora = null;
        try {
            objHora = (JSONObject) horariosJSONArray.get(i);
            TextView horarioTextView = (TextView) linearLayout.findViewById(R.id.horarioTextView);
            horarioTextView.setText(objHora.getString("nombre"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return linearLayout;
    }
    @Override
    public View getDropDownView(int position, View convertView,
                                ViewGroup parent) {
        // BaseAdapter's getDropDownView calls getView. Passing null makes it build a fresh row,
        // which is then recoloured here.
        View v = super.getDropDownView(position, null, parent);
        TextView horarioTextView = (TextView) v.findViewById(R.id.horarioTextView);
        horarioTextView.setTextColor(Color.BLACK);
        horarioTextView.setBackgroundColor(Color.parseColor("#FFFFFFEE"));
        return v;
    }

}
