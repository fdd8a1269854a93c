/*
 * Downloads a fixed XML price list on a background thread and maps the text of each p element to
 * its position in the document, starting at 1. The Uri.Builder arguments passed to execute are not
 * read. Network or parse errors are only logged, so the callback on the UI thread receives
 * whatever entries were stored before the error, or an empty map.
 */
package k.k.zerob.nailzerob;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

@SuppressLint("UseSparseArrays")
public class AsyncGetPriceTask extends AsyncTask<Uri.Builder, Void, Map<Integer, String>> {

	private Map<Integer, String> mPrices = new HashMap<Integer, String>();
	private AsyncGetPriceTaskCallback mCallback = null;

    public AsyncGetPriceTask setCallback(AsyncGetPriceTaskCallback callback)
    {
        mCallback = callback;
        return this;
    }
    
	@Override
	protected Map<Integer, String> doInBackground(Uri.Builder... params) {
		InputStream is = null;
		try {
            XmlPullParser xmlPullParser = Xml.newPullParser();

            URL url = new URL("http://static.example/app/xml/price.xml");
		    URLConnection con = url.openConnection();
		    is = con.getInputStream();
		    
	        // A null encoding lets the parser take the charset from the document itself.
	        xmlPullParser.setInput(is, null);
            int eventType = xmlPullParser.getEventType();
            // prices are numbered from 1 in document order
            int i = 1;
            while (eventType != XmlPullParser.END_DOCUMENT ){
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tag = xmlPullParser.getName();
                    
                    if (tag.equals("p")) {
                    	// For example, the third p element in the document is stored under key 3,
                    	// whatever element it sits inside.
                    	mPrices.put(i, xmlPullParser.nextText());
                    	i++;
                    }
                    break;
                }
                eventType = xmlPullParser.next();
            }
            
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) try { is.close(); } catch (IOException e) { e.printStackTrace(); }
        }

		// The map is a field of the task and is returned even after an error, possibly partly
		// filled.
		return mPrices;
	}
	
	  @Override
	  protected void onPostExecute(Map<Integer, String> prices) {
	    if (mCallback != null) {
	      mCallback.postExecute(prices);
	    }
	  }

	public interface AsyncGetPriceTaskCallback {
		void postExecute(Map<Integer, String> prices);
	}
	
}
