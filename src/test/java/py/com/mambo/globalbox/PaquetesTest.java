/*
 * Checks the packages screen and its detail popup for clients 1001 and 1002. paquetes logs in,
 * opens MainActivity and waits for its progress layout to go away. rows reads a section back as
 * text, and detail taps a row and builds the popup from the intent MainActivity started. One test
 * replaces the server on port 8080 with one that answers HTML, then restores the regular server so
 * later tests, which share the static server, still find it.
 */
package py.com.mambo.globalbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import standin.GlobalboxStandIn;

/** Jobs 6 and 7: packages and package detail. */
public class PaquetesTest extends AppTest {

    MainActivity paquetes(String gb) throws Exception {
        // The test accounts use "clave" plus the GB number as password, so "1001" logs in with
        // "clave1001".
        login(gb, "clave" + gb);
        // Drops the Home intent that login started, so the next started activity seen by detail
        // comes from MainActivity.
        shadowOf(app).clearNextStartedActivities();
        MainActivity main = start(MainActivity.class);
        // The progress layout is hidden once the packages are shown or the load fails.
        waitFor(() -> main.progressBarLayout.getVisibility() == View.GONE);
        return main;
    }

    static List<String> rows(MainActivity main, int section) {
        LinearLayout layout = main.findViewById(section);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            View row = layout.getChildAt(i);
            // A bare TextView is a message such as "No hay paquetes"; a package row becomes
            // "description | cost", for example "Zapatillas deportivas | $ 35.75".
            rows.add(row instanceof TextView ? ((TextView) row).getText().toString()
                    : ((TextView) row.findViewById(R.id.descripcion_row)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.costo_row)).getText());
        }
        return rows;
    }

    static String message(Dialog dialog) {
        // The platform's AlertDialog keeps its message text in android.R.id.message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void everyEstadoLandsInItsSectionAndTheButtonsOpenOneSection() throws Exception {
        MainActivity main = paquetes("1001");
        // Client 1001 has seven packages spread over the four sections, and each section must list
        // its rows in exactly this order.
        assertEquals(Arrays.asList("Zapatillas deportivas | $ 35.75"), rows(main, R.id.miami_linearLayout));
        assertEquals(Arrays.asList("Auriculares inalámbricos | $ 12.50", "Libros usados | $ 63.30",
                "Cargador de notebook | $ 15.40"), rows(main, R.id.transito_linearLayout));
        assertEquals(Arrays.asList("Mochila de viaje | $ 25.90", "Reloj inteligente | $ 9.25"),
                rows(main, R.id.sucursal_linearLayout));
        assertEquals(Arrays.asList("Juego de sartenes | $ 96.75"), rows(main, R.id.retirado_linearLayout));

        click(main, "En sucursal");
        // The section buttons toggle: opening one section hides the one already open, and tapping
        // the open section's button again hides it.
        assertEquals(View.VISIBLE, main.findViewById(R.id.sucursal_layout).getVisibility());
        click(main, "En Miami");
        assertEquals(View.VISIBLE, main.findViewById(R.id.miami_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.sucursal_layout).getVisibility());
        click(main, "En Miami");
        assertEquals(View.GONE, main.findViewById(R.id.miami_layout).getVisibility());
    }

    @Test
    public void anEmptySectionSaysSo() throws Exception {
        MainActivity main = paquetes("1002");
        // Client 1002 has two packages in Miami and none at a branch.
        assertEquals(2, rows(main, R.id.miami_linearLayout).size());
        click(main, "En sucursal");
        assertEquals(Arrays.asList("No hay paquetes"), rows(main, R.id.sucursal_linearLayout));
    }

    @Test
    public void withoutANetworkOrAReadableAnswerADialogTellsTheCode() throws Exception {
        login("1001", "clave1001");
        network(false);
        // With no network the dialog shows at once, so no wait is needed before reading it.
        start(MainActivity.class);
        assertTrue(message(ShadowDialog.getLatestDialog()).endsWith("Code: 001"));

        network(true);
        server.stop();
        // Same address and TLS setup as the regular server, so the app connects normally but gets
        // an HTML page with status 200 instead of JSON.
        HttpsServer broken = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        broken.setHttpsConfigurator(new HttpsConfigurator(GlobalboxStandIn.tls()));
        broken.createContext("/", exchange -> {
            byte[] body = "<html><body>Error interno</body></html>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        broken.start();
        try {
            MainActivity main = start(MainActivity.class);
            waitFor(() -> main.progressBarLayout.getVisibility() == View.GONE);
            assertTrue(message(ShadowDialog.getLatestDialog()).endsWith("Code: 131"));
        } finally {
            // Stopping frees the port before the regular server starts again on it.
            broken.stop(0);
            server = GlobalboxStandIn.start(8080);
        }
    }

    PaqueteDetailPopup detail(MainActivity main, int section, int row) {
        ((LinearLayout) main.findViewById(section)).getChildAt(row).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Building the popup from the captured intent carries the package's extras into it, as a
        // real tap would.
        return Robolectric.buildActivity(PaqueteDetailPopup.class, intent).setup().get();
    }

    @Test
    public void theDetailShowsFormattedAmountsAndTheDateTheEstadoCallsFor() throws Exception {
        MainActivity main = paquetes("1001");
        PaqueteDetailPopup entregado = detail(main, R.id.retirado_linearLayout, 0);
        assertEquals("Juego de sartenes", text(entregado, R.id.descripcion_popup));
        assertEquals("kg 6.000", text(entregado, R.id.peso_popup));
        // Money shows as "$ " with two decimals, and weight as "kg " with three.
        assertEquals("$ 84.00", text(entregado, R.id.costo_popup));
        assertEquals("kg 1.000", text(entregado, R.id.exce_peso));
        assertEquals("$ 6.50", text(entregado, R.id.precio_volumetrico));
        assertEquals("$ 96.75", text(entregado, R.id.costo_total));
        assertEquals("GB1001-0007", text(entregado, R.id.tracking_gb_popup));
        // The date label is chosen by estado; the label view holds the text up to and including ":
        // ", and the date view holds the date.
        assertEquals("Fecha entregado: 2024-10-17", text(entregado, R.id.tipo_fecha_popup) + text(entregado, R.id.fecha_popup));

        PaqueteDetailPopup miami = detail(main, R.id.miami_linearLayout, 0);
        assertEquals("Fecha recepción: 2024-11-04", text(miami, R.id.tipo_fecha_popup) + text(miami, R.id.fecha_popup));
        PaqueteDetailPopup enRuta = detail(main, R.id.transito_linearLayout, 0);
        // A package in transit shows its estimated date.
        assertEquals("Fecha estimada: 2024-11-15", text(enRuta, R.id.tipo_fecha_popup) + text(enRuta, R.id.fecha_popup));
        PaqueteDetailPopup sucursal = detail(main, R.id.sucursal_linearLayout, 0);
        assertEquals("Fecha de arribo: 2024-11-02", text(sucursal, R.id.tipo_fecha_popup) + text(sucursal, R.id.fecha_popup));
    }
}
