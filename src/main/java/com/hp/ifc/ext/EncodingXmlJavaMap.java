package com.hp.ifc.ext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Maps XML encoding names to Java charset names. The map file holds one mapping a line,
 * XML_NAME=JavaName; lines starting with # are comments.
 */
public class EncodingXmlJavaMap
{
    private Properties oMap = new Properties();
    public static final String REVISION = "$Revision: 1 $";

    /**
     * @param sFile map file; a Windows path separator is read as this system's one
     */
    public EncodingXmlJavaMap(String sFile) throws IOException
    {
        InputStream oIn = new FileInputStream(sFile.replace('\\', File.separatorChar));
        try
        {
            oMap.load(oIn);
        }
        finally
        {
            oIn.close();
        }
    }

    /**
     * @param sXmlEncoding XML encoding name, in any letter case
     * @return the Java charset name; a name the map lacks is returned as it is
     */
    public String mapToJavaEncoding(String sXmlEncoding)
    {
        return oMap.getProperty(sXmlEncoding.toUpperCase(), sXmlEncoding);
    }
}
