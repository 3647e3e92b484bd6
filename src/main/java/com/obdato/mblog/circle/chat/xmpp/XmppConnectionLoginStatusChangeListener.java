/*
 * Login-state callbacks: onLogined receives the connection, and onLogout receives nothing.
 */
package com.obdato.mblog.circle.chat.xmpp;

import org.jivesoftware.smack.XMPPConnection;

public interface XmppConnectionLoginStatusChangeListener {
	
	public void onLogined(XMPPConnection xmppConnection) ;
	
	public void onLogout() ;
	
}
