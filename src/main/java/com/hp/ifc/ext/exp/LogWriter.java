package com.hp.ifc.ext.exp;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Date;

/**
 * Writes the log file named by LOG_FILE (or -l) when LOG=TRUE. Every write is flushed, so the
 * text of a fatal error stays in the file when the program exits.
 */
public class LogWriter
{
    public static final String lineSep = System.getProperty("line.separator");
    private ConfigFileReader oConfReader = null;
    private Writer oOutput = null;
    public static final String REVISION = "$Revision: 1 $";

    public LogWriter(ConfigFileReader oConfReader)
    {
        this.oConfReader = oConfReader;
    }

    /** Opens the log file if log output is configured; error 1002 if it cannot be opened */
    public void open()
    {
        if (!oConfReader.generateLogOutput())
            return;
        String sFileName = oConfReader.getLogFileName();
        try
        {
            oOutput = new FileWriter(sFileName);
        }
        catch (IOException oException)
        {
            OnException.exit(oException, 1002, sFileName);
        }
        write("Extraction started    : " + new Date() + lineSep +
            "Configuration File    : " + oConfReader.getConfigFileName() + lineSep + lineSep);
    }

    public void close()
    {
        if (oOutput == null)
            return;
        write("Extraction ended      : " + new Date() + lineSep);
        try
        {
            oOutput.close();
        }
        catch (IOException oException)
        {
            oException.printStackTrace();
        }
        oOutput = null;
    }

    /** Writes the text; does nothing while the log is not open */
    public void write(String sText)
    {
        if (oOutput == null)
            return;
        try
        {
            oOutput.write(sText);
            oOutput.flush();
        }
        catch (IOException oException)
        {
            oException.printStackTrace();
        }
    }

    public String getTableHeader(String sTableName)
    {
        return "========== Table " + sTableName + " ==========" + lineSep;
    }

    public String getTableFooter(String sTableName)
    {
        return "========== End of Table " + sTableName + " ==========" + lineSep + lineSep;
    }

    /** Returns the label followed by the values, separated by commas, as one line */
    public String getLogTxt(String sLabel, Object[] oaValues)
    {
        StringBuffer sbText = new StringBuffer(sLabel);
        for (int i = 0; i < oaValues.length; i++)
        {
            if (i > 0)
                sbText.append(", ");
            sbText.append(oaValues[i]);
        }
        return sbText.append(lineSep).toString();
    }
}
