/*
 * Asks the user to confirm moving the client to the branch described as DELIVERY. On confirmation
 * it hides the buttons, shows a progress bar and posts the stored client record with that branch
 * id to the API. If the response contains "ha modificado", it updates the local cliente rows to
 * the new branch. The screen closes after the task finishes, or at once if the user declines.
 */
package py.com.mambo.globalbox;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DeliveryConfirmDialog extends AppCompatActivity {
    Ctx ctx;
    Map<String, String> cliente;
    String sucursalId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery_confirm_dialog);

        // Builds and connects its own Ctx; the client row and the DELIVERY branch are read once
        // here and reused by the task.
        ctx = new Ctx(this);
        ctx.connectDb();
        cliente = ctx.querySingleton("select * from cliente");

        // If no branch has this description, the map is empty and sucursalId is null, and it is
        // sent as null.
        Map<String, String> sucursal = ctx.querySingleton("SELECT * FROM sucursales WHERE descripcion = 'DELIVERY'");
        sucursalId = sucursal.get("emp_id");
    }

    public void buttonClick(View view) {
        // Each button wired to this handler needs a tag. "si" confirms; any other tag closes the
        // screen with no change.
        if (view.getTag().equals("si")) {
            this.findViewById(R.id.deliveryButtons).setVisibility(View.GONE);
            this.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

            new ChangeSucursalTask().execute(sucursalId);

        } else {
            this.finish();
        }

    }


    private class ChangeSucursalTask extends AsyncTask<String, Integer, String> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();


        }

        @Override
        protected String doInBackground(String... params) {
            // This local shadows the field. Both hold the same value, because buttonClick passes
            // the field.
            String sucursalId = params[0];

            List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();

            //Making request to Server
            urlParameters.add(new BasicNameValuePair("updGbForPartner", DeliveryConfirmDialog.this.cliente.get("gb")));
            urlParameters.add(new BasicNameValuePair("sucu", DeliveryConfirmDialog.this.sucursalId));
            urlParameters.add(new BasicNameValuePair("nroDoc", cliente.get("nro_documento")));
            urlParameters.add(new BasicNameValuePair("nombre", cliente.get("nombre")));
            urlParameters.add(new BasicNameValuePair("correo", cliente.get("email")));
            urlParameters.add(new BasicNameValuePair("direccion", cliente.get("direccion")));
            urlParameters.add(new BasicNameValuePair("telefono", cliente.get("telefono")));
            urlParameters.add(new BasicNameValuePair("celular", cliente.get("celular")));
            urlParameters.add(new BasicNameValuePair("ciudad", cliente.get("ciudad")));
            urlParameters.add(new BasicNameValuePair("barrio", cliente.get("barrio")));
            urlParameters.add(new BasicNameValuePair("ruc", cliente.get("ruc")));
            urlParameters.add(new BasicNameValuePair("genero", cliente.get("genero")));
            urlParameters.add(new BasicNameValuePair("fechaNac", cliente.get("fecha_nacimiento")));
            urlParameters.add(new BasicNameValuePair("tipoDoc", cliente.get("tipo_documento")));

            String finalResult = ctx.requestToApi("json", urlParameters);
            Log.d("autoDEL", finalResult);

            // The local branch is switched after the API call, once the server accepted it. Every
            // row in cliente is updated.
            if (finalResult.contains("ha modificado")) {
                ctx.db.executeQuery("update cliente set emp_id='"+sucursalId+"'");
            }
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

            // onPostExecute already runs on the main thread, so the Runnable runs at once. The
            // screen closes whatever the server answered.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DeliveryConfirmDialog.this.finish();


                }
            });



        }

    }
}
