/*
 * Runs the verification prompt in a loop until it succeeds or is cancelled: a skipped result shows
 * an invalid-code dialog and asks again, and any unlisted result also repeats. On success it reads
 * the configuration, detaches itself from the menu item so later clicks do nothing, and schedules
 * MenuRefreshTask on the event thread. Exceptions are printed and end the loop.
 */
package com.lormeza.cisa.card;

import java.awt.MenuItem;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

class VerifyMenuListener implements ActionListener 
{
	final MenuItem menuItem;
	final TrayIcon trayIcon;
    
	VerifyMenuListener(MenuItem m, TrayIcon t)
    {
    	menuItem = m;
    	trayIcon = t;
    }
	@Override
	public void actionPerformed (ActionEvent e) 
    {
		try
		{
			int ret = 0;
			boolean done = false; 
			while (!done)
			{
				ret =  Start.promptVerification();
				if (ret == Start.INSTALL_SUCCESS) // Verified
				{
					Start.readConfig();
					done = true;
					menuItem.removeActionListener(this);
					SwingUtilities.invokeLater(new MenuRefreshTask(this));
				}
				else
				if (ret == Start.INSTALL_SKIPPED)
				{// Invalid verification code
					JOptionPane.getRootFrame().toFront();
		        	JOptionPane.getRootFrame().setAlwaysOnTop(true); 
			    	JOptionPane.showMessageDialog(null, Start.bundle.getString("InvalidVerificationCode"), 
			    			Start.bundle.getString("lbAppName"), JOptionPane.ERROR_MESSAGE);
				}
				else
				if (ret == Start.INSTALL_FAILED) // Cancel
				{
					done = true; 
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
    }
}
