/*
 * Holds one group's id, name, owner and open flags and an optional invite code, plus the ids
 * reserved for built-in selections. An id of zero or below marks a built-in selection rather than
 * a server group.
 */
package org.quatanor.android.keleshtracker.groups;

import androidx.annotation.NonNull;

public class Group {
    // Built-in selections; real groups have positive ids
    public static final int ALL_DEVICES = -1;   // negative indicates magic selection
    public static final int GROUP_DEVICES = -2;   // negative indicates magic selection
    public static final int MY_DEVICES = 0;     // 0 is a magic value

    private int id;
    private String name;
    /**
     * The short constructor leaves owner false, open true and invite null.
     */
    private Boolean owner = false;
    private Boolean open = true;
    private String invite = null;

    public Group(int id, String name) {
        this.id = id;
        this.name = name;
    }
    public Group(int id, String name, Boolean owner, Boolean open) {
        this.id = id;
        this.name = name;
        this.owner = owner;
        this.open = open;
    }
    public Group(int id, String name, Boolean owner, Boolean open, String invite) {
        this(id, name, owner, open);
        this.invite = invite;
    }

    public String invite() {
        return invite;
    }
    public int id() {
        return id;
    }
    public boolean builtIn() {
        // The built-in ids 0, -1 and -2 all return true; a group id such as 5 returns false.
        return id <= 0;
    }
    public String name() {
        return name;
    }
    public boolean open() {
        // The Boolean unboxes here, so a null passed to the four-argument constructor throws
        // NullPointerException from this getter, as from owner().
        return open;
    }
    public boolean owner() {
        return owner;
    }

    @NonNull
    @Override
    public String toString() {
        // The name is the text shown wherever the group is converted to a string.
        return name;
    }
}
