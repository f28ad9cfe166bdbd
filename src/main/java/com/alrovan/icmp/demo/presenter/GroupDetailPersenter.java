/*
 * Drives a group's detail screen: it loads members, checks whether the group is an organization
 * group, and handles adding, removing, leaving, renaming, muting and clearing history. Most
 * actions send a request through MyAsyncHttp or a model, and their callbacks show or hide progress
 * and update the view only while it is attached. Member changes end by calling getGroupMembers
 * again, which rebuilds memberList, caches it in HuanxinUtil's group member map and then runs
 * isOrgGroup. groupId addresses the server's group endpoints, while huanxinId addresses the chat
 * SDK conversation and the search and file screens.
 */
package com.alrovan.icmp.demo.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.alrovan.icmp.demo.activity.AllGroupMemberActivity;
import com.alrovan.icmp.demo.activity.ChatActivity;
import com.alrovan.icmp.demo.activity.ChatFileActivity;
import com.alrovan.icmp.demo.activity.GroupSearchMessageActivity;
import com.alrovan.icmp.demo.activity.SelectContactsActivity;
import com.alrovan.icmp.demo.activity.UserInfoActivity;
import com.alrovan.icmp.demo.bean.EventBusGroupName;
import com.alrovan.icmp.demo.bean.EventBusReAdd;
import com.alrovan.icmp.demo.bean.GroupMemberBean;
import com.alrovan.icmp.demo.huanxinutil.Constant;
import com.alrovan.icmp.demo.huanxinutil.HuanxinUtil;
import com.alrovan.icmp.demo.huanxinutil.JsonCallback;
import com.alrovan.icmp.demo.huanxinutil.MyAsyncHttp;
import com.alrovan.icmp.demo.model.GroupDetailModel;
import com.alrovan.icmp.demo.model.GroupModel;
import com.alrovan.icmp.demo.presenter.interfaces.GroupDetailViewInterface;
import com.alrovan.icmp.demo.widget.EdittextFragmentDialog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the rename dialog's DialogState, so the dialog reports the entered name back through
 * confirm or cancle.
 */
public class GroupDetailPersenter extends AbstractMvpPersenter<GroupDetailViewInterface> implements EdittextFragmentDialog.DialogState{

	private GroupDetailModel mGroupDetailModel;

	/**
	 * This is the server-side group id used in every REST path below.
	 */
	private String groupId;
	/**
	 * This is the chat SDK's id for the same group, used for the local conversation and the
	 * search, file and member screens.
	 */
	private String huanxinId;
	/**
	 * Set to true once the org-group check returns a non-empty body and never reset here; it is
	 * passed on to the all-members screen.
	 */
	private boolean isOrgGroup = false;
	/**
	 * Null until getGroupMembers succeeds or getMemberList runs, and addMember iterates it, so one
	 * of those must come first.
	 */
	private ArrayList<GroupMemberBean> memberList;

