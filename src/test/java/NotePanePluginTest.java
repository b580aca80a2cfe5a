/*
 * Exercises NotePanePlugin inside a running host window: startHost runs the host's main once per
 * class on the event thread and keeps the showing frame and its tabbed pane in static fields that
 * every test shares. Each test opens its own pane through the menu item, then presses its buttons
 * from the event queue while the test thread waits for each modal dialog and settles it. Since
 * panes from earlier tests stay in the shared tabs, assertions locate a pane by indexOfComponent
 * rather than by position. Files go to a per-test temporary folder.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Drives the plug-in as the host joins it: the host stand-in's main loads it, the menu item opens
// panes, and the modal dialogs are answered as a user would.
public class NotePanePluginTest
{
    /**
     * A fresh folder is made for each test, so closeOffersToSave can expect it to start empty.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set once by startHost and read by every test.
     */
    private static JFrame      host;
    private static JTabbedPane tabs;

    @BeforeClass
    public static void startHost() throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            try
            {
                WerksPlugIn.main(new String[0]);
            }
            catch(Exception e)
            {
                throw new RuntimeException(e);
            }
        });
        // Keeps the last showing frame found; the cast assumes that frame is the host's JFrame.
        for(Frame frame : Frame.getFrames())
        {
            if(frame.isShowing())
            {
                host = (JFrame)frame;
            }
        }
        tabs = find(host, JTabbedPane.class, null);
    }

    /**
     * Depth-first search in component order that returns the first match or null; a non-null
     * buttonText casts the candidate to AbstractButton, so it fits only button types.
     */
    private static <T> T find(Container parent, Class<T> type, String buttonText)
    {
        for(Component child : parent.getComponents())
        {
            if(type.isInstance(child)
               && (buttonText == null || buttonText.equals(((AbstractButton)child).getText())))
            {
                return type.cast(child);
            }
            if(child instanceof Container)
            {
                T found = find((Container)child, type, buttonText);
                if(found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Posts an empty task and waits for it, so every event queued earlier has run when this
     * returns.
     */
    private static void sync() throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {});
    }

    private static NotePanePlugin openPane(String text) throws Exception
    {
        // The first item of the first menu is the plug-in's item that the host's main added;
        // adding a tab also selects it, so the selected component is the new pane.
        SwingUtilities.invokeAndWait(() -> host.getJMenuBar().getMenu(0).getItem(0).doClick());
        NotePanePlugin pane = (NotePanePlugin)tabs.getSelectedComponent();
        SwingUtilities.invokeAndWait(() -> note(pane).setText(text));
        return pane;
    }

    private static JTextArea note(NotePanePlugin pane)
    {
        return find(pane, JTextArea.class, null);
    }

    private static String title(NotePanePlugin pane)
    {
        return tabs.getTitleAt(tabs.indexOfComponent(pane));
    }

    // The button's action may open a modal dialog, which blocks the event thread until answered
    private static void click(NotePanePlugin pane, String button)
    {
        // invokeLater leaves the test thread free to answer the dialog that the button may block
        // on.
        SwingUtilities.invokeLater(() -> find(pane, AbstractButton.class, button).doClick());
    }

    // Answers the showing dialog: a JOptionPane gets the value, a JFileChooser approves the file
    // or, given anything else, is cancelled.
    // Returns the option pane's message, or null for a file chooser.
    private static String answer(Object value) throws Exception
    {
        // Polls every 20 ms for up to 10 seconds for a showing dialog.
        for(long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20))
        {
            for(Window window : Window.getWindows())
            {
                if(window instanceof JDialog && window.isShowing())
                {
                    JOptionPane   option  = find((JDialog)window, JOptionPane.class, null);
                    JFileChooser  chooser = find((JDialog)window, JFileChooser.class, null);
                    // Setting the option pane's value closes its dialog and makes the show call
                    // return that value.
                    SwingUtilities.invokeAndWait(() -> {
                        if(option != null)
                        {
                            option.setValue(value);
                        }
                        else if(value instanceof File)
                        {
                            chooser.setSelectedFile((File)value);
                            chooser.approveSelection();
                        }
                        else
                        {
                            chooser.cancelSelection();
                        }
                    });
                    // Lets the dialog close and the plug-in's action run on, so a dialog it shows
                    // next can be found by the following answer call.
                    sync();
                    return option == null ? null : String.valueOf(option.getMessage());
                }
            }
        }
        throw new AssertionError("no dialog showed");
    }

    private static Object readNoteFile(File file) throws Exception
    {
        // A note file holds one serialized object, which is returned as is.
        try(ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)))
        {
            return in.readObject();
        }
    }

    @Test
    public void menuItemAddsNoteTab() throws Exception
    {
        int before = tabs.getTabCount();
        NotePanePlugin pane = openPane("");
        assertEquals(before + 1, tabs.getTabCount());
        assertEquals("Note", title(pane));
    }

    @Test
    public void clearAsksFirst() throws Exception
    {
        NotePanePlugin pane = openPane("keep me");
        click(pane, "Clear...");
        // CLOSED_OPTION (closing the dialog) must leave the text as NO_OPTION does.
        answer(JOptionPane.CLOSED_OPTION);
        assertEquals("keep me", note(pane).getText());
        click(pane, "Clear...");
        answer(JOptionPane.NO_OPTION);
        assertEquals("keep me", note(pane).getText());
        click(pane, "Clear...");
        answer(JOptionPane.YES_OPTION);
        assertEquals("", note(pane).getText());
    }

    @Test
    public void insertDateAtCaret() throws Exception
    {
        NotePanePlugin pane = openPane("before|after");
        // Position 7 falls right after "before|" (six letters plus the bar), between '|' and 'a'.
        SwingUtilities.invokeAndWait(() -> note(pane).setCaretPosition(7));
        click(pane, "Insert Date");
        // Insert Date shows no dialog, so waiting for queued events is enough.
        sync();
        String text = note(pane).getText();
        assertTrue(text, text.startsWith("before|") && text.endsWith("after"));
        // Removing the first 7 and the last 5 characters ("after") leaves only the inserted date,
        // which must parse in the default date-time format that the host's getDate uses.
        assertNotNull(DateFormat.getDateTimeInstance().parse(text.substring(7, text.length() - 5)));
    }

    @Test
    public void saveThenLoadRestoresNoteAndRetitlesTab() throws Exception
    {
        File file = new File(folder.getRoot(), "saved.note");
        NotePanePlugin saved = openPane("line one\nline two");
        click(saved, "Save...");
        // Answering with a File approves the chooser with that file.
        answer(file);
        // The note is saved as a serialized String, not as plain text.
        assertEquals("line one\nline two", readNoteFile(file));
        assertEquals("saved.note", title(saved));

        NotePanePlugin loaded = openPane("");
        click(loaded, "Load...");
        answer(file);
        assertEquals("line one\nline two", note(loaded).getText());
        assertEquals("saved.note", title(loaded));
    }

    @Test
    public void loadRefusesOtherObjectsAndMissingFiles() throws Exception
    {
        File dateFile = folder.newFile("date.note");
        try(ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(dateFile)))
        {
            out.writeObject(new Date());
        }
        NotePanePlugin pane = openPane("stays");
        click(pane, "Load...");
        // The first answer chooses the file in the chooser; the second acknowledges the error
        // dialog that follows.
        answer(dateFile);
        String message = answer(JOptionPane.OK_OPTION);
        assertTrue(message, message.startsWith("I/O: java.io.InvalidClassException"));

        click(pane, "Load...");
        // A file that does not exist fails at opening rather than at reading.
        answer(new File(folder.getRoot(), "missing.note"));
        message = answer(JOptionPane.OK_OPTION);
        assertTrue(message, message.startsWith("FileNotFound:"));
        assertEquals("stays", note(pane).getText());
        assertEquals("Note", title(pane));
    }

    @Test
    public void closeOffersToSave() throws Exception
    {
        NotePanePlugin pane = openPane("unsaved");
        click(pane, "Close...");
        // Cancel and closing the dialog both keep the tab; only No removes it without saving,
        // which the empty folder confirms.
        answer(JOptionPane.CANCEL_OPTION);
        assertTrue(tabs.indexOfComponent(pane) >= 0);
        click(pane, "Close...");
        answer(JOptionPane.CLOSED_OPTION);
        assertTrue(tabs.indexOfComponent(pane) >= 0);
        click(pane, "Close...");
        answer(JOptionPane.NO_OPTION);
        assertEquals(-1, tabs.indexOfComponent(pane));
        assertEquals(0, folder.getRoot().list().length);

        File file = new File(folder.getRoot(), "closed.note");
        NotePanePlugin saved = openPane("saved on close");
        click(saved, "Close...");
        answer(JOptionPane.YES_OPTION);
        // An Integer is not a File, so answer cancels the chooser, and the close is abandoned.
        answer(JFileChooser.CANCEL_OPTION);
        assertTrue(tabs.indexOfComponent(saved) >= 0);
        click(saved, "Close...");
        answer(JOptionPane.YES_OPTION);
        // The parent directory "missing" does not exist, so the save fails, an error dialog shows
        // and the tab stays open.
        answer(new File(folder.getRoot(), "missing/closed.note"));
        assertTrue(answer(JOptionPane.OK_OPTION).startsWith("FileNotFound:"));
        assertTrue(tabs.indexOfComponent(saved) >= 0);
        click(saved, "Close...");
        answer(JOptionPane.YES_OPTION);
        answer(file);
        assertEquals("saved on close", readNoteFile(file));
        assertEquals(-1, tabs.indexOfComponent(saved));
    }
}
