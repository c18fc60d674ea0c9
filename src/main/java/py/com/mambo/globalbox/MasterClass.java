/*
 * Activity whose initialize creates and connects the database helper, installs the toolbar and
 * drawer through MenuHandling, and registers the given context as the navigation listener. The
 * context has to be both an AppCompatActivity and a navigation listener, and R.id.nav_view is
 * looked up in this activity's own view.
 */
package py.com.mambo.globalbox;

import android.content.Context;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

public class MasterClass extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener{

    Ctx ctx;
    MenuHandling menuHandling;

    public void initialize(Context context){
        ctx = new Ctx(context);
        ctx.connectDb();

        menuHandling = new MenuHandling();
        menuHandling.initializeMenu((AppCompatActivity) context);

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener((NavigationView.OnNavigationItemSelectedListener) context);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        return menuHandling.onNavigationItemSelected(item, this);
    }
}
