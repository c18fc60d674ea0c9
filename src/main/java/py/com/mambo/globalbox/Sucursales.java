/*
 * Builds one HTML page from the html column of every row in the sucursales table and shows it in a
 * WebView with JavaScript enabled.
 */
package py.com.mambo.globalbox;

import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Map;

public class Sucursales extends MasterClass {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sucursales);
        super.initialize(this);
        ctx.closeDB();

        WebView wv = (WebView) findViewById(R.id.webview);
        wv.getSettings().setJavaScriptEnabled(true);
        // The transparent background lets the layout show through, which is why the header below
        // sets white body text.
        wv.setBackgroundColor(Color.TRANSPARENT);
        String html = "";
        ArrayList<Map<String, Object>> result = ctx.queryList("SELECT * FROM sucursales");
        for (int i = 0; i < result.size(); i++) {
            // Rows whose html is null are skipped; with no rows the page is just the styled empty
            // body.
            if (result.get(i).get("html") != null) {
                html += (String) result.get(i).get("html");
            }
        }

        final String mimeType = "text/html";
        final String encoding = "UTF-8";
        String cabecera = "<html><head><style type=\"text/css\">body {color: #FFFFFF} a {color: #d86e13; }</style></head><body>";
        String final_html = cabecera + html + "</body></html>";
        // An empty base URL and history URL are passed, so the page is built only from the joined
        // fragments.
        wv.loadDataWithBaseURL("", final_html, mimeType, encoding, "");
    }
}
