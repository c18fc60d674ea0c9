/*
 * Shows one package's details on a popup screen, taking every value from string extras on the
 * launching Intent, not from the database it connects to. The extras go into a map. Numeric values
 * are parsed and formatted with the default locale as weights in kg or amounts in dollars, and
 * text values are copied straight to their TextViews. The package state decides which one of four
 * dates is shown and how it is labelled. The connection opened at the start is closed at the end.
 */
package py.com.mambo.globalbox;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class PaqueteDetailPopup extends AppCompatActivity {

    Ctx ctx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_paquete_detail_popup);
        ctx = new Ctx(this);
        ctx.connectDb();

        Intent intent = getIntent();
        intent.getStringExtra("paqueteID");

        // Keys match the extra names so each value is looked up below by the same string; any
        // extra that was not sent is stored as null.
        Map<String, String> paqueteDetail = new HashMap<>();
        paqueteDetail.put("descripcion", intent.getStringExtra("descripcion"));
        paqueteDetail.put("peso", intent.getStringExtra("peso"));
        paqueteDetail.put("costo", intent.getStringExtra("costo"));
        paqueteDetail.put("exce_peso", intent.getStringExtra("exce_peso"));
        paqueteDetail.put("precio_volumetrico", intent.getStringExtra("precio_volumetrico"));
        paqueteDetail.put("costo_total", intent.getStringExtra("costo_total"));
        paqueteDetail.put("tracking", intent.getStringExtra("tracking"));
        paqueteDetail.put("track_gbox", intent.getStringExtra("track_gbox"));
        paqueteDetail.put("estado", intent.getStringExtra("estado"));
        paqueteDetail.put("fecha_recepcion", intent.getStringExtra("fecha_recepcion"));
        paqueteDetail.put("fecha_arribo", intent.getStringExtra("fecha_arribo"));
        paqueteDetail.put("fecha_estimado", intent.getStringExtra("fecha_estimado"));
        paqueteDetail.put("fecha_entregado", intent.getStringExtra("fecha_entregado"));
        Log.d("EXTRAS", paqueteDetail.toString());


        ((TextView) findViewById(R.id.descripcion_popup)).setText(paqueteDetail.get("descripcion"));
        ((TextView) findViewById(R.id.peso_popup)).setText("kg " + String.format("%.3f", Float.parseFloat(paqueteDetail.get("peso"))));
        ((TextView) findViewById(R.id.costo_popup)).setText("$ " + String.format("%.2f", Float.parseFloat(paqueteDetail.get("costo"))));


        // This default is shown when the extra is missing or not numeric: a null makes parseFloat
        // throw NullPointerException and text like "abc" throws NumberFormatException, and both
        // are caught here. "2.5" becomes "2.500", or "2,500" under a locale with a decimal comma,
        // so the view reads "kg 2.500".
        String excePeso = "0,0";
        if (paqueteDetail.containsKey("exce_peso")) {
            try {
                excePeso = String.format("%.3f", Float.parseFloat(paqueteDetail.get("exce_peso")));
            } catch (Exception e) {
                Log.d("CAST_ERROR", "El valor de la base de datos no corresponde exce_peso");
                e.printStackTrace();
            }
        }
        ((TextView) findViewById(R.id.exce_peso)).setText("kg " + excePeso);


        // Same fallback as for excess weight, but with two decimals as money, so "12" shows as "$
        // 12.00".
        String precioVolumetrico = "0,0";
        if (paqueteDetail.containsKey("precio_volumetrico")) {
            try {
                precioVolumetrico = String.format("%.2f",Float.parseFloat(paqueteDetail.get("precio_volumetrico")));
            } catch (Exception e) {
                Log.d("CAST_ERROR", "El valor de la base de datos no corresponde para precio_volumetrico");
                e.printStackTrace();
            }
        }
        ((TextView) findViewById(R.id.precio_volumetrico)).setText("$ " + precioVolumetrico);


        // A parse failure here only logs and leaves the view at "$ 0,0".
        String costoTotal = "0,0";
        if (paqueteDetail.containsKey("costo_total")) {
            try {
                costoTotal = String.format("%.2f", Float.parseFloat(paqueteDetail.get("costo_total")));
            } catch (Exception e) {
                Log.d("CAST_ERROR", "El valor de la base de datos no corresponde para costo_total");
                e.printStackTrace();
            }
        }
        ((TextView) findViewById(R.id.costo_total)).setText("$ " + costoTotal);


        ((TextView) findViewById(R.id.tracking_popup)).setText(paqueteDetail.get("tracking"));
        ((TextView) findViewById(R.id.tracking_gb_popup)).setText(paqueteDetail.get("track_gbox"));
        ((TextView) findViewById(R.id.estado_popup)).setText(paqueteDetail.get("estado"));


        TextView tipo_fecha = findViewById(R.id.tipo_fecha_popup);
        TextView fecha = findViewById(R.id.fecha_popup);
        // The try covers a missing estado: switching on a null String throws NullPointerException,
        // which blanks both date views below.
        try {
            // Each state picks one date: "miami" shows reception, the three transit states show
            // the estimate, "sucursal" shows arrival, and "entregado"/"facturado" show delivery.
            // Any other state leaves both views as the layout set them.
            switch (paqueteDetail.get("estado")) {
                case "miami":
                    tipo_fecha.setText("Fecha recepción: ");
                    fecha.setText(paqueteDetail.get("fecha_recepcion"));
                    break;
                case "en_ruta":
                case "transito":
                case "asuncion":
                    tipo_fecha.setText("Fecha estimada: ");
                    fecha.setText(paqueteDetail.get("fecha_estimado"));
                    break;
                case "sucursal":
                    tipo_fecha.setText("Fecha de arribo: ");
                    fecha.setText(paqueteDetail.get("fecha_arribo"));
                    break;
                case "entregado":
                case "facturado":
                    tipo_fecha.setText("Fecha entregado: ");
                    fecha.setText(paqueteDetail.get("fecha_entregado"));
                    break;

            }
        } catch (NullPointerException e) {
            tipo_fecha.setText("");
            fecha.setText("");
            e.printStackTrace();
        }


        // The connection is released once the views are filled, since nothing here reads it
        // afterwards.
        ctx.closeDB();
    }



}
