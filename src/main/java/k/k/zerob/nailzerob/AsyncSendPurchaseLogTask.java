/*
 * Gathers every purchase row flagged as unsynced, serialises the rows into a compact XML string,
 * posts it with the device id, and marks the rows the server acknowledges as synced.
 * doInBackground reads the database and sends the request. onPostExecute, on the UI thread, parses
 * one Result per returned article, sets each matching purchase's flag to SYNC_DONE and, when a
 * limit date came back, stores it as Unix seconds on that purchase's movie. The database models
 * live in shared fields that each method creates and clears in turn, and the callback receives the
 * parsed list.
 */
package k.k.zerob.nailzerob;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.renrivel.common.Logger;

import k.k.zerob.nailzerob.db.EntityMovie;
import k.k.zerob.nailzerob.db.EntityPurchase;
import k.k.zerob.nailzerob.db.ModelMovie;
import k.k.zerob.nailzerob.db.ModelPurchase;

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

public class AsyncSendPurchaseLogTask extends AsyncTask<AsyncSendPurchaseLogTask.PostParam, Integer, HttpResponse> {

    /**
     * Non-static inner class built as task.new PostParam(udid); xmlContents is filled in by
     * doInBackground, not by the caller.
     */
    public class PostParam {
        public String xmlContents = null;
        public String androidUDID = null;
        
        public PostParam(String androidUDID) {
            this.androidUDID = androidUDID;
        }
    }
    
    /**
     * One acknowledged log entry from the reply; any field missing from its article stays null.
     */
    public class Result {
        public Integer successLogNo = null;
        public Integer movieId = null;
        public String limitDate = null;

        public Result() {
        }

        public Result(Integer successLogNo, Integer movieId, String limitDate) {
            this.successLogNo = successLogNo;
            this.movieId = movieId;
            this.limitDate = limitDate;
        }
        
        /**
         * Returns null when limitDate is null, has no underscore, has fewer than three parts or
         * does not parse. Only the first three parts are used, and the time is fixed at 00:00:00
         * in the default time zone, so the value maps to local midnight in seconds.
         */
        public Double getLimitDateByUnixTime() {
            Double unixTime = null;
            if (this.limitDate != null && this.limitDate.contains("_")) {
                try {
                    // year, month and day are the first three "_"-separated parts
                    String[] d = this.limitDate.split("_");
                    SimpleDateFormat sdf = 
                                new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
                    Date date = sdf.parse(d[0] + "/" + d[1] + "/" + d[2] + " 00:00:00");
                    // Milliseconds are divided by 1000, e.g. 86400000 ms becomes 86400.0 seconds.
                    unixTime = Long.valueOf(date.getTime() / 1000).doubleValue();
                } catch (Exception e) {
                    Logger.e(this.getClass().getSimpleName(), e.getMessage(), e);
                }
            }
            return unixTime;
        }
    }

    private Context mContext = null;
    // コンストラクタ.
    public AsyncSendPurchaseLogTask(Context context) {
        super();
        this.mContext = context;
    }

    @Override
    protected void onPostExecute(HttpResponse res) {
        // Starts empty rather than null, so a non-200 status or a failed parse gives the callback
        // an empty list.
        ArrayList<Result> result = new ArrayList<Result>();
        
        // doInBackground returns null both when nothing was unsynced and on an IOException, so the
        // callback gets null in either case.
        if (res == null) {
            Logger.e(this.getClass().getName(), "Http responce is null. http timeout may be occured ");
            if (this.mCallback != null) {
                this.mCallback.postExecute(null);
            }
            return;
        } 
            
        Result resultline = null;
        Integer status = res.getStatusLine().getStatusCode();
        if (status != HttpStatus.SC_OK) {
            Logger.e(this.getClass().getName(), "Http Response: " + status.toString());
            Logger.e(this.getClass().getName(), "Http POST Request failed.");
        } else {
            HttpEntity resEntity = res.getEntity();
            try {
                String contents = EntityUtils.toString(resEntity);
                resEntity.consumeContent();
                Logger.d(this.getClass().getName(), "Http Response Body: " + contents);
                
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput( new StringReader(contents));

                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String tag = parser.getName();
                        if (tag.equals("article")) {
                            resultline = new Result();
                        } else if (tag.equals("successLogNo")) {
                            // nextText consumes each field's end tag, so the END_TAG case sees
                            // only tags that were not read with it.
                            resultline.successLogNo = Integer.valueOf(parser.nextText());
                        } else if (tag.equals("mov")) {
                            resultline.movieId = Integer.valueOf(parser.nextText());
                        } else if (tag.equals("lmtDate")) {
                            resultline.limitDate = parser.nextText();
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (parser.getName().equals("article")) {
                            result.add(resultline);
                        }
                        // Any end tag reaching this case clears resultline; an article is added
                        // only on its own end tag.
                        resultline = null;
                        break;
                    }
                    eventType = parser.next();
                }
            } catch (Exception e) {
                // A parse failure keeps the articles added so far, and those are still synced
                // below.
                e.printStackTrace();
            } 
            // The models are created here on the UI thread and cleared after the loop;
            // doInBackground has already finished, so the two methods never use these fields at
            // the same time.
            this.mDbModelPurchase = new ModelPurchase(this.mContext);
            this.mDbModelMovie = new ModelMovie(this.mContext);
            if (result != null && result.size() > 0) {
                for (Result r : result) {
                    // Each Result is handled in its own try, so one failing row does not stop the
                    // rest.
                    try {
                        // トランザクションのフラグを「送信済み」に
                        EntityPurchase purchase = this.mDbModelPurchase.findRow(r.successLogNo);
                        if (purchase != null) {
                            purchase.setFlagServerSync(EntityPurchase.SYNC_DONE);
                            this.mDbModelPurchase.save(purchase);
                            Logger.d(this.getClass().getName(), 
                                "Update DB. set purchase(id:" + purchase.getId() + ") sync state completed.");
                            
                            // サーバーから取得した制限日を映画モデルに設定する
                            if (r.limitDate != null && r.limitDate.length() > 0) {
                                // The movie row is updated only when the limit date converts to a
                                // number and the purchase has a linked movie.
                                Double limitDate = r.getLimitDateByUnixTime();
                                EntityMovie movie = purchase.getMovie(this.mContext);
                                if (limitDate != null && movie != null) {
                                    movie.setLimitDate(limitDate);
                                    this.mDbModelMovie.save(movie);
                                    Logger.d(this.getClass().getName(), 
                                        "Update DB. set movie(id:" + movie.getId() + ") limit date to " + limitDate.toString() + ".");
                                }
                            }
                        }
                    } catch (Exception e) {
                        Logger.e(this.getClass().getSimpleName(), e.getMessage(), e);
                    }
                }
            }
            this.mDbModelPurchase = null;
            this.mDbModelMovie = null;
        }

