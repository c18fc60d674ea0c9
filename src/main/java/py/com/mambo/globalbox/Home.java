/*
 * Home screen for a client whose record is already stored locally. onCreate copies the single
 * client row into preferences, starts the registration service, shows a banner that is fetched
 * once and then cached in preferences, sets up the satisfaction survey panels and compares the
 * installed version with a server page. onResume reloads packages and branches from the server
 * each time the screen comes to the front, and the package task starts GetCuponesTask when it
 * finishes. The survey handlers share the puntuacion and comentario fields with SendEncuestaTask.
 * Network and database work runs in AsyncTask background threads, and view changes are posted back
 * through runOnUiThread or onPostExecute.
 */
package py.com.mambo.globalbox;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Implements the drawer listener so that menu selections in nav_view go to MenuHandling.
 */
public class Home extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Created in onCreate, which runs before onResume, so the tasks started in onResume can use
     * its db, preferences and URLs.
     */
    Ctx ctx;
    RelativeLayout progressBarLayout;
    /**
     * The gb column of the local client row. It is sent with every server fetch and becomes
     * cliente_id_fk in the survey.
     */
    String clienteGb;
    MenuHandling menuHandling;

    //para encuesta de satisfacción
    LinearLayout calificanosLayout, votacionLayout, comentariosLayout, graciasLayout, contenedorComentarios ,contenedorEstrellas;
    /**
     * Integer tags of the last pressed comment button and star button. Both stay 0 until a button
     * is pressed, and SendEncuestaTask reads them on its background thread.
     */
    int comentario, puntuacion;

    @Override
    protected void onResume() {
        super.onResume();
        // When this task completes, GetCuponesTask starts, and that task hides the progress
        // overlay.
        new GetPaquetesTask().execute(ctx.apiUrl);
        new GetSucursalesTask().execute(ctx.serverUrl + "/get_sucursales_app");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        ctx = new Ctx(this);
        ctx.connectDb();
        menuHandling = new MenuHandling();
        menuHandling.initializeMenu(this);
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        //recuperamos datos del cliente desde la db local
        Map<String, String> usuario = ctx.querySingleton("select * from cliente limit 1");
        clienteGb = usuario.get("gb");
        SharedPreferences.Editor preferencesEditor = ctx.preferences.edit();
        preferencesEditor.putString("gb", clienteGb);
        preferencesEditor.putString("cliente_id", usuario.get("id"));
        preferencesEditor.commit();
        startService(new Intent(this, RegistrationIntentService.class));
        String mainTitle = usuario.get("nombre") + " GB" + usuario.get("gb");
        ((TextView) findViewById(R.id.mainTitle)).setText(mainTitle);
        progressBarLayout = (RelativeLayout) findViewById(R.id.progressBarLayout);

        // On the first run the banner is fetched from the server. On later runs the imgURL and
        // imgLink that GetBannerTask cached are used to load the image with Picasso and restore
        // the tag that promoButton reads.
        if (ctx.preferences.getString("banner", "no").equals("no")) {
            new GetBannerTask().execute("banner_app");
            // The flag is written as soon as the task is started, so later launches use whatever
            // GetBannerTask stored in imgURL.
            preferencesEditor.putString("banner", "si");
            preferencesEditor.commit();
        } else {
            if (!ctx.preferences.getString("imgURL", "").isEmpty()) {
                ImageView bannerImage = (ImageView) findViewById(R.id.bannerImage);
                Picasso.with(this).load(ctx.preferences.getString("imgURL", "")).fit().centerCrop()
                        .into(bannerImage);
                bannerImage.setTag(ctx.preferences.getString("imgLink", ""));
            }
        }

        LinearLayout retirarLayout = (LinearLayout) findViewById(R.id.retirarLayout);
        retirarLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Switch to next page
                Intent intent =  new Intent(getApplicationContext(), MainActivity.class);
                intent.putExtra("seccion", "sucursal");
                startActivity(intent);

            }
        });

        calificanosLayout = (LinearLayout) findViewById(R.id.calificanosLayout);
        votacionLayout    = (LinearLayout) findViewById(R.id.votacionLayout);
        comentariosLayout = (LinearLayout) findViewById(R.id.comentariosLayout);
        graciasLayout     = (LinearLayout) findViewById(R.id.graciasLayout);
        contenedorEstrellas = (LinearLayout) findViewById(R.id.contenedorEstrellas);
        contenedorComentarios = (LinearLayout) findViewById(R.id.contenedorComentarios);

        // The survey panel is shown only when the launching intent carries showEncuesta=true.
        Boolean flag = getIntent().getBooleanExtra("showEncuesta", false) ;
        if (flag) {
            showCalificanos();
        }

        getCurrentVersion();

    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item)  {
        return menuHandling.onNavigationItemSelected(item, this);
    }

    /**
     * Called from GetPaquetesTask's background thread after the paquetes table has been emptied.
     * Each JSON object becomes one row, with contenido stored as descripcion. If any key is
     * missing, getString throws and the loop stops. The rows inserted up to that point stay, and
     * the counter update and overlay hiding are skipped.
     */
    public void insertPaquetesInDB(JSONArray data) {
        try {
            for (int i = 0; i < data.length(); i++) {
                JSONObject paquete = data.getJSONObject(i);
                ContentValues row = new ContentValues();
                row.put("descripcion", paquete.getString("contenido"));
                row.put("peso",paquete.getString("peso"));
                row.put("costo",paquete.getString("costo"));
                row.put("tracking",paquete.getString("tracking"));
                row.put("estado", paquete.getString("estado"));
                row.put("fecha_recepcion",paquete.getString("fecha_recepcion"));
                row.put("fecha_estimado", paquete.getString("fecha_estimado"));
                row.put("fecha_arribo",paquete.getString("fecha_arribo"));
                row.put("fecha_entregado",paquete.getString("fecha_entregado"));
                row.put("track_gbox", paquete.getString("track_gbox"));

                ctx.db.insertQuery("paquetes", row);
            }

            // Counts only the packages whose estado is sucursal or facturado.
            final Map<String, String> res = ctx.querySingleton("select count(1) as cant from paquetes where estado='sucursal' OR estado = 'facturado'");
            // Posted to the UI thread because this method runs inside doInBackground.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String cant = res.get("cant");
                    // Pads the count to two digits: "7" becomes "07", and "12" stays "12".
                    if (cant.length() < 2)
                        cant = "0" + res.get("cant");
                    else
                        cant = res.get("cant");
                    ((TextView) findViewById(R.id.cantidadPaquetes)).setText(cant);
                    progressBarLayout.setVisibility(View.GONE);
                }
            });
        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Opens MainActivity without a seccion extra.
     */
    public void pauetesButton(View v){
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(intent);
    }

    public void misDatosButton(View v){
        Intent intent = new Intent(getApplicationContext(), Datos.class);
        startActivity(intent);
    }

    public void contactanosButton(View v){
        Intent intent = new Intent(getApplicationContext(), Sucursales.class);
        startActivity(intent);
    }

    /**
     * The tag is set by the banner code. String.valueOf turns a missing tag into "null", which is
     * why that text is rejected. The value cupones opens the Cupones screen, and any other link is
     * opened as a URI with ACTION_VIEW.
     */
    public void promoButton(View v){
        String link = String.valueOf(v.getTag());
        if (!link.isEmpty() && !link.equals("null")) {
            if (link.equals("cupones")) {
                startActivity(new Intent(getApplicationContext(), Cupones.class));
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                startActivity(intent);
            }
        }
    }
    /**
     * Runs on a background thread, like insertPaquetesInDB. A missing key ends the loop and leaves
     * the rows already inserted. The whole table is logged after each insert.
     */
    public void insertSucursalesInDB(JSONArray data) {
        try {
            for (int i = 0; i < data.length(); i++) {
                JSONObject sucursal = data.getJSONObject(i);
                ContentValues row = new ContentValues();
                row.put("emp_id", sucursal.getString("emp_id"));
                row.put("id", sucursal.getString("id"));
                row.put("descripcion", sucursal.getString("descripcion"));
                row.put("direccion", sucursal.getString("direccion"));
                row.put("link", sucursal.getString("link"));
                row.put("html", sucursal.getString("html"));
                ctx.db.insertQuery("sucursales", row);
                Log.d("sucursales", ctx.db.queryList("SELECT * FROM sucursales").toString());
            }
        } catch(JSONException e){
            e.printStackTrace();
        }
    }

    public void salir(View v){
        hideCalificanos();
    }

    /**
     * Each star's tag holds its rank. Stars whose tag is less than or equal to the pressed one are
     * checked: pressing tag 3 checks stars 1 to 3 and unchecks 4 and 5. A tag that is not numeric
     * throws NumberFormatException.
     */
    public void updatePuntuacion(View v){
        ImageButton currentBtn = (ImageButton) v;

        for (int i=0; i < contenedorEstrellas.getChildCount(); i++){
            View childView = contenedorEstrellas.getChildAt(i);
            if (childView instanceof ImageButton) {
                ImageButton tmpBtn = (ImageButton) childView;
                if (Integer.parseInt("" + tmpBtn.getTag()) <= Integer.parseInt("" + currentBtn.getTag())){
                    tmpBtn.setImageDrawable(getResources().getDrawable(R.drawable.star_checked)) ;
                } else {
                    tmpBtn.setImageDrawable(getResources().getDrawable(R.drawable.star_unchecked));
                }
            }
        }
        Log.d("SelectedTag", "" + currentBtn.getTag());
        puntuacion = Integer.parseInt("" + currentBtn.getTag());
        // After 600 ms a rating below 5 opens the comment panel. A rating of 5 goes straight to
        // the thank-you panel, which sends the survey.
        final Timer readingTimer = new Timer();
        readingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The Timer runs on its own thread. Cancelling it after the single run ends that
                // thread, and the panel change is posted to the UI thread.
                readingTimer.cancel();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (puntuacion < 5){
                            showComentarios();
                        } else {
                            showGracias();
                        }
                    }
                });
            }
        }, 600);

    }

    /**
     * Unchecks every ImageButton one level inside the row layouts of contenedorComentarios, then
     * checks the pressed button. Only one comment stays selected, and its integer tag replaces
     * comentario.
     */
    public void selectComentario(View v){

        for (int i=0; i < contenedorComentarios.getChildCount(); i++){
            View childView = contenedorComentarios.getChildAt(i);
            if (childView instanceof LinearLayout) {
                LinearLayout tmpLl = (LinearLayout) childView;
                for (int j=0; j < tmpLl.getChildCount(); j++) {
                    View secondChild = tmpLl.getChildAt(j);
                    if (secondChild instanceof ImageButton) {
                        ImageButton tmpBtn = (ImageButton) secondChild;
                        tmpBtn.setImageDrawable(getResources().getDrawable(R.drawable.comentario_unchecked));
                    }
                }
            }
        }

        ImageButton currentBtn = (ImageButton) v;
        currentBtn.setImageDrawable(getResources().getDrawable(R.drawable.comentario_checked));
        Log.d("SelectedTag", "" + currentBtn.getTag());
        comentario = Integer.parseInt("" + currentBtn.getTag());

    }

    /**
     * Panels are switched by setting both alpha and visibility.
     */
    private void showCalificanos(){
        calificanosLayout.setAlpha(1);
        calificanosLayout.setVisibility(View.VISIBLE);
    }

    private void showComentarios(){
        votacionLayout.setAlpha(0);
        votacionLayout.setVisibility(View.GONE);
        comentariosLayout.setAlpha(1);
        comentariosLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Sends the survey right away with the current puntuacion and with comentario as it stands,
     * which is 0 if no comment was chosen.
     */
    private void showGracias(){
        new SendEncuestaTask().execute();
        votacionLayout.setAlpha(0);
        votacionLayout.setVisibility(View.GONE);
        comentariosLayout.setAlpha(0);
        comentariosLayout.setVisibility(View.GONE);
        graciasLayout.setAlpha(1);
        graciasLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Handler for sending from the comment panel. It sends the current values and shows the
     * thank-you panel, the same steps as showGracias.
     */
    public void Enviar(View v){
        new SendEncuestaTask().execute();
        votacionLayout.setAlpha(0);
        votacionLayout.setVisibility(View.GONE);
        comentariosLayout.setAlpha(0);
        comentariosLayout.setVisibility(View.GONE);
        graciasLayout.setAlpha(1);
        graciasLayout.setVisibility(View.VISIBLE);
    }

    private void hideCalificanos(){
        calificanosLayout.setAlpha(0);
        calificanosLayout.setVisibility(View.GONE);
    }

    //for updates
    String currentVersion, latestVersion;
    Dialog dialog;

    /**
     * currentVersion must be set before GetLatestVersion starts, because its onPostExecute
     * compares against it.
     */
    private void getCurrentVersion() {
        PackageManager pm = this.getPackageManager();
        PackageInfo pInfo = null;

        try {
            pInfo = pm.getPackageInfo(this.getPackageName(), 0);

        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        currentVersion = pInfo.versionName;

        new GetLatestVersion().execute();
    }


    private class GetLatestVersion extends AsyncTask<String, String, JSONObject> {
        private ProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            try{
                //It retrieves the latest version from the body of the version check page
                String versionCheckUrl = getString(R.string.server_address) + "/check_version.php?id=py.com.mambo.globalbox";
                Document doc = Jsoup.connect(versionCheckUrl).get();
                latestVersion = doc.getElementsByTag("body").html();
            }catch (Exception e){
                e.printStackTrace();
            }
            return new JSONObject();
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
                Log.d("currentVersion: ", "" + currentVersion);
                Log.d("latestVersion: ", "" + latestVersion);
                if(latestVersion!=null){
                    // Any difference shows the dialog, whatever the direction. For example,
                    // installed 1.2 and server 1.3 prompt, and 1.3 against 1.2 prompts too. Letter
                    // case is ignored.
                    if(!currentVersion.equalsIgnoreCase(latestVersion)){
                        if(!isFinishing()){ //do not show the dialog on a finishing activity
                            showUpdateDialog();
                        }
                    }
                } else {
                    super.onPostExecute(jsonObject);
                }
        }
    }

    /**
     * The dialog cannot be cancelled. Its only button opens the store page through a market: URI
     * and then dismisses the dialog, which is kept in the dialog field.
     */
    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);
        builder.setTitle("¡Actualización disponible!");
        builder.setMessage("Se recomienda actualizar la aplicación para una mejor experiencia de usuario");

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=py.com.mambo.globalbox")));
                dialog.dismiss();
            }
        });

        builder.setCancelable(false);
        dialog = builder.show();
    }

    //SEND DATA
    private class SendEncuestaTask extends AsyncTask<String, Integer, String> {
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Builds {cliente_id_fk, puntuacion, comentarios} from the activity fields and posts it
         * through ctx.sendEncuesta. The toast in onPostExecute appears whatever the response is.
         */
        protected String doInBackground(String... params) {
            JSONObject obj = new JSONObject();

            try {
                obj.put("cliente_id_fk", clienteGb);
                obj.put("puntuacion", puntuacion);
                obj.put("comentarios", comentario);

                Log.d("obj", obj.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }

            String jsonResult = ctx.sendEncuesta("save_encuesta", obj);
            publishProgress(0);
            return jsonResult;
        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            Toast.makeText(Home.this, "Datos enviados", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Started by GetPaquetesTask once packages are stored. A null or "false" response leaves the
     * local tables as they are.
     */
    private class GetCuponesTask extends AsyncTask<String, Integer, String> {
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(String... params) {
            String api = params[0];
            String jsonString = ctx.getPaquetesData(api, clienteGb, 0);
            if (jsonString != null && !jsonString.equals("false")) {
                try {
                    JSONArray data = new JSONArray(jsonString);
                    ctx.db.executeQuery("delete from sucursales");
                    insertSucursalesInDB(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return jsonString;
        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            // Hides the overlay when the package chain ends, including when insertPaquetesInDB did
            // not reach its own hide step.
            progressBarLayout.setVisibility(View.GONE);
        }
    }

    private class GetSucursalesTask extends AsyncTask<String, Integer, String> {
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * The sucursales table is cleared and refilled only when the response is neither null nor
         * "false", so a failed fetch keeps the previous rows.
         */
        protected String doInBackground(String... params) {
            String api = params[0];
            String jsonString = ctx.getData("get_sucursales_app", clienteGb);
            if (jsonString != null && !jsonString.equals("false")) {
                try {
                    JSONArray data = new JSONArray(jsonString);
                    ctx.db.executeQuery("delete from sucursales");
                    insertSucursalesInDB(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return jsonString;
        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        protected void onPostExecute(String response) {
            super.onPostExecute(response);
        }
    }

    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }

    /**
     * Expects a JSON object with path, link and promo_name. path is appended to serverUrl, and all
     * three values are cached in preferences for later launches.
     */
    private class GetBannerTask extends AsyncTask<String, Integer, String> {
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(String... params) {
            String api = params[0];
            String jsonString = ctx.getData(api, clienteGb);
            publishProgress(0);
            return jsonString;
        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            try {
                if (response != null) {
                    JSONObject data = new JSONObject(response);
                    ImageView bannerImage = (ImageView) findViewById(R.id.bannerImage);
                    String imgURL = ctx.serverUrl + "/" + data.getString("path");

                    SharedPreferences.Editor editor = ctx.preferences.edit();
                    editor.putString("imgURL", imgURL);
                    editor.putString("imgLink", data.get("link").toString());
                    editor.putString("promoName", data.get("promo_name").toString());
                    editor.commit();

                    Picasso.with(Home.this).load(imgURL).into(bannerImage);
                    // The link stored in the tag is what promoButton opens.
                    bannerImage.setTag(data.get("link"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears and refills the paquetes table on a background thread only when a usable response
     * arrives. Its onPostExecute starts the coupon fetch.
     */
    private class GetPaquetesTask extends AsyncTask<String, Integer, String> {
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(String... params) {
            String api = params[0];
            String jsonString = ctx.getPaquetesData(api, clienteGb, 0);
            if (jsonString != null && !jsonString.equals("false")) {
                try {
                    JSONArray data = new JSONArray(jsonString);
                    ctx.db.executeQuery("delete from paquetes");
                    insertPaquetesInDB(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return jsonString;
        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            new GetCuponesTask().execute("cupones_app");
        }
    }

}
