/*
 * Shows the support message dialog only when the clicked menu item's label equals one fixed
 * address; other labels do nothing. The event source must be a MenuItem for the cast.
 */
package com.lormeza.cisa.card;

import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

class SupportMailListener implements ActionListener 
{
	@Override
	public void actionPerformed (ActionEvent e) 
    {
		String email = ((MenuItem)e.getSource()).getLabel();
		if ("support@helpdesk.example".equals(email))
		{
			JOptionPane.showMessageDialog(null, Start.bundle.getString("SupportMessage"), "Support",
					JOptionPane.INFORMATION_MESSAGE);
		}
    }
}
