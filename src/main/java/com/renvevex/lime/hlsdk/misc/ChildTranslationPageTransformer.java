package com.renvevex.lime.hlsdk.misc;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Public class to implement easy parallax between ViewPager items.
 * <p>
 * If items are set in a list, they can be added in any order.
 * The parallax won't apply directly to the view in the adapter item, but to a view found by an id.
 * You can use the addTransformer method to add a new ParallaxItem after the transformer is created.
 */
public class ChildTranslationPageTransformer implements ViewPager.PageTransformer
{
	private List<ParallaxItem> items;

	public ChildTranslationPageTransformer() {
		items = new ArrayList<>();
	}

	/**
	 * The list is kept by reference. A null list turns off all child translations, and
	 * addTransformer then ignores new items.
	 */
	public ChildTranslationPageTransformer(List<ParallaxItem> items) {
		this.items = items;
	}

	@Override
	public void transformPage(View view, float position) {
		final int pageWidth = view.getWidth();

		// Pages more than one width away only get their alpha reset. Child translations keep
		// whatever value they last had.
		if (position < -1) { // [-Infinity,-1)

			view.setAlpha(1);
		}
		else if (position <= 1) { // [-1,1]
			if (items != null) {
				for (ParallaxItem item : items) {
					// A positive position is a page to the right of the current one and uses the
					// enter factor. Zero or negative uses the exit factor.
					applyTransform(view, position, pageWidth, item, position > 0);
				}
			}
			else {
				view.setAlpha(1);
			}
		}
		else { // (1,+Infinity]

			view.setAlpha(1);
		}
	}

	private void applyTransform(View view, float position, int pageWidth, ParallaxItem item, boolean forward) {
		if (item.isActive() && view.findViewById(item.viewId) != null) {
			if (forward && !item.isEnterIgnored()) {
				// forward enter view
				view.findViewById(item.viewId).setTranslationX(-position * (pageWidth / item.enterFactor));
			}
			else if (!forward && !item.isExitIgnored()) {
				// backward exit view
				view.findViewById(item.viewId).setTranslationX(-position * (pageWidth / item.exitFactor));
			}
		}
	}

	/**
	 * ParallaxItem class contain infos to apply the item transformation independently of other elements.
	 * It holds a view id, an enter factor and an exit factor.
	 */
	public static class ParallaxItem {
		/**
		 * A factor equal to this constant turns off translation for that direction only. It is
		 * compared with ==, so pass this exact constant.
		 */
		public static final float IGNORE_VALUE = -101.1986F;

		public int viewId = -1;
		public float enterFactor = 1;
		public float exitFactor = 1;

		public ParallaxItem(int viewId, float enterFactor, float exitFactor) {
			this.viewId = viewId;
			this.enterFactor = enterFactor;
			this.exitFactor = exitFactor;
		}

		public boolean isEnterIgnored() {
			return enterFactor == IGNORE_VALUE;
		}

		public boolean isExitIgnored() {
			return exitFactor == IGNORE_VALUE;
		}

		public boolean isActive() {
			// Zero factors are excluded because they would make the translation infinite.
			return (enterFactor != 0) && (exitFactor != 0) && (viewId != -1);
		}
	}

	/**
	 * Adds a parallax item for an enter/exit factor and its related view id, unless the list is null.
	 */
	public ChildTranslationPageTransformer addTransformer(ParallaxItem item) {
		if (items != null) {
			items.add(item);
		}
		return this;
	}
}
