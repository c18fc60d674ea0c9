/*
 * Launches the app as a phone would and prints the visible texts of the screen it reaches.
 * launch() gives the first screen's simple class name, and show() builds that activity through
 * Robolectric. If that screen is LoginActivity and -Duser is set, it logs in and prints the next
 * screen instead. print() and texts() turn a view tree into plain lines.
 */
package py.com.mambo.globalbox;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The README's start: launches the app as a phone does and prints the screen it reaches. With
 * -Duser and -Dpassword it logs in on the login screen and prints the screen after it.
 */
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        String screen = launch();
        Activity shown = show(screen);
        String user = System.getProperty("user");
        if (shown instanceof LoginActivity && user != null) {
            login((LoginActivity) shown, user, System.getProperty("password", ""));
            String next = nextScreen();
            // If the login starts no new screen, nextScreen() is null and the login activity
            // itself is printed, so a failed login still shows its state.
            Activity after = next == null ? shown : show(next);
            if (after instanceof Home) {
                // On Home, the print waits until cantidadPaquetes no longer reads "00", so the
                // output shows the value it changes to.
                waitFor(() -> !text(after, R.id.cantidadPaquetes).equals("00"));
            }
            print(after);
        } else {
            print(shown);
        }
    }

    /**
     * The screen name must be the simple name of an Activity subclass in this test's package:
     * "Home" becomes py.com.mambo.globalbox.Home. A class that is not an Activity fails in
     * asSubclass. setup() drives the activity through create, start and resume.
     */
    Activity show(String screen) throws ClassNotFoundException {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class));
        return controller.setup().get();
    }

    static void print(Activity activity) {
        StringBuilder screen = new StringBuilder("\n=== " + activity.getClass().getSimpleName() + " ===\n");
        texts(activity.findViewById(android.R.id.content), screen);
        System.out.println(screen);
    }

    /**
     * This is a depth-first walk in child order. Buttons and edit fields are TextViews, so they
     * print their own text. A view that is INVISIBLE or GONE skips its whole subtree. An empty
     * field with hint "Usuario" prints "[Usuario]", and an empty one without a hint prints
     * nothing.
     */
    static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof android.widget.TextView) {
            CharSequence text = ((android.widget.TextView) view).getText();
            if (text.length() == 0 && ((android.widget.TextView) view).getHint() != null) {
                text = "[" + ((android.widget.TextView) view).getHint() + "]";
            }
            if (text.length() > 0) {
                out.append(text).append('\n');
            }
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts(((android.view.ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
