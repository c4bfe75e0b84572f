/*
 * Builds three modal dialogs for Unity Reports: one edits per-table settings stored in the table's
 * own database, one writes a table's report data to a shared folder, and one produces pupil
 * reports from gathered teacher submissions. Settings are read through settings(table), which
 * decodes a value stored under SETTINGS_PREFIX plus the table's logical id. The settings and
 * submit dialogs both write back under that same key. openSettings and submit first check through
 * hasDatabase that the table has a database path. All three dialogs share addRow and constraints,
 * which lay out a label, a field and an optional button in three grid columns.
 */
package solnotra.etraxion.reporting;

import solnotra.ui.BalfLafManager;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfComboBox;
import solnotra.ui.components.BalfLabel;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.components.BalfTextArea;
import solnotra.ui.components.BalfTextField;
import solnotra.ui.dialogs.BalfDialog;
import solnotra.ui.dialogs.BalfFileChooser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Holds only static entry points and helpers; the private constructor keeps it from being
 * instantiated.
 */
final class UnityReportDialogs
{
    private UnityReportDialogs()
    {
    }

    /**
     * When the table has no database path, hasDatabase shows an alert and no dialog is created.
     */
    static void openSettings(JFrame owner, DataTable table)
    {
        if (!hasDatabase(table))
        {
            return;
        }

        new SettingsDialog(owner, table).setVisible(true);
    }

    /**
     * Uses the same database guard as openSettings; the template string is handed to the submit
     * dialog unchanged and reaches writeSubmission as given.
     */
    static void submit(JFrame owner, DataTable table, String template)
    {
        if (!hasDatabase(table))
        {
            return;
        }

        new SubmitDialog(owner, table, template).setVisible(true);
    }

    /**
     * The producer reads only files and folders picked in its own form, so it needs no table and
     * no database guard.
     */
    static void produce(JFrame owner)
    {
        new ProducerDialog(owner).setVisible(true);
    }

    /**
     * The connection is closed by try-with-resources. Any exception while connecting, reading or
     * decoding is swallowed, and a new default Settings is returned in place of the stored one.
     */
    static UnityReportService.Settings settings(DataTable table)
    {
        try (java.sql.Connection connection = eTraxionHelperFunctions.getConnection(table.getDatabasePath()))
        {
            return UnityReportService.Settings.decode(eTraxionHelperFunctions.getSetting(
                    connection, UnityReportService.SETTINGS_PREFIX + table.getLogicalTableId()));
        }
        catch (Exception ignored)
        {
            return new UnityReportService.Settings();
        }
    }

    /**
     * A null table, a null path or a whitespace-only path all count as unsaved. The alert is shown
     * with a null owner rather than the calling frame.
     */
    private static boolean hasDatabase(DataTable table)
    {
        if (table != null && table.getDatabasePath() != null && !table.getDatabasePath().trim().isEmpty())
        {
            return true;
        }

        BalfLafManager.showAlert(null, "Save the eTraxion database before using Unity Reports.", "Unity Reports");
        return false;
    }

    private static final class SettingsDialog extends BalfDialog
    {
        // Settings dialog: configures the shared folder, teacher, comment field and field mappings for this table.
        private final JFrame owner;
        private final DataTable table;
        /**
         * Stored settings loaded once at construction. rebuildMappings uses its mappings as
         * preselections, and save copies them back when no selectors are shown.
         */
        private UnityReportService.Settings settings;
        private final BalfTextField submissionFolder = new BalfTextField(20, Color.BLACK);
        private final BalfTextField teacher = new BalfTextField(20, Color.BLACK);
        private final BalfTextField placeholder = new BalfTextField(20, Color.BLACK);
        private final BalfTextArea additional = new BalfTextArea("", Color.BLACK);
        private final BalfPanel mappings = new BalfPanel(new GridBagLayout());
        /**
         * Keyed by required field name in the order of spec.required. The LinkedHashMap keeps that
         * order, and save reads the chosen column from each entry.
         */
        private final LinkedHashMap<String, BalfComboBox<ColumnChoice>> selectors = new LinkedHashMap<>();

