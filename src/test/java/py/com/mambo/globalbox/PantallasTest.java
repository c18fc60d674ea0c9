/*
 * Checks the branches and FAQ pages, the coupons list, the navigation menu with log out, and the
 * two Firebase token uploads. Each test first logs in or calls home(), so the client row and,
 * where needed, the branches exist. Background work is awaited with waitFor on a visible result,
 * and what the app sent is read back from the server's stored requests by endpoint name.
 */
package py.com.mambo.globalbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 15 to 20: branches, FAQ, coupons, menu and log out, token refresh, device registration. */
public class PantallasTest extends AppTest {

    static String html(android.app.Activity activity) {
        // Robolectric records the last HTML handed to loadDataWithBaseURL, which is how both pages
        // fill their web view.
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void branchesAndFaqShowTheirHtml() throws Exception {
        // home() waits until all four branches are stored, which the branches page then renders.
        home();
        String sucursales = html(start(Sucursales.class));
        for (String sucursal : new String[]{"CENTRAL", "SAN LORENZO", "DELIVERY", "GLOBALPASS VIM"}) {
            // Every branch name must appear as its own h2 heading.
            assertTrue(sucursales.contains("<h2>" + sucursal + "</h2>"));
        }
        assertTrue(html(start(FAQ.class)).contains(app.getString(R.string.faq_text)));
    }

    @Test
    public void couponsListTheClientsCodes() throws Exception {
        login("1001", "clave1001");
        // Login alone is enough, because Cupones needs only the gb in cliente.
        ListView cupones = start(Cupones.class).findViewById(R.id.cuponesListView);
        // The count grows only after the background task's reply has been parsed.
        waitFor(() -> cupones.getCount() == 2);
        // A ListView under Robolectric creates no child rows until asked, so getChildAt would
        // answer null without this.
        shadowOf(cupones).populateItems();
        // The codes must keep the order in which the server lists them.
        assertEquals("NAVIDAD10", ((TextView) cupones.getChildAt(0).findViewById(R.id.codigoTextView)).getText());
        assertEquals("ENVIOGRATIS", ((TextView) cupones.getChildAt(1).findViewById(R.id.codigoTextView)).getText());
    }

    @Test
    public void eachMenuItemOpensItsScreenAndLogOutForgetsTheClient() throws Exception {
        Home home = home();
        NavigationView menu = home.findViewById(R.id.nav_view);
        int[] items = {R.id.home, R.id.paquetes, R.id.direccionMiami, R.id.cambioSucursal, R.id.faqMenuButton,
                R.id.sucursalesMenuButton, R.id.cuponesMenuButton};
        // Parallel to items: the entry at each index is the screen that menu item must start, as
        // nextScreen names it.
        String[] screens = {"Home", "MainActivity", "DireccionMiamiActivity", "Cambio_sucursal", "FAQ", "Sucursales", "Cupones"};
        for (int i = 0; i < items.length; i++) {
            menu.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i], nextScreen());
        }
        menu.getMenu().performIdentifierAction(R.id.cerrarSesionMenuButton, 0);
        assertEquals("LoginActivity", nextScreen());
        // Log out must empty the client and package tables and drop the login flags, so the
        // launcher then routes to login.
        assertTrue(home.ctx.queryList("select * from cliente").isEmpty());
        assertTrue(home.ctx.queryList("select * from paquetes").isEmpty());
        assertFalse(home.ctx.preferences.contains("logged_in"));
        assertFalse(home.ctx.preferences.contains("gb"));
        assertEquals("LoginActivity", launch());
    }

    @Test
    public void aTokenRefreshIsUploadedForALoggedInClientOnly() throws Exception {
        FirebaseInstanceIDService service = Robolectric.buildService(FirebaseInstanceIDService.class).create().get();
        service.onTokenRefresh();
        // There is no reply to wait for, so a fixed pause gives any upload time to arrive before
        // checking that none did.
        Thread.sleep(300);
        assertTrue(server.stored("upload_token").isEmpty());

        login("1001", "clave1001");
        service.onTokenRefresh();
        waitFor(() -> server.stored("upload_token").size() == 1);
        Map<String, String> token = server.stored("upload_token").get(0);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), token.get("token"));
        // uuid "1" is the client id that LoginActivity saved when 1001 logged in.
        assertEquals("1", token.get("uuid"));
    }

    @Test
    public void homeRegistersTheDeviceForTheClient() throws Exception {
        home();
        // Robolectric records started services without running them, so the test builds the
        // service from that intent and calls onHandleIntent itself.
        Intent registro = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), registro.getComponent().getClassName());
        RegistrationIntentService service = Robolectric.buildIntentService(RegistrationIntentService.class, registro).create().get();
        service.onHandleIntent(registro);
        waitFor(() -> server.stored("save_token_app").size() == 1);
        Map<String, String> token = server.stored("save_token_app").get(0);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), token.get("token"));
        assertEquals("1", token.get("cliente_id"));
        assertEquals("android", token.get("device_type"));
    }
}
