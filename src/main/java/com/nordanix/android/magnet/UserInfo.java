package com.nordanix.android.magnet;

/**
 * Per-user record. The setters report changes only when this object is the same instance as
 * GluStateManager.CURRENT_USER, tested by identity, not equals.
 */
public class UserInfo
{
	/**
	 * the user's node
	 */
	public String node = null;
	/**
	 * the nick of the user
	 */
	public String nick = null;
	/**
	 * the user's current channel
	 */
	public String channel = null;
	/**
	 * the user's state
	 */
	public int state = 0;
	/**
	 * time the user joined the channel
	 */
	public long channelJoinTime = Long.MAX_VALUE;
	/**
	 * Whether the user is suspended
	 */
	public boolean suspended = false;
	/**
	 * Raw metadata of the user
	 */
	public char[] metadata = null;
	/**
	 * Whether the user has been informed (by a callback) of his existence
	 */
	public boolean informed = false;
	
	public UserInfo(String node, String nick)
	{
		this.node = node;
		
		// Node is never null after construction or reset: null becomes the string "null". A real
		// node with that name cannot be told apart.
		if(this.node == null)
			this.node = "null";
		
		this.nick = nick;
	}
	public void reset(String node, String nick)
	{
		this.node = null;
		this.nick = null;
		channel = null;
		state = 0;
		channelJoinTime = Long.MAX_VALUE;
		suspended = false;
		metadata = null;
		informed = false;
		
		this.node = node;
		
		if(this.node == null)
			this.node = "null";
		
		this.nick = nick;
	}
	/**
	 * Unlike reset, a null node keeps the old node. Join time, suspended, metadata and informed
	 * are left as they were.
	 */
	public void resetWithBasicInfo(String node, String nick)
	{
		Debug.log("resetWithBasicInfo() called!");
		
		if(node != null)
			this.node = node;
		else
			Debug.log("Self-node is null...");
		this.nick = nick;
		this.channel = null;
		this.state = 0;
	}
	public void setChannel(String ch)
	{
		channel = ch;
		// Every call sets a new join time, even for null or an unchanged channel.
		channelJoinTime = System.currentTimeMillis();
		if(this == GluStateManager.CURRENT_USER)
		{
			GluStateManager.reportSelfUserInfo();
		}
	}
	public void setNick(String nk)
	{
		nick = nk;
		if(this == GluStateManager.CURRENT_USER)
		{
			GluStateManager.reportSelfUserInfo();
		}
	}
	public void setNode(String nd)
	{
		node = nd;
		
		if(this == GluStateManager.CURRENT_USER)
		{
			GluStateManager.reportSelfUserInfo();
		}
	}
	public void setState(int param)
	{
		state = param;
		if(this == GluStateManager.CURRENT_USER)
		{
			GluStateManager.reportSelfUserInfo();
		}
	}
	public void setSuspended(boolean param)
	{
		suspended = param;
		if(this == GluStateManager.CURRENT_USER)
		{
			GluStateManager.reportSelfUserInfo();
		}
	}
}
