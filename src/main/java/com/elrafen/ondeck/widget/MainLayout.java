/*
 * Arranges a screen made of a content frame, a bottom drawer holding a tab grid, and three bottom
 * buttons: menu in the centre, back at the left and nav at the right. It also slides the drawer
 * and side buttons with short translate animations. onLayout looks up the children by id on every
 * pass, sizes the drawer from the tab grid, places everything from the current flags and builds
 * the animations once. openDrawer, closeDrawer, setBackVisible and setNavVisible flip a flag and
 * start an animation. onAnimationEnd clears it and requests a layout, which then places the view
 * at its final spot.
 */
package com.elrafen.ondeck.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.R;

public class MainLayout extends ViewGroup implements Animation.AnimationListener {

	private Animation openDrawerAnimation;
	private Animation closeDrawerAnimation;

	/**
	 * Stays 0 until the first layout. It is the distance the drawer rises when opened, and
	 * onLayout also uses it to recognise the first pass.
	 */
	private int amountToOpen = 0;

	private int drawerTopOpen;
	private int drawerTopClosed;
	private int drawerHeight;

	private boolean drawerOpen = false;

	private boolean backVisible = false;

	private boolean navVisible = false;

	private boolean controlsHidden = false;

	private int drawerBevelHeight;

	private LinearLayout drawer;
	private Button menuButton;
	private Button backButton;
	private Button navButton;

	public MainLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MainLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MainLayout(Context context) {
		super(context);
	}

	/**
	 * Before the first layout the drawer is null, so only the flag changes, and the next layout
	 * places the drawer open without animating.
	 */
	public void openDrawer() {

		updateVisibility();
		
		drawerOpen = true;
		if (drawer != null) {
			drawer.startAnimation(openDrawerAnimation);
		}
	}

	public void closeDrawer() {
	
		updateVisibility();
		
		drawerOpen = false;
		if (drawer != null) {
			drawer.startAnimation(closeDrawerAnimation);
		}
	}

