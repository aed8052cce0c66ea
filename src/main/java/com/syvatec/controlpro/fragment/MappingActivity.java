/*
 * Presents a themed screen with seven function buttons and a transparent finger-drawing overlay on
 * the background layout. Every background drawable is looked up by name at run time, as
 * LoadActivity.APP_COLOR plus a suffix such as "vol_inc" or "vol_inc_hover". The static
 * selectedBtn index records which button shows its hover drawable; showSelectedBtns applies it,
 * and onResume calls it again after re-theming. Clicking an unselected button marks it selected,
 * sets the index and attaches the MyView overlay to bgImg the first time. MyView turns touch
 * gestures into smoothed paths and commits each finished stroke onto its own bitmap, using the
 * shared mPaint.
 */
package com.syvatec.controlpro.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.syvatec.controlpro.R;
import com.syvatec.controlpro.activity.LoadActivity;
import com.syvatec.controlpro.activity.Main;
import com.syvatec.controlpro.activity.ParentConfigActivity;

public class MappingActivity extends ParentConfigActivity implements
		View.OnClickListener {

	View transp;
	Paint mPaint;
	private MaskFilter mEmboss;
	private MaskFilter mBlur;
	private static final String TAG = "MappingActivity";
	Button volp, volm, next, prev, mute, play, call;
	static Activity mapContext;
	RelativeLayout bgImg, topbar;
	HorizontalScrollView scrollWheel;
	RelativeLayout wheelId;
	LinearLayout buttonslayid;
	Resources res;
	float x, y;
	float Mx1, My1;
	/**
	 * Host activity, cast in onAttach; it supplies the package name for every drawable lookup and
	 * the context for the overlay view.
	 */
	private Main parentActivity;

	/**
	 * Range 0 to 7: 0 means no highlight, and 1 to 7 select btn1 to btn7 in order. Being static,
	 * it outlives any single instance, but onCreateView resets it to 0.
	 */
	private static int selectedBtn = 0;
	private View view;

	public MappingActivity() {
	}

	/**
	 * mPaint is only created in onCreateView, so this must not run before the view exists; new
	 * colours affect strokes drawn from then on.
	 */
	public void colorChanged(int color) {mPaint.setColor(color);}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a Main, otherwise this cast throws ClassCastException; onAttach runs
		// before onCreateView, so the field is set by the time the overlay is built.
		parentActivity = (Main) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept in the field because initializeViews looks every child up through it, so inflation
		// has to come first.
		view = inflater.inflate(R.layout.download, container, false);

		Log.d(TAG, "in onCreate method of MappingScreen class.");
		res = getResources();
		initializeViews();
		setListeners();
		selectedBtn = 0;
		// Moves the wheel layout up by half of LoadActivity.screenHeight; for example, a height of
		// 1920 gives a Y of -960.
		wheelId.setY(-(LoadActivity.screenHeight / 2));

		// The overlay is built with the host as context but stays detached until onClick adds it
		// to bgImg.
		view1 = new MyView(parentActivity);
		view1.setFocusable(false);
		view1.setFocusableInTouchMode(false);
		view1.setBackgroundColor(Color.TRANSPARENT);

		// White anti-aliased 10-pixel stroke with round joins and caps; MyView reads this field
		// both for the live path and for committed strokes.
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(Color.WHITE);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(10);

		mEmboss = new EmbossMaskFilter(new float[] { 1, 1, 1 }, 0.4f, 6, 3.5f);

		mBlur = new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL);

		return view;
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		// Re-theming runs on every resume. getIdentifier returns 0 when no drawable has the
		// composed name, and setBackgroundResource(0) then clears the background instead of
		// failing.
		bgImg.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
				+ "app_bg", "drawable", parentActivity.getPackageName()));
		topbar.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
				+ "topbar", "drawable", parentActivity.getPackageName()));
		buttonslayid.setBackgroundResource(res.getIdentifier(
				LoadActivity.APP_COLOR + "right_bg", "drawable",
				parentActivity.getPackageName()));

		// Reapplies the highlight recorded in selectedBtn, because the theme drawables were just
		// reset.
		showSelectedBtns(selectedBtn);

	}

	/**
	 * Maps layout ids btn1 to btn7 onto the fields; onClick and showSelectedBtns depend on this
	 * same order.
	 */
	private void initializeViews() {

		bgImg = (RelativeLayout) view.findViewById(R.id.bgImgid);
		topbar = (RelativeLayout) view.findViewById(R.id.apnameImg);
		scrollWheel = (HorizontalScrollView) view.findViewById(R.id.scrollId);
		wheelId = (RelativeLayout) view.findViewById(R.id.wheelId);
		buttonslayid = (LinearLayout) view.findViewById(R.id.radiofnsId);

		volp = (Button) view.findViewById(R.id.btn1);
		volm = (Button) view.findViewById(R.id.btn2);
		next = (Button) view.findViewById(R.id.btn3);
		prev = (Button) view.findViewById(R.id.btn4);
		mute = (Button) view.findViewById(R.id.btn5);
		play = (Button) view.findViewById(R.id.btn6);
		call = (Button) view.findViewById(R.id.btn7);

	}

	/**
	 * All seven buttons share this fragment's onClick, which tells them apart by view id.
	 */
	private void setListeners() {
		volp.setOnClickListener(this);
		volm.setOnClickListener(this);
		next.setOnClickListener(this);
		prev.setOnClickListener(this);
		mute.setOnClickListener(this);
		play.setOnClickListener(this);
		call.setOnClickListener(this);
	}

	/**
	 * Sets every button's background in one pass: the button matching btnIndex gets its "_hover"
	 * drawable and the other six get their plain one. For example, 3 highlights next and resets
	 * volp, volm, prev, mute, play and call. Any index outside 0 to 7 changes nothing.
	 */
	public void showSelectedBtns(int btnIndex) {
		switch (btnIndex) {
		// Index 0, set on creation, leaves all seven buttons plain.
		case 0:
			volp.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
					+ "vol_inc", "drawable", parentActivity.getPackageName()));
			volm.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
					+ "vol_dec", "drawable", parentActivity.getPackageName()));
			next.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
					+ "next", "drawable", parentActivity.getPackageName()));
			prev.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
					+ "prev", "drawable", parentActivity.getPackageName()));
			mute.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
					+ "mute", "drawable", parentActivity.getPackageName()));
			play.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
					+ "play", "drawable", parentActivity.getPackageName()));
			call.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
					+ "call", "drawable", parentActivity.getPackageName()));
			break;
		case 1:
			volp.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
					+ "vol_inc_hover", "drawable",
					parentActivity.getPackageName()));
			volm.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
					+ "vol_dec", "drawable", parentActivity.getPackageName()));
			next.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
					+ "next", "drawable", parentActivity.getPackageName()));
			prev.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
					+ "prev", "drawable", parentActivity.getPackageName()));
			mute.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
					+ "mute", "drawable", parentActivity.getPackageName()));
			play.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
					+ "play", "drawable", parentActivity.getPackageName()));
			call.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
					+ "call", "drawable", parentActivity.getPackageName()));
			break;
		case 2:
			volm.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
					+ "vol_dec_hover", "drawable",
					parentActivity.getPackageName()));
			volp.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
					+ "vol_inc", "drawable", parentActivity.getPackageName()));
			next.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
					+ "next", "drawable", parentActivity.getPackageName()));
			prev.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
					+ "prev", "drawable", parentActivity.getPackageName()));
			mute.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
					+ "mute", "drawable", parentActivity.getPackageName()));
			play.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
					+ "play", "drawable", parentActivity.getPackageName()));
			call.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
					+ "call", "drawable", parentActivity.getPackageName()));

			break;
		case 3:
			next.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
					+ "next_hover", "drawable", parentActivity.getPackageName()));
			volp.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
					+ "vol_inc", "drawable", parentActivity.getPackageName()));
			volm.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
					+ "vol_dec", "drawable", parentActivity.getPackageName()));
			prev.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
					+ "prev", "drawable", parentActivity.getPackageName()));
			mute.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
					+ "mute", "drawable", parentActivity.getPackageName()));
			play.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
					+ "play", "drawable", parentActivity.getPackageName()));
			call.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
					+ "call", "drawable", parentActivity.getPackageName()));
			break;
		case 4:
			prev.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
					+ "prev_hover", "drawable", parentActivity.getPackageName()));
			volp.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
					+ "vol_inc", "drawable", parentActivity.getPackageName()));
			volm.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
					+ "vol_dec", "drawable", parentActivity.getPackageName()));
			next.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
					+ "next", "drawable", parentActivity.getPackageName()));
			mute.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
					+ "mute", "drawable", parentActivity.getPackageName()));
			play.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
					+ "play", "drawable", parentActivity.getPackageName()));
			call.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
					+ "call", "drawable", parentActivity.getPackageName()));
			break;
		case 5:
			mute.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
					+ "mute_hover", "drawable", parentActivity.getPackageName()));
			volp.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
					+ "vol_inc", "drawable", parentActivity.getPackageName()));
			volm.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
					+ "vol_dec", "drawable", parentActivity.getPackageName()));
			next.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
					+ "next", "drawable", parentActivity.getPackageName()));
			prev.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
					+ "prev", "drawable", parentActivity.getPackageName()));
			play.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
					+ "play", "drawable", parentActivity.getPackageName()));
			call.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
					+ "call", "drawable", parentActivity.getPackageName()));
			break;

		case 6:
			play.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
					+ "play_hover", "drawable", parentActivity.getPackageName()));
			volp.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
					+ "vol_inc", "drawable", parentActivity.getPackageName()));
			volm.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
					+ "vol_dec", "drawable", parentActivity.getPackageName()));
			next.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
					+ "next", "drawable", parentActivity.getPackageName()));
			prev.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
					+ "prev", "drawable", parentActivity.getPackageName()));
			mute.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
					+ "mute", "drawable", parentActivity.getPackageName()));
			call.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
					+ "call", "drawable", parentActivity.getPackageName()));
			break;
		case 7:
			call.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
					+ "call_hover", "drawable", parentActivity.getPackageName()));
			volp.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
					+ "vol_inc", "drawable", parentActivity.getPackageName()));
			volm.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
					+ "vol_dec", "drawable", parentActivity.getPackageName()));
			next.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
					+ "next", "drawable", parentActivity.getPackageName()));
			prev.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
					+ "prev", "drawable", parentActivity.getPackageName()));
			mute.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
					+ "mute", "drawable", parentActivity.getPackageName()));
			play.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR
					+ "play", "drawable", parentActivity.getPackageName()));
			break;

		}

	}

	public void displayEdit() {

	}

	@Override
	public void parseConfig() {

	}

	@Override
	public void isCPConnected() {

	}

	@Override
	public void open() {

	}

	@Override
	public void save() {

	}

	@Override
	public void load() {

	}

	@Override
	public void print() {

	}

	/**
	 * Drawing overlay created in onCreateView; it is added to bgImg at most once because of the
	 * getParent check in onClick.
	 */
	MyView view1;

	/**
	 * Each case toggles the button's selected state. Selecting stores its index from 1 to 7 and
	 * repaints every button through showSelectedBtns. Deselecting restores only that button's
	 * plain drawable and leaves selectedBtn and the overlay as they were.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn1:
			if (volp.isSelected()) {
				volp.setSelected(false);
				volp.setBackgroundResource(res.getIdentifier(
						LoadActivity.APP_COLOR + "vol_inc", "drawable",
						parentActivity.getPackageName()));
			} else {
				volp.setSelected(true);
				selectedBtn = 1;
				showSelectedBtns(selectedBtn);
				// The null-parent check matters because ViewGroup.addView throws
				// IllegalStateException for a child that already has a parent.
				if (view1.getParent() == null)
					bgImg.addView(view1, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			break;
		case R.id.btn2:
			if (volm.isSelected()) {
				volm.setSelected(false);
				volm.setBackgroundResource(res.getIdentifier(
						LoadActivity.APP_COLOR + "vol_dec", "drawable",
						parentActivity.getPackageName()));
			} else {
				volm.setSelected(true);
				selectedBtn = 2;
				showSelectedBtns(selectedBtn);
				if (view1.getParent() == null)
					bgImg.addView(view1, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			break;
		case R.id.btn3:
			if (next.isSelected()) {
				next.setSelected(false);
				next.setBackgroundResource(res.getIdentifier(
						LoadActivity.APP_COLOR + "next", "drawable",
						parentActivity.getPackageName()));
			} else {
				next.setSelected(true);
				selectedBtn = 3;
				showSelectedBtns(selectedBtn);
				if (view1.getParent() == null)
					bgImg.addView(view1, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			break;
		case R.id.btn4:
			if (prev.isSelected()) {
				prev.setSelected(false);
				prev.setBackgroundResource(res.getIdentifier(
						LoadActivity.APP_COLOR + "prev", "drawable",
						parentActivity.getPackageName()));
			} else {
				prev.setSelected(true);
				selectedBtn = 4;
				showSelectedBtns(selectedBtn);
				if (view1.getParent() == null)
					bgImg.addView(view1, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			break;
		case R.id.btn5:
			if (mute.isSelected()) {
				mute.setSelected(false);
				mute.setBackgroundResource(res.getIdentifier(
						LoadActivity.APP_COLOR + "mute", "drawable",
						parentActivity.getPackageName()));
			} else {
				mute.setSelected(true);
				selectedBtn = 5;
				showSelectedBtns(selectedBtn);
				if (view1.getParent() == null)
					bgImg.addView(view1, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			break;
		case R.id.btn6:
			if (play.isSelected()) {
				play.setSelected(false);
				play.setBackgroundResource(res.getIdentifier(
						LoadActivity.APP_COLOR + "play", "drawable",
						parentActivity.getPackageName()));
			} else {
				play.setSelected(true);
				selectedBtn = 6;
				showSelectedBtns(selectedBtn);
				if (view1.getParent() == null)
					bgImg.addView(view1, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			break;
		case R.id.btn7:
			if (call.isSelected()) {
				call.setSelected(false);
				call.setBackgroundResource(res.getIdentifier(
						LoadActivity.APP_COLOR + "call", "drawable",
						parentActivity.getPackageName()));
			} else {
				call.setSelected(true);
				selectedBtn = 7;
				showSelectedBtns(selectedBtn);
				if (view1.getParent() == null)
					bgImg.addView(view1, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			break;
		}
	}

	/**
	 * Freehand drawing surface. The gesture in progress is kept in mPath, and finished strokes are
	 * painted onto mBitmap, which persists between frames.
	 */
	public class MyView extends View {

		private Bitmap mBitmap;
		private Canvas mCanvas;
		private Path mPath = new Path();
		private Paint mBitmapPaint = new Paint(Paint.DITHER_FLAG);

		public MyView(Context c) {
			super(c);
		}

		/**
		 * Allocates a full-size ARGB_8888 bitmap and a canvas on it whenever the size changes; a
		 * resize therefore replaces the bitmap and drops strokes committed earlier.
		 */
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(mBitmap);
		}

		/**
		 * Committed strokes are drawn first, then the in-progress path on top, both using the
		 * outer fragment's mPaint for the path.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
			canvas.drawPath(mPath, mPaint);
		}

		private float mX, mY;
		/**
		 * Minimum movement in pixels on either axis before touch_move adds a segment.
		 */
		private static final float TOUCH_TOLERANCE = 4;

		/**
		 * Starts a new stroke at the touch point and records it as the last accepted point.
		 */
		private void touch_start(float x, float y) {
			mPath.reset();
			mPath.moveTo(x, y);
			mX = x;
			mY = y;
		}

		/**
		 * Curves toward the midpoint, using the last accepted point as the control point. Example:
		 * from (10,10) a move to (20,14) has dx 10 ≥ 4 and adds quadTo(10,10,15,12). A move to
		 * (12,13) has dx 2 and dy 3, so it is ignored and the last point stays (10,10).
		 */
		private void touch_move(float x, float y) {
			float dx = Math.abs(x - mX);
			float dy = Math.abs(y - mY);
			if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
				mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
				mX = x;
				mY = y;
			}
		}

		/**
		 * Finishes the stroke at the last accepted point, paints it permanently onto mCanvas and
		 * empties mPath, so onDraw shows it only through the bitmap. mCanvas exists only after
		 * onSizeChanged has run.
		 */
		private void touch_up() {
			mPath.lineTo(mX, mY);
			mCanvas.drawPath(mPath, mPaint);
			mPath.reset();
		}

		/**
		 * Returns true for every event so the view keeps receiving MOVE and UP for the gesture;
		 * any other action code is consumed without drawing. Each handled case calls invalidate so
		 * onDraw shows the change.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touch_start(x, y);
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				touch_move(x, y);
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				touch_up();
				invalidate();
				break;
			}
			return true;
		}

		private static final float MINP = 0.25f;
		private static final float MAXP = 0.75f;
	}

}
