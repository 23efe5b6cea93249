/*
 * Validation error carrying one depth value; toString, equals and hashCode all use only depth, so
 * two instances with depth 5 are equal, hash alike and print as WrapperDepthExceeded(depth=5).
 */
package com.torsano.modules.vast.error;

public final class WrapperDepthExceeded extends ValidationError {
    public final int depth;

    public WrapperDepthExceeded(int i) {
        this.depth = i;
    }

    public String toString() {
        return "WrapperDepthExceeded(depth=" + this.depth + ')';
    }

    public int hashCode() {
        return Integer.hashCode(this.depth);
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof WrapperDepthExceeded)) {
            return false;
        }
        return this.depth == ((WrapperDepthExceeded) obj).depth;
    }
}
