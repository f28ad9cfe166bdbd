/*
 * Contract the group-detail presenter uses to drive its screen: showing progress, toggling the
 * add-member button, setting the group name and UI, closing with the quit result, and supplying a
 * fragment manager.
 */
package com.alrovan.icmp.demo.presenter.interfaces;

import android.app.FragmentManager;

public interface GroupDetailViewInterface extends IMvpBaseView {
    /**
     * Request codes are 0 to 2 and 5 to 7; each value is distinct.
     */
    public static final int REQUEST_CODE_ADD_USER = 0;
    public static final int REQUEST_CODE_EXIT = 1;
    public static final int REQUEST_CODE_EXIT_DELETE = 2;
    public static final int REQUEST_CODE_EDIT_GROUPNAME = 5;
    public static final int REQUEST_CODE_EDIT_GROUP_DESCRIPTION = 6;
    public static final int REQUEST_CODE_EDIT_GROUP_EXTENSION = 7;

    void showProgress();

    void dismissProgress();

    void showAddBtn();

    void hideAddBtn();

    void setGroupName(String groupName);

    void setGroupUI();

    void viewClose(boolean isQuitSuccess);

    FragmentManager getMineFragmentManager();
}
