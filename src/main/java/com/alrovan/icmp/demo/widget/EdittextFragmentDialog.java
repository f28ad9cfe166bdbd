/*
 * Dialog fragment that edits a group name: it prefills the field from the "oldName" argument and,
 * on confirm, validates the text before passing it to the registered DialogState callback with the
 * stored parent context. Cancel notifies any callback and closes.
 */
package com.alrovan.icmp.demo.widget;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alrovan.icmp.demo.huanxinutil.HuanxinUtil;

public class EdittextFragmentDialog extends DialogFragment {
    /**
     * Callback and context come only from setDialogState; with no callback, confirm does nothing
     * and the dialog stays open.
     */
    DialogState dialogState;
    EditText et_name;
    TextView tv_cancel,tv_confirm;
    String oldName;
    Context parentContext;
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        oldName  = args.getString("oldName");
    }
    public EdittextFragmentDialog() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layout and view ids are looked up by resource name at runtime through HuanxinUtil.
        View view = inflater.inflate(HuanxinUtil.get().getLayoutId(getActivity(),"fragment_edittext_fragment_dialog"), container, false);
        et_name = view.findViewById(HuanxinUtil.get().getId(getActivity(),"et_name"));
        tv_cancel = view.findViewById(HuanxinUtil.get().getId(getActivity(),"tv_cancel"));
        tv_confirm = view.findViewById(HuanxinUtil.get().getId(getActivity(),"tv_confirm"));
        if (!TextUtils.isEmpty(oldName)){
            et_name.setText(oldName);
            // The cursor goes to the end of the prefilled text, e.g. index 4 for a four-character
            // name.
            et_name.setSelection(oldName.length());
        }
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialogState!=null){
                    dialogState.cancle();
                }
                dismiss();
            }
        });
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newName = et_name.getText().toString();
                if (dialogState!=null){
                    // Empty text, whitespace-only text such as "  ", and text identical to oldName
                    // each show a toast and dismiss without calling confirm.
                    if (TextUtils.isEmpty(newName)){
                        Toast.makeText(getActivity(),"群名不能为空",Toast.LENGTH_LONG).show();
                        dismiss();
                        return;
                    }
                    if (TextUtils.isEmpty(newName.trim())){
                        Toast.makeText(getActivity(),"群名不能为空",Toast.LENGTH_LONG).show();
                        dismiss();
                        return;
                    }
                    if (newName.equals(oldName)){
                        Toast.makeText(getActivity(),"两次群名不要相同",Toast.LENGTH_LONG).show();
                        dismiss();
                        return;
                    }
                    // The context given to setDialogState, not this fragment's activity, is passed
                    // to the callback.
                    dialogState.confirm(parentContext,newName);
                    dismiss();
                }
            }
        });
        return view;
    }

    public void setDialogState(DialogState dialogState,Context parentContext) {
        this.dialogState = dialogState;
        this.parentContext = parentContext;
    }

    public interface DialogState {
        void cancle();
        void confirm(Context context,String newGroupName);
    }
}
