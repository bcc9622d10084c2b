package com.samsung.chord;

/**
 * Payload of a channel event; the dispatcher finds the channel by this name.
 */
interface ChannelNameProvider {
    String getChannelName();
}
