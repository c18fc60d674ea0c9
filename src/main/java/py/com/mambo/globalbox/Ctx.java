/*
 * Wraps what the screens share: the constructor builds the server URLs and opens the preferences,
 * and connectDb opens the local database. Every server call ends in send, which does a GET or a
 * POST. Form calls (requestToApi, getPaquetesData) go through post, and the JSON calls go through
 * postJson. Each of these catches IOException, logs it and answers null, which requestToApi turns
 * into an empty text. connectDb must run before queryList, querySingleton, closeDB or any use of
 * db, because db stays null until then.
 */
package py.com.mambo.globalbox;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * What every screen and service shares: the local database, the preferences and the calls to the
 * server, whose address is the string resource server_address.
 */
public class Ctx {

    /**
     * The runtime check and the request both use this pair; tienePermisosOtorgados answers false
     * as soon as one of them is not granted.
     */
    private static final String[] PERMISOS = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE};

    Context context;
    DBHandler db;
    SharedPreferences preferences;
    String serverUrl;
    String apiUrl;

    public Ctx(Context context) {
        this.context = context;
        // The preferences file is named after the package and is private to the app; LoginActivity
        // stores logged_in and uuid here.
        preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String server = context.getString(R.string.server_address);
        serverUrl = server + "/gbox/app";
        apiUrl = server + "/gbox/lib/ajaxQuery.class.php";
    }

    public void connectDb() {
        db = new DBHandler(context);
        try {
            // A failure to create the database is only printed, and the handler is still opened
            // below.
            db.createDataBase();
        } catch (IOException e) {
            e.printStackTrace();
        }
        db.mainIsOpen();
    }

    public void closeDB() {
        db.close();
    }

    @SuppressWarnings("unchecked")
    public <T> ArrayList<Map<String, T>> queryList(String query) {
        // The cast is unchecked, so T is whatever the caller names; a wrong T shows up only as a
        // ClassCastException when a value is read.
        return (ArrayList) db.queryList(query);
    }

    public Map<String, String> querySingleton(String query) {
        return db.querySingleton(query);
    }

    /** Posts the form to the API; an unreachable server answers an empty text. */
    public String requestToApi(String format, List<NameValuePair> parameters) {
        String response = post(apiUrl, parameters);
        // LoginActivity tells this "" apart from any non-empty reply to choose between its two
        // failure messages.
        return response == null ? "" : response;
    }

    /** The client's packages as the server's JSON text, or null when the server can't be read. */
    public String getPaquetesData(String url, String gb, int intento) {
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new BasicNameValuePair("getPaqGbox", gb));
        // The url is posted to as given, with the body "getPaqGbox=<gb>" built by post.
        return post(url, parameters);
    }

    public String getData(String name, String gb) {
        try {
            // A GET, since body is null; the gb value is URL-encoded into the query, and any
            // IOException, including an HTTP error status, ends as null.
            return send(serverUrl + "/" + name + "?gb=" + URLEncoder.encode(String.valueOf(gb), "UTF-8"), null, null);
        } catch (IOException e) {
            Log.d("getData", String.valueOf(e));
            return null;
        }
    }

    public String sendEncuesta(String name, JSONObject data) {
        return postJson(name, data);
    }

    public String getTokenData(String name, JSONObject data) {
        return postJson(name, data);
    }

    public String changeDatos(String name, JSONObject data) {
        return postJson(name, data);
    }

    public boolean tienePermisosOtorgados(Activity activity) {
        for (String permiso : PERMISOS) {
            if (ContextCompat.checkSelfPermission(activity, permiso) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void pedirTodosLosPermisos(Activity activity) {
        // Request code 1 is what the activity's permission-result callback receives.
        ActivityCompat.requestPermissions(activity, PERMISOS, 1);
    }

    private String postJson(String name, JSONObject data) {
        try {
            // The body is the JSON object's text, sent as UTF-8 with a JSON content type.
            return send(serverUrl + "/" + name, "application/json", data.toString());
        } catch (IOException e) {
            // The call's name is the log tag, so failures of different calls can be told apart in
            // the log.
            Log.d(name, String.valueOf(e));
            return null;
        }
    }

    private String post(String url, List<NameValuePair> parameters) {
        try {
            StringBuilder form = new StringBuilder();
            for (NameValuePair p : parameters) {
                if (form.length() > 0) {
                    form.append('&');
                }
                // Each name and value is URL-encoded in UTF-8, and pairs are joined with '&'; a
                // value "a b&c" is sent as "a+b%26c".
                form.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(p.getValue()), "UTF-8"));
            }
            // An empty list gives an empty body, which is still POSTed because the body is not
            // null.
            return send(url, "application/x-www-form-urlencoded", form.toString());
        } catch (IOException e) {
            Log.d("post", String.valueOf(e));
            return null;
        }
    }

    /** GETs the url when body is null, else POSTs the body; answers the reply's text. */
    private String send(String url, String contentType, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // 15 s to connect and 30 s to read; a timeout raises an IOException that the callers turn
        // into null.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (body != null) {
            // Turning output on makes HttpURLConnection send a POST instead of its default GET.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType + "; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        try {
            // For an HTTP error status this throws IOException, so callers see null rather than
            // the error page.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            // read answers -1 at the end of the stream, which stops the loop; the bytes are
            // collected whole before decoding, so a UTF-8 character split across two chunks still
            // decodes correctly.
            while ((length = in.read(buffer)) > 0) {
                text.write(buffer, 0, length);
            }
            in.close();
            return text.toString("UTF-8");
        } finally {
            // Runs after both success and failure, so the connection is always released.
            connection.disconnect();
        }
    }
}
