package net.mivorio.dev445584.app453630;

/** The largest bitmap the hardware canvas draws, as MaxTextureSizeLinearLayout read it; 0 until then. */
public final class TextureLimits {
	public static int maxBitmapWidth;
	public static int maxBitmapHeight;

	private TextureLimits() {
	}
}
