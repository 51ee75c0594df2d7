/*
 * Ends the JVM with status 0 when its action fires, with no other cleanup.
 */
package com.lormeza.cisa.card;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ExitListener implements ActionListener 
{
    @Override
    public void actionPerformed (ActionEvent e) 
    {
    	System.exit(0);
    }
}
