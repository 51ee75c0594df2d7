/*
 * Handles a reconfigure action: after a successful verification prompt it stops monitoring,
 * re-reads the configuration, refreshes the tray labels and serial, and resumes monitoring; a
 * skipped prompt shows a no-system error dialog.
 */
package com.lormeza.cisa.card;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

import app.reader.AppLogger;

class ReconfigureListener implements ActionListener 
{
	final CardReaderService reader;
   ReconfigureListener(CardReaderService cardReader) 
   {
	   reader = cardReader;
   }
	
	@Override
	public void actionPerformed (ActionEvent e) 
    {
		AppLogger.logInfo("Disconnecting to Configure New System");
    	try
    	{
			int ret = Start.promptVerification();
			// Results other than INSTALL_SUCCESS and INSTALL_SKIPPED change nothing.
			if (ret == Start.INSTALL_SUCCESS) // Re-Configure System
			{
				// Monitoring stays off until the labels are updated; if readConfig throws, the
				// catch below finds it off and restarts it.
				reader.stopMonitoring();
				Start.readConfig();
				Start.trayMenu.getItem(0).setLabel(Start.bundle.getString("lbAppName")+": "+Start.appSession.deviceName);
				Start.trayMenu.getItem(2).setLabel(Start.bundle.getString("MenuItemSerial")+Start.appSession.serialNumber);
				Start.updateSerial(Start.appSession.serialNumber);
				AppLogger.logInfo("Connecting after Configured New System");
				reader.startMonitoring();
			}
			else
			if (ret == Start.INSTALL_SKIPPED) // No system found
			{
				// Raising the shared root frame keeps the error dialog above other windows.
				JOptionPane.getRootFrame().toFront();
	        	JOptionPane.getRootFrame().setAlwaysOnTop(true); 
		    	JOptionPane.showMessageDialog(null, Start.bundle.getString("NoSystemFound"), 
		    			Start.bundle.getString("lbAppName"), JOptionPane.ERROR_MESSAGE);
			}
    	}
		catch(Exception ex)
		{
			ex.printStackTrace();
			// the new configuration could not be read after monitoring stopped: monitor again, and say so
			if (!reader.monitoring)
			{
				AppLogger.logError("Error while configuring new system: " + ex);
				reader.startMonitoring();
				JOptionPane.showMessageDialog(null, Start.bundle.getString("CheckVersion")+"\r\n"+Start.bundle.getString("PleaseRetry"), 
						Start.bundle.getString("lbAppName"), JOptionPane.ERROR_MESSAGE);
			}
		}
    }
}
