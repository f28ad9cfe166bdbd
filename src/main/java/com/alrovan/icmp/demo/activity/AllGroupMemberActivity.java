/*
 * Shows one group's members in a vertical list with divider lines. onCreate reads a group ID, a
 * user ID and an organisation flag from the intent. It looks the group up in the member map held
 * by the shared HuanxinUtil instance and closes the screen when that map or the group's list is
 * empty. A copy of the list goes to ItemDragAdapter along with the organisation flag.
 */
package com.alrovan.icmp.demo.activity;

import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.hyphenate.chat.EMClient;
import com.alrovan.icmp.demo.adapter.ItemDragAdapter;
import com.alrovan.icmp.demo.bean.GroupMemberBean;
import com.alrovan.icmp.demo.huanxinutil.HuanxinUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class AllGroupMemberActivity extends BaseActivity {

    private RecyclerView mRecyclerView;
    private ItemDragAdapter mAdapter;
    String groupId;//群组ID
    String huanxinId;//环信用户ID
    boolean isOrgGroup = false;//是否是组织群组

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId("activity_all_group_member"));
        groupId = getIntent().getStringExtra("groupId");
        huanxinId = getIntent().getStringExtra("huanxinId");
        isOrgGroup = getIntent().getBooleanExtra("isOrgGroup",false);

        mRecyclerView = (RecyclerView) findViewById(getId("rv_list"));

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));


        //设置分隔线
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));


        // finish() does not end onCreate, so execution carries on to the per-group lookup below.
        if (HuanxinUtil.get().getGroupMemberMap().size()==0){
            finish();
        }

        // Looked up by the intent's group ID.
        ArrayList<GroupMemberBean> totalList = HuanxinUtil.get().getGroupMemberMap().get(groupId);
        if (totalList == null || totalList.size()==0) {
            finish();
            return;
        }

        ArrayList<GroupMemberBean> arrayList;
        if (totalList != null) {
            // Collections.copy needs a destination at least as long as the source, so the list is
            // first filled with totalList.size() null slots. With 3 members it holds 3 nulls,
            // which the copy then overwrites, giving a new list that holds the same member
            // objects.
            arrayList = new ArrayList<>(Arrays.asList(new GroupMemberBean[totalList.size()]));
            Collections.copy(arrayList, totalList);
        } else arrayList = new ArrayList<>();
        mAdapter = new ItemDragAdapter(this,arrayList, isOrgGroup);
        boolean isSelf=false;
        if (totalList.get(0).getAccount().equals(EMClient.getInstance().getCurrentUser()))isSelf = true;
        mRecyclerView.setAdapter(mAdapter);


    }

    @Override
    public void back(View view){
        finish();
    }

}
