// Stand-in for Amazon GameCircle's achievement (com.amazon.ags.api.achievements.Achievement).
package com.amazon.ags.api.achievements;

public class Achievement {
    private final String title;
    float progress;
    boolean hidden;
    boolean unlocked;

    public Achievement(String title, float progress, boolean hidden, boolean unlocked) {
        this.title = title;
        this.progress = progress;
        this.hidden = hidden;
        this.unlocked = unlocked;
    }

    public String getTitle() {
        return title;
    }

    public float getProgress() {
        return progress;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isUnlocked() {
        return unlocked;
    }
}
