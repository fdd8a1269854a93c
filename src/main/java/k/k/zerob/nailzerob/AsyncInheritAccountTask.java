/*
 * Posts an id, a password and a device identifier over HTTPS on a background thread and parses the
 * XML reply on the UI thread into a Result holding a single stt value. The response entity is
 * buffered before the connection manager is shut down, so the body can still be read in
 * onPostExecute. The callback gets null when no response arrived or the status was not 200, and
 * otherwise the Result from the articles element, possibly with stt left unset.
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

public class AsyncInheritAccountTask extends AsyncTask<AsyncInheritAccountTask.PostParam, Integer, HttpResponse> {

	Result mResult = null;
	
	private AsyncInheritAccountTaskCallback mCallback = null;
    
    public AsyncInheritAccountTask setCallback(AsyncInheritAccountTaskCallback callback)
    {
        this.mCallback = callback;
        return this;
    }

    // Runs on the UI thread.
    @Override
    protected void onPostExecute(HttpResponse response) {
    	Result r = null;
    	String tag;
    	
    	// A null response means execute threw in doInBackground; the callback is told with null
    	// and nothing else runs.
    	if (response == null) {
    		Logger.e(getClass().getName(), "Http responce is null. http timeout may be occured ");
    		if(mCallback != null){
  				mCallback.postExecute(null);
      	    }
    		return;
    	}
    	
    	Integer status = response.getStatusLine().getStatusCode();	
        // A non-200 status is only logged and falls through to the callback with r still null.
        if (status != HttpStatus.SC_OK) {
        	Logger.e(getClass().getName(), "Http Response: " + status.toString());
        } else {
        	HttpEntity resEntity = response.getEntity();
        	try {
        		// The entity was buffered in doInBackground, so this reads from memory and not
        		// from the closed connection.
        		String xml = EntityUtils.toString(resEntity);
        		Logger.d(getClass().getName(), "Response Body: " + xml);
        		resEntity.consumeContent();
        		
        		XmlPullParser xmlPullParser = Xml.newPullParser();
            	xmlPullParser.setInput(new StringReader(xml));
            	
            	int eventType = xmlPullParser.getEventType();
            	while( eventType != XmlPullParser.END_DOCUMENT ){
    	    		switch( eventType ){
    	    		case XmlPullParser.START_TAG:
    	    			tag = xmlPullParser.getName();
    	    			
    	    			// stt is stored only into the Result that an enclosing articles tag
    	    			// created; non-numeric text ends parsing with stt unset.
    	    			if (tag.equals("articles")) {
    	    				r = new Result();
    	    			} else if (tag.equals("stt")) {
    	    				r.stt = Integer.valueOf(xmlPullParser.nextText());
    	    			}
    	    			break;
    	    		}
    	    		eventType = xmlPullParser.next();
    	    	}
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }
        
        if(mCallback != null){
  		    mCallback.postExecute(r);
  	    }
    }
    
    // Runs on a background thread.
    @Override
    protected HttpResponse doInBackground(PostParam... params) {
    	// This endpoint is reached over HTTPS, while the other request tasks shown here use plain
    	// HTTP.
    	String url = "https://api.example/getIDFromPassWord.aspx";
        
    	HttpClient objHttpClient = new DefaultHttpClient();
    	HttpPost httpPost = new HttpPost(url);
    	
    	// connection timeout: 20 seconds
    	HttpConnectionParams.setConnectionTimeout(objHttpClient.getParams(), 20000);
    	// socket timeout: 20 seconds
    	HttpConnectionParams.setSoTimeout(objHttpClient.getParams(), 20000);
    	
    	// request parameters
		List<NameValuePair> p = new ArrayList<NameValuePair>();
		p.add(new BasicNameValuePair("uid", params[0].id));
		p.add(new BasicNameValuePair("pass", params[0].password));
		p.add(new BasicNameValuePair("sudid", params[0].androidUDID));
		
		Logger.v(getClass().getSimpleName(), "POST param1 id:   " + params[0].id);
		// The password is masked in the log, while id and sudid are logged as given.
		Logger.v(getClass().getSimpleName(), "POST param2 password:   ****");
		Logger.v(getClass().getSimpleName(), "POST param3 sudid: " + params[0].androidUDID);
		
		UrlEncodedFormEntity entity;
		HttpResponse response = null;
		
		try {
			entity = new UrlEncodedFormEntity(p, "utf-8");
			httpPost.setEntity(entity);
			
			response = objHttpClient.execute(httpPost);
			// Buffering must happen before the finally block shuts down the connection manager, or
			// the body could not be read later.
			response.setEntity(new BufferedHttpEntity(response.getEntity()));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs whether or not execute threw, so the client is always shut down; on failure the
			// method returns null.
			objHttpClient.getConnectionManager().shutdown();
		}
		
		return response;
    }
    
  	public interface AsyncInheritAccountTaskCallback
  	{
  		public void postExecute(Result r);
  	}
  	
  	/**
  	 * Non-static inner class, so it must be created as task.new PostParam(id, password, udid).
  	 */
  	public class PostParam 
	{
		public String  id = null;
		public String  password = null;
		public String  androidUDID = null;
		
		public PostParam(String id, String password, String androidUDID) {
			this.id = id;
			this.password = password;
			this.androidUDID = androidUDID;
		}
	}
  	
  	public class Result
	{
  		public Integer stt = null;
  		
  		public Result() {
  		}
		public Result(Integer stt) {
			this.stt = stt;
		}
	}
}
