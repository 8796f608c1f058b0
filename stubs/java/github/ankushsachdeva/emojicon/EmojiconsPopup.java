/*
 * Stand-in for the Emojicon library's popup (not served by a registry): a row of a few emoji and a
 * backspace, shown at the bottom of the root view. A tap on an emoji types it into the edit text
 * at the cursor; backspace deletes like the keyboard's key. Unlike the library it shows at once,
 * without waiting for the soft keyboard, and it tracks the keyboard only to tell its listener.
 */
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class EmojiconsPopup extends PopupWindow {
    private static final String[] EMOJICONS = {
            "\uD83D\uDE00", "\uD83D\uDE02", "\uD83D\uDE0D", "\uD83D\uDE22", "\uD83D\uDC4D", "\u2764"};
    private static final String BACKSPACE = "\u232B";

    private final View rootView;
    private OnEmojiconClickedListener onEmojiconClickedListener;
    private OnEmojiconBackspaceClickedListener onEmojiconBackspaceClickedListener;
    private OnSoftKeyboardOpenCloseListener onSoftKeyboardOpenCloseListener;
    private boolean keyBoardOpen;

    public EmojiconsPopup(View rootView, Context context) {
        super(context);
        this.rootView = rootView;
        LinearLayout row = new LinearLayout(context);
        row.setBackgroundColor(Color.WHITE);
        // Only these six emoji and a backspace are offered, whereas the library's popup has pages
        // of emoji by category and a page of recent ones.
        for (final String emojicon : EMOJICONS) {
            row.addView(key(context, emojicon, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onEmojiconClickedListener != null) {
                        onEmojiconClickedListener.onEmojiconClicked(emojicon);
                    }
                }
            }));
        }
        // One tap deletes once; holding it down does not repeat, as the library's backspace key
        // does.
        row.addView(key(context, BACKSPACE, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onEmojiconBackspaceClickedListener != null) {
                    onEmojiconBackspaceClickedListener.onEmojiconBackspaceClicked(v);
                }
            }
        }));
        setContentView(row);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private static TextView key(Context context, String text, View.OnClickListener listener) {
        TextView key = new TextView(context);
        key.setText(text);
        key.setTextSize(28);
        key.setPadding(16, 16, 16, 16);
        key.setOnClickListener(listener);
        return key;
    }

    /** Follows the root view's layout to learn when the soft keyboard opens and closes. */
    public void setSizeForSoftKeyboard() {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                rootView.getWindowVisibleDisplayFrame(visible);
                int keyBoardHeight = rootView.getRootView().getHeight() - visible.bottom;
                boolean open = keyBoardHeight > 100 * rootView.getResources().getDisplayMetrics().density;
                if (open != keyBoardOpen && onSoftKeyboardOpenCloseListener != null) {
                    if (open) {
                        onSoftKeyboardOpenCloseListener.onKeyboardOpen(keyBoardHeight);
                    } else {
                        onSoftKeyboardOpenCloseListener.onKeyboardClose();
                    }
                }
                keyBoardOpen = open;
            }
        });
    }

    public boolean isKeyBoardOpen() {
        return keyBoardOpen;
    }

    public void showAtBottom() {
        showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
    }

    public void showAtBottomPending() {
        showAtBottom();
    }

    public void setOnEmojiconClickedListener(OnEmojiconClickedListener listener) {
        onEmojiconClickedListener = listener;
    }

    public void setOnEmojiconBackspaceClickedListener(OnEmojiconBackspaceClickedListener listener) {
        onEmojiconBackspaceClickedListener = listener;
    }

    public void setOnSoftKeyboardOpenCloseListener(OnSoftKeyboardOpenCloseListener listener) {
        onSoftKeyboardOpenCloseListener = listener;
    }

    public interface OnEmojiconClickedListener {
        void onEmojiconClicked(String emojicon);
    }

    public interface OnEmojiconBackspaceClickedListener {
        void onEmojiconBackspaceClicked(View v);
    }

    public interface OnSoftKeyboardOpenCloseListener {
        void onKeyboardOpen(int keyBoardHeight);

        void onKeyboardClose();
    }

    /** Types the emoji into the edit text, in place of the selection. */
    public static class OnEmojiconClickedListenerHelper implements OnEmojiconClickedListener {
        private final EditText editText;

        public OnEmojiconClickedListenerHelper(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void onEmojiconClicked(String emojicon) {
            int start = Math.max(editText.getSelectionStart(), 0);
            int end = Math.max(editText.getSelectionEnd(), 0);
            editText.getText().replace(Math.min(start, end), Math.max(start, end), emojicon);
        }
    }

    /** Sends the edit text a press of the delete key. */
    public static class OnEmojiconBackspaceClickedListenerHelper implements OnEmojiconBackspaceClickedListener {
        private final EditText editText;

        public OnEmojiconBackspaceClickedListenerHelper(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void onEmojiconBackspaceClicked(View v) {
            editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
            editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        }
    }
}
