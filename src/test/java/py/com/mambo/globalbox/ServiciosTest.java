/*
 * Walks through the client-service screens as a user would: typing into fields, choosing spinner
 * items and tapping buttons by their text. It then checks both what the server stored and what the
 * local cliente table holds. Most tests start from home(), so the client row, packages and
 * branches are loaded. A few tests make the server refuse by setting the local gb to 9999, which
 * matches no test client. Since the requests run in the background, waits use waitFor on a toast,
 * a stored request or the screen finishing.
 */
package py.com.mambo.globalbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8 to 14: my data, change branch, delivery, delivery confirm, delivery order, authorization, Miami address. */
public class ServiciosTest extends AppTest {

    static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        // setSelection posts the selection callback to the main looper, so idling lets the screen
        // react before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static boolean toast(String text) {
        // Compares with the latest toast only, so a matching toast is missed if another toast
        // appeared after it.
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savingMyDataSendsTheEditedWithTheKeptFieldsAndUpdatesTheRow() throws Exception {
        Home home = home();
        Datos datos = start(Datos.class);
        // The form starts from the stored client row, with the branch shown by its name.
        assertEquals("Ana Benítez", text(datos, R.id.nombreEditText));
        assertEquals("ana.benitez@example.com", text(datos, R.id.emailEditText));
        assertEquals("CENTRAL", text(datos, R.id.sucursalEditText));
        type(datos, R.id.telefonoEditText, "021 999 000");
        click(datos, "Guardar");
        // Saving returns to Home at once; the toast comes later, when the server answers.
        assertEquals("Home", nextScreen());
        waitFor(() -> toast("Datos actualizados"));
        Map<String, String> cliente = server.cliente("1001");
        assertEquals("021 999 000", cliente.get("telefono"));
        assertEquals("Ana Benítez", cliente.get("nombre"));
        // Fields the user didn't touch reach the server unchanged, so the whole record is sent,
        // not just the edit.
        assertEquals("4512345", cliente.get("nro_documento"));
        assertEquals("CEN", cliente.get("emp_id"));
        // The local row takes the new phone too, so other screens see it without a new login.
        assertEquals("021 999 000", home.ctx.querySingleton("select telefono from cliente").get("telefono"));
    }

    @Test
    public void changingBranchOffersOnlyPickupBranchesAndUpdatesBothSides() throws Exception {
        Home home = home();
        Cambio_sucursal cambio = start(Cambio_sucursal.class);
        assertEquals("Su sucursal actual es: CENTRAL", text(cambio, R.id.sucursalActual));
        assertEquals("Av. España 1520, Asunción", text(cambio, R.id.sucursalDireccion));
        Spinner sucursales = cambio.findViewById(R.id.sucursalesListView);
        // Only two of the four stored branches are offered.
        assertEquals(2, sucursales.getCount());
        assertEquals("SAN LORENZO", sucursales.getItemAtPosition(1));
        click(cambio, "Ver mapa");
        // Before any choice, Ver mapa opens the current branch's map link, which shows up here as
        // the started intent's data.
        assertEquals("http://maps.example/central", nextScreen());

        select(sucursales, 1);
        click(cambio, "Ver mapa");
        // A branch with no stored location shows a toast instead of opening a map.
        assertTrue(toast("No hay datos de ubicación para la sucursal"));
        click(cambio, "Confirmar cambio");
        waitFor(() -> toast("Sucursal Actualizada"));
        assertEquals("Su sucursal actual es: SAN LORENZO", text(cambio, R.id.sucursalActual));
        // The server's branch code and the local emp_id both change, and the label on screen
        // follows.
        assertEquals("SLO", server.cliente("1001").get("emp_id"));
        assertEquals("SLO", home.ctx.querySingleton("select emp_id from cliente").get("emp_id"));
    }

    @Test
    public void anAnswerWithoutHaModificadoSaysTheBranchWasNotUpdated() throws Exception {
        Home home = home();
        // A gb the server doesn't know makes its answer lack the confirmation the app looks for.
        home.ctx.db.executeQuery("update cliente set gb='9999'");
        Cambio_sucursal cambio = start(Cambio_sucursal.class);
        select(cambio.findViewById(R.id.sucursalesListView), 1);
        click(cambio, "Confirmar cambio");
        waitFor(() -> toast("No se pudo actualizar la sucursal"));
        assertEquals("CEN", server.cliente("1001").get("emp_id"));
        // After a refusal, neither the server's emp_id nor the local one changes.
        assertEquals("CEN", home.ctx.querySingleton("select emp_id from cliente").get("emp_id"));
    }

