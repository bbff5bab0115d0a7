/*
 * Single-method callback interface that takes one value and returns nothing.
 */
package com.fivecraft.sqba.common;

public interface Action<T> {
    void invoke(T value);
}
