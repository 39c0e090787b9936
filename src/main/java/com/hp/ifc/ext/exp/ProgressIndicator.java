package com.hp.ifc.ext.exp;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.util.Date;

/**
 * This class implements a show frame showing export progress state
 */
public class ProgressIndicator extends Frame
{

	public static final int INIT   = 1;
	public static final int QUERY  = 2;
	public static final int EXPORT = 3;

	private Label oStateLabel;
	private Label oRecNrLabel;
	private String sTableName;
	private int iState = INIT;

	/**
	 * First record at which the count is shown. After each refresh it is recomputed from the
	 * measured rate.
	 */
	private int showAtNr = 25;
	private final int showEachTime = 2000;
	private long timeLastShown;
	private int lastRecShown;


	/** Constructor */
	public ProgressIndicator(String sTitle)
	{
		super();
		this.setTitle(sTitle);
		oStateLabel = new Label("Initializing ...");
		add(oStateLabel, "North");

		Panel oPanel2 = new Panel();
				oPanel2.setLayout(new BorderLayout());
				oPanel2.add(new Label("Processed records: "), "West");
				oRecNrLabel = new Label("-");
				oPanel2.add(oRecNrLabel,"Center");
		add(oPanel2,"South");

		this.setLocation(50, 50);
		this.pack();
		Dimension oDim = this.getSize();
		// The packed width is multiplied by 4, so longer table names fit in the label.
		oDim.setSize(oDim.width * 4,oDim.height);
		this.setSize(oDim);
		this.show();
	}


	/** This method has to be called before each query execution */
	public void setQueryState(String sDstTblName)
	{
		iState = QUERY;
		sTableName = sDstTblName;
		oStateLabel.setText("Querying: "+ sTableName);
		oRecNrLabel.setText("-");
	}


	/** This method has to be called before the export of each record
	 *  this method will call the following method with the flag set to false */
	public void setRecordNr(int iRecNr)
	{
		setRecordNr(iRecNr, false);
	}


	/** This method has to be called before the export of each record
	 *  to get the recordsnumber which is under planning right now to be exported */
	public void setRecordNr(int iRecNr, boolean bForce)	// bForce --> no calculation and reduction only show
	{
		// Record 0 starts a table's export: the state label changes only on the first switch, and
		// the timing baseline and the first record to show are reset.
		if (iRecNr == 0)
		{
			if (iState != EXPORT)
			{
				iState = EXPORT;
				oStateLabel.setText("Exported Records: " + sTableName);
			}

			timeLastShown = new Date().getTime();
			lastRecShown = 0;
			showAtNr = 25;
		}
		else if (bForce || iRecNr == showAtNr)
		{
			long timeNow = new Date().getTime();
			// At least 1 ms, so the rate below never divides by zero.
			long timePassed = Math.max(1,timeNow - timeLastShown);

			oRecNrLabel.setText(String.valueOf(iRecNr));

			// Aims the next refresh about showEachTime (2000 ms) ahead, plus 5%, and at least one
			// record on. Example: 25 records in 500 ms gives 25*2000/500=100, *1.05=105, so
			// showAtNr=130.
			showAtNr = iRecNr + new Double(Math.max(1, ((iRecNr-lastRecShown)*showEachTime/timePassed) * 1.05)).intValue();

			timeLastShown = timeNow;
			lastRecShown = iRecNr;
		}
	}


	public static final String REVISION = "$Revision: 7 $";
}
