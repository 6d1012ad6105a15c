/*
 * Exposes the R.styleable attribute arrays of two custom views through holder classes that cannot
 * be instantiated.
 */
package net.mivorio.dev445584.app453630;

public final class Styles {
	private Styles() {
	}

	public static final class Styleable {
		public static final int[] SlidingPanel = R.styleable.SlidingPanel;
		public static final int[] TintableImageView = R.styleable.TintableImageView;

		private Styleable() {
		}
	}
}
