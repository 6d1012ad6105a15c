/*
 * The private constructor leaves Holder.instance as the only instance, created when Holder is
 * first used.
 */
package net.mivorio.dev445584.app453630;

public final class Singleton {
	private Singleton() {
	}

	static final class Holder {
		public static final Singleton instance = new Singleton();
	}
}
