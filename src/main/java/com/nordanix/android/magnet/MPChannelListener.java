/*
 * Receives Chord channel events for one channel and passes them to the game's callback and state
 * layers. Each listener is built for one channel ID and marked as either creating or joining, and
 * that mark decides how failures and the local node's own join are reported. Incoming data is
 * handed, packet by packet, to GluMagnetCallbacks.onIncomingRawPacket along with the sender node.
 * Join and leave events become GluStateManager pending actions, after the event's node is compared
 * with GluStateManager.CURRENT_USER.node. File-transfer callbacks only write a log line.
 */
package com.nordanix.android.magnet;

import com.samsung.chord.IChordChannelListener;

public class MPChannelListener implements IChordChannelListener
{
	private String m_channelId = null;
	/**
	 * True for a listener made to create the channel, false for one made to join it; set once in
	 * the constructor.
	 */
	private boolean m_isCreate = false;
	
	public MPChannelListener(String channelId, boolean isCreate)
	{
		m_channelId = channelId;
		m_isCreate = isCreate;
	}
	/**
	 * Returns this same instance with no side effect, so it can be chained after the constructor.
	 */
	public MPChannelListener start()
	{
		return this;
	}
	private static void log(String message)
	{
		Debug.log("MPChannelListener: " + message);
	}
	public String getChannelId()
	{
		return m_channelId;
	}
	@Override
	public void onDataReceived(String fromNode,
			String fromChannel,
			String payloadType,
			byte[][] payload)
	{
		// Each array entry is delivered as its own packet in array order; an empty payload
		// delivers nothing.
		for(byte[] entry : payload)
		{
			
			 if(Debug.DEBUG_SPAM)
				 log("received data of length ******** " + entry.length + " ******** from " + fromNode);
			
			GluMagnetCallbacks.onIncomingRawPacket(entry, fromNode);
		}
	}
	public void onFailure(int errorCode)
	{
		log("onFailure(" + errorCode + ")");
		// Error code -4 is ignored; any other failure is reported
		if(errorCode != -4)
		{
			// A creating listener reports the failure through the creation callback with
			// FAILURE_UNKNOWN, and a joining listener through the join-failed callback.
			if(m_isCreate)
			{
				GluMagnetCallbacks.channelCreationCallback(m_channelId, GluMagnetCallbacks.CHANNEL_CREATE_RESULT_FAILURE_UNKNOWN);
			}
			else
			{
				GluMagnetCallbacks.joinFailedCallback(m_channelId);
			}
		}
	}
	@Override
	public void onFileChunkReceived(String fromNode,
			String fromChannel,
			String fileName, String hash, String fileType, String exchangeId, long fileSize,
			long offset)
	{
		// Like the other file callbacks below, this only logs an error line.
		log("ERROR: Call to unimplemented callback (onFileChunkReceived)");
	}
	@Override
	public void onFileChunkSent(String toNode,
			String toChannel,
			String fileName, String hash, String fileType, String exchangeId, long fileSize,
			long offset, long chunkSize)
	{
		log("ERROR: Call to unimplemented callback (onFileChunkSent)");
	}
	@Override
	public void onFileFailed(String node,
			String channel,
			String fileName, String hash, String exchangeId, int reason)
	{
		log("ERROR: Call to unimplemented callback (onFileFailed)");
	}
	@Override
	public void onFileReceived(String fromNode,
			String fromChannel,
			String fileName, String hash, String fileType, String exchangeId, long fileSize,
			String tmpFilePath)
	{
		log("ERROR: Call to unimplemented callback (onFileReceived)");
	}
	@Override
	public void onFileSent(String toNode, String toChannel, String fileName,
			String hash, String fileType, String exchangeId)
	{
		log("ERROR: Call to unimplemented callback (onFileSent)");
	}
	@Override
	public void onFileWillReceive(String fromNode,
			String fromChannel,
			String fileName, String hash, String fileType, String exchangeId, long fileSize)
	{
		log("ERROR: Call to unimplemented callback (onFileWillReceive)");
	}
	@Override
	public void onNodeJoined(String fromNode, String fromChannel)
	{
		//Ignore this message if it is from someone other than me
		if(!fromNode.equals(GluStateManager.CURRENT_USER.node))
			return;
		
		log("onNodeJoined(" + fromNode + "," + fromChannel + ")");
		
		// A creating listener queues a create action and reports success at once, using the
		// event's channel rather than m_channelId; a joining listener only queues a join action.
		if(m_isCreate)
		{
			GluStateManager.addPendingAction(new GluStateManager.PendingAction(GluStateManager.PENDING_ACTION_CREATE_CHANNEL, fromChannel));
			GluMagnetCallbacks.channelCreationCallback(fromChannel, GluMagnetCallbacks.CHANNEL_CREATE_RESULT_SUCCESS);
		}
		else
		{
			GluStateManager.addPendingAction(new GluStateManager.PendingAction(GluStateManager.PENDING_ACTION_JOIN_CHANNEL, fromChannel));
		}
	}

	@Override
	public void onNodeLeft(String fromNode, String fromChannel)
	{
		log("onNodeLeft(" + fromNode + "," + fromChannel + ")");
		
		//Another user left the channel
		if(!fromNode.equals(GluStateManager.CURRENT_USER.node))
		{
			// The queued action carries both the channel and the node that left.
			GluStateManager.addPendingAction(new GluStateManager.PendingAction(GluStateManager.PENDING_ACTION_OTHER_USER_LEFT_CHANNEL, fromChannel, fromNode));
		}
		else
		{
			// When the local node leaves, nothing is queued; only a log line is written.
			Debug.log("***************ALERT**************: Actually getting the leave event nowadays...should probably add the pending action here.");
		}
	}
}
