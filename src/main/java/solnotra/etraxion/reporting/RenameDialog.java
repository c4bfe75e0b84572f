/*
 * Asks for a name and, in the project variant, also for an accent colour from a fixed palette of
 * ten round swatches. Both public constructors delegate to the private one, which adds the palette
 * row only when the picker is requested. OK stores the trimmed text in newName and disposes.
 * Cancel and closing the window leave newName null. The static helpers read newName and
 * selectedColour after setVisible returns, and treat null as cancelled.
 */
package solnotra.etraxion.reporting;

import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfLabel;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.components.BalfTextField;
import solnotra.ui.dialogs.BalfDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JToggleButton;
import javax.swing.UIManager;

public class RenameDialog extends BalfDialog
{
	// Default colour for the project-colour picker.
	public static final Color DEFAULT_COLOUR = new Color(0xFF, 0x66, 0x00);

	/**
	 * Laid out in a 2 by 5 grid by createColourPalette; the first entry uses DEFAULT_COLOUR.
	 */
	private static final ColourOption[] COLOURS = new ColourOption[] {
			new ColourOption("Orange", DEFAULT_COLOUR),
			new ColourOption("Blue", new Color(30, 136, 229)),
			new ColourOption("Purple", new Color(142, 68, 173)),
			new ColourOption("Green", new Color(46, 160, 67)),
			new ColourOption("Red", new Color(220, 53, 69)),
			new ColourOption("Teal", new Color(0, 150, 136)),
			new ColourOption("Yellow", new Color(245, 183, 0)),
			new ColourOption("Pink", new Color(233, 64, 122)),
			new ColourOption("Indigo", new Color(63, 81, 181)),
			new ColourOption("Cyan", new Color(0, 172, 193))
	};

	private final BalfTextField nameField;
	/**
	 * Set only by createColourPalette, so it stays null in the plain rename dialog.
	 */
	private Color selectedColour;
	/**
	 * Null means the dialog was cancelled or closed; callers test it for that.
	 */
	private String newName = null;

	/**
	 * Creates the plain “rename” dialog, which does not expose a colour picker.
	 */
	public RenameDialog(JFrame parent, String currentName)
	{
		this(parent, currentName, DEFAULT_COLOUR, false);
	}

	/**
	 * Creates the “rename project” dialog with an accent-colour picker.
	 */
	public RenameDialog(JFrame parent, String currentName, Color currentColour)
	{
		this(parent, currentName, currentColour, true);
	}

	private RenameDialog(JFrame parent, String currentName, Color currentColour, boolean showColourPicker)
	{
		super(parent, "Rename", true);
		setTitleBarColours(new Color(40, 75, 99), Color.white);

		BalfPanel content = new BalfPanel(new BorderLayout(8, 8));

		nameField = new BalfTextField(20, Color.black);
		nameField.setText(currentName != null ? currentName : "");

		// One grid row for the name, plus a second row when the colour picker is shown.
		BalfPanel inputPanel = new BalfPanel(new GridLayout(showColourPicker ? 2 : 1, 2, 8, 8));
		inputPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		inputPanel.add(new BalfLabel(showColourPicker ? "Project name:" : "Name:", Color.black));
		inputPanel.add(nameField);
		if (showColourPicker)
		{
			inputPanel.add(new BalfLabel("Accent colour:", Color.black));
			inputPanel.add(createColourPalette(currentColour));
		}

		BalfButton okButton = new BalfButton("OK", 0);
		BalfButton cancelButton = new BalfButton("Cancel", 0);
		BalfPanel buttonPanel = new BalfPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);

		content.add(inputPanel, BorderLayout.CENTER);
		content.add(buttonPanel, BorderLayout.SOUTH);
		setSubmitButton(okButton);

		okButton.addActionListener(e ->
		{
			// A blank entry becomes an empty string, not null, so it is still returned as a name.
			newName = nameField.getText().trim();
			dispose();
		});

		cancelButton.addActionListener(e ->
		{
			newName = null;
			dispose();
		});

		setContentPane(content);
		// The taller size leaves room for the two-row palette.
		setSize(460, showColourPicker ? 250 : 150);
		setLocationRelativeTo(parent);

