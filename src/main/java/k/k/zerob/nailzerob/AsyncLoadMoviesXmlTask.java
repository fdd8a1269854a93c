/*
 * Downloads an XML document from the URL given as the first execute argument, turns each article
 * element into a Movie on a background thread, and hands the list to the registered callback on
 * the UI thread. Inside an article, every start tag's name and text go to Movie.setContentByTag,
 * and the closing article tag appends that Movie. Any failure while connecting or parsing yields
 * null instead of a partial list.
 */
package k.k.zerob.nailzerob;

import android.os.AsyncTask;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class AsyncLoadMoviesXmlTask extends AsyncTask<String, Void, ArrayList<Movie>>{

    @Override
    protected ArrayList<Movie> doInBackground(String... contents) {
        ArrayList<Movie> movies = new ArrayList<Movie>();
        Movie movie = null;
        InputStream stream = null;
        
        try {
            XmlPullParser parser = Xml.newPullParser();
            URL url = new URL(contents[0]);
            URLConnection con = url.openConnection();
            stream = con.getInputStream();
            parser.setInput(stream, null);
            
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    String tag = parser.getName();
                    if (tag.equals("article")) {
                        movie = new Movie();
                    } else if (movie != null) {
                        // nextText consumes the child's end tag, so the END_TAG case below only
                        // sees tags not read this way; a child that contains nested elements makes
                        // nextText throw, and the whole load then returns null.
                        movie.setContentByTag(tag, parser.nextText()); 
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (parser.getName().equals("article")) {
                        movies.add(movie);
                        movie = null;
                    }
                    break;
                }
                eventType = parser.next();
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
            movies = null;
        } finally {
            // Also closes the stream when an exception skipped the close above.
            if (stream != null) try { stream.close(); } catch (IOException e) { e.printStackTrace(); }
        }
        
        return movies;
    }

    @Override
    protected void onPostExecute(ArrayList<Movie> result) {
        // If no callback was set before the task finished, the parsed list is dropped.
        if (this.mCallback != null) {
            this.mCallback.postExecute(result);
        }
    }
    
    private AsyncLoadMoviesXmlTaskCallback mCallback = null;

    public AsyncLoadMoviesXmlTask setCallback(AsyncLoadMoviesXmlTaskCallback callback) {
        this.mCallback = callback;
        return this;
    }

    public interface AsyncLoadMoviesXmlTaskCallback {
        void postExecute(ArrayList<Movie> result);
    }
}
