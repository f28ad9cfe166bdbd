// Stand-in for the chat UI kit's EaseContactAdapter (com.hyphenate.easeui.adapter), the customised
// 7-argument form: the contact rows of a picker, sorted by initial letter, each from the given row layout,
// whose views it finds by id name: "header" (the letter, on the first row of each letter), "avatar",
// "name" and "checkbox". For the choosing types (2 add to group, 3 delete from group, 5 add to a call) the
// checkbox shows and a tap on the row adds the contact to or takes it from the choice list; contacts whose
// user name is in the exists list stay ticked and cannot be chosen; count > 0 caps the choices.
package com.hyphenate.easeui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.hyphenate.easeui.domain.EaseUser;

import java.util.ArrayList;
import java.util.List;

public class EaseContactAdapter extends BaseAdapter implements SectionIndexer {

    private final Context context;
    private final int resource;
    private final List<EaseUser> users;
    private final int type;
    private final ArrayList<String> exists;
    private final ArrayList<EaseUser> choiceList;
    private final int count;
    private final int headerId, avatarId, nameId, checkboxId;

    public EaseContactAdapter(Context context, int resource, List<EaseUser> objects, int type,
                              ArrayList<String> exists, ArrayList<EaseUser> choiceList, int count) {
        this.context = context;
        this.resource = resource;
        this.users = objects;
        this.type = type;
        this.exists = exists;
        this.choiceList = choiceList;
        this.count = count;
        headerId = id("header");
        avatarId = id("avatar");
        nameId = id("name");
        checkboxId = id("checkbox");
    }

    private int id(String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    private boolean choosing() {
        return type == 2 || type == 3 || type == 5;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public EaseUser getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(resource, parent, false);
        }
        final EaseUser user = users.get(position);
        TextView header = headerId == 0 ? null : (TextView) convertView.findViewById(headerId);
        if (header != null) {
            String letter = user.getInitialLetter();
            boolean first = position == 0 || !letter.equals(users.get(position - 1).getInitialLetter());
            header.setText(letter);
            header.setVisibility(first ? View.VISIBLE : View.GONE);
        }
        TextView name = nameId == 0 ? null : (TextView) convertView.findViewById(nameId);
        if (name != null) name.setText(user.getNickname());
        ImageView avatar = avatarId == 0 ? null : (ImageView) convertView.findViewById(avatarId);
        if (avatar != null) Glide.with(context).load(user.getAvatar()).into(avatar);
        CompoundButton checkbox = checkboxId == 0 ? null : (CompoundButton) convertView.findViewById(checkboxId);
        if (checkbox != null) {
            checkbox.setVisibility(choosing() ? View.VISIBLE : View.GONE);
            checkbox.setClickable(false);
            checkbox.setFocusable(false);
            boolean existing = exists != null && exists.contains(user.getUsername());
            checkbox.setEnabled(!existing);
            checkbox.setChecked(existing || indexOfChoice(user) >= 0);
        }
        if (choosing()) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggle(user);
                }
            });
        }
        return convertView;
    }

    private int indexOfChoice(EaseUser user) {
        for (int i = 0; i < choiceList.size(); i++) {
            if (choiceList.get(i).getUsername().equals(user.getUsername())) return i;
        }
        return -1;
    }

    private void toggle(EaseUser user) {
        if (exists != null && exists.contains(user.getUsername())) return;
        int i = indexOfChoice(user);
        if (i >= 0) {
            choiceList.remove(i);
        } else if (count > 0 && choiceList.size() >= count) {
            Toast.makeText(context, "最多只能选择" + count + "人", Toast.LENGTH_SHORT).show();
            return;
        } else {
            choiceList.add(user);
        }
        notifyDataSetChanged();
    }

    @Override
    public Object[] getSections() {
        List<String> sections = new ArrayList<>();
        for (EaseUser user : users) {
            if (!sections.contains(user.getInitialLetter())) sections.add(user.getInitialLetter());
        }
        return sections.toArray(new String[0]);
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        Object[] sections = getSections();
        if (sectionIndex < 0 || sectionIndex >= sections.length) return 0;
        for (int i = 0; i < users.size(); i++) {
            if (users.get(i).getInitialLetter().equals(sections[sectionIndex])) return i;
        }
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        Object[] sections = getSections();
        String letter = users.get(position).getInitialLetter();
        for (int i = 0; i < sections.length; i++) {
            if (sections[i].equals(letter)) return i;
        }
        return 0;
    }
}
