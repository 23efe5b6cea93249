/*
 * A one-argument callback that, when run, marks the shared flag cancelled and disposes the held
 * handle; the cause passed in is ignored.
 */
package com.torsano.modules.ads.banner;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.DisposableHandle;

public final class CancelHandler implements Function1<Throwable, Unit> {
    public final AtomicBoolean cancelled;
    public final DisposableHandle handle;

    public CancelHandler(AtomicBoolean cancelled, DisposableHandle handle) {
        super();
        this.cancelled = cancelled;
        this.handle = handle;
    }

    @Override
    public final Unit invoke(Throwable cause) {
        // Sets the flag only if it is still false, so a repeated call leaves it true.
        this.cancelled.compareAndSet(false, true);
        this.handle.dispose();
        // Returns Unit to meet the Function1 contract.
        return Unit.INSTANCE;
    }
}
