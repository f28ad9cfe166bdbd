/*
 * Shows the details of one chat partner and the actions on that chat. onCreate reads a type code
 * and a ChatParamBean from the intent and closes at once when the bean is missing. Otherwise it
 * binds the views and asks UserModel for the user's info by chat ID. Only after that response is
 * parsed does setUI fill the header, label the state button by type and attach the listeners that
 * open the profile, open the chat files and clear the history. Results from the profile and
 * message-search screens are passed back to the caller and end this screen.
 */
package com.alrovan.icmp.demo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.allen.library.SuperTextView;
import com.google.gson.Gson;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.easeui.widget.EaseAlertDialog;
import com.hyphenate.easeui.widget.EaseImageView;
import com.alrovan.icmp.demo.bean.ChatParamBean;
import com.alrovan.icmp.demo.bean.EventBusReAdd;
import com.alrovan.icmp.demo.bean.UserInfoBean;
import com.alrovan.icmp.demo.huanxinutil.HuanxinUtil;
import com.alrovan.icmp.demo.huanxinutil.ImageUtil;
import com.alrovan.icmp.demo.huanxinutil.JsonCallback;
import com.alrovan.icmp.demo.model.UserModel;

import de.greenrobot.event.EventBus;

public class ChatDetailsActivity extends BaseActivity {

    /**
     * A value of 1 labels the button for messaging and 2 for adding or deleting a friend; any
     * other value leaves the label as laid out.
     */
    private int mType;
    private Button btn_state;
    /**
     * Its chat ID drives the user-info request, while its to_user_id keys the conversation, the
     * file list and the message search.
     */
    private ChatParamBean mContacts;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId("activity_chat_details"));
        handleData();
        if (mContacts == null) {
            finish();
            return;
        }
        initView();
        baseinfo(mContacts.getChatId());
    }


    private void handleData(){
        Intent intent = getIntent();
        // A missing type extra falls back to 1, the messaging label.
        mType = intent.getIntExtra("type", 1);
        mContacts = (ChatParamBean) intent.getSerializableExtra("bean");
    }


    /**
     * 清空聊天记录
     */
    private void clearHistory() {
        // The conversation is fetched as a single chat under to_user_id; when none exists locally,
        // the refresh event and toast still follow.
        EMConversation conversation = EMClient.getInstance().chatManager()
                .getConversation(mContacts.getTo_user_id(),  EMConversation.EMConversationType.Chat);
        if (conversation != null) {
            conversation.clearAllMessages();
        }
        EventBus.getDefault().post(new EventBusReAdd("refresh",null,null));
        Toast.makeText(ChatDetailsActivity.this, getStringId("messages_are_empty"), Toast.LENGTH_SHORT).show();
    }



    private void message(){
        btn_state.setText("发消息");
    }


    private void friend(){
        btn_state.setText("删除好友");
    }

    private void stranger(){
        btn_state.setText("添加好友");
    }

    /**
     * Bound in initView but given click listeners only in setUI, once user info has arrived.
     */
    SuperTextView st_clear;
    SuperTextView st_file;
    private void initView(){
        btn_state = (Button) findViewById(getId("btn_state"));
        st_file = (SuperTextView) findViewById(getId("st_file"));
        st_clear	 = (SuperTextView) findViewById(getId("st_clear"));
    }


    @Override
    public void back(View view) {
        finish();
    }

    /**
     * 网络请求 个人信息显示
     */
    private void baseinfo(String userId) {

        UserModel.get().baseinfo(this, userId, new JsonCallback() {
            @Override
            public void onBefore(int id) {
                // Paired with the dismissProgress call in onAfter.
                HuanxinUtil.get().showProgress(ChatDetailsActivity.this);
            }

            @Override
            public void onAfter(int id) {
                HuanxinUtil.get().dismissProgress();
            }

            @Override
            public void onResponse(String response, int id) {
                // A null parse result leaves the header and button untouched and attaches no
                // listeners.
                UserInfoBean userInfoBean = new Gson().fromJson(response, UserInfoBean.class);
                if (userInfoBean != null) setUI(userInfoBean);
            }

            @Override
            public void onError(Exception e, int id) {
                // On failure only the stack trace is printed, so the screen stays without data and
                // its rows do nothing when tapped.
                e.printStackTrace();
            }
        });
    }

    /**
     * 刷新UI
     */
    private void setUI(UserInfoBean userInfoBean){
        EaseImageView iv_avatar = (EaseImageView) findViewById(getId("iv_avatar"));
        ImageUtil.loadCircleImage(ChatDetailsActivity.this,  userInfoBean.getHeadImageContent(), iv_avatar,userInfoBean.getName());
        TextView tv_name = (TextView)findViewById(getId("tv_name"));
        tv_name.setText(userInfoBean.getName());
        TextView tv_account = (TextView)findViewById(getId("tv_account"));
        tv_account.setText("账号："+userInfoBean.getAccount());
        RelativeLayout rl_head = (RelativeLayout) findViewById(getId("rl_head"));


        // Example: with type 2 and a status code of 1 the button reads 删除好友, and any other code
        // gives 添加好友.
        switch (mType) {

            case 1:
                message();
                break;

            case 2:
                // A status object missing from the response would throw here; the catch prints it
                // and leaves the button label unchanged.
                try {
                    if (userInfoBean.getStatus().getCode() == 1) {
                        friend();
                    } else {
                        stranger();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

        }

        /**
         * 查看个人信息
         */
        rl_head.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 413 ties the profile screen's result to onActivityResult, which
                // then closes this screen as well.
                startActivityForResult(new Intent(ChatDetailsActivity.this, UserInfoActivity.class)
                        .putExtra("bean",userInfoBean),413);

            }
        });

        /**
         * 查找聊天文件
         */
        st_file.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ChatDetailsActivity.this, ChatFileActivity.class).putExtra("to_user_id",mContacts.getTo_user_id()));
            }
        });

        /**
         * 清空聊天记录
         */
        st_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    String msg = getResources().getString(getStringId("sure_to_empty_this"));

                    new EaseAlertDialog(ChatDetailsActivity.this, null, msg, null, new EaseAlertDialog.AlertDialogUser() {
                        @Override
                        public void onResult(boolean isCancel, Bundle bundle) {
                            // The history is cleared only when the dialog reports true as its
                            // first argument; any other result keeps the messages.
                            if (isCancel) {
                                clearHistory();
                            }
                        }
                    }, true).show();
            }
        });
    }

    public void search(View view) {
        // The single chat's to_user_id is passed under the groupId key, and request code 414
        // routes the result back through onActivityResult.
        startActivityForResult(new Intent(this,GroupSearchMessageActivity.class).putExtra("groupId",mContacts.getTo_user_id()),414);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK, and request codes other than 413 and 414, are ignored and
        // this screen stays open.
        if (resultCode == RESULT_OK) {
            if (requestCode == 413) {
                setResult(RESULT_OK);
                finish();
            }else if(requestCode==414){
                // search_flag is added to the search screen's own result data, so the caller of
                // this screen receives both.
                data.putExtra("search_flag",true);
                setResult(RESULT_OK,data);
                finish();
            }

        }
    }

}
