/*
 * Scales the text size to the screen by taking the smaller display side over a base height, 768 by
 * default, and applying that ratio to the size first seen.
 */
package jp.co.renrivel.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

public class FitTextView extends TextView {
	private final float IOS_BASE_HEIGHT = 768;
	/**
	 * Divisor for the scale ratio; changing it only takes effect at the next layout that reports a
	 * change.
	 */
	private float iosBaseHeight = IOS_BASE_HEIGHT;
	// 拡縮前の文字サイズ (最初の拡縮時に取る)
	private float baseTextSize = -1;

	public FitTextView(Context context) {
		super(context);
	}

	public FitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			// Runs only when the view's bounds changed, not on every layout pass.
			resize();
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private void resize() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float display_height = metrics.heightPixels;
		float display_width = metrics.widthPixels;

		// 画面幅が小さいほうを測る
		float display = (display_height < display_width)?display_height:display_width;
		// 拡縮率取り出し
		float resize_rate = display / iosBaseHeight;

		// 文字サイズ編集
		if (baseTextSize < 0) baseTextSize = this.getTextSize();
		float text_size = baseTextSize;
		// Example: a 1080×1920 screen with the default base gives 1080/768 = 1.40625; a 30px base
		// size at density 3 becomes 30 × 1.40625 / 3 = 14.0625px. Because baseTextSize is captured
		// only once, repeated layouts do not compound the scaling.
		text_size = (text_size * resize_rate) / this.getContext().getResources().getDisplayMetrics().density;
		this.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size);
	}

	public float getIosBaseHeight() {
		return iosBaseHeight;
	}

	public void setIosBaseHeight(float iosBaseHeight) {
		this.iosBaseHeight = iosBaseHeight;
	}

}
