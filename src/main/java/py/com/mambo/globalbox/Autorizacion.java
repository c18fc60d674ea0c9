/*
 * Lets the client authorize a person, given by name and cédula, to collect packages either
 * permanently or temporarily. onCreate reads the first local client row and the packages in five
 * open states, then builds a checkbox dialog over those packages. The permit spinner opens that
 * dialog whenever "Temporal" is chosen, and each checkbox click adds or removes a tracking number
 * in selectedArray. The send button checks the two person fields and starts SendAutorizationTask.
 * That task posts the form through ctx.requestToApi, adds the selected tracking numbers only for a
 * temporal permit, and shows the server's reply in a toast.
 */
package py.com.mambo.globalbox;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class Autorizacion extends MasterClass {
    Map<String, String> clienteMap;
    String clienteId;
    String[] permisoStringArray = {"Permanente", "Temporal"};
    ArrayList<Map<String, String>> paquetesArrayList;
    MyCustomAdapter dataAdapter = null;
    ArrayList<String> selectedArray;
    Spinner permisosSpinner;
    EditText nombreEdit, cedulaPersonaEdit, personaNombreEdit, emailEdit;
    String cedulaPersonaString, nombrePersonaString;
    AlertDialog dialog;
    Button sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_autorizacion);
        super.initialize(this);



        // Only the first cliente row is used, and its "id" is sent later as the "casilla"
        // parameter.
        clienteMap = ctx.querySingleton("select * from cliente limit 1");
        clienteId = clienteMap.get("id");

        ArrayList<String> listview = new ArrayList<>();
        selectedArray = new ArrayList<>();

        // Only packages in these five states can be picked for a temporal permit.
        paquetesArrayList = ctx.queryList("select id, descripcion, tracking, peso, costo, estado from paquetes where estado IN ('sucursal', 'miami', 'en_ruta', 'asuncion', 'facturado')");
        Log.d("paquetesArray", paquetesArrayList.toString());
        for(int i = 0; i < paquetesArrayList.size(); i++) {
            Map<String, String> m = paquetesArrayList.get(i);
            // Each label is "descripcion-tracking". The custom adapter takes its row count from
            // this list but reads row text from paquetesArrayList by position, so both lists must
            // keep the same order and length.
            String listCode = m.get("descripcion") + "-" + m.get("tracking");
            listview.add(listCode);
        }

        dataAdapter = new MyCustomAdapter(this,
                R.layout.paquete_info, listview);



        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Elegir paquetes:");


        // Closing the dialog keeps the choices, because selectedArray is updated on each checkbox
        // click.
        builder.setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        // The item listener does nothing; selection happens only through the checkbox click
        // listener in MyCustomAdapter.
        builder.setAdapter(dataAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // This local shadows the dialog field. The spinner listener below captures this package
        // dialog, while the field later holds the validation alert.
        AlertDialog dialog = builder.create();


        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#83aed6")));



        // Position 0 is "Permanente" and 1 is "Temporal". sendAutorizacionButton indexes
        // permisoStringArray by spinner position, so this order must stay in step with the check
        // for position 1.
        ArrayAdapter permisosAdapter = new ArrayAdapter<String>(
                this,
                android.R.layout.simple_list_item_1,
                permisoStringArray
        ) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                // Show each spinner item in white text
                TextView tv = (TextView) view.findViewById(android.R.id.text1);
                tv.setTextColor(Color.WHITE);

                return view;
            }
        };

        permisosSpinner = (Spinner)findViewById(R.id.permisosSpinnerAutorizacion);
        permisosSpinner.setAdapter(permisosAdapter);

        permisosSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // "Temporal" requires choosing the packages
                if(position == 1) {
                    // This shows the package-choice dialog built above, not the dialog field.
                    dialog.show();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        EditText gbEdit = (EditText)findViewById(R.id.gbEditAutorizacion);
        // The stored gb value is shown with a "GB-" prefix, for example "GB-1234".
        gbEdit.setText("GB-" + clienteMap.get("gb"));
        emailEdit = (EditText)findViewById(R.id.emailEditAutorizacion);
        emailEdit.setText(clienteMap.get("email"));
        personaNombreEdit = (EditText)findViewById(R.id.nombreEditAutorizacion);
        cedulaPersonaEdit = (EditText)findViewById(R.id.cedulaEditAutorizacion);

    }

    /**
     * Disabled against double submission. It is re-enabled when validation fails or the request
     * gets no answer; after an answered send it stays disabled.
     */
    public void sendAutorizacionButton(View v) {
        sendButton = (Button) v;
        sendButton.setEnabled(false);
        Log.d("selectedArray", selectedArray.toString());
        // For example, position 1 gives "Temporal", which the task lowercases to "temporal" for
        // tipoAut and for its tracking-list check.
        String permisoString = permisoStringArray[permisosSpinner.getSelectedItemPosition()];
        cedulaPersonaString = cedulaPersonaEdit.getText().toString();
        nombrePersonaString = personaNombreEdit.getText().toString();
        Log.d("permisoString", permisoString);
        // Both fields must be non-empty; otherwise an alert explains which fields are required and
        // no request is sent.
        if(!cedulaPersonaString.equals("") && !nombrePersonaString.equals("")) {
            new SendAutorizationTask().execute(permisoString);
        }else {
            sendButton.setEnabled(true);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Debe completar todos los campos");
            builder.setMessage("Los campos 'Nombre' y 'Cédula' de la persona autorizada son obligatorios");
            builder.setNegativeButton("Ok", null);
            builder.setCancelable(true);
            // The field now refers to this alert.
            dialog = builder.show();
        }
    }

    /**
     * Any result, whatever its request or result code, opens MainActivity and finishes this
     * screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(mainIntent);
        finish();
    }


    /**
     * Draws one checkbox per package. Its stored copy of the labels only sets the count, since
     * getView builds the text from paquetesArrayList.
     */
    private class MyCustomAdapter extends ArrayAdapter<String> {

        private ArrayList<String> paquetesList = new ArrayList<String>();

        public MyCustomAdapter(Context context, int textViewResourceId,
                               ArrayList<String> paquetesList) {
            super(context, textViewResourceId, paquetesList);
            this.paquetesList.addAll(paquetesList);
        }

        private class ViewHolder {
            TextView code;
            CheckBox name;
        }

        @Override
        public android.view.View getView(int position, android.view.View convertView, ViewGroup parent) {

            ViewHolder holder = null;

            // The click listener is attached once per inflated view. It reads the tracking number
            // from the checkbox tag at click time, so a recycled view still reports the row it
            // currently shows.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.paquete_info, null);

                holder = new ViewHolder();
                holder.name = (CheckBox) convertView.findViewById(R.id.checkBox1);
                convertView.setTag(holder);

                holder.name.setTextColor(Color.WHITE);
                holder.name.setOnClickListener(new android.view.View.OnClickListener() {
                    public void onClick(android.view.View v) {
                        // The checkbox tag holds the package tracking number
                        CheckBox cb = (CheckBox) v;
                        if (cb.isChecked()) {
                            selectedArray.add(cb.getTag().toString());
                        } else {
                            // remove(Object) drops the first entry equal to this tracking number.
                            selectedArray.remove(cb.getTag().toString());
                        }
                    }
                });
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Map<String, String> m = paquetesArrayList.get(position);
            holder.name.setText(m.get("descripcion") + " - " + m.get("tracking"));
            // The checked state is rebuilt from selectedArray on every bind, so a recycled
            // checkbox does not keep the previous row's state.
            Boolean contains = selectedArray.contains(m.get("tracking"));
            holder.name.setChecked(contains);
            // setChecked above does not fire the OnClickListener, so restoring the state leaves
            // selectedArray unchanged.
            holder.name.setTag(m.get("tracking"));


            return convertView;

        }

    }

    private class SendAutorizationTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            // strings[0] is the spinner's display text, "Permanente" or "Temporal".
            String permiso = strings[0];
            List parameters = new ArrayList<>();
            try {
                Log.d("clienteId", "" + clienteId);
                parameters.add(new BasicNameValuePair("casilla", clienteId));
                parameters.add(new BasicNameValuePair("scheduleOrdersPartner", "autorizaciones"));
                parameters.add(new BasicNameValuePair("tipoAut", permiso.toLowerCase()));
                parameters.add(new BasicNameValuePair("nro_doc", cedulaPersonaString.trim()));
                parameters.add(new BasicNameValuePair("nombre", nombrePersonaString.trim()));
                parameters.add(new BasicNameValuePair("obs", "ninguna"));

                // One "listTrkA[]" pair is added per selected tracking number. For example, two
                // checked packages give two pairs with the same key.
                if(permiso.toLowerCase().equals("temporal")) {
                    for (int i = 0; i < selectedArray.size(); i++) {
                        parameters.add(new BasicNameValuePair("listTrkA[]", selectedArray.get(i)));
                    }
                }

                Log.d("parameters", parameters.toString());
            }catch (Exception ex) {
                ex.printStackTrace();
            }
            // This call blocks, which is why it runs in doInBackground and not on the UI thread.
            String response = ctx.requestToApi("json", parameters);

            // onProgressUpdate only calls super, so this has no visible effect.
            publishProgress(0);

            return response;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The raw server reply is shown as-is.
            Toast.makeText(Autorizacion.this, s, Toast.LENGTH_LONG).show();
            // An unreachable server answers an empty text, so the user may send again.
            if (s.isEmpty()) {
                sendButton.setEnabled(true);
            }
        }
    }
}
