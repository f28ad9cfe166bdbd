/*
 * Lets the user pick people or groups, depending on the int "type" extra, and either returns the
 * picks to the caller or forwards a message into ChatActivity. onCreate reads the extras and sets
 * the title and confirm button for the mode. For modes below TYPE_FORWARDGROUP it loads contacts
 * (isSingle) or group members; the group-forward mode loads groups from initView instead. Each
 * loader fills its own bean list, then calls setUI, which turns that list into sorted EaseUser
 * rows and wires the row taps and the confirm button. Forward mode can open a second instance in
 * group-forward mode with request code flag, and it closes itself when that instance reports
 * RESULT_OK.
 */
package com.alrovan.icmp.demo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.allen.library.SuperTextView;
import com.google.gson.Gson;
import com.hyphenate.easeui.adapter.EaseContactAdapter;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.widget.EaseAlertDialog;
import com.hyphenate.easeui.widget.EaseSidebar;
import com.alrovan.icmp.demo.bean.ChatParamBean;
import com.alrovan.icmp.demo.bean.ContactsBean;
import com.alrovan.icmp.demo.bean.GroupBean;
import com.alrovan.icmp.demo.bean.GroupMemberBean;
import com.alrovan.icmp.demo.huanxinutil.Constant;
import com.alrovan.icmp.demo.huanxinutil.HuanxinUtil;
import com.alrovan.icmp.demo.huanxinutil.JsonCallback;
import com.alrovan.icmp.demo.huanxinutil.MyAsyncHttp;
import com.alrovan.icmp.demo.model.ContactModel;
import com.alrovan.icmp.demo.model.GroupModel;
import com.alrovan.plugin.huanxin.HuanXinPlugin;