		// Closing from the title bar counts as a cancel.
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				newName = null;
			}
		});
	}

	public static String showRenameDialog(JFrame parent, String currentName)
	{
		RenameDialog dialog = new RenameDialog(parent, currentName);
		dialog.setVisible(true);
		return dialog.getNewName();
	}

	/**
	 * Shows the project-rename dialog and returns both the name and accent colour selected by the user, or
	 * null if the dialog was cancelled.
	 */
	public static Result showProjectAppearanceDialog(JFrame parent, String currentName, Color currentColour)
	{
		RenameDialog dialog = new RenameDialog(parent, currentName, currentColour);
		dialog.setVisible(true);
		// Returns null when cancelled; otherwise pairs the name with the colour chosen in the
		// palette.
		return dialog.getNewName() == null ? null : new Result(dialog.getNewName(), dialog.getSelectedColour());
	}

	public String getNewName()
	{
		return newName;
	}

	public Color getSelectedColour()
	{
		return selectedColour;
	}

	/**
	 * Starts from DEFAULT_COLOUR. The button whose colour equals currentColour is preselected, or
	 * the orange button when currentColour is null. A colour missing from the palette leaves no
	 * button selected, and selectedColour stays at the default. The ButtonGroup keeps at most one
	 * button selected.
	 */
	private BalfPanel createColourPalette(Color currentColour)
	{
		selectedColour = DEFAULT_COLOUR;
		BalfPanel palette = new BalfPanel(new GridLayout(2, 5, 6, 6));
		palette.setOpaque(false);
		palette.setPreferredSize(new Dimension(204, 72));

		ButtonGroup group = new ButtonGroup();
		for (ColourOption option : COLOURS)
		{
			ColourButton button = new ColourButton(option);
			group.add(button);
			palette.add(button);
			button.addActionListener(event -> selectedColour = option.colour);
			if (option.colour.equals(currentColour) || (currentColour == null && option.colour.equals(DEFAULT_COLOUR)))
			{
				button.setSelected(true);
				selectedColour = option.colour;
			}
		}
		return palette;
	}

	/**
	 * The result of the project-name/colour dialog.
	 */
	public static class Result
	{
		/** Entered project name. */
		public final String name;
		/** Selected accent colour. */
		public final Color colour;

		Result(String name, Color colour)
		{
			this.name = name;
			this.colour = colour;
		}
	}

	private static class ColourOption
	{
		final String name;
		final Color colour;

		ColourOption(String name, Color colour)
		{
			this.name = name;
			this.colour = colour;
		}

		@Override
		public String toString()
		{
			return name;
		}
	}

	/**
	 * Draws its colour as a circle instead of the usual button face; the tooltip shows the
	 * colour's name.
	 */
	private static class ColourButton extends JToggleButton
	{
		private final ColourOption option;

		ColourButton(ColourOption option)
		{
			this.option = option;
			setPreferredSize(new Dimension(30, 30));
			setMinimumSize(new Dimension(30, 30));
			setMaximumSize(new Dimension(30, 30));
			setToolTipText(option.name);
			setOpaque(false);
			setContentAreaFilled(false);
			setBorderPainted(false);
			setFocusPainted(false);
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}

		@Override
		protected void paintComponent(Graphics graphics)
		{
			// Draws on a copy of the graphics, disposed in finally, so the antialiasing hint does
			// not affect other painting.
			Graphics2D g2 = (Graphics2D) graphics.create();
			try
			{
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				// For a 30 by 30 button the diameter is 28 at x = y = 1. When selected, a 28-pixel
				// ring in the label foreground is drawn under an 18-pixel swatch (inset 5). When
				// not selected, the swatch is 22 pixels (inset 3).
				int diameter = Math.max(0, Math.min(getWidth(), getHeight()) - 2);
				int x = (getWidth() - diameter) / 2;
				int y = (getHeight() - diameter) / 2;

				if (isSelected())
				{
					g2.setColor(UIManager.getColor("Label.foreground"));
					g2.fillOval(x, y, diameter, diameter);
				}

				g2.setColor(option.colour);
				int inset = isSelected() ? 5 : 3;
				g2.fillOval(x + inset, y + inset, Math.max(0, diameter - inset * 2), Math.max(0, diameter - inset * 2));
			}
			finally
			{
				g2.dispose();
			}
		}
	}
}
