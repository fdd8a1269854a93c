/*
 * Sends a user id and a device identifier as a form POST on a background thread, then parses the
 * XML reply on the UI thread into a Result holding a server uid and a point value. doInBackground
 * stores its first argument in mParam, and onPostExecute reads it later to decide whether to write
 * the identifier to file, so execute must be given at least one PostParam. The response body is
 * buffered before the client's connection manager is shut down, so it can still be read after the
 * connection is gone. The callback receives null when the request throws or the status is not 200.
 */
package k.k.zerob.nailzerob;

import android.os.AsyncTask;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import jp.co.renrivel.common.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;

public class AsyncCheckUserPointTask extends AsyncTask<AsyncCheckUserPointTask.PostParam, Integer, HttpResponse> {

	NailMovieApplication mApp = null;
	/**
	 * Written in doInBackground and read in onPostExecute; AsyncTask runs the second after the
	 * first, so the value is always set by then.
	 */
	PostParam mParam = null;
	Result mResult = null;
	
	private AsyncCheckUserPointTaskCallback mCallback = null;
    
    /**
     * Returns the task itself so the setter can be chained directly into execute.
     */
    public AsyncCheckUserPointTask setCallback(AsyncCheckUserPointTaskCallback callback)
    {
        this.mCallback = callback;
        return this;
    }

    // Runs on the UI thread.
    @Override
    protected void onPostExecute(HttpResponse response) {
    	Result r = null;
    	
    	try {
	    	// A null response means execute threw in doInBackground; throwing here jumps to the
	    	// catch with r still null, and the callback still runs below.
	    	if (response == null) {
	    		Logger.e(getClass().getName(), "Http responce is null. http timeout may be occured ");
	    		throw new Exception("http timeout");
	    		
	    	} 
	
	    	Integer status = response.getStatusLine().getStatusCode();
	            
	        if (status != HttpStatus.SC_OK) {
	        	Logger.e(getClass().getName(), "Http Response: " + status.toString());
	        } else {
		    	HttpEntity resEntity = response.getEntity();
		    	// The entity was wrapped in a BufferedHttpEntity in doInBackground, so this reads
		    	// from memory and not from the already shut-down connection.
		    	String xml = EntityUtils.toString(resEntity);
		    	resEntity.consumeContent();
		    	
		    	XmlPullParser xmlPullParser = Xml.newPullParser();
		    	xmlPullParser.setInput(new StringReader(xml));
		    	
		    	int eventType = xmlPullParser.getEventType();
		    	
		    	String tag;
		    	
		    	while( eventType != XmlPullParser.END_DOCUMENT ){
		    		switch( eventType ){
		    		case XmlPullParser.START_TAG:
		    			tag = xmlPullParser.getName();
		    			
		    			// uid and pnt are stored only into the Result that an enclosing articles
		    			// tag created; non-numeric text makes Integer.valueOf throw, which ends
		    			// parsing with whatever fields were set so far.
		    			if (tag.equals("articles")) {
		    				r = new Result();
		    			} else if (tag.equals("uid")) {
		    				r.serverUid = Integer.valueOf(xmlPullParser.nextText());
		    			} else if (tag.equals("pnt")) {
		    				r.point = Integer.valueOf(xmlPullParser.nextText());
		    			}
		    			break;
		    		}
		    		eventType = xmlPullParser.next();
		    	}
	        }
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	// Save the UDID only when the point check succeeded
    	if (r != null && r.point != null && r.point != -1) {
	    	mApp = NailMovieApplication.getInstance();
	    	if (!mApp.isUdidFileExists()) {
	    		if (mParam != null) {
		    		if (mParam.androidUDID != null && mParam.androidUDID.length() > 0) {
		    			mApp.saveUdidToFile(mParam.androidUDID);
		    		}
	    		}
	    	}
	    	mApp = null;
    	}
    	
    	// Runs on every path, so the callback may get null or a Result with only some fields set.
    	if(mCallback != null){
  		    mCallback.postExecute(r);
  	    }
    }
    
    // Runs on a background thread.
    @Override
    protected HttpResponse doInBackground(PostParam... params) {
    	// Only the first argument is used; any further PostParams are ignored.
    	mParam = params[0];
    	String url = "http://api.example/checkPoint.aspx";
        
    	Logger.v(getClass().getSimpleName(), "POST Target URL: " + url);
    	
    	HttpClient objHttpClient = new DefaultHttpClient();
    	HttpPost httpPost = new HttpPost(url);
    	
    	// connection timeout: 20 seconds
    	HttpConnectionParams.setConnectionTimeout(objHttpClient.getParams(), 20000);
    	// socket timeout: 20 seconds
    	HttpConnectionParams.setSoTimeout(objHttpClient.getParams(), 20000);
    	
    	// request parameters
		List<NameValuePair> p = new ArrayList<NameValuePair>();
		p.add(new BasicNameValuePair("uid", mParam.serverUid.toString()));
		
		// Prefer the UDID saved to file; fall back to the one passed in
		mApp = NailMovieApplication.getInstance();
		// A saved value such as "abc" is sent as-is; a null or empty saved value falls back to the
		// identifier passed to execute.
		String udid = mApp.getSavedUdid();
		String sudid = "";
		if (udid != null && udid.length() > 0) {
			sudid = udid;
		} else {
			sudid = mParam.androidUDID;
		}
		p.add(new BasicNameValuePair("sudid", sudid));
		mApp = null;
		
		Logger.v(getClass().getSimpleName(), "POST param1 uid:   " + mParam.serverUid.toString());
		Logger.v(getClass().getSimpleName(), "POST param2 sudid: " + mParam.androidUDID);
		
		UrlEncodedFormEntity entity;
		HttpResponse response = null;
		
		try {
			entity = new UrlEncodedFormEntity(p, "utf-8");
			httpPost.setEntity(entity);
			
			response = objHttpClient.execute(httpPost);
			// Buffering must happen before the finally block shuts down the connection manager, or
			// the body would be unreadable in onPostExecute.
			response.setEntity(new BufferedHttpEntity(response.getEntity()));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			objHttpClient.getConnectionManager().shutdown();
		}
		
		return response;
    }
    
  	/**
  	 * Called on the UI thread from onPostExecute.
  	 */
  	public interface AsyncCheckUserPointTaskCallback
  	{
  		public void postExecute(Result r);
  	}
  	
  	/**
  	 * Non-static inner class, so instances must be created through a task, as in task.new
  	 * PostParam(uid, udid).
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
  	
  	/**
  	 * Also a non-static inner class; point holds -1 when the server reports failure, as checked in
  	 * onPostExecute.
  	 */
  	public class Result
	{
  		public Integer serverUid = null;
  		public Integer point = null;
  		
  		public Result() {
  		}
		public Result(Integer serverUid, Integer point) {
			this.serverUid = serverUid;
			this.point = point;
		}
	}
}
