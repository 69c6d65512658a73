/*
 * Starts a RecipeServer, points the chosen app's Utils.APIPath at it by reflection and builds that
 * app's MainActivity through its start lifecycle. Once the list has loaded, it lets the main
 * looper run longer so images can arrive. It then prints the title, each category name and the
 * banner unit id using RecipeBookTest's static helpers, and renders the window into a PNG. The
 * server is stopped even when a step throws.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.evnoto.hinrecipebook.R;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start of one app: mvn -q test -Dtest=Launch -Dapp=com.evnoto.hinrecipebook (or another app
 * package). Runs the recipe server stand-in, builds the app's MainActivity under Robolectric, prints
 * the home screen and writes a picture of it to target/<app>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        // With no "app" system property, the hin package is used.
        String app = System.getProperty("app", "com.evnoto.hinrecipebook");
        RecipeServer server = new RecipeServer();
        try {
            // Set before the activity is built, so requests made during setup() already go to the
            // local server.
            Class.forName(app + ".Utils").getField("APIPath").set(null, server.apiPath());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> mainClass = (Class<? extends Activity>) Class.forName(app + ".MainActivity");
            Activity main = Robolectric.buildActivity(mainClass,
                    new Intent(RuntimeEnvironment.getApplication(), mainClass)).setup().get();
            RecipeBookTest.awaitLoaded(main);
            // Twenty rounds of 50 ms advance the main looper clock by 1 s in total, while the 10
            // ms real sleeps give background threads time to post their results.
            for (int i = 0; i < 20; i++) { // Picasso delivers its images in batches of 200 ms
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(10);
            }

            ListView list = RecipeBookTest.list(main);
            System.out.println(app + " - " + RecipeBookTest.text(main, R.id.txtTitle));
            for (String name : RecipeBookTest.rowTexts(list, R.id.txtMenuName)) {
                System.out.println("  " + name);
            }
            System.out.println("banner: " + RecipeBookTest.bannerId(main));

            View screen = main.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            // FileOutputStream does not create the target directory, so it must exist under the
            // working directory; PNG is lossless, so the quality of 100 has no effect.
            try (OutputStream out = new FileOutputStream("target/" + app + ".png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: target/" + app + ".png");
        } finally {
            // Runs even if loading, drawing or writing fails, so the server's port is released.
            server.stop();
        }
    }
}
