/*
 * Draws a string as a row of bitmaps, one per character. setCharList maps each character to an
 * index, and setImageResList loads the bitmaps at the same indices. setNumber turns the string
 * into a list of indices, sums the glyph widths and keeps the tallest height; calcDrawPos then
 * centres that block in the view, and onDraw paints the glyphs left to right. Both setters must
 * run before setNumber, because sizes are only recomputed when the string actually changes.
 */
package android.car.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.View;

import java.util.ArrayList;

/**
 * 图片显示类型数字控件
 */
public class ImageNumberView extends View {

	/**
	 * 画笔
	 */
	protected Paint mPaint = new Paint();

	/**
	 * 显示数字绘图ID列表
	 */
	ArrayList<Integer> mDrawList = new ArrayList<Integer>();

	/**
	 * 数字绘图列表
	 */
	protected ArrayList<Bitmap> mBitmapsList = new ArrayList<Bitmap>();

	/**
	 * 字符图片映射表
	 */
	SparseIntArray mCharImageMap = new SparseIntArray();

	/**
	 * 当前显示的数字
	 */
	protected String mShowNumber;

	/**
	 * 数字总宽
	 */
	protected int mTotalNumberWidth;

	/**
	 * 数字总高
	 */
	protected int mTotalNumberHeigth;

	/**
	 * 显示起点X
	 */
	protected int mDrawStartX;

	/**
	 * 显示起点Y
	 */
	protected int mDrawPosY;

	/**
	 * 缩放
	 */
    protected float mScale = 1f;

	public ImageNumberView(Context context) {
		super(context);
	}

	public ImageNumberView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ImageNumberView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	void test() {
	}

	/**
	 * A repeated character keeps the last index it was given; with {'0'..'9'} the character '7'
	 * maps to index 7.
	 */
	public void setCharList(char[] charList) {
		mCharImageMap.clear();
		for (int i=0; i<charList.length; i++) {
			mCharImageMap.put(charList[i], i);
		}
	}

	/**
	 * Bitmaps are stored at the position of their resource in the array, so the array must line up
	 * with the character list passed to setCharList.
	 */
	public void setImageResList(final int[] aImages) {
		mBitmapsList.clear();
		for (int i=0;i<aImages.length; i++) {
			Drawable drawable = getResources().getDrawable(aImages[i]);
			if (drawable != null) {
				mBitmapsList.add(((BitmapDrawable)drawable).getBitmap());
			} else {
				// A null entry keeps later indices aligned; setNumber and onDraw skip it.
				mBitmapsList.add(null);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		calcDrawPos();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = measureSize(widthMeasureSpec, getSuggestedMinimumWidth());
		int height = measureSize(heightMeasureSpec, getSuggestedMinimumHeight());
		setMeasuredDimension(width, height);
	}

	/**
	 * EXACTLY and AT_MOST both take the full offered size, so wrap_content fills the available
	 * space instead of fitting the glyphs; only UNSPECIFIED falls back to the suggested minimum.
	 */
	private int measureSize(int widthMeasureSpec, int defaultSize)
	{
		int mode = MeasureSpec.getMode(widthMeasureSpec);
		int size = MeasureSpec.getSize(widthMeasureSpec);

		int result = 0;
		switch(mode)
		{
		case MeasureSpec.EXACTLY:
		case MeasureSpec.AT_MOST:
			result = size;
			break;
		case MeasureSpec.UNSPECIFIED:
		default:
			result = defaultSize;
			break;
		}
		return result;
	}

	/**
	 * 设定显示内容
	 */
	public void setNumber(String str) {

		// TextUtils.equals treats two nulls as equal, so repeating the same value does nothing.
		if (TextUtils.equals(mShowNumber, str)) {
			return;
		}
		mShowNumber = str;

		mDrawList.clear();
		// A null string leaves the draw list empty and the old totals in place, so nothing is
		// drawn.
		if (null == mShowNumber) {
			invalidate();
			return;
		}

		mTotalNumberWidth = 0;
		mTotalNumberHeigth = 0;
		int index = 0;
		// Characters with no mapping are stored as -1 and add no size; for glyphs of 20x30 and
		// 25x40, "12" gives a width of 45 and a height of 40.
		for (int i=0; i<mShowNumber.length(); i++) {
			index = getCharImageIndex(mShowNumber.charAt(i));
			mDrawList.add(index);
			if ((-1) != index && index < mBitmapsList.size()) {
				Bitmap bitmap = mBitmapsList.get(index);
				if (null != bitmap) {
					mTotalNumberWidth += bitmap.getWidth();
					mTotalNumberHeigth = Math.max(mTotalNumberHeigth, bitmap.getHeight());
				}
			}
		}
		// calcDrawPos already invalidates when the offset moves, so this only forces a redraw for
		// new glyphs at an unchanged position.
		if (!calcDrawPos()) {
			invalidate();
		}
	}

	private int getCharImageIndex(char c) {
		return mCharImageMap.get(c, -1);
	}

	/**
	 * 计算绘图点
	 */
	private boolean calcDrawPos() {
		// For a 200x100 view and a 45x40 block, mDrawStartX becomes (200-45)/2 = 77 and mDrawPosY
		// becomes (100-40)/2 = 30. A block larger than the view gives negative offsets.
		int left = (getHeight() - mTotalNumberHeigth) / 2;
		int top = (getWidth() - mTotalNumberWidth) / 2;
		if (top != mDrawStartX || left != mDrawPosY) {
			mDrawStartX = top;
			mDrawPosY = left;
			invalidate();
			return true;
		}
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float left = 0;
		mPaint.setAntiAlias(true);
		for (int i=0; i<mDrawList.size(); i++) {
			int index = mDrawList.get(i);
			// Indices are rechecked here because the bitmap list can change after setNumber.
			if (index >= 0 && index < mBitmapsList.size()) {
				Bitmap bitmap = mBitmapsList.get(index);
				if (null != bitmap) {
					// Glyphs share a bottom edge: a 30-pixel glyph in a 40-pixel row is drawn 10
					// pixels lower.
					canvas.drawBitmap(bitmap, mDrawStartX + left, mDrawPosY + mTotalNumberHeigth - bitmap.getHeight(), mPaint);
					left += bitmap.getWidth();
				}
			}
		}
	}

}
