/*
 * Lets the client view and change their pickup branch (sucursal). onCreate reads the current
 * branch joined to the client and shows its name and address. It fills a spinner with every branch
 * except three excluded names and preselects the current branch. Picking a spinner entry updates
 * the address label, the map link and the pending branch name. confirmChange disables its button
 * and runs ChangeSucursalTask, which posts the whole local client record with the new branch id
 * and, when the reply contains "ha modificado", stores the new emp_id locally and updates the
 * heading.
 */
package py.com.mambo.globalbox;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class Cambio_sucursal extends MasterClass {

    TextView sucursalActual;
    Spinner sucursalesSpinner;
    ArrayList<Map<String, String>> sucursalesArray;
    Map<String, String> cliente;
    String nombreSucursalActual;
    String link;
    String clienteId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cambio_sucursal);
        super.initialize(this);

        // The join keeps only the branch whose emp_id matches the client's, taking the first row.
        Map<String, String> c = ctx.querySingleton("select sucursales.*, cliente.gb, cliente.emp_id from sucursales join cliente on cliente.emp_id=sucursales.emp_id limit 1 ");

        clienteId = c.get("gb");

        sucursalActual = (TextView)findViewById(R.id.sucursalActual);

        String actualString = "";
        // A description that is null, empty or the text "null" is shown as "N/A"; the address
        // below follows the same rule.
        if(c.get("descripcion") != null && !c.get("descripcion").equals("") && !c.get("descripcion").equals("null")) {
            actualString = c.get("descripcion");
        }else {
            actualString = "N/A";
        }

        sucursalActual.setText("Su sucursal actual es: " + actualString);

        String empIdActual = c.get("emp_id");
        // This starts as the current branch's link and is replaced whenever a spinner entry is
        // selected.
        link = c.get("link");

        // The full client row supplies every field of the update request.
        cliente = ctx.querySingleton("SELECT * FROM cliente");

        final TextView sucursalActualDireccion = (TextView)findViewById(R.id.sucursalDireccion);

        String direccionSucursal = "";
        if(c.get("direccion") != null && !c.get("direccion").equals("") && !c.get("direccion").equals("null")) {
            direccionSucursal = c.get("direccion");
        }else {
            direccionSucursal = "N/A";
        }

        sucursalActualDireccion.setText(direccionSucursal);

        // These three branch names are never offered as choices.
        sucursalesArray = ctx.queryList("SELECT * FROM sucursales WHERE descripcion NOT IN ('DELIVERY', 'GLOBALPASS VIM', 'GLOBALPASS SOL')");

        ArrayList<String> list = new ArrayList<String>();

        // Preselect the client's current branch
        int defaultIndex = 0;

        // list is built in the same order as sucursalesArray, so a spinner position indexes both.
        // For example, if the current emp_id sits at index 2, defaultIndex becomes 2; with no
        // match it stays 0.
        for (int i = 0; i < sucursalesArray.size(); i++) {
            Map<String, String> m = sucursalesArray.get(i);
            list.add(m.get("descripcion"));
            if(m.get("emp_id").equals(empIdActual)) {
                defaultIndex = i;
            }
        }


        sucursalesSpinner = (Spinner) findViewById(R.id.sucursalesListView);

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                this,
                android.R.layout.simple_list_item_1,
                list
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

        sucursalesSpinner.setAdapter(dataAdapter);
        sucursalesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapter, View v, int i, long lng) {
                // Position i maps straight into sucursalesArray because both lists share one
                // order.
                Map<String, String> item = sucursalesArray.get(i);
                Log.d("itemValue", item.get("descripcion"));

                link = item.get("link");

                String actualString = "";
                if(item.get("direccion") != null && !item.get("direccion").equals("") && !item.get("direccion").equals("null")) {
                    actualString = item.get("direccion");
                }else {
                    actualString = "N/A";
                }
                sucursalActualDireccion.setText(actualString);

                // This name is shown in the heading only after the server confirms the change.
                nombreSucursalActual = item.get("descripcion");
            }
            public void onNothingSelected(AdapterView<?> adapterView) {
                return;
            }
        });

        // Selecting the current branch triggers the listener, which fills link, address and
        // nombreSucursalActual for it.
        sucursalesSpinner.setSelection(defaultIndex);

    }

    public void verMapa(View v) {
        Log.d("link", String.valueOf(link));
        // A link that is null, empty or the text "null" counts as missing.
        if(link == null || link.equals("") || link.equals("null")) {
            Toast.makeText(this, "No hay datos de ubicación para la sucursal", Toast.LENGTH_LONG).show();
        }else {
            // The link is opened through ACTION_VIEW by whatever app handles that URI.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        }
    }

    /**
     * confirmChange disables this button and the task never re-enables it, so it becomes usable
     * again here when the screen resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Button changeBtn = (Button)findViewById(R.id.cambiarSucursalButton);
        changeBtn.setEnabled(true);
    }

    public void confirmChange(View v) {
        v.setEnabled(false);
        // The selected position indexes sucursalesArray, in the same order as the spinner labels.
        int itemSelected = sucursalesSpinner.getSelectedItemPosition();
        Map<String, String> sucursalSeleccion = sucursalesArray.get(itemSelected);
        new ChangeSucursalTask().execute(sucursalSeleccion.get("emp_id"));
    }

    private class ChangeSucursalTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            String sucursalId = strings[0];
            List parameters = new ArrayList<>();
            // The client's gb identifies the record, sucu carries the new branch, and the
            // remaining fields repeat the stored client data.
            parameters.add(new BasicNameValuePair("updGbForPartner", cliente.get("gb")));
            parameters.add(new BasicNameValuePair("sucu", sucursalId));
            parameters.add(new BasicNameValuePair("nroDoc", cliente.get("nro_documento")));
            parameters.add(new BasicNameValuePair("nombre", cliente.get("nombre")));
            parameters.add(new BasicNameValuePair("correo", cliente.get("email")));
            parameters.add(new BasicNameValuePair("direccion", cliente.get("direccion")));
            parameters.add(new BasicNameValuePair("telefono", cliente.get("telefono")));
            parameters.add(new BasicNameValuePair("celular", cliente.get("celular")));
            parameters.add(new BasicNameValuePair("ciudad", cliente.get("ciudad")));
            parameters.add(new BasicNameValuePair("barrio", cliente.get("barrio")));
            parameters.add(new BasicNameValuePair("ruc", cliente.get("ruc")));
            parameters.add(new BasicNameValuePair("genero", cliente.get("genero")));
            parameters.add(new BasicNameValuePair("fechaNac", cliente.get("fecha_nacimiento")));
            parameters.add(new BasicNameValuePair("tipoDoc", cliente.get("tipo_documento")));

            String response = ctx.requestToApi("json", parameters);
            // Quotes are doubled so the value stays inside the SQL literal. The local branch follows
            // only a change that the server accepted.
            if (response.contains("ha modificado")) {
                ctx.db.executeQuery("update cliente set emp_id='" + String.valueOf(sucursalId).replace("'", "''") + "'");
            }
            // onProgressUpdate only calls super, so this has no visible effect.
            publishProgress(0);
            return response;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            // onPostExecute already runs on the UI thread, so runOnUiThread runs this block at
            // once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This uses the same substring test as doInBackground, so the heading changes
                    // exactly when the local emp_id was updated.
                    if(result.contains("ha modificado")) {
                        sucursalActual.setText("Su sucursal actual es: " + nombreSucursalActual);
                        Toast.makeText(Cambio_sucursal.this, "Sucursal Actualizada", Toast.LENGTH_LONG).show();
                    }else {
                        Toast.makeText(Cambio_sucursal.this, "No se pudo actualizar la sucursal", Toast.LENGTH_LONG).show();
                    }
                }
            });

        }
    }

}
