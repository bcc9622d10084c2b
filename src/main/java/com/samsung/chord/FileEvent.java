package com.samsung.chord;

/**
 * Payload of the file messages (3300 to 3306). The three numbers are sizes and offsets in the
 * order each callback passes them; error is -1, or 2000 to 2005 for a failed transfer.
 */
class FileEvent implements ChannelNameProvider {
    final String channel;
    final String node;
    final String fileId;
    final String fileName;
    final String fileType;
    final String filePath;
    final long first;
    final long second;
    final long third;
    final int error;
    final String info;

    FileEvent(String channel, String node, String fileId, String fileName, String fileType, String filePath,
            long first, long second, long third, int error, String info) {
        this.channel = channel;
        this.node = node;
        this.fileId = fileId;
        this.fileName = fileName;
        this.fileType = fileType;
        this.filePath = filePath;
        this.first = first;
        this.second = second;
        this.third = third;
        this.error = error;
        this.info = info;
    }

    @Override
    public String getChannelName() {
        return channel;
    }
}
