/*
 * Holds a named, coloured record marking with its display order, and converts its colour to and
 * from "#RRGGBB" text.
 */
package solnotra.etraxion.reporting;

import java.awt.Color;

final class RecordMarking {
	final String id;
	final String name;
	final Color colour;
	final int displayOrder;

	RecordMarking(String id, String name, Color colour, int displayOrder) {
		this.id = id;
		this.name = name;
		this.colour = colour;
		this.displayOrder = displayOrder;
	}

	String colourValue() {
		// Masking with 0xFFFFFF drops the alpha byte, so an orange of (255, 128, 0) becomes
		// "#FF8000".
		return String.format("#%06X", 0xFFFFFF & colour.getRGB());
	}

	/**
	 * Text that Color.decode cannot read makes it throw, and the method then returns
	 * RenameDialog.DEFAULT_COLOUR instead.
	 */
	static Color parseColour(String value) {
		try {
			return Color.decode(value);
		} catch (RuntimeException ignored) {
			return RenameDialog.DEFAULT_COLOUR;
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
