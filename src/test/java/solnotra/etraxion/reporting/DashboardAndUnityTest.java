/*
 * Tests the dashboard panel and the two Unity report dialogs on project files that the tests build
 * with ReportingTest.Project and then open in one shared window. Each test writes the rows and
 * settings that a feature reads, opens the file on the event thread, and flushes. It then gives a
 * dialog handler to TestSupport.answer, clicks the menu item, and checks both the messages
 * recorded in seenDialogs and lastDialog and the files written to disk. The submission test
 * decodes the JSON it gets. The producer test writes a submission by hand, in the same encoding,
 * and reads back the generated .docx files.
 */
package solnotra.etraxion.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.RowSorter;
import javax.swing.SortOrder;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import solnotra.ui.components.BalfLabel;

/** Jobs 44-46: the dashboard and Unity reports, on project files and shared folders the tests write. */
class DashboardAndUnityTest {

    /**
     * Written into each shared folder as the requirements file; sending to a folder without it
     * fails with a "must contain" message.
     */
    private static final String REQUIREMENTS = "{\"requiredFields\":[\"FORENAME\",\"SURNAME\",\"SUBJECT\",\"TEACHER_COMMENT\"]}";
    private static ReportBuilderMain window;
    private static DataTable table;
    /**
     * Every dialog label is expected to have this foreground in light mode.
     */
    private static final Color LIGHT_MODE_TEXT = new Color(30, 30, 30);

    @BeforeAll
    static void openWindow() {
        window = TestSupport.openWindow();
        table = TestSupport.field(window, "table");
    }

    @AfterAll
    static void closeWindow() {
        TestSupport.close(window);
    }

    // Job 44
    @Test
    void dashboardOpensWithTheFileRefreshesAndCloses(@TempDir Path dir) throws Exception {
        DashboardController dashboard = TestSupport.field(window, "dashboardController");
        // A file with a table but no dashboard.components setting opens with the dashboard closed.
        ReportingTest.Project plain = new ReportingTest.Project(dir.resolve("plain.db").toFile());
        plain.table("Pupils");
        plain.close();
        open(plain.file);
        assertFalse(dashboard.isOpen());

        ReportingTest.Project project = new ReportingTest.Project(dir.resolve("dash.db").toFile());
        String pupils = project.table("Pupils");
        List<String> columns = List.of(project.column(pupils, "Forename", "TEXT", ""), project.column(pupils, "Mark", "TEXT", ""));
        project.row(pupils, columns, "Ann", "5");
        project.row(pupils, columns, "Ben", "9");
        // The setting holds one tile per line, with fields split by "|" as type, table id, column
        // id. The MESSAGE line leaves table and column empty and carries its title and body,
        // URL-safe base64 encoded, in the last two fields.
        Base64.Encoder base64 = Base64.getUrlEncoder();
        project.setting("dashboard.components", "RECORD_COUNT|" + pupils + "|\nNUMERIC_AVERAGE|" + pupils + "|" + columns.get(1)
            + "\nMESSAGE|||" + base64.encodeToString("Note".getBytes()) + "|" + base64.encodeToString("Hello staff".getBytes()));
        open(project.file);
        assertTrue(dashboard.isOpen() && dashboard.getView().isShowing());
        // The record count gives "2" and "records"; the average of Mark 5 and 9 gives "7" with the
        // caption "2 numeric values".
        assertEquals(List.of("2", "records", "7", "2 numeric values"), numbers(dashboard));
        assertEquals("Hello staff", TestSupport.find(dashboard.getView(), JTextArea.class).getText());

        // The row is written straight into the file behind the open window; Refresh re-reads it,
        // giving 3 records and an average of (5 + 9 + 10) / 3 = 8.
        project.row(pupils, columns, "Cal", "10");
        press(dashboard, "Refresh");
        assertEquals(List.of("3", "records", "8", "3 numeric values"), numbers(dashboard));
        project.close();

        // The close button hides the dashboard and shows the table again; the Open Dashboard menu
        // item brings it back, and it is closed once more at the end.
        press(dashboard, "×");
        assertFalse(dashboard.isOpen() || dashboard.getView().isShowing());
        assertTrue(table.isShowing());
        TestSupport.click(TestSupport.menuItem(window, "Open Dashboard"));
        assertTrue(dashboard.isOpen() && dashboard.getView().isShowing());
        press(dashboard, "×");
    }