        SettingsDialog(JFrame owner, DataTable table)
        {
            super(owner, "Unity Report Settings", true);
            this.owner = owner;
            this.table = table;
            this.settings = UnityReportDialogs.settings(table);
            setTitleBarColours(new Color(0x28, 0x4b, 0x63), Color.WHITE);

            submissionFolder.setText(settings.submissionFolder);
            teacher.setText(settings.teacher);
            placeholder.setText(settings.commentPlaceholder);

            // Renders the extra values as "NAME: value" lines, the same format save() parses back;
            // for example an entry GRADE→7 becomes the line "GRADE: 7".
            StringBuilder lines = new StringBuilder();
            for (Map.Entry<String, String> entry : settings.additionalFields.entrySet())
            {
                lines.append(entry.getKey()).append(": ").append(entry.getValue()).append('\n');
            }
            additional.setText(lines.toString());
            additional.setLineWrap(true);
            additional.setWrapStyleWord(true);
            additional.setRows(5);

            BalfPanel form = new BalfPanel(new GridBagLayout());
            form.setBorder(BorderFactory.createEmptyBorder(16, 20, 10, 20));

            BalfButton browse = new BalfButton("Browse…", 0);
            browse.addActionListener(e -> chooseSubmissionFolder());
            // Rows 0 to 2 hold the text fields. The mapping label and panel take rows 3 and 4, and
            // the extras label and area take rows 5 and 6.
            addRow(form, "Shared submission folder:", submissionFolder, browse, 0);
            addRow(form, "Teacher name:", teacher, null, 1);
            addRow(form, "Generated comment field:", placeholder, null, 2);

            GridBagConstraints map = constraints(0, 3);
            map.gridwidth = 3;
            map.fill = GridBagConstraints.HORIZONTAL;
            map.insets = new Insets(16, 0, 5, 0);
            form.add(new BalfLabel("Required field mapping", foreground()), map);
            GridBagConstraints mapFields = constraints(0, 4);
            mapFields.gridwidth = 3;
            mapFields.fill = GridBagConstraints.HORIZONTAL;
            mapFields.weightx = 1;
            form.add(mappings, mapFields);

            GridBagConstraints extrasLabel = constraints(0, 5);
            extrasLabel.gridwidth = 3;
            extrasLabel.insets = new Insets(16, 0, 5, 0);
            form.add(new BalfLabel("Additional values (one per line: NAME: value)", foreground()), extrasLabel);
            GridBagConstraints extras = constraints(0, 6);
            extras.gridwidth = 3;
            extras.weightx = 1;
            // Only the extras area has a vertical weight, so it takes all spare height when the
            // dialog grows.
            extras.weighty = 1;
            extras.fill = GridBagConstraints.BOTH;
            form.add(additional, extras);

            BalfButton save = new BalfButton("Save", 0);
            BalfButton cancel = new BalfButton("Cancel", 0);
            setSubmitButton(save);
            save.addActionListener(e -> save());
            cancel.addActionListener(e -> dispose());

            BalfPanel buttons = new BalfPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
            buttons.setBorder(BorderFactory.createEmptyBorder(0, 20, 16, 20));
            buttons.add(cancel);
            buttons.add(save);

            BalfPanel content = new BalfPanel(new BorderLayout());
            content.add(form, BorderLayout.CENTER);
            content.add(buttons, BorderLayout.SOUTH);
            setContentPane(content);
            // Fills the mappings panel from the stored folder, showing either the selectors or the
            // hint before the dialog is first displayed.
            rebuildMappings();
            setSize(720, 620);
            setLocationRelativeTo(owner);
        }

