package socrates.quotes.dubapps;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts one launcher screen of the app under Robolectric, as the launcher starts it, with the
 * stand-in media and feed server running, and prints what the screen shows. Not part of the test
 * suite: run it with `mvn test -Dtest=LaunchApp -Dscreen=Podcast31724` (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        String screen = System.getProperty("screen", "Podcast31724");
        try (StubServer server = new StubServer()) {
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setComponent(new ComponentName("socrates.quotes.dubapps", "socrates.quotes.dubapps." + screen));
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            AppHost host = new AppHost();
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            host.runUntil(() -> false, 3000);
            System.out.println("== " + activity.getTitle());
            print(activity.getWindow().getDecorView());
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
