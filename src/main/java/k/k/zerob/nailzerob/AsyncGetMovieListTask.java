/*
 * Sends a user id and a device identifier as a form POST and, unlike the point check, reads the
 * reply body into a String on the background thread and shuts the connection down there. On the UI
 * thread the body is parsed as XML: each article element becomes a Result from its mov and lmtDate
 * children, and finished articles are collected into a list. The callback gets null when no
 * response arrived, an empty list when the status was not 200 or the body was empty, and otherwise
 * the articles parsed before any error.
 */
package k.k.zerob.nailzerob;

import android.os.AsyncTask;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.renrivel.common.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;

public class AsyncGetMovieListTask extends AsyncTask<AsyncGetMovieListTask.PostParam, Integer, String> {

	private AsyncGetMovieListTaskCallback mCallback = null;
    
    public AsyncGetMovieListTask setCallback(AsyncGetMovieListTaskCallback callback)
    {
        this.mCallback = callback;
        return this;
    }

    // Runs on the UI thread.
    @Override
    protected void onPostExecute(String entity) {
    	Result r = null;
    	// The same list goes to the callback even if parsing stops part way, so it may hold only
    	// the first articles.
    	ArrayList<Result> results = new ArrayList<Result>();
                
    	if (entity == null) {
    		Logger.e(getClass().getName(), "Http responce is null. http timeout may be occured ");
    		if(mCallback != null){
      		    mCallback.postExecute(null);
      	    }
    		return;
    	}
    	
    	// An empty string comes from a non-200 status, a missing entity or a failed read; parsing
    	// is skipped and the callback gets an empty list.
    	if (entity.length() > 0) {
	    	try {
		    	XmlPullParser xmlPullParser = Xml.newPullParser();
		    	xmlPullParser.setInput(new StringReader(entity));
		    	
		    	int eventType = xmlPullParser.getEventType();
				
				String tag;
				
				while( eventType != XmlPullParser.END_DOCUMENT ){
		    		switch( eventType ){
		    		case XmlPullParser.START_TAG:
			    			tag = xmlPullParser.getName();
			    			
			    			if (tag.equals("article")) {
			    				r = new Result();
			    			} else if (tag.equals("mov")) {
			    				// Non-numeric text makes Integer.valueOf throw, which ends the
			    				// whole parse with the articles collected so far.
			    				r.movieId = Integer.valueOf(xmlPullParser.nextText());
			    			} else if (tag.equals("lmtDate")) {
			    				r.limitDate = xmlPullParser.nextText();
			    			} 
			    			break;
		    		case XmlPullParser.TEXT:
		    			break;
		    		// nextText leaves the parser on the child's END_TAG, which next() then steps
		    		// past, so the end tags of mov and lmtDate never reach here; any other end tag
		    		// clears r, and only an article end tag adds r to the list.
		    		case XmlPullParser.END_TAG:
		    			tag = xmlPullParser.getName();
		    			
		    			if (tag.equals("article")) {
		    				results.add(r);
		    			}
		    			r = null;
		    			break;
		    		}
		    		eventType = xmlPullParser.next();
		    	}
			} catch (Exception e) {
			    e.printStackTrace();
			}
    	}
    	
    	if(mCallback != null){
    		mCallback.postExecute(results);
  	    }
    }
    
    // Runs on a background thread.
    @Override
    protected String doInBackground(PostParam... params) {
    	String url = "http://api.example/getMovieList.aspx";
        
    	HttpClient objHttpClient = new DefaultHttpClient();
    	HttpPost httpPost = new HttpPost(url);
    	
    	// connection timeout: 20 seconds
    	HttpConnectionParams.setConnectionTimeout(objHttpClient.getParams(), 20000);
    	// socket timeout: 20 seconds
    	HttpConnectionParams.setSoTimeout(objHttpClient.getParams(), 20000);
    	
    	// request parameters
		List<NameValuePair> p = new ArrayList<NameValuePair>();
		p.add(new BasicNameValuePair("uid", params[0].serverUid.toString()));
		p.add(new BasicNameValuePair("sudid", params[0].androidUDID));
		
		Logger.v(getClass().getSimpleName(), "POST param1 uid:   " + params[0].serverUid.toString());
		Logger.v(getClass().getSimpleName(), "POST param2 sudid: " + params[0].androidUDID);
		
		UrlEncodedFormEntity entity;
		HttpResponse response = null;
		
		try {
			entity = new UrlEncodedFormEntity(p, "utf-8");
			httpPost.setEntity(entity);
			
			response = objHttpClient.execute(httpPost);
		} catch (IOException e) {
			e.printStackTrace();
		}

        // A null response only happens when execute threw; the connection is shut down here
        // because the normal shutdown below is never reached.
        if (response == null) {
        	objHttpClient.getConnectionManager().shutdown();
        	return null;
        }
		// Stays empty unless the status is 200 and the body is read successfully.
		String contentValue = "";
        Integer status = response.getStatusLine().getStatusCode();	
        if (status != HttpStatus.SC_OK) {
        	Logger.e(getClass().getName(), "Http Response: " + status.toString());
        	Logger.e(getClass().getName(), "Http POST Request failed.");
        } else {
	        try {
	        	HttpEntity resEntity = response.getEntity();
	
	        	if (resEntity != null) {
	        		// The charset is given explicitly so the body is always decoded as UTF-8.
	        		contentValue = EntityUtils.toString(resEntity, "UTF-8");
	                resEntity.consumeContent();
	                Logger.d(getClass().getName(), "Http Response Body: " + contentValue);
	        	}
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
        }
        
        // Shut down only after the body has been read into contentValue, since the entity here is
        // not buffered.
        objHttpClient.getConnectionManager().shutdown();
		return contentValue;
    }
    
  	public interface AsyncGetMovieListTaskCallback
  	{
  		public void postExecute(ArrayList<Result> results);
  	}
  	
  	/**
  	 * Non-static inner class, so it must be created as task.new PostParam(uid, udid).
  	 */
  	public class PostParam 
	{
		public Integer serverUid = null;
		public String  androidUDID = null;
		
		public PostParam(Integer serverUid, String androidUDID) {
			this.serverUid = serverUid;
			this.androidUDID = androidUDID;
		}
	}
  	
  	public class Result
	{
  		public Integer movieId = null;
  		public String limitDate = null;
  		
  		public Result() {
  		}
		public Result(Integer movieId, String limitDate) {
			this.movieId = movieId;
			this.limitDate = limitDate;
		}
		
		// limitDate holds year_month_day; returns midnight of that day as seconds since the epoch
		public Double getLimitDateByUnixTime() {
			Double limit = null;
			
			if (limitDate != null && limitDate.contains("_")) {
				try {
					String[] split = limitDate.split("_");
					
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
					Date d = sdf.parse(split[0] + "/" + split[1] + "/" + split[2] + " 00:00:00");
					
					// milliseconds to seconds
					Long unixTimeLong = d.getTime() / 1000;
					// The value is midnight of that day, so the Double never has a fractional
					// part.
					limit = unixTimeLong.doubleValue();
					
				} catch (Exception e) {
					Logger.e(getClass().getSimpleName(), e.getMessage(), e);
				}
			}
			
			return limit;
		}
	}
}