        /**
         * A cancelled chooser returns null and leaves the field and the selectors untouched. A new
         * folder rebuilds the selectors from that folder's requirements, which discards any
         * unsaved choices in the old ones.
         */
        private void chooseSubmissionFolder()
        {
            File folder = BalfFileChooser.showFolderDialog(
                    owner, "Choose Shared Unity Report Folder", new Color(0x28, 0x4b, 0x63), Color.WHITE, "eTraxion", null);
            if (folder == null)
            {
                return;
            }
            submissionFolder.setText(folder.getAbsolutePath());
            rebuildMappings();
        }

        private void rebuildMappings()
        {
            // The panel and the selectors map are cleared together so that save never reads a
            // combo box that is no longer shown.
            mappings.removeAll();
            selectors.clear();
            UnityReportService.Requirements spec = null;
            try
            {
                if (!submissionFolder.getText().trim().isEmpty())
                {
                    spec = UnityReportService.requirementsFor(new File(submissionFolder.getText().trim()));
                }
            }
            catch (Exception ignored)
            {
            }
            // The spec is null when the folder box is blank or when reading the requirements
            // throws. In that case a hint is shown in place of any selectors, and save() then
            // keeps the stored mappings.
            if (spec == null)
            {
                mappings.add(new BalfLabel("Choose the shared folder containing unity-report-requirements.json.", foreground()));
                mappings.revalidate();
                return;
            }
            int row = 0;
            // The field matching the comment placeholder, ignoring case, gets no selector. With
            // placeholder "comment", a required field "COMMENT" is skipped. The placeholder is
            // read only when the mappings are rebuilt, so editing it later does not change the
            // rows until the folder is chosen again.
            for (String field : spec.required)
            {
                if (field.equalsIgnoreCase(placeholder.getText().trim()))
                {
                    continue;
                }
                BalfComboBox<ColumnChoice> selector = new BalfComboBox<>();
                // The empty id marks "not mapped"; save() skips any selection whose id is empty.
                selector.addItem(new ColumnChoice("", "(Not mapped)"));
                for (DataTable.DataColumn column : table.getColumnData())
                {
                    selector.addItem(new ColumnChoice(column.getId(), column.getName()));
                }
                // A stored mapping wins. Otherwise columnIdForName looks for a column matching the
                // field. If neither gives an id that is present in the box, select changes nothing
                // and the earlier selection stays.
                String mappedColumn = settings.mappings.get(field);
                if (mappedColumn == null || mappedColumn.trim().isEmpty())
                {
                    mappedColumn = UnityReportService.columnIdForName(table, field);
                }
                select(selector, mappedColumn);
                selectors.put(field, selector);
                GridBagConstraints label = constraints(0, row);
                label.insets = new Insets(4, 0, 4, 15);
                mappings.add(new BalfLabel(field + ":", foreground()), label);
                // The post-increment keeps the label and its selector on the same row and moves
                // the next field down one row.
                GridBagConstraints choice = constraints(1, row++);
                choice.weightx = 1;
                choice.fill = GridBagConstraints.HORIZONTAL;
                mappings.add(selector, choice);
            }
            mappings.revalidate();
            mappings.repaint();
        }

