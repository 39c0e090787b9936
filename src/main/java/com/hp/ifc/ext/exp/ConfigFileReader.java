/*
 * Reads the tool's settings from an INI-style configuration file and returns each option as a
 * string, int, boolean or list. Every getter looks up a section and key through the wrapped
 * reader, with a fallback for missing keys. Boolean options count as set only when their value,
 * uppercased, is TRUE. The class list and each class's PARENT key together describe a tree, which
 * getChild and getNextChild walk in the order the names are listed. Error texts come from a static
 * resource bundle that is built on the first lookup and then shared by all instances.
 */
package com.hp.ifc.ext.exp;

import com.hp.ifc.ext.EncodingXmlJavaMap;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Class contains information about the tool depending on the
 * configuration setting located in config file.
 */
public class ConfigFileReader
{
	private String sConfigFileName;

	private WinINISupport oConf;

   /**
    * When set, these override the XML_OUTPUT_FILE and LOG_FILE keys in the getters below; null
    * means fall back to the file.
    */
   private String sXmlFileName = null;
   private String sLogFileName = null;

   /**
    * Built in the constructor and exposed directly to callers that map encoding names.
    */
   public EncodingXmlJavaMap oEncMap;

	/**
	 * Every boolean option is compared against this after uppercasing, so "true" and "True" count
	 * as set; any other value, including an empty one, counts as unset.
	 */
	private final static String sTRUE = "TRUE";

	private boolean bSilent = false;

    public final static String REVISION = "$Revision: 18 $";

	/**     
	 * @param sFile Configuration file name
	 */
	public ConfigFileReader ( String sFile ) throws IOException, FileNotFoundException
	{
		sConfigFileName = sFile;
		oConf = new WinINISupport ( sFile );

	    // The map file is opened from a path relative to the current working directory, not
	    // relative to the configuration file.
	    oEncMap = new EncodingXmlJavaMap(".\\EncodingJavaXmlMap.txt");

	}


    public void setLogFileName (String sLogName) {
      sLogFileName = sLogName;
    }


    public void setXmlFileName (String sXmlFile) {
       sXmlFileName = sXmlFile;
    }


	/**     
	 * @param bSilent
	 */
	public void setSilent( boolean bSilent )
	{
		this.bSilent = bSilent;
	}

	
	/**     
	 * @return boolean
	 */
	public boolean getSilentInConfFile()
	{
		// Reading the file overwrites any value set earlier through setSilent, so the order of
		// these two calls decides which one wins.
		bSilent =  oConf.getPrivateProfileString( "SYSTEM", "SILENT", "" ).toUpperCase().equals( sTRUE );
		return getSilent();
	}


	/**     
	 * @return boolean
	 */
	public boolean getSilent()
	{
		return bSilent;
	}


	/**     
	 * @return int
	 */
	public int getMaxRecursionDepth() 
	{
		 int iRet = 5;
		 // The value 5 is passed again as the fallback, so a missing MAXIMUMRECURSION key still
		 // yields 5.
		 iRet = oConf.getPrivateProfileInt( "SYSTEM", "MAXIMUMRECURSION",5 );
		 return iRet;
	}


	/**     
	 * @return boolean
	 */
	public boolean generateLogOutput()
	{
		return oConf.getPrivateProfileString( "SYSTEM", "LOG", "" ).toUpperCase().equals( sTRUE );
	}


	/**     
	 * @return boolean
	 */
	public boolean generateXmlOutput()
	{
		return oConf.getPrivateProfileString( "SYSTEM", "XML", "" ).toUpperCase().equals( sTRUE );
	}


	/**     
	 * @return boolean
	 */
	public boolean SQLToUpperCase()
	{
		// The fallback here is TRUE, so a missing key means uppercase SQL, unlike LOG or XML,
		// which fall back to an empty value and read as false.
		String sSQLUPPERCASE = oConf.getPrivateProfileString( "SYSTEM", "SQL_TO_UPPERCASE", sTRUE );
		return sSQLUPPERCASE.toUpperCase().equals( sTRUE );
	}


	/**     
	 * @return boolean
	 */
	public boolean transferFile()
	{
		return ( oConf.getPrivateProfileString( "TRANSFER", "FTP", "" ).toUpperCase().equals( sTRUE ) );
	}


	/**     
	 * @param iErrCode
	 * @param sLanguage
	 * @return String
	 */
	public String getErrorMessage( int iErrCode, String sLanguage )
	{
		String sErrCode = String.valueOf ( iErrCode );
		// The bundle is static and is loaded only on the first call, so the language passed then
		// is used for every later call from any instance.
		if ( bundle == null )
			initBundle( sLanguage );
		// Checking containsKey first avoids the MissingResourceException that getString throws for
		// an unknown code; the code then falls back to a fixed message.
		String sRetVal = bundle.containsKey( sErrCode ) ? bundle.getString( sErrCode ) : null;
		if ( sRetVal == null )
			sRetVal ="Cannot find valid error MessageFile";
		return sRetVal;
	}


