/*
 * Pairs an integer value with an enabled flag. Every constructor goes through set(), and the value
 * defaults to -1 and the flag to false when not given.
 */
package mark.via.model;

public class TabState {
    private boolean enabled;
    private int value;

    public TabState() {
        set(-1, false);
    }

    public TabState(int index) {
        set(index, false);
    }

    public TabState(boolean enabled) {
        set(-1, enabled);
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public void set(int value, boolean enabled) {
        this.value = value;
        this.enabled = enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
