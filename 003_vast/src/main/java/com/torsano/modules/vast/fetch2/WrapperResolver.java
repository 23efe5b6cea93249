/*
 * Declares an interface with no methods for implementers to provide.
 */
package com.torsano.modules.vast.fetch2;

public interface WrapperResolver {
}
