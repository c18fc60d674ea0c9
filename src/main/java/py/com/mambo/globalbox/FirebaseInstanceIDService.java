/*
 * When the Firebase token is refreshed, uploads it with the stored uuid, but only if preferences
 * hold a logged_in entry. The payload is built on the calling thread in the shared jsonObject
 * field. The inner AsyncTask then reads that field and ctx in the background, posts them as
 * upload_token and logs the server reply.
 */
package py.com.mambo.globalbox;

import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseInstanceIDService extends FirebaseInstanceIdService {

    Ctx ctx;
    /**
     * Shared with tokenTask, whose doInBackground reads it directly, so both keys are put before
     * execute(). Each refresh overwrites the same keys.
     */
    JSONObject jsonObject = new JSONObject();

    @Override
    public void onTokenRefresh() {
        sendRegistrationToServer();
    }

    private void sendRegistrationToServer() {
        ctx = new Ctx(this);
        // The token is only uploaded for a logged-in client. Otherwise this refresh is dropped and
        // not retried here.
        if (ctx.preferences.contains("logged_in")) {
            String token = FirebaseInstanceId.getInstance().getToken();
            try {
                jsonObject.put("token", token);
                String uuid = ctx.preferences.getString("uuid", "");
                jsonObject.put("uuid", uuid);
                Log.d("token json", jsonObject.toString());
                new tokenTask().execute();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    private class tokenTask extends AsyncTask<String, Integer, String > {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            String response = ctx.getTokenData("upload_token", jsonObject);
            // A null reply is swapped for a fixed text, so the value logged in onPostExecute is
            // never null.
            if (response == null) {
                return "respuesta null";
            }
            return response;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            Log.d("progressUpdate", ""+values[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.d("result", result);
        }
    }
}
