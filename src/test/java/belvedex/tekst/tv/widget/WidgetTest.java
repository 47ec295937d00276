/*
 * Robolectric tests of the widget path. MyWidgetConfigure saves a widget's page and channel, an
 * update broadcast makes MyWidgetProvider start UpdateService, the service fills the widget's
 * view, and a tap on it starts dr1 with the widget's extras. Robolectric only records started
 * services, so runStartedService builds and runs the one the provider asked for. Some tests write
 * the prefs directly to skip the set-up screen; StubServer serves the pages for the whole class.
 */
package belvedex.tekst.tv.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import belvedex.tekst.tv.Dr1Test;
import belvedex.tekst.tv.R;
import belvedex.tekst.tv.StubServer;
import belvedex.tekst.tv.dr1;

/** The widgets as the home screen runs them: set-up, update, a tap into the app and removal, against the stand-in teletext server. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    Application app;
    AppWidgetManager widgets;
    ShadowAlarmManager alarms;
    int id;

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        StubServer.stop();
    }

    @Before
    public void addWidget() {
        app = RuntimeEnvironment.getApplication();
        widgets = AppWidgetManager.getInstance(app);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Creates a fresh widget for each test.
        id = shadowOf(widgets).createWidget(MyWidgetProvider.class, R.layout.widget_layout);
        // Clears the record of started services, so runStartedService later finds the one the
        // test's own steps started.
        shadowOf(app).clearStartedServices();
    }

    MyWidgetConfigure configure() {
        return Robolectric.buildActivity(MyWidgetConfigure.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
    }

    static String row(MyWidgetConfigure activity, int position) {
        // Adapter rows are maps; the text2 entry is the value shown under each setting.
        return String.valueOf(((Map<?, ?>) activity.getListAdapter().getItem(position)).get("text2"));
    }

    /**
     * A BACK press, then idling so that the finish and the broadcasts it sends are handled before
     * the test asserts.
     */
    static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the UpdateService that the provider started, as the phone would. */
    Intent runStartedService() {
        // Idles first so a sent broadcast reaches the provider and it can start the service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        // Runs the service with the provider's intent as a first start (flags 0, start id 1).
        Robolectric.buildService(MyWidgetProvider.UpdateService.class, started).create().startCommand(0, 1);
        return started;
    }

    @Test
    public void setUpSavesThePageAndSetsTheAlarm() throws Exception {
        MyWidgetConfigure activity = configure();
        ListView list = activity.getListView();
        // Row 0 opens the pad; after the third digit the dialog closes and the row shows the
        // number.
        shadowOf(list).performItemClick(0);
        Dialog pad = ShadowDialog.getLatestDialog();
        for (int button : new int[] {R.id.n2, R.id.n0, R.id.n0}) pad.findViewById(button).performClick();
        assertFalse(pad.isShowing());
        assertEquals("200", row(activity, 0));

        // A click on row 1 switches the row to TV 2.
        shadowOf(list).performItemClick(1);
        assertEquals("Tv2", row(activity, 1));

        shadowOf(list).performItemClick(2);
        AlertDialog pickers = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) pickers.findViewById(R.id.min_picker)).setValue(0);
        ((NumberPicker) pickers.findViewById(R.id.max_picker)).setValue(30);
        // Sets 0 hours and 30 minutes; the test then expects a further alert titled ADVARSEL, and
        // the row shows the interval.
        pickers.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ADVARSEL", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals("Opdateringsinterval: 0 timer og 30 minutter", row(activity, 2));

        back(activity);
        // BACK with digits entered ends the set-up with RESULT_OK and hands back this widget's id.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertEquals("200", MyWidgetConfigure.loadEnterNumberPref(app, id));
        // the update broadcast reached the provider, which started UpdateService for this widget
        assertArrayEquals(new int[] {id}, runStartedService().getIntArrayExtra("widgetids"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The repeat is 30 * 60 * 1000 = 1,800,000 ms, the 30 minutes chosen above.
        assertEquals(30 * 60 * 1000, alarm.getIntervalMs());
        // the alarm's UPDATE_ONE starts the service for this widget again
        alarm.operation.send();
        assertArrayEquals(new int[] {id}, runStartedService().getIntArrayExtra("widgetids"));
    }

    @Test
    public void backWithNoDigitsCancels() {
        MyWidgetConfigure activity = configure();
        back(activity);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void widgetShowsItsPageAndATapOpensItInTheApp() throws Exception {
        // Prefs are written directly, so this widget shows TV 2's page 200 without the set-up
        // screen.
        MyWidgetConfigure.saveEnterNumberPref(app, id, "200");
        MyWidgetConfigure.saveKanalPref(app, id, false);
        // A single EXTRA_APPWIDGET_ID, not the id array, is enough to reach the service.
        app.sendBroadcast(new Intent(app, MyWidgetProvider.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        runStartedService();
        View view = shadowOf(widgets).getViewFor(id);
        ImageView image = view.findViewById(R.id.belvedex_widget);
        StubServer.waitFor(() -> image.getDrawable() != null);
        // The error label stays hidden, so the image is the page and not a failure.
        assertEquals(View.GONE, view.findViewById(R.id.title_article).getVisibility());

        image.performClick();
        // The tap starts dr1 with the widget's id, page and channel; building dr1 from that intent
        // then shows the same 400-pixel-high page.
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(dr1.class.getName(), tap.getComponent().getClassName());
        assertEquals(id, tap.getIntExtra("id", 0));
        assertEquals("200", tap.getStringExtra("sidenummer"));
        assertFalse(tap.getBooleanExtra("kanal", true));
        dr1 activity = Robolectric.buildActivity(dr1.class, tap).setup().get();
        assertEquals(400, Dr1Test.shownPage(activity).getHeight());
    }

    @Test
    public void widgetsOfBothChannelsUpdatedTogetherEachShowTheirPage() throws Exception {
        // A second widget for TV 2. Started services are cleared again, so that the one run next
        // comes from the broadcast.
        int tv2 = shadowOf(widgets).createWidget(MyWidgetProvider.class, R.layout.widget_layout);
        shadowOf(app).clearStartedServices();
        // The first widget has no kanal pref and so stays on the default channel.
        MyWidgetConfigure.saveEnterNumberPref(app, id, "100");
        MyWidgetConfigure.saveEnterNumberPref(app, tv2, "200");
        MyWidgetConfigure.saveKanalPref(app, tv2, false);
        // One broadcast carries both ids, and a single service run must update both widgets.
        app.sendBroadcast(new Intent(app, MyWidgetProvider.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id, tv2}));
        runStartedService();
        for (int widget : new int[] {id, tv2}) {
            View view = shadowOf(widgets).getViewFor(widget);
            // Waits for either outcome per widget; the hidden label then shows that each page
            // loaded with its own channel.
            StubServer.waitFor(() -> ((ImageView) view.findViewById(R.id.belvedex_widget)).getDrawable() != null
                    || ((TextView) view.findViewById(R.id.title_article)).getText().length() > 0);
            assertEquals(View.GONE, view.findViewById(R.id.title_article).getVisibility());
        }
    }

    @Test
    public void widgetShowsTheTextOfAMissingPage() throws Exception {
        // Page 999 has no file on the server, so the widget's label must start with the same text
        // dr1 shows as MISSING_TEXT.
        MyWidgetConfigure.saveEnterNumberPref(app, id, "999");
        app.sendBroadcast(new Intent(app, MyWidgetProvider.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        runStartedService();
        TextView text = shadowOf(widgets).getViewFor(id).findViewById(R.id.title_article);
        StubServer.waitFor(() -> text.getText().length() > 0);
        assertTrue(text.getText().toString().startsWith("Siden eksisterer ikke"));
    }

    @Test
    public void removingCancelsTheAlarmAndTheLastStopsTheService() {
        MyWidgetConfigure activity = configure();
        // Typed digits set directly, so that BACK saves the widget and sets its alarm instead of
        // cancelling.
        MyWidgetConfigure.enteredNumber = "100";
        back(activity);
        assertNotNull(alarms.peekNextScheduledAlarm());
        // Deleting this widget must cancel its alarm.
        app.sendBroadcast(new Intent(app, MyWidgetProvider.class).setAction(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(alarms.peekNextScheduledAlarm());
        // DISABLED, as sent when the last widget is gone, must stop UpdateService.
        app.sendBroadcast(new Intent(app, MyWidgetProvider.class).setAction(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MyWidgetProvider.UpdateService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
