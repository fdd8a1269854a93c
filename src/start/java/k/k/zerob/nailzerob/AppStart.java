/*
 * Boots the app the way a launcher would. It starts BackendServer, turns the package's launch
 * intent into its activity class and builds that activity through its full lifecycle under
 * Robolectric. It then prints the application and activity classes, the action bar title, the URL
 * last loaded by the first WebView in the view tree and the options menu items. Last, it renders
 * the decor view into a 480x800 PNG. The backend is started first so that it is already running
 * during the activity's setup.
 */
package k.k.zerob.nailzerob;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host here, Robolectric, with the backend stand-in running:
 * launches the manifest's launcher activity, prints what the screen shows and saves it as target/start.png.
 * Not a test: run it with the README's start command.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        BackendServer.start();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launch intent only names a component, so its class name is loaded and narrowed to
        // Activity before Robolectric can build it; asSubclass throws ClassCastException if the
        // class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs work the activity posted to the main thread during setup, so the title, page and
        // menu read below reflect it.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        System.out.println("application: " + activity.getApplication().getClass().getName());
        System.out.println("activity:    " + activity.getClass().getName());
        System.out.println("title:       " + activity.getActionBar().getTitle());
        WebView web = find(activity.getWindow().getDecorView(), WebView.class);
        // With no WebView in the hierarchy, this prints null instead of failing.
        System.out.println("page:        " + (web == null ? null : shadowOf(web).getLastLoadedUrl()));
        Menu menu = shadowOf(activity).getOptionsMenu();
        // The null check sits in the loop condition because an activity without an options menu
        // gives a null Menu, and then nothing is printed.
        for (int i = 0; menu != null && i < menu.size(); i++) {
            System.out.println("menu:        " + menu.getItem(i).getTitle());
        }

        View decor = activity.getWindow().getDecorView();
        // The decor is measured and laid out at exactly 480 by 800 pixels to match the bitmap it
        // is drawn into, so the picture does not depend on any earlier layout pass.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative, so the PNG lands in target under the run's working directory;
        // FileOutputStream throws if that folder does not exist.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen:      " + png.getAbsolutePath());
    }

    /**
     * Depth-first search: returns the view itself if it is of the type, otherwise the first match
     * among its children in child order, or null if the subtree holds none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
