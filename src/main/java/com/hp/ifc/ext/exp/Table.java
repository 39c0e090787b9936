package com.hp.ifc.ext.exp;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Does the extraction for a single table. Sometimes a partial extraction
 * has to happen. This is done by repetitive calls to toXML.
 *
 */
public class Table
{
    private static int iUniqueId = 1;

    private String sSectionName = null;
    private ConfigFileReader oConfReader = null;
    private boolean bReUseable;         // is the rowset reused ?
    private TableLogSummary oLogSum = null; // Logging Informations
    private boolean bHasParent;         // has this a parent (common)
    private boolean bHasChilds;         // has this children
    private int iMaxRows;   // max No of Rows exported ( -1 == unlimited)
    private int iRowCounter = 0;        // current row number

    private IDataConnection oData = null;
    // ResultSet
    private IResult oResult = null;
    // entity id of the current returned entity
    private int iEntityId = -1;
    // column names
    private String[] saColumnList = null;
    // direct mapping header -> column value for the current data row
    private Object[] oaCurColValue = null;
    // flags which signals if the column is id or attribute
    private Boolean[] baIdOrAttr = null;
    private Hashtable mColumnNameToIndex = null;
    private boolean bEndOfResultSetReached = false;
    // list of all rows loaded into memory
    private Vector vRows = new Vector();
    // position of the current row of the result set
    private int iRowPointer = -1;

    private Relation oParentChildRelation = null;

    public static final String REVISION = "$Revision: 18 $";

    public Table(String sSectionName, ConfigFileReader oConfReader,
        TableLogSummary oLogSum, IDataConnection oData)
    {
        this.sSectionName = sSectionName;
        this.oLogSum = oLogSum;
        this.oData = oData;
        this.oConfReader = oConfReader;
        boolean bLoadTable = this.oConfReader.getLoadTable(sSectionName);
        bHasParent = !this.oConfReader.getParentRelation(sSectionName)
            .equals("");
        bHasChilds = !this.oConfReader.getChild(sSectionName).equals("");
        iMaxRows = this.oConfReader.getMaxRecords(sSectionName);
        bReUseable = (bLoadTable && bHasParent && oData
            .isMemoryModelSupported());
    }

    /** Returns the table name (section name of the ini file) */
    public String getName()
    {
        return sSectionName;
    }

    /** checks if the table can be used to compute relational references */
    public boolean isReUseable()
    {
        return bReUseable;
    }

    /** Returns the TableLogSummary object of this table */
    public TableLogSummary getLogSummary()
    {
        return oLogSum;
    }

    /** Returns the entity id of the current returned entity */
    public int getCurrentId()
    {
        return iEntityId;
    }

    /** Returns the object of a current table row */
    public Object getCurrentColumnValueOf(String sColumnName)
    {
        Integer oLookUp = (Integer) mColumnNameToIndex.get(sColumnName);
        if (oLookUp == null)
        {
            return null;
        }
        else
        {
            int iIndex = oLookUp.intValue();
            return oResult.itemToString(oaCurColValue[iIndex], iIndex);
        }
    }

    /** Do childs exist or are relations requested? */
    public boolean hasChilds()
    {
        return bHasChilds;
    }

