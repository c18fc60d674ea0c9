package py.com.mambo.globalbox;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.GlobalboxStandIn;

/** Runs the app against the server's stand-in on a device that has granted the permissions and has a network. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static GlobalboxStandIn server;
    Application app;

    @Before
    public void device() throws Exception {
        if (server == null) {
            server = GlobalboxStandIn.start(8080);
        }
        server.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        network(true);
    }

    void network(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Runs the main looper until the app's background work makes the condition true. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Logs in on LoginActivity as a user would and answers it. */
    LoginActivity login(String usuario, String password) throws InterruptedException {
        return login(Robolectric.buildActivity(LoginActivity.class).setup().get(), usuario, password);
    }

    /** Types the user and password on the login screen, taps Ingresar and waits for the answer. */
    static LoginActivity login(LoginActivity login, String usuario, String password) throws InterruptedException {
        ((EditText) login.findViewById(R.id.usuarioEditText)).setText(usuario);
        ((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
        View button = login.findViewById(R.id.ingresarButton);
        button.performClick();
        waitFor(() -> button.isEnabled() || login.isFinishing());
        return login;
    }

    /** Logs in as client 1001 and waits for Home to load the packages and branches. */
    Home home() throws InterruptedException {
        login("1001", "clave1001");
        shadowOf(app).clearNextStartedActivities();
        final Home home = Robolectric.buildActivity(Home.class).setup().get();
        waitFor(() -> text(home, R.id.cantidadPaquetes).equals("02")
                && home.ctx.queryList("select * from sucursales").size() == 4);
        return home;
    }

    /** Starts the launcher activity as a phone does and answers the screen it opens after the splash. */
    String launch() throws ClassNotFoundException {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return nextScreen();
    }

    <T extends Activity> T start(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    String nextScreen() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            return intent == null ? null : intent.getData() == null ? intent.getAction() : intent.getData().toString();
        }
        return intent.getComponent().getShortClassName().replace(".", "");
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The view that shows the text, looked up as a user's eye would. */
    static View withText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void click(Activity activity, String text) {
        withText(activity.getWindow().getDecorView(), text).performClick();
    }
}
