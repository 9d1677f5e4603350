/*
 * Turns colour text from views and settings into java.awt.Color values. A static map of lower-case
 * names, filled once when the class loads, is tried first, then rgb()/rgba() notation, then hex
 * with 3, 6 or 8 digits. Matching ignores case, and names may contain spaces or underscores.
 */
package com.sl.surveyor.utils;

import java.awt.Color;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Turns the colour names of views and settings into colours.
 */
public final class ColorUtils {

	/**
	 * Written only by the static initializer and only read after that.
	 */
	private static final Map<String, Color> NAMES = new HashMap<String, Color>();

	static {
		// the colour names of HTML 4 and CSS, plus the other java.awt.Color names
		name("black", 0x000000);
		name("silver", 0xC0C0C0);
		name("gray", 0x808080);
		name("grey", 0x808080);
		name("white", 0xFFFFFF);
		name("maroon", 0x800000);
		name("red", 0xFF0000);
		name("purple", 0x800080);
		name("fuchsia", 0xFF00FF);
		name("magenta", 0xFF00FF);
		name("green", 0x008000);
		name("lime", 0x00FF00);
		name("olive", 0x808000);
		name("yellow", 0xFFFF00);
		name("navy", 0x000080);
		name("blue", 0x0000FF);
		name("teal", 0x008080);
		name("aqua", 0x00FFFF);
		name("cyan", 0x00FFFF);
		name("orange", 0xFFA500);
		name("pink", 0xFFC0CB);
		name("brown", 0xA52A2A);
		name("gold", 0xFFD700);
		name("violet", 0xEE82EE);
		name("indigo", 0x4B0082);
		name("beige", 0xF5F5DC);
		name("khaki", 0xF0E68C);
		name("salmon", 0xFA8072);
		name("coral", 0xFF7F50);
		name("tomato", 0xFF6347);
		name("crimson", 0xDC143C);
		name("turquoise", 0x40E0D0);
		name("tan", 0xD2B48C);
		name("lightgray", 0xD3D3D3);
		name("lightgrey", 0xD3D3D3);
		name("darkgray", 0xA9A9A9);
		name("darkgrey", 0xA9A9A9);
		name("lightblue", 0xADD8E6);
		name("darkblue", 0x00008B);
		name("lightgreen", 0x90EE90);
		name("darkgreen", 0x006400);
		name("darkred", 0x8B0000);
		name("lightyellow", 0xFFFFE0);
		name("skyblue", 0x87CEEB);
		name("steelblue", 0x4682B4);
		name("royalblue", 0x4169E1);
		name("orchid", 0xDA70D6);
		name("plum", 0xDDA0DD);
		name("chocolate", 0xD2691E);
		name("ivory", 0xFFFFF0);
		name("lavender", 0xE6E6FA);
		name("whitesmoke", 0xF5F5F5);
		name("gainsboro", 0xDCDCDC);
		name("darkorange", 0xFF8C00);
		// Its rgb value is not used: name() stores a fully transparent colour for this key.
		name("transparent", 0x000000);
	}

	private ColorUtils() {
	}

	private static void name(String name, int rgb) {
		// new Color(int) is always opaque, so transparency needs the four-argument constructor
		// with alpha 0.
		NAMES.put(name, "transparent".equals(name) ? new Color(0, 0, 0, 0) : new Color(rgb));
	}

	/**
	 * The colour of a name ("red"), a hex value ("#ff0000", "ff0000", "#f00", "0xff0000") or
	 * "rgb(255,0,0)" / "rgba(255,0,0,0.5)". Null or blank gives null.
	 *
	 * @throws IllegalArgumentException for text that is no colour
	 */
	public static Color get(String color) {
		if (color == null || color.trim().isEmpty())
			return null;
		String s = color.trim().toLowerCase(Locale.ENGLISH);
		// Spaces and underscores are removed before the name lookup, so "Light Gray" and
		// "LIGHT_GRAY" both find "lightgray".
		Color named = NAMES.get(s.replace(" ", "").replace("_", ""));
		if (named != null)
			return named;
		try {
			if (s.startsWith("rgb")) {
				int open = s.indexOf('('), close = s.lastIndexOf(')');
				String[] parts = s.substring(open + 1, close).split(",");
				int r = Integer.parseInt(parts[0].trim());
				int g = Integer.parseInt(parts[1].trim());
				int b = Integer.parseInt(parts[2].trim());
				// Alpha is given from 0 to 1 and scaled to 0 to 255: 0.5 becomes round(127.5) =
				// 128. Without a fourth value the colour is opaque.
				int a = parts.length > 3 ? Math.round(Float.parseFloat(parts[3].trim()) * 255) : 255;
				return new Color(r, g, b, a);
			}
			String hex = s;
			if (hex.startsWith("#"))
				hex = hex.substring(1);
			else if (hex.startsWith("0x"))
				hex = hex.substring(2);
			if (hex.length() == 3) {
				// Short hex doubles each digit: "f00" becomes "ff0000".
				hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
			}
			if (hex.length() == 6)
				return new Color(Integer.parseInt(hex, 16));
			// Eight digits are read as alpha, red, green, blue in that order: "80ff0000" is red
			// with alpha 128.
			if (hex.length() == 8) {
				long v = Long.parseLong(hex, 16);
				return new Color((int) ((v >> 16) & 0xFF), (int) ((v >> 8) & 0xFF), (int) (v & 0xFF), (int) ((v >> 24) & 0xFF));
			}
		} catch (RuntimeException e) {
			throw new IllegalArgumentException("Unknown color: " + color, e);
		}
		// Hex of any length other than 3, 6 or 8, and unknown names, end here.
		throw new IllegalArgumentException("Unknown color: " + color);
	}
}
