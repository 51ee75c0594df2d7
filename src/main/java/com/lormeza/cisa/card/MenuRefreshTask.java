/*
 * Swaps the startup tray icon for the connected one, then labels menu items 0 and 2 with the
 * session's device name and serial number.
 */
package com.lormeza.cisa.card;

class MenuRefreshTask implements Runnable 
{  
	final VerifyMenuListener listener;
	
	MenuRefreshTask(VerifyMenuListener l)
	{
		listener = l;		
	}
	
	@Override
	public void run() 
	{
		// Remove Tray StartUP Menu
		listener.trayIcon.setPopupMenu(null);
		Start.systemTray.remove(listener.trayIcon);
		// Add connected TrayIcon
		Start.showConnectedTray();		
		// Needs Start.appSession already filled by readConfig.
		Start.trayMenu.getItem(0).setLabel(Start.bundle.getString("lbAppName")+": "+Start.appSession.deviceName);
		Start.trayMenu.getItem(2).setLabel(Start.bundle.getString("MenuItemSerial")+Start.appSession.serialNumber);
		Start.updateSerial(Start.appSession.serialNumber);	  
	  
  }
}
