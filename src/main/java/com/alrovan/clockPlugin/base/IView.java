/*
 * Loading-indicator hooks that ClockModel requires its Context to implement.
 */
package com.alrovan.clockPlugin.base;

public interface IView {
    void showLoading();
    void hideLoading();
}
