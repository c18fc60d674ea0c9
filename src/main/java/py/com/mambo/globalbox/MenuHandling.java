/*
 * Shared drawer logic for activities. initializeMenu makes the toolbar the action bar and attaches
 * a drawer toggle, and onNavigationItemSelected maps each menu id to a target screen, starting it
 * and finishing the calling activity. The logout item first clears stored account data and
 * preferences, then opens LoginActivity. Both methods expect the activity's layout to contain
 * R.id.drawer_layout, and initializeMenu also needs R.id.toolbar.
 */
package py.com.mambo.globalbox;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

public class MenuHandling {

    public boolean onNavigationItemSelected(MenuItem item, Activity currentActivity) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Each branch starts its target and finishes the caller, so moving through the menu does
        // not pile screens on the back stack; choosing paquetes from MainActivity restarts it.
        if (id == R.id.home) {
            currentActivity.startActivity(new Intent(currentActivity, Home.class));
            currentActivity.finish();

        } else if (id == R.id.paquetes) {
            currentActivity.startActivity(new Intent(currentActivity, MainActivity.class));
            currentActivity.finish();

        } else if (id == R.id.direccionMiami) {

            currentActivity.startActivity(new Intent(currentActivity, DireccionMiamiActivity.class));
            currentActivity.finish();

        } else if (id == R.id.cambioSucursal) {
            currentActivity.startActivity(new Intent(currentActivity, Cambio_sucursal.class));
            currentActivity.finish();

        } else if (id == R.id.faqMenuButton) {
            currentActivity.startActivity(new Intent(currentActivity, FAQ.class));
            currentActivity.finish();

        } else if (id == R.id.sucursalesMenuButton) {
            currentActivity.startActivity(new Intent(currentActivity, Sucursales.class));
            currentActivity.finish();

        } else if (id == R.id.cuponesMenuButton) {

            currentActivity.startActivity(new Intent(currentActivity, Cupones.class));
            currentActivity.finish();

        } else if (id == R.id.cerrarSesionMenuButton) {

            // Logout opens its own helper on the given activity and closes it before leaving.
            Ctx ctx = new Ctx(currentActivity);
            ctx.connectDb();
            // Clear previous account info on DB
            ctx.db.executeQuery("delete from cliente");
            ctx.db.executeQuery("delete from paquetes");
            // Read before the clear below, which would otherwise erase it; it only decides which
            // log line is written.
            boolean sentToken = ctx.preferences.getBoolean("sentTokenToServer", false);
            // Unlog the account
            ctx.preferences.edit().clear().commit();
            Log.d("ctx.preferenes", ctx.preferences.getString("logged_in", ""));
            // Unsend Token User to the server
            ctx.preferences.edit().putBoolean("sentTokenToServer", false).apply();
            if (sentToken) {
                Log.d("token en cerrar sesion", "true");
            } else {
                Log.d("token en cerrar sesion", "false");
            }
            ctx.closeDB();
            // Open Login activity and close current
            currentActivity.startActivity(new Intent(currentActivity, LoginActivity.class)); // Open login
            currentActivity.finish(); // Close current
        }

        // The drawer is closed after any item, including ids with no branch, and the method always
        // reports the selection as handled.
        DrawerLayout drawer = (DrawerLayout) currentActivity.findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    public void initializeMenu(AppCompatActivity activity) {

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);
        // The title is blanked on both the action bar and the toolbar.
        activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setTitle("");
        toolbar.setSubtitle("");

        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                activity, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle listens to the drawer to keep the toolbar icon in step with it, and syncState
        // matches the icon to the drawer's current state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();
    }
}
