/*
 * Shows the stored client's name, email, address, phone, mobile and branch in edit fields. On the
 * button, it sends the edited name, address, phone and mobile, plus the other stored fields
 * unchanged, to the API. It then writes the four edited values into the local cliente table. The
 * button handler starts that work in a background task and immediately opens Home. The outcome is
 * reported only by a toast.
 */
package py.com.mambo.globalbox;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class Datos extends MasterClass {
    EditText nombreEdit;
    EditText direccionEdit;
    EditText telefonoEdit;
    EditText celularEdit;

    /**
     * Not editable on this screen. They are loaded in onCreate and sent back as they were, so the
     * server receives the full client record.
     */
    String clienteId;
    String correo;
    String ciudad;
    String nroDoc;
    String ruc;
    String genero;
    String fechaNac;
    String tipoDoc;
    String barrio;
    String sucu;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_datos);
        super.initialize(this);

        // The join on emp_id supplies the branch descripcion shown in the branch field. If no row
        // matches, every value read below is null.
        Map<String, String> cliente = ctx.querySingleton("select cliente.*, sucursales.descripcion from cliente join sucursales on (cliente.emp_id=sucursales.emp_id) limit 1");
        Log.d("res", cliente.toString());
            // The client identifier sent to the API comes from the gb column.
            clienteId = cliente.get("gb");
            sucu = cliente.get("emp_id");
            nroDoc = cliente.get("nro_documento");
            correo = cliente.get("email");
            ciudad = cliente.get("ciudad");
            barrio = cliente.get("barrio");
            ruc = cliente.get("ruc");
            genero = cliente.get("genero");
            fechaNac = cliente.get("fecha_nacimiento");
            tipoDoc = cliente.get("tipo_documento");
            nombreEdit = (EditText)this.findViewById(R.id.nombreEditText);
            nombreEdit.setText(cliente.get("nombre"));
            ((EditText)this.findViewById(R.id.emailEditText)).setText(cliente.get("email"));
            direccionEdit = (EditText)this.findViewById(R.id.direccionEditText);
            direccionEdit.setText(cliente.get("direccion"));
            telefonoEdit = (EditText)this.findViewById(R.id.telefonoEditText);
            telefonoEdit.setText(cliente.get("telefono"));
            celularEdit = (EditText)this.findViewById(R.id.celularEditText);
            celularEdit.setText(cliente.get("celular"));
            ((EditText)this.findViewById(R.id.sucursalEditText)).setText(cliente.get("descripcion"));

    }

    /**
     * Disabling the button stops a second tap from starting another update. Home is started right
     * after execute, without waiting for the task.
     */
    public void changeDatosButton(View view){
        ((Button) view).setEnabled(false);
        new ChangeDatosTask().execute(nombreEdit.getText().toString(), direccionEdit.getText().toString(),
                telefonoEdit.getText().toString(), celularEdit.getText().toString());

        Intent intent = new Intent(getApplicationContext(), Home.class);
        startActivity(intent);
    }

    private class ChangeDatosTask extends AsyncTask<String, Integer, String> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();



        }

        @Override
        protected String doInBackground(String... params) {
            // This order must match the four values passed by changeDatosButton: name, address,
            // phone, mobile.
            String nombre = params[0];
            String direccion = params[1];
            String telefono = params[2];
            String celular = params[3];

            JSONObject json = new JSONObject();

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();


            nameValuePairs.add(new BasicNameValuePair("updGbForPartner", clienteId));
            nameValuePairs.add(new BasicNameValuePair("sucu", sucu));
            nameValuePairs.add(new BasicNameValuePair("nroDoc", nroDoc));
            nameValuePairs.add(new BasicNameValuePair("nombre", nombre));
            nameValuePairs.add(new BasicNameValuePair("correo", correo));
            nameValuePairs.add(new BasicNameValuePair("direccion", direccion));
            nameValuePairs.add(new BasicNameValuePair("telefono", telefono));
            nameValuePairs.add(new BasicNameValuePair("celular", celular));
            nameValuePairs.add(new BasicNameValuePair("ciudad", ciudad));
            nameValuePairs.add(new BasicNameValuePair("barrio", barrio));
            nameValuePairs.add(new BasicNameValuePair("ruc", ruc));
            nameValuePairs.add(new BasicNameValuePair("genero", genero));
            nameValuePairs.add(new BasicNameValuePair("fechaNac", fechaNac));
            nameValuePairs.add(new BasicNameValuePair("tipoDoc", tipoDoc));

            // Runs synchronously on the background thread, so the local update below waits for the
            // API call to return.
            String finalResult = ctx.requestToApi("json", nameValuePairs);
            // sqlEscapeString quotes each value and doubles embedded single quotes, so O'Neil
            // becomes 'O''Neil'. With no WHERE clause every cliente row is set. The update runs
            // whatever finalResult contains.
            String query = "update cliente set nombre="+DatabaseUtils.sqlEscapeString(nombre)+", direccion="+DatabaseUtils.sqlEscapeString(direccion)+", telefono="+DatabaseUtils.sqlEscapeString(telefono)+", celular="+DatabaseUtils.sqlEscapeString(celular);
            Log.d("query", query);
            ctx.db.executeQuery(query);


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

            // The same message is shown for every result, since the response is not inspected.
            Toast.makeText(Datos.this, "Datos actualizados",
                    Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }
}
