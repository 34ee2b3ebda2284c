// Stand-in for Play Core's com.google.android.play.core.tasks.Task: the result of an
// asynchronous Play Core call. The stand-ins only hand out tasks that are already complete
// (see CompletedTask); listeners are still called later, on the main looper.
package com.google.android.play.core.tasks;

/**
 * Lacks Play Core's isComplete, getException and success and failure listeners.
 */
public abstract class Task<ResultT> {

    public abstract boolean isSuccessful();

    /** The result of a successful task; a failed task throws a RuntimeException wrapping the failure. */
    public abstract ResultT getResult();

    /** The listener is called once, on the main looper, when the task is complete. */
    public abstract Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener);
}
