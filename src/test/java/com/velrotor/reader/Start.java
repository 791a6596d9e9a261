package com.velrotor.reader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrotor.reader.utilities.AppConfig;
import com.velrotor.stubserver.ContentServer;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The app's start (README): starts the content-server stand-in, points the app's URL settings at it
 * through the app config, launches the launcher activity, prints the texts the screen shows and saves
 * a PNG of it as target/start.png. Run with: mvn test -Dtest=Start [-Ddata=folder] [-Dseconds=N].
 * Normal test runs skip it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** Writes the stand-in's config (its settings pointing every URL at it) as the app's config. */
    public static ContentServer startServerAndPointApp(File dataDir) throws Exception {
        ContentServer server = ContentServer.start(dataDir);
        File config = new File(Application.getAppContext().getFilesDir(),
                Application.getAppContext().getString(R.string.app_config_file));
        FileUtils.writeStringToFile(config, server.configJson(), StandardCharsets.UTF_8);
        AppConfig.reload();
        return server;
    }

    @Test
    public void start() throws Exception {
        ContentServer server = startServerAndPointApp(new File(System.getProperty("data", "stubs/server/data")));
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName("com.velrotor.reader.ui.KioskActivity");
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher).setup();
            long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 8);
            while (System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(100);
            }
            View root = controller.get().getWindow().getDecorView();
            System.out.println("== " + controller.get().getClass().getSimpleName() + " shows:");
            printTexts(root);
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screen saved as " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
