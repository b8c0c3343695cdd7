/*
 * Provides an on-screen chat input bar pinned to the bottom-left of the activity, which moves up
 * with the soft keyboard. Text changes are mirrored to the activity through updateKeyboardInput,
 * and the bar's offset is pushed through setKeyboardOffset. Submitted lines are passed to the
 * activity as an InputListener and stored newest-first in a history of at most 20 entries.
 * ShowInputLayout and HideInputLayout bracket each session. Hiding saves the unsent text so that
 * the next show restores it, and it resets the offset to zero.
 */
package com.zalrolio.online.ui;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.zalrolio.online.SAMP;

import java.util.ArrayList;

public class CustomKeyboard
{
    private EditText mInputEt = null;
    private LinearLayout mInputLayout = null;
    private boolean mIsShowing = false;
    private boolean mImeWasVisible = false;
    private String mSavedInput = null;
    /**
     * Caps the history; OnInputEnd drops the oldest entry before adding a new one once this size
     * is reached.
     */
    private final int mMaxHistory = 20;
    private ArrayList<String> mInputHistory = null;
    private int mCurrentHistoryMessage = 0;
    /**
     * Set on the first submit of a session and cleared only by show or hide, so at most one line
     * is sent per showing.
     */
    private boolean mSubmitting = false;
    private android.app.Activity mContext;

    public CustomKeyboard(android.app.Activity context)
    {
        mContext = context;
        mInputHistory = new ArrayList<String>();

        mInputEt = new EditText(mContext);
        mInputEt.setBackgroundColor(Color.TRANSPARENT);
        mInputEt.setTextColor(Color.WHITE);
        mInputEt.setHintTextColor(0xFFBDBDBD);
        mInputEt.setTextSize(16.0f);
        // The field wraps over several lines, but the keyboard is told single-line text, since a
        // multi-line type would hide IME_ACTION_SEND behind Enter; the editor listener below
        // treats the keyboard's action key as submit.
        mInputEt.setInputType(android.text.InputType.TYPE_CLASS_TEXT |
                android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
                android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        mInputEt.setRawInputType(android.text.InputType.TYPE_CLASS_TEXT |
                android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        mInputEt.setMinLines(1);
        mInputEt.setMaxLines(3);
        mInputEt.setHorizontallyScrolling(false);
        mInputEt.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_SEND |
                android.view.inputmethod.EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        mInputEt.setHint("Digite...");
        mInputEt.setPadding(dp(12), dp(8), dp(8), dp(8));

        // Non-command text is limited to 144 UTF-8 bytes
        mInputEt.setFilters(new android.text.InputFilter[]{
                (source, start, end, dest, dstart, dend) -> {
                    // Builds the text as it would be after the edit. Returning null accepts the
                    // edit, and returning an empty string drops the whole inserted span. With 140
                    // bytes already present, pasting five ASCII characters would make 145 bytes,
                    // so none of the five are inserted.
                    String result = dest.subSequence(0, dstart).toString()
                            + source.subSequence(start, end).toString()
                            + dest.subSequence(dend, dest.length()).toString();
                    // Text starting with a slash skips the byte limit entirely.
                    if (result.startsWith("/")) return null;
                    byte[] bytes = result.getBytes(java.nio.charset.StandardCharsets.UTF_8);
                    if (bytes.length > 144) return "";
                    return null;
                }
        });

        mInputLayout = new LinearLayout(mContext);
        mInputLayout.setOrientation(LinearLayout.HORIZONTAL);
        mInputLayout.setGravity(Gravity.CENTER_VERTICAL);
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(0xE6000000);
        bg.setCornerRadius(dp(10));
        mInputLayout.setBackground(bg);
        mInputLayout.setVisibility(View.GONE);
        mInputLayout.addView(mInputEt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        android.widget.Button sendButton = new android.widget.Button(mContext);
        sendButton.setText("Enviar");
        sendButton.setTextColor(Color.WHITE);
        sendButton.setTextSize(12.0f);
        sendButton.setAllCaps(false);
        sendButton.setBackgroundColor(Color.TRANSPARENT);
        sendButton.setOnClickListener(v -> submitInput());
        mInputLayout.addView(sendButton, new LinearLayout.LayoutParams(dp(76), dp(44)));

        // Width is the smaller of 420 dp and 65% of the screen width. For example, a 1080 px
        // screen at density 2.75 gives min(1155, 702) = 702 px.
        int maxWidth = Math.min(dp(420), (int) (mContext.getResources().getDisplayMetrics().widthPixels * 0.65f));
        android.widget.FrameLayout.LayoutParams flParams =
                new android.widget.FrameLayout.LayoutParams(
                        maxWidth,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
        flParams.gravity = Gravity.START | Gravity.BOTTOM;
        flParams.leftMargin = dp(12);
        flParams.bottomMargin = dp(8);
        mContext.addContentView(mInputLayout, flParams);

        // Watches the IME insets while the bar is showing. A positive height is stored and
        // applied. If the height falls back to zero after the keyboard had been seen, the
        // activity's back handling runs. The insets are always passed on unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(mInputEt, (v, windowInsets) -> {
            Insets imeInsets = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
            final int keyboardHeight = imeInsets.bottom;

            if (mIsShowing)
            {
                if (keyboardHeight > 0)
                {
                    mImeWasVisible = true;
                    setKeyboardOffsetNative(keyboardHeight);
                    return windowInsets;
                }
                else if (mImeWasVisible)
                {
                    ((SAMP)mContext).onEventBackPressed();
                }
            }

            return windowInsets;
        });

        mInputEt.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Forwards each change to the activity, and any exception there is swallowed so
                // typing is not interrupted.
                try {
                    ((SAMP)mContext).updateKeyboardInput(s.toString());
                } catch (Exception ignored) {}
            }
        });

