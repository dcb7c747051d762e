package at.lanrotia.tanapp;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.lanrotia.mobsig.library.MobSigLibraryInfo;
import at.lanrotia.mobsig.library.util.TanAppPreferences;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.AndroidKeyStoreStandIn;
import standin.SignatureServerStandIn;

/**
 * Starts the app under Robolectric, the host here (not a test: the name keeps it out of the default
 * test run). Run: mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // The app's theme number, which MainActivity stores on its first start, comes first here:
        // PreferenceData keeps the OeGV theme's data (test mode included) in another file.
        TanAppPreferences.setThemeNumber(RuntimeEnvironment.getApplication(), 1);
        // the library's dialogs stand in for the absent biometric sensor and camera
        MobSigLibraryInfo.setTestMode(RuntimeEnvironment.getApplication(), true);
        // the device's key store and the signature server, both absent here
        AndroidKeyStoreStandIn.install();
        SignatureServerStandIn server = SignatureServerStandIn.start();
        server.install();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();

            View root = activity.getWindow().getDecorView();
            printTexts(root);
            Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            File dir = new File("target/screens");
            dir.mkdirs();
            File png = new File(dir, "main.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("SCREEN " + png.getPath() + " " + root.getWidth() + "x" + root.getHeight());
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println("TEXT " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
