/*
 * Builds one SELECT per section from the configuration file's keys and runs it through JDBC,
 * loading the JDBC-ODBC bridge driver unless another driver is configured. executeQuery calls
 * buildQuery, which fills vParameterValues with the parent value that stands for the ? in the
 * relation, then binds those values in order; initializeConnection must have run first so that
 * oCon is set. Each failure is passed to OnException.exit with its error number (5000 connect,
 * 2003 parent column, 5005 query). The built statement and its parameters are added to the table's
 * log summary.
 */
package com.hp.ifc.ext.exp;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Reads the classes through a JDBC-ODBC bridge driver; the base of the JDBC and the native ODBC
 * connections, which share its SQL text.
 */
public class ODBCConnection implements IDataConnection
{
    /**
     * Driver class loaded when the configured JDBC-ODBC driver is the empty string.
     */
    private static final String sDefaultBridge = "sun.jdbc.odbc.JdbcOdbcDriver";
    protected ConfigFileReader oConfReader = null;
    protected Connection oCon = null;
    protected boolean bIsConnected = false;
    /**
     * Values of the ? in the text of the last buildQuery, in order. The native library reads them
     * too.
     */
    protected Vector vParameterValues = new Vector();
    public static final String REVISION = "$Revision: 1 $";

    public ODBCConnection(ConfigFileReader oConfReader)
    {
        this.oConfReader = oConfReader;
    }

    public void initializeConnection()
    {
        String sDriver = oConfReader.getJdbcOdbcDriver();
        if (sDriver.equals(""))
            sDriver = sDefaultBridge;
        // The URL is the bridge prefix plus the configured database name, so a database named INV
        // gives jdbc:odbc:INV.
        String sUrl = "jdbc:odbc:" + oConfReader.getDatabaseName();
        String sUserName = oConfReader.getUserName();
        try
        {
            Class.forName(sDriver);
            oCon = DriverManager.getConnection(sUrl, sUserName, oConfReader.getUserPwd());
            // Set only after getConnection returns, so a failed driver load or login leaves it
            // false.
            bIsConnected = true;
        }
        catch (Exception oException)
        {
            // Loading the driver and connecting share one handler, so both are reported as error
            // 5000 with the URL and user.
            OnException.exit(oException, 5000, sUrl, sUserName);
        }
    }

    public IResult executeQuery(String sSectionName, Table oTableParent, boolean bReUsableTable, TableLogSummary oLogSummary)
    {
        String sQuery = buildQuery(sSectionName, oTableParent, bReUsableTable, oLogSummary);
        try
        {
            PreparedStatement oStatement = oCon.prepareStatement(sQuery);
            // Parameters are bound by 1-based position, in the order buildQuery added them to
            // vParameterValues.
            for (int i = 0; i < vParameterValues.size(); i++)
                oStatement.setString(i + 1, (String) vParameterValues.elementAt(i));
            // The statement goes along with its result set, so SQLResult holds both.
            return new SQLResult(sSectionName, oStatement.executeQuery(), oStatement);
        }
        catch (SQLException oException)
        {
            OnException.exit(oException, 5005, sSectionName, oException.getMessage());
        }
        return null;
    }