        mInputEt.setOnEditorActionListener((v, actionId, event) -> {
            // DONE, NEXT and SEND all submit; other actions fall through to the default handling.
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE ||
                    actionId == android.view.inputmethod.EditorInfo.IME_ACTION_NEXT ||
                    actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEND)
            {
                submitInput();
                return true;
            }
            return false;
        });

        // Starts hidden; this also stores the empty field in mSavedInput and sends a zero offset.
        HideInputLayout();
    }
    public boolean IsShowing()
    {
        return mIsShowing;
    }

    public void onHeightChanged(int keyboard_height)
    {
        android.widget.FrameLayout.LayoutParams flParams =
                (android.widget.FrameLayout.LayoutParams) mInputLayout.getLayoutParams();
        // Raises the bar so its bottom edge sits 8 dp above the keyboard.
        flParams.setMargins(dp(12), 0, 0, keyboard_height + dp(8));
        mInputLayout.setLayoutParams(flParams);
    }

    private int dp(float dp)
    {
        return Math.round(dp * mContext.getResources().getDisplayMetrics().density);
    }

    private void submitInput() {
        // Ignores submits while hidden or after one line has already been sent in this session.
        if (mIsShowing == false || mSubmitting)
        {
            return;
        }
        final String text = mInputEt.getText().toString();
        // Whitespace-only text is not sent and stays in the field.
        if (!text.trim().isEmpty()) {
            mSubmitting = true;
            // The field is cleared before the listener is called, so a hide triggered by the
            // listener saves an empty draft.
            mInputEt.setText("");
            OnInputEnd(text);
        }
    }

    public void ShowInputLayout()
    {
        mIsShowing = true;
        mImeWasVisible = false;
        mSubmitting = false;
        mInputLayout.setVisibility(View.VISIBLE);
        mInputEt.setText("");
        mInputEt.requestFocus();
        mInputEt.setFocusable(true);
        mInputEt.setFocusableInTouchMode(true);
        mInputEt.requestFocusFromTouch();

        // Waits 200 ms before asking for the keyboard, and stops if the bar has been hidden by
        // then.
        mInputEt.postDelayed(() -> {
            if (mIsShowing == false)
            {
                return;
            }
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(mContext.INPUT_METHOD_SERVICE);
            if (imm != null)
            {
                imm.showSoftInput(mInputEt, InputMethodManager.SHOW_IMPLICIT);
            }
            // Fall back to an estimated keyboard height if no IME insets arrived
            mInputEt.postDelayed(() -> {
                // If no IME height has arrived 500 ms after the request, it assumes the keyboard
                // covers 38% of the screen height, e.g. 912 px on a 2400 px screen.
                if (mIsShowing && m_keyboardOffset == 0)
                {
                    setKeyboardOffsetNative((int) (mContext.getResources().getDisplayMetrics().heightPixels * 0.38f));
                }
            }, 500);
        }, 200);

        mCurrentHistoryMessage = 0;
        // Restores the draft saved by the last hide and puts the cursor at its end.
        if (mSavedInput != null)
        {
            mInputEt.setText(mSavedInput);
            mInputEt.setSelection(mInputEt.getText().length());
        }
    }
    public void HideInputLayout()
    {
        mIsShowing = false;
        mImeWasVisible = false;
        mSubmitting = false;
        mCurrentHistoryMessage = 0;
        // Resetting to zero lets the fallback timer of a later show tell whether real insets have
        // arrived.
        m_keyboardOffset = 0;
        if (mInputEt.getEditableText() != null)
        {
            // Saves the unsent text for the next ShowInputLayout.
            mSavedInput = mInputEt.getEditableText().toString();
        }
        if (mContext.getCurrentFocus() != null) {

            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(mContext.INPUT_METHOD_SERVICE);
            if (imm != null)
            {
                imm.hideSoftInputFromWindow(mContext.getCurrentFocus().getWindowToken(), 0);
            }
        }
        mInputEt.clearFocus();
        mInputLayout.setVisibility(View.GONE);
        // Drops the bar back to its base margin and tells the activity the keyboard is gone, then
        // clears the mirrored input.
        setKeyboardOffsetNative(0);
        try {
            ((SAMP)mContext).updateKeyboardInput("");
        } catch (Exception ignored) {}

        mIsShowing = false;
    }

    /**
     * This is the last offset applied, either from real insets or from the fallback. Zero means
     * nothing has been applied since the last hide.
     */
    private int m_keyboardOffset = 0;

    /**
     * Keeps the local value, the bar's margin and the activity in step; a failure in the activity
     * call is ignored.
     */
    private void setKeyboardOffsetNative(int offset)
    {
        m_keyboardOffset = offset;

        onHeightChanged(offset);
        try { ((SAMP)mContext).setKeyboardOffset(offset); } catch (Exception ignored) {}
    }

    private void OnInputEnd(String out)
    {
        if (mInputHistory.size() >= mMaxHistory)
        {
            mInputHistory.remove(mInputHistory.size() - 1);
        }
        // The newest line goes to index 0 before the activity is told.
        mInputHistory.add(0, out);
        ((InputListener)mContext).OnInputEnd(out);
    }

    public interface InputListener
    {
        void OnInputEnd(String out);
    }

}
