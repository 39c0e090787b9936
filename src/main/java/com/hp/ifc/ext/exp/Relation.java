package com.hp.ifc.ext.exp;

import java.util.Vector;

/**
 * Represents a relation between an PrimaryTable and child table.
 */
public class Relation
{

	/**
	 * These values index sComparators, so their order must match that array.
	 */
	public final static int LT = 0;
	public final static int LE = 1;
	public final static int EQ = 2;
	public final static int GE = 3;
	public final static int GT = 4;
	public final static int LIKE = 5;		// like e.g.: like "MyString%"

	private static final String[] sComparators =
		{"<", "<=", "=", ">=", ">", "LIKE"};

	private String sSectionName;		// from the table- or view-section in config file
	private String sColumnName;
	private String sParentColumnName;
	private int iComparator;
	private String sColumnValue = null;
	private IResult oRsSet = null;
	private int iColIndex = -1;


	/** constructor */
	public Relation(String sSectionName, String sColumnName, int iComparatorType, String sParentColumnName)
	{
		this.sSectionName = sSectionName;
		this.sColumnName = sColumnName;
		this.iComparator = iComparatorType;
		this.sParentColumnName = sParentColumnName;
	}


	/** ask this object for the column index of its own column within parameters object[]
	    from this you will user sColumnName to switchif this resultset is
		a matching vertei relation (relation between prim table and this table) */
	public void setResultSet(IResult oResultSet)
	{
		oRsSet = oResultSet;
		String[] saColNames = oRsSet.getMetaData();
		boolean bFound = false;
		iColIndex = -1;

		// Exact, case-sensitive match on the column name. If it is absent the process exits with
		// 2002.
		while (bFound == false && iColIndex+1<saColNames.length)
		{
			iColIndex++;
			bFound = saColNames[iColIndex].equals(sColumnName);
		}

		if ( !bFound)	// column name iColName belongs not to this rs
			OnException.exit(new Exception("Cannot Resolve ColumnName"), 2002, sSectionName, sColumnName);
    }


	/** Inits this object's value for the right operant of this relation */
	public void setColumnValue(Table oParentTable)
	{
		Object oColumnValue = oParentTable.getCurrentColumnValueOf(sParentColumnName);

		if (oColumnValue == null)
			OnException.exit(new Exception("Cannot find parent column name"), 2003, sSectionName, sParentColumnName);

		// The parent value is either a String or a Vector, and only the Vector's first element is
		// used.
		if (oColumnValue instanceof String)
			sColumnValue = (String)oColumnValue;
		else
			sColumnValue = (String)((Vector)oColumnValue).firstElement();
    }


    /**
     * This overloads, not overrides, Object.equals. It needs setResultSet and setColumnValue
     * first. If the item is a Vector, one matching element is enough.
     */
    public boolean equals(Object[] oa)
    {
        Object oItem = oRsSet.itemToString(oa[iColIndex], iColIndex);

        boolean bEqual = false;
		int iNrToCheck = 1;
		String sItemStr = null;

		if (oItem instanceof String)
			sItemStr = (String)oItem;
		else
		{
			iNrToCheck = ((Vector)oItem).size();
			sItemStr = (String)((Vector)oItem).firstElement();
		}

		for (int iCheck = 0; iCheck < iNrToCheck; iCheck++)
		{
			if (iCheck != 0)
				sItemStr = (String)((Vector)oItem).elementAt(iCheck);
	        switch (iComparator)
	        {
	            // All comparisons are lexicographic String comparisons, so "10" sorts before "9".
	            case LT : bEqual = (sItemStr.compareTo(sColumnValue) < 0);
	                      break;
	            case LE : bEqual = (sItemStr.compareTo(sColumnValue) <= 0);
	                      break;
	            case EQ : bEqual = (sItemStr.compareTo(sColumnValue) == 0);
	                      break;
	            case GE : bEqual = (sItemStr.compareTo(sColumnValue) >= 0);
	                      break;
	            case GT : bEqual = (sItemStr.compareTo(sColumnValue) > 0);
	                      break;
	           case LIKE : bEqual = sItemStr.startsWith(sColumnValue);
	                      break;
	        }

	        if (bEqual)
	        	return true;
	    }
        return false;
    }


	public String toString()
	{
		// iComparator must be one of the constants above, or the array index fails.
		return "ParentRelation        : Parent["+ sParentColumnName +"] Value: \""+ sColumnValue +"\" " +
			sComparators[iComparator] +
			" Child["+ sColumnName +"]";
	}


	public static final String REVISION = "$Revision: 8 $";
}