    /**
     * Does the complete extraction of the table & relations xml query for
     * a instance of the parent table
     * @param xmlChildListener the listener or NULL
     * @param oParent  the parent table
     * @param oPI      The progress indicator to be used
     * @param oLog     The Logger
     * @param oXmlOut  where the XML is written to.
     */
    public void toXml(IChildListener xmlChildListener, Table oParent,
        ProgressIndicator oPI, LogWriter oLog, XmlWriter oXmlOut)
    {
        iRowCounter = 0;

        oLogSum.addToHeader(oLog.getTableHeader(sSectionName));
        if (oResult == null)
        {
            if (bReUseable)
            {
                oLogSum.addToHeader("Loading Table in memory ..." +
                    LogWriter.lineSep);
            }
            oResult = oData.executeQuery(sSectionName, oParent,
                bReUseable, oLogSum);
            oLogSum.incrementQueryCounter();

            saColumnList = oResult.getMetaData();
            oLogSum.addToHeader(oLog.getLogTxt("Receiving MetaData    : ",
                saColumnList));
            mColumnNameToIndex = mapColumnNameToIndex();
            baIdOrAttr = determineColumsIdOrAttribute();
            oLogSum.addToHeader(oLog.getLogTxt("Export Columns        : ",
                baIdOrAttr));

            if (bReUseable && bHasParent)
            {
                oParentChildRelation = oData.makeParentRelation(
                    sSectionName);
                oParentChildRelation.setResultSet(oResult);
            }
        }
        // start a new result for every parent.
        iRowPointer = -1;

        if (oParentChildRelation != null)
        {
            oParentChildRelation.setColumnValue(oParent);
            oLogSum.addToHeader(oParentChildRelation.toString() +
                LogWriter.lineSep);
        }

        // run through all rows
        if (oPI != null)
        {
            oPI.setRecordNr(0);
        }
        while (next())
        {
            iRowCounter++;
            int iIncludeColumn = -1;
            int iExpandValues = 1;
            if (oPI != null)
            {
                oPI.setRecordNr(iRowCounter);
            }
            String sExpand = oConfReader.getExpandOnAttribute(sSectionName);
            if (!sExpand.equals(""))
            {
                sExpand = StringEx.remove(StringEx.remove(sExpand, "["), "]");
                sExpand = sExpand.trim();
                Integer oLookUp = (Integer) mColumnNameToIndex.get(sExpand);
                if (oLookUp == null)
                {
                    OnException.exit(
                        new Exception("Cannot find Attribute to expand to"),
                        6003, sSectionName, sExpand);
                }
                iIncludeColumn = oLookUp.intValue();
                // one entity is written per value of the expand column
                Object oExpandColumn = oResult.itemToString(
                    oaCurColValue[iIncludeColumn], iIncludeColumn);

                if (oExpandColumn instanceof String)
                {
                    iExpandValues = 1;
                }
                else if (oExpandColumn instanceof Vector)
                {
                    iExpandValues = ((Vector) oExpandColumn).size();
                }
                else
                {
                    iExpandValues = 0;
                }
            }
            for (int m = 0; m < iExpandValues; m++)
            {
                iEntityId = getUniqueId();
                oXmlOut.valueHead(sSectionName, iEntityId);
                for (int i = 0; i < saColumnList.length; i++)
                {
                    // exclude columns which are not export columns
                    if (!baIdOrAttr[i])
                    {
                        continue;
                    }

                    Object oColumnValues = oResult.itemToString(
                        oaCurColValue[i], i);
                    if (oColumnValues instanceof String)
                    {
                        oXmlOut.columnValue(saColumnList[i], (String)
                            oColumnValues);
                    }
                    else if ((i == iIncludeColumn) && (oColumnValues
                        instanceof Vector))
                    {
                        // get the value which should be output for this
                        // column
                        Vector oColValues = (Vector) oColumnValues;
                        oXmlOut.columnValue(saColumnList[i], (String)
                            oColValues.elementAt(m));
                    }
                    else if ((i != iIncludeColumn)
                        && (oColumnValues instanceof Vector))
                    {
                        Vector oColValues = (Vector) oColumnValues;
                        for (int cols = 0; cols < oColValues.size(); cols++)
                        {
                            // Distinct is e.g. on ports[]
                            oXmlOut.columnValue(saColumnList[i], (String)
                                oColValues.elementAt(cols));
                        }
                    }
                }

                // parent relation (mandatory)
                if (bHasParent)
                {
                    ((CimXmlWriter) oXmlOut).relation(oConfReader
                        .getParentRelationName(sSectionName), oConfReader.
                        getParentClass(sSectionName), oParent.getCurrentId());
                }

                // commit the just written instance
                oXmlOut.valueFoot();

                // generate all sub instances & relation appearing in the
                // current value (node)
                if (xmlChildListener != null)
                {
                    xmlChildListener.extractChildsOf(this);
                }
            }
        }
        if (oPI != null)
        {
            oPI.setRecordNr(iRowCounter, true);
        }

        if (bHasParent)
        {
            oLogSum.addToHeader("Parent                : " + oParent.getName()
                + LogWriter.lineSep);
        }

        if (bHasChilds)
        {
            String sName = oConfReader.getChild(sSectionName);
            String sNextChild = sName;
            while (!sNextChild.equals(""))
            {
                sNextChild = oConfReader.getNextChild(sNextChild);
                if (!sNextChild.equals(""))
                {
                    sName += ", " + sNextChild;
                }
            }
            oLogSum.addToHeader("Children              : " + sName +
                LogWriter.lineSep);
        }

        if (bReUseable)
        {
            oLogSum.addToHeader("Rows From Database    : " + vRows.size()
                + " (Loaded in Memory)" + LogWriter.lineSep);
        }
        oLogSum.incrementSelectedRows(iRowCounter);
        oLogSum.addToFooter(oLog.getTableFooter(sSectionName));
        oLogSum.setHeaderFooterCompleted();
    }

