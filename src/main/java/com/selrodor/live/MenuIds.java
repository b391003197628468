/*
 * Holds four int menu identifiers with consecutive values; main_drawer_view alone is set in the
 * static block.
 */
package com.selrodor.live;

public final class MenuIds {

	public static final int example_menu = 2131558400;

	public static final int example_menu2 = 2131558401;

	public static final int main_drawer_view;

	public static final int menu_log = 2131558403;

	static {
		main_drawer_view = 2131558402;
	}
}
