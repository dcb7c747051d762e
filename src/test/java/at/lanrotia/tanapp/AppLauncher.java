package at.lanrotia.tanapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.lanrotia.mobsig.library.MobSigLibraryInfo;
import at.lanrotia.mobsig.library.StandInDevice;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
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
        Context context = RuntimeEnvironment.getApplication();
        // The app's theme number, which MainActivity stores on its first start, comes first here:
        // PreferenceData keeps the OeGV theme's data (test mode included) in another file.
        TanAppPreferences.setThemeNumber(context, 1);
        // the device's key store and the signature server, both absent here
        AndroidKeyStoreStandIn.install();
        // The server is started and installed before any activity is built, so the first start
        // already runs against it.
        SignatureServerStandIn server = SignatureServerStandIn.start();
        server.install();
        // the library's dialogs stand in for the absent biometric sensor and camera; switching the
        // mode wipes the library's data in the background, which marks the next start as the first
        PreferenceData.setFirstRun(context, false);
        MobSigLibraryInfo.setTestMode(context, true);
        StandInDevice.waitUntil("the wipe of switching to test mode", () -> PreferenceData.isFirstRun(context));
        // the device has a screen lock, and the user lets the app use the camera when it asks
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            StandInDevice.waitForFragment(activity, "AGB");
            show(activity, "1-terms");
            activity.findViewById(R.id.button_accept_agb).performClick();

            StandInDevice.waitForFragment(activity, "RegisterLanroTiaStep1Fragment");
            show(activity, "2-registration");
            activity.findViewById(R.id.buttonQR).performClick();
            StandInDevice.waitForFragment(activity, "RegisterLanroTiaStep2Fragment");
            show(activity, "3-second-factor");
            activity.findViewById(R.id.buttonNext).performClick();
            StandInDevice.clickPositive(StandInDevice.waitForDialog());

            // the registration letter's QR code, typed into test mode's prompt instead of scanned
            StandInDevice.waitForFragment(activity, "RegisterStep3Fragment");
            StandInDevice.scan(server.issueRegistrationQrCode(1));

            StandInDevice.waitForFragment(activity, "SignNoTanFragment");
            show(activity, "4-pending-signatures");
        } finally {
            server.stop();
        }
    }

    /** Prints the texts on the screen and saves a picture of it as target/screens/NAME.png. */
    private static void show(MainActivity activity, String name) throws Exception {
        // Pending layout passes and fragment transactions run first, so the texts and picture show
        // the screen that was waited for.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("SCREEN " + name);
        printTexts(root);
        // The bitmap takes the decor view's laid-out size. createBitmap throws on a width or
        // height of 0, so the view must have been laid out.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Real pixels come out only because the class runs with native graphics.
        root.draw(new Canvas(bmp));
        File dir = new File("target/screens");
        // The result of mkdirs is ignored, so an existing directory is fine.
        dir.mkdirs();
        File png = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PICTURE " + png.getPath());
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is hidden, so hidden subtrees are skipped
        // whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty labels and fields are left out of the output.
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