import java.io.File;
import java.text.CollationKey;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectContactsActivity extends BaseActivity {

	EaseContactAdapter contactAdapter;

	ListView listView;
	EaseSidebar sidebar;
	private List<EaseUser> contactList;
	private ArrayList<EaseUser> mChoiceList;
	private ArrayList<ContactsBean> mListContacts;
	private ArrayList<GroupMemberBean> mListMembers;
	private ArrayList<GroupBean> groupBeans;
	private TextView btn_confirm, tv_title;
	String forward_msg_id;
	ChatParamBean mChatParamBean;
	/**
	 * Mode codes carried in the "type" extra. TYPE_FORWARDGROUP is the highest, so "<
	 * TYPE_FORWARDGROUP" selects every person-based mode.
	 */
	private final int TYPE_ATFLAG = 1, TYPE_GROUPADD = 2, TYPE_GROUPDELETE = 3,
			TYPE_FORWARD = 4, TYPE_VIDEOADD = 5, TYPE_FORWARDGROUP = 6;
	/**
	 * flag is the request code for the nested group-forward picker, and onActivityResult matches
	 * against it.
	 */
	private int mType, flag = 8900;
	boolean isSingle = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId("activity_select_contacts"));
		handleData();
		initView();
		// Group-forward mode skips both loaders here because initView has already started
		// getGroups.
		if (mType < TYPE_FORWARDGROUP)
			if (isSingle) {
				getContacts();
			} else {
				String groupId = getIntent().getStringExtra("groupId");
				getGroupMember(groupId);
			}
	}

	private void handleData() {
		// With no "type" extra the screen behaves as TYPE_GROUPADD.
		mType = getIntent().getIntExtra("type", TYPE_GROUPADD);
		isSingle = getIntent().getBooleanExtra("isSingle", false);
		mChoiceList = new ArrayList<>();
		groupBeans = new ArrayList<>();
	}

	private void initView() {
		tv_title = (TextView) findViewById(getId("tv_title"));
		btn_confirm = (TextView) findViewById(getId("btn_confirm"));
		listView = (ListView) findViewById(getId("list"));
		sidebar = (EaseSidebar) findViewById(getId("sidebar"));
		// Both forward modes hide the confirm button, because a choice is made by tapping a row
		// and confirming in a dialog.
		switch (mType) {
			case TYPE_ATFLAG:
				tv_title.setText("选择要提醒的人");
				btn_confirm.setVisibility(View.VISIBLE);
				btn_confirm.setText(getStringId("all_members"));
				break;
			case TYPE_GROUPADD:
				tv_title.setText("选择联系人");
				btn_confirm.setVisibility(View.VISIBLE);
				btn_confirm.setText("确定");
				break;
			case TYPE_GROUPDELETE:
				tv_title.setText("聊天成员");
				btn_confirm.setVisibility(View.VISIBLE);
				btn_confirm.setText("删除");
				break;
			case TYPE_FORWARD:
				forward_msg_id = getIntent().getStringExtra("forward_msg_id");
				mChatParamBean = (ChatParamBean) getIntent().getSerializableExtra("bean");
				tv_title.setText("选择要转发的人");
				btn_confirm.setVisibility(View.GONE);
				LinearLayout list_head = (LinearLayout) findViewById(getId("list_head"));
				SuperTextView stvChangeGroup = (SuperTextView) findViewById(getId("stv_change_group"));
				list_head.setVisibility(View.VISIBLE);
				// Opens another instance in group-forward mode with the same message id and chat
				// bean. If it returns RESULT_OK, onActivityResult closes this screen too.
				stvChangeGroup.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(SelectContactsActivity.this, SelectContactsActivity.class);
						intent.putExtra("forward_msg_id", forward_msg_id);
						intent.putExtra("type", TYPE_FORWARDGROUP);
						intent.putExtra("bean", mChatParamBean);
						intent.putExtra("isSingle", false);
						startActivityForResult(intent, flag);
					}
				});
				break;
			case TYPE_VIDEOADD:
				tv_title.setText("选择联系人");
				btn_confirm.setVisibility(View.VISIBLE);
				btn_confirm.setText("确定");
				break;
			case TYPE_FORWARDGROUP:
				forward_msg_id = getIntent().getStringExtra("forward_msg_id");
				mChatParamBean = (ChatParamBean) getIntent().getSerializableExtra("bean");
				tv_title.setText("选择要转发的群");
				btn_confirm.setVisibility(View.GONE);
				getGroups();
				break;
		}
	}

	//获取群列表
	public void getGroups() {
		// Requests the group list and parses the reply as a JSON array of GroupBean. The error,
		// before and after callbacks are empty, so a failed request leaves the screen without an
		// adapter.
		MyAsyncHttp.get(this,Constant.BASEURL+"/im/groups",100, new JsonCallback() {
			@Override
			public void onAfter(int id) {

			}

			@Override
			public void onBefore(int id) {

			}

			@Override
			public void onError(Exception e, int id) {

			}

			@Override
			public void onResponse(String response, int id) {
				try {
					JSONArray jsonArray = new JSONArray(response);
					// The list is replaced on each response, so a repeated reply does not
					// duplicate rows.
					groupBeans = new ArrayList<>();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						GroupBean bean = new Gson().fromJson(jsonObject.toString(), GroupBean.class);
						groupBeans.add(bean);
						// setUI runs after every group is added, so the adapter is rebuilt once
						// per group and the last run shows the full list.
						if (groupBeans.size() > 0) {
							setUI();
						}
					}

					try {
						// Any exception from the plugin call is swallowed, so it cannot interrupt
						// the response handler.
						HuanXinPlugin.get().onMessageReceived(new ArrayList<>());
					} catch (Exception e) {

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

	}

	public void confirm(View view) {
	}

	/**
	 * The "existName" list, the shared mChoiceList and the "count" extra (0 if absent) go to the
	 * adapter together with the sorted rows.
	 */
	private void setUI() {
		ArrayList<String> exists = getIntent().getStringArrayListExtra(
				"existName");
		if (exists == null)
			exists = new ArrayList<>();
		handeleList();
		contactAdapter = new EaseContactAdapter(this, getLayoutId("ease_row_contact"),
				contactList, mType, exists, mChoiceList,getIntent().getIntExtra("count",0));
		listView.setAdapter(contactAdapter);
		sidebar.setListView(listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row positions index contactList, the same list the adapter was built from, so a
				// tap maps to the row shown.
				itemClickByType(contactList.get(position));
			}
		});

		btn_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In mention mode the button means "everyone". It returns "@flag" = "atall"
				// whatever has been picked.
				if (mType == TYPE_ATFLAG) {
					setResult(RESULT_OK, new Intent().putExtra("@flag", "atall"));
					finish();
				} else if (mChoiceList != null && mChoiceList.size() > 0) {
					String[] strings = new String[mChoiceList.size()];
					// Nicknames build up with a leading space each, so picks "Ann" and "Bo" give "
					// Ann Bo". strings keeps their usernames in the same order.
					String name = "";
					for (int i = 0; i < mChoiceList.size(); i++) {
						strings[i] = mChoiceList.get(i).getUsername();
						name += " " + mChoiceList.get(i).getNickname();
					}
					setResult(RESULT_OK,
							new Intent().putExtra("list", strings).putExtra("name", name).
									putExtra("members",mChoiceList));
				}
				finish();
			}
		});

	}

	/**
	 * sort by a-z
	 */
	private void handeleList() {
		// The list is rebuilt from whichever source list matches the mode, so repeated setUI calls
		// never stack rows.
		contactList = new ArrayList<>();
		if (mType < TYPE_FORWARDGROUP) {
			if (isSingle) {
				for (ContactsBean bean : mListContacts) {
					EaseUser user;
					// Only group-add mode uses the contact's user id as the row username; other
					// modes use the account. The chat id is the user id in every case.
					if (mType == TYPE_GROUPADD) {
						user = new EaseUser(bean.getToUserId());
					} else {
						user = new EaseUser(bean.getToAccount());
					}
					user.setChatId(bean.getToUserId());
					user.setNickname(bean.getRemark());
					user.setAvatar(bean.getHeadImage());
					// The sort key is getSpells of the trimmed remark.
					user.setInitialLetter(HuanxinUtil.get().getSpells(bean.getRemark().trim()));
					contactList.add(user);
				}
			} else {
				for (GroupMemberBean bean : mListMembers) {
					EaseUser user = new EaseUser(bean.getAccount());
					user.setChatId(bean.getMemberId());
					user.setNickname(bean.getRemark());
					user.setAvatar(bean.getHeadImage());
					user.setInitialLetter(HuanxinUtil.get().getSpells(bean.getRemark().trim()));
					contactList.add(user);
				}
			}
		} else if (mType == TYPE_FORWARDGROUP) {
			// Group rows take the group id as username and the record id as chat id. No initial
			// letter is set for them.
			for (GroupBean bean : groupBeans) {
				EaseUser user = new EaseUser(bean.getGroupId());
				user.setAvatar(bean.getHeadImage());
				user.setNickname(bean.getGroupName());
				user.setChatId(bean.getId());
				contactList.add(user);
			}
		}
		// Rows are ordered by comparing initial letters with the default-locale Collator, not by
		// raw char codes.
		Collections.sort(contactList, new Comparator<EaseUser>() {

			@Override
			public int compare(EaseUser lhs, EaseUser rhs) {
				Collator instance = Collator.getInstance();
				CollationKey key = instance.getCollationKey(lhs.getInitialLetter());
				CollationKey key2 = instance.getCollationKey(rhs.getInitialLetter());
				return key.compareTo(key2);
			}
		});
	}

	/**
	 * Only mention, forward and group-forward modes act on a tap. In other modes a tap does
	 * nothing here.
	 */
	private void itemClickByType(final EaseUser easeUser) {
		if (mType == TYPE_ATFLAG) {
			setResult(RESULT_OK, new Intent().putExtra("name", easeUser.getNickname()).putExtra("userId", easeUser.getUsername()));
			finish();
		} else if (mType == TYPE_FORWARD) {
			// The confirm_forward_to string is formatted with the target's nickname. The forward
			// happens only if the user confirms.
			new EaseAlertDialog(this, null, getString(getStringId("confirm_forward_to"), easeUser.getNickname()), null,
					new EaseAlertDialog.AlertDialogUser() {
						@Override
						public void onResult(boolean confirmed, Bundle bundle) {
							if (confirmed) {
								// 跳转到聊天界面
								if (easeUser == null) {
									return;
								}
								try {
									// Closes any ChatActivity held in the static activityInstance.
									// An exception, such as no instance, is ignored, and a new
									// chat screen opens either way.
									ChatActivity.activityInstance.finish();
								} catch (Exception e) {
								}
								Intent intent = new Intent(SelectContactsActivity.this, ChatActivity.class);
								// Chat type 1 marks a one-to-one target; the group branch sends 2.
								intent.putExtra("type", 1);
								intent.putExtra("forward_msg_id", forward_msg_id);
								// The bean received in the intent is changed in place to point at
								// the picked target, then sent to ChatActivity as JSON.
								mChatParamBean.setTo_user_id(easeUser.getUsername());
								mChatParamBean.setTo_username(easeUser.getNickname());
								mChatParamBean.setTo_headportrait(easeUser.getAvatar());
								mChatParamBean.setChatId(easeUser.getChatId());

								intent.putExtra("bean", new Gson().toJson(mChatParamBean));
								startActivity(intent);
								finish();
							}

						}
					}, true).show();
		} else if (mType == TYPE_FORWARDGROUP) {
			new EaseAlertDialog(this, null, getString(getStringId("confirm_forward_to"), easeUser.getNickname()), null,
					new EaseAlertDialog.AlertDialogUser() {
						@Override
						public void onResult(boolean confirmed, Bundle bundle) {
							if (confirmed) {
								// 跳转到聊天界面
								if (easeUser == null) {
									return;
								}
								try {
									ChatActivity.activityInstance.finish();
								} catch (Exception e) {
								}
								Intent intent = new Intent(SelectContactsActivity.this, ChatActivity.class);
								// Chat type 2 marks a group target for ChatActivity.
								intent.putExtra("type", 2);
								intent.putExtra("forward_msg_id", forward_msg_id);
								mChatParamBean.setTo_user_id(easeUser.getUsername());
								mChatParamBean.setTo_username(easeUser.getNickname());
								mChatParamBean.setTo_headportrait(easeUser.getAvatar());
								mChatParamBean.setChatId(easeUser.getChatId());

								intent.putExtra("bean", new Gson().toJson(mChatParamBean));
								startActivity(intent);
								// RESULT_OK tells a forward-mode parent that launched this screen
								// with flag to finish as well.
								setResult(RESULT_OK);
								finish();
							}

						}
					}, true).show();
		}
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the nested group picker's request code closes this screen; other results are
		// ignored.
		if (resultCode == RESULT_OK && requestCode == flag) {
			finish();
		}
	}

	private void getGroupMember(final String groupId) {
		// Loads the members of the group named in the "groupId" extra.
		GroupModel.get().getGroupMembers(this, groupId, new JsonCallback() {

			@Override
			public void onBefore(int id) {

			}

			@Override
			public void onError(Exception e, int id) {

			}

			@Override
			public void onAfter(int id) {

			}

			@Override
			public void onResponse(String response, int id) {
				try {
					JSONArray jsonArray = new JSONArray(response);
					mListMembers = new ArrayList<>();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = (JSONObject) jsonArray.get(i);
						GroupMemberBean bean = new Gson().fromJson(jsonObject.toString(), GroupMemberBean.class);
						// A member with no head image gets an avatar generated from the nickname,
						// and that file's path is stored as the head image.
						if (TextUtils.isEmpty(bean.getHeadImage())) {
							File file = HuanxinUtil.get().generateAvatar(
									SelectContactsActivity.this, bean.getNickName());
							bean.setHeadImage(file.getPath());
						}
						mListMembers.add(bean);
					}
					// The UI is built and the member list cached under groupId in HuanxinUtil only
					// when at least one member came back. An empty reply leaves the list unbound.
					if (mListMembers.size() > 0) {
						setUI();
						HuanxinUtil.get().getGroupMemberMap().put(groupId, mListMembers);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

	}

	private void getContacts() {
		// Loads the user's contacts. Errors are only printed, so the list stays empty.
		ContactModel.get().getContacts(this, new JsonCallback() {
			@Override
			public void onBefore(int id) {

			}

			@Override
			public void onError(Exception e, int id) {
				e.printStackTrace();
			}

			@Override
			public void onAfter(int id) {

			}

			@Override
			public void onResponse(String response, int id) {
				try {
					JSONArray jsonArray = new JSONArray(response);
					mListContacts = new ArrayList<>();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = (JSONObject) jsonArray.get(i);
						ContactsBean contactsBean = new Gson().fromJson(jsonObject.toString(), ContactsBean.class);
						mListContacts.add(contactsBean);
					}
					// As with members, an empty contact array never reaches setUI, so no adapter
					// is attached.
					if (mListContacts.size() > 0) {
						setUI();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

}
