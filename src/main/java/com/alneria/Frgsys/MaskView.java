package com.alneria.Frgsys;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Size;
import android.view.View;

/**
 * Drawn over the camera preview: the surround darkened and a centred frame of the document's
 * shape. getFrameRect is the one rule for that frame, and CameraActivity crops the photo by it.
 */
public class MaskView extends View {
	/** An ID card, 85.6 x 54 mm (in tenths of a millimetre). */
	public static final Size IDCARD_SIZE = new Size(856, 540);
	/** A4 paper, 210 x 297 mm. */
	public static final Size PAPER_A4_SIZE = new Size(210, 297);
	/** A household register page upright, 105 x 143 mm. */
	public static final Size HOUSEHOLD_SIZE = new Size(105, 143);
	/** A household register page across, 143 x 105 mm. */
	public static final Size HOUSEHOLD_SIZE2 = new Size(143, 105);

	/** The margin kept on each side, as a fraction of the shorter side. */
	private static final float MARGIN = 0.05f;

	private final Paint mShadePaint = new Paint();
	private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mMaskWidth = IDCARD_SIZE.getWidth();
	private int mMaskHeight = IDCARD_SIZE.getHeight();

	public MaskView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mShadePaint.setColor(Color.argb(0x99, 0, 0, 0));
		mFramePaint.setColor(Color.WHITE);
		mFramePaint.setStyle(Paint.Style.STROKE);
		mFramePaint.setStrokeWidth(4);
	}

	public void setMaskSize(int width, int height) {
		mMaskWidth = width;
		mMaskHeight = height;
		invalidate();
	}

	/**
	 * The largest rectangle of the mask's ratio that fits, centred, within width x height less the
	 * margin; a mask without a size takes all of that room.
	 */
	public static Rect getFrameRect(int width, int height, int maskWidth, int maskHeight) {
		int margin = (int) (Math.min(width, height) * MARGIN);
		int roomWidth = width - 2 * margin;
		int roomHeight = height - 2 * margin;
		int frameWidth = roomWidth;
		int frameHeight = roomHeight;
		if (maskWidth > 0 && maskHeight > 0) {
			if ((long) roomWidth * maskHeight > (long) roomHeight * maskWidth) {
				frameWidth = (int) ((long) roomHeight * maskWidth / maskHeight);
			} else {
				frameHeight = (int) ((long) roomWidth * maskHeight / maskWidth);
			}
		}
		int left = (width - frameWidth) / 2;
		int top = (height - frameHeight) / 2;
		return new Rect(left, top, left + frameWidth, top + frameHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		Rect frame = getFrameRect(w, h, mMaskWidth, mMaskHeight);
		canvas.drawRect(0, 0, w, frame.top, mShadePaint);
		canvas.drawRect(0, frame.bottom, w, h, mShadePaint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, mShadePaint);
		canvas.drawRect(frame.right, frame.top, w, frame.bottom, mShadePaint);
		canvas.drawRect(frame, mFramePaint);
	}
}
