/*
 * Unchecked exception that wraps another exception and reports its message, prefixed with an
 * AppCache failure label, from toString.
 */
package com.syvonix.service.appcache;

public class AppCacheFailure extends RuntimeException {
    private static final long serialVersionUID = -8866628098128944527L;
    Exception inner;

    public AppCacheFailure(Exception inner) {
        this.inner = inner;
    }

    public String toString() {
        return "AppCache failed: " + inner.getMessage();
    }
}
