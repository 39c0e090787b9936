package com.hp.ifc.ext.exp;

import java.util.Vector;

/**
 * Retrieve SQL SELECT statement to receive table/view relation from the SELECT
 * from the configuration file.
 */

class SQLRelationAnalyser
{
private ConfigFileReader oConfReader = null;

private Vector vOperatorType = new Vector();
private Vector vOperatorIndex = new Vector();

/**
 * Order matters. On equal positions the first entry wins, so "<=" is listed before "<" and ">="
 * before ">". In "A <= B" both start at index 2 and "<=" is kept.
 */
private static SQLOpType[] SQLOpTypes =
{
	new SQLOpType("<="  , Relation.LE), // <= must be the 1st one because
	new SQLOpType("<"   , Relation.LT), // all assigned to < an <= or = or vs.
	new SQLOpType(">="  , Relation.GE),
	new SQLOpType(">"   , Relation.GT),
	new SQLOpType("="   , Relation.EQ)
	,
							new SQLOpType("LIKE", Relation.LIKE)
};


	static class SQLOpType
	{
		private String sOperatorStr = null;
		private int iOperatorType = -1;


		public SQLOpType(String sOperatorStr, int iOperatorType)
		{
			this.sOperatorStr = sOperatorStr;
			this.iOperatorType = iOperatorType;
		}

		public String getOper() { return sOperatorStr; }

		public int getOperType() { return iOperatorType; }

	}


	/** constructor */
	public SQLRelationAnalyser(ConfigFileReader oConfReader)
	{
		this.oConfReader = oConfReader;
	}

	

	/** method to analyse SQL select statement to extract primary/secondary column and name in
	    the SQL String of table to receive*/
	public Relation getRelation(String sSectionName)
	{
		String sSQLSelect = oConfReader.getParentRelation(sSectionName);
		sSQLSelect = StringEx.replace(sSQLSelect, "\"", "");
		sSQLSelect = StringEx.replace(sSQLSelect, "\"", "");
		// 1. seach for number of SQL operators [ =, >, ... ]
		int iNrOperators = analyseSQLOperators(sSQLSelect);
		// Exactly one operator is required, otherwise the process exits with 5006.
		if (iNrOperators != 1)
			OnException.exit(new Exception("SQLRelationAnalyser handles exactly one SQL operator"),
				 5006, sSectionName, sSQLSelect);
		int iOperBegin = ((Integer)vOperatorIndex.elementAt(0)).intValue();

		// 2. search the child columnname e.g. the SQL String on the left side of found operator
		String  sColName_CHILD = sSQLSelect.substring( 0, iOperBegin);

		// The left side may be an aliased column in the table's column list. The name returned is
		// upper-cased.
		String  sColAlias = findColumnAlias(sColName_CHILD.trim(), sSectionName);

		sColName_CHILD = StringEx.replace(sColAlias, "[", "");
		    sColName_CHILD = StringEx.replace(sColName_CHILD, "]", "");
		    sColName_CHILD = StringEx.replace(sColName_CHILD, " ", "_");
		    sColName_CHILD = sColName_CHILD.trim();

		// 3. search the parent columnname e.g. the SQL String on the right side of found operator
		String  sColName_PARENT = sSQLSelect.substring(iOperBegin + ((SQLOpType)vOperatorType.elementAt(0)).getOper().length() );
		    // A % from a LIKE pattern becomes a space and is trimmed away. Example: "LIKE PARENT%"
		    // yields "PARENT".
		    sColName_PARENT = StringEx.replace(sColName_PARENT, "%", " ");
		    sColName_PARENT = sColName_PARENT.trim();
		    sColName_PARENT = StringEx.replace(sColName_PARENT, "[", "");
		    sColName_PARENT = StringEx.replace(sColName_PARENT, "]", "");

		// 4. create Relation object
		return new Relation(sSectionName, sColName_CHILD,
			((SQLOpType)vOperatorType.elementAt(0)).getOperType(), sColName_PARENT);
	} 


	/** Retrieve the SQL operator */
	private  int analyseSQLOperators(String sSQLStmt)
	{
		// Each pass finds the leftmost operator in the remaining text and cuts after it.
		// Candidates are always inserted at position 0, so element 0 is the latest. A size of 1
		// means a single match in the first pass, so its index refers to the full statement.
		int iSmallestIndex = -1;

		vOperatorType.removeAllElements();
		vOperatorIndex.removeAllElements();

		int iOperCounter = 0;
		String sRemainingSQLStmt = sSQLStmt;
		do
		{
			// Sentinel: an operator at index 999999 or beyond is not found.
			iSmallestIndex = 999999;
			vOperatorType.ensureCapacity(iOperCounter + 1);
			vOperatorIndex.ensureCapacity(iOperCounter + 1);

			for (int i = 0; i < SQLOpTypes.length; i++)
			{
				int iSearchIdx = -1;	// search first occurance of every of each SQLOper
				iSearchIdx = sRemainingSQLStmt.indexOf(SQLOpTypes[i].getOper());

				if ((iSearchIdx > -1) && (iSearchIdx < iSmallestIndex))
				{
					iSmallestIndex = iSearchIdx;
					vOperatorType.insertElementAt( SQLOpTypes[i], iOperCounter );
					vOperatorIndex.insertElementAt( new Integer(iSmallestIndex), iOperCounter );
				}
			}

			if (iSmallestIndex != 999999)	// means a SQL operator had been found
			{
				sRemainingSQLStmt = sRemainingSQLStmt.substring(iSmallestIndex +
					((SQLOpType)vOperatorType.elementAt(0)).getOper().length() );
			}
		}
		while (iSmallestIndex != 999999);

		return vOperatorType.size();
	}


	/**
	 * Uses the first place the upper-cased text occurs in the upper-cased column list, up to the
	 * next comma. If "AS name" follows, the alias without brackets is returned, otherwise the
	 * upper-cased input. It exits with 5007 when nothing is found or the alias is empty.
	 */
	private String findColumnAlias(String sString, String sSectionName)
	{
		String sAlias = "";
		String sColumnAlias = oConfReader.getTableColumns(sSectionName).toUpperCase();
		sString = sString.toUpperCase();
		int idx= sColumnAlias.indexOf(sString);

		if(idx==-1)
				OnException.exit(new Exception("No ColumnName in ParentRelation"),
						5007, sSectionName, sString, sColumnAlias);

		int iEnd = sColumnAlias.indexOf(',', idx);
			if (iEnd == -1)
				iEnd = sColumnAlias.length();

		sAlias = sColumnAlias.substring(idx + sString.length(), iEnd).trim();

		if ( ! sAlias.toUpperCase().startsWith("AS") )
			return sString;

		if(2 > sAlias.length())
				OnException.exit(new Exception("Illegal string index to find Aliasname"),
						5008, sSectionName, sString);

		sAlias = sAlias.substring(2).trim();
		if(sAlias.equals(""))
				OnException.exit(new Exception("Empty Aliasname"), 5007, sSectionName, sString, sColumnAlias);

		return StringEx.replace(StringEx.replace(sAlias, "[", ""), "]", "");
	}


	public static final String REVISION = "$Revision: 5 $";
}
