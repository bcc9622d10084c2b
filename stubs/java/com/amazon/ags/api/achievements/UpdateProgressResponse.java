// Stand-in for Amazon GameCircle's progress response
// (com.amazon.ags.api.achievements.UpdateProgressResponse).
package com.amazon.ags.api.achievements;

import com.amazon.ags.api.RequestResponse;

public class UpdateProgressResponse extends RequestResponse {
    public UpdateProgressResponse(boolean error) {
        super(error);
    }
}
