/*
 * Modal Swing dialogs that let the user manage record markings (a name plus a colour) kept in a
 * database, and pick which markings to filter records by. `manage` opens a Manager that loads
 * markings through eTraxionHelperFunctions; Add and Edit open an Editor, save its result on a
 * fresh connection, then reload the list, and Delete confirms before removing by id.
 * `chooseFilter` opens a Filter with the currently chosen ids preselected and returns the new id
 * set. Both entry points read dialog fields right after `setVisible` returns, so they rely on the
 * dialogs being modal (the `true` passed to each super constructor). MarkingRenderer, DotIcon and
 * ColourButton paint the coloured dots shown in the lists and the palette.
 */
package solnotra.etraxion.reporting;

import solnotra.ui.BalfLafManager;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfLabel;
import solnotra.ui.components.BalfList;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.components.BalfScrollbarPane;
import solnotra.ui.components.BalfTextField;
import solnotra.ui.dialogs.BalfDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;

final class RecordMarkingDialogs
{
    /**
     * Ten palette colours, which exactly fill the Editor's 2 by 5 grid; index 0 is the colour a
     * new marking starts with.
     */
    private static final Color[] COLOURS =
        {
                RenameDialog.DEFAULT_COLOUR, new Color(30, 136, 229), new Color(142, 68, 173), new Color(46, 160, 67),
                new Color(220, 53, 69), new Color(0, 150, 136), new Color(245, 183, 0), new Color(233, 64, 122),
                new Color(63, 81, 181), new Color(0, 172, 193)
        };

    private RecordMarkingDialogs()
    {
    }

    /**
     * Returns true only if at least one save or delete finished without throwing while the dialog
     * was open.
     */
    static boolean manage(JFrame owner, String databasePath)
    {
        Manager dialog = new Manager(owner, databasePath);
        dialog.setVisible(true);
        return dialog.changed;
    }

    /**
     * Returns null when the user cancels or closes the window, an empty set after Clear Filter,
     * and otherwise the ids chosen on Apply; the passed `selected` set is only read, never
     * modified.
     */
    static Set<String> chooseFilter(JFrame owner, List<RecordMarking> markings, Set<String> selected)
    {
        Filter dialog = new Filter(owner, markings, selected);
        dialog.setVisible(true);
        return dialog.cancelled ? null : dialog.selected;
    }

    private static final class Manager extends BalfDialog
    {
        /**
         * Kept so that alerts and the Editor are parented to the main frame.
         */
        private final JFrame ownerFrame;
        private final String databasePath;
        private final DefaultListModel<RecordMarking> model = new DefaultListModel<>();
        private final BalfList<RecordMarking> list = new BalfList<>(model);
        /**
         * Set only after a successful save or delete and read by `manage` once the dialog has
         * closed.
         */
        private boolean changed;

        Manager(JFrame owner, String databasePath)
        {
            super(owner, "Manage Markings", true);
            this.ownerFrame = owner;
            this.databasePath = databasePath;

            list.setCellRenderer(new MarkingRenderer());
            // Single selection because Edit, double-click and Delete each act on one marking.
            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            BalfButton add = new BalfButton("Add", 0);
            BalfButton edit = new BalfButton("Edit", 0);
            BalfButton delete = new BalfButton("Delete", 0);
            BalfButton close = new BalfButton("Close", 0);

            BalfPanel buttons = new BalfPanel(new FlowLayout(FlowLayout.RIGHT));
            buttons.add(add);
            buttons.add(edit);
            buttons.add(delete);
            buttons.add(close);

            BalfPanel content = new BalfPanel(new BorderLayout(8, 8));
            content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
            content.add(new BalfScrollbarPane(list), BorderLayout.CENTER);
            content.add(buttons, BorderLayout.SOUTH);

            setContentPane(content);
            setSubmitButton(close);
            setSize(480, 390);
            setLocationRelativeTo(owner);

            // Passing null makes the Editor build a new marking with a fresh UUID.
            add.addActionListener(event -> edit(null));
            // With nothing selected this also passes null, so Edit then behaves like Add.
            edit.addActionListener(event -> edit(list.getSelectedValue()));
            list.addMouseListener(new MouseAdapter()
            {
                @Override
                public void mouseClicked(MouseEvent event)
                {
                    if(event.getClickCount() == 2)
                    {
                        // Same path as the Edit button; a double-click when nothing is selected
                        // likewise opens a blank editor.
                        edit(list.getSelectedValue());
                    }
                }
            });
            delete.addActionListener(event -> deleteSelected());
            close.addActionListener(event -> dispose());

            // Filling the list here means it is populated before the dialog is shown.
            reload();
        }

        /**
         * Rebuilds the list from the database; the model is cleared first, so if loading fails the
         * list stays empty and the error message is shown as an alert. `initialiseDatabase` is run
         * on the same connection before the markings are read.
         */
        private void reload()
        {
            model.clear();
            try(Connection connection = eTraxionHelperFunctions.getConnection(databasePath))
            {
                eTraxionHelperFunctions.initialiseDatabase(connection);
                for(RecordMarking marking : eTraxionHelperFunctions.getRecordMarkings(connection))
                {
                    model.addElement(marking);
                }
            }
            catch(Exception exception)
            {
                BalfLafManager.showAlert(ownerFrame, exception.getMessage(), "Markings");
            }
        }

