package jp.co.renrivel.common;

/**
 * 自前の例外基底クラス。
 * 関数の呼び出し元にログと、ユーザーへの通知に使う詳細とをはっきり切り分けて例外を投げるために
 * 作った
 */
public class ExceptionWithNotify extends Exception {
	/**
	 * Null until a constructor taking messageNotified or setMessageNotified sets it; only the
	 * (String, String) constructor fills it, the others leave it null.
	 */
	protected String mMessageNotified;

	/**
	 * 通知用エラーメッセージ取得
	 * @return
	 */
	public String getMessageNotified() {
		// May return null; callers showing it to the user must handle that case.
		return mMessageNotified;
	}

	/**
	 * 通知用エラーメッセージ設定
	 * @param messageNotified
	 */
	public void setMessageNotified(String messageNotified) {
		mMessageNotified = messageNotified;
	}
	
	/**
	 * コンストラクタ
	 */
	public ExceptionWithNotify()
	{
		super();
	}

	/**
	 * コンストラクタ
	 * @param detailMessage
	 */
	public ExceptionWithNotify(String detailMessage)
	{
		super(detailMessage);
	}

	/**
	 * コンストラクタ
	 * @param detailMessage					内部機構で使うエラーメッセージ（ログや、メンテナンス向け雑記)
	 * @param messageNotified				ユーザーへの通知のためのエラーメッセージ
	 */
	public ExceptionWithNotify(String detailMessage, String messageNotified)
	{
		super(detailMessage);
		// The detail message goes to getMessage() for logs, while this one is kept apart for the
		// user.
		setMessageNotified(messageNotified);
	}

	/**
	 * コンストラクタ
	 * @param detailMessage
	 * @param throwable
	 */
	public ExceptionWithNotify(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}

	/**
	 * コンストラクタ
	 * @param throwable
	 */
	public ExceptionWithNotify(Throwable throwable)
	{
		super(throwable);
	}
}