	/**     
	 * @param sSection
	 * @return String
	 */
	public String getLanguage( String sSection )
	{
		return oConf.getPrivateProfileString( sSection, "LANGUAGE", "" );
	}


    public String getConfigFileName () {
    	return sConfigFileName;
    }

	/**
     * @return String
     */
    public String getApplicationName() 
	{
		return oConf.getPrivateProfileString( "SYSTEM", "APPLICATION_NAME", "" );
	}


	/**
     * @return boolean
     */
    public boolean getZipXmlFile() 
    {
		return oConf.getPrivateProfileString( "SYSTEM", "ZIP", "" ).toUpperCase().equals( sTRUE );
    }


	/**     
	 * @return String
	 */
	public String getLogFileName()
	{
      // An explicit setLogFileName call wins; otherwise the file's LOG_FILE key applies, with
      // Extractor.log as the fallback.
      if ( sLogFileName != null ) return sLogFileName;

	  return oConf.getPrivateProfileString( "SYSTEM", "LOG_FILE", "Extractor.log" );
	}


	/**     
	 * @return String
	 */
	public String getXmlFileName()
	{
       if ( sXmlFileName != null ) return sXmlFileName;

	   return oConf.getPrivateProfileString( "SYSTEM", "XML_OUTPUT_FILE", "" );
   }


	/**     
	 * @return boolean
	 */
	public boolean getUseMutltipleConnections()
	{
		return oConf.getPrivateProfileString( "SYSTEM", "USE_MULTIPLE_CONNECTIONS", "" ).toUpperCase().equals( sTRUE );
	}


	public boolean getClassToXml()
	{
		return oConf.getPrivateProfileString( "SYSTEM", "CLASS_TO_XML", "" ).toUpperCase().equals( sTRUE );
	}


	public String getJdbcOdbcDriver()
	{
		return oConf.getPrivateProfileString( "SYSTEM", "JDBC_ODBC_DRIVER", "" );
	}


	/**
     * @return String
     * @param sTable
     */
    public String getTableName( String sTable ) 
	{
		return oConf.getPrivateProfileString( sTable, "SOURCE", "" );
	}


	/**
     * Method should return name of all columns for the table
     * @return String
     * @param sTable
     */
    public String getTableColumns( String sTable ) 
	{
		return oConf.getPrivateProfileString( sTable, "COLUMNS", "" );
	}


	/**
     * Method should return name of all classes defined in file
     * @return Vector
     */
    public Vector getClasses() 
	{
		// Spaces are stripped, the list is split on commas and each name is uppercased. For
		// example, "a, b,,c" becomes A, B, C, because StringTokenizer skips the empty token. A
		// missing key yields an empty vector.
		String sClasses = StringEx.replace( oConf.getPrivateProfileString( "CLASSES", "NAME", "" )," ","" );
		StringTokenizer sttClasses = new StringTokenizer( sClasses, "," );
		Vector vClasses = new Vector();
		while ( sttClasses.hasMoreTokens() )
		{
			vClasses.addElement( sttClasses.nextToken().toUpperCase() );	
		}
		return vClasses;
	}


	/**
	 * Returns the first listed class whose PARENT equals sClass, or the first class with no PARENT
	 * when sClass is empty. Returns an empty string if none matches. getParentClass uppercases, so
	 * sClass must already be uppercase to match. For example, with NAME=a,b and b's PARENT=a,
	 * getChild("") gives A and getChild("A") gives B.
	 */
	public String getChild( String sClass )
	{
	  int i = 0;
	  String sChild = "";
	  String sClass1 = "";
	  Vector vClasses = getClasses();
	  
	  while ( i < vClasses.size() )
	  {
		  sClass1 = (String) vClasses.elementAt( i );
		  // Object Parent == ""
		  if ( ( sClass.equals( "" ) ) && ( getParentClass ( sClass1 ).equals( "" ) ) ) {
			  sChild = sClass1;
			  break;
		  }
		  else // Object with non always root Parent
			  if ( ! ( sClass.equals( "" ) ) && getParentClass ( sClass1 ).equals( sClass ) ) {
				  sChild = sClass1;
				  break;
			  }
		  i++;
	  }  
	  return sChild.toUpperCase();
	}


