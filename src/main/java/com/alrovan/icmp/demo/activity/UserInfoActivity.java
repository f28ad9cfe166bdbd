/*
 * Shows the profile of a one-to-one chat contact and lets the user act on it. The profile comes
 * either ready-made as a serialized "bean" extra or from a remote lookup keyed by the "to_user_id"
 * extra, whose JSON is parsed with Gson. Both paths end in setUI, which fills the views, wires the
 * chat-file and clear-history rows, and builds a title-bar action from the contact's status code.
 * That action either deletes the contact over HTTP, then clears the local conversation and
 * finishes with RESULT_OK, or posts a friend request and greys out the action.
 */
package com.alrovan.icmp.demo.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.allen.library.SuperTextView;
import com.google.gson.Gson;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.easeui.widget.EaseAlertDialog;
import com.hyphenate.easeui.widget.EaseImageView;
import com.hyphenate.easeui.widget.EaseTitleBar;
import com.alrovan.icmp.demo.bean.UserInfoBean;
import com.alrovan.icmp.demo.huanxinutil.Constant;
import com.alrovan.icmp.demo.huanxinutil.HuanxinUtil;
import com.alrovan.icmp.demo.huanxinutil.ImageUtil;
import com.alrovan.icmp.demo.huanxinutil.JsonCallback;
import com.alrovan.icmp.demo.huanxinutil.MyAsyncHttp;
import com.alrovan.icmp.demo.model.UserModel;

import java.util.HashMap;

/**
 * 单聊User信息
 */