	/**
	 * Takes the full size offered by the parent spec and measures each child against that same
	 * spec; the exact positions come from onLayout.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View v = getChildAt(i);
			measureChild(v, widthMeasureSpec, heightMeasureSpec);
		}

		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
				MeasureSpec.getSize(heightMeasureSpec));
	}

	/**
	 * Height of the back button from the last layout in which it was not animating; the slide
	 * animations of both side buttons use it.
	 */
	private int buttonHeights;

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {

		int h = bottom - top;
		int w = right - left;

		// Children are looked up on every pass, so the other methods only see them after the first
		// layout.
		drawer = (LinearLayout) findViewById(R.id.drawer);
		navButton = (Button) findViewById(R.id.extra_nav_button);

		backButton = (Button) findViewById(R.id.b_button);

		menuButton = (Button) findViewById(R.id.menu_button);

		FrameLayout mainFrame = (FrameLayout) findViewById(R.id.tabcontent);
		ImageView bevel = (ImageView) findViewById(R.id.bevel);

		GridTabWidget tabs = (GridTabWidget) findViewById(R.id.tabs);

		ViewGroup.LayoutParams flp;
		ViewGroup.LayoutParams p;
		int buttonTopY;
		int menuX;

		int toolTopPadding = tabs.getPaddingTop();
		drawerBevelHeight = bevel.getLayoutParams().height + toolTopPadding;

		// On the first pass the drawer is laid out over the whole area so the tab grid has a
		// height before it is read below.
		if (amountToOpen == 0) {
			drawer.layout(left, top, right, bottom);
		}

		// Example: h 800, a bevel of 20 and a tab padding of 10 give drawerBevelHeight 30 and
		// roomForButtons 800 - 60 - 20 = 720.
		int roomForButtons = h - (drawerBevelHeight * 2) - (toolTopPadding * 2);

		// A tab grid taller than the room is capped to it and the drawer is laid out again.
		// Otherwise the drawer rises by the grid height less its top padding, e.g. 400 - 10 = 390.
		if (tabs.getHeight() > roomForButtons) {
			tabs.getLayoutParams().height = roomForButtons;
			drawer.layout(left, top, right, bottom);
			amountToOpen = roomForButtons;
		} else {
			amountToOpen = tabs.getHeight() - toolTopPadding;
		}

		drawerHeight = tabs.getHeight() + drawerBevelHeight;

		// When closed, only the bevel strip shows above the bottom edge; with bottom 800 that is
		// top 770, and an opening of 390 gives an open top of 380.
		drawerTopClosed = bottom - drawerBevelHeight;
		drawerTopOpen = (drawerTopClosed - amountToOpen);

		flp = mainFrame.getLayoutParams();
		flp.width = right - left;
		flp.height = drawerTopClosed - top;

		// Layout params are read as pixel sizes, so the buttons need explicit widths and heights;
		// e.g. a width of 480 and a 100-wide menu button give x 190.
		p = menuButton.getLayoutParams();

		buttonTopY = bottom - p.height;

		menuX = (w - p.width) / 2;

		menuButton.layout(menuX, buttonTopY, p.width + menuX, bottom);

		// A hidden side button sits one button height below the bottom edge, so its show animation
		// slides it up into view; a button that is mid-animation keeps its place.
		if (backButton != null && backButton.getAnimation() == null) {
			p = backButton.getLayoutParams();
			buttonTopY = bottom - p.height;
			buttonHeights = p.height;

			backButton.layout(0, (backVisible ? buttonTopY : bottom),
					p.width, backVisible ? bottom : bottom + p.height);
		}

		if (navButton != null && navButton.getAnimation() == null) {
			p = navButton.getLayoutParams();

			int navButtonLeftPos = (right - p.width);
			
			buttonTopY = bottom - p.height;

			navButton.layout(navButtonLeftPos, (navVisible ? buttonTopY
					: bottom), right, navVisible ? bottom : bottom
					+ p.height);
		}

		// When closed, the drawer hangs below the bottom edge by its height minus the bevel; when
		// open, it is stretched up to drawerTopOpen.
		if (drawer.getAnimation() == null) {
			if (drawerOpen) {
				drawer.layout(0, drawerTopOpen, right, bottom);
			} else {
				drawer.layout(0, drawerTopClosed, right, drawerTopClosed
						+ drawerHeight);
			}
		}

		mainFrame.layout(0, 0, right, drawerTopClosed);

		// Built only on the first layout, so the slide distances stay fixed to the amountToOpen
		// and buttonHeights measured then.
		createAnimations();
		
		// Reapplies the hidden-controls state to the views that were just looked up.
		updateVisibility();
	}

	public void toggleDrawer() {
		if (drawerOpen) {
			closeDrawer();
		} else {
			openDrawer();
		}
	}

	/**
	 * The layout requested here runs on a later pass, after the animation below is cleared, so
	 * onLayout then moves the view to where fillAfter left it showing.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		requestLayout();
		if (animation == openDrawerAnimation || animation == closeDrawerAnimation) {
			drawer.clearAnimation();
		} else if (animation == showNavButtonAnimation || animation == hideNavButtonAnimation)  {
			navButton.clearAnimation();
		} else if (animation == showBackButtonAnimation || animation == hideBackButtonAnimation) {
			backButton.clearAnimation();
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	private Animation showBackButtonAnimation;
	private Animation hideBackButtonAnimation;

	private Animation showNavButtonAnimation;
	private Animation hideNavButtonAnimation;

	/**
	 * Each translation moves a view by the gap between its two layout positions over 200 ms;
	 * fillAfter holds it at the end point until onAnimationEnd clears it and a relayout moves it
	 * there for real.
	 */
	private void createAnimations() {
		if (openDrawerAnimation == null) {
			openDrawerAnimation = new TranslateAnimation(0, 0, 0, -amountToOpen);
			openDrawerAnimation.setDuration(200);
			openDrawerAnimation.setAnimationListener(this);
			openDrawerAnimation.setFillAfter(true);

			closeDrawerAnimation = new TranslateAnimation(0, 0, 0, amountToOpen);
			closeDrawerAnimation.setDuration(200);
			closeDrawerAnimation.setAnimationListener(this);
			closeDrawerAnimation.setFillAfter(true);

			showBackButtonAnimation = new TranslateAnimation(0, 0, 0,
					-buttonHeights);
			showBackButtonAnimation.setDuration(200);
			showBackButtonAnimation.setAnimationListener(this);
			showBackButtonAnimation.setFillAfter(true);

			hideBackButtonAnimation = new TranslateAnimation(0, 0, 0,
					buttonHeights);
			hideBackButtonAnimation.setDuration(200);
			hideBackButtonAnimation.setAnimationListener(this);
			hideBackButtonAnimation.setFillAfter(true);

			showNavButtonAnimation = new TranslateAnimation(0, 0, 0,
					-buttonHeights);
			showNavButtonAnimation.setDuration(200);
			showNavButtonAnimation.setAnimationListener(this);
			showNavButtonAnimation.setFillAfter(true);

			hideNavButtonAnimation = new TranslateAnimation(0, 0, 0,
					buttonHeights);
			hideNavButtonAnimation.setDuration(200);
			hideNavButtonAnimation.setAnimationListener(this);
			hideNavButtonAnimation.setFillAfter(true);

		}
	}

