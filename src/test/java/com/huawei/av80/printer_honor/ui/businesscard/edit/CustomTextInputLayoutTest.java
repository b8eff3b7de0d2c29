/*
 * Tests CustomTextInputLayout on its own, inside a plain LinearLayout of a bare Activity. Text is
 * entered through the InputConnection the EditText creates, so input filters apply as they would
 * for a real keyboard. Every change the layout reports is appended to one string with a bar after
 * each. One test checks filtering by the allowed characters; the other checks how the error state
 * limits editing and switches the hint messages.
 */
package com.huawei.av80.printer_honor.ui.businesscard.edit;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.av80.printer_honor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CustomTextInputLayoutTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final StringBuilder reported = new StringBuilder();

    private CustomTextInputLayout field(String digits, boolean phone) {
        LinearLayout parent = new LinearLayout(activity);
        CustomTextInputLayout field = new CustomTextInputLayout(activity);
        parent.addView(field);
        field.setupWithDigits(120, R.drawable.gallery_namecard_phone, R.string.E05003_05, 14, 12,
                (id, text) -> reported.append(text).append('|'), digits, phone);
        return field;
    }

    /** Types as the keyboard does. */
    private static InputConnection keyboard(CustomTextInputLayout field) {
        return field.getChildAt(0).onCreateInputConnection(new EditorInfo());
    }

    private static String text(CustomTextInputLayout field) {
        return ((EditText) field.getChildAt(0)).getText().toString();
    }

    @Test
    public void phoneAndEmailTakeOnlyTheirCharacters() {
        CustomTextInputLayout phone = field("1234567890- +.(/)N,*;#", true);
        keyboard(phone).commitText("+86 (10) abc-5#", 1);
        // The letters a, b and c are not in the allowed set and drop out; spaces, brackets, '-'
        // and '#' stay.
        assertEquals("+86 (10) -5#", text(phone));

        CustomTextInputLayout email = field("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890_-@.", false);
        keyboard(email).commitText("zhang san@例.cn", 1);
        // The space and the non-Latin character are dropped, while "@", "." and the Latin letters
        // remain.
        assertEquals("zhangsan@.cn", text(email));
    }

    @Test
    public void whileTheErrorShowsTextCanShrinkButNotGrow() {
        CustomTextInputLayout field = field("abc", false);
        field.setErrorMessages("too long", "at most 2");
        TextView hint = (TextView) field.getChildAt(1);
        keyboard(field).commitText("abc", 1);
        field.setError(true);
        assertEquals("too long", hint.getText().toString());

        keyboard(field).commitText("a", 1);
        // While the error shows, the extra "a" is refused and the text stays "abc".
        assertEquals("abc", text(field));
        keyboard(field).deleteSurroundingText(1, 0);
        // Deleting one character before the cursor is still allowed and leaves "ab".
        assertEquals("ab", text(field));
        field.setError(false);
        assertEquals("at most 2", hint.getText().toString());
        // There are three reports, and the middle one repeats "abc" though the text did not
        // change.
        assertEquals("abc|abc|ab|", reported.toString());
    }
}
