// Stand-in for Google Play services' com.google.android.gms.tasks.Task: the result of an
// asynchronous call. The stand-ins only ever hand out tasks that are already complete
// (see CompletedTask); listeners are still called later, on the main looper.
package com.google.android.gms.tasks;

import android.app.Activity;

/**
 * Only these members exist here; the Play services Task also offers success, failure and
 * continuation listeners.
 */
public abstract class Task<TResult> {

    public abstract boolean isSuccessful();

    /**
     * The result of a successful task; a failed task throws a RuntimeException whose cause is
     * getException().
     */
    public abstract TResult getResult();

    /**
     * As getResult(), but a failure whose exception is an instance of exceptionType is thrown
     * as is.
     */
    public abstract <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X;

    /** The failure, or null for a successful task. */
    public abstract Exception getException();

    /** The listener is called once, on the main looper, when the task is complete. */
    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);

    /**
     * As addOnCompleteListener(listener), but the listener is dropped when the activity has been
     * destroyed by the time it would be called.
     */
    public abstract Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener);
}
