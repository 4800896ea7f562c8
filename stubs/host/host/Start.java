// Stand-in for the Android device that hosts the app: Robolectric creates the application, launches
// the manifest's launcher activity against the API stand-in on 127.0.0.1 and prints what the first
// screen shows. With the property notification.data it then opens a notification, as the push
// service would, and prints the screen that the app starts for it.
package host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import apistub.ApiServer;
import com.onesignal.OneSignal;
import com.torlerex.android.Backend;
import com.torlerex.android.R;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        ApiServer server = ApiServer.start();
        System.setProperty("api.scheme", "http");
        System.setProperty("api.host", "127.0.0.1:" + server.getPort());
        org.junit.runner.Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();

        // The first screen has loaded when its list or grid shows items, or a dialog reports an error.
        View screen = activity.findViewById(R.id.content_frame);
        idleUntil(() -> ShadowDialog.getLatestDialog() != null || showsItems(screen));

        System.out.println("Title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        System.out.println("Drawer:");
        print(activity.findViewById(R.id.left_drawer), "  ");
        System.out.println("Screen:");
        print(screen, "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView(), "  ");
        }

        String data = System.getProperty("notification.data", "");
        if (!data.isEmpty()) {
            OneSignal.openNotification(System.getProperty("notification.message"), new JSONObject(data));
            Intent opened = shadowOf(activity).getNextStartedActivity();
            System.out.println("Notification opened: " + (opened == null ? "no screen" : opened.getComponent().getClassName()));
            if (opened != null) {
                Activity next = Robolectric.buildActivity(
                        Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup().get();
                // The screen has loaded when the app has had no request in flight for half a second.
                int[] quiet = {0};
                idleUntil(() -> (quiet[0] = Backend.pendingRequests() > 0 ? 0 : quiet[0] + 1) == 10);
                System.out.println("Title: " + ((AppCompatActivity) next).getSupportActionBar().getTitle());
                System.out.println("Screen:");
                print(next.findViewById(android.R.id.content), "  ");
            }
        }
    }

    /** Runs the main looper, its clock moving too, until done holds or 20 seconds have passed. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean showsItems(View view) {
        if (view instanceof AdapterView && ((AdapterView<?>) view).getChildCount() > 0) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (showsItems(group.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() == View.GONE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            String inner = view instanceof AdapterView ? indent + "  " : indent;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), inner);
            }
        }
    }
}
