/*
 * A lazily created singleton for group reads: it fetches a group's member list and checks whether
 * the group belongs to an organization. Each read is a GET whose raw response goes to the caller's
 * callback.
 */
package com.alrovan.icmp.demo.model;

import android.content.Context;

import com.alrovan.icmp.demo.huanxinutil.Constant;
import com.alrovan.icmp.demo.huanxinutil.JsonCallback;
import com.alrovan.icmp.demo.huanxinutil.MyAsyncHttp;

public class GroupModel {
	private static final Object mLock = new Object();
	private static GroupModel model = null;
	public static final GroupModel get() {
		synchronized (mLock) {
			if (model==null) {
				model = new GroupModel();
			}
		}
		return model;
	}

	public void getGroupMembers(final Context context, String groupId, final JsonCallback callback) {
		// For example, groupId g1 gives BASEURL + /im/groups/g1/members.
		String url = String.format(Constant.BASEURL + "/im/groups/%s/members",groupId);
		MyAsyncHttp.get(context, url, 100,callback);
	}

	public void isOrgGroup(final Context context, String groupId, final JsonCallback callback){
		// The path uses the /em/organization prefix, not /im; GroupDetailPersenter treats any
		// non-empty body as meaning an organization group.
		String url = String.format(Constant.BASEURL + "/em/organization/org-group/%s",groupId);
		MyAsyncHttp.get(context, url, 100,callback);
	}

}
