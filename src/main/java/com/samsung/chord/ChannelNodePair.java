/*
 * Pairs a channel name with a node name and exposes the channel name through ChannelNameProvider.
 */
package com.samsung.chord;

class ChannelNodePair implements ChannelNameProvider {
    public String channelName;
    public String nodeName;

    ChannelNodePair(String channelName, String nodeName) {
        this.channelName = channelName;
        this.nodeName = nodeName;
    }

    @Override
    public String getChannelName() {
        return this.channelName;
    }
}
