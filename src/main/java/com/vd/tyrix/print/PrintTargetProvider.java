package com.vd.tyrix.print;

import java.util.Optional;

/** A component that knows what to print while it is active. */
public interface PrintTargetProvider {
    Optional<PrintTarget> printTarget();
}