        if (this.mCallback != null) {
            this.mCallback.postExecute(result);
        }
    }

    @Override
    protected HttpResponse doInBackground(PostParam... params) {
        HttpResponse res = null;
        String url = "http://api.example/getNailMovieLog.aspx";
        Logger.v(this.getClass().getSimpleName(), "POST Target URL: " + url);
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost post = new HttpPost(url);
        // The connect and read timeouts are 20 seconds each; a timeout ends as an IOException and
        // a null result.
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 20000);
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), 20000);
        
        try {
            // 売上情報モデルの内容からXMLを生成する;
            this.mDbModelPurchase = new ModelPurchase(this.mContext);
            List<EntityPurchase> purchaseRows = 
                        this.mDbModelPurchase.findAll(null, EntityPurchase.SYNC_UNSYNCED);
            this.mDbModelPurchase = null;
            // With nothing to send, no request is made and the task returns null.
            if (purchaseRows == null || purchaseRows.size() < 1) {
                return null;
            } else {
                // For one row the result looks like
                // <arts><art><sel>id</sel><tp>type</tp><dt>date</dt><pt>points</pt><ti>tier</ti><recID></recID><pd>days</pd><mid>movie
                // id</mid></art></arts>; dt uses %f, giving six decimals with the default locale's
                // separator.
                String xml = "<arts>";
                for (EntityPurchase ep : purchaseRows) {
                    xml += "<art>";
                    xml += String.format("<sel>%d</sel>", ep.getId()); 
                    xml += String.format("<tp>%d</tp>", ep.getType()); 
                    xml += String.format("<dt>%f</dt>", ep.getPurchaseDate()); 
                    xml += String.format("<pt>%d</pt>", ep.getPurchasePoint()); 
                    xml += String.format("<ti>%d</ti>", ep.getPriceTier()); 
                    xml += "<recID></recID>";
                    xml += String.format("<pd>%d</pd>", ep.getPlayDays());
                    EntityMovie movie = ep.getMovie();
                    if (movie == null) {
                        // A purchase without a movie is sent with movie id 0.
                        xml += "<mid>0</mid>"; 
                    } else {
                        xml += String.format("<mid>%d</mid>", movie.getId()); 
                    }
                    xml += "</art>";
                }
                xml += "</arts>";
                params[0].xmlContents = xml;
            }
        } catch (Exception e) {
            Logger.e(this.getClass().getSimpleName(), "Exception occured when we make purchase log xml :" + e.getMessage(), e);
        }

        List<NameValuePair> nvp = new ArrayList<NameValuePair>();
        try {
            // Each value is URL-encoded here and then encoded again by UrlEncodedFormEntity, so
            // the body carries it encoded twice, e.g. '<' becomes %3C and then %253C.
            nvp.add(new BasicNameValuePair("strContents", 
                    URLEncoder.encode(params[0].xmlContents, "UTF-8")));
            nvp.add(new BasicNameValuePair("sudid", 
                    URLEncoder.encode(params[0].androidUDID, "UTF-8")));
        } catch (UnsupportedEncodingException e) {
            Logger.e(this.getClass().getSimpleName(), e.getMessage(), e);
        }

        Logger.v(this.getClass().getSimpleName(), "POST param1 strContents:   " + params[0].xmlContents);
        Logger.v(this.getClass().getSimpleName(), "POST param2 sudid: " + params[0].androidUDID);

        try {
            post.setEntity(new UrlEncodedFormEntity(nvp, "utf-8"));
            res = httpClient.execute(post);
            // Buffers the body in memory so it survives the connection-manager shutdown in
            // finally.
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

    private AsyncSendPurchaseLogTaskCallback mCallback = null;

    /**
     * Returns this for chaining; set it before the task finishes, since the database updates run
     * even when no callback is set.
     */
    public AsyncSendPurchaseLogTask setCallback(AsyncSendPurchaseLogTaskCallback callback) {
        this.mCallback = callback;
        return this;
    }

    public interface AsyncSendPurchaseLogTaskCallback {
        void postExecute(ArrayList<Result> result);
    }
    
    /**
     * Shared by both phases; each phase creates its own models from mContext and sets these fields
     * back to null afterwards.
     */
    private ModelPurchase mDbModelPurchase = null;
    private ModelMovie mDbModelMovie = null;

}
