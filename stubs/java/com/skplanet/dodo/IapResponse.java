// Stand-in for SK Planet's T store in-app purchase plugin: a response, JSON text.
package com.skplanet.dodo;

public class IapResponse {

    private final String content;

    IapResponse(String content) {
        this.content = content;
    }

    public String getContentToString() {
        return content;
    }
}
