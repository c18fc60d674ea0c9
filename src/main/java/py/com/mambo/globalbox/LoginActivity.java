/*
 * Logs a client in: loginButton checks that both fields are filled, disables the button and starts
 * LoginTask. Its background step posts loginGbox and password through Ctx.requestToApi and copies
 * each key of the answered JSON object into a fresh row of cliente. Its result tells onPostExecute
 * what happened: null when no answer came, "" when the answer was not a usable client, and
 * otherwise the client's id. That id is saved as uuid, with logged_in "si", before Home opens and
 * this screen finishes.
 */
package py.com.mambo.globalbox;

import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server checks the user (GB number or e-mail) and password and answers the client's row,
 * which is stored in table cliente before Home opens.
 */
public class LoginActivity extends AppCompatActivity {
    Ctx ctx;
    EditText usuarioEdit;
    EditText passwordEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ctx = new Ctx(this);
        // The database must be open before LoginTask writes cliente.
        ctx.connectDb();
        usuarioEdit = (EditText) findViewById(R.id.usuarioEditText);
        passwordEdit = (EditText) findViewById(R.id.passwordEditText);
    }

    public void loginButton(View view) {
        // The user is trimmed, but the password is sent exactly as typed.
        String usuario = usuarioEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString();
        if (usuario.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Ingrese su usuario y su contraseña", Toast.LENGTH_LONG).show();
            return;
        }
        // Disabled so a second tap can't start another task; it is enabled again only on failure.
        view.setEnabled(false);
        new LoginTask(view).execute(usuario, password);
    }

    private class LoginTask extends AsyncTask<String, Integer, String> {
        View button;

        LoginTask(View button) {
            this.button = button;
        }

        @Override
        protected String doInBackground(String... params) {
            List<NameValuePair> parameters = new ArrayList<NameValuePair>();
            parameters.add(new BasicNameValuePair("loginGbox", params[0]));
            parameters.add(new BasicNameValuePair("password", params[1]));
            String response = ctx.requestToApi("json", parameters);
            try {
                JSONObject cliente = new JSONObject(response);
                ContentValues row = new ContentValues();
                Iterator<String> columns = cliente.keys();
                while (columns.hasNext()) {
                    String column = columns.next();
                    // Every value is stored as text, whatever its JSON type, in the column of the
                    // same name.
                    row.put(column, cliente.getString(column));
                }
                // Clearing first leaves a single client row, the one other screens read with
                // "limit 1".
                ctx.db.executeQuery("delete from cliente");
                ctx.db.insertQuery("cliente", row);
                // A reply without id throws here as well, after the row was written, and is then
                // treated as a refused login.
                return cliente.getString("id");
            } catch (JSONException e) {
                // An empty reply means requestToApi got no answer; any other text that doesn't
                // parse is taken as wrong credentials.
                return response.isEmpty() ? null : "";
            }
        }

        @Override
        protected void onPostExecute(String clienteId) {
            super.onPostExecute(clienteId);
            if (clienteId == null || clienteId.isEmpty()) {
                button.setEnabled(true);
                Toast.makeText(LoginActivity.this, clienteId == null ? "No se pudo conectar con el servidor"
                        : "Usuario o contraseña incorrectos", Toast.LENGTH_LONG).show();
                return;
            }
            // commit writes synchronously, so the flags are stored before Home starts.
            ctx.preferences.edit().putString("logged_in", "si").putString("uuid", clienteId).commit();
            startActivity(new Intent(LoginActivity.this, Home.class));
            finish();
        }
    }
}
