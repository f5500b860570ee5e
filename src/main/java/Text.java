/**
 * The game's UI strings.
 */
public final class Text {
	/**
	 * GameCanvas picks entries by position, so inserting or reordering one shifts its menus and
	 * labels.
	 */
	public static final String[] textSetJ = {
		"Sound on?", "Yes", "No", "New game", "Auto play: press any key", "Continue", "Exit",
		"Turn", "Your turn", "Enemy turn", "HP", "Lv", "Retry", "Quit"
	};
}
