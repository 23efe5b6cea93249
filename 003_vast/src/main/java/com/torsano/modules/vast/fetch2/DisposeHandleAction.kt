/*
 * Disposes the held coroutine handle when invoked; a null handle makes this a no-op.
 */
package com.torsano.modules.vast.fetch2

import kotlinx.coroutines.DisposableHandle

class DisposeHandleAction(
  private val handle: DisposableHandle?
) : () -> Unit {
  override fun invoke() {
    handle?.dispose()
  }
}
