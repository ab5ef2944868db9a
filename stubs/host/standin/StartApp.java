/*
 * Starts the app under Robolectric as Android would (see README): Robolectric creates the
 * application class ThisApplication, then the launcher SplashScreen opens on a phone with
 * Bluetooth on and one stand-in collar switched on nearby. The splash delay passes and each screen
 * that opens is reported with its activity name and a screenshot under target/screens/.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import net.rensatix.blecollar3.presentation.intro.SplashScreen;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class StartApp {
    private static final File SCREENS = new File("target/screens");

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Phone.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = CollarGattShadow.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Phone {
        private int screens;

        @Test
        public void start() {
            SCREENS.mkdirs();
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            StandInCollar.powerOn("C0:11:A2:00:00:42", "U0RUMDA0Mg==");

            AndroidHost host = new AndroidHost(line -> System.out.println("[start] " + line));
            host.launch(SplashScreen.class);
            screenshot(host.top());
            host.advance(1000);
            screenshot(host.top());
        }

        private void screenshot(Activity activity) {
            View view = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            File file = new File(SCREENS, ++screens + "-" + activity.getClass().getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.out.println("[start] " + activity.getClass().getName() + " shown: " + file.getPath());
        }
    }
}