    // Job 45, on a sorted table with its spare row (issue 11, mend 10)
    @Test
    void unitySubmissionHasOnePupilPerRecordWithItsRowId(@TempDir Path dir) throws Exception {
        // The requirements file goes only into shared, so the first Send, aimed at dir itself,
        // must fail.
        File shared = dir.resolve("shared").toFile();
        shared.mkdirs();
        Files.writeString(new File(shared, UnityReportService.REQUIREMENTS_FILE).toPath(), REQUIREMENTS);
        ReportingTest.Project project = new ReportingTest.Project(dir.resolve("unity.db").toFile());
        String pupils = project.table("Pupils");
        List<String> columns = List.of(project.column(pupils, "Forename", "TEXT", ""), project.column(pupils, "Surname", "TEXT", ""),
            project.column(pupils, "Subject", "TEXT", ""));
        // Maps each new row id (project.row returns it) to the comment that the template "Comment
        // for ${Forename}" should produce for that pupil; a TreeMap gives the same order as the
        // decoded map.
        Map<String, String> ids = new TreeMap<>();
        for (String name : List.of("Ann", "Ben", "Cal")) {
            ids.put(project.row(pupils, columns, name, "Lee", "Maths"), "Comment for " + name);
        }
        UnityReportService.Settings settings = new UnityReportService.Settings();
        settings.teacher = "T Smith";
        // Per-table settings are stored under the prefix plus the table id; the teacher name gives
        // the output file its name, unity-T Smith.json.
        project.setting(UnityReportService.SETTINGS_PREFIX + pupils, settings.encode());
        project.setting("template", "Comment for ${Forename}");
        project.close();
        open(project.file);
        TestSupport.onEdt(() -> {
            // Sorting the first column in descending order makes view order differ from model
            // order, so each submitted id must still belong to its own pupil's row.
            table.getRowSorter().setSortKeys(List.of(new RowSorter.SortKey(0, SortOrder.DESCENDING)));
            return null;
        });
        Set<Color> colours = new HashSet<>();
        // Collects the label colours, sends once to a folder without the requirements file, and
        // then to the shared folder, all within the one dialog.
        TestSupport.answer(dialog -> {
            colours.addAll(labelColours(dialog));
            JTextField folder = TestSupport.find(dialog, JTextField.class);
            folder.setText(dir.toString());
            TestSupport.button(dialog, "Send").doClick();
            folder.setText(shared.getPath());
            TestSupport.button(dialog, "Send").doClick();
        });
        TestSupport.click(TestSupport.menuItem(window, "Submit Unity Reports"));
        // seenDialogs holds the text of every message shown, so the earlier failure is still found
        // after the success message.
        assertTrue(TestSupport.seenDialogs.stream().anyMatch(text -> text.contains("must contain " + UnityReportService.REQUIREMENTS_FILE)));
        assertTrue(TestSupport.lastDialog().contains("Unity Reports were submitted"));
        assertEquals(Set.of(LIGHT_MODE_TEXT), colours);

        String json = Files.readString(new File(shared, "unity-T Smith.json").toPath());
        // Each pupil entry is {"id":…,"fields":…}, where fields is base64 of lines of the form
        // KEY=base64(value); the [^"]* groups work because neither the ids nor base64 contain
        // quotes.
        Matcher pupil = Pattern.compile("\\{\"id\":\"([^\"]*)\",\"fields\":\"([^\"]*)\"}").matcher(json);
        Map<String, String> submitted = new TreeMap<>();
        while (pupil.find()) {
            String fields = new String(Base64.getDecoder().decode(pupil.group(2)), StandardCharsets.UTF_8);
            Matcher comment = Pattern.compile("TEACHER_COMMENT=(\\S*)").matcher(fields);
            // A pupil without a TEACHER_COMMENT line maps to an empty string, so the difference
            // shows up in the assertion instead of as an exception.
            submitted.put(pupil.group(1), comment.find() ? new String(Base64.getDecoder().decode(comment.group(1)), StandardCharsets.UTF_8) : "");
        }
        // Exactly the three entered pupils, each id with its own comment, so the spare row is not
        // submitted.
        assertEquals(ids, submitted);
    }

