/*
 * Immutable value that holds the four float edges of a rectangle. It has field-by-field equality,
 * a matching hash and a readable string form.
 */
package com.torsano.modules.ads.media;

public final class ProbeRect {
    public final float bottom;
    public final float left;
    public final float right;
    public final float top;

    public ProbeRect(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * The printed label is StoryMediaDomProbeRect, not the class name.
     */
    public String toString() {
        return "StoryMediaDomProbeRect(left=" + this.left + ", top=" + this.top + ", right=" + this.right + ", bottom=" + this.bottom + ')';
    }

    /**
     * Combines the fields with the usual 31 multiplier in left, top, right, bottom order, which
     * matches equals because both rely on Float's bit-based semantics.
     */
    public int hashCode() {
        return (((((Float.hashCode(this.left) * 31) + Float.hashCode(this.top)) * 31) + Float.hashCode(this.right)) * 31) + Float.hashCode(this.bottom);
    }

    /**
     * Float.compare treats NaN as equal to NaN and tells 0.0f from -0.0f, so two rects that differ
     * only in the sign of a zero are unequal.
     */
    public boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof ProbeRect)) {
                return false;
            }
            ProbeRect storyMediaDomProbeRect = (ProbeRect) obj;
            if (Float.compare(this.left, storyMediaDomProbeRect.left) != 0) {
                return false;
            }
            if (Float.compare(this.top, storyMediaDomProbeRect.top) != 0) {
                return false;
            }
            if (Float.compare(this.right, storyMediaDomProbeRect.right) != 0) {
                return false;
            }
            if (Float.compare(this.bottom, storyMediaDomProbeRect.bottom) != 0) {
                return false;
            }
        }
        return true;
    }
}
