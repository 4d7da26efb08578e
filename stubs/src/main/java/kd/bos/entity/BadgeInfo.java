/*
 * Stand-in for the host platform: the badge (count or dot) shown on a control.
 */
package kd.bos.entity;

public class BadgeInfo {

    private int count;
    private int overflowCount;
    private boolean dot;
    private boolean showZero;
    private String badgeText;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getOverflowCount() {
        return overflowCount;
    }

    public void setOverflowCount(int overflowCount) {
        this.overflowCount = overflowCount;
    }

    public boolean isDot() {
        return dot;
    }

    public void setDot(boolean dot) {
        this.dot = dot;
    }

    public boolean isShowZero() {
        return showZero;
    }

    public void setShowZero(boolean showZero) {
        this.showZero = showZero;
    }

    public String getBadgeText() {
        return badgeText;
    }

    public void setBadgeText(String badgeText) {
        this.badgeText = badgeText;
    }

    @Override
    public String toString() {
        return "BadgeInfo{count=" + count + ", text=" + badgeText + "}";
    }
}
