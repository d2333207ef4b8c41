/*
 * Result callback: onSuccess gets the entity, onFailure gets a code and a message.
 */
package com.jallafen.gamesdk.common.utils_base.interfaces;

public interface CallBackListener<T> {

    void onSuccess(T entity);

    void onFailure(int code, String msg);
}
