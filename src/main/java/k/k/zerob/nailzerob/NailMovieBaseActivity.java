/*
 * Base screen that requires a back() implementation and offers notice dialogs that cannot be
 * cancelled, one of which finishes the screen on OK. It also has a recursive helper that removes
 * images and backgrounds from a view tree and detaches its children.
 */
package k.k.zerob.nailzerob;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

/**
 * アプリの画面の基底クラス
 */
public abstract class NailMovieBaseActivity extends ActionBarActivity
{
	/**
	 * 汎用のエラーメッセージ
	 */
	public static final String MESSAGE_GENERAL_FAILURE = "エラーが発生しました。" +
			"しばらくしてからもう一度お試しください。";

	/**
	 * 前の画面へ戻る
	 */
	protected abstract void back();

	/**
	 * メッセージをダイアログで表示する
	 * @param message
	 */
	protected void notifyMessage(String message)
	{
		// A null listener makes OK only dismiss the dialog and keep the screen open.
		showMessageDialog(message, null);
	}

	/**
	 * メッセージをダイアログで表示し、OKで画面を閉じる（nullの場合は汎用のエラーメッセージ）
	 * @param message
	 */
	protected void notifyMessageAndFinish(String message)
	{
		if (message == null)
		{
			message = MESSAGE_GENERAL_FAILURE;
		}

		showMessageDialog(message, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				finish();
			}
		});
	}

	/**
	 * Viewツリーの画像と背景を解放する
	 * @param view
	 */
	protected void cleanupView(View view)
	{
		if (view instanceof ImageView)
		{
			((ImageView)view).setImageDrawable(null);
		}
		// Every view, not only image views, drops its background drawable.
		view.setBackground(null);

		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup)view;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				// Children are cleaned before removeAllViews below, because once detached they can
				// no longer be reached from this group.
				cleanupView(group.getChildAt(i));
			}

			// AdapterViewは子Viewを削除できない
			if (!(view instanceof AdapterView))
			{
				group.removeAllViews();
			}
		}
	}

	private void showMessageDialog(String message, DialogInterface.OnClickListener okListener)
	{
		// The dialog cannot be cancelled, so back cannot dismiss it and only OK closes it; for
		// notifyMessageAndFinish this means finish always runs once the dialog is closed.
		new AlertDialog.Builder(this)
				.setTitle("お知らせ")
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton("OK", okListener)
				.show();
	}
}
