package com.hp.ifc.ext.exp;

/**
 * A library of helpfull string functions.
 */
public class StringEx
{

	/** This function replaces in the given String e.g. sStr a searchString(s) by the parameter
	string replStr every occurrence in a string of the text(s) to search e.g. srchStr */
	public static String replace(String sStr, String srchStr, String replStr)
	{
    	String myStr = sStr;
    	int posA = myStr.indexOf(srchStr);

		while (posA != -1)
		{
			int len = srchStr.length();
			myStr =  myStr.substring(0, posA)
				+ replStr
				+ myStr.substring(posA + len, myStr.length() );
			// The search resumes after the inserted text, so a replacement containing srchStr is
			// not replaced again. Example: replace("aa","a","aa") gives "aaaa".
			posA = myStr.indexOf(srchStr, posA + replStr.length());
		}
		return myStr;
	}


	/**
	 * Each chunk ends with a single quote, and chunks alternate outside and inside quotes. Only
	 * text outside quotes is replaced, including the tail after the last quote. Example: "a=1 and
	 * b='x=y'" with "=" to "!" gives "a!1 and b!'x=y'".
	 */
	public static String replaceOutsideQuotes(String sStr, String srchStr, String replStr)
	{
		String sCurrentPart = "";
		String sMyStr = "";
		boolean bInStrP = true;
		int idx = 0;
		String sPartOfString = sStr;

		while( ! sPartOfString.equals("") )
		{
			idx = sPartOfString.indexOf("'");
			if(idx == -1)
			{
				sCurrentPart = sPartOfString;
				sPartOfString = "";
				bInStrP = false;
			}
			else
			{
				sCurrentPart = sPartOfString.substring(0, idx + 1);
				sPartOfString = sPartOfString.substring(idx + 1);
				bInStrP = bInStrP ? false : true;
			}

			if(!bInStrP)		// means currentPart doesn't belong to stringparameter
				sCurrentPart = replace(sCurrentPart, srchStr, replStr);
			sMyStr += sCurrentPart;
		}
		return sMyStr;
	}

	/** This function removes from the given String a searchString*/
	public static String remove(String sStr, String srchStr)
	{
	        String myStr = sStr;
	        int posA = myStr.indexOf(srchStr);
			while (posA != -1)
			{
				int len = srchStr.length();
				myStr =  myStr.substring(0, posA)
					+ myStr.substring(posA + len, myStr.length() );
				// The search restarts from the start, so occurrences formed by a removal are
				// removed too. Example: remove("aabb","ab") gives "".
				posA = myStr.indexOf(srchStr);
			}
		return myStr;
    }

	
	public static final String REVISION = "$Revision: 3 $";
}
