/*
 * Shows a screen whose main button either requests or cancels permanent delivery, depending on the
 * emp_id of the first cliente row. The label is set on each resume, and the click handler branches
 * on that label text, so the strings in onResume and confirmButtonClick must match exactly.
 */
package py.com.mambo.globalbox;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.Map;

public class Delivery_activity extends MasterClass {
    TextView actionDeliveryButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery_activity);
        super.initialize(this);
    }

    /**
     * The row is re-read on each resume, not only at creation, so the label follows the stored
     * value whenever the screen comes back to the front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Map<String, String> map = ctx.querySingleton("select * from cliente limit 1");
        String emp_id = map.get("emp_id");
        Log.d("sucursal_id_fk loco", emp_id);
        actionDeliveryButton = (TextView) findViewById(R.id.actionDeliveryButton);
        if (emp_id.equals("DEL")) {
            actionDeliveryButton.setText("Cancelar delivery permanente");
        } else {
            actionDeliveryButton.setText("Solicitar Delivery permanente");
        }
    }

    /**
     * On the cancel path it opens Cambio_sucursal, closes the database handle and finishes this
     * screen.
     */
    public void confirmButtonClick(View view) {
        if (actionDeliveryButton.getText().equals("Solicitar Delivery permanente")) {
            startActivity(new Intent(getApplicationContext(), DeliveryConfirmDialog.class));
        } else {
            startActivity(new Intent(getApplicationContext(), Cambio_sucursal.class));
            ctx.closeDB();
            finish();
        }
    }

    public void formularioButton(View view) {
        startActivity(new Intent(getApplicationContext(), DeliveryPaquete.class));
    }
}
