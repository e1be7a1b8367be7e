// Stand-in for Huawei's HMS/AGConnect SDK (not served by any registry reached here): an asynchronous result
// with success and failure listeners; the stand-in host completes it with setResult or setException.
package com.huawei.hmf.tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * Listeners here run on the thread that completes the task or adds the listener, while the HMS
 * task calls them on the main thread by default; a listener added after completion is called at
 * once, before addOnSuccessListener or addOnFailureListener returns.
 */
public class Task<TResult> {
    private boolean complete;
    private TResult result;
    private Exception exception;
    private final List<OnSuccessListener<TResult>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();

    public static <T> Task<T> forResult(T result) {
        Task<T> task = new Task<>();
        task.setResult(result);
        return task;
    }

    public static <T> Task<T> forException(Exception exception) {
        Task<T> task = new Task<>();
        task.setException(exception);
        return task;
    }

    public void setResult(TResult value) {
        List<OnSuccessListener<TResult>> listeners;
        synchronized (this) {
            complete = true;
            result = value;
            listeners = new ArrayList<>(successListeners);
        }
        for (OnSuccessListener<TResult> listener : listeners) {
            listener.onSuccess(value);
        }
    }

    public void setException(Exception e) {
        List<OnFailureListener> listeners;
        synchronized (this) {
            complete = true;
            exception = e;
            listeners = new ArrayList<>(failureListeners);
        }
        for (OnFailureListener listener : listeners) {
            listener.onFailure(e);
        }
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<TResult> listener) {
        synchronized (this) {
            if (!complete) {
                successListeners.add(listener);
                return this;
            }
        }
        if (exception == null) {
            listener.onSuccess(result);
        }
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        synchronized (this) {
            if (!complete) {
                failureListeners.add(listener);
                return this;
            }
        }
        if (exception != null) {
            listener.onFailure(exception);
        }
        return this;
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized TResult getResult() {
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }
}
