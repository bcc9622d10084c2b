/*
 * Carries one received payload to JoinedChannel.handleEvent, which passes its node, type and
 * chunks to onDataReceived; the channel field picks the target channel.
 */
package com.samsung.chord;

/**
 * Payload of the data received message (3200).
 */
class DataReceivedEvent implements ChannelNameProvider {
    final String channel;
    final String node;
    final String type;
    final byte[][] data;

    DataReceivedEvent(String channel, String node, String type, byte[][] data) {
        this.channel = channel;
        this.node = node;
        this.type = type;
        this.data = data;
    }

    @Override
    public String getChannelName() {
        return channel;
    }
}
