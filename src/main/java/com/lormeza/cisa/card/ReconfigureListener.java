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
			int ret = 0;
			ret =  Start.promptVerification();
			if (ret == 2) // Re-Configure System
			{
				reader.stopMonitoring();
				Start.configureSystem();
				Start.trayMenu.getItem(0).setLabel(Start.messages.getString("lbAppName")+": "+Start.session.systemName);
				Start.trayMenu.getItem(2).setLabel(Start.messages.getString("MenuItemSerial")+Start.session.serialNumber);
				Start.updateSerial(Start.session.serialNumber);
				AppLogger.logInfo("Connecting after Configured New System");
				reader.startMonitoring();
			}
			else
			if (ret == 1) // No system found
			{
				JOptionPane.getRootFrame().toFront();
	        	JOptionPane.getRootFrame().setAlwaysOnTop(true); 
		    	JOptionPane.showMessageDialog(null, Start.messages.getString("NoSystemFound"), 
		    			Start.messages.getString("lbAppName"), JOptionPane.ERROR_MESSAGE);
			}
    	}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
    }
}
