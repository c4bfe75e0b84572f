/*
 * Shows a modal dialog with one key field and one value field. OK marks the dialog confirmed and
 * closes it, and Cancel only closes it. After the dialog closes, callers check isConfirmed and
 * then read the two fields' text.
 */
package solnotra.etraxion.reporting;

import solnotra.ui.components.BalfLabel;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.components.BalfTextField;
import solnotra.ui.dialogs.BalfDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;

public class MapDataEntry extends BalfDialog {

    private final BalfTextField keyField;
    private final BalfTextField valueField;
    /**
     * Set to true only by the OK button, so closing by Cancel or the window leaves it false.
     */
    private boolean confirmed = false;

    private final Map<String, String> keyValueMap = new LinkedHashMap<>();

    public MapDataEntry(JFrame parent) {
        super(parent, "Add Key-Value Pairs", true);

        this.setTitleBarColours(new Color(40, 75, 99), Color.white);

        BalfPanel mainPanel = new BalfPanel(new BorderLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Key-Value input panel
        BalfPanel inputPanel = new BalfPanel(new GridLayout(2, 2, 5, 5));
        inputPanel.add(new BalfLabel("Key:", Color.black));
        keyField = new BalfTextField(15, Color.black);
        inputPanel.add(keyField);
        inputPanel.add(new BalfLabel("Value:", Color.black));
        valueField = new BalfTextField(15, Color.black);
        inputPanel.add(valueField);

        mainPanel.add(inputPanel, BorderLayout.NORTH);

        // Action buttons
        JButton okButton = new JButton("OK");
        okButton.addActionListener(e -> {
            confirmed = true;
            dispose();
        });
        BalfPanel buttonPanel = new BalfPanel();
        buttonPanel.add(okButton);

        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> dispose());
        buttonPanel.add(cancelButton);

        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        setContentPane(mainPanel);
    }

    /**
     * Returns the field text as typed, untrimmed and possibly empty; it can still be read after
     * the dialog is disposed.
     */
    public String getKey() {
        return keyField.getText();
    }

    public String getValue() {
        return valueField.getText();
    }

    /**
     * Callers should check this before using getKey or getValue.
     */
    public boolean isConfirmed() {
        return confirmed;
    }

}
