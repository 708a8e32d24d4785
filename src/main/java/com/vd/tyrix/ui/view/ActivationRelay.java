/*
 * A Runnable whose run forwards to a replaceable delegate; a null delegate is swapped for a no-op,
 * so run then does nothing.
 */
package com.vd.tyrix.ui.view;

final class ActivationRelay implements Runnable {

    private Runnable delegate;

    ActivationRelay(Runnable delegate) {
        this.delegate = delegate == null ? () -> {
        } : delegate;
    }

    @Override
    public void run() {
        delegate.run();
    }

    void setDelegate(Runnable delegate) {
        this.delegate = delegate == null ? () -> {
        } : delegate;
    }
}