    // Job 46, with a template table (issue 11, mend 11)
    @Test
    void unityProducerWritesOneDocxPerPupilFromTheSubmissions(@TempDir Path dir) throws Exception {
        File shared = dir.resolve("shared").toFile();
        File out = dir.resolve("out").toFile();
        shared.mkdirs();
        out.mkdirs();
        Files.writeString(new File(shared, UnityReportService.REQUIREMENTS_FILE).toPath(), REQUIREMENTS);
        // p1 Ann has two subjects, p2 is Ben, and p3 is a different Ann; pupil() gives every entry
        // the surname Lee.
        Files.writeString(new File(shared, "unity-T Smith.json").toPath(), "{\"format\":\"" + UnityReportService.FORMAT
            + "\",\"version\":1,\"teacher\":\"T Smith\",\"pupils\":[" + pupil("p1", "Ann", "Maths", "Good sums") + ","
            + pupil("p1", "Ann", "Art", "Lovely art") + "," + pupil("p2", "Ben", "Maths", "Neat work") + "," + pupil("p3", "Ann", "Art", "Bold") + "]}");
        // A placeholder split over two runs, then a bold run that stays bold (find 19).
        File template = ReportingTest.docx(dir.resolve("template.docx").toFile(), "Report for ${FORE|NAME} ${SURNAME}| (Year 7)", "${SUBJECT}: {$TEACHER_COMMENT}");
        Set<Color> colours = new HashSet<>();
        TestSupport.answer(dialog -> {
            colours.addAll(labelColours(dialog));
            // The first Generate runs with empty fields and is expected to report that folders
            // must be chosen.
            TestSupport.button(dialog, "Generate pupil reports").doClick();
            // The text fields are, in component order, the submissions folder, the template and
            // the output folder.
            List<JTextField> fields = TestSupport.findAll(dialog, JTextField.class);
            fields.get(0).setText(shared.getPath());
            fields.get(1).setText(template.getPath());
            fields.get(2).setText(out.getPath());
            TestSupport.button(dialog, "Generate pupil reports").doClick();
            // The handler closes the dialog itself once both attempts are done.
            dialog.dispose();
        });
        TestSupport.click(TestSupport.menuItem(window, "Unity Report Producer"));
        assertTrue(TestSupport.seenDialogs.stream().anyMatch(text -> text.contains("Choose existing submission and output folders.")));
        // Four submitted entries give three reports, because p1's two subjects share one file.
        assertTrue(TestSupport.lastDialog().contains("3 pupil report(s) were generated."));
        assertEquals(Set.of(LIGHT_MODE_TEXT), colours);
        // Ann Lee.docx repeats the template once per subject, with Art before Maths although Maths
        // was submitted first.
        assertEquals(List.of("Report for Ann Lee (Year 7)", "Art: Lovely art", "End", "Report for Ann Lee (Year 7)", "Maths: Good sums", "End"),
            ReportingTest.texts(new File(out, "Ann Lee.docx")));
        assertEquals(List.of("Report for Ben Lee (Year 7)", "Maths: Neat work", "End"), ReportingTest.texts(new File(out, "Ben Lee.docx")));
        // A second pupil named Ann Lee gets her own file (find 25).
        assertEquals(List.of("Report for Ann Lee (Year 7)", "Art: Bold", "End"), ReportingTest.texts(new File(out, "Ann Lee p3.docx")));
        // The bold run from the template must still be bold in the output.
        assertTrue(ReportingTest.keepsTemplateRun(new File(out, "Ann Lee.docx")));
    }

    /** Foregrounds of the dialog's labels, readable on its light grey in light mode (issue 18, mend 6). */
    private static List<Color> labelColours(Window dialog) {
        // Only BalfLabel instances are read, in component order.
        return TestSupport.findAll(dialog, BalfLabel.class).stream().map(BalfLabel::getForeground).toList();
    }

    /**
     * Builds one submission entry in the format the submission test decodes; the surname is always
     * Lee.
     */
    private static String pupil(String id, String forename, String subject, String comment) {
        String fields = line("FORENAME", forename) + line("SURNAME", "Lee") + line("SUBJECT", subject) + line("TEACHER_COMMENT", comment);
        return "{\"id\":\"" + id + "\",\"fields\":\"" + Base64.getEncoder().encodeToString(fields.getBytes(StandardCharsets.UTF_8)) + "\"}";
    }

    /**
     * One line of KEY=base64 of the UTF-8 value, ending in a newline.
     */
    private static String line(String key, String value) {
        return key + "=" + Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8)) + "\n";
    }

    /** Texts of the statistic tiles' labels: value and caption of each. */
    private static List<String> numbers(DashboardController dashboard) {
        // Drops the gradient title labels and the "Dashboard" heading, leaving each tile's value
        // and caption in component order.
        return TestSupport.onEdt(() -> TestSupport.findAll(dashboard.getView(), JLabel.class).stream()
            .filter(label -> !(label instanceof DashboardViewPanel.GradientTitleLabel) && !"Dashboard".equals(label.getText()))
            .map(JLabel::getText).toList());
    }

    private static void press(DashboardController dashboard, String button) {
        TestSupport.onEdt(() -> {
            TestSupport.button(dashboard.getView(), button).doClick();
            return null;
        });
    }

    /**
     * Opens the file on the event thread and then calls TestSupport.flush before the caller's
     * checks run.
     */
    private static void open(File db) {
        TestSupport.onEdt(() -> {
            window.openFile(db.getPath());
            return null;
        });
        TestSupport.flush();
    }
}
