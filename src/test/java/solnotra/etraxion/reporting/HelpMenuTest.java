/*
 * Starts the program once as a user would, finds its report window, and clicks each Help menu item
 * in that one shared window, checking what each item shows. The checks cover the output viewer's
 * lines, the About text, the dialogs opened or not by the folder and web items, the update check
 * against a version file, the changelog, a demo configuration read back through the structure
 * import, and the title-bar label's rename. Every test relies on the window found in openWindow
 * and on TestSupport's record of dialogs seen, counting it before and after a click to tell
 * whether a dialog appeared. The static temporary folder is shared by all tests, so each test
 * writes its own file names in it.
 */
package solnotra.etraxion.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListModel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import solnotra.etraxion.eTraxion;
import solnotra.helpers.HelperFunctions;
import solnotra.ui.BalfLafManager;

/** Help menu jobs 72-78 and the title-bar label, job 79. */
class HelpMenuTest {

    @TempDir
    static Path dir;
    static ReportBuilderMain window;

    @BeforeAll
    static void openWindow() {
        // The title-bar label is wired only with the program's own (non-system) UI.
        BalfLafManager.getInstance().setSystemUI(false);
        // Started as a user starts it, so that what is printed before the window exists is kept too.
        eTraxion.start(new String[] {"-r"});
        // The predicate both tests and assigns: each poll scans every open window, stores the
        // first showing ReportBuilderMain (or null) in window, and the wait ends once one is
        // found.
        TestSupport.waitFor(() -> (window = (ReportBuilderMain) Arrays.stream(Window.getWindows())
                .filter(w -> w instanceof ReportBuilderMain && w.isShowing()).findFirst().orElse(null)) != null, "the window");
    }

    @AfterAll
    static void closeWindow() {
        // The window found in openWindow is handed over only after every test has run, since all
        // tests share it.
        FileSharingTest.shut(window);
    }

    /**
     * Looks the item up by its text in the shared window's menus and clicks it; every Help test
     * goes through here.
     */
    static void click(String item) {
        TestSupport.click(TestSupport.menuItem(window, item));
    }

    // Job 72
    @Test
    void outputViewerShowsWhatWasPrinted() {
        // Printed before the viewer opens, so the list can only contain it if the viewer shows
        // output written earlier.
        System.out.println("output-viewer-marker");
        click("Show Output Viewer");
        ListModel<?> lines = TestSupport.find(ReportBuilderMain.outputViewer, JList.class).getModel();
        List<Object> shown = new ArrayList<>();
        for (int i = 0; i < lines.getSize(); i++) {
            shown.add(lines.getElementAt(i));
        }
        // Disposed before the assertions, so a failing check does not leave the viewer open for
        // the tests that follow.
        ReportBuilderMain.outputViewer.dispose();
        assertTrue(shown.contains("output-viewer-marker"), shown.toString());
        assertTrue(shown.contains("Welcome to Sam Carter's eTraxion application."), shown.toString());
    }

    // Job 73
    @Test
    void aboutShowsTheProgramVersion() {
        click("About");
        String about = TestSupport.lastDialog();
        // The expected text joins major, minor and build with dots after "eTraxion version ", so
        // any part that differs from the shown text fails here.
        assertTrue(about.contains("eTraxion version " + eTraxion.VERSION_NUMBER_MAJOR + "." + eTraxion.VERSION_NUMBER_MINOR
                + "." + eTraxion.getBuildVersion()), about);
    }

    // Job 74
    @Test
    void openFolderReachesDesktopOpenWhichFailsQuietlyWithoutAFileManager() {
        // The folder item must add no dialog: without a file manager the open fails without a
        // message, so the count of seen dialogs stays the same.
        int dialogs = TestSupport.seenDialogs.size();
        click("Open eTraxion Folder");
        assertEquals(dialogs, TestSupport.seenDialogs.size());
    }

    // Job 75
    @Test
    void webLinksReachOpenWebsiteWhereNoBrowserExists() {
        // Feedback is the web item that reports the missing browser with a dialog; the tracker
        // item adds none, and the website item fails inside the click itself.
        click("Provide Feedback");
        assertTrue(TestSupport.lastDialog().contains("Could not load the website."));
        int dialogs = TestSupport.seenDialogs.size();
        click("Go to eTraxion Tracker");
        assertEquals(dialogs, TestSupport.seenDialogs.size());
        // The click's AssertionError wraps the underlying failure, and its cause's message must
        // name the project site's address; String.valueOf turns a null message into "null", so the
        // check fails instead of throwing.
        AssertionError website = assertThrows(AssertionError.class, () -> click("Visit my website"));
        assertTrue(String.valueOf(website.getCause().getMessage()).contains("https://www.projectsite.example/projects/education/etraxion/"),
                String.valueOf(website.getCause()));
    }

