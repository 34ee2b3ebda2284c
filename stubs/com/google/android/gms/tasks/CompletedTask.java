// Part of the stand-in for Google Play services' tasks (no such class in the real library): a Task
// that is complete from the start, either with a result or with an exception. Listeners are
// called on the main looper through a Handler post, as Play services does.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class CompletedTask<TResult> extends Task<TResult> {
    private final TResult result;
    private final Exception exception;

    private CompletedTask(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public static <T> CompletedTask<T> success(T result) {
        return new CompletedTask<>(result, null);
    }

    public static <T> CompletedTask<T> failure(Exception exception) {
        if (exception == null) {
            throw new NullPointerException("exception");
        }
        return new CompletedTask<>(null, exception);
    }

    @Override
    public boolean isSuccessful() {
        return exception == null;
    }

    @Override
    public TResult getResult() {
        if (exception != null) {
            // A plain RuntimeException here; Play services throws RuntimeExecutionException, a
            // subclass of it.
            throw new RuntimeException(exception);
        }
        return result;
    }

    @Override
    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (exceptionType.isInstance(exception)) {
            throw exceptionType.cast(exception);
        }
        return getResult();
    }

    @Override
    public Exception getException() {
        return exception;
    }

    @Override
    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(CompletedTask.this);
            }
        });
        return this;
    }

    @Override
    public Task<TResult> addOnCompleteListener(final Activity activity, final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The listener is dropped only once the activity is destroyed; Play services
                // removes an activity-scoped listener already at the activity's onStop.
                if (!activity.isDestroyed()) {
                    listener.onComplete(CompletedTask.this);
                }
            }
        });
        return this;
    }
}
