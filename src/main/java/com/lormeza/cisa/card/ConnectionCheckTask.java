package com.lormeza.cisa.card;

/**
 * Runnable that picks the tray from the current session state.
 */
class ConnectionCheckTask implements Runnable 
{
  @Override
  public void run() 
  {
	// A configured session with a serial number shows the connected tray, otherwise the startup tray
	if (Start.appSession != null && Start.appSession.serialNumber != null)
	{
		 Start.showConnectedTray();
	}
	else
    	Start.showStartupTray();
  }
}
