/*
 * Receives chord network, manager and channel events and turns them into availability changes,
 * magnet teardown, queued state-manager actions and forwarded packets. A static list records node
 * names from join and leave events; it is guarded by synchronizing on the list itself, and
 * getTrueUserList copies it out. Connection starts and losses both go through
 * GluJNI.onMagnetAvailabilityChanged, and onDisconnected and onNetworkDisconnected then call
 * GluMagnet.destroy(true). The file-transfer callbacks only log.
 */
package com.nordanix.android.magnet;

import com.samsung.chord.ChordManager;
import com.samsung.chord.IChordChannelListener;
import com.samsung.chord.IChordManagerListener;

import java.util.ArrayList;
import java.util.List;

public class GluMagnetListener	implements ChordManager.INetworkListener,
										IChordChannelListener, IChordManagerListener {
	/**
	 * Duplicates are allowed: every join adds an entry, and each leave removes only the first
	 * matching one.
	 */
	private static ArrayList<String> sm_trueUserList = new ArrayList<String>();

	private static void log(String text)
	{
		Debug.log("GluMagnetListener: " + text);
	}

	/**
	 * Replaces the list object instead of clearing it, so a thread already synchronized on the old
	 * list keeps that lock and its contents.
	 */
	public static void resetAllStatics()
	{
		sm_trueUserList = new ArrayList<String>();
	}

	/**
	 * Returns a copy taken under the lock, so callers can iterate without racing the join and
	 * leave callbacks, and changes to the copy do not reach the stored list.
	 */
	public static List<String> getTrueUserList()
	{
		ArrayList<String> toReturn = new ArrayList<String>();
		synchronized (sm_trueUserList) {
			for(int i = 0; i < sm_trueUserList.size(); i++)
				toReturn.add(sm_trueUserList.get(i));
		}
		return toReturn;
	}

	@Override
	public void onConnected(int interfaceType)
	{
		log("onConnected(" + interfaceType + ")");
		GluJNI.onMagnetAvailabilityChanged(true);
	}

	@Override
	public void onDisconnected(int interfaceType)
	{
		log("onDisconnected(" + interfaceType + ")");
		GluJNI.onMagnetAvailabilityChanged(false);
		// Unavailability is reported before the magnet is torn down.
		GluMagnet.destroy(true);
	}

	@Override
	public void onDataReceived(final String fromNode, final String fromChannel, final String payloadType,
			final byte payload[][])
	{
		// Null or empty payload arrays stop here and never reach the state manager.
		if(payload == null || payload.length == 0) {
			log("@@@@@@@@@@@@@onDataReceived! But the payload was null (or length 0)...");
			return;
		} else {
			if (Debug.DEBUG_SPAM) {
				log("@@@@@@@@@@@@@onDataReceived(" + fromNode + ", " + fromChannel + ", " + payloadType + ", [list(" + payload.length + ")])");
			}
		}

		// The payload chunks are converted with GluUtil.baaToListBA and passed on with the sender
		// node; fromChannel and payloadType are not forwarded.
		GluStateManager.onGeneralPacketReceived(fromNode, GluUtil.baaToListBA(payload));
	}

	@Override
	public void onError(int errorCode)
	{
		log("onError(" + errorCode + ")");
	}

	@Override
	public void onFileChunkReceived(String arg0, String arg1, String arg2,
			String arg3, String arg4, String arg5, long arg6, long arg7)
	{
		log("ERROR: Call to unimplemented callback (onFileChunkReceived)");
	}

	@Override
	public void onFileChunkSent(String arg0, String arg1, String arg2,
			String arg3, String arg4, String arg5, long arg6, long arg7,
			long arg8)
	{
		log("ERROR: Call to unimplemented callback (onFileChunkSent)");
	}

	@Override
	public void onFileFailed(String arg0, String arg1, String arg2,
			String arg3, String arg4, int err)
	{
		log("ERROR: Call to unimplemented callback (onFileFailed)");
	}

	@Override
	public void onFileReceived(String arg0, String arg1, String arg2,
			String arg3, String arg4, String arg5, long arg6, String arg7)
	{
		log("ERROR: Call to unimplemented callback (onFileReceived)");
	}

	@Override
	public void onFileSent(String arg0, String arg1, String arg2, String arg3,
			String arg4, String arg5)
	{
		log("ERROR: Call to unimplemented callback (onFileSent)");
	}

	@Override
	public void onFileWillReceive(String arg0, String arg1, String arg2,
			String arg3, String arg4, String arg5, long arg6)
	{
		log("ERROR: Call to unimplemented callback (onFileWillReceive)");
	}

	/**
	 * Marks the magnet unavailable and then tells native code it is invalid; unlike the disconnect
	 * handlers, it does not call destroy.
	 */
	public void onInvalidSdk() {
		log("onInvalidSdk()");
		GluJNI.onMagnetAvailabilityChanged(false);
		GluJNI.magnetInvalid();
	}

	@Override
	public void onNetworkDisconnected() {
		log("onNetworkDisconnected() TODO this change to magnet availability proper?");
		GluJNI.onMagnetAvailabilityChanged(false);
		GluMagnet.destroy(true);
	}

	@Override
	public void onNodeJoined(final String fromNode, String fromChannel) {
		synchronized(sm_trueUserList) {
			sm_trueUserList.add(fromNode);
		}
		log("onNodeJoined(" + fromNode + "," + fromChannel + ")");
		// No USER_JOINED_MAGNET action is queued while the own node is still null, nor for the
		// own node.
		if(GluStateManager.CURRENT_USER.node != null && !GluStateManager.CURRENT_USER.node.equals(fromNode)) {
			GluStateManager.addPendingAction(new GluStateManager.PendingAction(GluStateManager.PENDING_ACTION_USER_JOINED_MAGNET, fromNode));
		}
	}

	@Override
	public void onNodeLeft(final String fromNode, String fromChannel) {
		synchronized(sm_trueUserList) {
			sm_trueUserList.remove(fromNode);
		}
		log("onNodeLeft(" + fromNode + "," + fromChannel + ")");
		// Same filter as onNodeJoined: the leave action is queued only for other nodes once the
		// own node is known, while the list update above always happens.
		if(GluStateManager.CURRENT_USER.node != null && !GluStateManager.CURRENT_USER.node.equals(fromNode)) {
			GluStateManager.addPendingAction(new GluStateManager.PendingAction(GluStateManager.PENDING_ACTION_USER_LEFT_MAGNET, fromNode));
		}
	}

	@Override
	public void onStarted(String nodeName, int reason) {
		log("onStarted(" + nodeName + ", " + reason + ")");
		// Availability is reported first, which already refreshes the node and queues a LOGGED_IN
		// action; the node is then refreshed again before the public channel is joined.
		GluJNI.onMagnetAvailabilityChanged(true);
		GluMagnet.refreshUserNode();
		GluMagnet.joinPublicChannelAfterStartup();
	}
}
