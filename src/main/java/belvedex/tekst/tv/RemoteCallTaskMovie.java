/*
 * Reads a single URL in the background, parses its body as a JSON object and hands the object, or
 * null, to a RemoteCallTaskMovieListener. streamToBytes collects the whole response into memory
 * before it is decoded as UTF-8 text.
 */
package belvedex.tekst.tv;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.json.JSONObject;

public class RemoteCallTaskMovie extends AsyncTask<String, Void, JSONObject> {

    private static final boolean DEBUG = false;
   
    RemoteCallTaskMovieListener listener = null;
	
    public interface RemoteCallTaskMovieListener {
        void onRemoteCallTaskMovieComplete(JSONObject jsonObject);
    }

    
	public RemoteCallTaskMovie(RemoteCallTaskMovieListener listener){
		this.listener = listener;
	}

    /**
     * Reads 1024-byte chunks until read returns a negative count; an IOException stops reading and
     * returns the bytes gathered so far.
     */
    private static byte[] streamToBytes(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
        byte[] buffer = new byte[1024];
        int len;
        try {
            while ((len = in.read(buffer)) >= 0) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
        };
        return out.toByteArray();
    }
    
	private static final int IO_BUFFER_SIZE = 4 * 1024;
    
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[IO_BUFFER_SIZE];
        int read;
        while ((read = in.read(b)) != -1) {
            out.write(b, 0, read);
        }
    }

	@Override
	protected JSONObject doInBackground(String... urls) {

	    JSONObject jsonObject = null;
	    // An address that can't be read, or text that is no JSON, leaves it null.
	    try {
	        // Only the first URL is used; any further arguments are ignored.
	        InputStream in = new URL(urls[0]).openStream();
	        jsonObject = new JSONObject(new String(streamToBytes(in), "UTF-8"));
	        in.close();
	    } catch (Exception e) {
	        e.printStackTrace();
	    }

		return jsonObject;
    }
	 
	@Override
	protected void onPostExecute(JSONObject jsonObject) {
		// The listener receives null whenever the download or the JSON parse failed.
		listener.onRemoteCallTaskMovieComplete(jsonObject);
	}
		
}
