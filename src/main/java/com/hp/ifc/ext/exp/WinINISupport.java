/*
 * Loads an ini-style file into memory once, at construction, as a table from upper-cased section
 * names to tables from upper-cased keys to trimmed values, so later lookups ignore case. readLine
 * joins lines that end in a backslash into one logical line, and the constructor files each
 * logical line under the section read last. The profile getters fall back to a caller default when
 * a section, key or number is missing, while getSection and getSectionNames return null when
 * nothing was loaded.
 */
package com.hp.ifc.ext.exp;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
   Simple implementation of some of the Windows ini file reading
   functionality. The whole file is read and kept in memory when the
   object is constructed.
*/
public class WinINISupport
{
    /**
     * Filled only by the constructor; each value is a Hashtable of upper-cased keys to value
     * strings.
     */
    Hashtable oSectionList = null;
    String sFName;
    public static final String REVISION = "$Revision: 9 $";

    /**
     Reads all sections and their key-value pairs from the given ini file.
    */
    public WinINISupport(String sFName) throws IOException, FileNotFoundException
    {
        String sNewLine = null;
        Hashtable oSection = null;
        oSectionList = new Hashtable(100);
        int i = 0;
        String sSectionSoFar = null;

        // Pairs read before the first header go into this table, which the first header replaces
        // without storing it, so such pairs are dropped.
        oSection = new Hashtable(100);
        FileReader oFR = new FileReader(sFName);
        BufferedReader oBR = new BufferedReader(oFR);

        do
        {
            sNewLine = readLine(oBR);
            if(sNewLine != null)
            {
                // The split is at the first '=', so " Count = a=b " gives key COUNT and value
                // "a=b"; a position of 0 or -1 means the line is not stored as a pair.
                i = sNewLine.indexOf("=");
                // Check to see if it's a section divider.
                if((sNewLine.startsWith("[")) && (sNewLine.endsWith("]")))
                {
                    // A section is stored only when the next header arrives; a repeated section
                    // name replaces the earlier table under the same key.
                    if(sSectionSoFar != null)
                        oSectionList.put(sSectionSoFar.toUpperCase(),oSection);
                    oSection = new Hashtable(100);
                    // Brackets are cut and the name trimmed; its case is kept here and upper-cased
                    // only when stored.
                    sSectionSoFar = sNewLine.substring(1,sNewLine.length()-1).trim();
                }
                // If it's not, check if it's a key-value pair
                if(i > 0)
                    oSection.put(sNewLine.substring(0,i).trim().toUpperCase(),
                                 sNewLine.substring(i+1,sNewLine.length()).trim());
            }

        } while(sNewLine != null);
        oBR.close();

        // Save last section.
        if(sSectionSoFar != null)
        {
            // The last section has no following header, so it is stored here.
            oSectionList.put(sSectionSoFar.toUpperCase(),oSection);
            oSection = null;
        }
    }

    /**
     * Returns one trimmed logical line, or null at end of file; the backslash test runs on the
     * untrimmed line, so a space after the backslash ends the continuation.
     */
    private String readLine(BufferedReader oBR) throws IOException
    {
        String sThisLine = null;
        StringBuffer sbNewLine = null;

        sThisLine = oBR.readLine();

        // Handle EOF
        if(sThisLine == null)
            return null;

        // Single line:
        if(sThisLine.endsWith("\\") == false)
            return sThisLine.trim();

        // otherwise, join the continuation lines
        sbNewLine = new StringBuffer(sThisLine.trim().substring(0,
                                          sThisLine.trim().length()-1));
        // Continuation lines starting with "--" or ";" are skipped, so "a=1,\", "; note\", "2"
        // yield "a=1,2".
        while(((sThisLine = oBR.readLine()) != null) && (sThisLine.endsWith("\\")))
        {
            if(sThisLine.startsWith("--") || sThisLine.startsWith(";"))
                continue;

            sbNewLine.append(sThisLine.trim().substring(0,sThisLine.trim().length()-1));
        }

        // The closing line is appended unless it is a comment; if the file ends mid-continuation,
        // the text joined so far is returned.
        if(sThisLine != null && sThisLine.startsWith("--") == false
                             && sThisLine.startsWith(";") == false)
            sbNewLine.append(sThisLine.trim());
            return sbNewLine.toString();
    }

    /**
     * Both names are upper-cased to match how the constructor stored them; a missing section or
     * key gives null.
     */
    private String getProfileData(String sSection, String sKey)
    {
        Hashtable oSection = null;

        oSection = (Hashtable) oSectionList.get(sSection.toUpperCase());
        if(oSection == null)
            return null;

        return (String) oSection.get(sKey.toUpperCase());
    }

    /**
     * A value that does not parse, such as "abc", yields iDefault instead of an exception.
     */
    public int getPrivateProfileInt(String sSection, String sKey, int iDefault)
    {
        String sResult = null;
        int i = iDefault;

        try
        {
        sResult = getProfileData(sSection, sKey);
        if(sResult != null)
            i = Integer.parseInt(sResult);
        } catch(NumberFormatException nfe) { i = iDefault; }

        return i;
    }

    public String getPrivateProfileString(String sSection, String sKey,
                                          String sDefault)
    {
        String sResult = sDefault;

        sResult = getProfileData(sSection, sKey);
        if(sResult != null)
            return sResult;

        return sDefault;
    }

	/**
		Returns a copy of the key-value pairs of the given section or null
	 */
	final public java.util.Hashtable getSection (java.lang.String section)
	{
            Hashtable section2Retrieve;

            // A file with no section headers yields null, not an empty table.
            if (oSectionList ==null || oSectionList.size() == 0)
                return null;
            if ((section2Retrieve = (Hashtable) oSectionList.get(section.toUpperCase())) == null)
                return null;
            // The shallow copy lets callers add or remove keys without changing the loaded data.
            return (Hashtable)section2Retrieve.clone();
	}

	/**
		Returns the (upper case) names of all sections or null
	 */
	final public java.util.Vector getSectionNames ()
	{
            // Names come back in Hashtable order, not file order.
            if (oSectionList ==null || oSectionList.size() == 0)
                return null;
            Vector vNames = new Vector(oSectionList.size());
            Enumeration eNames =oSectionList.keys();
            while( eNames.hasMoreElements())
                vNames.addElement(eNames.nextElement());
            return vNames;
	}

    /**
     * Loads the file named by the first argument, prints two integer lookups and one string lookup
     * with their defaults, then the elapsed milliseconds.
     */
    public static void main(String args[])
    {
        WinINISupport oIS = null;

        if(args.length < 1)
        {
            System.err.println("usage: java WinINISupport <name_of_inifile>");
            System.exit(-1);
        }

        try
        {
            long lStart = System.currentTimeMillis();

            oIS = new WinINISupport(args[0]);
            int i =oIS.getPrivateProfileInt("DEFAULT_LAYOUT","field_count",
                                             22);
            System.out.println("Result is: " + i);

            i =oIS.getPrivateProfileInt("FILE_DETAILS","record_id_length",
                                          23);
            System.out.println("Result is: " + i);

            System.out.println("Now:" + oIS.getPrivateProfileString("VIDEO",
                                                                    "COLUMNS",
                                                                    "not here"));

            long lEnd = System.currentTimeMillis();
            System.out.println("Time taken is: " + (lEnd-lStart));


        } catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
