/*
 * Downloads a fixed XML list on a background thread and builds one Point for each article element.
 * Every other start tag inside an article is passed with its text to Point.setContentByTag, and
 * the Point is added to the list when its article closes. The Uri.Builder arguments are not read;
 * errors are only logged, so the callback on the UI thread receives the points completed before
 * any error, or an empty list.
 */
package k.k.zerob.nailzerob;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class AsyncGetSkuTask extends AsyncTask<Uri.Builder, Void, ArrayList<Point>> {
	
	private ArrayList<Point> mPoints = new ArrayList<Point>();
	private AsyncGetSkuTaskCallback mCallback = null;

    public AsyncGetSkuTask setCallback(AsyncGetSkuTaskCallback callback)
    {
        mCallback = callback;
        return this;
    }
    
	@Override
	protected ArrayList<Point> doInBackground(Uri.Builder... params) {
		InputStream is = null;
		try {
            XmlPullParser xmlPullParser = Xml.newPullParser();

            URL url = new URL("http://static.example/app/xml/point.xml");
		    URLConnection con = url.openConnection();
		    is = con.getInputStream();
		    
	        xmlPullParser.setInput(is, null);
            int eventType = xmlPullParser.getEventType();
            
            Point p = null;
            String tag;
            while (eventType != XmlPullParser.END_DOCUMENT ){
                switch (eventType) {
	                case XmlPullParser.START_TAG:
	                    tag = xmlPullParser.getName();
	                    
	                    if (tag.equals("article")) {
	                        p = new Point();
	                    } else if (p != null) {
	                    	p.setContentByTag(tag, xmlPullParser.nextText());
	                    }
	                    break;
	                case XmlPullParser.END_TAG:
	                	tag = xmlPullParser.getName();
	                	
	                	if (tag.equals("article")) {
	                		// Added only on the article's closing tag, then cleared so stray tags
	                		// that follow are ignored.
	                		mPoints.add(p);
	                		p = null;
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

		return mPoints;
	}
	
	  @Override
	  protected void onPostExecute(ArrayList<Point> points) {
	    if (mCallback != null) {
	      mCallback.postExecute(points);
	    }
	  }

	public interface AsyncGetSkuTaskCallback {
		void postExecute(ArrayList<Point> points);
	}
	
}