        private void save()
        {
            try (java.sql.Connection connection = eTraxionHelperFunctions.getConnection(table.getDatabasePath()))
            {
                // A fresh Settings is filled from the form rather than editing the loaded copy.
                // The stored value is only replaced once every field has been read without error.
                UnityReportService.Settings saved = new UnityReportService.Settings();
                saved.submissionFolder = submissionFolder.getText().trim();
                saved.teacher = teacher.getText().trim();
                // Stored uppercased, so "comment" is saved as "COMMENT". An empty value throws
                // here; the catch shows the message, nothing is saved, and the dialog stays open.
                saved.commentPlaceholder = placeholder.getText().trim().toUpperCase();
                if (saved.commentPlaceholder.isEmpty())
                {
                    throw new IllegalArgumentException("Enter the generated comment placeholder.");
                }
                // Only selectors holding a real column id are stored; unmapped fields are left out
                // of the map entirely.
                for (Map.Entry<String, BalfComboBox<ColumnChoice>> entry : selectors.entrySet())
                {
                    ColumnChoice selected = (ColumnChoice) entry.getValue().getSelectedItem();
                    if (selected != null && !selected.id.isEmpty())
                    {
                        saved.mappings.put(entry.getKey(), selected.id);
                    }
                }
                // No selectors exist when the folder is blank, when the requirements could not be
                // read, or when the placeholder was the only required field. In those cases the
                // stored mappings are carried over so that saving does not erase them.
                if (selectors.isEmpty())
                {
                    saved.mappings.putAll(settings.mappings);
                }
                // Splits on any line break. Each line is cut at its first colon, so "TERM: Spring:
                // 2" gives key TERM and value "Spring: 2". Lines with no colon, or a colon in
                // first place, are ignored. Keys are uppercased, so a repeated name keeps the
                // later line's value.
                for (String line : additional.getText().split("\\R"))
                {
                    int split = line.indexOf(':');
                    if (split > 0)
                    {
                        saved.additionalFields.put(line.substring(0, split).trim().toUpperCase(),
                                line.substring(split + 1).trim());
                    }
                }
                // Written under the same key settings() reads. The dialog closes only after this
                // write succeeds.
                eTraxionHelperFunctions.saveSetting(connection,
                        UnityReportService.SETTINGS_PREFIX + table.getLogicalTableId(), saved.encode());
                dispose();
            }
            catch (Exception exception)
            {
                BalfLafManager.showAlert(owner, exception.getMessage(), "Unity Report Settings");
            }
        }
    }

    private static final class SubmitDialog extends BalfDialog
    {
        // Submit dialog: writes this table's report data to the shared submission folder.
        private final JFrame owner;
        private final DataTable table;
        private final String template;
        private final BalfTextField folder = new BalfTextField(20, Color.BLACK);

        SubmitDialog(JFrame owner, DataTable table, String template)
        {
            super(owner, "Submit Unity Reports", true);
            this.owner = owner;
            this.table = table;
            this.template = template;
            setTitleBarColours(new Color(0x28, 0x4b, 0x63), Color.WHITE);

            BalfPanel panel = new BalfPanel(new GridBagLayout());
            panel.setBorder(BorderFactory.createEmptyBorder(22, 24, 14, 24));

            // The folder box is filled from the stored settings once, when the dialog is built.
            folder.setText(settings(table).submissionFolder);
            GridBagConstraints intro = constraints(0, 0);
            intro.gridwidth = 3;
            intro.insets = new Insets(0, 0, 16, 0);
            panel.add(new BalfLabel("Send this table's report data to the shared Unity Report folder.", foreground()),
                    intro);
            BalfButton browse = new BalfButton("Choose folder…", 0);
            browse.addActionListener(e ->
            {
                File selected = BalfFileChooser.showFolderDialog(owner, "Choose Unity Report Submission Folder",
                        new Color(0x28, 0x4b, 0x63), Color.WHITE, "eTraxion", null);
                if (selected != null)
                {
                    folder.setText(selected.getAbsolutePath());
                }
            });
            addRow(panel, "Shared folder:", folder, browse, 1);

            // Settings saved from here are not copied into this dialog's folder box. send()
            // reloads all the other stored settings, though.
            BalfButton settings = new BalfButton("Settings…", 0);
            settings.addActionListener(e -> openSettings(owner, table));
            BalfButton send = new BalfButton("Send", 0);
            BalfButton cancel = new BalfButton("Cancel", 0);
            setSubmitButton(send);
            send.addActionListener(e -> send());
            cancel.addActionListener(e -> dispose());

            BalfPanel buttons = new BalfPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
            buttons.add(settings);
            buttons.add(cancel);
            buttons.add(send);
            GridBagConstraints c = constraints(0, 2);
            c.gridwidth = 3;
            c.anchor = GridBagConstraints.EAST;
            c.insets = new Insets(22, 0, 0, 0);
            panel.add(buttons, c);

            setContentPane(panel);
            setSize(650, 260);
            setLocationRelativeTo(owner);
        }

