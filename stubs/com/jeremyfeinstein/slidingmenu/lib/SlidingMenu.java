/*
 * Stand-in for the SlidingMenu library, which no registry serves: a small
 * working replacement with just the members that MainActivity calls. The menu
 * stands left of the activity's content, at the behind width, while it is open.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class SlidingMenu extends LinearLayout {

	public static final int LEFT = 0;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_NONE = 2;
	public static final int SLIDING_CONTENT = 1;

	private final FrameLayout behind;
	private final FrameLayout above;
	private final int margin;
	private final int touchSlop;
	private View menu;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private int touchModeBehind = TOUCHMODE_MARGIN;
	private float fadeDegree;
	private float downX;
	private boolean dragging;

	public SlidingMenu(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		behind = new FrameLayout(context);
		behind.setVisibility(GONE);
		above = new FrameLayout(context);
		addView(behind, new LayoutParams(0, LayoutParams.MATCH_PARENT));
		addView(above, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		margin = (int) (48 * getResources().getDisplayMetrics().density);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** LEFT is the only mode: the menu stands left of the content. */
	public void setMode(int mode) {
	}

	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}

	public void setTouchModeBehind(int mode) {
		touchModeBehind = mode;
	}

	public void setShadowWidth(int width) {
		behind.setElevation(width);
	}

	/** How far the content is dimmed while the menu is open. */
	public void setFadeDegree(float degree) {
		fadeDegree = degree;
	}

	/** Moves the activity's content into this view and this into the window. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		while (content.getChildCount() > 0) {
			View child = content.getChildAt(0);
			content.removeViewAt(0);
			above.addView(child);
		}
		content.addView(this, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutId) {
		behind.removeAllViews();
		menu = LayoutInflater.from(getContext()).inflate(layoutId, behind, false);
		behind.addView(menu);
	}

	public View getMenu() {
		return menu;
	}

	public void setBehindWidth(int width) {
		behind.getLayoutParams().width = width;
		behind.requestLayout();
	}

	public void toggle() {
		boolean open = !isMenuShowing();
		behind.setVisibility(open ? VISIBLE : GONE);
		above.setAlpha(open ? 1 - fadeDegree / 2 : 1);
	}

	private boolean isMenuShowing() {
		return behind.getVisibility() == VISIBLE;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return track(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		track(event);
		return true;
	}

	/**
	 * A drag from the content's left edge opens the menu; a tap on the content
	 * beside the open menu closes it. True where this view takes the touch.
	 */
	private boolean track(MotionEvent event) {
		boolean open = isMenuShowing();
		int behindWidth = behind.getLayoutParams().width;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			dragging = !open && touchModeAbove == TOUCHMODE_MARGIN
					&& downX <= margin;
			return open
					&& (downX >= behindWidth || touchModeBehind == TOUCHMODE_NONE);
		case MotionEvent.ACTION_MOVE:
			if (dragging && event.getX() - downX > touchSlop) {
				dragging = false;
				toggle();
				return true;
			}
			return false;
		case MotionEvent.ACTION_UP:
			if (open && downX >= behindWidth) {
				toggle();
				return true;
			}
			return false;
		default:
			return false;
		}
	}
}
