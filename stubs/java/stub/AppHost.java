/*
 * Stand-in for the handheld that hosts the app, run on Robolectric: starts the warehouse server
 * stand-in, opens the launcher activity that the manifest names and prints that first screen's
 * texts. Robolectric only records startService; startServices() builds the service from the
 * intent that a screen sent, as the device would. Run: see README.md.
 */
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qs.service.ScanService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private static ServiceController<ScanService> scanService;

    /** Builds the scan service once from the intents that the screens sent. */
    public static void startServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (scanService == null) {
                scanService = Robolectric.buildService(ScanService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    public static void stopServices() {
        if (scanService != null) {
            scanService.destroy();
            scanService = null;
        }
    }

    @Test
    public void start() throws Exception {
        WmsServer server = WmsServer.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> first = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(first, launch).setup().get();
            startServices();
            System.out.println("== " + first.getSimpleName() + " ==");
            print(activity.getWindow().getDecorView());
        } finally {
            stopServices();
            server.stop();
        }
    }

    private static void print(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            TextView text = (TextView) view;
            System.out.println(view.getClass().getSimpleName() + ": " + text.getText()
                    + (text.getHint() != null ? " (" + text.getHint() + ")" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