    /**
     * Builds the SELECT of a section. A table that is not reusable gets its PARENT_RELATION
     * (CHILD_COLUMN op [PARENT_COLUMN]) in the WHERE, the parent column as a ? whose value is
     * kept in vParameterValues.
     *
     * @return the SQL text
     */
    public String buildQuery(String sSectionName, Table oTableParent, boolean bReUsableTable, TableLogSummary oLogSummary)
    {
        String sWhere = oConfReader.getTableFilter(sSectionName);
        String sRelation = oConfReader.getParentRelation(sSectionName);
        // Cleared on every call so that a value bound for the previous section or parent row is
        // not bound again.
        vParameterValues.removeAllElements();

        // A reusable table, or one without PARENT_RELATION, is queried with its own filter alone.
        if (!bReUsableTable && !sRelation.equals(""))
        {
            int iStart = sRelation.lastIndexOf('[');
            int iEnd = sRelation.indexOf(']', iStart + 1);
            // For DEPT_NO = [DEPT_NO] the last [ is at 10 and the next ] at 18, so the parent
            // column is DEPT_NO; without a bracket pair the whole relation is taken as the column
            // name.
            String sParentColumn = (iStart < 0 || iEnd < 0) ? sRelation : sRelation.substring(iStart + 1, iEnd);
            Object oValue = oTableParent.getCurrentColumnValueOf(sParentColumn);
            if (oValue == null)
                OnException.exit(new Exception("Cannot find parent column name"),
                    2003, sSectionName, sParentColumn);
            // For a value held as a Vector, only its first element is bound.
            if (oValue instanceof Vector)
                oValue = ((Vector) oValue).firstElement();
            String sRest = sRelation.substring(iEnd + 1);
            // the % of a LIKE belongs to the bound value
            if (sRest.startsWith("%"))
            {
                // With DEPT_NAME LIKE [NAME]% and parent NAME Desk, the rest is %, so Desk% is
                // bound and the relation becomes DEPT_NAME LIKE ?.
                oValue = oValue + "%";
                sRest = sRest.substring(1);
            }
            vParameterValues.addElement(oValue);
            sRelation = sRelation.substring(0, iStart) + "?" + sRest;
            // The table's own filter is bracketed before AND, so an OR in it cannot take in the
            // relation: (site <> 'Cork') AND DEPT_NAME LIKE ?.
            sWhere = sWhere.equals("") ? sRelation : "(" + sWhere + ") AND " + sRelation;
        }

        String sQuery = "SELECT " + oConfReader.getTableColumns(sSectionName) +
            " FROM " + oConfReader.getTableName(sSectionName);
        // Each clause is added only when its key is not empty, always in the order WHERE, GROUP
        // BY, HAVING, ORDER BY.
        sQuery += clause(" WHERE ", sWhere);
        sQuery += clause(" GROUP BY ", oConfReader.getTableGroupBy(sSectionName));
        sQuery += clause(" HAVING ", oConfReader.getTableHaving(sSectionName));
        sQuery += clause(" ORDER BY ", oConfReader.getTableOrderBy(sSectionName));
        if (oConfReader.SQLToUpperCase())
            sQuery = toUpperCaseOutsideQuotes(sQuery);

        oLogSummary.addToHeader("SQL Statement         : " + sQuery + LogWriter.lineSep);
        if (!vParameterValues.isEmpty())
            oLogSummary.addToHeader("SQL Parameters        : " + vParameterValues + LogWriter.lineSep);
        return sQuery;
    }

    private static String clause(String sKeyword, String sText)
    {
        return sText.equals("") ? "" : sKeyword + sText;
    }

    /** Upper-cases the text but for what stands inside single quotes */
    private static String toUpperCaseOutsideQuotes(String sText)
    {
        StringBuffer sbResult = new StringBuffer(sText.length());
        boolean bInQuotes = false;
        for (int i = 0; i < sText.length(); i++)
        {
            char c = sText.charAt(i);
            // A doubled quote inside a literal, as in 'O''Brien', toggles twice and leaves the
            // text still inside quotes; the quote character itself is the same either way.
            if (c == '\'')
                bInQuotes = !bInQuotes;
            sbResult.append(bInQuotes ? c : Character.toUpperCase(c));
        }
        return sbResult.toString();
    }

    public Relation makeParentRelation(String sSectionName)
    {
        // A fresh analyser reads the same configuration for each call.
        return new SQLRelationAnalyser(oConfReader).getRelation(sSectionName);
    }

    public boolean isMemoryModelSupported()
    {
        return true;
    }

    public void close()
    {
        try
        {
            // A connection never opened is skipped, and a failing close is only printed, so
            // bIsConnected is reset in every case.
            if (oCon != null)
                oCon.close();
        }
        catch (SQLException oException)
        {
            oException.printStackTrace();
        }
        bIsConnected = false;
    }
}
