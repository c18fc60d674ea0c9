/*
 * Displays the client's name and GB number on an address screen, read once from the first cliente
 * row when the activity is created. It keeps its own Ctx, opening the database in onCreate and
 * closing it in onDestroy. Navigation drawer selections are handed to a MenuHandling instance.
 */
package py.com.mambo.globalbox;

import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import java.util.Map;

public class DireccionMiamiActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    Ctx ctx;
    MenuHandling menuHandling;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_direccion_miami);
        ctx = new Ctx(this);
        ctx.connectDb();
        menuHandling = new MenuHandling();
        menuHandling.initializeMenu(this);
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        Map<String, String> clienteMap = ctx.querySingleton("select nombre, gb from cliente limit 1");
        Log.d("cliente", clienteMap.toString());
        TextView nombreTextView = (TextView) findViewById(R.id.nombreDireccion);
        nombreTextView.setText("Nombre (Name): " + clienteMap.get("nombre") + " GB" + clienteMap.get("gb"));
        TextView direccionTextView = (TextView) findViewById(R.id.gbDireccion);
        direccionTextView.setText("Dirección 2 (Address 2): GB" + clienteMap.get("gb"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ctx.closeDB();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        return menuHandling.onNavigationItemSelected(item, this);
    }
}
