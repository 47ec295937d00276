/*
 * Robolectric tests that start dr1 with different intents and let the whole load run against the
 * server that StubServer starts once for the class. shownPage and shownText pump the main looper
 * until either a page or an error text appears, then assert which one it was, so each fails if the
 * other outcome shows up. dr1's fields are static, so the assertions read them through the class;
 * they hold whatever the latest load left there.
 */
package belvedex.tekst.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * dr1 as the launcher starts it: reading a page, the number pad, following a link and the error texts,
 * against the stand-in teletext server.
 */
@RunWith(RobolectricTestRunner.class)
public class Dr1Test {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        StubServer.stop();
    }

    static dr1 launch(Intent intent) {
        // setup() takes the activity through create, start and resume, so loading has already
        // begun when this returns.
        return Robolectric.buildActivity(dr1.class, intent).setup().get();
    }

    /**
     * Waits for either outcome before asserting, so an error text fails at the assertion instead
     * of timing out. WidgetTest uses it too.
     */
    public static Bitmap shownPage(dr1 activity) throws InterruptedException {
        StubServer.waitFor(() -> activity.image.getDrawable() != null || activity.message.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.message.getVisibility());
        return ((BitmapDrawable) activity.image.getDrawable()).getBitmap();
    }

    static String shownText(dr1 activity) throws InterruptedException {
        // Besides being visible, the text must be non-empty before it counts as the answer.
        StubServer.waitFor(() -> activity.message.getVisibility() == View.VISIBLE && activity.message.getText().length() > 0);
        assertNull(activity.image.getDrawable());
        return activity.message.getText().toString();
    }

    @Test
    public void readsPage100OfDr() throws Exception {
        // Reset first, so the asserts show that this load set the size and not one from an earlier
        // test.
        dr1.textWidth = dr1.textHeight = 0;
        Bitmap page = shownPage(launch(new Intent()));
        // 480 x 400 is the server's 40 columns of 12 pixels by 25 rows of 16.
        assertEquals(480, page.getWidth());
        assertEquals(400, page.getHeight());
        // DR's markers: the size (written in upper case) after the map, one area per page number that the page names
        assertEquals(480, dr1.textWidth);
        assertEquals(400, dr1.textHeight);
        assertEquals(Arrays.asList("100", "101", "200"), dr1.linksElements);
        // The area of 101: a number at column 35 of row 2 spans 35*12=420 to 420+3*12=456 across
        // and 2*16=32 to 48 down.
        assertArrayEquals(new int[] {420, 32, 456, 48}, dr1.coords[1]);
    }

    @Test
    public void numberPadOpensTheTypedPage() throws Exception {
        dr1 activity = launch(new Intent());
        shownPage(activity);
        View pad = dr1.viewNumber;
        TextView number = pad.findViewById(R.id.number);
        pad.findViewById(R.id.n2).performClick();
        pad.findViewById(R.id.n5).performClick();
        assertEquals("25", number.getText().toString());
        pad.findViewById(R.id.slet).performClick();
        assertEquals("2", number.getText().toString());
        pad.findViewById(R.id.n0).performClick();
        // Cleared before the digit that completes the number, so the next shownPage waits for the
        // new page instead of returning the old one.
        activity.image.setImageDrawable(null);
        pad.findViewById(R.id.n0).performClick();
        shownPage(activity);
        // Page 200's own links show that it loaded; the label and enteredNumber are empty again.
        assertEquals(Arrays.asList("200", "100"), dr1.linksElements);
        assertEquals("", number.getText().toString());
        assertEquals("", dr1.enteredNumber);
    }

    @Test
    public void tapOnAnAreaMarksItAndOpensItsPage() throws Exception {
        dr1 activity = launch(new Intent());
        shownPage(activity);
        // Scale from the view's real size, as followLink computes it, so the taps below are given
        // in page pixels.
        float scaleX = activity.image.getWidth() / 480f, scaleY = activity.image.getHeight() / 400f;
        // outside every area nothing happens
        tap(activity, 5 * scaleX, 380 * scaleY);
        assertEquals(View.INVISIBLE, activity.myView.getVisibility());
        // Cleared so that shownPage below waits for page 101.
        activity.image.setImageDrawable(null);
        // the area of 101 is 420,32 to 456,48 on the page
        tap(activity, 430 * scaleX, 40 * scaleY);
        assertEquals("101", activity.myView.number);
        assertEquals((int) (420 * scaleX), activity.myView.left);
        // The expected values carry no offset because the image sits at 0,0 in its frame.
        assertEquals((int) (48 * scaleY), activity.myView.bottom);
        shownPage(activity);
        assertEquals(Arrays.asList("101", "100"), dr1.linksElements);
    }

    /**
     * Sends the press straight to myView; its listener acts on ACTION_DOWN alone, so no release is
     * needed.
     */
    static void tap(dr1 activity, float x, float y) {
        long now = SystemClock.uptimeMillis();
        activity.myView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    @Test
    public void missingPageSaysSo() throws Exception {
        // The server has no file for page 999, and the test expects MISSING_TEXT.
        dr1 activity = launch(new Intent().putExtra("sidenummer", "999"));
        assertEquals(dr1.MISSING_TEXT, shownText(activity));
    }

    @Test
    public void serverNotAnsweringGivesTheTimeoutText() throws Exception {
        // With the server gone the fetch fails. finally starts it again, so the later tests and
        // the class's stopServer find one running.
        StubServer.stop();
        try {
            assertEquals(dr1.TIMEOUT_TEXT, shownText(launch(new Intent())));
        } finally {
            StubServer.start();
        }
    }

    @Test
    public void tv2PageIsParsedWithTv2Markers() throws Exception {
        // Extras as a widget tap sends them; kanal=false makes setKanal choose TV 2.
        Intent tap = new Intent().putExtra("sidenummer", "200").putExtra("id", 7).putExtra("kanal", false);
        shownPage(launch(tap));
        // TV 2's markers: the size after the image, the page numbers after side=
        assertEquals("Tv2", dr1.mkanal);
        assertEquals(480, dr1.textWidth);
        assertEquals(Arrays.asList("200", "100"), dr1.linksElements);
        // Same column 35 as on DR but row 1, so it spans 16 to 32 down.
        assertArrayEquals(new int[] {420, 16, 456, 32}, dr1.coords[1]);
    }

    @Test
    public void aFailedAddressLeavesTheNextOnesParsed() throws Exception {
        // Loading a DR page first leaves DR's markers in dr1's static fields for the tasks below.
        shownPage(launch(new Intent()));
        String page = "https://www.dr.dk/cgi-bin/fttv1.exe/100";
        // Two addresses give two results in order: the empty address fails with Timeout, and the
        // page after it still yields its image path. get() blocks until the task ends.
        assertArrayEquals(new String[] {"Timeout", "/ftt/100.gif"},
                new RemoteCallTask(result -> { }).execute("", page).get());
        assertArrayEquals(new String[] {"Timeout", "/ftt/100.gif"},
                new RemoteCallTaskWidget((result, id, context) -> { }, 0, null, true).execute("", page).get());
    }
}
