/*
 * Runs the extraction program. The constructor needs "-f <configfile>" first and then lets options
 * override the log file, the XML file and silent mode. main then calls init,
 * parentChildRelationCheck, extractChildsOf(null) and end, in that order. extractChildsOf walks
 * the configured section tree: for each child section it builds or reuses a Table and lets it
 * write XML. It passes itself as IChildListener, so Tables with children recurse back into it.
 * Recursion depth, the per-level connection list and the cache of reusable tables are shared
 * between calls and reset after each root section.
 */
package com.hp.ifc.ext.exp;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 *
 * <p>Main class </p>
 *
 */
public class Extractor implements IChildListener
{
    /**
     * Read from the -f file and then changed by the command-line options; every later step reads
     * its settings from here.
     */
    private ConfigFileReader oConfiguration = null;
    private ProgressIndicator oProgressor = null;
    /**
     * Captured in init so that closing the progress window can interrupt the thread doing the
     * extraction.
     */
    Thread oMainThread = null;
    /**
     * Index 0 is opened in init. With multiple connections enabled, one more is appended per
     * recursion level, and all but index 0 are closed after each root section.
     */
    private Vector vDataConnections = new Vector();
    /**
     * Reusable tables keyed by section name, kept across parent rows below the root and emptied
     * when a root section finishes.
     */
    private Hashtable mTables = new Hashtable();
    private Hashtable mFilteredRecords = new Hashtable();
    private LogWriter oLog;
    private XmlWriter oXml;
    private int iChildNr = 1;
    private int iUniqueId = 1;
    /**
     * Current recursion depth: raised on entry to extractChildsOf and lowered on exit, and used to
     * pick the connection index.
     */
    private int iLevel = 0;
    public static final String REVISION = "$Revision: 19 $";

    public Extractor(String[] args)
    {
        int i;
        char c;
        String sOption;

        displayLogo();

        // The configuration file must come as the first two arguments; "-f" anywhere else is not
        // accepted here.
        if (args.length < 2 || !args[0].equals("-f"))
        {
            System.err.println("A configuration file is mandatory");
            displayUsage(System.err);
            System.exit(1);
        }
        String sConfigFileName = args[1];
        try
        {
            oConfiguration = new ConfigFileReader(sConfigFileName);
        }
        catch (IOException oException)
        {
            // A configuration file that cannot be read goes to OnException.exit with code 1000.
            OnException.exit(oException, 1000, oException.getMessage());
        }

        // OnException gets the configuration and the log writer, and later error reports in this
        // class all go through it.
        OnException.setConfiguration(oConfiguration);
        oLog = new LogWriter(oConfiguration);
        oXml = XmlWriterFactory.createWriter(oConfiguration);
        OnException.setLogWriter(oLog);

        // Options start at index 2, after "-f" and its file name.
        for (i = 2; i < args.length; i++)
        {
            c = 0;
            sOption = args[i];
            // Only the second character is examined, so "-log" is read as "-l". An argument
            // without a leading "-", or a lone "-", leaves c at 0 and ends in the default branch.
            if (sOption.startsWith("-") && sOption.length() > 1)
                c = sOption.charAt(1);

            switch (c)
            {
                case 'l': // Log file name
                    // Options l, x and o take the next argument as their value; if none is left,
                    // the usage goes to stderr and the program exits with status 1.
                    i++;
                    if (i >= args.length) { displayUsage(System.err); System.exit(1); }
                    oConfiguration.setLogFileName(args[i]);
                    break;
                case 'h': // Usage
                    displayUsage(System.out);
                    System.exit(0);
                    break;
                case 'x': // Xml file name
                    i++;
                    if (i >= args.length) { displayUsage(System.err); System.exit(1); }
                    oConfiguration.setXmlFileName(args[i]);
                    break;
                case 's': // Silent, no Gui
                    if (i >= args.length) { displayUsage(System.err); System.exit(1); }
                    oConfiguration.setSilent(true);
                    break;
                case 'o': // Out file name, textfile output
                    i++;
                    if (i >= args.length) { displayUsage(System.err); System.exit(1); }
                    break;
                // Any unknown option, or a bare word, prints the usage and exits with status 1.
                default : displayUsage(System.err); System.exit(1);
            }
        }
    }

