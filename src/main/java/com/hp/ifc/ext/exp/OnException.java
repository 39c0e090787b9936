package com.hp.ifc.ext.exp;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * This static class will show a serious error, write it into a LogWriter and then calls <code>System.exit</code>
 * with a valued errorNumber.<br>
 * The message will be read from the configuration file.
 * If the application not running in silent mode then a modal Dialog will pop up before System.exit is called.
 */
public class OnException extends Dialog
implements ActionListener
{
private static ConfigFileReader oConfigReader = null;
private static LogWriter oLogWriter = null;


	/** Using setConfiguration(ConfigFileRader) you will make the configuration file available to read out the 
	  * output message text. */
	public static void setConfiguration(ConfigFileReader oConfigReader)
	{
		OnException.oConfigReader = oConfigReader;
	}

	/** Using setLogWriter(LogWriter) you will make the logFileWriter available to write out the 
	  * just happend exception and its text. */
	public static void setLogWriter(LogWriter oLogWriter)
	{
		OnException.oLogWriter = oLogWriter;
	}


	/** the method to call instead of System.exit */
	public static void exit(Exception exception, int iErrorNumber)
	{
		exit(exception, iErrorNumber, (String[])null);
	}

	/** the method to call instead of System.exit */
	public static void exit(Exception exception, int iErrorNumber, String sArg1)
	{
		String[] saArgs = new String[1];
		saArgs[0] = sArg1;
		exit(exception, iErrorNumber, saArgs);
	}


	/** the method to call instead of System.exit */
	public static void exit(Exception exception, int iErrorNumber, String sArg1, String sArg2)
	{
		String[] saArgs = new String[2];
		saArgs[0] = sArg1;
		saArgs[1] = sArg2;
		exit(exception, iErrorNumber, saArgs);
	}


	/** the method to call instead of System.exit */
	public static void exit(Exception exception, int iErrorNumber, String sArg1, String sArg2, String sArg3)
	{
		String[] saArgs = new String[3];
		saArgs[0] = sArg1;
		saArgs[1] = sArg2;
		saArgs[2] = sArg3;
		exit(exception, iErrorNumber, saArgs);
	}

	/** the method to call instead of System.exit */
	public static void exit(Exception exception, int iErrorNumber, String[] saArgs)
	{
		String sFullErrorText = null;

		// Without a configuration the exception's own message is used, and the dialog below cannot
		// check silent mode.
		if (oConfigReader == null)
		{
			sFullErrorText = "No valid configuration file available: "+ exception.getMessage();
		}
		else
		{
			String sLang = oConfigReader.getLanguage("SYSTEM");
			String sErrorText = oConfigReader.getErrorMessage(iErrorNumber, sLang);

			// An empty text means no message is configured for this number, so no placeholders are
			// filled in.
			if (sErrorText.equals(""))
				sFullErrorText = "No message text available for ErrorNumber";
			else
				sFullErrorText = evaluate(sErrorText, saArgs);
		}

		if (oLogWriter != null)
		{
			oLogWriter.write(sFullErrorText + LogWriter.lineSep);
			oLogWriter.write("ErrorNumber: "+ iErrorNumber + LogWriter.lineSep);
		}

		System.err.println(sFullErrorText);
		System.err.println("ErrorNumber: "+ iErrorNumber);
		exception.printStackTrace(System.err);

		// The dialog is skipped only when the configuration reports silent mode; without a
		// configuration it is always shown.
		if (oConfigReader != null)
		{
			if (oConfigReader.getSilent() == false)
				new OnException(new Frame(), sFullErrorText, iErrorNumber);
		}
		else
		{
			new OnException(new Frame(), sFullErrorText, iErrorNumber);
			System.err.println(exception.getMessage());
		}

		// The dialog is modal, so this line runs only after Quit has closed it; the error number
		// becomes the process exit status.
		System.exit(iErrorNumber);
	}


	/** Method to evaluate error message text 
		@param sErrorText the errortext to evaluate
		@param saArgs the Strings will be placed instead of %1, %2, ...
		@return errormessage - or the parameter because of missing/too less saArgs
	*/
	private static String evaluate(String sErrorText, String[] saArgs)
	{
		// Argument i (0-based) fills %(i+1), then %% collapses to %. Example: "File %1 at 50%%"
		// with {"a.txt"} gives "File a.txt at 50%".
		String sRetTxt = sErrorText;

		if (saArgs != null)
			for (int i=0; i<saArgs.length; i++)
				sRetTxt = evaluateArg(sRetTxt, i+1, saArgs[i]);

		return StringEx.replace(sRetTxt, "%%", "%");
	}


	/** Method to evaluate one parameter inside error message text 
		@param sErrorText the errortext to evaluate
		@param iArgNr the nr of the field to replace e.g. iArgNr=1 -> %1
		@param sValue  the String which will be placed instead of %x
		@return errormessage
	*/
	private static String evaluateArg(String sErrorText, int iArgNr, String sValue)
	{
		String sResult = sErrorText;

		// Only the first %N is replaced. %% pairs are skipped so they are not read as a
		// placeholder.
		int iPos = sResult.indexOf("%");
		while (iPos != -1)
		{
			String sArgNr = String.valueOf(iArgNr);
			int iLen = sArgNr.length();

			iPos++;		// next
			// iPos is on the second % of a pair, so the search returns that same position, and the
			// next pass steps past it.
			if (iPos < sResult.length() && sResult.charAt(iPos) == '%')	// means sResult contains %%
				iPos = sResult.indexOf("%", iPos);	// look again for the next % following the %%
			else
				if ( iPos + iLen <= sResult.length() && sArgNr.equals(sResult.substring(iPos, iPos + iLen)) &&
					 (iPos + iLen == sResult.length() || !Character.isDigit(sResult.charAt(iPos + iLen))) )
				{
					// iPos-1 is the % itself, so both % and the number are dropped.
					sResult = sResult.substring(0, iPos-1) + sValue + sResult.substring(iPos + iLen);
					iPos = -1;
				}
				else
					iPos = sResult.indexOf("%", iPos);
		}

		return sResult;
	}


	/** Constructor */
	OnException(Frame oFrame, String sErrorText, int iErrorNumber)
	{
		super(oFrame, true);
		this.setTitle("Fatal Error");
		Label oLabel = new Label(sErrorText);
		this.add(oLabel, "North");
		oLabel = new Label("ErrorNumber: "+ iErrorNumber);
		add(oLabel, "Center");
		Button oButton = new Button("Quit");
		this.add(oButton, "South");
		oButton.addActionListener(this);

		this.setLocation(50, 50);
		this.pack();

		this.show();
	}


	/** callback */
	public void actionPerformed(ActionEvent e)
	{
		// Closing the dialog returns control to exit(), which then ends the process.
		this.dispose();
	}


	public static final String REVISION = "$Revision: 13 $";
}
