// Stand-in for Google Play services' Task (served only as an AAR): a pending outcome that hands
// itself to the listeners added for it.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {
    /** The listener hears the result once the task succeeds. */
    public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener);

    /** The listener hears the exception once the task fails. */
    public abstract Task<TResult> addOnFailureListener(OnFailureListener listener);

    /** The listener hears once the task is canceled. */
    public abstract Task<TResult> addOnCanceledListener(OnCanceledListener listener);
}
