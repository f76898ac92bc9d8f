/*
 * The start, doing the host's part: the keystore stand-in and the stand-in backend come up, then
 * Robolectric, our Android host, launches FManageActivity from the manifest's launcher entry. It
 * prints the text on the screen and saves a picture of it to target/start-screen.png. Run by the
 * README's start command; the tests launch the app through it too.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.StandInBackend;

import com.evverio.owner.FManageActivity;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import keystore.AndroidKeyStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartKejaFlow {
    /** Brings up the keystore stand-in and an empty stand-in backend. */
    public static StandInBackend hostUp() throws Exception {
        AndroidKeyStoreStandIn.install();
        return StandInBackend.start();
    }

    /** Launches the activity the manifest names for the launcher. */
    public static ActivityController<FManageActivity> launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<FManageActivity> controller = Robolectric.buildActivity(FManageActivity.class, launcher).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The text of every visible TextView (buttons and fields included) under view, in order. */
    public static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    @Test
    public void start() throws Exception {
        hostUp();
        View screen = launch().get().getWindow().getDecorView();
        for (String text : texts(screen, new ArrayList<>())) System.out.println(text);
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: target/start-screen.png");
    }
}
