/*
 * One-shot result holder: the first setValue or setError wins and wakes a waiter, and await
 * returns the value or rethrows the error.
 */
package com.example.videoframesparse.network;

public class BlockingResult<T> {
    private T         value;
    private Throwable error;
    private boolean   done = false;

    private T resultOrThrow() throws Throwable {
        if (error != null) {
            throw error;
        }
        return value;
    }

    public T await(int timeoutMillis) throws Throwable {
        synchronized (this) {
            if (done) return resultOrThrow();
            wait(timeoutMillis);
            // A timeout records its own error, so a late setValue is ignored and any later await
            // rethrows the same exception.
            if (!done) {
                RuntimeException e =new RuntimeException("time out");
                setError(e);
                throw e;
            }
            return resultOrThrow();
        }
    }

    public void setError(Throwable throwable) {
        synchronized (this) {
            if (done) return;
            this.error = throwable;
            this.done = true;
            notify();
        }
    }

    public void setValue(T value) {
        synchronized (this) {
            if (done) return;
            this.value = value;
            this.done = true;
            notify();
        }
    }
}