        /**
         * Blocks on the Editor; a null result means Cancel or a closed window, so nothing is
         * written. After saving, the whole list is reloaded rather than patched, so it shows
         * whatever the database returns.
         */
        private void edit(RecordMarking existing)
        {
            Editor editor = new Editor(ownerFrame, existing);
            editor.setVisible(true);
            if(editor.result == null)
            {
                return;
            }
            try(Connection connection = eTraxionHelperFunctions.getConnection(databasePath))
            {
                eTraxionHelperFunctions.saveRecordMarking(connection, editor.result);
                // Not reached if the save throws, so a failed save leaves `changed` untouched.
                changed = true;
                reload();
            }
            catch(Exception exception)
            {
                BalfLafManager.showAlert(ownerFrame, exception.getMessage(), "Markings");
            }
        }

        /**
         * Does nothing without a selection or if the user declines the confirmation; otherwise
         * deletes by id and reloads.
         */
        private void deleteSelected()
        {
            RecordMarking marking = list.getSelectedValue();
            if(marking == null)
            {
                return;
            }

            if(!BalfLafManager.showConfirm(ownerFrame,
                    "Delete ‘" + marking.name + "’ from the project and every record?", "Delete Marking"))
            {
                return;
            }

            try(Connection connection = eTraxionHelperFunctions.getConnection(databasePath))
            {
                eTraxionHelperFunctions.deleteRecordMarking(connection, marking.id);
                changed = true;
                reload();
            }
            catch(Exception exception)
            {
                BalfLafManager.showAlert(ownerFrame, exception.getMessage(), "Markings");
            }
        }
    }

    /**
     * Editor for one marking's name and colour; `result` is the only output its caller reads.
     */
    private static final class Editor extends BalfDialog
    {
        private final BalfTextField name = new BalfTextField(22, Color.BLACK);
        /**
         * Starts at the default palette colour and is replaced by an existing marking's colour
         * when editing.
         */
        private Color colour = COLOURS[0];
        /**
         * Stays null unless Save is pressed with a non-blank name.
         */
        private RecordMarking result;

        Editor(JFrame owner, RecordMarking existing)
        {
            super(owner, existing == null ? "New Marking" : "Edit Marking", true);
            if(existing != null)
            {
                name.setText(existing.name);
                colour = existing.colour;
            }

            // Two rows of five swatches, matching the ten entries in COLOURS.
            BalfPanel palette = new BalfPanel(new GridLayout(2, 5, 6, 6));
            palette.setOpaque(false);
            // The ButtonGroup keeps at most one swatch selected at a time.
            ButtonGroup group = new ButtonGroup();
            for(Color option : COLOURS)
            {
                ColourButton button = new ColourButton(option);
                group.add(button);
                palette.add(button);
                // Each listener captures its own loop value, so clicking a swatch stores exactly
                // that colour.
                button.addActionListener(event -> colour = option);
                // If an existing marking's colour is not in the palette, no swatch starts
                // selected, but `colour` keeps that value until a swatch is clicked.
                if(option.equals(colour))
                {
                    button.setSelected(true);
                }
            }

            BalfPanel fields = new BalfPanel(new BorderLayout(8, 8));
            fields.add(new BalfLabel("Name:", Color.BLACK), BorderLayout.WEST);
            fields.add(name, BorderLayout.CENTER);
            fields.add(palette, BorderLayout.SOUTH);

            BalfButton save = new BalfButton("Save", 0);
            BalfButton cancel = new BalfButton("Cancel", 0);
            BalfPanel buttons = new BalfPanel(new FlowLayout(FlowLayout.RIGHT));
            buttons.add(save);
            buttons.add(cancel);

            BalfPanel content = new BalfPanel(new BorderLayout(8, 8));
            content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
            content.add(fields, BorderLayout.CENTER);
            content.add(buttons, BorderLayout.SOUTH);

            setContentPane(content);
            setSubmitButton(save);
            setSize(420, 240);
            setLocationRelativeTo(owner);

            // Trims the name, so "  Urgent " is saved as "Urgent"; a blank name leaves the dialog
            // open with no result. A new marking gets a random UUID and a display order of
            // Integer.MAX_VALUE, while an edited one keeps its id and display order.
            save.addActionListener(event -> {
                String value = name.getText().trim();
                if(value.isEmpty())
                {
                    return;
                }
                result = new RecordMarking(existing == null ? UUID.randomUUID().toString() : existing.id, value,
                        colour, existing == null ? Integer.MAX_VALUE : existing.displayOrder);
                dispose();
            });
            cancel.addActionListener(event -> dispose());
        }
    }

    private static final class Filter extends BalfDialog
    {
        /**
         * Filled only by Apply; stays empty after Clear Filter.
         */
        private final Set<String> selected = new HashSet<>();
        /**
         * Starts true so that closing the window counts as a cancel; only Apply and Clear Filter
         * set it false.
         */
        private boolean cancelled = true;

