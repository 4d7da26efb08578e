/*
 * Stand-in for the host platform: the badge (count or dot) shown on a control.
 */
package kd.bos.entity;

/**
 * Keeps the badge settings set on it; they can be read back only through toString, which lists
 * them all.
 */
public class BadgeInfo {

    private int count;
    private int overflowCount;
    private boolean dot;
    private boolean showZero;
    private String badgeText;

    public void setCount(int count) {
        this.count = count;
    }

    public void setOverflowCount(int overflowCount) {
        this.overflowCount = overflowCount;
    }

    public void setDot(boolean dot) {
        this.dot = dot;
    }

    public void setShowZero(boolean showZero) {
        this.showZero = showZero;
    }

    public void setBadgeText(String badgeText) {
        this.badgeText = badgeText;
    }

    @Override
    public String toString() {
        return "BadgeInfo{count=" + count + ", overflowCount=" + overflowCount + ", dot=" + dot + ", showZero=" + showZero
                + ", text=" + badgeText + "}";
    }
}
