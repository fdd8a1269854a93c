/*
 * Plays a local video file, given by the file_path extra and titled by file_title, in a VideoView
 * with standard media controls. Pausing stores the playback position in an application-wide value,
 * and resuming seeks back to it.
 */
package k.k.zerob.nailzerob;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.MediaController;
import android.widget.VideoView;

import jp.co.renrivel.common.Logger;

/**
 * 動画再生画面（extras: file_path, file_title）
 */
public class MoviePlayerActivity extends NailMovieBaseActivity
{
	/**
	 * タグ
	 */
	public static final String TAG = "MoviePlayerActivity";

	/**
	 * VideoView
	 */
	private VideoView mVideoView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.movie_player);

		// 動画タイトル（タイトルバー）を設定
		setTitle(getIntent().getStringExtra("file_title"));

		// ActionBarにバックボタンを追加
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		String filePath = getIntent().getStringExtra("file_path");
		Logger.d(TAG, "play: " + filePath);

		mVideoView = (VideoView)this.findViewById(R.id.video_view);
		mVideoView.setMediaController(new MediaController(this));
		mVideoView.setVideoPath(filePath);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// 前回の再生位置から再生
		mVideoView.seekTo(NailMovieApplication.getMovieCurrentPosition());
		// Seeking before start resumes from the saved millisecond position; that value is a single
		// shared field and is not kept per file.
		mVideoView.start();
	}

	@Override
	public void onPause()
	{
		// 再生位置を保存
		NailMovieApplication.setMovieCurrentPosition(mVideoView.getCurrentPosition());
		// The position is read before pausing so the stored value is the exact point where
		// playback stopped.
		mVideoView.pause();

		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			// The action bar's up arrow acts like back and finishes the screen.
			back();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void back()
	{
		finish();
	}
}
