package com.lormeza.cisa.card;

class ConnectionCheckTask implements Runnable 
{
  @Override
  public void run() 
  {
	// A configured session with a serial number shows the connected tray, otherwise the startup tray
	if (Start.session != null && (Start.session == null || Start.session.serialNumber != null))
	{
		 Start.showConnectedTray();
	}
	else
    	Start.showStartupTray();
  }
}
