// Stand-in for the Facebook SDK, used so the app runs without the Facebook service.
package com.facebook;

public interface FacebookCallback<T> {
    void onSuccess(T result);

    void onCancel();

    void onError(FacebookException error);
}
