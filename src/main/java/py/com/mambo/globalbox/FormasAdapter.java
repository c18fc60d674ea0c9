/*
 * Adapts a JSONArray of objects to an Android list or spinner, inflating one forma_row per
 * element. Each element's id becomes the item id. Its v_valor, with underscores turned into spaces
 * and the first letter upper-cased, becomes the row text. Drop-down rows reuse the same view but
 * switch to black text on a light background.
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

public class FormasAdapter extends BaseAdapter {

    Context mContext;
    JSONArray formasJSONArray;

    public FormasAdapter(Context mContext, JSONArray formasJSONArray) {
        this.mContext = mContext;
        this.formasJSONArray = formasJSONArray;
    }

    @Override
    public int getCount() {
        return formasJSONArray.length();
    }

    @Override
    public Object getItem(int i) {
        try {
            return formasJSONArray.get(i);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public long getItemId(int i) {
        try {
            JSONObject jsonObject = (JSONObject) formasJSONArray.get(i);
            // Returns 0 when the element has no id readable as an integer, so such items all share
            // id 0.
            return jsonObject.getInt("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.forma_row, null);
        JSONObject jsonObject = null;
        try {
            jsonObject = (JSONObject) formasJSONArray.get(i);
            TextView formaTextView = (TextView) linearLayout.findViewById(R.id.formaTextView);
            // For example, "express_delivery" becomes "express delivery" and then "Express
            // delivery". substring(0,1) needs a non-empty value.
            String valor = jsonObject.getString("v_valor").replace("_", " ");
            formaTextView.setText(valor.substring(0,1).toUpperCase() +valor.substring(1));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return linearLayout;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // BaseAdapter's default drop-down view comes from getView, so this restyles a forma_row
        // instead of building a separate layout.
        View v = super.getDropDownView(position, null, parent);
        TextView formaTextView = (TextView) v.findViewById(R.id.formaTextView);
        formaTextView.setTextColor(Color.BLACK);
        formaTextView.setBackgroundColor(Color.parseColor("#FFFFFFEE"));
        return v;
    }
}
