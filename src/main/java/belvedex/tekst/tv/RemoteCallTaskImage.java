/*
 * Fetches one bitmap per URL on a background thread and passes the array, in URL order, to a
 * RemoteCallImageListener.
 */
package belvedex.tekst.tv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class RemoteCallTaskImage extends AsyncTask<String, Void, Bitmap[]> {


	    Bitmap bmImg;
	    private static final int IO_BUFFER_SIZE = 4 * 1024;
	    private static final boolean DEBUG = false;
		RemoteCallImageListener listener = null;
		
		 public RemoteCallTaskImage(RemoteCallImageListener listener) {
	         this.listener = listener;
	     }

		@Override
		protected Bitmap[] doInBackground(String... urls) {

	        Bitmap[] bmImg_array = new Bitmap[urls.length];
	       
	        // Entries whose URL is one character or shorter stay null, and so do those whose
	        // download or decoding throws.
	        for(int i=0; urls.length > i; i++) {
	        	 if (urls[i].length() > 1){
		        	
				try {

	        		URL link = new URL(urls[i]);
	        		InputStream in = link.openStream();
	        		
	        		BitmapFactory.Options options = new BitmapFactory.Options();
	        		// The decoder uses a 256-byte scratch buffer and asks for purgeable bitmap
	        		// memory.
	        		options.inTempStorage = new byte[256];
	        		options.inPurgeable = true;
	        		
	        		bmImg_array[i] = BitmapFactory.decodeStream(in, null, options);
	        		in.close();
	        	    
	        	} catch (Exception e) {
	        		e.printStackTrace();
	        	} 
			
	        	 }
	        	 else  bmImg_array[i] = null;
	        }
		    
			return bmImg_array;
		}

	    private static void copy(InputStream in, OutputStream out) throws IOException {
	        byte[] b = new byte[IO_BUFFER_SIZE];
	        int read;
	        while ((read = in.read(b)) != -1) {
	            out.write(b, 0, read);
	        }
	    }
		
		@Override
		protected void onPostExecute(Bitmap[] bmImg_array) {
			// The listener must be non-null, because this runs unconditionally when the task
			// completes.
			listener.onRemoteCallImageComplete(bmImg_array);
		}

		
		public interface RemoteCallImageListener {
			void onRemoteCallImageComplete(Bitmap[] result);
		}
	
}
