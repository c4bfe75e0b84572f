package solnotra.etraxion.reporting;

import org.junit.jupiter.api.Test;
import static org.junit.jupiter.api.Assertions.*;

class InfraScratchTest {
    @Test
    void opensAndAnswers() {
        ReportBuilderMain w = TestSupport.openWindow();
        assertNotNull(TestSupport.menuItem(w, "Exit"));
        TestSupport.answer(TestSupport.press("OK"));
        TestSupport.onEdt(() -> { new Thread(() -> solnotra.ui.BalfLafManager.showAlert(w, "hello there", "T")).start(); return null; });
        TestSupport.waitFor(() -> TestSupport.lastDialog().contains("hello there"), "alert");
        TestSupport.close(w);
    }
}
