/*
 * Implements the Smack packet listener interface with a processPacket method that ignores every
 * packet it receives.
 */
package com.allanix.allanix;

import org.jivesoftware.smack.packet.Packet;

public class PacketListener implements org.jivesoftware.smack.PacketListener {
	
	@Override
	public void processPacket(Packet packet) {
	}
}