	/**
	 * Finds the next sibling: the first class after sClass in list order that has the same parent.
	 * Together with getChild, a caller can visit all children of a node by calling getNextChild
	 * until it returns an empty string. For example, with A, B and C all under P,
	 * getNextChild("B") gives C and getNextChild("C") gives "".
	 */
	public String getNextChild( String sClass )
	{
	  int i = 0;
	  String sNextChild = "";
	  String sClass1 = "";
	  boolean bFoundClass = false;
	  
	  String sParent = getParentClass( sClass );
	  Vector vClasses = getClasses();

	  while ( i < vClasses.size() )
	  {
		  sClass1 = (String) vClasses.elementAt( i );
		  
		  // Classes before sClass in the list are skipped; if sClass is not listed at all, the
		  // result stays empty.
		  if ( sClass1.equals( sClass ) ) {
			  bFoundClass = true;
		  }

		  // The equals test excludes sClass itself, which is flagged as found on the same pass.
		  if ( ( bFoundClass ) && ( getParentClass ( sClass1 ).equals( sParent ) ) && ( ! ( sClass1.equals( sClass ) ) ) ) {
			  sNextChild = sClass1;
			  break;
		  }
		  i++;
	  }
	  
	  return sNextChild.toUpperCase();
	  
	}


	public String getParentClass( String sClass )
	{
		// Uppercased so that it compares equal to the uppercased names produced by getClasses.
		return oConf.getPrivateProfileString( sClass, "PARENT", "" ).toUpperCase();
	}


	/**
     * @return String
     * @param sTable
     */
    public String getTableFilter( String sTable ) 
	{
		return oConf.getPrivateProfileString( sTable, "CONDITION", "" );
	}


	/**
     * @return boolean
     * @param sTable
     */
    public boolean getLoadTable( String sTable ) 
	{
		// Falls back to TRUE, so a class is loaded unless its LOADTABLE key is present and not
		// TRUE.
		return oConf.getPrivateProfileString( sTable, "LOADTABLE", sTRUE ).toUpperCase().equals( sTRUE );
	}


	/**
     * @return String
     * @param sTable
     */
    public String getTableOrderBy( String sTable ) 
	{
		return oConf.getPrivateProfileString( sTable, "ORDERBY", "" );
	}


	/**
     * @return String
     * @param sTable
     */
    public String getExpandOnAttribute( String sTable ) 
	{
		return oConf.getPrivateProfileString( sTable, "EXPANDONATTRIBUTE", "" );
	}


	/**
     * @return String
     * @param sTable
     */
    public String getTableGroupBy( String sTable ) 
	{
		return oConf.getPrivateProfileString( sTable, "GROUPBY", "" );
	}


	/**
     * @return String
     * @param sTable
     */
    public String getTableHaving( String sTable ) 
	{
		return oConf.getPrivateProfileString( sTable, "HAVING", "" );
	}

    
    public String getParentRelation( String sTable )
	{
		return oConf.getPrivateProfileString( sTable, "PARENT_RELATION", "" );
	}


  public String getParentRelationName( String sTable )
	{
		// Falls back to the name PARENT when the key is absent.
		return oConf.getPrivateProfileString( sTable, "PARENT_RELATION_NAME", "PARENT" );
	}


	/**     
	 * @param sTable
	 * @return String
	 */
	public String getIds( String sTable )
	{
		// Uppercased, unlike the other per-table keys, which are returned as written.
		return oConf.getPrivateProfileString( sTable, "ID", "" ).toUpperCase();
	}


	/**     
	 * @param sTable
	 * @return String
	 */
	public String getAttributes( String sTable )
	{
		return oConf.getPrivateProfileString( sTable, "ATT", "" );
	}


	/**
     * @return String
     */
    public String getDataConnectionType() 
	{
		// Falls back to ODBC; DataConnectionFactory chooses the connection class from this value.
		return oConf.getPrivateProfileString( "CONNECTION", "TYPE", "ODBC" );
	}


	/**     
	 * @return String
	 */
	public String getJDBCDriverClassName()
	{
		return oConf.getPrivateProfileString( "JDBC", "DRIVER", "" );
	}


	/**     
	 * @return String
	 */
	public String getJDBCConnectUrl()
	{
		return oConf.getPrivateProfileString( "JDBC", "URL", "" );
	}


	/**     
	 * @return String
	 */
	public String getJDBCUserName()
	{
		return oConf.getPrivateProfileString( "JDBC", "USR", "" );
	}


	/**     
	 * @return String
	 */
	public String getJDBCPassword()
	{
		return oConf.getPrivateProfileString( "JDBC", "PWD", "" );
	}


