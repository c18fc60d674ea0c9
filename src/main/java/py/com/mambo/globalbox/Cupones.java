/*
 * Shows the client's coupon codes: onCreate reads the gb of the stored client row and passes it to
 * a background task that fetches cupones_app through Ctx.getData. onPostExecute then fills, on the
 * main thread, the list the adapter shows.
 */
package py.com.mambo.globalbox;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lists the client's coupon codes from cupones_app.
 */
public class Cupones extends MasterClass {
    /**
     * The adapter's data; rows are added here and notifyDataSetChanged then redraws the list.
     */
    ArrayList<Map<String, String>> cupones = new ArrayList<Map<String, String>>();
    ArrayListMapAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cupones);
        super.initialize(this);

        adapter = new ArrayListMapAdapter(this, cupones, "cupones");
        ((ListView) findViewById(R.id.cuponesListView)).setAdapter(adapter);
        // The gb comes from the single client row that login leaves in cliente.
        new GetCuponesTask().execute(ctx.querySingleton("select gb from cliente limit 1").get("gb"));
    }

    private class GetCuponesTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            return ctx.getData("cupones_app", params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // A null reply from getData becomes the text "null", which is not an array, so it
                // lands in the catch and the list stays empty.
                JSONArray data = new JSONArray(String.valueOf(result));
                for (int i = 0; i < data.length(); i++) {
                    Map<String, String> cupon = new HashMap<String, String>();
                    // Only each object's codigo is kept, under the key codigo.
                    cupon.put("codigo", data.getJSONObject(i).getString("codigo"));
                    cupones.add(cupon);
                }
                adapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
