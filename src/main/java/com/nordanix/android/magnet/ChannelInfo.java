/*
 * Holds one channel's name, user count and lock state, and fires the full and empty callbacks when
 * the count reaches set values in the current user's channel.
 */
package com.nordanix.android.magnet;

public class ChannelInfo {

    public String name = null;
    public String tag = null;
    public int state = 0;
    public int myYesVoteCount = 0;
    public boolean tryingToJoin = false;

    private boolean locked = false;
    public long lockedAt = 0;
    private int userCount = 0;

    public ChannelInfo(String name, int state, String tag) {
        this.name = name;
        this.state = state;
        this.tag = tag;
    }

    public void decUserCount() {
        Debug.log("Reducing user count in " + this.name + " from " + this.userCount + " to " + (this.userCount - 1));
        userCount  -= 1;
        // Example: going from 2 to 1 fires the empty callback only if the current user's channel
        // has this name; 1 to 0 removes the channel; from 0 the count becomes -1 and neither
        // branch runs.
        if(this.userCount == 1 && GluStateManager.CURRENT_USER.channel != null && GluStateManager.CURRENT_USER.channel.equals(this.name)) {
            GluMagnetCallbacks.channelEmptyCallback();
        } else if(this.userCount == 0) {
            Debug.log("Removing CHANNEL " + this.name + " because all users have left.");
            GluStateManager.removeChannel(this);
        }
    }

    public int getUserCount() {
        return userCount;
    }

    public boolean hasLockExpired() {
        // True only while locked and at least 5000 ms after lockedAt: locked at t, it is false at
        // t+4999 and true at t+5000.
        return this.locked && (System.currentTimeMillis() - this.lockedAt) >= 5000;
    }

    public void incUserCount() {
        Debug.log("Increasing user count in " + this.name + " from " + this.userCount + " to " + (this.userCount + 1));
        userCount += 1;
        // Uses ==, so the full callback fires only on the step that reaches MAX_CHANNEL_SIZE, not
        // on later increases.
        if(userCount == GluMagnet.MAX_CHANNEL_SIZE && GluStateManager.CURRENT_USER.channel != null && GluStateManager.CURRENT_USER.channel.equals(this.name)) {
            GluMagnetCallbacks.channelFullCallback();
        }
    }

    public boolean isChannelLocked() {
        return locked;
    }

    public void setChannelLocked(boolean locked) {
        this.locked = locked;
        // Locking again restamps lockedAt; unlocking leaves lockedAt as it was but clears the join
        // attempt and the vote count.
        if(this.locked) {
            this.lockedAt = System.currentTimeMillis();
        } else if (!this.locked) {
            this.tryingToJoin = false;
            this.myYesVoteCount = 0;
        }
    }
}