        Filter(JFrame owner, List<RecordMarking> markings, Set<String> current)
        {
            super(owner, "Filter by Marking", true);

            DefaultListModel<RecordMarking> model = new DefaultListModel<>();
            markings.forEach(model::addElement);
            BalfList<RecordMarking> list = new BalfList<>(model);
            list.setCellRenderer(new MarkingRenderer());
            list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

            // Maps the ids in `current` to list positions. For example, markings [A, B, C] with
            // current {C's id, an id not listed} give indices [2]; ids that match no marking are
            // simply dropped.
            ArrayList<Integer> indexes = new ArrayList<>();
            for(int i = 0; i < markings.size(); i++)
            {
                if(current.contains(markings.get(i).id))
                {
                    indexes.add(i);
                }
            }
            list.setSelectedIndices(indexes.stream().mapToInt(Integer::intValue).toArray());

            BalfButton apply = new BalfButton("Apply", 0);
            BalfButton clear = new BalfButton("Clear Filter", 0);
            BalfButton cancel = new BalfButton("Cancel", 0);

            BalfPanel buttons = new BalfPanel(new FlowLayout(FlowLayout.RIGHT));
            buttons.add(clear);
            buttons.add(apply);
            buttons.add(cancel);

            BalfPanel content = new BalfPanel(new BorderLayout(8, 8));
            content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
            content.add(new BalfLabel("Show records with any selected marking:", Color.BLACK),
                    BorderLayout.NORTH);
            content.add(new BalfScrollbarPane(list), BorderLayout.CENTER);
            content.add(buttons, BorderLayout.SOUTH);

            setContentPane(content);
            setSubmitButton(apply);
            setSize(460, 380);
            setLocationRelativeTo(owner);

            apply.addActionListener(event -> {
                // Applying with nothing selected returns an empty set, the same result as Clear
                // Filter.
                for(RecordMarking m :list.getSelectedValuesList())
                {
                    selected.add(m.id);
                }
                cancelled = false;
                dispose();
            });
            clear.addActionListener(event -> {
                selected.clear();
                cancelled = false;
                dispose();
            });
            cancel.addActionListener(event -> dispose());
        }
    }

    /**
     * Keeps the default label's selection colours but replaces its text with the marking name and
     * adds a coloured dot; values that are not RecordMarking keep the default rendering.
     */
    private static final class MarkingRenderer extends DefaultListCellRenderer
    {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected,
                                                      boolean focus)
        {
            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, selected, focus);
            if(value instanceof RecordMarking)
            {
                RecordMarking marking = (RecordMarking) value;
                label.setBorder(BorderFactory.createEmptyBorder(8, 4, 8, 0));
                label.setIcon(new DotIcon(marking.colour, 10));
                label.setText(marking.name);
            }
            return label;
        }
    }

    /**
     * Round colour dot used as a list icon.
     */
    static final class DotIcon implements Icon
    {
        private final Color colour;
        private final int size;

        DotIcon(Color colour, int size)
        {
            this.colour = colour;
            this.size = size;
        }

        @Override
        public int getIconWidth()
        {
            // Five pixels wider than the dot, which leaves a gap before the text; with size 10 the
            // icon is 15 by 10.
            return size + 5;
        }

        @Override
        public int getIconHeight()
        {
            return size;
        }

        @Override
        public void paintIcon(Component component, Graphics graphics, int x, int y)
        {
            // Works on a copy so the antialiasing hint and colour do not carry over into the
            // caller's Graphics; the copy is disposed afterwards.
            Graphics2D g2 = (Graphics2D) graphics.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(colour);
            g2.fillOval(x, y, size, size);
            g2.dispose();
        }
    }

    /**
     * Palette swatch drawn as a circle; its toggle state marks the chosen colour.
     */
    private static final class ColourButton extends JToggleButton
    {
        private final Color colour;

        ColourButton(Color colour)
        {
            this.colour = colour;
            setPreferredSize(new Dimension(32, 32));
            // With no background, content fill or border, paintComponent's circles are the only
            // things drawn.
            setOpaque(false);
            setContentAreaFilled(false);
            setBorderPainted(false);
        }

        @Override
        protected void paintComponent(Graphics graphics)
        {
            Graphics2D g2 = (Graphics2D) graphics.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // The diameter is the shorter side minus 4, centred in the button. At 32 by 32: d = 28
            // at (2, 2); when selected, the inner dot becomes 20 at (6, 6), leaving a 4-pixel
            // ring.
            int d = Math.min(getWidth(), getHeight()) - 4;
            int x = (getWidth() - d) / 2;
            int y = (getHeight() - d) / 2;
            if(isSelected())
            {
                // Selected swatches get a ring in the label colour around a smaller dot
                g2.setColor(UIManager.getColor("Label.foreground"));
                g2.fillOval(x, y, d, d);
                x += 4;
                y += 4;
                d -= 8;
            }
            g2.setColor(colour);
            g2.fillOval(x, y, d, d);
            g2.dispose();
        }
    }
}
