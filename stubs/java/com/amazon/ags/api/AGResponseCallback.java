// Stand-in for Amazon GameCircle's response callback (com.amazon.ags.api.AGResponseCallback).
package com.amazon.ags.api;

public interface AGResponseCallback<T extends RequestResponse> {
    void onComplete(T response);
}