    private void displayLogo()
    {
        System.out.println("");
        System.out.println("");
        System.out.println("");
        System.out.println("\t\t*************************************************");
        System.out.println("\t\t*              HP E X T R A C T O R             *");
        System.out.println("\t\t*                                               *");
        System.out.println("\t\t*            Hewlett Packard OpenView           *");
        System.out.println("\t\t*                                               *");
        System.out.println("\t\t*                                               *");
        System.out.println("\t\t*              Pure Java Version 1.5            *");
        System.out.println("\t\t*                    4 april 2002               *");
        System.out.println("\t\t*                                               *");
        System.out.println("\t\t*************************************************");
    }
    /**
     *
     * @param oPrintStream PrintStream
     */
    private void displayUsage(PrintStream oPrintStream)
    {
        // The caller chooses the stream, so "-h" prints the usage to stdout and argument errors
        // print it to stderr.
        oPrintStream.println("sd_export -f ConfigFile [options]");
        oPrintStream.println("");
        oPrintStream.println("Options:");
        oPrintStream.println("-o OutputTxtFile");
        oPrintStream.println("-x OutputXmlFile");
        oPrintStream.println("-l OutputLogFile");
        oPrintStream.println("-s Silent (disables progress bar and popup messages)");
        oPrintStream.println("");
    }
    /**
     * Create progresswindow and other initializations
     */
    public void init()
    {
        // In silent mode no window is made and oProgressor stays null; later uses check getSilent
        // or null first.
        if (!oConfiguration.getSilent())
            oProgressor = new ProgressIndicator("sd_extractor");

        oMainThread = Thread.currentThread();

        if (!oConfiguration.getSilent())
        {
            // Closing the progress window interrupts the thread that called init, so init must run
            // on the extracting thread.
            oProgressor.addWindowListener(new java.awt.event.WindowAdapter()
                {
                    public void windowClosed (java.awt.event.WindowEvent e)
                    {
                        oMainThread.interrupt();
                    }
                });
        }

System.out.println("Classes to proces:");
Vector vClasses = oConfiguration.getClasses();
Enumeration e = vClasses.elements();
while (e.hasMoreElements())
    System.out.println(e.nextElement());


        oLog.open();
        // With ClassToXml set, the writer is not opened here; extractChildsOf opens and closes it
        // once per root section, passing the section name.
        if (!oConfiguration.getClassToXml())
            oXml.open();
        // This first connection sits at index 0 and serves the root level.
        IDataConnection oDataConn = DataConnectionFactory.Get(oConfiguration);
        vDataConnections.addElement(oDataConn);

    }

    /**
     * Close the data connections, the writers and the progress window
     */
    public void end()
    {
        // Connections are closed first, then the XML and log writers, and the window is disposed
        // only when init created one.
        for (int i = 0; i < vDataConnections.size(); i++)
            ((IDataConnection) vDataConnections.elementAt(i)).close();
        oXml.close();
        oLog.close();
        if (!oConfiguration.getSilent())
            oProgressor.dispose();
    }

    /**
     * Checks that every class naming a non-empty parent class has that parent in the class list,
     * and otherwise stops with code 2005 and both names; an empty parent marks a root class.
     */
    public void parentChildRelationCheck()
    {
        // First a check to see if all parents exist if they should
        Vector vClasses = oConfiguration.getClasses();
        Enumeration oEnum = vClasses.elements();
        String sClass, sParent;

        while (oEnum.hasMoreElements())
        {
            sClass = (String) oEnum.nextElement();
            sParent = oConfiguration.getParentClass(sClass);
            if (!(sParent.equals("")))
            {
                if (!vClasses.contains(sParent))
                {
                    // Error!!, parent must exist

                    OnException.exit(new Exception("Parent \"" + sParent +
                        "\" of Section \"" + sClass + "\" not found"),
                        2005, sClass, sParent);
                }
            }
        }
    }

