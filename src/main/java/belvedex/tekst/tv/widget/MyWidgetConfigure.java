/*
 * Implements the set-up screen for one home-screen widget. It lists three settings (page number,
 * channel flag and update interval) as two-line rows and keeps each setting per widget in one
 * SharedPreferences file, under a key prefix plus the widget id. State is shared through static
 * fields: myapp points at the running activity for the static helpers, and enteredNumber holds the
 * digits typed on the number pad dialog. Tapping a row opens the pad, toggles the channel or opens
 * the hour and minute pickers. The back key calls shutdown: if digits were entered, it saves them,
 * asks MyWidgetProvider to update, schedules a repeating alarm and returns RESULT_OK; otherwise it
 * just finishes.
 */
package belvedex.tekst.tv.widget;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.simonvt.numberpicker.NumberPicker;

import belvedex.tekst.tv.NumberClickListenerWidget;
import belvedex.tekst.tv.R;


public class MyWidgetConfigure extends ListActivity {

    static final String TAG = "ExampleAppWidgetConfigure";

    /**
     * One file holds the settings of every widget; only the key suffix tells the widgets apart.
     */
    private static final String PREFS_NAME
            = "belvedex.tekst.tv.widget.MyWidgetProvider";
    /**
     * Keys are built as prefix plus widget id, so widget 7's interval is stored under
     * "interval_7".
     */
    private static final String PREF_PREFIX_KEY = "prefix_";
    private static final String PREF_KANAL_KEY = "kanal_";
    private static final String PREF_INTERVAL_KEY = "interval_";
    public final int WIDGET_CITY = 1;
    protected AlertDialog dialog2;
    /**
     * Keeps the invalid marker when the launching intent carries no id, which makes onCreate
     * finish.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private Dialog dialog = null;
    private static Dialog ad;
    /**
     * Static handle to the most recently created instance, set in onCreate; updateDisplay,
     * shutdown and the pad listeners need it to be non-null.
     */
    public static MyWidgetConfigure myapp;
    /**
     * Null until the pad is first opened, then "" after each opening, growing one digit per key.
     */
    public static String enteredNumber;
    private static View viewNumber;
    private static ProgressDialog dialogSeekCity;
    private static TextView edittext2;

