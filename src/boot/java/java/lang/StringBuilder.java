/*
 * Compile-time only: javac -target 8 joins strings with StringBuilder, which CLDC 1.1 lacks and
 * MicroEmulator's Java runtime has. This source is read through the source path with
 * -implicit:none, so no class of it is written or packed into the game.
 */
package java.lang;

/**
 * Declared native so no bodies are needed. javac only resolves these signatures when it joins
 * strings with +.
 */
public final class StringBuilder {
	public StringBuilder() {
	}

	public StringBuilder(String s) {
	}

	public native StringBuilder append(String s);

	public native StringBuilder append(Object o);

	public native StringBuilder append(char c);

	public native StringBuilder append(int i);

	public native StringBuilder append(long l);

	public native StringBuilder append(boolean b);

	public native StringBuilder append(float f);

	public native StringBuilder append(double d);

	public native String toString();
}
