package com.hp.ifc.ext.exp;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Collects the log information of a table and all its child tables
 *
 */
public class TableLogSummary
{
    private String sTableName = null;
    private String sFooterTxt = "";
    private Hashtable mChilds = null;
    private boolean bHeaderFooterCompleted = false;
    private LogWriter oLog = null;
    private int iQueryCounter = 0;
    private int iSelectedRowCounter = 0;
    public static final String REVISION = "$Revision: 3 $";


    public TableLogSummary(String sTableName, LogWriter oLog)
    {
        this.oLog = oLog;
        this.sTableName = sTableName;
    }

    /** Returns the table name */
    public String getName()
    {
        return sTableName;
    }

    /** Writes header information of the table to the log */
    public void addToHeader(String sText)
    {
        if (bHeaderFooterCompleted == false)
        {
            oLog.write(sText);
        }
    }

    /** Buffers Footer Information of the table */
    public void addToFooter(String sText)
    {
        if (bHeaderFooterCompleted == false)
        {
            sFooterTxt += sText;
        }
    }

    /** Informs, that all header information ware added */
    public void setHeaderFooterCompleted()
    {
        bHeaderFooterCompleted = true;
    }

    /** Increments the query count by one */
    public void incrementQueryCounter()
    {
        iQueryCounter++;
    }

    /** Adds the number of selected rows to the log */
    public void incrementSelectedRows(int iCurRowCnt)
    {
        iSelectedRowCounter += iCurRowCnt;
    }

    /** Links this log to a child log */
    public void setChild(TableLogSummary oChildLog)
    {
        if (mChilds == null)
        {
            mChilds = new Hashtable();
        }
        mChilds.put(oChildLog.getName(), oChildLog);
    }

    /**
     * Tries to get a child log
     *
     * @param sTableName Name of the child table
     * @return the child log or null if there is none
     */
    public TableLogSummary getChild(String sTableName)
    {
        if (mChilds != null)
        {
            return (TableLogSummary) mChilds.get(sTableName);
        }
        return null;
    }

    /** Dumps this & all child log into the log file */
    public void flush()
    {
        String sStat = "Queries To Database   : " + iQueryCounter + LogWriter
            .lineSep + "Rows Selected         : " + iSelectedRowCounter +
            LogWriter.lineSep;
        oLog.write(sStat);

        if (mChilds != null)
        {
            Enumeration eList = mChilds.elements();
            while (eList.hasMoreElements())
            {
                TableLogSummary oChildLog = (TableLogSummary) eList.nextElement();
                oChildLog.flush();
            }
        }
        oLog.write(sFooterTxt);
    }
}