	public boolean isBackVisible() {
		return backVisible;
	}

	/**
	 * Before the first layout backButton is null and the call changes nothing, not even the flag.
	 * The title is set even when visibility is unchanged, and a slide already running is cancelled
	 * so that a relayout jumps the button to the new state.
	 */
	public void setBackVisible(boolean backVisible, int titleResource) {
		if (backButton != null) {
			backButton.setText(titleResource);

			if (this.backVisible != backVisible) {

				this.backVisible = backVisible;

				if (backButton.getAnimation() == null) {

					backButton
							.startAnimation((backVisible ? showBackButtonAnimation
									: hideBackButtonAnimation));
				} else {
					backButton.clearAnimation();
					requestLayout();
				}

			}
		}
	}

	public boolean isNavVisible() {
		return navVisible;
	}

	/**
	 * Labels longer than 6 characters get a 120 dp wide button with 16 sp text, and others get 90
	 * dp and 20 sp, so a 7-letter label takes the wide form. The new width is applied at the next
	 * layout, and the rest behaves as setBackVisible does.
	 */
	public void setNavVisible(boolean navVisible, int titleResource) {
		if (navButton != null) {
			String label = getResources().getString(titleResource);
			boolean shrinkText = label.length() > 6;
			ViewGroup.LayoutParams p = navButton.getLayoutParams();
			p.width = (shrinkText ? MainMenu.DPToPixels(120) : MainMenu.DPToPixels(90));
			navButton.setTextSize(shrinkText ? 16F : 20F);
			navButton.setText(titleResource);

			if (this.navVisible != navVisible) {

				this.navVisible = navVisible;
				
				if (navButton.getAnimation() == null) {

					navButton
							.startAnimation((navVisible ? showNavButtonAnimation
									: hideNavButtonAnimation));
				} else {
					navButton.clearAnimation();
					requestLayout();
				}

			}
		}
	}
	
	public void hideControls() {
		controlsHidden = true;
		updateVisibility();
	}
	
	/**
	 * INVISIBLE keeps the views in the layout, so hiding and showing the controls never moves the
	 * content frame.
	 */
	private void updateVisibility() {
		if (navButton != null) {
			navButton.setVisibility(!controlsHidden ? View.VISIBLE : View.INVISIBLE);
		}
		
		if (menuButton != null) {
			menuButton.setVisibility(!controlsHidden ? View.VISIBLE : View.INVISIBLE);
		}
		
		if (backButton != null) {
			backButton.setVisibility(!controlsHidden ? View.VISIBLE : View.INVISIBLE);
		}
		
		if (drawer != null) {
			drawer.setVisibility(controlsHidden ? View.INVISIBLE : View.VISIBLE);
		}
	}
	
	public void showControls() {
		controlsHidden = false;
		updateVisibility();
	}
}
