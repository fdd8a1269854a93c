/*
 * Start screen that shows a web page in a WebView: the new-release page by default, or the URL
 * passed in the argLoadUrl extra. A tap on a link to a movie XML file under the fixed prefix does
 * not load in the WebView. Instead it opens MovieDownloadActivity with the file name, the current
 * page URL and its title, and this screen finishes. The options menu opens the point list and the
 * purchase list.
 */
package k.k.zerob.nailzerob;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.co.renrivel.common.Logger;

/**
 * 起動画面（新着動画のページを表示する）
 */
public class MainActivity extends NailMovieBaseActivity
{
	/**
	 * タグ
	 */
	public static final String TAG = "MainActivity";

	/**
	 * 動画XMLへのリンクの先頭
	 */
	public static final String MOVIE_XML_URL_PREFIX = "http://app-host.example/nailmovie/xml/";

	/**
	 * WebView
	 */
	private WebView mWebView;

	/**
	 * 表示Url（起動時に argLoadUrl の指定がなければこのページ）
	 */
	private String mLoadUrl = "http://app-host.example/nailmovie/newrelease.html";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		// 表示するURLを取得
		String argLoadUrl = getIntent().getStringExtra("argLoadUrl");
		// An empty extra is treated like a missing one, so the default page stays.
		if (argLoadUrl != null && argLoadUrl.length() > 0)
		{
			mLoadUrl = argLoadUrl;
		}

		mWebView = (WebView)this.findViewById(R.id.web_view);

		// 動画XMLへのリンクは動画詳細画面で開き、それ以外はWebViewで表示する
		mWebView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Both the prefix and the .xml suffix must match; for prefix + "a/12.xml", the
				// extra argResourceXml becomes "a/12.xml".
				if (url.startsWith(MOVIE_XML_URL_PREFIX) && url.endsWith(".xml"))
				{
					Logger.d(TAG, "open movie: " + url);

					Intent intent = new Intent(MainActivity.this, MovieDownloadActivity.class);
					intent.putExtra("argResourceXml", url.substring(MOVIE_XML_URL_PREFIX.length()));
					intent.putExtra("argReturnUrl", view.getUrl());
					intent.putExtra("argTitle", view.getTitle());
					startActivity(intent);

					// 動画詳細画面から戻るときは argLoadUrl で開き直される
					finish();
					return true;
				}
				// Returning false lets the WebView load every other URL itself rather than handing
				// it elsewhere.
				return false;
			}
		});

		mWebView.loadUrl(mLoadUrl);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.action_bar, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean menuHandled = true;
		Intent intent = null;

		switch (item.getItemId())
		{
		case R.id.action_point_list:
			intent = new Intent(this, PointListActivity.class);
			startActivity(intent);
			break;
		case R.id.action_purchase_list:
			intent = new Intent(this, PurchaseListActivity.class);
			startActivity(intent);
			break;
		default:
			// Items not listed above go to the base class, and its result is returned.
			menuHandled = super.onOptionsItemSelected(item);
			break;
		}

		return menuHandled;
	}

	@Override
	public void onDestroy()
	{
		// WebViewの解放
		if (mWebView != null)
		{
			// Loading is stopped and the client is removed before the view is detached and
			// destroyed, so the handler above can no longer start a movie screen.
			mWebView.stopLoading();
			mWebView.setWebViewClient(null);
			((ViewGroup)mWebView.getParent()).removeView(mWebView);
			mWebView.destroy();
			mWebView = null;
		}

		super.onDestroy();
	}

	@Override
	protected void back()
	{
		// Back only finishes; it does not step back through the WebView's page history.
		finish();
	}
}