    static public ArrayList<String[]> cityList = new ArrayList<>();

    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        myapp = this;
        // A new set-up starts with no digits; a recreated one keeps those entered.
        if (icicle == null) enteredNumber = null;
        // Set before anything else, so that any exit other than a successful shutdown reports a
        // cancel, and the host then drops the unconfigured widget.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.widget_configure);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // finish() only schedules the close, so execution still falls through to updateDisplay.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        updateDisplay();
    }

    /**
     * Drops the last digit, e.g. "123" becomes "12"; on "" nothing is removed. It then shows the
     * result in the pad, relying on enterSidenr having set viewNumber and enteredNumber.
     */
    private static View.OnClickListener Sletclicked = new View.OnClickListener() {
        public void onClick(View v) {
            //  Slet tal i siden nr
            if (enteredNumber.length() > 0)
                enteredNumber = enteredNumber.substring(0, enteredNumber.length() - 1);
            TextView n = viewNumber.findViewById(R.id.number);
            n.setText(enteredNumber);
            return;
        }
    };

    /**
     * Builds a titleless pad dialog from the numberpads layout. Each of the buttons n0 to n9 gets
     * a NumberClickListenerWidget with its own digit, and slet gets the delete listener. The
     * entered digits are reset to "" on every opening, and the soft keyboard is hidden so input
     * comes only from the pad.
     */
    private static void enterSidenr() {
        ad = new Dialog(myapp);
        LayoutInflater inflater2 = (LayoutInflater) myapp.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        viewNumber = inflater2.inflate(R.layout.numberpads, null);
        ad.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Button n = viewNumber.findViewById(R.id.n0);
        n.setOnClickListener(new NumberClickListenerWidget("0"));
        n = viewNumber.findViewById(R.id.n1);
        n.setOnClickListener(new NumberClickListenerWidget("1"));
        n = viewNumber.findViewById(R.id.n2);
        n.setOnClickListener(new NumberClickListenerWidget("2"));
        n = viewNumber.findViewById(R.id.n3);
        n.setOnClickListener(new NumberClickListenerWidget("3"));
        n = viewNumber.findViewById(R.id.n4);
        n.setOnClickListener(new NumberClickListenerWidget("4"));
        n = viewNumber.findViewById(R.id.n5);
        n.setOnClickListener(new NumberClickListenerWidget("5"));
        n = viewNumber.findViewById(R.id.n6);
        n.setOnClickListener(new NumberClickListenerWidget("6"));
        n = viewNumber.findViewById(R.id.n7);
        n.setOnClickListener(new NumberClickListenerWidget("7"));
        n = viewNumber.findViewById(R.id.n8);
        n.setOnClickListener(new NumberClickListenerWidget("8"));
        n = viewNumber.findViewById(R.id.n9);
        n.setOnClickListener(new NumberClickListenerWidget("9"));
        n = viewNumber.findViewById(R.id.slet);
        n.setOnClickListener(Sletclicked);
        ad.setContentView(viewNumber);
        // Cancelable, so the back key closes only the pad, without calling shutdown.
        ad.setCancelable(true);
        edittext2 = viewNumber.findViewById(R.id.number);
        enteredNumber = "";
        edittext2.setText(enteredNumber);
        InputMethodManager imm = (InputMethodManager) myapp.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edittext2.getWindowToken(), 0);
        ad.show();
    }

    /**
     * Writes into the pad's number view; edittext2 is set only by enterSidenr, so the pad must
     * have been opened first.
     */
    public static void setText(String text) {
        edittext2.setText(text);
    }

    /**
     * Each save writes a single key and commits synchronously; a null context makes it return
     * without writing.
     */
    static void saveEnterNumberPref(Context context, int appWidgetId, String text) {
        if (context == null) return;
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.putString(PREF_PREFIX_KEY + appWidgetId, text);
        prefs.commit();
    }

    static void saveKanalPref(Context context, int appWidgetId, boolean kanal) {
        if (context == null) return;
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.putBoolean(PREF_KANAL_KEY + appWidgetId, kanal);
        prefs.commit();
    }

    static void saveIntervalPref(Context context, int appWidgetId, int interval) {
        if (context == null) return;
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.putInt(PREF_INTERVAL_KEY + appWidgetId, interval);
        prefs.commit();
    }


    // Read the prefix from the SharedPreferences object for this widget.
    // Returns null if none has been saved.
    static String loadEnterNumberPref(Context context, int appWidgetId) {

        // Nothing to load if we don't have a valid context
        if (context == null)
            return "100";

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(PREF_PREFIX_KEY + appWidgetId, null);
    }


    /**
     * Defaults to true when nothing is stored or the context is null; updateDisplay shows true as
     * "DR" and false as "Tv2".
     */
    static boolean loadKanalPref(Context context, int appWidgetId) {

        if (context == null)
            return true;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(PREF_KANAL_KEY + appWidgetId, true);
    }


    /**
     * Returns milliseconds, defaulting to 4 hours (14,400,000) when unset; a null context returns
     * 0, which elsewhere means no automatic update.
     */
    static int loadIntervalPref(Context context, int appWidgetId) {

        if (context == null)
            return 0;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(PREF_INTERVAL_KEY + appWidgetId, 1000 * 60 * 60 * 4);
    }

    /**
     * Closes the pad and rebuilds the list, so the page row shows the digits just entered.
     */
    public static void dismissDialog() {
        if (ad != null) ad.dismiss();
        updateDisplay();
    }


    public static void shutdown() {
        if (ad != null) ad.dismiss();
        // Only a non-empty page number counts as a finished set-up; the channel and interval are
        // already saved when they are changed.
        if ((enteredNumber != null) && (enteredNumber.length() > 0)) {
            // IF A SIDETAL IS ENTERD HERE
            // Store the entered page number for this widget
            if (myapp == null) return;
            saveEnterNumberPref(myapp, myapp.mAppWidgetId, enteredNumber);

            // It is the responsibility of the configuration activity to update the app widget
            Intent intent = new Intent(myapp, MyWidgetProvider.class);
            // Asks the provider to redraw this one widget now, after the page number has been
            // stored for it to read.
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, myapp.mAppWidgetId);
            myapp.sendBroadcast(intent);


            {
                // Define the URI for this specific widget
                Uri.Builder b = new Uri.Builder();
                // Puts the widget id in the intent data; intents that differ in data count as
                // different PendingIntents, so each widget gets its own alarm even with request
                // code 0, and FLAG_UPDATE_CURRENT replaces only this widget's earlier one.
                b.appendPath("" + myapp.mAppWidgetId);

                Uri widgetUri = b.build();

                // Create an intent to notify the widget that it should update itself
                Intent widgetUpdate = new Intent(myapp, MyWidgetProvider.class);
                widgetUpdate.setAction(MyWidgetProvider.UPDATE_ONE);
                widgetUpdate.setData(widgetUri);
                widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, myapp.mAppWidgetId);
                // Construct a pending intent
                PendingIntent pendingWidgetUpdate = PendingIntent.getBroadcast(
                        myapp, 0, widgetUpdate, PendingIntent.FLAG_UPDATE_CURRENT
                );

                // Now schedule this pending intent for the next update
                AlarmManager alarmManager = (AlarmManager) myapp.getSystemService(ALARM_SERVICE);
                // The alarm is set only here, so an interval changed later in the pickers takes
                // effect only when shutdown runs again with a page number.
                int interval = loadIntervalPref(myapp, myapp.mAppWidgetId);
                // A zero interval schedules nothing. Otherwise the first update comes one interval
                // from now and repeats at that pace, e.g. with the 4-hour default it fires at +4
                // h, +8 h and so on; RTC does not wake a sleeping device.
                if (interval != 0)
                    alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + interval,
                            interval, pendingWidgetUpdate);
            }

            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, myapp.mAppWidgetId);
            // RESULT_OK together with the widget id tells the host that the set-up succeeded, so
            // the widget is kept.
            myapp.setResult(RESULT_OK, resultValue);
            myapp.finish();
        } else {
            // IF NO SIDETAL IS ENTERD HERE
            if (myapp != null) {
                // The result stays RESULT_CANCELED from onCreate, so the widget is not kept.
                myapp.finish();
            }
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The zero repeat count makes a held back key run shutdown once; super still receives the
        // key afterwards.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            shutdown();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Positions follow the row order built in updateDisplay: 0 is the page number, 1 the
        // channel and 2 the interval.
        switch (position) {
            case (0): {
                enterSidenr();
                // Runs right after the pad is shown, while enteredNumber is "", so the row shows
                // an empty number until dismissDialog refreshes it.
                updateDisplay();

                break;
            }
            case (1): {
                // Flips the stored flag and saves it at once, unlike the page number, which is
                // stored only by shutdown.
                boolean b = loadKanalPref(myapp.getApplicationContext(), myapp.mAppWidgetId);
                saveKanalPref(myapp.getApplicationContext(), myapp.mAppWidgetId, !b);

                updateDisplay();
                break;
            }
            case (2): {
                showNumberPickers();

                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Rebuilds the whole adapter on every call from enteredNumber and the stored preferences; the
     * text1 and text2 keys of each map feed the two text views of each row.
     */
    private static void updateDisplay() {

        Context context = myapp.getApplicationContext();

        List<Map<String, String>> titles = new ArrayList<Map<String, String>>();
        Map<String, String> prefixMap = new HashMap<String, String>();

        prefixMap.put("text1", "Vælg sidetal");
        prefixMap.put("text2", enteredNumber);
        titles.add(prefixMap);
        {
            Map<String, String> typeMap = new HashMap<String, String>();
            typeMap.put("text1", "Vælg kanal");
            if (loadKanalPref(context, myapp.mAppWidgetId))
                typeMap.put("text2", "DR");
            else typeMap.put("text2", "Tv2");
            titles.add(typeMap);
        }

        {
            Map<String, String> typeMap = new HashMap<String, String>();
            int interval = loadIntervalPref(context, myapp.mAppWidgetId);
            typeMap.put("text1", "Opdateringsinterval");
            if (interval == 0) typeMap.put("text2", "Ingen auto opdatering");
            else {
                // Splits milliseconds into hours and leftover minutes, dropping any seconds:
                // 5,400,000 gives 1 hour and 30 minutes.
                int timer = interval / (1000 * 60 * 60);
                int min = (interval - timer * 1000 * 60 * 60) / (1000 * 60);
                typeMap.put("text2", "Opdateringsinterval: " + timer + " timer og " + min + " minutter");
            }
            titles.add(typeMap);
        }

        SimpleAdapter adapter = new SimpleAdapter(myapp,
                titles,
                R.layout.my_simple_list_two_line,
                new String [] {"text1", "text2"},
                new int [] {android.R.id.text1, android.R.id.text2});

        myapp.setListAdapter(adapter);
    }


    /**
     * Shows the hour picker (0 to 24) and the minute picker (0 to 59), both preset from the stored
     * interval by the same split that updateDisplay uses.
     */
    void showNumberPickers() {
        // get the number picker dialog view
        LayoutInflater li = getLayoutInflater();
        View promptsView = li.inflate(R.layout.number_picker_dialog, null);
        final NumberPicker timerPicker = promptsView.findViewById(R.id.min_picker);
        int interval = loadIntervalPref(myapp.getApplicationContext(), myapp.mAppWidgetId);

        int timer = interval / (1000 * 60 * 60);
        int min = (interval - timer * 1000 * 60 * 60) / (1000 * 60);
        timerPicker.setMaxValue(24);
        timerPicker.setMinValue(0);
        timerPicker.clearFocus();
        timerPicker.setValue(timer);

        final NumberPicker minutterPicker = promptsView.findViewById(R.id.max_picker);
        minutterPicker.setMaxValue(59);
        minutterPicker.setMinValue(0);
        minutterPicker.setValue(min);
        minutterPicker.clearFocus();

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle("Vælg en tid(0 = ingen opdatering)");

        alertDialog.setView(promptsView);

        alertDialog.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Converts the picked values back to milliseconds, e.g. 0 h 45 m gives
                        // 2,700,000, and saves the result immediately; 0 h 0 m stores 0, which
                        // turns automatic updates off.
                        int interval = timerPicker.getValue() * 1000 * 60 * 60 + minutterPicker.getValue() * 1000 * 60;
                        MyWidgetConfigure.saveIntervalPref(myapp.getApplicationContext(), myapp.mAppWidgetId, interval);

                        // Warn when the update interval is below one hour
                        if ((interval < (1000 * 60 * 60) - 1) && (interval != 0)) {
                            AlertDialog.Builder alertDialogWarning = new AlertDialog.Builder(myapp);
                            alertDialogWarning.setTitle("ADVARSEL");

                            alertDialogWarning.setMessage("Er du virkelig sikker på at du sætte opdatering til under en time. Jo kortere opdateringstid jo kortere batterilevetid.\n\nBrug det evt. i en kortere peiode og slet dernæst widget igen.");

                            alertDialogWarning.setPositiveButton("Ok",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });

                            dialog2 = alertDialogWarning.create();
                            dialog2.show();
                        }

                        // Refreshes the interval row with the new value whether or not the warning
                        // was shown.
                        updateDisplay();
                    }
                });

        // Cancel closes the dialog without saving, so the stored interval stays unchanged.
        alertDialog.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        dialog = alertDialog.create();
        // show it
        dialog.show();

    }

    static void deleteTitlePref(Context context, int appWidgetId) {
    }

    static void loadAllTitlePrefs(Context context, ArrayList<Integer> appWidgetIds,
                                  ArrayList<String> titlePrefixes) {
    }
}
