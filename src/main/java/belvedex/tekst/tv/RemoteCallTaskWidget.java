/*
 * Downloads each given page in the background and cuts an image path out of it, using either the
 * Dr1 or the Tv2 marker pair as chosen by the constructor flag. It returns one string per URL,
 * which is either the path or a marker, and passes the array to a RemoteCallListenerWidget
 * together with the id and Context given at construction. Unlike the full page task, it does not
 * parse image maps.
 */
package belvedex.tekst.tv;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class RemoteCallTaskWidget extends AsyncTask<String, Void, String[]> {

	private static final boolean DEBUG = false;
	RemoteCallListenerWidget listener = null;

	private int actId = 0;
	private Context context;
	/**
	 * Selects which marker pair is searched: true means Dr1 and false means Tv2.
	 */
	private boolean dr1 = true;

	
	public RemoteCallTaskWidget(RemoteCallListenerWidget listener, int actId, Context context, boolean dr1) {
         this.listener = listener;
         this.actId = actId;
         this.context = context;
         this.dr1 = dr1;
     }


	@Override
	protected String[] doInBackground(String... urls) {

        Log.d("Dr1", "catch1");


		// On platform versions below FROYO, HTTP keep-alive is switched off for the whole process.
		if (Integer.parseInt(android.os.Build.VERSION.SDK) < android.os.Build.VERSION_CODES.FROYO)
			System.setProperty("http.keepAlive", "false");
		
		String page = "";
		// Each slot becomes the path or one of "Timeout", "stream" or "Findes ikke".
		String[] res_array = new String[urls.length]; 

		// err is reset for each url, so a failed download skips parsing of that page alone
		boolean err = false;
		HttpURLConnection con = null;
		int i = 0;
		
		// The body runs before the length test, so at least one URL is required.
		do {
			err = false;
			
			try {

                    URL url = new URL(urls[i]);

                    con =	(HttpURLConnection) url.openConnection();
                    con.setConnectTimeout(4000);
                    // The 4000 ms connect and read timeouts throw into the outer catch, which
                    // gives the "Timeout" marker.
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
                        // The non-null marker means the page is not searched even though part of
                        // it was read.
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
				// Every exception from opening or reading the URL is reported as "Timeout".
				res_array[i] = "Timeout";
				err = true;
				
				page = "";
				
			} finally {
				if (con != null) con.disconnect();
			} 
		

			if (err != true) {	
				
				int start = -1;
				int end = -1;


                // The chosen pair is written to the static searchImageStart and searchImageEnd
                // fields, which all instances share.
                if (dr1){
                    searchImageStart = searchImageDr1Start;
                    searchImageEnd = searchImageDr1End;
                } else {
                    searchImageStart = searchImageTv2Start;
                    searchImageEnd = searchImageTv2End;
                }
                
                start = page.indexOf(searchImageStart);
				// The end is searched from start, so it must come after the start marker.
				end = page.indexOf(searchImageEnd, start);
			
				if (start == -1  || end == -1){
					res_array[i] = "Findes ikke";	
				}
				
				// Only a slot that is still null, with no stream error and both markers found,
				// gets a path.
				if (res_array[i] == null){
					// For Dr1, SRC="/ftt/x.gif loses its five-character SRC=" prefix and keeps
					// ".gif" through +4, giving /ftt/x.gif. For Tv2, the src=" prefix is skipped
					// and the cut stops just before the usemap quote.
					res_array[i] = page.substring(start+5, end + (dr1 ? 4 : 0));
					// "&amp;" is reduced to "&", and spaces become "%20".
					res_array[i] = res_array[i].replaceAll("amp;", "");
                    res_array[i] = res_array[i].replaceAll(" ", "%20");
					
				}

			}

			i++;
		} while (urls.length > i);
		
		return res_array;
	}


	@Override
	protected void onPostExecute(String[] result) {
		// Hands back the results together with the actId and context given at construction.
		listener.onRemoteCallComplete(result, actId, context);
	}
	
	private static String endMap = "/map";
    private static String startMap = "name=\"ttv";
    private static String mapString = ".exe/";
    static String mapCoord = "coords=\"";
    private static String searchImageStart = "SRC=\"/ftt";
    private static String searchImageEnd = ".gif";

    static String searchImageDr1Start = "SRC=\"/ftt";
    static String searchImageDr1End = ".gif";
    static String mapStringDr1 = ".exe/";
    static String startMapDr1 = "name=\"ttv";
    static String endMapDr1 = "/map";

    static String searchImageTv2Start = "src=\"/gif.php";
    static String searchImageTv2End = "\" usemap=\"#ttv";
    static String startMapTv2 = "name=\"ttvmap";
    static String mapStringTv2 = "side=";
    static String endMapTv2 = "/map";

    private static String searchImageDr2Start = "SRC=\"/ftt";
    private static String searchImageDr2End = ".gif";
    private static String startMapDr2 = "name=\"ttv";
    private static String mapStringDr2 = ".exe/";
    private static String endMapDr2 = "/map";

    private static String undersiteAvail = "map name=\"FPMap1";
    static String undersiteAvailDr = "FPMap1";
    static String undersiteAvailTv2 = ">Undersider<";

    static String stringHeight = "height=\"";
    static String stringWidth =  "width=\"";

    public interface RemoteCallListenerWidget {
		void onRemoteCallComplete(String[] result, int id, Context context);
	}

}
