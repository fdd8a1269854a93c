package k.k.zerob.nailzerob;

/**
 * アプリの設定値
 *
 */
public class NailMovieConfig
{
    /**
     * Google Play課金でテスト用SKU(android.test.purchased)を使う
     */
    public static final boolean GOOGLE_PLAY_BILLING_IS_SANDBOX = false;

    /**
     * 動画を外部ストレージのアプリ用フォルダに保存する(falseなら内部のfiles/movie/)
     */
    public static final boolean IS_MOVIES_IN_STORAGE = true;
}
