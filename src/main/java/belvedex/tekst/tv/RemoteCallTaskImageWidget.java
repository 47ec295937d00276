/*
 * Downloads one bitmap per URL in the background, like the plain image task, and also carries an
 * id and a Context given at construction. The callback receives the bitmaps together with that id
 * and Context, so the caller can tell which target the images belong to.
 */
package belvedex.tekst.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class RemoteCallTaskImageWidget extends AsyncTask<String, Void, Bitmap[]> {


    Bitmap bmImg;
    private static final int IO_BUFFER_SIZE = 4 * 1024;
    private static final boolean DEBUG = false;
   
    RemoteCallImageListenerWidget listener = null;
    public interface RemoteCallImageListenerWidget {
        void onRemoteCallImageComplete(Bitmap[] result, int id, Context context);
    }
    
    private Context context;
    /**
     * These are stored only so that they can be passed back unchanged in the callback.
     */
    private int actId = 0;
	 public RemoteCallTaskImageWidget(RemoteCallImageListenerWidget listener, int actId, Context context) {
         this.listener = listener;
         this.actId = actId;
         this.context = context;
     }

		@Override
		protected Bitmap[] doInBackground(String... urls) {

	        Bitmap[] bmImg_array = new Bitmap[urls.length];
	       
	        for(int i=0; urls.length > i; i++) {
	        	 // URLs of length one or less give a null entry; a failed download or decode also
	        	 // leaves the entry null, and the loop goes on with the next URL.
	        	 if (urls[i].length() > 1){
		        	
				try {

	        		URL link = new URL(urls[i]);
	        		InputStream in = link.openStream();
	        		
	        		BitmapFactory.Options options = new BitmapFactory.Options();
	        		// The decoder gets a small 256-byte scratch buffer, and the bitmap is marked
	        		// as purgeable.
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
			// Returns the bitmap array along with the actId and context stored at construction.
			listener.onRemoteCallImageComplete(bmImg_array, actId, context);
		}

		
	
}
