/*
 * Validation error carrying a URL length; the limit 2048 is a fixed constant shown by toString and
 * mixed into hashCode, while equals compares only length, so equal objects still hash alike.
 */
package com.torsano.modules.vast.error;

public final class UrlTooLong extends ValidationError {
    public final int length;

    public UrlTooLong(int i) {
        this.length = i;
    }

    public String toString() {
        return "UrlTooLong(length=" + this.length + ", max=" + 2048 + ')';
    }

    public int hashCode() {
        return (Integer.hashCode(this.length) * 31) + Integer.hashCode(2048);
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UrlTooLong)) {
            return false;
        }
        return this.length == ((UrlTooLong) obj).length;
    }
}