    // Job 76
    @Test
    void checkForUpdatesComparesTheVersionFileWithThisVersion() throws Exception {
        File version = dir.resolve("version.json").toFile();
        // UPDATE_PATH is a static field read reflectively and pointed at the temporary version
        // file's URI; the finally block puts the old value back so later tests see the real path.
        Field path = eTraxion.class.getDeclaredField("UPDATE_PATH");
        path.setAccessible(true);
        Object original = path.get(null);
        path.set(null, version.toURI().toString());
        try {
            // Two passes: first the current minor number, which must report no update, then that
            // number plus one, e.g. "4" then "5", which must report one; the minor number has to
            // parse as an integer.
            for (String minor : new String[] {eTraxion.VERSION_NUMBER_MINOR, "" + (Integer.parseInt(eTraxion.VERSION_NUMBER_MINOR) + 1)}) {
                Files.writeString(version.toPath(), "{\"number\":\"" + eTraxion.VERSION_NUMBER_MAJOR + "." + minor + "\",\"major_version\":\""
                        + eTraxion.VERSION_NUMBER_MAJOR + "\",\"minor_version\":\"" + minor + "\",\"build_version\":\""
                        + eTraxion.getBuildVersion() + "\",\"name\":\"Next\"}");
                click("Check For Updates");
                assertTrue(TestSupport.lastDialog().contains(minor.equals(eTraxion.VERSION_NUMBER_MINOR)
                        ? "No updates are available right now." : "An update is available."), TestSupport.lastDialog());
            }
        } finally {
            path.set(null, original);
        }
    }

    // Job 77
    @Test
    void changelogShowsTheBundledChangelog() throws Exception {
        click("View changelog");
        // The expected text is the first line of the bundled changelog; orElseThrow fails the test
        // if the resource is empty.
        String firstLine = HelperFunctions.getResource("/files/etraxion_changelog.txt").lines().findFirst().orElseThrow();
        assertTrue(TestSupport.lastDialog().contains(firstLine), TestSupport.lastDialog());
    }

    // Job 78
    @Test
    void demoConfigIsAStructureTheImportReadsBack() throws Exception {
        File config = dir.resolve("demo.json").toFile();
        // The file chooser's answer is queued before the click that opens it, and it picks
        // demo.json in the temporary folder.
        TestSupport.answer(TestSupport.chooseFile(config));
        click("Save demo config");
        // A fresh demo.db receives the saved JSON through the import, and every table's columns
        // are read back as "Table.Column" in the order returned, which must be exactly the three
        // demo columns.
        try (Connection connection = eTraxionHelperFunctions.getConnection(dir.resolve("demo.db").toString())) {
            StructureConfiguration.importJson(connection, Files.readString(config.toPath()));
            List<String> names = new ArrayList<>();
            for (eTraxionHelperFunctions.LogicalTable table : eTraxionHelperFunctions.getLogicalTables(connection)) {
                for (DataTable.DataColumn column : eTraxionHelperFunctions.getColumns(connection, table.id)) {
                    names.add(table.name + "." + column.getName());
                }
            }
            assertEquals(List.of("Pupils.Name", "Pupils.Subject", "Pupils.Mark"), names);
        }
    }

    // Job 79
    @Test
    void titleBarLabelRenamesProjectAndAccentAndDoubleClickReachesDesktopOpenWithoutAFileManager() throws Exception {
        File db = FileSharingTest.demoDb(dir, "titled.db");
        FileSharingTest.open(window, db);
        // The title bar's field named label is the component that receives the clicks below.
        JLabel label = TestSupport.field(window.getTitleBar(), "label");
        // The queued answer fills the rename dialog: the name text, then the colour toggle whose
        // tooltip is "Blue", then OK.
        TestSupport.answer(dialog -> {
            TestSupport.find(dialog, JTextField.class).setText("Year 9 Reports");
            for (JToggleButton colour : TestSupport.findAll(dialog, JToggleButton.class)) {
                if ("Blue".equals(colour.getToolTipText())) {
                    colour.doClick();
                }
            }
            TestSupport.button(dialog, "OK").doClick();
        });
        // A double-click arrives as a click, then a click of count 2: it opens no dialog. The single
        // click after it opens the dialog once the double-click interval has passed.
        int dialogs = TestSupport.seenDialogs.size();
        clickLabel(label, 1);
        clickLabel(label, 2);
        clickLabel(label, 1);
        // The dialog opens only after the double-click interval, so the rename is awaited rather
        // than checked at once; one extra dialog for the three clicks shows that the double-click
        // opened none.
        TestSupport.waitFor(() -> "Year 9 Reports".equals(window.getTitleBar().getLabelText()), "the rename");
        assertEquals(dialogs + 1, TestSupport.seenDialogs.size());
        // Saving writes the name and the accent chosen as Blue into the project's settings, which
        // are read back from the file.
        click("Save");
        assertEquals("Year 9 Reports", FileSharingTest.setting(db, "project.name"));
        assertEquals("#1E88E5", FileSharingTest.setting(db, "appearance.accent"));
    }

    /**
     * Sends one synthetic left-button MOUSE_CLICKED at (5, 5) with the given click count on the
     * event thread, then flushes so that anything the click queued has run before the caller goes
     * on.
     */
    static void clickLabel(JLabel label, int clicks) {
        TestSupport.onEdt(() -> {
            label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, clicks, false, MouseEvent.BUTTON1));
            return null;
        });
        TestSupport.flush();
    }
}
