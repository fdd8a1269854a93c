/*
 * Posts a server uid, movie id and device UDID to the server off the UI thread, then turns the XML
 * reply into a Result for a caller-supplied callback. doInBackground sends the form POST and
 * buffers the response body. onPostExecute runs on the UI thread, checks for HTTP 200 and walks
 * the XML with a pull parser. Callers create PostParam through a task instance and register the
 * callback with setCallback before execute. The callback receives null when no response arrives or
 * the status is not 200.
 */
package k.k.zerob.nailzerob;

import android.os.AsyncTask;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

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

/**
 * Asks the server about a user's movie and parses the XML response.
 */
public class AsyncCheckUserMovieTask extends AsyncTask<AsyncCheckUserMovieTask.PostParam, Integer, HttpResponse> {

	Result mResult;

	/**
	 * Server uid, movie id and Android UDID sent via POST.
	 */
	public class PostParam {
		
		/**
		 * doInBackground calls toString on each Integer, so the uid and movie id are posted as
		 * decimal text under "uid" and "mov", and the UDID under "sudid".
		 */
		public Integer serverUid = null;
		public Integer movieId = null;
		public String androidUDID = null;

		public PostParam(Integer serverUid, Integer movieId, String androidUdid) {
			this.serverUid = serverUid;
			this.movieId = movieId;
			this.androidUDID = androidUdid;
		}
	}
	/**
	 * Callback invoked with the parsed result after the request finishes.
	 */
	public interface AsyncCheckUserMovieTaskCallback{
		public void postExecute(Result stt);
	}
	/**
	 * While this is null, onPostExecute parses the reply but notifies no one.
	 */
	private AsyncCheckUserMovieTaskCallback mCallback = null;
	/**
	 * Sets the callback invoked after the request finishes.
	 * @param callback callback to invoke
	 * @return this task
	 */
	public AsyncCheckUserMovieTask setCallback(AsyncCheckUserMovieTaskCallback callback){
		mCallback = callback;

		// Returning the task lets setCallback be chained directly into execute.
		return this;
	}
	/**
	 * Result parsed from the server's XML response:
	 * status (stt) and limit date (lmt), whose date parts are separated by "_".
	 */
	public class Result {

		public Integer stt = null;
		public String limitDate = null;

		public Result() {}
		public Result(Integer stt, String limitDate) {
			this.stt = stt;
			this.limitDate = limitDate;
		}

		/**
		 * Splits limitDate on "_" and reads the first three pieces as year, month and day at
		 * midnight in the default time zone. It returns seconds since the epoch, or null when
		 * limitDate is null, has no "_", or fails to parse; fewer than three pieces throws inside
		 * the try and is logged.
		 */
		public Double getLimitDateByUnixTime() {

			Double unixTime = null;
			if (this.limitDate != null && this.limitDate.contains("_")) {
				try {
					String[] limitDateData = this.limitDate.split("_");
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy/MM/dd HH:mm:ss", Locale.getDefault());
					Date d = sdf.parse(limitDateData[0] + "/" + limitDateData[1]
							+ "/" + limitDateData[2] + " 00:00:00");

					// Integer division turns milliseconds into whole seconds before widening to
					// Double.
					Long unixTimeLong = d.getTime() / 1000;
					unixTime = unixTimeLong.doubleValue();
				} catch (Exception e) {

					Logger.e(this.getClass().getSimpleName(), e.getMessage(), e);
				}
			}

			return unixTime;
		}
	}

	@Override
	protected void onPostExecute(HttpResponse res) {

		Result stt = null;
		try {
			if (res == null) {
				Logger.e(this.getClass().getName(),
						"Http responce is null. http timeout may be occured ");
				throw new Exception("http timeout");
			}

			int statusCode = res.getStatusLine().getStatusCode();


			if (statusCode == HttpStatus.SC_OK) {
				HttpEntity resEntity = res.getEntity();

				// Reading the whole body here works after the connection was shut down because
				// doInBackground buffered the entity.
				String content = EntityUtils.toString(resEntity);
				Logger.d(this.getClass().getName(), "Response Body: " + content);
				resEntity.consumeContent();

				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(new StringReader(content));

				int eventType = parser.getEventType();

				// An "articles" start tag creates a fresh Result, and "stt" and "lmt" fill it
				// through nextText, which moves the parser to the matching end tag; a later
				// "articles" tag replaces the earlier Result.
				while (eventType != XmlPullParser.END_DOCUMENT ){
					String tag;
					switch (eventType) {
					case XmlPullParser.START_TAG:
						tag = parser.getName();
						if (tag.equals("articles")){
							stt = new Result();
						} else if (tag.equals("stt")) {
							// Non-numeric text throws NumberFormatException, which the catch below
							// only prints, so the callback gets whatever was parsed before it.
							stt.stt = Integer.valueOf(parser.nextText());
						} else if (tag.equals("lmt")) {
							stt.limitDate = parser.nextText();
						}
						break;
					}

					eventType = parser.next();
				}

			}else{
				Logger.e(this.getClass().getName(), "Http Response: " + String.valueOf(statusCode));
			}
		}catch(Exception e){

			e.printStackTrace();
		}

		// Reached on every path, including after exceptions, so the caller always learns the
		// request ended when a callback is set.
		if(mCallback != null){

			mCallback.postExecute(stt);
		}
	}

	@Override
	protected HttpResponse doInBackground(PostParam... contents) {

		String postUrl = "http://movie-server.example/checkUserMovie.aspx";
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(postUrl);

		// Both the connect and read timeouts are 20000 ms, 20 seconds each.
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 20000);
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), 20000);

		ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("uid", contents[0].serverUid.toString()));
		postParams.add(new BasicNameValuePair("mov", contents[0].movieId.toString()));
		postParams.add(new BasicNameValuePair("sudid", contents[0].androidUDID));

		Logger.v(this.getClass().getSimpleName(), "POST param1 uid:   " + contents[0].serverUid.toString() );
		Logger.v(this.getClass().getSimpleName(), "POST param2 movieId:   " + contents[0].movieId.toString() );
		Logger.v(this.getClass().getSimpleName(), "POST param3 sudid: " + contents[0].androidUDID );

		// Stays null if execute throws an IOException; onPostExecute then logs it as a timeout and
		// passes null on.
		HttpResponse res = null;

		try {

			httpPost.setEntity(new UrlEncodedFormEntity(postParams, "utf-8"));
			res = httpClient.execute(httpPost);
			// Copying the body into memory keeps it readable after the finally block shuts down
			// the connection manager.
			res.setEntity(new BufferedHttpEntity(res.getEntity()));
		} catch (IOException e) {

			e.printStackTrace();
		} finally {

			httpClient.getConnectionManager().shutdown();
		}

		return res;
	}
}
