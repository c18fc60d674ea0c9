/*
 * Sends this device's Firebase messaging token to the backend together with the stored client id.
 * onHandleIntent reads cliente_id from preferences into a field, fetches the token and starts an
 * AsyncTask. The task's background step posts both values through Ctx under the "save_token_app"
 * action. The reply is returned but not acted on.
 */
package py.com.mambo.globalbox;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    private static final String[] TOPICS = {"global"};
    String clienteId;

    Ctx ctx;

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ctx = new Ctx(this);
        // An empty string is sent as the client id when none is stored; the field is set before
        // the task starts so doInBackground sees it.
        clienteId = ctx.preferences.getString("cliente_id", "");
        sendRegistrationToServer(FirebaseInstanceId.getInstance().getToken());
    }

    private void sendRegistrationToServer(String token) {
        new sendTokenTask().execute(token);

    }


    private class sendTokenTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(final String... token) {
            // If a put fails, the exception is only printed and the partly filled object is still
            // sent.
            JSONObject data = new JSONObject();
            try {
                data.put("token", token[0]);
                data.put("cliente_id", clienteId);
                data.put("device_type", "android");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String response = ctx.changeDatos("save_token_app", data);
            publishProgress(0);
            return response;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }


    }

    private void subscribeTopics(String token) throws IOException {
    }

}
