package com.google.android.gms.e;

/**
 * Source for providing an asynchronous operation's outcome as a {@link b_2}.
 */
public class c_2<TResult> {
    /**
     * Every completion path of this source forwards to this single task, so its complete-once rule
     * applies here too.
     */
    private final i<TResult> a;

    public c_2() {
        this.a = new i<>();
    }

    /**
     * @return the task controlled by this source.
     */
    public b_2<TResult> a() {
        return this.a;
    }

    /**
     * Sets the asynchronous operation failure.
     *
     * @param exception exception that caused asynchronous operation failure.
     */
    public void a(Exception exception) {
        // Throws if the task is already complete; use b(Exception) when more than one party may
        // race to finish it.
        this.a.a(exception);
    }

    /**
     * Sets the asynchronous operation result.
     */
    public void a(TResult result) {
        this.a.a(result);
    }

    /**
     * Attempts to set the asynchronous operation failure.
     *
     * @param exception exception that caused asynchronous operation failure
     * @return True if the exception was successfully set, otherwise false.
     */
    public boolean b(Exception exception) {
        return this.a.b(exception);
    }

    /**
     * Attempts to set the asynchronous operation result.
     *
     * @return True if the result was successfully set, otherwise false.
     */
    public boolean b(TResult result) {
        // Returns false instead of throwing when the task already holds a result or failure.
        return this.a.b(result);
    }
}
