/*
 * Builds the reading screen in code around the inflated number pad and loads a page in two steps.
 * showsite asks RemoteCallTask about url plus sidenummer, then appends the image path it returns
 * to url2 for RemoteCallTaskImage; each step ends in the image or in one of the error texts.
 * setKanal must run before showsite, because it picks both addresses and the static markers the
 * tasks read. The fields are static and so shared with the tasks: a load fills linksElements,
 * coords and the page size, and followLink reads them to turn a tap into a page number.
 */
package belvedex.tekst.tv;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import belvedex.tekst.tv.widget.MyWidgetProvider.UpdateService;

/**
 * The main screen: the number pad above the teletext page of the chosen channel. A tap on a link
 * area of the page marks it and opens the page it names.
 */
public class dr1 extends Activity {

    /**
     * Set in onCreate to the activity created last.
     */
    public static dr1 myApp;
    /**
     * Static, so onCreate clears it; otherwise a number half typed on an earlier screen would
     * carry over.
     */
    public static String enteredNumber = "";
    /**
     * Kept static so showsite and the delete listener can reach the pad's number label; the tests
     * reach it the same way.
     */
    public static View viewNumber;
    /**
     * 1 makes the next showsite open the typed number instead of sidenummer; showsite puts it back
     * to 0.
     */
    public static int KnapTrykket = 0;

    // Markers of the chosen channel, read by RemoteCallTask; setKanal picks DR's or TV 2's.
    static String searchImageStart, searchImageEnd, startMap, endMap, mapString, undersiteAvail;
    /**
     * Read from RemoteCallTaskWidget once, when dr1 is loaded.
     */
    static String mapCoord = RemoteCallTaskWidget.mapCoord;
    static String stringHeight = RemoteCallTaskWidget.stringHeight;
    static String stringWidth = RemoteCallTaskWidget.stringWidth;
    static int offset;
    static String mkanal;
    static boolean useLinkList = false;

    // What RemoteCallTask found on the last page: the image's own size and the link areas.
    static int textWidth, textHeight;
    /**
     * Page numbers of the link areas in page order; entry k belongs to row k of coords.
     */
    static ArrayList<String> linksElements = new ArrayList<>();
    static ArrayList<int[][]> co = new ArrayList<>();
    /**
     * Each row is one area given as left, top, right, bottom in the page's own pixels, because
     * followLink tests x against columns 0 and 2 and y against columns 1 and 3.
     */
    static int[][] coords = new int[50][4];
    static ArrayList<boolean[]> isUndersiteAvail = new ArrayList<>();

    // The texts shown for each failure, here and on the widgets.
    public static final String TIMEOUT_TEXT = "Der var en timeout p\u00e5 netforbindelsen eller der var en fejl under hentning. Fix og klik her, eller vent p\u00e5 n\u00e6ste automatiske update.";
    public static final String MISSING_TEXT = "Siden eksisterer ikke. Enten er den midlertidlig nede ellers s\u00e5 find en anden side";
    public static final String NO_IMAGE_TEXT = "Du har ingen netforbindelse eller der var en fejl under hentning. Fix og klik her, eller vent p\u00e5 n\u00e6ste automatiske update.";

    /**
     * Page 100 unless the intent names another; a followed link or a typed number replaces it.
     */
    String sidenummer = "100";
    /**
     * Set by setKanal: url gets the page number appended, url2 the image path that the page answer
     * gives.
     */
    String url, url2;
    ImageView image;
    TextView message;
    MyView myView;

