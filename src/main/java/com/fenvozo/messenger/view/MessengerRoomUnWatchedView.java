package com.fenvozo.messenger.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvozo.messenger.manager.RosterManager;
import com.fenvozo.messenger.model.MegaMessage;
import com.fenvozo.messenger.util.P;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Banner of the chat room (id un_watched_view in mview_chat_room): while the user has scrolled up,
 * it shows the sender and text of the newest message that arrived. A tap hides it and scrolls the
 * room's list (lv_chat_bubble) to the bottom. Starts hidden.
 */
public class MessengerRoomUnWatchedView extends RelativeLayout {
    @SuppressWarnings("unused")
    private static final String TAG = "MessengerRoomUnWatchedView";

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private TextView tvSender;
    private TextView tvMessage;

    public MessengerRoomUnWatchedView(Context context) {
        super(context);
        init();
    }

    public MessengerRoomUnWatchedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MessengerRoomUnWatchedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(P.getLayoutId(getContext(), "mview_room_unwatched"), this);

        tvSender = (TextView) findViewById(P.getIdsId(getContext(), "tv_unwatched_sender"));
        tvMessage = (TextView) findViewById(P.getIdsId(getContext(), "tv_unwatched_message"));

        findViewById(P.getIdsId(getContext(), "ll_unwatched_banner")).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
                scrollChatListToBottom();
            }
        });

        setVisibility(View.GONE);
    }

    /**
     * Shows the banner for this message. May be called off the UI thread (it comes from the
     * connection's message handling), so the views are set on the main thread.
     */
    public void show(final MegaMessage message) {
        if (message == null) {
            return;
        }
        final String sender = senderName(message);
        final String text = messageText(message);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (tvSender == null || tvMessage == null) {
                    return;
                }
                tvSender.setText(sender != null ? sender : "");
                tvMessage.setText(text != null ? text : "");
                setVisibility(View.VISIBLE);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            uiHandler.post(r);
        }
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public boolean isShow() {
        return getVisibility() == View.VISIBLE;
    }

    /**
     * The sender's roster name, else the nick in the message, else the member number. A 1:1 message
     * carries no sender member number: its room (the "from" user) is the sender.
     */
    private String senderName(MegaMessage message) {
        String memberNo = message.getSenderMemberNo();
        if (P.isNull(memberNo) && message.getMessage() != null && message.getMessage().getFrom() != null) {
            memberNo = StringUtils.parseName(message.getMessage().getFrom());
        }
        String name = P.isNull(memberNo) ? null : RosterManager.getInstance().getNickName(memberNo);
        if (P.isNull(name)) {
            name = message.getSenderName();
        }
        if (P.isNull(name)) {
            name = memberNo;
        }
        return name;
    }

    /** The body for text; a label for an image, voice, emoticon or help message. */
    private String messageText(MegaMessage message) {
        String body = message.getMessage() != null ? message.getMessage().getBody() : null;
        String label = null;
        if (message.getMessageType() != null) {
            switch (message.getMessageType()) {
                case image:
                    label = "chatview_msg_image";
                    break;
                case voice:
                    label = "chatview_msg_voice";
                    break;
                case Emoticon:
                    label = "chatview_msg_emoticon";
                    break;
                case HelpMessage:
                    label = "chatview_msg_help";
                    break;
                default:
                    break;
            }
        }
        if (label == null && message.hasEmoticon()) {
            label = "chatview_msg_emoticon";
        }
        if (label != null) {
            return P.getString(getContext(), label);
        }
        return body;
    }

    /**
     * Finds the room's message list (lv_chat_bubble, a PullToRefreshListView in the chat room) in
     * the enclosing layout and jumps to its last row; the room's scroll listener then turns its
     * auto-scroll back on.
     */
    private void scrollChatListToBottom() {
        int listId = P.getIdsId(getContext(), "lv_chat_bubble");
        if (listId == 0) {
            return;
        }
        View found = null;
        ViewParent parent = getParent();
        while (found == null && parent instanceof ViewGroup) {
            found = ((ViewGroup) parent).findViewById(listId);
            parent = parent.getParent();
        }
        AbsListView list = null;
        if (found instanceof PullToRefreshBase) {
            View refreshable = ((PullToRefreshBase<?>) found).getRefreshableView();
            if (refreshable instanceof AbsListView) {
                list = (AbsListView) refreshable;
            }
        } else if (found instanceof AbsListView) {
            list = (AbsListView) found;
        }
        if (list != null && list.getCount() > 0) {
            list.setSelection(list.getCount() - 1);
        }
    }
}
