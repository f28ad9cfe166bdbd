/*
 * Binds group members into a list. Each row shows an avatar, a display name taken from the remark,
 * the account, and a delete button that the row can swipe open. convert enables swiping per row by
 * comparing accounts against three things: the signed-in user from EMClient, the first entry of
 * the adapter data, and the isOrgGroup flag. Tapping a row opens UserInfoActivity for that member.
 * Confirming delete posts an EventBusReAdd with state "remove" on the default EventBus, then drops
 * the member from the data and animates the row out.
 */
package com.alrovan.icmp.demo.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.guanaj.easyswipemenulibrary.EasySwipeMenuLayout;
import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.widget.EaseAlertDialog;
import com.hyphenate.easeui.widget.EaseImageView;
import com.alrovan.icmp.demo.activity.UserInfoActivity;
import com.alrovan.icmp.demo.bean.EventBusReAdd;
import com.alrovan.icmp.demo.bean.GroupMemberBean;
import com.alrovan.icmp.demo.huanxinutil.HuanxinUtil;

import de.greenrobot.event.EventBus;

import java.util.List;

public class ItemDragAdapter extends BaseQuickAdapter<GroupMemberBean,BaseViewHolder> {

    public Context context;
    /**
     * When true, no row in the list gets a swipe menu, whoever is signed in.
     */
    boolean isOrgGroup;

    public ItemDragAdapter(Context context, List<GroupMemberBean> data,boolean isOrgGroup) {
        // The row layout and every view id below are looked up by resource name through
        // HuanxinUtil, so those names must exist in the app's resources.
        super(HuanxinUtil.get().getLayoutId(context, "item_all_group_member"), data);
        this.context = context;
        this.isOrgGroup = isOrgGroup;
    }

    @Override
    protected void convert(BaseViewHolder helper, GroupMemberBean item) {
        EasySwipeMenuLayout esml_main = (EasySwipeMenuLayout) helper.getView(HuanxinUtil.get().getId(context, "esml_main"));
        EaseImageView iv_avatar = ((EaseImageView) helper.getView(HuanxinUtil.get().getId(context, "iv_avatar")));
        // Until the head image loads, the row shows an avatar generated from the remark and
        // decoded from the file path HuanxinUtil returns.
        Glide.with(context).load(item.getHeadImage()).placeholder(Drawable.createFromPath(HuanxinUtil.get().generateAvatar(context,item.getRemark()).getPath())).into(iv_avatar);
        helper.setText(HuanxinUtil.get().getId(context,"tv_name"),item.getRemark());
        helper.setText(HuanxinUtil.get().getId(context,"tv_account"),"账号："+item.getAccount());
        // Only the group owner (first member) may swipe to remove others, and never in organization groups
        if (getData().get(0).getAccount().equals(EMClient.getInstance().getCurrentUser())){
            // Each branch sets both swipe directions because rows are recycled and would otherwise
            // keep the flags of the member they last showed.
            if (isOrgGroup){
                esml_main.setCanRightSwipe(false);
                esml_main.setCanLeftSwipe(false);
            }else {
                // The signed-in user's own row stays locked, even when that user is the first
                // member.
                if (item.getAccount().equals(EMClient.getInstance().getCurrentUser())){
                    esml_main.setCanRightSwipe(false);
                    esml_main.setCanLeftSwipe(false);
                }else {
                    esml_main.setCanRightSwipe(true);
                    esml_main.setCanLeftSwipe(true);
                }
            }
        }else {
            esml_main.setCanRightSwipe(false);
            esml_main.setCanLeftSwipe(false);
        }
        helper.getView(HuanxinUtil.get().getId(context,"rl_group")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the member id under "to_user_id" and the account under "huanxinId".
                context.startActivity(new Intent(context, UserInfoActivity.class).putExtra("to_user_id", item.getMemberId()).putExtra("huanxinId",item.getAccount()));
            }
        });
        helper.getView(HuanxinUtil.get().getId(context,"tv_delete")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new EaseAlertDialog(context, null, "确定要删除该成员吗?", null, new EaseAlertDialog.AlertDialogUser() {
                    @Override
                    public void onResult(boolean confirmed, Bundle bundle) {
                        if (confirmed) {
                            // Second guard: confirming delete on the signed-in user's own row only
                            // shows a toast and closes the menu.
                            if(EMClient.getInstance().getCurrentUser().equals(item.getAccount())){
                                Toast.makeText(context, "群主不能移除自己", Toast.LENGTH_LONG).show();
                                esml_main.resetStatus();
                            }else {
                                // The event is posted before the local list changes and carries
                                // the same member object that is then removed.
                                EventBusReAdd eventBusReAdd = new EventBusReAdd();
                                eventBusReAdd.setState("remove");
                                eventBusReAdd.setContactsBean(item);
                                EventBus.getDefault().post(eventBusReAdd);
                                getData().remove(item);
                                // The position comes from the holder at click time, not bind time,
                                // because earlier removals shift the rows below.
                                notifyItemRemoved(helper.getAdapterPosition());
                                Toast.makeText(context, "删除成功", Toast.LENGTH_LONG).show();

                            }
                        } else {
                            // On cancel the row slides shut, so the delete button is hidden again.
                            esml_main.resetStatus();
                        }
                    }
                }, true).show();
            }
        });

    }
}