	/**
	 * Both ids come from the extras JSON; if reading throws, the JSONException is printed and any
	 * id not yet read stays null.
	 */
	public GroupDetailPersenter(JSONObject extJson) {
		mGroupDetailModel = new GroupDetailModel();
		try {
			groupId = HuanxinUtil.get().getJSON(extJson, "groupId");
			huanxinId = HuanxinUtil.get().getJSON(extJson,
					"huanxinId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void getGroupMembers(Context context) {
		GroupModel.get().getGroupMembers(context, groupId,
				new JsonCallback() {

					@Override
					public void onBefore(int id) {
						if (getmMvpView() != null) getmMvpView().showProgress();
					}

					@Override
					public void onAfter(int id) {
						if (getmMvpView() != null) getmMvpView().dismissProgress();
					}

					@Override
					public void onResponse(String response, int id) {
						try {
							// The response must be a JSON array of member objects, and Gson maps
							// each object to a GroupMemberBean.
							JSONArray array = new JSONArray(response);
							memberList = new ArrayList<GroupMemberBean>();
							for (int i = 0; i < array.length(); i++) {
								JSONObject jsonObject = (JSONObject) array
										.get(i);
								GroupMemberBean bean = new Gson().fromJson(
										jsonObject.toString(),
										GroupMemberBean.class);
								memberList.add(bean);
							}
							// An empty array does not overwrite the cache, so an earlier cached
							// list for this group stays in the map even though memberList is now
							// empty.
							if (memberList.size() > 0) {
								HuanxinUtil.get().getGroupMemberMap()
										.put(groupId, memberList);
							}
							// The org-group check is chained after every member load, so
							// setGroupUI can run twice: once here, and again if the group turns
							// out to be an organization group.
							isOrgGroup(context);

							if (getmMvpView() != null) getmMvpView().setGroupUI();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// On failure memberList keeps its previous value and the view is left
					// unchanged.
					@Override
					public void onError(Exception e, int id) {

					}

				});

	}

	public void isOrgGroup(Context context) {
		GroupModel.get().isOrgGroup(context, groupId, new JsonCallback() {
			@Override
			public void onBefore(int id) {

			}

			@Override
			public void onAfter(int id) {

			}

			@Override
			public void onError(Exception e, int id) {
				if (getmMvpView() != null) getmMvpView().showAddBtn();
			}

			@Override
			public void onResponse(String response, int id) {
				try {
					// Any non-empty body counts as an organization group and hides the add button;
					// an empty body, an exception or a failed request shows the button.
					if (!TextUtils.isEmpty(response)) {
						isOrgGroup = true;
						if (getmMvpView() != null) {
							getmMvpView().setGroupUI();
							getmMvpView().hideAddBtn();
						}
					} else {
						if (getmMvpView() != null) getmMvpView().showAddBtn();
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (getmMvpView() != null) getmMvpView().showAddBtn();
				}
			}
		});
	}

	public ArrayList<GroupMemberBean> getMemberList() {
		// Reads from the shared cache rather than the last response and replaces memberList; a
		// group never loaded gets an empty list, which is not stored in the map.
		memberList = HuanxinUtil.get().getGroupMemberMap().get(groupId);
		if (memberList == null) {
			memberList = new ArrayList<GroupMemberBean>();
		}
		return memberList;

	}

	public View.OnClickListener addMember(final Activity activity) {
		// The ids are captured when the listener is built, not on click, so members added later
		// are missing from existName until a new listener is made.
		final ArrayList<String> existName = new ArrayList<String>();
		for (GroupMemberBean bean : memberList) {
			existName.add(bean.getMemberId());
		}
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The result comes back to the activity's onActivityResult under
				// REQUEST_CODE_ADD_USER.
				activity.startActivityForResult(
						new Intent(activity, SelectContactsActivity.class)
								.putExtra("type", 2).putExtra("isSingle", true)
								.putExtra("groupId", groupId)
								.putExtra("existName", existName),
						GroupDetailViewInterface.REQUEST_CODE_ADD_USER);
			}
		};
	}

	public View.OnClickListener allMember(final Context context) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// isOrgGroup is read at click time, so it reflects the latest check that finished.
				context.startActivity(new Intent(context,
						AllGroupMemberActivity.class)
						.putExtra("groupId", groupId)
						.putExtra("isOrgGroup", isOrgGroup)
						.putExtra("huanxinId", huanxinId));
			}
		};
	}

	public void addMembersToGroup(final Context context, String[] ids,
			final String name) {
		String joinedIds = "";
		// This builds a comma-separated list, so {a, b, c} gives a,b,c and an empty array gives an
		// empty string that is still posted; an empty first id leaves joinedIds empty, so the next
		// id is appended with no leading comma.
		for (String id : ids) {
			if (TextUtils.isEmpty(joinedIds)) {
				joinedIds += id;
			} else {
				joinedIds += "," + id;
			}
		}
		addGroupMembers(context, groupId, joinedIds, name);

	}

	// 添加群成员，ids 为逗号分隔的用户id
	private void addGroupMembers(final Context context, String groupId,
			String ids, final String name) {
		Map<String, String> params = new HashMap<>();
		params.put("ids", ids);
		String url = String.format(Constant.BASEURL + "/im/groups/%s/members",
				groupId);

		MyAsyncHttp.post(context, url, params, 100, new JsonCallback() {
			@Override
			public void onBefore(int id) {

				if (getmMvpView() != null) getmMvpView().showProgress();
			}

			@Override
			public void onAfter(int id) {

				if (getmMvpView() != null) getmMvpView().dismissProgress();
			}

			@Override
			public void onError(Exception e, int id) {
				// Failure is handled like success: members are reloaded and the re-add event is
				// posted either way.
				getGroupMembers(context);
				EventBus.getDefault().post(
						new EventBusReAdd("ADD_FLAG", null, name));

			}

			@Override
			public void onResponse(String response, int id) {
				Log.e("---", "成功");
				getGroupMembers(context);
				EventBus.getDefault().post(
						new EventBusReAdd("ADD_FLAG", null, name));
			}

		});
	}

	public void exitGroup(final Context context) {
		String url = String.format(Constant.BASEURL + "/im/groups/%s/members",
				groupId);
		// Unlike rmGroupMembers, the path carries no user id.
		MyAsyncHttp.delete(context, url, 100, new JsonCallback() {
			@Override
			public void onBefore(int id) {
				if (getmMvpView() != null) getmMvpView().showProgress();
			}

			@Override
			public void onAfter(int id) {
				if (getmMvpView() != null) getmMvpView().dismissProgress();
			}

			@Override
			public void onError(Exception e, int id) {

			}

			@Override
			public void onResponse(String response, int id) {
				// Closes this view and also finishes the open chat screen through its static
				// instance, so neither screen stays on the group once it is left.
				if (getmMvpView() != null) getmMvpView().viewClose(true);
				if (ChatActivity.activityInstance != null) {
					ChatActivity.activityInstance.finish();
				}

			}
		});

	}

