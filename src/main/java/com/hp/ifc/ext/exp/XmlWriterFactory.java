package com.hp.ifc.ext.exp;

/**
 * Factory for creating the XmlWriter selected in the config file.
 *
 */
public abstract class XmlWriterFactory
{
	private XmlWriterFactory()
	{
	}

	/**
	 * Returns the configured writer or null if no writer is configured
	 */
	public static final XmlWriter createWriter(ConfigFileReader oConfReader)
	{
		XmlWriter oXmlWriter = null;
		String sWriterClass = oConfReader.getXmlWriter();

		if (sWriterClass != null)
		{
			if (sWriterClass.equalsIgnoreCase(""))
			{
				oXmlWriter = new ISXmlWriter(oConfReader);
			}
			else
			{
				oXmlWriter = new CimXmlWriter(oConfReader);
			}
		}

		return oXmlWriter;
	}
}
