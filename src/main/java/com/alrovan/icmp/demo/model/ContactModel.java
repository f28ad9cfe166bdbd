/*
 * A lazily created singleton that requests the address book from the server and passes the raw
 * response to the caller's callback.
 */
package com.alrovan.icmp.demo.model;

import android.content.Context;

import com.alrovan.icmp.demo.huanxinutil.Constant;
import com.alrovan.icmp.demo.huanxinutil.JsonCallback;
import com.alrovan.icmp.demo.huanxinutil.MyAsyncHttp;

public class ContactModel {
	private static final Object mLock = new Object();
	private static ContactModel model = null;
	public static final ContactModel get() {
		// The null check runs under mLock, so concurrent first calls still build only one
		// instance.
		synchronized (mLock) {
			if (model==null) {
				model = new ContactModel();
			}
		}
		return model;
	}
	
	/**
	 * 获取通讯录信息
	 * 
	 * @param context
	 * @param callback
	 */
	public void getContacts(final Context context,
			final JsonCallback callback) {
		String url = Constant.BASEURL + "/im/contacts?type=0";
		MyAsyncHttp.get(context, url, 100,callback);
	}

}
