/*
 * Base for presenters that hold one view between attach and detach; after detach getmMvpView
 * returns null, so callers check it first.
 */
package com.alrovan.icmp.demo.presenter;

import com.alrovan.icmp.demo.presenter.interfaces.IMvpBaseView;

public abstract class AbstractMvpPersenter<V extends IMvpBaseView> {
    
    private V mMvpView;
    
    public void attachMvpView(V mvpView){
        this.mMvpView = mvpView;
    }
    
    public void detachMvpView(){
        this.mMvpView = null;
    }
    
    public V getmMvpView(){
        return mMvpView;
    }

}
