/*
 * Ties a presenter's lifetime to the activity's: the subclass builds it, it is attached before the
 * base onCreate runs, and it is detached after the base onDestroy finishes.
 */
package com.alrovan.icmp.demo.activity;

import android.os.Bundle;

import com.alrovan.icmp.demo.presenter.AbstractMvpPersenter;
import com.alrovan.icmp.demo.presenter.interfaces.IMvpBaseView;

/**
 * A BaseActivity with a presenter: made by createPresenter when the screen is created, with the
 * activity attached as its view, and detached when the screen is destroyed.
 */
public abstract class AbstractMvpActivity<V extends IMvpBaseView, P extends AbstractMvpPersenter<V>> extends BaseActivity {

    private P presenter;

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        presenter = createPresenter();
        // The presenter is attached before super.onCreate, so it already has its view while the
        // base setup runs; the cast assumes the subclass implements V.
        presenter.attachMvpView((V) this);
        super.onCreate(savedInstanceState);
    }

    protected abstract P createPresenter();

    public P getPresenter() {
        return presenter;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.detachMvpView();
    }
}
