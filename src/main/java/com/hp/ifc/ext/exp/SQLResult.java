/*
 * Wraps a JDBC ResultSet and its PreparedStatement behind IResult, handing rows out as Object
 * arrays and turning single values into export text. getMetaData fills the column names and count
 * that getRowData needs, and getRowData calls it first if it has not run yet. Every SQLException
 * ends the program through OnException.exit with error 5005, the section name and the driver
 * message. close closes the statement.
 */
package com.hp.ifc.ext.exp;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;

import oracle.sql.CLOB;

/**
 *
 * <p>Title: T_Exporter</p>
 * <p>Description: A General and Customizable Export Tool (for all JDBC databases)</p>
 */

public class SQLResult implements IResult
{
private String sSectionName;
private ResultSet oRs;
private PreparedStatement oStatement;
private String[] saColumnNames = null;
private ResultSetMetaData oRsMd = null;
private int iNumResultCols = 0;
/**
 * Timestamp values are written by itemToString in this dotted year-to-second form instead of their
 * toString text.
 */
private static final SimpleDateFormat sdfDotted = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");

/**
 * Number of characters clobToString reads per getChars call.
 */
private static final int CHUNKSIZE = 4 * 1024;


	/** constructor */
	public SQLResult(String sSectionName, ResultSet oRs, PreparedStatement oStatement)
	{
		this.sSectionName = sSectionName;
		this.oRs = oRs;
		this.oStatement = oStatement;
	}


	/** Interface implementation */
	public String[] getMetaData()
	{
		try
		{
			oRsMd = oRs.getMetaData();
			iNumResultCols = oRsMd.getColumnCount();
			saColumnNames = new String[iNumResultCols];

			for (int i=0; i<iNumResultCols; i++)
			{
				// The column label is preferred so select aliases become the names; the plain
				// column name is used when the driver gives a null or empty label.
				saColumnNames[i] = oRsMd.getColumnLabel(i+1);
				if(saColumnNames[i] == null || saColumnNames[i].equals(""))
					saColumnNames[i] = oRsMd.getColumnName(i+1);
			}
		}
		catch (SQLException sqle)
		{
			OnException.exit(sqle, 5005, sSectionName, sqle.getMessage());
		}
		return saColumnNames;
	}


	/** Interface implementation */
	public boolean next()
	{
		try
		{
			return oRs.next();
		}
		catch(SQLException sqle)
		{
			OnException.exit(sqle, 5005, sSectionName, sqle.getMessage());
		}
		// Java requires a return here; OnException.exit ends the process with System.exit before
		// this line is reached.
		return false;
	}


	/** Interface implementation */
	public Object[] getRowData()
	{
		// Without the metadata, iNumResultCols would still be 0 and the row would come back empty.
		if (oRsMd == null)
			getMetaData();

		Object[] oRow = new Object[iNumResultCols];

		try
		{
			for (int iColumn=0; iColumn<iNumResultCols; iColumn++)
			{
				// CLOB columns are found by type name; some drivers already return a String,
				// otherwise the whole CLOB is read into one String.
				if (oRsMd.getColumnTypeName(iColumn + 1).equalsIgnoreCase("CLOB"))
				{
						Object oTmpCLOB = oRs.getObject(iColumn + 1);
						if (oTmpCLOB != null)
						{
							if (oTmpCLOB instanceof String)		// cast occurs in the driver
								oRow[iColumn] = oTmpCLOB;		// which one implements the JDBC interface difference
							else
								oRow[iColumn] = clobToString((CLOB)oTmpCLOB);
						}
				}
				else
					oRow[iColumn] = oRs.getObject(iColumn + 1);

				// A null of type OTHER or NVARCHAR gets a second read through getString; if that
				// read throws, the value stays null.
				if (oRow[iColumn] == null)
				{
					 int iColType = oRsMd.getColumnType(iColumn + 1);

					 if (iColType == Types.OTHER || iColType == Types.NVARCHAR)
					 {
							 try
							 {
									 oRow[iColumn] = oRs.getString(iColumn + 1);
							 }
							 catch (SQLException sqlex2)
							 {
									 oRow[iColumn] = null;
							 }
						}
				}
			}
		}
		catch (SQLException sqle)
		{
			OnException.exit(sqle, 5005, sSectionName, sqle.getMessage());
		}
		return oRow;
	}


	/** Interface implementation */
	public Object itemToString(Object oItem, int iColIndex)
	{
		if (oItem == null)
			return "NULL";
		else if (oItem instanceof java.sql.Timestamp)
			return sdfDotted.format((Timestamp)oItem);

		String sItemStr = oItem.toString();

		int iLen = sItemStr.length();
		for (int i=0; i < iLen; i++)
		{
			// Only a line feed is changed: "a\nb" becomes "a\r\nb", and i and iLen step past the
			// inserted carriage return so the same line feed is not handled twice.
			if (sItemStr.charAt(i) > 0 && sItemStr.charAt(i) < ' ' &&
				sItemStr.charAt(i) != '\r' && sItemStr.charAt(i) != '\n')	// other control characters are left as they are
			{
			}
			else
			{
				if (sItemStr.charAt(i) == '\n')	// make this a windows CRLF
				{
					sItemStr = sItemStr.substring(0, i) + '\r' + sItemStr.substring(i, sItemStr.length());
					i++;
					iLen++;
				}
			}
		}

		return sItemStr;
	}


	/** Interface implementation */
	public void close()
	{
		try 
		{
			oStatement.close();
		}
		catch (SQLException e) {
			OnException.exit(e, 5005, sSectionName, e.getMessage());
		}

	}


	/** convert a CLOB into a String */
	private static String clobToString(CLOB cl) throws SQLException
	{
		StringBuffer sb = new StringBuffer();

		if(cl != null)
		{
			int iChunkSize = CHUNKSIZE;
			int iTotSize = (int)cl.length();
			char[] c = new char[iChunkSize];

			// CLOB positions start at 1 and the last chunk is cut to what remains; for a length of
			// 10000 the reads are 4096 from 1, 4096 from 4097 and 1808 from 8193.
			for(int i = 1; i <= iTotSize; i += iChunkSize)
			{
				if(i + iChunkSize > iTotSize)
					iChunkSize = iTotSize - i + 1;
				cl.getChars(i, iChunkSize, c);
				sb.append(c, 0, iChunkSize);
			}
		}
		return sb.toString();
	}


	public static final String REVISION = "$Revision: 8 $";
} // end of Class
