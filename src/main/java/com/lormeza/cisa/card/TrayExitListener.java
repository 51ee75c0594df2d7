/*
 * Closes the app from the tray: reader monitoring is stopped and the icon removed from the system
 * tray before the JVM exits with status 0.
 */
package com.lormeza.cisa.card;

import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TrayExitListener implements ActionListener 
{
	final CardReaderService reader;
	final TrayIcon trayIcon;
	
	TrayExitListener(CardReaderService cardReader, TrayIcon m)
	{
		reader = cardReader;
		trayIcon = m;
	}
	
    @Override
    public void actionPerformed (ActionEvent e) 
    {
    	reader.stopMonitoring();
    	Start.systemTray.remove(trayIcon);
    	System.exit(0);
    }
}
