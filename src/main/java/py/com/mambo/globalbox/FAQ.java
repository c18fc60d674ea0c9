/*
 * Renders the FAQ string resource as HTML inside a WebView, wrapped in a page with fixed heading,
 * body and link colours over a transparent background.
 */
package py.com.mambo.globalbox;

import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;

public class FAQ extends MasterClass {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        super.initialize(this);
        // The Ctx database handle is closed right after initialize, since nothing below queries
        // it.
        ctx.closeDB();

        WebView webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        String text = getResources().getString(R.string.faq_text);
        String customHtml = "<html><head>" +
                "<style type=\"text/css\">h2 {color: #d86e13; } body {color: #FFFFFF} a {color: #d86e13; }</style>" +
                "</head><body>" + text + "</body></html>";
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.loadDataWithBaseURL("", customHtml, "text/html", "UTF-8", "");
    }
}