    @Test
    public void theDeliveryLabelFollowsTheBranchAndEachButtonOpensItsScreen() throws Exception {
        Home home = home();
        ActivityController<Delivery_activity> controller = Robolectric.buildActivity(Delivery_activity.class).setup();
        Delivery_activity delivery = controller.get();
        // With a pickup branch, the action button offers permanent delivery and opens the confirm
        // dialog.
        assertEquals("Solicitar Delivery permanente", text(delivery, R.id.actionDeliveryButton));
        delivery.findViewById(R.id.actionDeliveryButton).performClick();
        assertEquals("DeliveryConfirmDialog", nextScreen());
        click(delivery, "Formulario de delivery");
        assertEquals("DeliveryPaquete", nextScreen());

        home.ctx.db.executeQuery("update cliente set emp_id='DEL'");
        // Pausing and resuming makes the screen read emp_id again, so the label reflects the
        // change to DEL.
        controller.pause().resume();
        assertEquals("Cancelar delivery permanente", text(delivery, R.id.actionDeliveryButton));
        delivery.findViewById(R.id.actionDeliveryButton).performClick();
        assertEquals("Cambio_sucursal", nextScreen());
        // Cancelling delivery sends the client to choose a branch and closes this screen.
        assertTrue(delivery.isFinishing());
    }

    @Test
    public void siMovesTheClientToTheDeliveryBranchAndNoOnlyCloses() throws Exception {
        Home home = home();
        DeliveryConfirmDialog no = start(DeliveryConfirmDialog.class);
        click(no, "No");
        assertTrue(no.isFinishing());
        // Answering No sends nothing to updGbForPartner.
        assertTrue(server.stored("updGbForPartner").isEmpty());

        home.ctx.db.executeQuery("update cliente set gb='9999'");
        DeliveryConfirmDialog refused = start(DeliveryConfirmDialog.class);
        click(refused, "Sí");
        waitFor(refused::isFinishing);
        // A refused Sí still closes the dialog but leaves the branch as it was.
        assertEquals("CEN", home.ctx.querySingleton("select emp_id from cliente").get("emp_id"));
        // gb is restored so that the last dialog's request is accepted.
        home.ctx.db.executeQuery("update cliente set gb='1001'");

        DeliveryConfirmDialog si = start(DeliveryConfirmDialog.class);
        click(si, "Sí");
        waitFor(si::isFinishing);
        assertEquals("DEL", server.cliente("1001").get("emp_id"));
        assertEquals("DEL", home.ctx.querySingleton("select emp_id from cliente").get("emp_id"));
    }

    DeliveryPaquete deliveryForm() throws Exception {
        home();
        DeliveryPaquete form = start(DeliveryPaquete.class);
        Spinner formas = form.findViewById(R.id.formaSpinner);
        // The payment-form spinner is filled from a background reply, so its adapter stays null
        // until then.
        waitFor(() -> formas.getAdapter() != null);
        assertEquals(3, formas.getCount());
        type(form, R.id.calleaTextField, "Av. Brasilia");
        type(form, R.id.callebTextField, "Siria");
        type(form, R.id.nroTextField, "1234");
        type(form, R.id.barrioTextField, "Jara");
        type(form, R.id.ciudadTextField, "Asunción");
        type(form, R.id.celularTextField, "0981 000 111");
        return form;
    }

    @Test
    public void aDeliveryOrderOffersThePackagesAtTheBranchAndIsStored() throws Exception {
        DeliveryPaquete form = deliveryForm();
        click(form, "Elegir paquetes");
        ListView paquetes = form.findViewById(R.id.paquetesListView);
        shadowOf(paquetes).populateItems();
        // The two offered packages are the ones waiting at the branch.
        assertEquals(2, paquetes.getCount());
        paquetes.getChildAt(1).findViewById(R.id.checkBox1).performClick();
        click(form, "Enviar pedido");
        waitFor(form::isFinishing);
        Map<String, String> pedido = server.stored("delivery").get(0);
        // listTrk[] carries the tracking of the ticked package; casilla is the client id, and fp
        // and horario hold the values the form started with, since none were chosen.
        assertEquals("1Z999AA10000000106", pedido.get("listTrk[]"));
        assertEquals("1", pedido.get("casilla"));
        assertEquals("1", pedido.get("fp"));
        assertEquals("mañana", pedido.get("horario"));
        assertEquals("Av. Brasilia", pedido.get("callea"));
        // A stored order empties the form before the screen finishes.
        assertEquals("", text(form, R.id.calleaTextField));
    }

