// Part of the RongCloud IMKit/IMLib replacement: the conversation input bar: a voice/keyboard switch,
// the text field or the hold-to-talk button, "+" for the plugin board (the plugins of the registered
// extension modules) and the send button. What happens is told to the IExtensionClickListener.
package io.rong.imkit;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import io.rong.imkit.plugin.IPluginModule;
import io.rong.imlib.model.Conversation;

public class RongExtension extends LinearLayout {
    private final EditText input;
    private final Button voiceInput;
    private final Button send;
    private final Button plus;
    private final GridLayout board;
    private IExtensionClickListener listener;
    private Fragment fragment;
    private Conversation.ConversationType conversationType;
    private String targetId;
    private IPluginModule clickedPlugin;

    public RongExtension(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        // Builds its views in code, with text buttons, and reads nothing from attrs, whereas
        // IMKit's RongExtension inflates its own layout with icon buttons and reads its RCStyle
        // attribute to arrange them.
        final LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        final Button voiceToggle = new Button(context);
        voiceToggle.setText("语音");
        input = new EditText(context);
        input.setId(R.id.rc_edit_text);
        voiceInput = new Button(context);
        voiceInput.setText(R.string.rc_audio_input);
        voiceInput.setVisibility(GONE);
        plus = new Button(context);
        plus.setText("+");
        send = new Button(context);
        send.setText("发送");
        send.setVisibility(GONE);
        bar.addView(voiceToggle);
        bar.addView(input, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        bar.addView(voiceInput, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        bar.addView(plus);
        bar.addView(send);
        board = new GridLayout(context);
        board.setColumnCount(4);
        board.setVisibility(GONE);
        addView(bar);
        addView(board);

        voiceToggle.setOnClickListener(v -> {
            boolean toVoice = voiceInput.getVisibility() != VISIBLE;
            voiceInput.setVisibility(toVoice ? VISIBLE : GONE);
            input.setVisibility(toVoice ? GONE : VISIBLE);
            voiceToggle.setText(toVoice ? "键盘" : "语音");
            listener.onSwitchToggleClick(v, this);
        });
        voiceInput.setOnTouchListener((v, event) -> {
            listener.onVoiceInputToggleTouch(v, event);
            return true;
        });
        plus.setOnClickListener(v -> {
            boolean expand = board.getVisibility() != VISIBLE;
            board.setVisibility(expand ? VISIBLE : GONE);
            listener.onPluginToggleClick(v, this);
            if (expand) {
                listener.onExtensionExpanded(board.getHeight());
            } else {
                listener.onExtensionCollapsed();
            }
        });
        send.setOnClickListener(v -> {
            listener.onSendToggleClick(v, input.getText().toString());
            input.setText("");
        });
        input.setOnClickListener(v -> listener.onEditTextClick(input));
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean empty = TextUtils.isEmpty(s);
                send.setVisibility(empty ? GONE : VISIBLE);
                plus.setVisibility(empty ? VISIBLE : GONE);
            }
        });
    }

    public void setExtensionClickListener(IExtensionClickListener listener) {
        this.listener = listener;
        input.addTextChangedListener(listener);
        input.setOnKeyListener(listener);
    }

    public IExtensionClickListener getExtensionClickListener() {
        return listener;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    /** Sets the conversation and builds the plugin board for its type. */
    public void setConversation(Conversation.ConversationType conversationType, String targetId) {
        this.conversationType = conversationType;
        this.targetId = targetId;
        board.removeAllViews();
        int size = (int) (56 * getResources().getDisplayMetrics().density);
        for (IExtensionModule module : RongExtensionManager.getInstance().getExtensionModules()) {
            List<IPluginModule> plugins = module.getPluginModules(conversationType);
            for (int i = 0; i < plugins.size(); i++) {
                final IPluginModule plugin = plugins.get(i);
                final int position = board.getChildCount();
                LinearLayout item = new LinearLayout(getContext());
                item.setOrientation(VERTICAL);
                item.setGravity(Gravity.CENTER_HORIZONTAL);
                ImageView icon = new ImageView(getContext());
                icon.setImageDrawable(plugin.obtainDrawable(getContext()));
                item.addView(icon, new LayoutParams(size, size));
                TextView title = new TextView(getContext());
                title.setText(plugin.obtainTitle(getContext()));
                item.addView(title);
                item.setOnClickListener(v -> {
                    clickedPlugin = plugin;
                    listener.onPluginClicked(plugin, position);
                    plugin.onClick(fragment, this);
                });
                board.addView(item);
            }
        }
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    /** Hands an activity result to the plugin that was tapped last. */
    public void onActivityPluginResult(int requestCode, int resultCode, Intent data) {
        if (clickedPlugin != null) {
            clickedPlugin.onActivityResult(requestCode, resultCode, data);
        }
    }
}
