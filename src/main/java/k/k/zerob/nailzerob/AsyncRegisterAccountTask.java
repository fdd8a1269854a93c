/*
 * Posts an id, password and device id as a UTF-8 form to a fixed endpoint, then reads an integer
 * stt value from the XML reply. doInBackground does only the network call and returns the response
 * with its body buffered. onPostExecute runs on the UI thread, checks the HTTP status, parses the
 * body and passes a Result to the callback set through setCallback. A missing response, a non-200
 * status or a body without an articles element all reach the callback as null.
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

public class AsyncRegisterAccountTask extends AsyncTask<AsyncRegisterAccountTask.PostParam, Integer, HttpResponse> {

    /**
     * Non-static inner class, so it is created through a task instance, e.g. task.new
     * PostParam(id, pass, udid); only the first PostParam passed to execute is sent.
     */
    public class PostParam {
        public String id = null;
        public String password = null;
        public String androidUDID = null;
        
        public PostParam(String id, String password, String androidUDID) {
            this.id = id;
            this.password = password;
            this.androidUDID = androidUDID;
        }
    }
    
    /**
     * Holds the stt value from the reply; stt stays null when that element is absent or not a
     * valid integer.
     */
    public class Result {
        public Integer stt = null;

        public Result() {
        }

        public Result(Integer statusCode) {
            this.stt = statusCode;
        }
    }

    Result mResult = null;

    @Override
    protected void onPostExecute(HttpResponse res) {
        Result result = null;
        
        if (res == null) {
            Logger.e(this.getClass().getName(), "Http responce is null. http timeout may be occured ");
            if (this.mCallback != null) {
                this.mCallback.postExecute(null);
            }
            return;
        } 
        
        Integer status = res.getStatusLine().getStatusCode();
        // A non-200 status leaves result null, so the callback cannot tell it apart from a missing
        // response.
        if (status != HttpStatus.SC_OK) {
            Logger.e(this.getClass().getName(), "Http Response: " + status.toString());
        } else {
            HttpEntity resEntity = res.getEntity();
            try {
                String contents = EntityUtils.toString(resEntity);
                Logger.d(this.getClass().getName(), "Response Body: " + contents);
                resEntity.consumeContent();
                
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput( new StringReader(contents));

                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String tag = parser.getName();
                        if (tag.equals("articles")) {
                            result = new Result();
                        } else if (tag.equals("stt")) {
                            // Integer.valueOf throws on non-numeric text, and the catch below then
                            // passes on the Result with stt still null; a later articles element
                            // replaces the earlier Result.
                            result.stt = Integer.valueOf(parser.nextText());
                            break;
                        }
                        break;
                    }
                    eventType = parser.next();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (this.mCallback != null) {
            this.mCallback.postExecute(result);
        }
    }

    @Override
    protected HttpResponse doInBackground(PostParam... params) {
        HttpResponse res = null;
        String url = "https://api.example/checkIDExist.aspx";
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost post = new HttpPost(url);
        // Both the connect and the read timeout are 20000 ms, i.e. 20 seconds; a timeout surfaces
        // as an IOException and the task returns null.
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 20000);
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), 20000);
        List<NameValuePair> nvp = new ArrayList<NameValuePair>();
        nvp.add(new BasicNameValuePair("uid", 
                params[0].id));
        nvp.add(new BasicNameValuePair("pass", 
                params[0].password));
        nvp.add(new BasicNameValuePair("sudid", 
                params[0].androidUDID));

        Logger.v(this.getClass().getSimpleName(), "POST param1 id:   " + params[0].id);
        // Only the password is masked; id and device id are logged as given.
        Logger.v(this.getClass().getSimpleName(), "POST param2 password:   ********");
        Logger.v(this.getClass().getSimpleName(), "POST param3 sudid: " + params[0].androidUDID);

        try {
            post.setEntity(new UrlEncodedFormEntity(nvp, "utf-8"));
            res = httpClient.execute(post);
            // Buffering copies the body into memory so onPostExecute can still read it after the
            // finally block shuts the connection manager down.
            res.setEntity(new BufferedHttpEntity(res.getEntity()));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // シャットダウン.
            httpClient.getConnectionManager().shutdown();
        }

        return res;
    }

    // コンストラクタ.
    public AsyncRegisterAccountTask() {
        super();
    }

    private AsyncRegisterAccountTaskCallback mCallback = null;

    /**
     * Returns this for chaining; it must be called before onPostExecute runs, because that method
     * reads mCallback once.
     */
    public AsyncRegisterAccountTask setCallback(AsyncRegisterAccountTaskCallback callback) {
        this.mCallback = callback;
        return this;
    }

    public interface AsyncRegisterAccountTaskCallback {
        void postExecute(Result result);
    }

}