    /**
     * This method runs a recursive loop, getting data of the parent table and
     * recursivly for the childs (if present)
     *
     * @param oTableParent Table
     */
    public void extractChildsOf(Table oTableParent)
    {

        // A null parent means the root level, and the empty name asks the configuration for its
        // root sections.
        String sParent = (oTableParent == null) ? "" : oTableParent.getName();
        String sChildSection = null;
        Object oKey = null;
        Enumeration e;

        int iConnection;

        IDataConnection oDataConnection;

        //          Use of multiple connections (to limit the size of memory model)
        //
        //Level          Connection
        //
        //1                            0
        //2                            1
        //3                            2
        //3                            2
        //4                            3
        //3                            2
        //2                            1
        //3                            2
        //2                            1

        iConnection = 0;
        // With multiple connections the index equals the depth (depth 0 uses 0, depth 2 uses 2);
        // otherwise every level shares connection 0.
        if (oConfiguration.getUseMutltipleConnections())
            iConnection = iLevel;
        // Levels deepen one at a time, so a connection appended here always lands at index
        // iConnection.
        if (vDataConnections.size() < iConnection + 1)
        {
            // make a new connection
            oDataConnection = DataConnectionFactory.Get(oConfiguration);
            vDataConnections.addElement(oDataConnection);
        }
        else
            oDataConnection = (IDataConnection) vDataConnections.elementAt(iConnection);

        // The depth is raised before the check, so with a maximum of 3 the fourth nested call
        // stops with code 2001.
        iLevel++;
        int iMaxRecursionDepth = oConfiguration.getMaxRecursionDepth();
        if (iLevel > iMaxRecursionDepth)
            // Prevend a loop in the configuration file to drive this program in a recursive loop
            OnException.exit(new Exception(
                "Maximum recusion depth reached"),
                2001, String.valueOf(iMaxRecursionDepth));


        // Sibling sections are walked through getChild and getNextChild until an empty name comes
        // back.
        sChildSection = oConfiguration.getChild(sParent);
        while (!sChildSection.equals(""))
        {
            // Only root sections pass the progress indicator to toXml; nested sections pass null.
            ProgressIndicator oProgIndCopy = null; // work around, only when oTableParent = null an oInd should be present
            // With ClassToXml, each root section gets its own XML output, opened here and closed
            // after its tree is written.
            if ((oTableParent == null) && oConfiguration.getClassToXml())
                oXml.open(sChildSection);
            if (oTableParent == null) // Only update the progress indicator for the root for every class
                if (null != oProgressor)
                {
                    oProgressor.setQueryState(sChildSection);
                    oProgIndCopy = oProgressor;
                }

            TableLogSummary oLogSummary = null;
            if (oTableParent != null)
            {
                // When the parent's summary already holds one for this section, it is reused, so
                // repeated calls for each parent row add up in one summary.
                if (oTableParent.getLogSummary().getChild(sChildSection) != null)
                    oLogSummary = oTableParent.getLogSummary().getChild(sChildSection);
            }
            if (oLogSummary == null)
                oLogSummary = new TableLogSummary(sChildSection, oLog);

            // ensure connection between child and parent
            if (oTableParent != null)
                oTableParent.getLogSummary().setChild(oLogSummary);

            // A table cached by an earlier parent row is reused instead of being built again.
            Table oTable = (Table) mTables.get(sChildSection);
            if (oTable == null)
                oTable = new Table(sChildSection, oConfiguration, oLogSummary, oDataConnection);

            // Add a reference to this object to be called as a IChildListener when
            // Child of this object are requested.
            IChildListener oChildListener = (oTable.hasChilds()) ? this : null;

            oTable.toXml(oChildListener, oTableParent, oProgIndCopy, oLog, oXml);
            // Root summaries are flushed once the whole tree below the root section is done.
            if (oTableParent == null)
                oLogSummary.flush();
            if (oTableParent == null)
            {
                // After a root section: close the cached tables, close and remove the connections
                // above index 0 from the highest down, clear the cache, then close the root table;
                // only connection 0 remains for the next root section.
                e = mTables.elements();
                while (e.hasMoreElements())
                {
                    ((Table) e.nextElement()).close();
                }
                if (vDataConnections.size() > 1)
                    for (iConnection = vDataConnections.size() - 1; iConnection > 0 ; iConnection--)
                    {
                        ((IDataConnection) vDataConnections.elementAt(iConnection)).close();
                        vDataConnections.removeElementAt(iConnection);
                    }
                mTables.clear();
                oTable.close();
            }
            else
            {
                // Below the root, reusable tables are kept for the next parent row that needs this
                // section; the rest are closed at once.
                if (oTable.isReUseable())
                    mTables.put(sChildSection, oTable);
                else
                {
                    oTable.close();
                }
            }
            if ((oTableParent == null) && oConfiguration.getClassToXml())
                oXml.close();

            sChildSection = oConfiguration.getNextChild(sChildSection);
        } // while
        // Restoring the depth lets the caller's next sibling section use the same connection
        // index.
        iLevel--;
    }
    /**
     * Class entry point
     *
     * @param args String[]
     */
    public static void main(String[] args)
    {
       // The constructor parses the arguments and may exit; the calls below must keep this order,
       // since init opens the writers and first connection that the other steps use.
       Extractor oExtractor  = new Extractor(args);

        /////////////////////////////////////////////////////////////////
        // First init, then do the actual work, and finally write the data
        oExtractor.init();
        oExtractor.parentChildRelationCheck();
        oExtractor.extractChildsOf(null);
        oExtractor.end();
        ///////////////

        System.exit(0);
    }

}
