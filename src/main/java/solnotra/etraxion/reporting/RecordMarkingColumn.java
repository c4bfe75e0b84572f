/*
 * Paints a narrow strip beside a DataTable with one round badge per view row that has record
 * markings, a tooltip listing the marking names, and row selection on click. It finds rows by
 * passing its own y coordinates to the table's rowAtPoint and getCellRect, so it relies on sharing
 * the table's vertical coordinates. The table's current model and row sorter are tracked, and the
 * listeners move whenever the table fires a "model" or "rowSorter" property change. Changes to the
 * model, the sorter, the selection, the markings or the row height all lead to a repaint.
 */
package solnotra.etraxion.reporting;

import solnotra.ui.BalfLafManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.RowSorter;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

final class RecordMarkingColumn extends JComponent {
    /**
     * Badge diameter. Inside the 21-pixel WIDTH it leaves (21 - 13) / 2 = 4 pixels on each side.
     */
    private static final int BADGE_SIZE = 13;
    static final int WIDTH = 21;
    private final DataTable table;
    /**
     * The listeners are held in fields because each method reference creates a new object, and
     * removal needs the same instance that was added.
     */
    private final TableModelListener modelListener = this::tableModelChanged;
    private final RowSorterListener sorterListener = this::sorterChanged;
    private TableModel observedModel;
    private RowSorter<? extends TableModel> observedSorter;

    RecordMarkingColumn(DataTable table) {
        this.table = table;
        setOpaque(true);
        // Setting any tooltip text registers the component with the tooltip manager, so
        // getToolTipText(MouseEvent) is consulted for each position.
        setToolTipText("");

        observeModel(table.getModel());
        observeSorter(table.getRowSorter());
        table.addPropertyChangeListener(event -> {
            String property = event.getPropertyName();
            if ("model".equals(property)) {
                observeModel(table.getModel());
            }
            if ("rowSorter".equals(property)) {
                observeSorter(table.getRowSorter());
            }
            if ("recordMarkings".equals(property)
                    || "rowHeight".equals(property)
                    || "rowSorter".equals(property)
                    || "model".equals(property)) {
                revalidate();
                repaint();
            }
        });
        table.getSelectionModel().addListSelectionListener(event -> repaint());
        // Both press and release select the row under the pointer, so a click in the strip selects
        // that table row.
        addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent event) {
                selectRow(event);
            }
            
            @Override
            public void mouseReleased(MouseEvent event) {
                selectRow(event);
            }
        });
    }

    private static String escapeHtml(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private void tableModelChanged(TableModelEvent event) {
        revalidate();
        repaint();
    }

    private void sorterChanged(RowSorterEvent event) {
        revalidate();
        repaint();
    }

    /**
     * The identity check stops the same model from receiving the listener twice. A null model just
     * detaches the old listener.
     */
    private void observeModel(TableModel model) {
        if (observedModel == model) {
            return;
        }
        if (observedModel != null) {
            observedModel.removeTableModelListener(modelListener);
        }
        observedModel = model;
        if (observedModel != null) {
            observedModel.addTableModelListener(modelListener);
        }
    }

    private void observeSorter(RowSorter<? extends TableModel> sorter) {
        if (observedSorter == sorter) {
            return;
        }
        if (observedSorter != null) {
            observedSorter.removeRowSorterListener(sorterListener);
        }
        observedSorter = sorter;
        if (observedSorter != null) {
            observedSorter.addRowSorterListener(sorterListener);
        }
    }

    /**
     * Only the row matters, so x is fixed at 0. A y below the last row gives -1 and is ignored.
     */
    private void selectRow(MouseEvent event) {
        int row = table.rowAtPoint(new Point(0, event.getY()));
        if (row >= 0 && row < table.getRowCount()) {
            table.setRowSelectionInterval(row, row);
        }
    }

    @Override
    public Dimension getPreferredSize() {
        // Matching the table's preferred height keeps the strip as tall as the rows it sits
        // beside.
        return new Dimension(WIDTH, table.getPreferredSize().height);
    }

    /**
     * Returning null hides the tooltip for rows without markings. Names are HTML-escaped, so "A&B"
     * is shown literally instead of being read as markup.
     */
    @Override
    public String getToolTipText(MouseEvent event) {
        int row = table.rowAtPoint(new Point(0, event.getY()));
        java.util.List<RecordMarking> markings = table.getRecordMarkingsForViewRow(row);
        if (markings.isEmpty()) {
            return null;
        }
        StringBuilder text = new StringBuilder("<html><b>Markings</b><br>");
        for (RecordMarking marking : markings) {
            text.append("&#8226; ").append(escapeHtml(marking.name)).append("<br>");
        }
        return text.append("</html>").toString();
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Color background = Color.decode("#EEEEEE");
        if (BalfLafManager.getInstance().isDarkModeEnabled()) {
            background = java.awt.Color.decode("#151515");
        }
        graphics.setColor(background);
        graphics.fillRect(0, 0, getWidth(), getHeight());

        // Only rows inside the clip are painted, and the clip's last pixel row is taken as clip.y
        // + height - 1. With 28-pixel rows and a clip from 0 to 56, the range is rows 0 and 1. A
        // clip starting below the rows gives firstRow 0 and lastRow equal to the row count minus
        // 1, and with no rows the loop does not run.
        Rectangle clip = graphics.getClipBounds();
        int firstRow = table.rowAtPoint(new Point(0, clip.y));
        int lastRow = table.rowAtPoint(new Point(0, clip.y + Math.max(0, clip.height - 1)));
        if (firstRow < 0) {
            firstRow = 0;
        }
        if (lastRow < 0) {
            lastRow = table.getRowCount() - 1;
        }

        // A copy of the graphics context keeps the antialiasing hint from leaking to later
        // painting, and it is disposed even if painting throws.
        Graphics2D g2 = (Graphics2D) graphics.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            for (int row = firstRow; row <= lastRow; row++) {
                Rectangle rowBounds = table.getCellRect(row, 0, true);
                g2.setColor(background);
                g2.fillRect(0, rowBounds.y, getWidth(), rowBounds.height);
                paintBadges(g2, row, rowBounds);
            }
        } finally {
            g2.dispose();
        }
    }

    /**
     * Returns the background that column 0's prepared renderer would use for the row, or the
     * table's own background when it has no columns.
     */
    private Color rowBackground(int row) {
        if (table.getColumnCount() == 0) {
            return table.getBackground();
        }
        Component renderer = table.prepareRenderer(table.getCellRenderer(row, 0), row, 0);
        return renderer.getBackground();
    }

    /**
     * Only the first marking in the list is drawn. For a row at y 28 with height 28 the badge sits
     * at x = (21 - 13) / 2 = 4 and y = 28 + (28 - 13) / 2 = 35, with a darker outline of the same
     * colour.
     */
    private void paintBadges(Graphics2D graphics, int row, Rectangle bounds) {
        java.util.List<RecordMarking> markings = table.getRecordMarkingsForViewRow(row);
        if (markings.isEmpty()) {
            return;
        }

        // Only the first marking is drawn, centred in the row.
        int x = (getWidth() - BADGE_SIZE) / 2;
        int y = bounds.y + (bounds.height - BADGE_SIZE) / 2;
        RecordMarking marking = markings.get(0);
        graphics.setColor(marking.colour);
        graphics.fillOval(x, y, BADGE_SIZE, BADGE_SIZE);
        graphics.setColor(marking.colour.darker());
        graphics.drawOval(x, y, BADGE_SIZE, BADGE_SIZE);
    }
}