	public void clearGroupHistory(Context context) {
		// Only the local SDK messages for huanxinId are cleared and no server request is made; the
		// refresh event and toast follow even when no conversation exists.
		EMConversation conversation = EMClient.getInstance().chatManager()
				.getConversation(huanxinId, EMConversation.EMConversationType.GroupChat);
		if (conversation != null) {
			conversation.clearAllMessages();
		}
		EventBusReAdd event = new EventBusReAdd("refresh", null, null);
		EventBus.getDefault().post(event);
		Toast.makeText(
				context,
				HuanxinUtil.get().getStringId(context,
						"messages_are_empty"),
				Toast.LENGTH_SHORT).show();
	}

	public View.OnClickListener searchMessage(final Context context) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity) context).startActivityForResult(
						new Intent(context, GroupSearchMessageActivity.class)
								.putExtra("groupId", huanxinId),
						414);

			}
		};
	}

	public View.OnClickListener shareFile(final Context context) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context.startActivity(new Intent(context,
						ChatFileActivity.class).putExtra("to_user_id",
						huanxinId));

			}
		};
	}

	public void updateNotification(final Context context, boolean isOn) {
		HashMap<String, String> map = new HashMap<String, String>();
		// The placeholders are positional, so group g1 with isOn false gives
		// /im/groups/g1/notification/off; the request body map is empty.
		String url = String.format(Constant.BASEURL
				+ "/im/groups/%1$s/notification/%2$s", groupId, isOn ? "on"
				: "off");
		MyAsyncHttp.put(context, url, map, 100, new JsonCallback() {

			@Override
			public void onBefore(int id) {
				if (getmMvpView() != null) getmMvpView().showProgress();
			}

			@Override
			public void onAfter(int id) {
				if (getmMvpView() != null) getmMvpView().dismissProgress();
			}

			@Override
			public void onResponse(final String response, int id) {
				Log.e("---", response);

				// Reloads every group so the stored do-not-disturb list matches the new server
				// setting.
				GroupDetailModel.getGroups(context);

			}

			@Override
			public void onError(Exception e, int id) {

			}
		});

	}

	public void rmGroupMembers(final Context context, String userId) {
		// For example, g1 and u7 give /im/groups/g1/members/u7; on success the member list is
		// reloaded, and on failure nothing happens.
		String url = String.format(Constant.BASEURL
				+ "/im/groups/%1$s/members/%2$s", groupId, userId);
		MyAsyncHttp.delete(context, url, 100, new JsonCallback() {

			@Override
			public void onBefore(int id) {
				if (getmMvpView() != null) getmMvpView().showProgress();
			}

			@Override
			public void onAfter(int id) {
				if (getmMvpView() != null) getmMvpView().dismissProgress();
			}

			@Override
			public void onError(Exception e, int id) {

			}

			@Override
			public void onResponse(String response, int id) {
				Log.e("---", "成功");
				getGroupMembers(context);
			}
		});
	}

	/**
	 * Uses only its arguments, not the presenter's fields, so huanxinId here is the member's and
	 * not the group's.
	 */
	public void toUserInfo(Context context, String userId, String huanxinId) {
		context.startActivity(new Intent(context, UserInfoActivity.class)
				.putExtra("to_user_id", userId)
				.putExtra("huanxinId", huanxinId));
	}


	public View.OnClickListener updateGroupName(final Context context, final String oldGroupName) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EdittextFragmentDialog dialog = new EdittextFragmentDialog();
				Bundle bundle = new Bundle();
				bundle.putString("oldName",oldGroupName);
				dialog.setArguments(bundle);
				dialog.setDialogState(GroupDetailPersenter.this,context);
				// getmMvpView is not null-checked here, so the view must still be attached when
				// the button is clicked.
				dialog.show(getmMvpView().getMineFragmentManager(), "a");
			}
		};
	}

	@Override
	public void confirm(Context context, final String input) {
		// On success the new name is shown and broadcast as EventBusGroupName; on failure the old
		// name stays.
		mGroupDetailModel.updateGroupName(context,groupId,input,
				new JsonCallback() {

					@Override
					public void onBefore(int id) {
						if (getmMvpView() != null) getmMvpView().showProgress();
					}

					@Override
					public void onAfter(int id) {
						if (getmMvpView() != null) getmMvpView().dismissProgress();
					}

					@Override
					public void onError(Exception e, int id) {

					}

					@Override
					public void onResponse(final String response, int id) {
						if (getmMvpView() != null) getmMvpView().setGroupName(input);
						EventBusGroupName eventbus = new EventBusGroupName(input);
						EventBus.getDefault().post(eventbus);

					}
				});

	}

	/**
	 * Cancelling the dialog needs no action.
	 */
	@Override
	public void cancle() {
		
	}


}
