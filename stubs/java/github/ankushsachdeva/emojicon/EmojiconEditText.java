/*
 * Stand-in for the Emojicon library's edit text (not served by a registry): a plain EditText, which
 * shows emoji with the system's font.
 */
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class EmojiconEditText extends EditText {
    public EmojiconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