        /**
         * Reloads the stored settings so that changes made through the Settings button are used,
         * and lets the folder box override the stored folder. The submission is written before the
         * settings are saved, so a failed write leaves the stored folder unchanged.
         */
        private void send()
        {
            try
            {
                UnityReportService.Settings settings = UnityReportDialogs.settings(table);
                settings.submissionFolder = folder.getText().trim();
                UnityReportService.writeSubmission(new File(settings.submissionFolder), table, template, settings);
                // Saving after a successful write remembers the folder used, which prefills the
                // next submit dialog.
                try (java.sql.Connection connection = eTraxionHelperFunctions.getConnection(table.getDatabasePath()))
                {
                    eTraxionHelperFunctions.saveSetting(connection,
                            UnityReportService.SETTINGS_PREFIX + table.getLogicalTableId(), settings.encode());
                }
                BalfLafManager.showAlert(owner, "Unity Reports were submitted to the shared folder.", "Unity Reports");
                dispose();
            }
            catch (Exception exception)
            {
                BalfLafManager.showAlert(owner, exception.getMessage(), "Unity Report Submission");
            }
        }
    }

    private static final class ProducerDialog extends BalfDialog
    {
        // Producer dialog: collects the inputs for generating pupil reports from teacher submissions.
        private final JFrame owner;
        private final BalfTextField submissions = new BalfTextField(20, Color.BLACK);
        private final BalfTextField template = new BalfTextField(20, Color.BLACK);
        private final BalfTextField output = new BalfTextField(20, Color.BLACK);
        private final BalfTextField prepend = new BalfTextField(20, Color.BLACK);
        private final BalfTextField append = new BalfTextField(20, Color.BLACK);

        ProducerDialog(JFrame owner)
        {
            super(owner, "Unity Report Producer", true);
            this.owner = owner;
            setTitleBarColours(new Color(0x28, 0x4b, 0x63), Color.WHITE);
            BalfPanel form = new BalfPanel(new GridBagLayout());
            form.setBorder(BorderFactory.createEmptyBorder(18, 22, 12, 22));
            // true opens a folder chooser; false opens a chooser for .docx files, used for the
            // template and the optional prepend and append documents.
            addPicker(form, "Teacher submissions folder:", submissions, true, 0);
            addPicker(form, "Office Word template:", template, false, 1);
            addPicker(form, "Output folder:", output, true, 2);
            addPicker(form, "Prepend Word document (optional):", prepend, false, 3);
            addPicker(form, "Append Word document (optional):", append, false, 4);
            BalfButton generate = new BalfButton("Generate pupil reports", 0);
            BalfButton cancel = new BalfButton("Cancel", 0);
            setSubmitButton(generate);
            generate.addActionListener(e -> generate());
            cancel.addActionListener(e -> dispose());
            BalfPanel buttons = new BalfPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
            buttons.setBorder(BorderFactory.createEmptyBorder(0, 22, 16, 22));
            buttons.add(cancel);
            buttons.add(generate);
            BalfPanel content = new BalfPanel(new BorderLayout());
            content.add(form, BorderLayout.CENTER);
            content.add(buttons, BorderLayout.SOUTH);
            setContentPane(content);
            setSize(790, 390);
            setLocationRelativeTo(owner);
        }

