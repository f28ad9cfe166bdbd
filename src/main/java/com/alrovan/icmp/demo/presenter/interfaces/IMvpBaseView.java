/*
 * Empty marker interface that the view contracts extend as a shared base type.
 */
package com.alrovan.icmp.demo.presenter.interfaces;

public interface IMvpBaseView {
}
