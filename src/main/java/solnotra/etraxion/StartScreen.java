/*
 * Builds a borderless, rounded launcher window with a header holding the logo and title, a button
 * that opens the report builder and closes this window, an Exit button that ends the JVM, and a
 * footer with the build number from eTraxion.getBuildVersion. The window and taskbar icons come
 * from eTraxion's macOS or standard icon, depending on HelperFunctions.isMac. Everything is
 * assembled in the constructor, and the frame stays hidden until the caller makes it visible.
 */
package solnotra.etraxion;

import solnotra.etraxion.reporting.ReportBuilderMain;
import solnotra.helpers.HelperFunctions;
import solnotra.ui.BalfLafManager;
import solnotra.ui.UIUtils;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfFooter;
import solnotra.ui.components.BalfHeader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Taskbar;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class StartScreen extends JFrame
{
    public StartScreen()
    {
        // Must come before the translucent background, which Swing allows only on undecorated
        // frames; the fully transparent colour lets the rounded panel's corners show through.
        setUndecorated(true);
        setBackground(new Color(0, 0, 0, 0));
        setSize(500, 360);
        // Centres the window on screen, so the size has to be set first.
        setLocationRelativeTo(null);

        // The rounded panel becomes the content pane, so the later add calls on the frame place
        // their components inside it.
        JPanel rootPanel = UIUtils.roundFrame(this, 30, new Color(240, 240, 240));
        rootPanel.setLayout(new BorderLayout(10, 0));
        setContentPane(rootPanel);

        if(HelperFunctions.isMac())
        {
            setIconImage(eTraxion.macIcon.getImage());
        }
        else
        {
            setIconImage(eTraxion.standardIcon.getImage());
        }

        try
        {
            // If setting the taskbar icon fails, only the window icon set above stays in effect.
            if (Taskbar.isTaskbarSupported())
            {
                Taskbar taskbar = Taskbar.getTaskbar();
                if(HelperFunctions.isMac())
                {
                    taskbar.setIconImage(eTraxion.macIcon.getImage());
                }
                else
                {
                    taskbar.setIconImage(eTraxion.standardIcon.getImage());
                }
            }
        }
        catch (Exception ignored)
        {
            // Taskbar not supported or OS doesn't support custom icons
        }

        // TOP: Logo + Title stacked
        JPanel topPanel = new BalfHeader(Color.white, 20);

        // Logo image
        ImageIcon logoIcon = new ImageIcon(getClass().getResource("/files/etraxion_logo.png"));
        // The logo is scaled to 64 by 64 pixels whatever its source size.
        Image scaledImage = logoIcon.getImage().getScaledInstance(64, 64, Image.SCALE_SMOOTH);
        JLabel logoLabel = new JLabel(new ImageIcon(scaledImage));
        logoLabel.setHorizontalAlignment(SwingConstants.CENTER);
        topPanel.add(logoLabel, BorderLayout.NORTH);

        // Title Label
        JLabel title = new JLabel("eTraxion \u2013 Tracking & Reporting", SwingConstants.CENTER);

        try
        {
            title.setFont(HelperFunctions.getSystemDisplayFont(22));
        }
        catch (Exception e)
        {
            // Used when the system display font cannot be obtained, keeping the same 22-point
            // size.
            title.setFont(new Font(HelperFunctions.getBestAvailableFont(true), Font.PLAIN, 22));
        }

        title.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));
        topPanel.add(title, BorderLayout.SOUTH);

        rootPanel.add(topPanel, BorderLayout.NORTH);

        // CENTER: Buttons

        JPanel centerPanel = new JPanel(new GridLayout(1, 2, 20, 0));
        centerPanel.setBorder(BorderFactory.createEmptyBorder(20, 40, 20, 40));

        JButton reportButton = new BalfButton("<html><center>Use Report Writer</center></html>", 9);
        reportButton.setFont(new Font(reportButton.getFont().getName(), Font.PLAIN, 16));
        reportButton.addActionListener(e ->
        {
            try
            {
                // The report builder writes gui.properties into this folder, as after eTraxion.start.
                new File(eTraxion.INSTALL_PATH).mkdirs();
                ReportBuilderMain reportBuilder = new ReportBuilderMain(20);
                reportBuilder.setVisible(true);
                // Runs only after the builder is visible; any exception while creating or showing
                // it leaves this window open and shows the message in an alert.
                dispose();
            }
            catch (Exception ex)
            {
                BalfLafManager.showAlert(StartScreen.this, "Error: " + ex.getMessage() + ". Read the error_log.txt file to see the stack trace.", "Startup error");
            }
        });
        reportButton.setBackground(Color.WHITE);

        JPanel bottomPanel = new JPanel(new BorderLayout());
        bottomPanel.setBorder(BorderFactory.createEmptyBorder(30, 20, 30, 20));
        bottomPanel.setOpaque(true);

        // Exit button

        BalfButton exitButton = new BalfButton("Exit", -1);
        exitButton.setFont(new Font("Segoe UI", Font.PLAIN, 14));
        exitButton.setFocusPainted(false);
        exitButton.setBackground(new Color(200, 60, 60));
        exitButton.setForeground(Color.BLACK);
        exitButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        exitButton.setPreferredSize(new Dimension(100, 30));
        // System.exit ends the JVM at once, without disposing any other windows.
        exitButton.addActionListener(e -> System.exit(0));

        JPanel exitWrapper = new JPanel();
        exitWrapper.setOpaque(false);
        exitWrapper.add(exitButton);

        // The report button fills the middle of the bottom panel; the wrapper's default flow
        // layout keeps Exit at its 100 by 30 preferred size instead of stretching it across the
        // south edge.
        bottomPanel.add(reportButton, BorderLayout.CENTER);
        bottomPanel.add(exitWrapper, BorderLayout.SOUTH);
        bottomPanel.setBackground(new Color(240, 240, 240, 255));

        // FOOTER

        BalfFooter footerLabel = new BalfFooter("<html>&copy; K Morrow 2025 - 2026 version 1.1.4 (<em>Waldron</em>) build " + eTraxion.getBuildVersion() + "</html>",
                new Color(240, 240, 240, 255), Color.black,  20, this);

        // Add panels
        add(bottomPanel, BorderLayout.CENTER);
        // The footer takes the south edge of the root panel below the buttons, while the header
        // stays at the north.
        add(footerLabel, BorderLayout.SOUTH);
    }
}