        /**
         * Each picker writes the chosen absolute path into its own text field; a cancelled chooser
         * returns null and leaves the field as it was.
         */
        private void addPicker(JPanel form, String label, BalfTextField field, boolean directory, int row)
        {
            BalfButton browse = new BalfButton("Browse…", 0);
            browse.addActionListener(e ->
            {
                File selected = directory
                        ? BalfFileChooser.showFolderDialog(owner, "Choose Folder", new Color(0x28, 0x4b, 0x63), Color.WHITE,
                        "eTraxion", null)
                        : BalfFileChooser.showOpenDialog(owner, "Choose Word Document",
                        new FileNameExtensionFilter("Word documents (*.docx)", "docx"),
                        new Color(0x28, 0x4b, 0x63), Color.WHITE, "eTraxion", null);
                if (selected != null)
                {
                    field.setText(selected.getAbsolutePath());
                }
            });
            addRow(form, label, field, browse, row);
        }

        /**
         * All paths are trimmed before use, and blank prepend or append fields are passed as null.
         * The dialog stays open after a run and the count is shown. Any exception from the service
         * is shown as an alert and nothing is disposed.
         */
        private void generate()
        {
            try
            {
                int created = UnityReportService.produce(new File(submissions.getText().trim()),
                        new File(template.getText().trim()), new File(output.getText().trim()),
                        optional(prepend), optional(append));
                BalfLafManager.showAlert(owner, created + " pupil report(s) were generated.", "Unity Report Producer");
            }
            catch (Exception exception)
            {
                BalfLafManager.showAlert(owner, exception.getMessage(), "Unity Report Producer");
            }
        }

        /**
         * A blank or whitespace-only field gives null, which marks the optional document as
         * absent.
         */
        private File optional(BalfTextField field)
        {
            return field.getText().trim().isEmpty() ? null : new File(field.getText().trim());
        }
    }

    /**
     * Column 0 holds the label and column 1 the field, which takes all spare width. A null button
     * leaves column 2 empty for that row.
     */
    private static void addRow(JPanel panel, String text, JComponent field, JComponent button, int row)
    {
        GridBagConstraints label = constraints(0, row);
        label.insets = new Insets(7, 0, 7, 16);
        panel.add(new BalfLabel(text, foreground()), label);
        GridBagConstraints value = constraints(1, row);
        value.weightx = 1;
        value.fill = GridBagConstraints.HORIZONTAL;
        value.insets = new Insets(7, 0, 7, 8);
        panel.add(field, value);
        if (button != null)
        {
            GridBagConstraints action = constraints(2, row);
            action.insets = new Insets(7, 0, 7, 0);
            panel.add(button, action);
        }
    }

    /**
     * Only position and a west anchor are set. Every other constraint keeps its GridBagConstraints
     * default until the caller changes it.
     */
    private static GridBagConstraints constraints(int x, int y)
    {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = x;
        c.gridy = y;
        c.anchor = GridBagConstraints.WEST;
        return c;
    }

    /**
     * Read afresh on each call, so labels take the colour of the look-and-feel mode in force when
     * they are built. They do not follow a later switch.
     */
    private static Color foreground()
    {
        return BalfLafManager.getInstance().isDarkModeEnabled() ? BalfLafManager.getInstance().getDarkColorForeground() : new Color(30, 30, 30);
    }

    /**
     * Compares ids rather than labels and stops at the first match. With a null id or no match,
     * equals fails for every item and the current selection is kept.
     */
    private static void select(BalfComboBox<ColumnChoice> box, String id)
    {
        for (int i = 0; i < box.getItemCount(); i++)
        {
            if (box.getItemAt(i).id.equals(id))
            {
                box.setSelectedIndex(i);
                return;
            }
        }
    }

    /**
     * toString returns the label so the combo box shows the column name, while id is what gets
     * stored in the mappings.
     */
    private static final class ColumnChoice
    {
        // Combo box entry pairing a column id with its display name.
        final String id;
        final String label;
        ColumnChoice(String id, String label)
        {
            this.id = id;
            this.label = label;
        }
        @Override
        public String toString()
        {
            return label;
        }
    }
}