    @Test
    public void aRefusedOrderShowsTheAnswerAndTheFormStays() throws Exception {
        DeliveryPaquete form = deliveryForm();
        // Unlike the accepted order, no package is ticked here.
        click(form, "Enviar pedido");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertFalse(ShadowToast.getTextOfLatestToast().isEmpty());
        // The toast shows the server's answer, which lacks the success wording.
        assertFalse(ShadowToast.getTextOfLatestToast().contains("correctamente"));
        assertFalse(form.isFinishing());
        assertEquals("Av. Brasilia", text(form, R.id.calleaTextField));
        // Nothing is stored, and the typed address stays for another try.
        assertTrue(server.stored("delivery").isEmpty());
    }

    @Test
    public void aPermanentAuthorizationNeedsNameAndCedulaAndSendsNoPackages() throws Exception {
        login("1001", "clave1001");
        Autorizacion autorizacion = start(Autorizacion.class);
        // The GB field is prefilled as "GB-" plus the client's number.
        assertEquals("GB-1001", text(autorizacion, R.id.gbEditAutorizacion));
        type(autorizacion, R.id.nombreEditAutorizacion, "Luis Benítez");
        click(autorizacion, "Enviar");
        // With the cédula empty, an alert with the missing-fields title opens instead of a
        // request.
        assertEquals("Debe completar todos los campos", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Idling gives any stray request time to arrive before checking that none did.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(server.stored("autorizaciones").isEmpty());

        type(autorizacion, R.id.cedulaEditAutorizacion, "1234567");
        click(autorizacion, "Enviar");
        waitFor(() -> server.stored("autorizaciones").size() == 1);
        Map<String, String> pedido = server.stored("autorizaciones").get(0);
        assertEquals("permanente", pedido.get("tipoAut"));
        assertEquals("1234567", pedido.get("nro_doc"));
        // A permanent authorization carries no package list.
        assertNull(pedido.get("listTrkA[]"));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The confirmation toast names the authorized person.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Luis Benítez"));
    }

    @Test
    public void aTemporalAuthorizationSendsTheChosenPackages() throws Exception {
        home();
        Autorizacion autorizacion = start(Autorizacion.class);
        // Choosing position 1 makes the authorization temporal and opens a checklist of the
        // client's packages.
        select(autorizacion.findViewById(R.id.permisosSpinnerAutorizacion), 1);
        AlertDialog elegir = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(elegir.isShowing());
        shadowOf(elegir.getListView()).populateItems();
        // Ticks the first listed package, whose tracking must then be sent in listTrkA[].
        elegir.getListView().getChildAt(0).findViewById(R.id.checkBox1).performClick();
        type(autorizacion, R.id.nombreEditAutorizacion, "Luis Benítez");
        type(autorizacion, R.id.cedulaEditAutorizacion, "1234567");
        click(autorizacion, "Enviar");
        waitFor(() -> server.stored("autorizaciones").size() == 1);
        assertEquals("temporal", server.stored("autorizaciones").get(0).get("tipoAut"));
        assertEquals("1Z999AA10000000101", server.stored("autorizaciones").get(0).get("listTrkA[]"));
    }

    @Test
    public void theMiamiAddressCarriesTheClientsNameAndBox() throws Exception {
        login("1001", "clave1001");
        DireccionMiamiActivity direccion = start(DireccionMiamiActivity.class);
        // Both labels carry the client's box as "GB" followed by the number, and the first also
        // carries the client's name.
        assertEquals("Nombre (Name): Ana Benítez GB1001", text(direccion, R.id.nombreDireccion));
        assertEquals("Dirección 2 (Address 2): GB1001", text(direccion, R.id.gbDireccion));
    }
}