	/**
     * @return String
     */
    public String getDatabaseName() 
	{
		return oConf.getPrivateProfileString( "DSN", "NAME", "" );
	}

    
    public String getUserName()
	{
		// Falls back to the user name sa when the key is absent.
		return oConf.getPrivateProfileString( "DSN", "USR", "sa" );
	}

    
    public String getUserPwd()
	{
		return oConf.getPrivateProfileString( "DSN", "PWD", "" );
	}

    public String getDbq()
	{
		return oConf.getPrivateProfileString( "DSN", "DBQ", "" );
	}


	public String getServer()
	{
		return oConf.getPrivateProfileString( "DSN", "SERVER", "" );
	}


	public String getSysProps()
	{
		return oConf.getPrivateProfileString( "DSN", "SYSPROPS", "" );
	}


	public String getNamespaces()
	{
		return oConf.getPrivateProfileString( "DSN", "NAMESPACES", "" );
	}

	public String getUidPwdDefined()
	{
		return oConf.getPrivateProfileString( "DSN", "UIDPWDDEFINED", "" );
	}

	public String getLdapServer()
	{
		return oConf.getPrivateProfileString( "LDAP", "SERVER", "" );
	}


	public String getLdapPort()
	{
		return oConf.getPrivateProfileString( "LDAP", "PORT", "" );
	}


	public String getLdapAuthentication()
	{
		return oConf.getPrivateProfileString( "LDAP", "AUTHENTICATION", "" );
	}


	public String getLdapPrincipal()
	{
		return oConf.getPrivateProfileString( "LDAP", "PRINCIPAL", "" );
	}


	public String getLdapCredentials()
	{
		return oConf.getPrivateProfileString( "LDAP", "CREDENTIALS", "" );
	}


	public String getSearchScope( String sClass )
	{
		return oConf.getPrivateProfileString( sClass, "SEARCHSCOPE", "" );
	}


	public String getEncoding()
	{
		// Falls back to UTF-8 when no ENCODING key is set.
		return oConf.getPrivateProfileString( "SYSTEM", "ENCODING", "UTF-8" );
	}


	public String getTransferServer()
	{
		return oConf.getPrivateProfileString( "TRANSFER", "SERVER", "" );
	}


	public String getTransferUser()
	{
		return oConf.getPrivateProfileString( "TRANSFER", "USER", "" );
	}


	public String getTransferPassword()
	{
		return oConf.getPrivateProfileString( "TRANSFER", "PASSWORD", "" );
	}


	public String getTransferDirectory()
	{
		return oConf.getPrivateProfileString( "TRANSFER", "DIRECTORY", "" );
	}


	public int getMaxRecords( String sClass )
	{
		// Returns -1 when the class has no MAXRECORDS key.
		return oConf.getPrivateProfileInt( sClass, "MAXRECORDS", -1 );
	}

	public String getXmlWriter()
	{
		return oConf.getPrivateProfileString( "SYSTEM", "XML_WRITER", "" );
	}

	
	public Hashtable getSection( String sSection )
	{
		return oConf.getSection( sSection );
	}


	//****************************************************************************
	private static ResourceBundle bundle = null;

	
	/**
	 * Maps the language code to a Locale. "gb" gives Locale.US, "de_AT" gives language de and
	 * country AT, and "fr" gives language fr with no country. A null or empty code gives the JVM
	 * default locale. A leading underscore such as "_X" fails the iIndex > 0 test and becomes the
	 * whole language.
	 */
	private static void initBundle( String sLanguage)
	{
		Locale currentLocale = null;
		if ( ( sLanguage != null ) && ( ! sLanguage.equals( "" ) ) )
		{
			if ( sLanguage.equalsIgnoreCase( "gb" ) )
			{
				currentLocale = Locale.US;
			}
			else
			{
				int iIndex = sLanguage.indexOf( "_" );
				if(iIndex> 0)
					currentLocale = new Locale( sLanguage.substring( 0, iIndex), sLanguage.substring(iIndex + 1) );
				else
					currentLocale = new Locale( sLanguage,"" );
			}
		}
		else
		{
			currentLocale = Locale.getDefault();
		}
        // The prefix is the package name with its trailing dot, so the base name becomes
        // "com.hp.ifc.ext.exp.SdExportMsgs".
        String sClassName = ConfigFileReader.class.getName();
        String sFileNamePrefix = sClassName.substring(0,sClassName.lastIndexOf(".")+1);
        System.out.println(sClassName);
        System.out.println(sFileNamePrefix);
        // getBundle throws MissingResourceException if no bundle by this base name exists for the
        // locale or its fallbacks.
        bundle = ResourceBundle.getBundle( sFileNamePrefix + "SdExportMsgs", currentLocale );
	}

}
