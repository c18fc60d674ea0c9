/*
 * Shows the user's packages in four collapsible sections (miami, transito, sucursal, retirado),
 * built from rows of the local paquetes table, and refreshes that table from the server each time
 * the screen starts. onCreate connects the database helper, sets up the navigation drawer and
 * accordion, and draws whatever is already stored; the "seccion" extra may open one section.
 * onStart then runs GetPaquetesTask when a network is present. The task fetches the package list
 * in the background and replaces the table contents, then redraws the sections on the UI thread
 * through updatePaquetesLayout, which clears and refills the four lists with clickable rows.
 * Tapping a row reloads that package by id and opens PaqueteDetailPopup with its fields.
 */
package py.com.mambo.globalbox;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Created and connected in onCreate, then shared by updatePaquetesLayout, the row click
     * handlers and the background task.
     */
    Ctx ctx;
    MenuHandling menuHandling;
    /**
     * Section containers toggled by the accordion; hideOthersLayout expects the first child of
     * each to be a LinearLayout holding the rows.
     */
    ScrollView miamiLayout, transitoLayout, sucursalLayout, retiradoLayout;
    Button miamiButton, sucursalButton, transitoButton, retiradoButton;
    /**
     * Header views shown only while their matching section is open.
     */
    LinearLayout miamiTittleLayout,  transitoTittleLayout, sucursalTittleLayout, retiradoTittleLayout;
    /**
     * The gb column of the first cliente row, read in onCreate before onStart launches the task
     * that sends it with the package request.
     */
    String clienteGb;
    /**
     * Overlay shown while GetPaquetesTask runs; it is hidden in onPostExecute, or directly in
     * onStart when offline.
     */
    RelativeLayout progressBarLayout;
    SwipeRefreshLayout swipeLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ctx = new Ctx(this);
        // Must be connected before updatePaquetesLayout below, which queries the paquetes table.
        ctx.connectDb();

        menuHandling = new MenuHandling();
        menuHandling.initializeMenu(this);

        progressBarLayout = (RelativeLayout) findViewById(R.id.progressBarLayoutMain);
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Has to run before the seccion handling, because paintOthersButtons and hideOthersLayout
        // use the button and layout fields it assigns.
        startAccordion();
        // Draws the stored rows so the sections have content before the network refresh finishes.
        updatePaquetesLayout();

        Intent intento = getIntent();
        String seccion = intento.getStringExtra("seccion");
        // && binds tighter than ||, so each side carries its own null check; "sucursal" and
        // "asuncion" both open the sucursal section, while a missing or other value leaves the
        // sections as the layout defines them.
        if (seccion != null && seccion.equals("sucursal") || seccion != null && seccion.equals("asuncion")) {
            paintOthersButtons(sucursalButton);
            hideOthersLayout(sucursalLayout, sucursalTittleLayout);
        } else if (seccion != null && seccion.equals("miami")) {
            paintOthersButtons(miamiButton);
            hideOthersLayout(miamiLayout, miamiTittleLayout);
        }

        clienteGb = ctx.querySingleton("select * from cliente limit 1").get("gb");
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so coming back to this screen fetches the list again.
        if (isNetworkAvailable()) {
            // ctx.apiUrl reaches doInBackground as params[0].
            new GetPaquetesTask().execute(ctx.apiUrl);

        } else{
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
            builder.setMessage("Se requiere una conexión a internet para ver el estado de sus paquetes. Code: 001")
                    .setTitle("No hay conexión");

            AlertDialog dialog = builder.create();
            dialog.show();

            // When offline, the stored rows are redrawn and the progress overlay is hidden,
            // because the task that would hide it never runs.
            updatePaquetesLayout();
            progressBarLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer and only leaves the screen when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed without any action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        return menuHandling.onNavigationItemSelected(item, this);
    }


    /* ---------- Network Verification ----------*/
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when an active network exists and reports itself connected; with no active
        // network, getActiveNetworkInfo gives null and the result is false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    /* ---------- Accordion de Estados ---------- */
    public void hideOthersLayout(ScrollView currentLayout, LinearLayout currentTittle){

        // Hides every section and title, then shows only the chosen pair, so at most one section
        // is open at a time.
        transitoLayout.setVisibility(View.GONE);
        miamiLayout.setVisibility(View.GONE);
        sucursalLayout.setVisibility(View.GONE);
        retiradoLayout.setVisibility(View.GONE);

        miamiTittleLayout.setVisibility(View.GONE);
        transitoTittleLayout.setVisibility(View.GONE);
        sucursalTittleLayout.setVisibility(View.GONE);
        retiradoTittleLayout.setVisibility(View.GONE);

        currentTittle.setVisibility(View.VISIBLE);
        currentLayout.setVisibility(View.VISIBLE);

        // Rows live in the ScrollView's first child. When it is empty, the title is hidden again
        // and a centered "No hay paquetes" label is added, so a later call finds one child and
        // adds no second label.
        LinearLayout ll = (LinearLayout) currentLayout.getChildAt(0);
        if(ll.getChildCount() == 0) { // If There Are Not Any Packets
            currentTittle.setVisibility(View.GONE);
            TextView tv = new TextView(this);
            tv.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(Color.WHITE);
            tv.setText("No hay paquetes");
            ll.addView(tv);
        }
    }
    public void paintOthersButtons(Button currentButton) {

        // All four buttons are reset to white, then the chosen one is highlighted in yellow (rgb
        // 255, 255, 60).
        miamiButton.setTextColor(Color.WHITE);
        transitoButton.setTextColor(Color.WHITE);
        sucursalButton.setTextColor(Color.WHITE);
        retiradoButton.setTextColor(Color.WHITE);

        currentButton.setTextColor(Color.rgb(255,255,60));
    }
    public void setOnclickAccordionButton(final Button currentButton, final ScrollView currentLayout, final LinearLayout currentTittle) {

        currentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tapping the button of the open section collapses it and leaves every section
                // closed; tapping a closed one opens it and closes the rest through the two
                // helpers.
                if(currentLayout.getVisibility() == View.VISIBLE){
                    currentLayout.setVisibility(View.GONE);
                    currentTittle.setVisibility(View.GONE);
                    currentButton.setTextColor(Color.WHITE);
                } else {
                    paintOthersButtons(currentButton);
                    hideOthersLayout(currentLayout, currentTittle);
                }
            }
        });

    }
    public void startAccordion(){

        // Looks up every section, title and button and binds each button to its pair; any call to
        // the accordion helpers needs these fields set first.
        miamiLayout = (ScrollView) findViewById(R.id.miami_layout);
        transitoLayout = (ScrollView) findViewById(R.id.transito_layout);
        sucursalLayout = (ScrollView) findViewById(R.id.sucursal_layout);
        retiradoLayout = (ScrollView) findViewById(R.id.retirado_layout);

        miamiTittleLayout = (LinearLayout) findViewById(R.id.miami_tittle);
        transitoTittleLayout = (LinearLayout) findViewById(R.id.transito_tittle);
        sucursalTittleLayout = (LinearLayout) findViewById(R.id.sucursal_tittle);
        retiradoTittleLayout = (LinearLayout) findViewById(R.id.retirado_tittle);

        miamiButton = (Button) findViewById(R.id.miami_button);
        setOnclickAccordionButton(miamiButton, miamiLayout, miamiTittleLayout);

        transitoButton = (Button) findViewById(R.id.transito_button);
        setOnclickAccordionButton(transitoButton, transitoLayout,transitoTittleLayout);

        sucursalButton = (Button) findViewById(R.id.sucursal_button);
        setOnclickAccordionButton(sucursalButton, sucursalLayout, sucursalTittleLayout);

        retiradoButton = (Button) findViewById(R.id.retirado_button);
        setOnclickAccordionButton(retiradoButton, retiradoLayout, retiradoTittleLayout);
    }


    /* ---------- Vista de Paquetes ---------- */
    public void addRowLayout(String descripcion, String costo, LinearLayout rowLayout, String packageID){

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot false so the row takes its layout params from rowLayout but
        // is added explicitly below.
        View linearLayout = inflater.inflate(R.layout.paquete_row, rowLayout, false);

        // The tag carries the package id, which the click handler reads back to look up the row.
        linearLayout.setTag(packageID);

        TextView descripcionText = (TextView) linearLayout.findViewById(R.id.descripcion_row);
        TextView costoText = (TextView) linearLayout.findViewById(R.id.costo_row);

        descripcionText.setText(descripcion);
        costoText.setText(costo);

        rowLayout.addView(linearLayout);

        // Making Row Clickable and Adding On Click Listener
        linearLayout.setClickable(true);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Get info of the selected package
                Map<String, String> selectedPack = ctx.querySingleton("SELECT * FROM paquetes WHERE id = " + v.getTag().toString());

                // The package is read from the database again at click time, so the popup shows
                // the latest stored values. If exce_peso is null in that row, only an
                // "Actualizando datos" toast appears.
                if (selectedPack.get("exce_peso") != null) { // Open the Package Popup with detailed information
                    Intent intent = new Intent(MainActivity.this, PaqueteDetailPopup.class);

                    intent.putExtra("paqueteID", v.getTag().toString());
                    intent.putExtra("descripcion", selectedPack.get("descripcion"));
                    intent.putExtra("peso", selectedPack.get("peso"));
                    intent.putExtra("costo", selectedPack.get("costo"));
                    // exce_peso is passed on only when it is not the text "null", "<null>" or
                    // empty, so the popup gets either a real value or no extra at all.
                    if (selectedPack.get("exce_peso") != null && !selectedPack.get("exce_peso").equals("null") && !selectedPack.get("exce_peso").equals("<null>") && !selectedPack.get("exce_peso").equals("")) {
                        intent.putExtra("exce_peso", selectedPack.get("exce_peso"));
                    }
                    // These two extras are left out when the column value is null.
                    if (selectedPack.get("precio_volumetrico") != null ) {
                        intent.putExtra("precio_volumetrico", selectedPack.get("precio_volumetrico"));
                    }
                    if (selectedPack.get("costo_total") != null) {
                        intent.putExtra("costo_total", selectedPack.get("costo_total"));
                    }
                    intent.putExtra("tracking", selectedPack.get("tracking"));
                    intent.putExtra("track_gbox", selectedPack.get("track_gbox"));
                    intent.putExtra("estado", selectedPack.get("estado"));
                    intent.putExtra("fecha_recepcion", selectedPack.get("fecha_recepcion"));
                    intent.putExtra("fecha_estimado", selectedPack.get("fecha_estimado"));
                    intent.putExtra("fecha_arribo", selectedPack.get("fecha_arribo"));
                    intent.putExtra("fecha_entregado", selectedPack.get("fecha_entregado"));

                    startActivity(intent);

                } else {
                    Log.d("TOAST", "Make it");
                    Toast.makeText(MainActivity.this, "Actualizando datos", Toast.LENGTH_LONG).show();
                }
            }
        });

    }
    public void updatePaquetesLayout(){

        // Clearing first keeps repeated calls (onCreate, offline onStart, onPostExecute) from
        // adding duplicate rows.
        clearPaquetesLayout();

        ArrayList<Map<String, String>> paquetesList = ctx.queryList("select * from paquetes");

        for(int i = 0; i < paquetesList.size(); i++) {

            Map<String, String> paqueteMap = paquetesList.get(i);

            String estado = paqueteMap.get("estado");
            String descripcion = paqueteMap.get("descripcion");
            if (descripcion.equals("null")) { // If the DB dont have a valid paquete descripcion
                descripcion = paqueteMap.get("tracking"); // Es solo proteccion por si de la api no llega esto
            }
            String costo = paqueteMap.get("costo_total");
            LinearLayout currentLayout = null;
            int estadoFlag = -1;

            // Two steps map estado to a list: first a string to a flag, then a flag to a view. For
            // example "en_ruta", "transito" and "asuncion" (1 to 3) go to the transito list,
            // "sucursal" and "facturado" (4 and 5) go to sucursal, and "entregado" goes to
            // retirado.
            switch(estado) {
                case "miami":
                    estadoFlag = 0;
                    break;
                case "en_ruta":
                    estadoFlag = 1;
                    break;
                case "transito":
                    estadoFlag = 2;
                    break;
                case "asuncion":
                    estadoFlag = 3;
                    break;
                case "sucursal":
                    estadoFlag = 4;
                    break;
                case "facturado":
                    estadoFlag = 5;
                    break;
                case "entregado":
                    estadoFlag = 6;
                    break;
            }

            switch (estadoFlag) {
                case 0:
                    currentLayout = (LinearLayout) findViewById(R.id.miami_linearLayout);
                    break;
                case 1:
                case 2:
                case 3:
                    currentLayout = (LinearLayout) findViewById(R.id.transito_linearLayout);
                    break;
                case 4:
                case 5:
                    currentLayout = (LinearLayout) findViewById(R.id.sucursal_linearLayout);
                    break;
                case 6:
                    currentLayout = (LinearLayout) findViewById(R.id.retirado_linearLayout);
                    break;
                default:
                    // An estado that matches no case keeps the flag at -1 and the row is skipped,
                    // so addRowLayout never gets a null layout.
                    continue;
                }

            // The cost is shown with a "$ " prefix, so a costo_total of 12.5 displays "$ 12.5";
            // the id becomes the row's tag.
            addRowLayout(descripcion, "$ " + costo, currentLayout, paqueteMap.get("id"));
        }
    }


    /* ---------- Functional Buttons ---------- */
    public void deliveryIntent(View view){
        // Opens delivery on top of this screen, which stays on the back stack; the View argument
        // is not used.
        Intent intent = new Intent(getApplicationContext(), Delivery_activity.class);
        startActivity(intent);
    }
    public void autorizacionButton(View view){
        Intent intent = new Intent(getApplicationContext(), Autorizacion.class);
        // Unlike deliveryIntent, this finishes the current screen, so Back from Autorizacion does
        // not return here.
        startActivity(intent);
        finish();
    }


    /* ---------- DATABASE Updates ----------*/
    public void insertPaquetesInDB(JSONArray jsonArray){

        ContentValues values;
        JSONObject row;

        try {
            // Each JSON object becomes one row. The server key "contenido" is stored as the
            // descripcion column, and every other field keeps its name.
            for (int i = 0; i < jsonArray.length(); i++) {
                row = jsonArray.getJSONObject(i);
                values = new ContentValues();
                values.put("descripcion", row.getString("contenido"));
                values.put("peso", row.getString("peso"));
                values.put("costo", row.getString("costo"));
                values.put("tracking", row.getString("tracking"));
                values.put("estado", row.getString("estado"));
                values.put("fecha_recepcion", row.getString("fecha_recepcion"));
                values.put("fecha_estimado", row.getString("fecha_estimado"));
                values.put("fecha_arribo", row.getString("fecha_arribo"));
                values.put("fecha_entregado", row.getString("fecha_entregado"));
                values.put("track_gbox", row.getString("track_gbox"));
                values.put("exce_peso", row.getString("exce_peso"));
                values.put("precio_volumetrico", row.getString("precio_volumetrico"));
                values.put("costo_total", row.getString("costo_total"));

                ctx.db.insertQuery("paquetes", values);
            }

        } catch (JSONException e) {
            // A missing key throws here as an unchecked exception. doInBackground catches it and
            // returns "No", and rows inserted before the failing object stay in the table.
            throw new RuntimeException(e);
        }

    }
    /**
     * doInBackground runs off the UI thread, while onPreExecute and onPostExecute run on it. The
     * result is "No" when parsing or inserting throws, and "ya esta" otherwise.
     */
    private class GetPaquetesTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before the background work starts and hidden again in onPostExecute.
            progressBarLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {

            // Getting the data from gbox web server
            String url = params[0];
            String result = ctx.getPaquetesData(url, clienteGb, 0);


            /////////////////////// Get Sucursales Location //////////////////////////////
            List<NameValuePair> sucursalesParameters = new ArrayList<>();
            sucursalesParameters.add(new BasicNameValuePair("getListGboxSucu", "true"));
            String jsonContentSucursal = ctx.requestToApi("json", sucursalesParameters);
            Log.d("sucursales", jsonContentSucursal);
            /////////////////////////////////////////////////////////////////////////////////


            // Updating paquetes db

            if(result != null && !result.equals("false")) { // Means that the server might send the info
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    // The table is emptied only after the response parses as a JSON array, so a
                    // malformed response throws first and leaves the old rows in place.
                    ctx.db.executeQuery("delete from paquetes");
                    insertPaquetesInDB(jsonArray);
                } catch (Exception e) {
                    e.printStackTrace();
                    return "No";
                }
            } else { // Cliente no logeado correctamente
                // A null or "false" result still empties the table, so the sections are redrawn
                // with no packages.
                ctx.db.executeQuery("delete from paquetes");
            }

            return "ya esta";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The redraw happens for every result, so after "No" the screen shows whatever rows
            // remain in the table.
            updatePaquetesLayout();
            progressBarLayout.setVisibility(View.GONE);

            // Only the "No" result brings up the connection dialog.
            if (result.equals("No")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
                builder.setMessage("No se pudo establecer conexión con el servidor. Verifique su conexión a internet e inténtelo nuevamente. Code: 131")
                        .setTitle("No hay conexión");

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }
    void clearPaquetesLayout() {
        // These locals shadow the ScrollView fields of the same names; they are the inner lists
        // that rows are added to.
        LinearLayout miamiLayout, transitoLayout, sucursalLayout, retiradoLayout;

        miamiLayout = (LinearLayout) findViewById(R.id.miami_linearLayout);
        transitoLayout = (LinearLayout) findViewById(R.id.transito_linearLayout);
        sucursalLayout = (LinearLayout) findViewById(R.id.sucursal_linearLayout);
        retiradoLayout = (LinearLayout) findViewById(R.id.retirado_linearLayout);

        // Emptying the lists here also removes any "No hay paquetes" labels added earlier.
        miamiLayout.removeAllViews();
        transitoLayout.removeAllViews();
        sucursalLayout.removeAllViews();
        retiradoLayout.removeAllViews();
    }



}