    /** Closes the table, result sets are also closed */
    public void close()
    {
        oResult.close();
        vRows.removeAllElements();

        oResult = null;
        vRows = null;
    }

    /**
     * Generates all ids & id's for relation instances in a simple
     * consecutive way.
     */
    private int getUniqueId()
    {
        return iUniqueId++;
    }

    /**
     * Maps all column names of the result set to the column number to
     * speed up the access to the data (C Style)
     */
    private Hashtable mapColumnNameToIndex()
    {
        Hashtable mColumns = new Hashtable();
        for (int i = 0; i < saColumnList.length; i++)
        {
            mColumns.put(saColumnList[i], new Integer(i));
        }
        return mColumns;
    }

    /** returns true of the column is a id or an attribute column */
    private Boolean[] determineColumsIdOrAttribute()
    {
        Boolean[] oBolArray = new Boolean[saColumnList.length];

        String sIds = oConfReader.getIds(sSectionName);
        String sAttributes = oConfReader.getAttributes(sSectionName);

        // use caseInsensitive matching of whole names in the comma separated lists
        sIds = "," + StringEx.remove(StringEx.remove(StringEx.remove(sIds.toUpperCase(), " "), "["), "]") + ",";
        sAttributes = "," + StringEx.remove(StringEx.remove(StringEx.remove(sAttributes.toUpperCase(), " "), "["), "]") + ",";
        String sSearchColumn = null;

        for (int i = 0; i < saColumnList.length; i++)
        {
            sSearchColumn = "," + saColumnList[i].toUpperCase() + ",";
            oBolArray[i] = new Boolean((sIds.indexOf(sSearchColumn) > -1) ||
                (sAttributes.indexOf(sSearchColumn) > -1));
        }
        return oBolArray;
    }

    /**
     * Moves to the next row. In case of a reusable table the rows are
     * buffered and returned from a Vector of Rows in Memory
     *
     * @return true if the pointer was moved foreward
     */
    private boolean next()
    {
        boolean bNext = false;
        if ((iMaxRows != -1) && (iRowCounter == iMaxRows))
        {
            return false;
        }
        // do as long as no next row is found
        do
        {
            // increment the row pointer
            iRowPointer++;
            bNext = false;

            // sollen Daten aus dem IDataConnection gelesen werden ?
            if (!bEndOfResultSetReached && (iRowPointer >= vRows.size()))
            {
                // try to move a new row from the result set and in case
                // the value was moved buffer it to the vector
                bNext = oResult.next();
                if (bNext)
                {
                    oaCurColValue = oResult.getRowData();
                    if (bReUseable)
                    {
                        vRows.addElement(oaCurColValue);
                    }
                }
                else
                {
                    // the result set is exhausted
                    bEndOfResultSetReached = true;
                }
            }
            else
            {
                // read from bestehende Daten
                bNext = iRowPointer < vRows.size();
                if (bNext)
                {
                    oaCurColValue = (Object[]) vRows.elementAt(iRowPointer);
                }
            }

            // returned old value is in the current row. Hence I have to
            // repeat search to the next parent value
            if (bReUseable && bNext)
            {
                if (oParentChildRelation.equals(oaCurColValue))
                {
                    break;
                }
            }
            else
            {
                // no repeat
                break;
            }
        }
        // repeat if reusable set and next row
        while (bNext);

        return bNext;
    }
}
