/*
 * Lists the file and image messages of one conversation and lets the user filter them by file name
 * and open them. The messages come from the chat client's local history for the user id passed in
 * the intent. onCreate loads them once into fileList, then wires the search box and a RecyclerView
 * whose adapter starts on that same list; search swaps the adapter's data between a filtered copy
 * and fileList. Tapping a file row opens the file or a download screen, tapping an image row opens
 * a full-size viewer, and both send a read ack for unacknowledged received one-to-one messages.
 * Image thumbnails are decoded off the main thread and cached by thumbnail path.
 */
package com.alrovan.icmp.demo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.allen.library.SuperTextView;
import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.guanaj.easyswipemenulibrary.EasySwipeMenuLayout;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMFileMessageBody;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMNormalFileMessageBody;
import com.hyphenate.easeui.model.EaseImageCache;
import com.hyphenate.easeui.ui.EaseShowBigImageActivity;
import com.hyphenate.easeui.ui.EaseShowNormalFileActivity;
import com.hyphenate.easeui.utils.EaseImageUtils;
import com.hyphenate.exceptions.HyphenateException;
import com.hyphenate.util.FileUtils;
import com.alrovan.icmp.demo.widget.EmptyRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 聊天文件列表
 */

public class ChatFileActivity extends BaseActivity {
    EditText et_search;
    List<EMMessage> fileList;
    private String toUserId;
    FileAdapter fileAdapter;
    /**
     * Request code that onActivityResult must see, together with RESULT_OK, before it reads a
     * "name" extra and runs it as a search term.
     */
    final int searchflag = 100;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId("activity_chat_file"));
        // toUserId has to be read before getFileList, which looks up the conversation by it.
        toUserId = getIntent().getStringExtra("to_user_id");
        // Must run before the adapter is built below, because the adapter starts on fileList;
        // getFileList always leaves fileList non-null, even when there is no conversation.
        getFileList();
        et_search = (EditText) findViewById(getId("et_search"));
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Searches when the keyboard's send action fires or an Enter key event arrives;
                // returning true consumes the event, and any other action is passed on by
                // returning false.
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    hideSoftKeyboard();
                    search(et_search.getText().toString());
                    return true;
                }
                return false;
            }
        });
        EmptyRecyclerView rv_list = (EmptyRecyclerView) findViewById(getId("rv_list"));
        final TextView tv_no_result = (TextView) findViewById(getId("tv_no_result"));
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The no-result text is rebuilt on every edit so it always names the current
                // query, e.g. typing "abc" gives a message naming "abc".
                tv_no_result.setText("未找到与" + editable + "匹配的结果");
            }
        });
        rv_list.setLayoutManager(new LinearLayoutManager(this));
        rv_list.setEmptyView(tv_no_result);
        rv_list.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        fileAdapter = new FileAdapter(getLayoutId("item_chat_filer"), fileList);
        rv_list.setAdapter(fileAdapter);
        hideSoftKeyboard();
    }

    @Override
    public void back(View V) {
        // Returns RESULT_OK to the caller before closing, whatever happened on this screen.
        setResult(RESULT_OK);
        finish();
    }

    private void getFileList() {
        // A fresh list on each call; with no conversation for toUserId it stays empty and the
        // screen shows no rows.
        fileList = new ArrayList<>();
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(toUserId);
        if (conversation == null) {
            return;
        }
        List<EMMessage> emMessageList = conversation.getAllMessages();
        if (emMessageList != null && emMessageList.size() > 0) {
            for (EMMessage emMessage : emMessageList) {
                // Only FILE and IMAGE messages are kept, in the order getAllMessages returns them;
                // text, voice and all other types are skipped.
                if (emMessage.getType() == EMMessage.Type.FILE || emMessage.getType() == EMMessage.Type.IMAGE) {
                    fileList.add(emMessage);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data is only read for this request code with RESULT_OK.
        if (resultCode == RESULT_OK && requestCode == searchflag) {
            search(data.getStringExtra("name"));
        }
    }

    private void search(String search) {
        // A null or empty query restores the full list, so clearing the box and sending shows
        // every file again.
        if (!TextUtils.isEmpty(search)) {
            List<EMMessage> list = new ArrayList<>();
            for (EMMessage emMessage : fileList) {
                if (emMessage.getType() == EMMessage.Type.FILE) {
                    // Case-sensitive substring match on the file name: "Report" matches
                    // "Report.pdf" but "report" does not.
                    if (((EMNormalFileMessageBody) emMessage.getBody()).getFileName().contains(search)) {
                        list.add(emMessage);
                    }
                } else if (emMessage.getType() == EMMessage.Type.IMAGE) {
                    if (((EMImageMessageBody) emMessage.getBody()).getFileName().contains(search)) {
                        list.add(emMessage);
                    }
                }
            }
            // fileList itself is never changed by a search, so each new query filters the full set
            // rather than the previous result.
            fileAdapter.setNewData(list);
        } else {
            fileAdapter.setNewData(fileList);
        }
    }

    /**
     * Binds one message to one row; rows are recycled, so every bind resets the name, swipe flags,
     * icon and click listener.
     */
    class FileAdapter extends BaseQuickAdapter<EMMessage, BaseViewHolder> {

        public FileAdapter(@LayoutRes int layoutResId, @Nullable List<EMMessage> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, final EMMessage item) {
            SuperTextView super_tv = (SuperTextView) helper.getView(getId("st_item"));
            EasySwipeMenuLayout esml_main = (EasySwipeMenuLayout) helper.getView(getId("esml_main"));
            // Swiping is disabled in both directions on every row.
            esml_main.setCanLeftSwipe(false);
            esml_main.setCanRightSwipe(false);
            try {
                // The sender label comes from the "from_username" message attribute; if reading it
                // throws, the label is blanked so a recycled row does not keep another message's
                // name.
                super_tv.setLeftString(item.getStringAttribute("from_username"));
            } catch (HyphenateException e) {
                e.printStackTrace();
                super_tv.setLeftString("");
            }
            // The icon view is reused by other rows; a thumbnail decoded later checks that it
            // still shows this item.
            super_tv.getLeftIconIV().setTag(getId("st_item"), item);
            final Context context = ChatFileActivity.this;
            if (item.getType() == EMMessage.Type.FILE) {
                // File rows show a fixed file icon through Glide; showImageView clears any such
                // request when the view is later rebound to an image row.
                Glide.with(ChatFileActivity.this).load(getDrawableId("ease_chat_item_file"))
                        .placeholder(getDrawableId("ease_chat_item_file")).into(super_tv.getLeftIconIV());
                final EMNormalFileMessageBody fileMessageBody = (EMNormalFileMessageBody) item.getBody();
                final String filePath = fileMessageBody.getLocalUrl();
                // The File is built once at bind time, but exists() is checked on each tap, so a
                // file downloaded after binding opens directly.
                final File file = new File(filePath);
                super_tv.setLeftTopString(fileMessageBody.getFileName());
                super_tv.setRightTvDrawableRight(ContextCompat.getDrawable(ChatFileActivity.this,getDrawableId("ic_action_next_item")));
                super_tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        if (file.exists()) {
                            //文件存在，直接打开
                            FileUtils.openFile(file, (Activity) context);
                        } else {
                            // 下载
                            context.startActivity(new Intent(context, EaseShowNormalFileActivity.class).putExtra("msg", item));
                        }

                        // Runs after either the open or the download path; failures are printed
                        // and ignored.
                        if (item.direct() == EMMessage.Direct.RECEIVE && !item.isAcked() && item.getChatType() == EMMessage.ChatType.Chat) {
                            try {
                                EMClient.getInstance().chatManager().ackMessageRead(item.getFrom(), item.getMsgId());
                            } catch (HyphenateException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } else if (item.getType() == EMMessage.Type.IMAGE) {
                final EMImageMessageBody imgBody = (EMImageMessageBody) item.getBody();
                final String filePath = imgBody.getLocalUrl();
                // thumbUrl serves both as the memory-cache key and as the first path tried when
                // decoding the thumbnail.
                String thumbUrl = EaseImageUtils.getThumbnailImagePath(imgBody.getLocalUrl());
                super_tv.setLeftTopString(imgBody.getFileName());
                showImageView(thumbUrl, filePath, item, super_tv.getLeftIconIV(), imgBody);
                super_tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 查看大图前发送已读回执
                        if (imgBody.thumbnailDownloadStatus() == EMFileMessageBody.EMDownloadStatus.DOWNLOADING ||
                                imgBody.thumbnailDownloadStatus() == EMFileMessageBody.EMDownloadStatus.PENDING) {

                        } else {
                            // download the message's thumbnail
                            if (imgBody.thumbnailDownloadStatus() == EMFileMessageBody.EMDownloadStatus.FAILED) {
                                // A failed thumbnail download is retried when the row is tapped;
                                // while the thumbnail is pending or downloading, a tap does
                                // nothing at all.
                                EMClient.getInstance().chatManager().downloadThumbnail(item);
                            }
                            // 查看原图
                            Intent intent = new Intent(context, EaseShowBigImageActivity.class);
                            // If the full-size file is on disk its URI is passed to the viewer;
                            // otherwise the message id and local path are passed so the viewer can
                            // fetch it.
                            File file = new File(imgBody.getLocalUrl());
                            if (file.exists()) {
                                Uri uri = Uri.fromFile(file);
                                intent.putExtra("uri", uri);
                            } else {
                                // The local full size pic does not exist yet.
                                // ShowBigImage needs to download it from the server
                                // first
                                intent.putExtra("messageId", item.getMsgId());
                                intent.putExtra("localUrl", imgBody.getLocalUrl());
                            }
                            // Same ack rule as file rows, but any Exception is caught here, not
                            // only HyphenateException.
                            if (item != null && item.direct() == EMMessage.Direct.RECEIVE && !item.isAcked()
                                    && item.getChatType() == EMMessage.ChatType.Chat) {
                                try {
                                    EMClient.getInstance().chatManager().ackMessageRead(item.getFrom(), item.getMsgId());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // The viewer is started after the ack attempt, so a failed ack does
                            // not stop it from opening.
                            context.startActivity(intent);
                        }
                    }
                });
            }
        }

        /**
         * A memory-cache hit is shown at once; on a miss the view is blanked and an AsyncTask
         * decodes a scaled thumbnail, shows it only if the view still belongs to this message, and
         * caches it.
         */
        private void showImageView(final String thumb, final String localFullSizePath, final EMMessage message, final ImageView imageView, final EMImageMessageBody imgBody) {
            // A file icon still loading for an earlier item of this view is dropped.
            Glide.clear(imageView);
            // The cache is keyed by the derived thumbnail path, so two messages with the same
            // local URL share one bitmap.
            Bitmap bitmap = EaseImageCache.getInstance().get(thumb);
            if (bitmap != null) {
                // thumbnail image is already loaded, reuse the bitmap
                imageView.setImageBitmap(bitmap);
            } else {
                // Blanking keeps a recycled view from showing the previous row's picture while the
                // decode runs.
                imageView.setImageDrawable(null);
                new AsyncTask<Object, Void, Bitmap>() {

                    @Override
                    protected Bitmap doInBackground(Object... args) {
                        // Fallback order: the derived thumbnail path, then the body's own
                        // thumbnail path, then, for sent messages only, the full-size local file;
                        // each is decoded scaled for a 160 by 160 target.
                        if (new File(thumb).exists()) {
                            return EaseImageUtils.decodeScaleImage(thumb, 160, 160);
                        } else if (new File(imgBody.thumbnailLocalPath()).exists()) {
                            return EaseImageUtils.decodeScaleImage(imgBody.thumbnailLocalPath(), 160, 160);
                        } else {
                            // Only sent messages fall back to the full-size file; a sent image
                            // with no local file at all also yields null.
                            if (message.direct() == EMMessage.Direct.SEND) {
                                if (localFullSizePath != null && new File(localFullSizePath).exists()) {
                                    return EaseImageUtils.decodeScaleImage(localFullSizePath, 160, 160);
                                } else {
                                    return null;
                                }
                            } else {
                                // A received image without a local thumbnail yields null and the
                                // icon stays empty.
                                return null;
                            }
                        }

                    }

                    @Override
                    protected void onPostExecute(Bitmap image) {
                        if (image != null) {
                            // Reference comparison against the tag: if the view was rebound to
                            // another message during the decode, the bitmap is not shown there.
                            if (imageView.getTag(getId("st_item")) == message)
                                imageView.setImageBitmap(image);
                            // The bitmap is cached even when it was not shown, so the next bind of
                            // this message hits the cache and skips decoding.
                            EaseImageCache.getInstance().put(thumb, image);
                        }
                    }
                }.execute();
            }
        }
    }

}