    /**
     * Builds the screen, picks the channel from the intent and starts the first load. showsite
     * comes last because its callbacks write to image and message, which must exist by then.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myApp = this;
        enteredNumber = "";
        // A launcher start may carry no extras at all, so every read is guarded; the defaults are
        // page 100 and DR.
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getString("sidenummer") != null) {
            sidenummer = extras.getString("sidenummer");
        }
        // DR unless the intent says kanal=false: no extras, or extras without kanal, both give
        // true.
        setKanal(extras == null || extras.getBoolean("kanal", true));

        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        viewNumber = LayoutInflater.from(this).inflate(R.layout.numberpads, screen, false);
        // Index i holds the id of the button for digit i, so each button's listener gets its own
        // digit as text.
        int[] digits = {R.id.n0, R.id.n1, R.id.n2, R.id.n3, R.id.n4, R.id.n5, R.id.n6, R.id.n7, R.id.n8, R.id.n9};
        for (int i = 0; i < digits.length; i++) {
            viewNumber.findViewById(digits[i]).setOnClickListener(new NumberClickListener("" + i));
        }
        Button slet = viewNumber.findViewById(R.id.slet);
        // Deletes the last digit. On an empty entry nothing is cut, but the label is still
        // refreshed.
        slet.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (enteredNumber.length() > 0)
                    enteredNumber = enteredNumber.substring(0, enteredNumber.length() - 1);
                ((TextView) viewNumber.findViewById(R.id.number)).setText(enteredNumber);
            }
        });
        screen.addView(viewNumber);

        FrameLayout pageFrame = new FrameLayout(this);
        image = new ImageView(this);
        // FIT_XY stretches the page to the view in each direction on its own, which is why
        // followLink scales x and y separately.
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        message = new TextView(this);
        message.setVisibility(View.GONE);
        myView = new MyView(this);
        // Stays invisible until a followed link gives it a box to draw.
        myView.setVisibility(View.INVISIBLE);
        // Acts only on the press and returns true for every event, so the rest of the gesture is
        // used up here and one tap opens at most one page.
        myView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) followLink(event.getX(), event.getY());
                return true;
            }
        });
        // Added in this order, the views stack with the message over the image and myView on top
        // of both.
        pageFrame.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        pageFrame.addView(message, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        pageFrame.addView(myView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // A height of 0 with weight 1 lets the page take all the height the pad leaves.
        screen.addView(pageFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(screen);

        showsite();
    }

    /** true: DR's markers and addresses; false: TV 2's. */
    void setKanal(boolean dr) {
        // Every marker and both addresses are set in the same call, so they always belong to one
        // channel.
        mkanal = dr ? "Dr" : "Tv2";
        offset = dr ? 4 : 0;
        searchImageStart = dr ? RemoteCallTaskWidget.searchImageDr1Start : RemoteCallTaskWidget.searchImageTv2Start;
        searchImageEnd = dr ? RemoteCallTaskWidget.searchImageDr1End : RemoteCallTaskWidget.searchImageTv2End;
        startMap = dr ? RemoteCallTaskWidget.startMapDr1 : RemoteCallTaskWidget.startMapTv2;
        endMap = dr ? RemoteCallTaskWidget.endMapDr1 : RemoteCallTaskWidget.endMapTv2;
        mapString = dr ? RemoteCallTaskWidget.mapStringDr1 : RemoteCallTaskWidget.mapStringTv2;
        undersiteAvail = dr ? RemoteCallTaskWidget.undersiteAvailDr : RemoteCallTaskWidget.undersiteAvailTv2;
        url = dr ? UpdateService.urlDr1 : UpdateService.urlTv2;
        url2 = dr ? UpdateService.url2Dr1 : UpdateService.url2Tv2;
    }

    /** Loads the page (the one typed on the pad when KnapTrykket is set) and then its image. */
    public void showsite() {
        if (KnapTrykket == 1) {
            KnapTrykket = 0;
            sidenummer = enteredNumber;
            // Cleared so that the next digits start a new number.
            enteredNumber = "";
            ((TextView) viewNumber.findViewById(R.id.number)).setText(enteredNumber);
        }
        // Until one of these callbacks runs, the screen keeps showing the previous image or text.
        // One result comes back per address, and only one address is passed, so result[0] is this
        // page's outcome: a failure word or the path of its image.
        new RemoteCallTask(new RemoteCallTask.RemoteCallListener() {
            @Override
            public void onRemoteCallComplete(String[] result) {
                if (result[0].contentEquals("Timeout")) {
                    showText(TIMEOUT_TEXT);
                } else if (result[0].contentEquals("Findes ikke") || result[0].contentEquals("stream")) {
                    showText(MISSING_TEXT);
                } else {
                    // Otherwise result[0] is the image path, for example /ftt/100.gif for DR's
                    // page 100 in the tests, and it is appended to url2.
                    new RemoteCallTaskImage(new RemoteCallTaskImage.RemoteCallImageListener() {
                        @Override
                        public void onRemoteCallImageComplete(Bitmap[] bitmaps) {
                            // A null first bitmap means no image could be fetched.
                            if (bitmaps[0] == null) {
                                showText(NO_IMAGE_TEXT);
                            } else {
                                image.setImageBitmap(bitmaps[0]);
                                // Hiding the message here removes an error text left by an earlier
                                // load.
                                message.setVisibility(View.GONE);
                            }
                        }
                    }).execute(url2 + result[0]);
                }
            }
        }).execute(url + sidenummer);
    }

    void showText(String text) {
        // Removing the image leaves only the text; the tests rely on the null drawable to tell an
        // error from a page.
        image.setImageDrawable(null);
        message.setText(text);
        message.setVisibility(View.VISIBLE);
    }

    /** x, y on the shown image; the areas are in the image's own textWidth x textHeight. */
    void followLink(float x, float y) {
        // Ratio of shown size to page size. For example, a 960-pixel-wide view over a 480-wide
        // page gives 2, so the area 420..456 covers 840..912 on screen. With textWidth or
        // textHeight at 0 the ratio is infinite or NaN, no comparison holds and no link is
        // followed.
        float scaleX = (float) image.getWidth() / textWidth, scaleY = (float) image.getHeight() / textHeight;
        // Areas are tried in list order and the first one that holds the point wins; points on an
        // edge count as inside.
        for (int k = 0; k < linksElements.size(); k++) {
            int[] area = coords[k];
            if (x >= area[0] * scaleX && x <= area[2] * scaleX && y >= area[1] * scaleY && y <= area[3] * scaleY) {
                myView.setVisibility(View.VISIBLE);
                // Passes the area's bottom, left, right and top edges in that order, in screen
                // pixels and shifted by the image's position in the frame, together with the page
                // number.
                myView.drawBox(image.getTop() + (int) (area[3] * scaleY), image.getLeft() + (int) (area[0] * scaleX),
                        image.getLeft() + (int) (area[2] * scaleX), image.getTop() + (int) (area[1] * scaleY), linksElements.get(k));
                // The link becomes the current page, and return ends the scan so only one page
                // loads.
                sidenummer = linksElements.get(k);
                showsite();
                return;
            }
        }
    }
}
