/*
 * Launch screen that checks runtime permissions on each resume and, once they are granted, opens
 * the login or home screen after a 1.5 second delay. inicializar does a one-time database rebuild
 * guarded by a preference flag. It then posts a delayed Runnable that picks the next activity from
 * the logged_in preference. onPause uses the same Handler to cancel that pending Runnable.
 */
package py.com.mambo.globalbox;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;

public class Splash extends Activity {
    Ctx ctx;

    private final int SPLASH_DISPLAY_LENGTH = 1500;
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        ctx = new Ctx(this);
        ctx.connectDb();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without permissions only the request is made; navigation waits until a later onResume
        // finds them granted.
        if (!ctx.tienePermisosOtorgados(this)) {
            Log.d("denegado","denegado");
            ctx.pedirTodosLosPermisos(this);
        } else {
            Log.d("otorgado","otorgado");
            inicializar();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The delayed navigation is dropped; onResume posts it again on return.
        handler.removeCallbacksAndMessages(null);
    }

    void inicializar() {
        SharedPreferences.Editor editor = ctx.preferences.edit();
        editor.putString("banner", "no");
        editor.commit();
        // The flag defaults to "no", so the first run rebuilds and reconnects the database and
        // removes logged_in, which sends the user to login below.
        String popup = ctx.preferences.getString("2.3.9", "no");
        if (popup.equals("no")) {
            ctx.db.forceCreateDataBase();
            ctx.connectDb();
            editor.putString("2.3.9", "si");
            editor.remove("logged_in");
            editor.commit();
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String logueado = ctx.preferences.getString("logged_in", "");
                // Only an empty logged_in value leads to login; any non-empty value, not just
                // "si", opens Home.
                if (logueado.isEmpty() && !logueado.equals("si")) {

                    try {
                        ctx.db.executeQuery("delete from cliente");
                    } catch (SQLiteException e) {
                        ctx.db.forceCreateDataBase();
                        ctx.connectDb();
                    }

                    Intent intent = new Intent(Splash.this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(Splash.this, Home.class);
                    startActivity(intent);
                }
                // Finishing drops the splash so Back will not return to it, and the database is
                // closed after the last query here.
                finish();
                ctx.closeDB();
            }
        }, SPLASH_DISPLAY_LENGTH);
    }
}
