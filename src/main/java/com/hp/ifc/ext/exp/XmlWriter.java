package com.hp.ifc.ext.exp;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes CIM-XML (can be easily enhanced to support other XML Dialects).
 *
 */
public abstract class XmlWriter
{
	// Local member variables
    private OutputStream bosOutput = null;
	private ConfigFileReader	oConfReader = null;
	private boolean bOutput;
	private String sFileName;
	private String sXmlEncoding;
	private String sJavaEncoding;
	private boolean bUnicode = false;
	private boolean bBigEndian = true;
	private boolean bFirstOutput = true;
	private boolean isZipped = false;
	public static final String lineSep = System.getProperty("line.separator");

    public final static String REVISION = "$Revision: 12 $";
	public XmlWriter(ConfigFileReader oConfig)
	{
		oConfReader = oConfig;
		bOutput = oConfReader.generateXmlOutput();
		sXmlEncoding = oConfReader.getEncoding();
		sJavaEncoding = oConfReader.oEncMap.mapToJavaEncoding(sXmlEncoding);
		isZipped = oConfReader.getZipXmlFile();
		if (sJavaEncoding.startsWith("Unicode"))
		{
			bUnicode = true;
			bBigEndian = sJavaEncoding.equals("UnicodeBig");
		}
	}

	/*
	 * If output is to be generated (bOutput == true) the xml file
	 * configured in the config file is opened.
	 *
	 * The xml dialect specific header tags are also written.
	 */
	public void open()
	{
		sFileName = oConfReader.getXmlFileName();
		openStream();
	}

	/*
	 * Additionally to the open() statement in this case a file name is
	 * specified. For example this is needed to generate the relation xml
	 * references.
	 *
	 * @Param String base file name (without extension)
	 */
	public void open(String sFileName)
	{
		File oFile = new File(oConfReader.getXmlFileName());

		String dir = (oFile.getParent() == null)? "":
			oFile.getParent() + File.separator;
		this.sFileName = dir + sFileName + ".xml";
		openStream();
	}

	public void openStream()
	{
		if (bOutput)
		{
			try
			{
				if (isZipped)
				{
					bosOutput = new ZipOutputStream(
						new FileOutputStream(
						sFileName + ".zip"));
					((ZipOutputStream)bosOutput).putNextEntry(new
						ZipEntry(new File(sFileName).getName()));
				}
				else
				{
					bosOutput = new BufferedOutputStream(
						new FileOutputStream(sFileName), 5000);
				}
				bFirstOutput = true;
			}
			catch(IOException e)
			{
				OnException.exit(e, 1001, sFileName);
			}
			header(new Date());
		}
	}

	/**
	 * Closes the xml file by writing the footer tags and closing the file.
	 */
	public void close()
	{
		if (bosOutput != null)
		{
			footer();
			try
			{
				if (isZipped)
				{
					((ZipOutputStream)bosOutput).closeEntry();
				}
				bosOutput.close();
				bosOutput = null;
			}
			catch(IOException e)
			{
				OnException.exit(e, 1003, sFileName, e.getMessage());
			}
		}
	}

	public String encode(String sInput)
	{
		// 1) remove '&','<','>' and escape '"', ''' and '\r'
		sInput=StringEx.replace(sInput, "&", "");
		sInput=StringEx.replace(sInput, ">", "");
		sInput=StringEx.replace(sInput, "<", "");
		sInput=StringEx.replace(sInput, "\"", "&quot;");
		sInput=StringEx.replace(sInput, "\'", "&apos;");
		sInput=StringEx.replace(sInput, "\r", "&#13;");

		// 2) replace the characters of the filter list by spaces
		sInput = replaceNonXMLCharacter(sInput);

		return sInput;
	}

	private String replaceNonXMLCharacter(String sText)
	{
		char[] aInput  = sText.toCharArray();
		char[] aFilter = {};
		String sFilter = new String(aFilter);

		// now transfer all excluded characters to space
		for (int i = 0; i < aInput.length; i++)
		{
			if (sFilter.indexOf(aInput[i]) != -1)
			{
				aInput[i] = ' ';
			}
		}

		return new String(aInput);
	}

	/**
	 * Writes a string safe for 2 byte character encodings. Unicode is
	 * handled correctly. Other 2 Byte character sets are untested.
	 *
	 * @param oStream
	 * @param sText
	 * @throws IOException
	 */
	public void write2ByteSafe(OutputStream oStream, String sText)
		throws IOException
	{
		int iLength = 4096;
		byte[] aBuffer = sText.getBytes(sJavaEncoding);
		try
		{
			// skip the byte order mark after the first output
			int iStart = 0;
			if (bUnicode && !bFirstOutput)
			{
				iStart = 2;
			}
			for (int i = 0; ((i*4096) < (aBuffer.length-iStart));i++)
			{
				if (((i+1) * 4096) > (aBuffer.length-iStart))
				{
					iLength = (aBuffer.length-iStart) - (i*4096);
				}
				oStream.write(aBuffer, iStart+(i*4096), iLength);
			}
			bFirstOutput = false;
		}
		catch(IOException e)
		{
			OnException.exit(e, 1003, sFileName, e.getMessage());
		}
	}

	/**
	 * Writes the text to the xml output if output is enabled and the
	 * output is open.
	 */
	public void write(String sText)
	{
		if (bOutput && (bosOutput != null))
		{
			try
			{
				write2ByteSafe(bosOutput, sText);
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	public String getApplicationName()
	{
		return oConfReader.getApplicationName();
	}

	public String getXmlEncoding()
	{
		return sXmlEncoding;
	}

	/** Writes a complete CIM XML Reference Relation */
	public void relation(String sAttributeName, String sClassName, int iId)
	{
		String sEntityRef = String.valueOf(iId);
		String sRef =
		" <PROPERTY.REFERENCE NAME=\"" + sAttributeName + "\">"     + lineSep +
		"  <VALUE.REFERENCE>"                                       + lineSep +
		"  <INSTANCENAME CLASSNAME=\"" + sClassName + "\">"         + lineSep +
		"   <KEYBINDING NAME=\"ID\">"                               + lineSep +
		"   <KEYVALUE VALUETYPE=\"string\">"+sEntityRef+"</KEYVALUE>"+lineSep +
		"   </KEYBINDING>"                                          + lineSep +
		"  </INSTANCENAME>"                                         + lineSep +
		"  </VALUE.REFERENCE>"                                      + lineSep +
		" </PROPERTY.REFERENCE>"                                    + lineSep;

		write(sRef + lineSep);
	}

	/*
	 * Writes the header top the xml document
	 */
	public abstract void header(Date oDate);

	/*
	 * Writes the footer to the xml document
	 */
	public abstract void footer();

	/**
	 * Begins to write a new entity (row)
	 *
	 * @param sName    name of the opening tag
	 * @param iId      Unique id of the object instance
	 */
	public abstract void valueHead(String sName, int iId);

	/**
	 * Ends the entity begun by valueHead
	 */
	public abstract void valueFoot();

	/**
	 * Writes a named value to the XML output
	 *
	 * @param sColumnName The name of the next column to be written
	 * @param sValue      The current structured encoded column value
	 */
	public abstract void columnValue(String sColumnName, String sValue);
}
