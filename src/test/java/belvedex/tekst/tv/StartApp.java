/*
 * Runs dr1 once the way the tests do, but prints the outcome instead of asserting it: the channel,
 * the page number, and either the error text or the image size and the pages it links to. Without
 * the sidenummer property the intent carries no extras, so dr1 opens DR's page 100.
 */
package belvedex.tekst.tv;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric, its host here, against the stand-in teletext server: dr1 as the
 * launcher starts it, or with the extras of a widget tap when -Dsidenummer (and -Dkanal=false for
 * TV 2) is given, and prints what the screen shows. Not one of the tests: run it with
 * mvn -q test -Dtest=StartApp [-Dsidenummer=NNN] [-Dkanal=false]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (System.getProperty("sidenummer") != null) {
            intent.putExtra("sidenummer", System.getProperty("sidenummer"))
                    .putExtra("kanal", !"false".equals(System.getProperty("kanal")));
        }
        // Starts and stops the server itself, since this class has no class-level hooks for it.
        StubServer.start();
        try {
            dr1 activity = Robolectric.buildActivity(dr1.class, intent).setup().get();
            // The same wait as Dr1Test.shownPage, but either outcome is accepted and printed.
            StubServer.waitFor(() -> activity.image.getDrawable() != null || activity.message.getVisibility() == View.VISIBLE);
            if (activity.message.getVisibility() == View.VISIBLE) {
                System.out.println(dr1.mkanal + " page " + activity.sidenummer + ": " + activity.message.getText());
            } else {
                Bitmap page = ((BitmapDrawable) activity.image.getDrawable()).getBitmap();
                System.out.println(dr1.mkanal + " page " + activity.sidenummer + ": image " + page.getWidth() + "x"
                        + page.getHeight() + ", links to " + dr1.linksElements);
            }
        } finally {
            StubServer.stop();
        }
    }
}
