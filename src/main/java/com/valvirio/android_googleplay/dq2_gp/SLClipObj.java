/*
 * Remembers up to eight clipping rectangles in fixed slots. Each slot is tagged with its own
 * index, or -1 when free, so a rectangle already stored can be found again by its exact
 * coordinates.
 */
package com.valvirio.android_googleplay.dq2_gp;

class SLClipObj {

    public SLRect rects[] = new SLRect[8];
    public int ids[] = new int[8];

    public SLClipObj() {
        for (int i = 0; i < rects.length; i++) {
            rects[i] = new SLRect();
            ids[i] = -1;
        }
    }

    public static SLClipObj[] createArray(int size) {
        SLClipObj[] array = new SLClipObj[size];

        for (int i = 0; i < array.length; i++) {
            array[i] = new SLClipObj();
        }

        return array;

    }

    /**
     * Matches use exact float equality and return the slot of the first match, or -1 when none
     * matches.
     */
    public int find(float left, float top, float right, float bottom) {
        int result = -1;

        for (int i = 0; i < rects.length; i++) {
            if (ids[i] == -1)
                continue;

            if (rects[i].left == left && rects[i].top == top && rects[i].right == right && rects[i].bottom == bottom) {
                result = ids[i];
                break;

            }
        }

        return result;
    }

    /**
     * Only the ids are reset; the old rectangles stay in place, but find() skips them.
     */
    public void clear() {
        for (int i = 0; i < rects.length; i++) {
            ids[i] = -1;
        }
    }

    /**
     * @return The slot of the stored clipping rectangle, or -1 when all slots
     *         were full and had to be cleared
     */
    public int add(float left, float top, float right, float bottom) {
        int id = -1;
        int clipId = 0;

        for (int i = 0; i < rects.length; i++) {
            if (ids[i] == -1) {
                id = i;
                break;
            }

        }

        // all slots are taken: clear them and reuse slot 0
        if (id == -1) {
            for (int i = 0; i < rects.length; i++) {
                ids[i] = -1;
            }

        } else {
            clipId = id;
        }

        rects[clipId].set(left, top, right, bottom);

        // After a full clear the rectangle sits in slot 0 and find() returns 0 for it, even though
        // add() reports -1.
        ids[clipId] = clipId;

        return id;
    }

}
