/*
 * Shows a chat group's settings screen: a grid of up to fourteen member avatars plus an
 * all-members cell, the group name, a message-block switch, history clearing, and exit or dissolve
 * buttons. onCreate wires the views, registers a GroupChangeListener with the EMClient group
 * manager, and asks the GroupDetailPersenter to load members. The presenter's member list is the
 * shared state that the grid, the switch and the owner check all read. Actions go through the
 * presenter, which createPresenter builds from the launching intent's groupId and huanxinId. The
 * view methods implemented here let the presenter redraw, show progress, rename or close the
 * screen. onDestroy removes the group listener, unregisters from EventBus and clears the static
 * instance.
 */
package com.alrovan.icmp.demo.activity;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allen.library.SuperTextView;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMucSharedFile;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.ui.EaseGroupListener;
import com.hyphenate.easeui.widget.EaseAlertDialog;
import com.hyphenate.easeui.widget.EaseExpandGridView;
import com.hyphenate.easeui.widget.EaseSwitchButton;
import com.hyphenate.easeui.widget.EaseTitleBar;
import com.hyphenate.util.EMLog;
import com.alrovan.icmp.demo.bean.EventBusReAdd;
import com.alrovan.icmp.demo.bean.GroupMemberBean;
import com.alrovan.icmp.demo.huanxinutil.HuanxinUtil;
import com.alrovan.icmp.demo.huanxinutil.ImageUtil;
import com.alrovan.icmp.demo.presenter.GroupDetailPersenter;
import com.alrovan.icmp.demo.presenter.interfaces.GroupDetailViewInterface;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupDetailsActivity extends AbstractMvpActivity<GroupDetailViewInterface, GroupDetailPersenter>
        implements View.OnClickListener, GroupDetailViewInterface {

    String TAG = "GroupDetailsActivity";
    /**
     * onActivityResult matches this code to handle the members chosen on the add-member screen.
     */
    private static final int REQUEST_CODE_ADD_USER = 0;
    private static final int REQUEST_CODE_SET_GROUP_NAME = 5;

    private EaseExpandGridView userGridview;
    private RelativeLayout rl_switch_block_groupmsg;
    private Button exitBtn;
    private Button deleteBtn;
    private EaseTitleBar title_bar;
    private EaseSwitchButton switchButton;
    private RelativeLayout clearAllHistory;
    private GridAdapter membersAdapter;
    private SuperTextView st_share_files, st_search_meessage;


    /**
     * Set to this screen in initView and reset to null in onDestroy.
     */
    public static GroupDetailsActivity instance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId("em_activity_group_details"));

        initView();
        // The same object is kept in groupChangeListener so that onDestroy can remove exactly this
        // listener.
        groupChangeListener = new GroupChangeListener();
        EMClient.getInstance().groupManager().addGroupChangeListener(groupChangeListener);
        // The adapter starts on the presenter's current list; refreshMembersAdapter later swaps in
        // whatever list the presenter returns at that time.
        membersAdapter = new GridAdapter(this, getLayoutId("em_grid_owner"), getPresenter().getMemberList());
        userGridview.setAdapter(membersAdapter);
        getPresenter().getGroupMembers(this);
    }

    private void initView() {
        instance = this;
        clearAllHistory = (RelativeLayout) findViewById(getId("clear_all_history"));
        exitBtn = (Button) findViewById(getId("btn_exit_grp"));
        deleteBtn = (Button) findViewById(getId("btn_exitdel_grp"));
        rl_switch_block_groupmsg = (RelativeLayout) findViewById(getId("rl_switch_block_groupmsg"));
        switchButton = findViewById(getId("switch_btn"));
        st_share_files = findViewById(getId("st_share_files"));
        st_search_meessage =findViewById(getId("st_search_meessage"));
        userGridview = (EaseExpandGridView) findViewById(getId("gridview"));
        title_bar = findViewById(getId("title_bar"));
        // The add-member icon starts hidden and only becomes visible through showAddBtn.
        title_bar.getRightImage().setVisibility(View.INVISIBLE);
    }

    @Override
    protected GroupDetailPersenter createPresenter() {
        // A missing extra gives null, and JSONObject.put with a null value leaves the key out
        // rather than storing it. A JSONException only prints its trace, so the presenter still
        // receives whatever was put before it.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("groupId",getIntent().getStringExtra("groupId"));
            jsonObject.put("huanxinId",getIntent().getStringExtra("huanxinId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new GroupDetailPersenter(jsonObject);
    }

    @Override
    public void setGroupUI(){

        SuperTextView st_change_group_name = findViewById(getId("st_change_group_name"));
        st_change_group_name.setRightString(getIntent().getStringExtra("groupName"));
        // The presenter builds the handler from the name shown now, so setGroupName has to bind it
        // again after a rename.
        st_change_group_name.setOnClickListener(getPresenter().updateGroupName(this, st_change_group_name.getRightString()));
        refreshMembersAdapter();

        // Finds the signed-in user's own entry and shows the switch opposite to isNotification. An
        // open switch therefore means notifications are off, which is the same state
        // toggleBlockGroup passes to the presenter.
        List<GroupMemberBean> members = getPresenter().getMemberList();
        for (GroupMemberBean bean : members){
            if (bean.getAccount().equals(EMClient.getInstance().getCurrentUser())){
                if (bean.isNotification()){
                    switchButton.closeSwitch();
                }else {
                    switchButton.openSwitch();
                }
                break;
            }
        }




        try {
            // The first member is taken as the owner, who sees only the dissolve button while
            // others see only the exit button. An empty list throws IndexOutOfBoundsException
            // here; it is caught, and both buttons keep their earlier visibility.
            boolean isOwner = isCurrentOwner(members.get(0));

            exitBtn.setVisibility(isOwner ? View.GONE : View.VISIBLE);
            deleteBtn.setVisibility(isOwner ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        title_bar.setRightImageResource(getDrawableId("ease_type_select_btn_nor"));
        rl_switch_block_groupmsg.setOnClickListener(this);
        clearAllHistory.setOnClickListener(this);
        st_share_files.setOnClickListener(getPresenter().shareFile(this));
        st_search_meessage.setOnClickListener(getPresenter().searchMessage(this));
        // The add-member action is bound even while its icon may be invisible; hideAddBtn clears
        // it again.
        title_bar.setRightLayoutClickListener(getPresenter().addMember(this));
    }

    @Override
    public void hideAddBtn() {
        // Only the image is hidden and the right layout stays in place, so its click listener is
        // cleared as well to stop it reacting.
        title_bar.getRightImage().setVisibility(View.INVISIBLE);
        title_bar.setRightLayoutClickListener(null);
        exitBtn.setVisibility(View.GONE);
    }

    @Override
    public void showAddBtn() {
        title_bar.getRightImage().setVisibility(View.VISIBLE);
    }

    @Override
    public void showProgress() {
        HuanxinUtil.get().showProgress(this);
    }

    @Override
    public void dismissProgress() {
        HuanxinUtil.get().dismissProgress();
    }

    @Override
    public void viewClose(boolean isOnResult) {
        // RESULT_OK is set only when the presenter asks for it; otherwise the caller gets the
        // default result.
        if (isOnResult) {
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    public void setGroupName(String name){
        SuperTextView st_change_group_name = findViewById(getId("st_change_group_name"));
        st_change_group_name.setRightString(name);
        // Rebinds the rename handler so that it starts from the new name instead of the old one.
        st_change_group_name.setOnClickListener(getPresenter().
                updateGroupName(this, st_change_group_name.getRightString()));
    }

    @Override
    public FragmentManager getMineFragmentManager() {
        return getFragmentManager();
    }

    private boolean isCurrentOwner(GroupMemberBean member) {
        // Ownership is decided by comparing account names with the user currently signed in to
        // EMClient.
        return member.getAccount().equals(EMClient.getInstance().getCurrentUser());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored for every request code.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_ADD_USER: // 添加群成员
                     {
                    if (data == null) break;
                    // Member ids come from the "list" extra. Display names default to the "name"
                    // extra, but a "members" list replaces them with comma-joined nicknames; for
                    // example, nicknames Ann, Bo and Cy give "Ann,Bo,Cy". A failed cast is caught,
                    // and the add still goes ahead with the names built so far.
                    String[] members = data.getStringArrayExtra("list");
                    String memberNames = data.getStringExtra("name");
                    try {
                        ArrayList<EaseUser> users = (ArrayList<EaseUser>) data.getSerializableExtra("members");
                        if (users != null){
                             memberNames = "";
                            for (int i = 0; i < users.size(); i++) {
                                if (i == 0){
                                    memberNames += users.get(i).getNickname();
                                }else {
                                    memberNames += ( "," + users.get(i).getNickname());
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    getPresenter().addMembersToGroup(this, members, memberNames);
                    break;
                }

                case REQUEST_CODE_SET_GROUP_NAME:      //  群名称设置

                    data.getStringExtra("data");

                    break;

                case 414:
                    // Hands this result and its data straight back to this screen's caller, then
                    // closes the screen.
                    setResult(RESULT_OK,data);
                    finish();
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * refresh GV
     */
    private void refreshMembersAdapter() {
        // Goes through runOnUiThread so the adapter is only touched on the main thread, whatever
        // thread calls this method.
        runOnUiThread(new Runnable() {
            public void run() {
                membersAdapter.refresh(getPresenter().getMemberList());
            }
        });
    }

    public void exitGroup(View view) {
        // Asks for confirmation first; the presenter's exitGroup runs only when the user confirms.
        new EaseAlertDialog(GroupDetailsActivity.this, null, "确定退出群聊吗?", null,
                new EaseAlertDialog.AlertDialogUser() {

                    @Override
                    public void onResult(boolean confirmed, Bundle bundle) {
                        if (confirmed) {
                            getPresenter().exitGroup(GroupDetailsActivity.this);
                        }
                    }
                }, true).show();

    }




    /**
     * 解散群
     */
    public void exitDeleteGroup(View view) {
        // Makes the same presenter exitGroup call as exitGroup; only the dialog text differs.
        new EaseAlertDialog(GroupDetailsActivity.this, null, "确定解散群组吗?", null,
                new EaseAlertDialog.AlertDialogUser() {

                    @Override
                    public void onResult(boolean confirmed, Bundle bundle) {
                        if (confirmed) {
                            getPresenter().exitGroup(GroupDetailsActivity.this);
                        }
                    }
                }, true).show();

    }


    static int rl_switch_block_groupmsgId;
    @Override
    public void onClick(View v) {
        // View ids are looked up by resource name on each click and compared with the clicked
        // view's id.
        rl_switch_block_groupmsgId = getId("rl_switch_block_groupmsg");
        int clearAllHistoryId = getId("clear_all_history");
        if (v.getId() == rl_switch_block_groupmsgId) {
            toggleBlockGroup();
        } else if (v.getId() == clearAllHistoryId) {
            String message = getResources().getString(getStringId("sure_to_empty_this"));
            // Clearing history also waits for a confirmed dialog before the presenter is called.
            new EaseAlertDialog(this, null, message, null, new EaseAlertDialog.AlertDialogUser() {
                @Override
                public void onResult(boolean confirmed, Bundle bundle) {
                    if (confirmed) {
                        getPresenter().clearGroupHistory(GroupDetailsActivity.this);
                    }
                }
            }, true).show();
        }

    }

    /**
     * group block
     */
    private void toggleBlockGroup() {
        // The switch flips locally first, and its new open state is then sent to the presenter.
        if (switchButton.isSwitchOpen()) {
            switchButton.closeSwitch();
        } else {
            switchButton.openSwitch();
        }
        getPresenter().updateNotification(this, switchButton.isSwitchOpen());
    }

    @Override
    public void back(View view) {
        // Always returns RESULT_OK, so the caller treats the back button like any other close.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The system back key ends the same way as the back button, with RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onDestroy() {
        // Removes the listener added in onCreate so the group manager stops calling into this
        // screen after it is destroyed.
        EMClient.getInstance().groupManager().removeGroupChangeListener(groupChangeListener);
        super.onDestroy();
        instance = null;
        EventBus.getDefault().unregister(this);
    }

    /**
     * adapter
     */
    private class GridAdapter extends BaseAdapter {

        /**
         * Layout resource that is inflated for each new cell.
         */
        private int res;
        List<GroupMemberBean> list;
        Context context;

        public void refresh(List<GroupMemberBean> list) {
            // Takes the given list reference as-is and redraws the grid from it.
            this.list = list;
            notifyDataSetChanged();
        }

        public GridAdapter(Context context, int textViewResourceId, List<GroupMemberBean> objects) {
            this.res = textViewResourceId;
            this.context = context;
            this.list = objects;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // New cells look up their child views once and store them in a ViewHolder tag;
            // recycled cells reuse that holder.
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(res, null);
                holder.imageView = (ImageView) convertView.findViewById(getId("iv_avatar"));
                holder.textView = (TextView) convertView.findViewById(getId("tv_name"));
                holder.button = (LinearLayout) convertView.findViewById(getId("button_avatar"));
                holder.rl_all = (RelativeLayout) convertView.findViewById(getId("rl_all"));
                holder.tv_all = (TextView) convertView.findViewById(getId("tv_all"));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                // The last cell is the all-members entry. Both branches set both visibilities,
                // because a recycled cell may have shown the other kind before.
                if (position == getCount() - 1) {
                    holder.button.setVisibility(View.GONE);
                    holder.rl_all.setVisibility(View.VISIBLE);
                    holder.tv_all.setOnClickListener(getPresenter().allMember(GroupDetailsActivity.this));
                } else {
                    holder.button.setVisibility(View.VISIBLE);
                    holder.rl_all.setVisibility(View.GONE);
                    // Position is below getCount() - 1, which is at most the list size, so this
                    // index is always within the list.
                    final GroupMemberBean memberBean = list.get(position);

                    holder.textView.setText(memberBean.getRemark());

                    // The remark is passed along with the image URL to the circle-image loader.
                    ImageUtil.loadCircleImage(GroupDetailsActivity.this, memberBean.getHeadImage(),holder.imageView,memberBean.getRemark());

                    holder.button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        	getPresenter().toUserInfo(GroupDetailsActivity.this, memberBean.getMemberId(), memberBean.getAccount());
                        }
                    });
                }
            } catch (Exception e) {
                // A failure in one cell only prints its trace, and the cell is still returned.
                e.printStackTrace();
            }

            return convertView;
        }

        @Override
        public int getCount() {
            // Caps the grid at fifteen cells: fourteen members plus the all-members cell. For
            // example, 20 members give 15 cells, with positions 0 to 13 as members and position 14
            // as all-members. Three members give 4 cells, and an empty list gives just the
            // all-members cell.
            if (list.size() > 14) {
                return 15;
            } else {
                return list.size() + 1;

            }
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Caches a cell's child views so that recycled cells skip findViewById.
         */
        class ViewHolder {
            ImageView imageView;
            TextView textView;
            LinearLayout button;
            RelativeLayout rl_all;
            TextView tv_all;
        }

    }

    GroupChangeListener groupChangeListener;

    /**
     * Closes the screen when the user is removed or the group is dissolved. It reloads members
     * when a mute list is removed or admins change; the other events do nothing or only log.
     */
    private class GroupChangeListener extends EaseGroupListener {

        @Override
        public void onUserRemoved(String groupId, String groupName) {
            finish();
        }

        @Override
        public void onGroupDestroyed(String groupId, String groupName) {
            // group been dismissed
            finish();
        }

        @Override
        public void onMuteListAdded(String groupId, final List<String> mutes, final long muteExpire) {
        }

        @Override
        public void onMuteListRemoved(String groupId, final List<String> mutes) {
            // Reloads the members so the grid reflects the changed mute list.
            getPresenter().getGroupMembers(GroupDetailsActivity.this);
        }

        @Override
        public void onAdminAdded(String groupId, String administrator) {
            // Admin changes also trigger a fresh member load.
            getPresenter().getGroupMembers(GroupDetailsActivity.this);
        }

        @Override
        public void onAdminRemoved(String groupId, String administrator) {
            getPresenter().getGroupMembers(GroupDetailsActivity.this);
        }

        @Override
        public void onOwnerChanged(String groupId, String newOwner, String oldOwner) {
        }

        @Override
        public void onMemberJoined(String groupId, String member) {
            // Joins and exits are only logged and do not reload the grid.
            EMLog.d(TAG, "onMemberJoined");
        }

        @Override
        public void onMemberExited(String groupId, String member) {
            EMLog.d(TAG, "onMemberExited");
        }

        @Override
        public void onAnnouncementChanged(String groupId, String announcement) {
        }

        @Override
        public void onSharedFileAdded(String groupId, EMMucSharedFile sharedFile) {
        }

        @Override
        public void onSharedFileDeleted(String groupId, String fileId) {
        }

        @Override
        public void onInvitationAccepted(String groupId, String inviter, String reason) {

        }

    }

    /**
     * EventBus delivers EventBusReAdd here on the main thread, and the member id from the event's
     * contact is removed from the group through the presenter.
     */
    public void onEventMainThread(EventBusReAdd eventBusReAdd) {
        getPresenter().rmGroupMembers(this,eventBusReAdd.getContactsBean().getMemberId());
    }



}
