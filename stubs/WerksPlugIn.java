// Stand-in for the host program that loads this plug-in; the host itself is not in this repository.
// It does the host's part and no more: a window with a menu bar and a tabbed pane, the static calls
// a plug-in makes to show its panes as tabs, and loading a plug-in class the way the host does.
import java.awt.Component;
import java.awt.Frame;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;

public class WerksPlugIn
{
    private static final JTabbedPane mapPanels = new JTabbedPane();


    public static void addMapPanel(String title, Icon icon, Component panel, String tip)
    {
        mapPanels.addTab(title, icon, panel, tip);
        mapPanels.setSelectedComponent(panel);
    }


    public static void configureMapPanel(String title, Icon icon, Component panel, String tip)
    {
        int index = mapPanels.indexOfComponent(panel);
        mapPanels.setTitleAt(index, title);
        mapPanels.setIconAt(index, icon);
        mapPanels.setToolTipTextAt(index, tip);
    }


    public static void removeMapPanel(Component panel)
    {
        mapPanels.remove(panel);
    }


    public static String getDate()
    {
        return DateFormat.getDateTimeInstance().format(new Date());
    }


    // Opens the host window and loads the plug-in class named in args (NotePanePlugin when none is)
    public static void main(String[] args) throws Exception
    {
        Class<?> plugInClass = Class.forName(args.length > 0 ? args[0] : "NotePanePlugin");
        String   description = (String)plugInClass.getMethod("getDescription").invoke(null);
        Object   type        = plugInClass.getMethod("getType").invoke(null);
        System.out.println("Loading plug-in " + description + " of type " + type);

        JFrame frame = new JFrame("Host stand-in");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        Object plugIn = plugInClass.getConstructor().newInstance();
        plugInClass.getMethod("setParentFrame", Frame.class).invoke(plugIn, frame);
        JMenu menu = new JMenu(description);
        menu.add((JMenuItem)plugInClass.getMethod("getMenuItem").invoke(plugIn));
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(menu);
        frame.setJMenuBar(menuBar);
        frame.add(mapPanels);
        frame.setSize(800, 600);
        frame.setVisible(true);
    }
}
