/*
 * Keeps integer key/value pairs in nested groups packed into one growable int array. Each group of
 * n pairs takes 2n+2 slots: its count, the n key/value pairs, then the count again, so a group can
 * be crossed from either end. Lookups either search from the innermost group outward or index
 * across groups from the outermost. openGroup and closeGroup nest groups, push and pop change the
 * innermost one, and push opens a first group itself when none exists.
 */
package org.synebex;

final class GroupStack {
    private int[] data;
    private int top;
    private int entryCount;
    /**
     * Number of open groups; every lookup walks at most this many groups.
     */
    private int depth;

    public GroupStack() {
        this.data = new int[32];
    }

    /**
     * Walks backward from the innermost group's trailing count, newest pair first; stepping past a
     * group's first pair lands on the previous group's trailing count. With inverse it matches
     * keys and returns the value, otherwise it matches values and returns the key; -1 when nothing
     * matches.
     */
    private final int findKey(int key, boolean inverse) {
        int foundValue = -1;
        if (this.top != 0) {
            int index = this.top - 1;

            search:
            for (int level = this.depth; level != 0; --level) {
                int groupEntryCount = this.data[index];

                for (index -= 2;
                     groupEntryCount != 0;
                     --groupEntryCount) {
                    if (inverse) {
                        if (this.data[index] == key) {
                            foundValue = this.data[index + 1];
                            break search;
                        }
                    } else if (this.data[index + 1] == key) {
                        foundValue = this.data[index];
                        break search;
                    }
                    index -= 2;
                }
            }
        }

        return foundValue;
    }

    /**
     * Treats index as a position across all groups from the outermost, subtracting each group's
     * header count until it fits. Example: groups of 2 and 3 pairs, index 3 is the second pair of
     * the second group, header at slot 6, key at slot 9, value at 10.
     */
    private final int lookupAt(int index, boolean inverse) {
        int value = -1;
        if (this.top != 0 && index >= 0) {
            int base = 0;

            for (int level = this.depth; level != 0; --level) {
                int groupElementCount = this.data[base];
                if (index < groupElementCount) {
                    int valueIndex = base + 1 + index * 2;
                    if (!inverse) {
                        ++valueIndex;
                    }

                    value = this.data[valueIndex];
                    break;
                }

                index -= groupElementCount;
                base += groupElementCount * 2 + 2;
            }
        }

        return value;
    }

    /**
     * Grows when two slots or fewer remain, to twice the old length plus the spare room; length 32
     * with top 30 becomes 68.
     */
    private void ensureCapacity(int howMuch) {
        int remainingCapacity = this.data.length - this.top;
        if (remainingCapacity <= howMuch) {
            int[] newData = new int[(this.data.length + remainingCapacity) * 2];
            System.arraycopy(this.data, 0, newData, 0, this.top);
            this.data = newData;
        }

    }

    public final void push(int key, int value) {
        if (this.depth == 0) {
            this.openGroup();
        }

        this.ensureCapacity(2);
        int index = this.top - 1;
        // The slot at top-1 holds the innermost group's count; the new pair overwrites it, the
        // count moves two slots up, and the header at the group's start is updated to match.
        int currentEdition = this.data[index];
        this.data[index - 1 - currentEdition * 2] = currentEdition + 1;
        this.data[index] = key;
        this.data[index + 1] = value;
        this.data[index + 2] = currentEdition + 1;
        this.top += 2;
        ++this.entryCount;
    }

    /**
     * Sums the pair counts of the outermost fromDepth groups, capping fromDepth at the current
     * depth; 0 when empty or fromDepth is negative.
     */
    public final int countUpTo(int fromDepth) {
        int elementCount = 0;
        int base = 0;
        if (this.top != 0 && fromDepth >= 0) {
            if (fromDepth > this.depth) {
                fromDepth = this.depth;
            }

            while (fromDepth != 0) {
                int groupElementCount = this.data[base];
                --fromDepth;
                base += groupElementCount * 2 + 2;
                elementCount += groupElementCount;
            }
        }

        return elementCount;
    }

    public final int keyAt(int index) {
        return this.lookupAt(index, true);
    }

    public final int getDepth() {
        return this.depth;
    }

    public final int valueAt(int index) {
        return this.lookupAt(index, false);
    }

    public final int keyOf(int value) {
        return this.findKey(value, false);
    }

    public final int currentCount() {
        return this.top == 0 ? 0 : this.data[this.top - 1];
    }

    /**
     * Drops the newest pair of the innermost group by writing the reduced count into the new
     * trailing slot and the header; returns false, changing nothing, when that group is empty or
     * no group exists.
     */
    public final boolean pop() {
        boolean result = false;
        if (this.top != 0) {
            int index = this.top - 1;
            int n = this.data[index];
            if (n != 0) {
                --n;
                this.data[index - 2] = n;
                this.data[index - 2 - (n * 2 + 1)] = n;
                this.top -= 2;
                --this.entryCount;
                result = true;
            }
        }

        return result;
    }

    public final void openGroup() {
        this.ensureCapacity(2);
        int index = this.top;
        this.data[index] = 0;
        this.data[index + 1] = 0;
        this.top += 2;
        ++this.depth;
    }

    public final void closeGroup() {
        if (this.top != 0) {
            int index = this.top - 1;
            int n = this.data[index];
            // A header at slot 0 marks the outermost group, which is never closed here; only reset
            // removes it.
            if (index - 1 - n * 2 != 0) {
                this.top -= 2 + n * 2;
                this.entryCount -= n;
                --this.depth;
            }
        }

    }

    public final void reset() {
        this.depth = this.entryCount = this.top = 0;
    }
}
