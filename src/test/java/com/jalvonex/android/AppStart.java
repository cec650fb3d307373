package com.jalvonex.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.jalvonex.android.activities.MainMenuActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start here (not part of the test suite): `mvn -B test -Dtest=AppStart` launches
 * MainMenuActivity in JalvonexAndroid under Robolectric, with the backend stand-in on this machine,
 * and saves the screen it shows as target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestSupport {
    @Test
    public void start() throws Exception {
        MainMenuActivity activity = launch(true);
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + activity.getCurrentSection() + ": screen saved to target/start.png");
    }
}
