/*
 * Lets the client pick packages whose state is sucursal or facturado. The client also enters a
 * delivery address and mobile, and chooses a time slot from a fixed list and a payment form loaded
 * from the API. The result is a delivery request for the checked tracking codes. The package
 * list's checkbox listener and the send task share selectedArray: clicks add or remove tracking
 * codes, and the send task posts each one as a listTrk[] entry. paquetesArrayList keeps the full
 * package rows, which the adapter reads by list position. On a response containing
 * "correctamente", the address fields are cleared and the screen closes.
 */
package py.com.mambo.globalbox;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryPaquete extends MasterClass {

    EditText callea;
    EditText calleb;
    EditText nro;
    EditText barrio;
    EditText ciudad;
    EditText celular;
    Spinner horariosSpinner;
    Spinner formasSpinner;

    /**
     * Rows from the paquetes query, in the same order as the labels handed to the adapter, so one
     * list position indexes both.
     */
    ArrayList<Map<String, String>> paquetesArrayList;

    /**
     * Tracking codes of the checked packages. The checkbox listener writes them, and
     * SendDeliveryRequestTask reads them.
     */
    ArrayList<String> selectedArray;
    Map<String, String> clienteMap;
    String clienteId;

    MyCustomAdapter dataAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery_paquete);
        super.initialize(this);


        this.callea = (EditText) this.findViewById(R.id.calleaTextField);
        this.calleb = (EditText) this.findViewById(R.id.callebTextField);
        this.nro = (EditText) this.findViewById(R.id.nroTextField);
        this.barrio = (EditText) this.findViewById(R.id.barrioTextField);
        this.ciudad = (EditText) this.findViewById(R.id.ciudadTextField);
        this.celular = (EditText) this.findViewById(R.id.celularTextField);
        this.formasSpinner = (Spinner)this.findViewById(R.id.formaSpinner);
        this.horariosSpinner = (Spinner)this.findViewById(R.id.horarioSpinner);
        clienteMap = ctx.querySingleton("select * from cliente limit 1");
        // The casilla value sent to the API is the id column of the first cliente row.
        clienteId = this.clienteMap.get("id");


        ArrayList<String> paquetes = new ArrayList<String>();

        /*Initializing paquete selected array and paquetesArrayList*/
        selectedArray = new ArrayList<String>();
        paquetesArrayList = ctx.queryList("select id, descripcion, tracking, peso, costo, estado from paquetes where estado IN ('sucursal', 'facturado') ");

        Log.d("paquetesArray", this.paquetesArrayList.toString());
        for (int i=0; i<paquetesArrayList.size(); i++) {
            Map<String, String> paquete = paquetesArrayList.get(i);
            // These labels only set the adapter's size and order. getView builds its own label
            // from paquetesArrayList.
            paquetes.add(paquete.get("descripcion")+"-"+paquete.get("tracking"));
        }
        //Attaching the array to the layout
        dataAdapter = new MyCustomAdapter(this, R.layout.paquete_info, paquetes);
        ListView listView = (ListView) this.findViewById(R.id.paquetesListView);
        // Assign adapter to ListView
        listView.setAdapter(dataAdapter);
        try {
            // Six fixed delivery slots. id is the value sent to the API, and nombre is the display
            // text.
            JSONArray horarios = new JSONArray();

            JSONObject manana = new JSONObject();
            manana.put("id", "mañana");
            manana.put("nombre", "De mañana");
            horarios.put(manana);
            JSONObject medio_dia = new JSONObject();
            medio_dia.put("id", "medio_dia");
            medio_dia.put("nombre", "Al medio día");
            horarios.put(medio_dia);
            JSONObject tarde = new JSONObject();
            tarde.put("id", "tarde");
            tarde.put("nombre", "De tarde");
            horarios.put(tarde);
            JSONObject mananaTarde = new JSONObject();
            mananaTarde.put("id", "mañana_tarde");
            mananaTarde.put("nombre", "De mañana y de tarde");
            horarios.put(mananaTarde);
            JSONObject aPartirMedioDia = new JSONObject();
            aPartirMedioDia.put("id", "a_partir_medio_dia");
            aPartirMedioDia.put("nombre", "A partir del medio día");
            horarios.put(aPartirMedioDia);
            JSONObject mananaMedioDia = new JSONObject();
            mananaMedioDia.put("id", "mañana_medio_dia");
            mananaMedioDia.put("nombre", "De mañana y al medio día");
            horarios.put(mananaMedioDia);



          HorariosAdapter adapter = new HorariosAdapter(this, horarios);
          this.horariosSpinner.setAdapter(adapter);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Payment forms load in the background. The forma spinner has no adapter until
        // GetFormasRequestTask's onPostExecute sets one.
        new GetFormasRequestTask().execute("");
    }

    public void showForm(View view) {
        Log.d("Form", "must show");
        LinearLayout selectPaqueteView = (LinearLayout) findViewById(R.id.selectPaqueteView);
        // Alpha and visibility are set together so the panel is both opaque and laid out; hideForm
        // reverses both.
        selectPaqueteView.setAlpha(1);
        selectPaqueteView.setVisibility((View.VISIBLE));
    }

    public void hideForm(View view) {
        LinearLayout selectPaqueteView = (LinearLayout) findViewById(R.id.selectPaqueteView);
        selectPaqueteView.setAlpha(0);
        selectPaqueteView.setVisibility(View.GONE);
    }


    public void sendAutorizacionPaquetesButton(View view) {

        Log.d("selectedArray", selectedArray.toString());

        // The cast relies on the spinner's items being the JSONObjects built in onCreate. If
        // reading id fails, the default mañana_tarde is sent.
        JSONObject horario = (JSONObject)this.horariosSpinner.getSelectedItem();
        String sHorario = "mañana_tarde";
        try {
            sHorario = horario.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Eight values, in the order doInBackground reads them by index. The payment form goes as
        // the selected item's adapter id, turned into text.
        new SendDeliveryRequestTask().execute(callea.getText().toString(), calleb.getText().toString(), nro.getText().toString(),
                barrio.getText().toString(), ciudad.getText().toString(), celular.getText().toString(), sHorario, ""+this.formasSpinner.getSelectedItemId());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(intent);
        this.finish();
    }

    private class SendDeliveryRequestTask extends AsyncTask<String, Integer, String> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();


        }

        @Override
        protected String doInBackground(String... params) {
                String callea = params[0];
                String calleb = params[1];
                String nrocalle = params[2];
                String barrio = params[3];
                String ciudad = params[4];
                String celular = params[5];
                String horario = params[6];
                String fp = params[7];

                List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();

                //Making request to Server
                try {
                    Log.d("clienteId", ""+clienteId);
                    // casilla, nroDoc and nombre come from the stored client and the rest from the
                    // form; obs is always ninguna.
                    urlParameters.add(new BasicNameValuePair("casilla", clienteId));
                    urlParameters.add(new BasicNameValuePair("scheduleOrdersPartner", "delivery"));
                    urlParameters.add(new BasicNameValuePair("nroDoc", clienteMap.get("nro_documento")));
                    urlParameters.add(new BasicNameValuePair("callea", callea));
                    urlParameters.add(new BasicNameValuePair("calleb", calleb));
                    urlParameters.add(new BasicNameValuePair("nrocalle", nrocalle));
                    urlParameters.add(new BasicNameValuePair("barrio", barrio));
                    urlParameters.add(new BasicNameValuePair("ciudad", ciudad));
                    urlParameters.add(new BasicNameValuePair("nombre", clienteMap.get("nombre")));
                    urlParameters.add(new BasicNameValuePair("celular", celular));
                    urlParameters.add(new BasicNameValuePair("obs", "ninguna"));
                    urlParameters.add(new BasicNameValuePair("horario", horario));
                    urlParameters.add(new BasicNameValuePair("fp", fp));
                    // Adds one listTrk[] pair per checked tracking code. For example, two checked
                    // packages give two entries with the same key, and none checked gives none.
                    for(int i=0; i<selectedArray.size(); i++) {
                        urlParameters.add(new BasicNameValuePair("listTrk[]", selectedArray.get(i)));
                    }

                    Log.d("parameters", urlParameters.toString());

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Sent even if building the parameters failed partway, with whatever pairs had
                // been added.
                String finalResult = ctx.requestToApi("json", urlParameters);


            publishProgress(0);

            return finalResult;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Shows the raw server response. Success is detected only by the substring
            // correctamente; any other response leaves the form filled for another try.
            Toast.makeText(DeliveryPaquete.this, result,
                    Toast.LENGTH_LONG).show();

                if (result.contains("correctamente")) {

                    callea.setText("");
                    calleb.setText("");
                    nro.setText("");
                    barrio.setText("");
                    ciudad.setText("");
                    finish();
                }





        }

    }

    private class GetFormasRequestTask extends AsyncTask<String, Integer, String> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();


        }

        @Override
        protected String doInBackground(String... params) {
            List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();


            try {
                // The only parameter, asking the server for the list of payment forms.
                urlParameters.add(new BasicNameValuePair("getFpGbox", "true"));
                Log.d("parameters", urlParameters.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }


            String finalResult = ctx.requestToApi("json", urlParameters);


            publishProgress(0);

            return finalResult;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.d("result", result);
            try {
                // The response must be a JSON array. Otherwise the JSONException is printed and
                // the spinner keeps no adapter.
                JSONArray formas = new JSONArray(result);
                FormasAdapter adapter = new FormasAdapter(DeliveryPaquete.this, formas);
                formasSpinner.setAdapter(adapter);
            } catch (JSONException e) {
                e.printStackTrace();
            }




        }

    }

    private class MyCustomAdapter extends ArrayAdapter<String> {

        private ArrayList<String> paquetesList = new ArrayList<String>();

        public MyCustomAdapter(Context context, int textViewResourceId,
                               ArrayList<String> PaquetesList) {
            super(context, textViewResourceId, PaquetesList);
            this.paquetesList.addAll(PaquetesList);
        }

        private class ViewHolder {
            CheckBox name;
            TextView code;
        }



        /**
         * Row views are recycled, so each call restores the checkbox from selectedArray instead of
         * trusting the view's previous state.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;

            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.paquete_info, null);

                holder = new ViewHolder();
                holder.name = (CheckBox) convertView.findViewById(R.id.checkBox1);
                convertView.setTag(holder);

                holder.name.setTextColor(Color.WHITE);
                // The listener is attached once per inflated view. It reads the tag at click time,
                // so a recycled view acts on the row it currently shows.
                holder.name.setOnClickListener( new View.OnClickListener() {
                    public void onClick(View v) {

                        CheckBox cb = (CheckBox) v;

                        // The tag holds the tracking code of the row
                        if (cb.isChecked()) {
                            selectedArray.add(cb.getTag().toString());
                        } else {
                            // remove(Object) drops only the first matching tracking code.
                            selectedArray.remove(cb.getTag().toString());
                        }


                    }
                });
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            Map<String, String> paquete = paquetesArrayList.get(position);
            String label = ""+paquete.get("descripcion")+" - "+paquete.get("tracking");

            holder.name.setText(label);


            Boolean selectedPaquete = selectedArray.contains(paquete.get("tracking"));
            // setChecked does not fire the click listener, so restoring state here leaves
            // selectedArray unchanged.
            holder.name.setChecked(selectedPaquete);
            // The tag is replaced on every bind, so the next click on this view reads the tracking
            // code of the current row.
            holder.name.setTag(paquete.get("tracking"));

            return convertView;

        }

    }
}