public class UserInfoActivity extends BaseActivity {
    EaseTitleBar title_bar;
    /**
     * Title-bar action label. It is created only in initTitleRight and reused by addFriend's
     * success callback to disable it.
     */
    TextView tvState;
    String huanxinId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId("activity_chat_detail"));
        // The bean extra takes priority over to_user_id, and when it is present no network request
        // is made.
        if (getIntent().getSerializableExtra("bean") != null) {
            UserInfoBean user = (UserInfoBean) getIntent().getSerializableExtra("bean");
            if (user != null)
                setUI(user);
        } else {
            String to_user_id = getIntent().getStringExtra("to_user_id");
            huanxinId = getIntent().getStringExtra("huanxinId");
            // With neither a bean nor an id there is nothing to show, so the screen closes at
            // once. The return keeps baseinfo from running after finish.
            if (TextUtils.isEmpty(to_user_id)) {
                finish();
                return;
            }
            baseinfo(to_user_id);
        }
    }

    /**
     * Fetches the profile for the given id. Progress is shown in onBefore and hidden in onAfter,
     * and only a successful response reaches setUI.
     */
    private void baseinfo(final String to_user_id) {
        UserModel.get().baseinfo(this, to_user_id, new JsonCallback() {
            @Override
            public void onBefore(int id) {
                HuanxinUtil.get().showProgress(UserInfoActivity.this);
            }

            @Override
            public void onAfter(int id) {
                HuanxinUtil.get().dismissProgress();
            }

            @Override
            public void onResponse(String response, int id) {
                // The whole response body is parsed as the user object itself, with no wrapper
                // unpacked first.
                UserInfoBean userEntity = new Gson().fromJson(response, UserInfoBean.class);
                setUI(userEntity);
            }

            @Override
            public void onError(Exception e, int id) {
                e.printStackTrace();
                Toast.makeText(UserInfoActivity.this, "获取信息失败", Toast.LENGTH_SHORT).show();
            }

        });
    }

    /**
     * Binds every profile field and both row listeners. View ids are looked up by name through
     * getId, so the layout must define each of these names.
     */
    private void setUI(final UserInfoBean userEntity) {
        EaseImageView iv_avatar = findViewById(getId("iv_avatar"));
        ImageUtil.loadCircleImage(this, userEntity.getHeadImageContent(), iv_avatar, userEntity.getName());
        ((TextView) findViewById(getId("tv_name"))).setText(userEntity.getName());
        ((TextView) findViewById(getId("tv_account"))).setText("账号：" + userEntity.getAccount());
        SuperTextView st_sex = findViewById(getId("st_sex"));
        // A null sex shows as undisclosed. Otherwise code 0 shows female and any other code shows
        // male, so a code of 1 shows male.
        if (userEntity.getSex() != null)
            st_sex.setRightString(userEntity.getSex().getCode() == 0 ? "女" : "男");
        else
            st_sex.setRightString("保密");
        SuperTextView st_phone = findViewById(getId("st_phone"));
        st_phone.setRightString(userEntity.getPhone());
        SuperTextView st_mail = findViewById(getId("st_mail"));
        st_mail.setRightString(userEntity.getEmail());
        SuperTextView st_from = findViewById(getId("st_from"));
        st_from.setRightString(userEntity.getJobName());
        SuperTextView st_file = findViewById(getId("st_file"));
        SuperTextView st_clear = findViewById(getId("st_clear"));
        st_file.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The account, not the id, is passed as to_user_id to the chat-file screen.
                startActivity(new Intent(UserInfoActivity.this, ChatFileActivity.class)
                        .putExtra("to_user_id", userEntity.getAccount()));
            }
        });
        st_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg = getResources().getString(getStringId("sure_to_empty_this"));
                new EaseAlertDialog(UserInfoActivity.this, null, msg, null, new EaseAlertDialog.AlertDialogUser() {
                    @Override
                    public void onResult(boolean confirmed, Bundle bundle) {
                        if (confirmed) {
                            // History is cleared only after the user confirms the dialog.
                            clearHistory(userEntity.getAccount());
                        }
                    }
                }, true).show();
            }
        });
        title_bar = findViewById(getId("title_bar"));
        // Runs last because it needs title_bar, which is assigned just above.
        initTitleRight(userEntity);
    }


    /**
     * 联系人状态 0：已添加 3：未添加 4：本人
     */
    private void initTitleRight(final UserInfoBean userEntity) {
        // Any exception here, such as one from a null status, is only logged and ends the method.
        try {
            // Returning here for the user's own profile happens before tvState is created, so in
            // that case tvState stays null.
            if (userEntity.getStatus().getCode() == 4)
                return;
            tvState = new TextView(this);
            tvState.setTextColor(Color.parseColor("#118be2"));
            tvState.setTextSize(16);
            if (userEntity.getStatus().getCode() == 0) {
                tvState.setText("删除好友");
                tvState.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        deleteFriend(userEntity.getId(), userEntity.getAccount());
                    }
                });
            } else if (userEntity.getStatus().getCode() == 3) {
                tvState.setText("添加好友");
                tvState.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        addFriend(userEntity.getId(), 0);
                    }
                });
            }
            // Reached for any status except 4. For codes other than 0 and 3, the label is still
            // added, but empty and without a listener.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            layoutParams.setMargins(0, 0, 40, 0);
            tvState.setLayoutParams(layoutParams);
            // Existing right-side views are removed so only this label shows there. The right
            // layout is then pinned to the parent's right edge at full height.
            title_bar.getRightLayout().removeAllViews();
            title_bar.getRightLayout().addView(tvState);
            RelativeLayout.LayoutParams layoutRight = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutRight.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            title_bar.getRightLayout().setLayoutParams(layoutRight);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * contactsId goes into the DELETE path and userId names the local conversation to clear. For
     * example, contactsId 42 gives BASEURL + "/im/contacts/42".
     */
    private void deleteFriend(final String contactsId, final String userId) {
        new EaseAlertDialog(this, null, "删除好友同时将删除聊天记录，确定要删除吗？", null, new EaseAlertDialog.AlertDialogUser() {
            @Override
            public void onResult(boolean confirmed, Bundle bundle) {
                if (confirmed) {
                    MyAsyncHttp.delete(UserInfoActivity.this, String.format(Constant.BASEURL + "/im/contacts/%s", contactsId),
                            100, new JsonCallback() {
                                @Override
                                public void onBefore(int id) {
                                    HuanxinUtil.get().showProgress(UserInfoActivity.this);
                                }

                                @Override
                                public void onAfter(int id) {
                                    HuanxinUtil.get().dismissProgress();
                                }

                                @Override
                                public void onResponse(String response, int id) {
                                    Toast.makeText(UserInfoActivity.this, "删除成功", Toast.LENGTH_LONG).show();
                                    // Local history is cleared only after the server accepts the
                                    // delete. RESULT_OK then reports the removal to the caller
                                    // before the screen closes.
                                    clearHistory(userId);
                                    setResult(RESULT_OK);
                                    finish();
                                }

                                @Override
                                public void onError(Exception e, int id) {
                                    Toast.makeText(UserInfoActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
                                }
                            });
                }
            }
        }, true).show();
    }

    /**
     * Posts a friend request with toUserId and type as parameters. This screen always sends type
     * 0.
     */
    private void addFriend(String userId, final int type) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("toUserId", userId);
        params.put("type", type);
        MyAsyncHttp.post(this, Constant.BASEURL + "/im/contacts/application", params,
                100, new JsonCallback() {
                    @Override
                    public void onBefore(int id) {
                        HuanxinUtil.get().showProgress(UserInfoActivity.this);
                    }

                    @Override
                    public void onAfter(int id) {
                        HuanxinUtil.get().dismissProgress();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Toast.makeText(UserInfoActivity.this, "请求已发送", Toast.LENGTH_LONG).show();
                        // Disabling the label blocks a repeat request. tvState is non-null here
                        // because this call is only reachable from the label's own listener.
                        tvState.setEnabled(false);
                        tvState.setTextColor(ContextCompat.getColor(UserInfoActivity.this, getColorId("gray_normal")));
                    }

                    @Override
                    public void onError(Exception e, int id) {
                        Toast.makeText(UserInfoActivity.this, "请求发送失败", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * 清空聊天记录
     */
    private void clearHistory(String userName) {
        // Looks up the local one-to-one conversation by account name. A null result means there is
        // no stored conversation, so nothing is cleared.
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(userName, EMConversation.EMConversationType.Chat);
        if (conversation != null) {
            conversation.clearAllMessages();
        }
    }

    public void sendMessage(View v){}
}
