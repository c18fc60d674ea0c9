/*
 * Checks the first user flows end to end under Robolectric: splash and permissions, login, the
 * home screen's links, the update offer, and the satisfaction survey. The test server, app context
 * and helpers (launch, login, home, nextScreen, waitFor, click, text) come from AppTest.
 * nextScreen() names the screen or URI of the activity started next, so tests read it right after
 * each action. Server state is used both ways: tests set server.version and read server.stored()
 * to see what the app sent.
 */
package py.com.mambo.globalbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 5: start, log in, home, update check, survey. */
public class StartTest extends AppTest {

    @Test
    public void firstRunAsksForThePermissionsThenOpensLogin() {
        // Both permissions start denied, so Splash must ask for them before going on.
        shadowOf(app).denyPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
        assertArrayEquals(new String[]{Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE},
                shadowOf(splash.get()).getLastRequestedPermission().requestedPermissions);
        // The permission prompt shows up as a started activity with the system request-permissions
        // action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextScreen());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // With the permissions still denied, 1.5 s of main-looper time passes and no further
        // screen opens.
        assertNull(nextScreen());

        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // With the permissions now granted, a pause and resume makes the splash go on to
        // LoginActivity after the same 1.5 s wait.
        splash.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("LoginActivity", nextScreen());
        // The local database file exists by the time login opens.
        assertTrue(app.getDatabasePath("db.sqlite").exists());
    }

    @Test
    public void aLoggedInClientStartsAtHomeAndNobodyElse() throws Exception {
        assertEquals("LoginActivity", launch());
        login("1001", "clave1001");
        assertEquals("Home", nextScreen());
        // A second launch after a successful login goes straight to Home, so the logged-in state
        // outlives the first activity.
        assertEquals("Home", launch());
    }

    @Test
    public void loginStoresTheClientOnlyForTheRightPassword() throws Exception {
        // An empty password never reaches the check and only prompts for both fields.
        LoginActivity login = login("1001", "");
        assertEquals("Ingrese su usuario y su contraseña", ShadowToast.getTextOfLatestToast());
        login = login("ana.benitez@example.com", "mala");
        assertEquals("Usuario o contraseña incorrectos", ShadowToast.getTextOfLatestToast());
        // A wrong password must leave the login screen open, store no cliente row and start no
        // screen.
        assertFalse(login.isFinishing());
        assertTrue(login.ctx.queryList("select * from cliente").isEmpty());
        assertNull(nextScreen());

        // An email is accepted as the user. The stored cliente then carries gb 1001 and emp_id
        // CEN, and the logged_in preference is set to "si".
        login = login("ana.benitez@example.com", "clave1001");
        Map<String, String> cliente = login.ctx.querySingleton("select * from cliente");
        assertEquals("1001", cliente.get("gb"));
        assertEquals("CEN", cliente.get("emp_id"));
        assertEquals("si", login.ctx.preferences.getString("logged_in", ""));
        assertTrue(login.isFinishing());
        assertEquals("Home", nextScreen());
    }

    @Test
    public void homeShowsTheClientAndOpensItsScreens() throws Exception {
        Home home = home();
        assertEquals("Ana Benítez GB1001", text(home, R.id.mainTitle));
        View banner = home.findViewById(R.id.bannerImage);
        // The banner's tag arrives asynchronously, so the test waits for it. A tag of "cupones"
        // opens the Cupones screen, while a URL tag opens that URL itself.
        waitFor(() -> "cupones".equals(banner.getTag()));
        banner.performClick();
        assertEquals("Cupones", nextScreen());
        banner.setTag("http://promo.example/navidad");
        banner.performClick();
        assertEquals("http://promo.example/navidad", nextScreen());

        click(home, "Mis paquetes");
        assertEquals("MainActivity", nextScreen());
        click(home, "Mis datos");
        assertEquals("Datos", nextScreen());
        click(home, "Contáctanos");
        assertEquals("Sucursales", nextScreen());
        // The retirar entry is checked through the started intent because its seccion extra
        // ("sucursal") matters, not only its target MainActivity.
        home.findViewById(R.id.retirarLayout).performClick();
        Intent retirar = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), retirar.getComponent().getClassName());
        assertEquals("sucursal", retirar.getStringExtra("seccion"));
    }

    @Test
    public void aNewerVersionOffersTheUpdateAndTheSameVersionDoesNot() throws Exception {
        Home home = home();
        // While the server reports 2.3.9, no update dialog appears.
        waitFor(() -> "2.3.9".equals(home.latestVersion));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        server.version = "2.4.0";
        // After the server version is raised to 2.4.0, Home is started again and must now offer
        // the update.
        start(Home.class);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("¡Actualización disponible!", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle() runs the work posted by the button click before the started store URI is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=py.com.mambo.globalbox", nextScreen());
    }

    /**
     * Logs in through home(), then builds a second Home with showEncuesta true. It returns the
     * second one, whose rating panel must be visible.
     */
    Home survey() throws Exception {
        home();
        Home home = Robolectric.buildActivity(Home.class, new Intent(app, Home.class).putExtra("showEncuesta", true)).setup().get();
        assertEquals(View.VISIBLE, home.findViewById(R.id.calificanosLayout).getVisibility());
        return home;
    }

    @Test
    public void fewerThanFiveStarsAskWhyAndSendTheComment() throws Exception {
        Home home = survey();
        // Stars are found by their count as a tag. Three stars open the comments panel and must
        // not send anything yet.
        home.findViewById(R.id.contenedorEstrellas).findViewWithTag("3").performClick();
        waitFor(() -> home.findViewById(R.id.comentariosLayout).getVisibility() == View.VISIBLE);
        assertTrue(server.stored("save_encuesta").isEmpty());
        LinearLayout comentarios = home.findViewById(R.id.contenedorComentarios);
        comentarios.findViewWithTag("2").performClick();
        click(home, "Enviar");
        // Enviar then sends one record: client 1001, puntuacion 3, and the chosen comment's tag
        // "2" as comentarios.
        waitFor(() -> server.stored("save_encuesta").size() == 1);
        Map<String, String> encuesta = server.stored("save_encuesta").get(0);
        assertEquals("1001", encuesta.get("cliente_id_fk"));
        assertEquals("3", encuesta.get("puntuacion"));
        assertEquals("2", encuesta.get("comentarios"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.graciasLayout).getVisibility());
    }

    @Test
    public void fiveStarsSendAndThankAndSalirHides() throws Exception {
        Home home = survey();
        // Five stars send at once and skip the comments panel. Salir then hides the whole rating
        // panel.
        home.findViewById(R.id.contenedorEstrellas).findViewWithTag("5").performClick();
        waitFor(() -> server.stored("save_encuesta").size() == 1);
        assertEquals("5", server.stored("save_encuesta").get(0).get("puntuacion"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.graciasLayout).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.comentariosLayout).getVisibility());
        click(home, "Salir");
        assertEquals(View.GONE, home.findViewById(R.id.calificanosLayout).getVisibility());
    }
}
