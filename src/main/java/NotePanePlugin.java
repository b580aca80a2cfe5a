/*
 * Builds a Swing note editor panel: a wrapping text area in a scroll pane above a row of Clear,
 * Insert Date, Load, Save and Close buttons. The Frame constructor builds the components and hands
 * the finished panel to WerksPlugIn.addMapPanel; later loads and saves call
 * WerksPlugIn.configureMapPanel with the file name, and Close calls removeMapPanel. Notes are
 * stored as one serialized String, and reads go through a stream that refuses any other class. The
 * fields parent, curDir and curFile are shared by all button handlers, so one load or save sets
 * where the next file chooser opens.
 */
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class NotePanePlugin extends JPanel
{
    /**
     * Owner for every dialog; it stays null after the no-arg constructor until setParentFrame is
     * called.
     */
    private Frame     parent  = null;
    /**
     * Starts at the process working directory and moves to the parent folder of each file chosen
     * to load or save.
     */
    private File      curDir  = new File(".");    //current directory
    /**
     * Last file chosen in a load or save chooser; saveAction preselects it so a repeat save offers
     * the same file.
     */
    private File      curFile;
    private JTextArea noteText = new JTextArea();


    // Default constructor
    public NotePanePlugin()
    {
    }

    // Required static members
    public static int getType()
    {
        return 3;
    }


    public static String getDescription()
    {
        return "NotePane";
    }


    /**
     * Only stores the owner frame; it builds no components and registers nothing, unlike the Frame
     * constructor.
     */
    public void setParentFrame(Frame parent)
    {
        this.parent              = parent;
    }


    public JMenuItem getMenuItem()
    {
        JMenuItem item = new JMenuItem("New Note Pane");
        item.setMnemonic('N');
        item.addActionListener(new ActionListener()
        {
            @Override
			public void actionPerformed(ActionEvent actionevent)
            {
                // The new pane's reference is not kept here; the panel is reached only through the
                // addMapPanel call that its constructor makes.
                new NotePanePlugin(parent);
            }
        });
        return item;
    }


    public NotePanePlugin(Frame parent)
    {
        // The owner must be set before initComponents runs, because the handlers it creates read
        // parent when they show dialogs.
        this.parent              = parent;
        // Layout the GUI
        this.setLayout(new BorderLayout());
        initComponents();
    }


    private void initComponents()
    {
        // Construct the elements that are to be placed on our toolbar
        JButton    btnClear    = new JButton("Clear...");
        JButton    btnDate     = new JButton("Insert Date");
        JButton    btnLoad     = new JButton("Load...");
        JButton    btnSave     = new JButton("Save...");
        JButton    btnClose    = new JButton("Close...");
        JPanel     bp          = new JPanel();
        JScrollPane scrollPane = new JScrollPane();

        btnClear.addActionListener(new ActionListener()
        {
            @Override
			public void actionPerformed(ActionEvent evt)
            {
                // Only an explicit Yes reaches the setText(null) below, which leaves the area
                // empty.
                if(noteText.getText() != null)
                {
                    int result = JOptionPane.showConfirmDialog(parent,
                                                           "Discard note and start fresh?",
                                                           "Clear Note",
                                                           JOptionPane.YES_NO_OPTION);
                    // Only an explicit Yes clears the text. No, or closing the dialog
                    // (CLOSED_OPTION), keeps it.
                    if(result != JOptionPane.YES_OPTION)
                    {
                        // do nothing
                        return;
                    }
                }
                // did not exit, then must have been ok to clear it
                noteText.setText(null);
            }
        });
        bp.add(btnClear);

        btnDate.addActionListener(new ActionListener()
        {
            @Override
			public void actionPerformed(ActionEvent evt)
            {
                try
                {
                    // Inserts at the caret; any exception from getDate or the insert is swallowed,
                    // so a failure leaves the text unchanged.
                    noteText.insert(WerksPlugIn.getDate(), noteText.getCaretPosition());
                }
                catch(Exception e)
                {
                }
                // Returns keyboard focus to the note after the button click, so typing continues
                // at the caret.
                noteText.requestFocus();
            }
        });
        bp.add(btnDate);

        // Set up the File-Load operation
        btnLoad.addActionListener(new ActionListener()
        {
            @SuppressWarnings("synthetic-access")
			@Override
			public void actionPerformed(ActionEvent event)
            {
                //file open dialog
                JFileChooser fcd = new JFileChooser();
                fcd.setCurrentDirectory(curDir);
                fcd.setDialogTitle("Load Note File");
                if(fcd.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION)
                {
                    return;
                }
                curFile = fcd.getSelectedFile();
                // curFile and curDir are updated before the read, so even a failed load moves the
                // next chooser to this folder.
                curDir  = curFile.getParentFile();
                // Try-with-resources closes both streams whether the read succeeds or throws.
                try(FileInputStream in = new FileInputStream(curFile);
                    ObjectInputStream infile = openNoteStream(in))
                {
                    // Read the note text
                    noteText.setText((String)infile.readObject());
                    // Runs only after the text has been replaced; a failed read skips it and
                    // leaves the earlier text in place.
                    WerksPlugIn.configureMapPanel(curFile.getName(),
                                                  null,
                                                  NotePanePlugin.this,
                                                  null);
                }
                catch(FileNotFoundException fileNotFound)
                {
                    // Caught before IOException because it is a subclass; a refused class arrives
                    // as InvalidClassException and is shown by the I/O branch.
                    JOptionPane.showMessageDialog(parent, "FileNotFound: "+fileNotFound);
                }
                catch(IOException io)
                {
                    JOptionPane.showMessageDialog(parent, "I/O: "+io);
                }
                catch(Exception ex)
                {
                    JOptionPane.showMessageDialog(parent, "Unknown: "+ex);
                }
            }
        });
        bp.add(btnLoad);

        btnSave.addActionListener(new ActionListener()
        {
            @SuppressWarnings("synthetic-access")
			@Override
			public void actionPerformed(ActionEvent evt)
            {
                saveAction();
            }
        });
        bp.add(btnSave);

        btnClose.addActionListener(new ActionListener()
        {
            @SuppressWarnings("synthetic-access")
			@Override
			public void actionPerformed(ActionEvent evt)
            {
                // An empty note closes at once without a prompt.
                if(noteText.getText() != null && !noteText.getText().equals(""))
                {
                    int result = JOptionPane.showConfirmDialog(parent,
                                           "Save note before closing?",
                                           "Close Panel",
                                           JOptionPane.YES_NO_CANCEL_OPTION);
                    // Cancel, or closing the dialog, keeps the pane open. No skips saving.
                    // Backing out of the save chooser, or a failed save, keeps the pane open too.
                    if(result == JOptionPane.CANCEL_OPTION || result == JOptionPane.CLOSED_OPTION)
                    {
                        return;
                    }
                    // Save the note
                    if(result == JOptionPane.YES_OPTION && !saveAction())
                    {
                        return;
                    }
                }
                try
                {
                    // Any exception from removing the panel is swallowed, so the button then does
                    // nothing visible.
                    WerksPlugIn.removeMapPanel(NotePanePlugin.this);
                }
                catch(Exception e)
                {
                    // ignore exception
                }
            }
        });
        bp.add(btnClose);

        // Toolbar sits along the bottom edge, and the scrolling text fills the rest of the panel.
        this.add(bp, BorderLayout.SOUTH);

        // Put the JTextArea inside a JScrollPane
        noteText.setLineWrap(true);
        // Wraps at word boundaries instead of splitting words at the edge.
        noteText.setWrapStyleWord(true);
        scrollPane.setViewportView(noteText);
        this.add(scrollPane, BorderLayout.CENTER);
        // Connect our plug-in panel to the main viewer
        try
        {
            // Called last, so the panel is registered only after all of its components are in
            // place.
            WerksPlugIn.addMapPanel("Note",null, this,null);
        }
        catch(Exception e)
        {
            // ignore exception
        }
    }

    // Note files hold a single String; any other class in the stream is refused
    private static ObjectInputStream openNoteStream(FileInputStream in) throws IOException
    {
        // Wraps the raw file stream in an ObjectInputStream that checks every class descriptor
        // before it is resolved.
        return new ObjectInputStream(in)
        {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc)
                throws IOException, ClassNotFoundException
            {
                // Any object other than String in the file, arrays included, brings its class here
                // and is rejected before it is loaded.
                if(!String.class.getName().equals(desc.getName()))
                {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in note file");
                }
                return super.resolveClass(desc);
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces)
                throws IOException, ClassNotFoundException
            {
                // Proxy descriptors take a separate resolve path, so they are refused here as
                // well.
                throw new InvalidClassException("Unexpected proxy class in note file");
            }
        };
    }

    @SuppressWarnings("synthetic-access")
	private boolean saveAction()
    {
        // Returns false so the Close handler stays open when nothing is saved.
        if(noteText.getText() == null)
        {
            JOptionPane.showMessageDialog(parent, "Nothing to save!");
            return false;
        }
        //file save dialog
        JFileChooser fcd = new JFileChooser();
        fcd.setCurrentDirectory(curDir);
        // Offers the last loaded or saved file as the default name.
        fcd.setSelectedFile(curFile);
        fcd.setDialogTitle("Save Note File");
        if(fcd.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION)
        {
            return false;
        }
        curFile = fcd.getSelectedFile();
        curDir  = curFile.getParentFile();
        try(FileOutputStream out = new FileOutputStream(curFile);
            ObjectOutputStream outfile = new ObjectOutputStream(out))
        {
            // write the note text as a single object
            outfile.writeObject(noteText.getText());
            // Closing here flushes the object data to the file before the panel is reconfigured;
            // the later close by try-with-resources then has nothing left to write.
            outfile.close();
            WerksPlugIn.configureMapPanel(curFile.getName(),null, this,null);
            // True only after both the write and configureMapPanel complete without an exception.
            return true;
        }
        catch(FileNotFoundException fileNotFound)
        {
            JOptionPane.showMessageDialog(parent, "FileNotFound: "+fileNotFound);
        }
        catch(IOException io)
        {
            JOptionPane.showMessageDialog(parent, "I/O: "+io);
        }
        catch(Exception ex)
        {
            JOptionPane.showMessageDialog(parent, "Unknown: "+ex);
        }
        // Reached after any caught exception, once its message dialog has been shown.
        return false;
    }
}
