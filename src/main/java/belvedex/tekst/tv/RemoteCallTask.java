/*
 * Downloads each given page over HTTP on a background thread and, from each one, cuts out an image
 * path; when the page also holds an image map, it reads the text size and the map's link targets
 * and rectangles as well. doInBackground returns one string per URL and writes the map data into
 * fields of dr1, whose marker strings, channel name and offset steer the parsing. onPostExecute
 * then hands the strings to the RemoteCallListener. Each page that gets far enough clears and
 * refills those dr1 lists, so the data from a later page replaces that of an earlier one.
 */
package belvedex.tekst.tv;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class RemoteCallTask extends AsyncTask<String, Void, String[]> {

	private static final boolean DEBUG = false;
	/**
	 * Called from onPostExecute, so it must be set before the task finishes.
	 */
	RemoteCallListener listener = null;
	
	public RemoteCallTask(RemoteCallListener listener) {
		this.listener = listener;
	}


	@Override
	protected String[] doInBackground(String... urls) {

		// On platform versions below FROYO, HTTP keep-alive is switched off through a process-wide
		// system property before any connection opens.
		if (Integer.parseInt(android.os.Build.VERSION.SDK) < android.os.Build.VERSION_CODES.FROYO)
			System.setProperty("http.keepAlive", "false");

		String page = "";
		// Slot i ends up as the image path or as one of the markers "Timeout", "stream" or "Findes
		// ikke".
		String[] res_array = new String[urls.length]; 

		// err is reset for each url, so a failed download skips parsing of that page alone
		boolean err = false;
		HttpURLConnection con = null;
		int i = 0;

		// The body runs once before the length test, so callers must pass at least one URL.
		do {
			err = false;

			try {

				URL url = new URL(urls[i]);

				con =	(HttpURLConnection) url.openConnection();
				// A timeout of 4000 ms is thrown as an exception, and the outer catch turns it
				// into the "Timeout" marker.
				con.setConnectTimeout(4000);
				con.setReadTimeout(4000);

				InputStream is = con.getInputStream();

				BufferedReader in = new BufferedReader(new InputStreamReader(is), 32768);
				StringBuilder sb = new StringBuilder();
				String line;

				try {
					while ((line = in.readLine()) != null) {
						sb.append(line);
					}
				} catch (IOException e) {
					e.printStackTrace();
					// The lines read so far are kept, but the non-null "stream" marker makes the
					// extraction below skip this page.
					res_array[i] = "stream";
				}

				try {
					if (is != null) is.close();
					in.close();
				}
				catch (IOException e) {
					e.printStackTrace();
					res_array[i] = "stream";
				}

				page = sb.toString();

			} catch (Exception e){
				e.printStackTrace();
				// Any failure to open or read, not only a timeout, lands here; err then skips all
				// parsing for this URL.
				res_array[i] = "Timeout";
				err = true;

				page = "";

			} finally {
				if (con != null) con.disconnect();
			}


			if (err != true) {

				int start = -1;
				int end = -1;


                start = page.indexOf(dr1.searchImageStart);
				// The end marker is searched from start, so it only counts when it follows the
				// start marker.
				end = page.indexOf(dr1.searchImageEnd, start);

				if (start == -1  || end == -1){
					res_array[i] = "Findes ikke";
				}

				// Only a slot still null is parsed, meaning no stream error occurred and both
				// markers were found.
				if (res_array[i] == null){
					// The +5 skips the first five characters of the start marker; dr1.offset
					// decides how much of the end marker stays in the path.
					res_array[i] = page.substring(start+5, end + dr1.offset);
					// "&amp;" becomes "&", and every space becomes "%20".
					res_array[i] = res_array[i].replaceAll("amp;", "");
					res_array[i] = res_array[i].replaceAll(" ", "%20");

                    int mapS = 0, mapE = 0;
                    mapS = page.indexOf(dr1.startMap, 0);
                    mapE = page.indexOf(dr1.endMap, mapS);

                    int useravail = page.indexOf(dr1.undersiteAvail);
                    // The list always holds exactly one boolean[1] afterwards, which is true when
                    // the undersite marker occurs anywhere on the page.
                    dr1.isUndersiteAvail.clear();

                    boolean[] x = new boolean[1];
                    if (useravail != -1){
                        x[0] = true;
                        dr1.isUndersiteAvail.add(x);
                    } else {
                        x[0] = false;
                        dr1.isUndersiteAvail.add(x);
                    }

                    // Hent højde
                    int stmp = start;

                    // For Tv2 the size attributes are searched from the image tag; for other
                    // channels they are searched from the map start.
                    if (!dr1.mkanal.contentEquals("Tv2")){
                        stmp = mapS;
                    }

                    int st1 = page.indexOf(dr1.stringHeight, stmp);
                    int st2 = page.indexOf(dr1.stringHeight.toUpperCase(), stmp);
                    // Both spellings are searched; the upper-case hit replaces st1 when it comes
                    // first or is the only one.
                    if ((st2) != -1 && (st1 == -1 || st2 < st1)){
                        st1 = st2;
                    }


                    // hent bredde
                    int sB1 = 0, sB2 = 0;
                    sB1 = page.indexOf(dr1.stringWidth, stmp);
                    sB2 = page.indexOf(dr1.stringWidth.toUpperCase(), stmp);
                    if ((sB2) != -1 && (sB1 == -1 || sB2 < sB1)){
                        sB1 = sB2;
                    }

                    // The map section is only parsed when both of its markers are found in order.
                    if (mapS < mapE && mapS != -1 && mapE != -1){
                        String tmp = page.substring(mapS, mapE);

                        // Exactly three characters follow each attribute name; for example
                        // height="480" gives "480".
                        String height = page.substring(st1 + dr1.stringHeight.length(), st1 + dr1.stringHeight.length() + 3);
                        String width = page.substring(sB1 + dr1.stringWidth.length(), sB1 + dr1.stringWidth.length() + 3);

                        // A value that does not parse leaves its old field value; width is set
                        // before height, so it can change even when height fails.
                        try {
                            dr1.textWidth = Integer.parseInt(width);
                            dr1.textHeight = Integer.parseInt(height);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        int count = 0;
                        dr1.linksElements.clear();
                        dr1.co.clear();
                        // A fresh 50×4 array is made for each page, and each row holds four
                        // integers from one coords attribute.
                        dr1.coords = new int[50][4];

                        if (dr1.mkanal.contentEquals("Tv2") && dr1.useLinkList) {
                            urls[i].substring(urls[i].length() -3, urls[i].length() );
                        }

                        int chkElement = 0, chkCoord = 0;
                        // Each pass finds the next link element after the previous one and the
                        // next coords attribute after the previous one, within tmp.
                        while (true) {
                            chkElement++;
                            chkElement = tmp.indexOf(dr1.mapString, chkElement);
                            // nextCoord keeps the pass working when coordinates remain after the
                            // last link element.
                            int nextCoord = tmp.indexOf(dr1.mapCoord, chkCoord + 1);

                            if (chkElement != -1 || nextCoord != -1){

                                if (chkElement != -1){
                                    // The three characters after mapString are stored as the link
                                    // target.
                                    String w = tmp.substring(dr1.mapString.length()+ chkElement, dr1.mapString.length() + chkElement + 3);
                                    dr1.linksElements.add(w);
                                }

                                chkCoord = tmp.indexOf(dr1.mapCoord, chkCoord + 1);

                                int hasCoord = 0;
                                if (dr1.mkanal.contentEquals("Tv2")){
                                    // coordinates only count when a link follows them closely
                                    int href = tmp.indexOf( "href=\"/index", chkCoord);
                                    // A Tv2 rectangle is skipped unless an "/index" link begins
                                    // within 50 characters after its coords attribute.
                                    if (href == -1 || href > chkCoord + 50){
                                        hasCoord = -1;
                                    } else {
                                        hasCoord = 0;
                                    }
                                }


                                if (hasCoord != -1) {
                                    int comma_place = 0;
                                    int comma_place_prev = 0;
                                    // tag coordinater
                                    for (int j = 0; j < 4; j++) {
                                        // The first three values end at a comma and the fourth at
                                        // the closing quote. For example, coords="10,20,30,40"
                                        // yields 10, 20, 30 and 40, as comma_place_prev grows by 3
                                        // each time.
                                        if (j < 3)
                                            comma_place = tmp.indexOf(",", chkCoord + dr1.mapCoord.length() + comma_place_prev);
                                        else
                                            comma_place = tmp.indexOf("\"", chkCoord + dr1.mapCoord.length() + comma_place_prev);
                                        String coord =  tmp.substring(chkCoord + dr1.mapCoord.length() + comma_place_prev, comma_place);
                                        comma_place_prev += coord.length() + 1;
                                        try {
                                            dr1.coords[count][j] = Integer.parseInt(coord);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // count only grows for rows that were stored, so skipped Tv2
                                    // rectangles leave no gap.
                                    count++;
                                }
                            }

                            // The loop ends when no further link element exists or its index
                            // reaches mapE, and then the filled coordinate table is added to
                            // dr1.co.
                            if (chkElement >= mapE || chkElement == -1){
                                dr1.co.add(dr1.coords.clone());
                                break;
                            }
                        }

                    }

                }
			}

			i++;
		} while (urls.length > i);

		return res_array;
	}


	@Override
	protected void onPostExecute(String[] result) {
		listener.onRemoteCallComplete(result);
	}


	public interface RemoteCallListener {
		void onRemoteCallComplete(String[] result);
	}

}
