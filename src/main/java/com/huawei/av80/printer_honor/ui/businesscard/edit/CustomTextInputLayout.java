/*
 * Combines an edit field at the top with a small text line at the bottom that shows either a hint
 * or an error message. setup or setupWithDigits sizes the view and sets the icon, hint, text sizes
 * and listener; setErrorMessages supplies the two messages, and setError switches between them.
 * The error state is not kept in a flag: it is read back from the message line's text colour,
 * which setErrorMessages and afterTextChanged both test. Text changes reach the listener with this
 * view's id, except that while the error shows, any growth of the text is undone.
 */
package com.huawei.av80.printer_honor.ui.businesscard.edit;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.av80.printer_honor.util.DisplayUtils;

public class CustomTextInputLayout extends FrameLayout implements TextWatcher {

    private TextView errorView;
    private EditText editText;
    private InputChangeListener listener;
    /**
     * Captured in init from the mutated background and put back by setError(false).
     */
    private ColorFilter defaultColorFilter;
    private Context context;
    /**
     * A message line in this colour is how the code recognises the error state.
     */
    private static final int errorColor = Color.rgb(250, 42, 45);
    /**
     * The last text accepted and reported; null until the first change.
     */
    private String lastText;

    public interface InputChangeListener {
        void onInputChanged(int textInputLayoutId, String text);
    }

    /**
     * Both are null until setErrorMessages runs, so setError before then leaves the message line
     * empty.
     */
    private String errorMessage;
    private String hintMessage;

    public CustomTextInputLayout(Context context) {
        super(context);
        init(context);
    }

    public CustomTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomTextInputLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;

        //Edit field
        editText = new EditText(context);
        addView(editText);

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP);
        editText.setLayoutParams(params);
        editText.addTextChangedListener(this);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setRawInputType( InputType.TYPE_CLASS_TEXT);
        editText.setLines(2);
        editText.setSelectAllOnFocus(true); //Select all text when focused
        // mutate gives this field its own background state, so colour filters set here do not
        // spread to other views sharing the drawable.
        defaultColorFilter = editText.getBackground().mutate().getColorFilter();

        //Error / hint text
        errorView = new TextView(context);
        addView(errorView);

        LayoutParams errorParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        errorParams.bottomMargin = (int) DisplayUtils.dpToPx(8f, getContext());
        errorView.setLayoutParams(errorParams);
        errorView.setTextColor(Color.GRAY);
    }

    public void setupWithDigits(int height, @DrawableRes int iconId, @StringRes int hintId, float fontSize, float errorSize, InputChangeListener listener, String digits, boolean isOnlyDigits) {
        setup(height, iconId, hintId, fontSize, errorSize, listener);
        setDigitsFilter(digits, isOnlyDigits);
    }

    public void setup(int height, @DrawableRes int iconId, @StringRes int hintId, float fontSize, float errorSize, InputChangeListener listener) {
        setHeight(height);
        setIcon(iconId);
        setHint(hintId);
        setTextSize(fontSize);
        setErrorSize(errorSize);
        setListener(listener);
    }

    public void setHeight(int height) {
        // Needs the view to already have layout params, as when inflated from a layout; they are
        // replaced by LinearLayout params copied from them with the new height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getLayoutParams());
        params.height = height;
        setLayoutParams(params);
    }

    public void setIcon(@DrawableRes int iconId) {
        // The icon goes at the end of the field, on the right in left-to-right layouts.
        editText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, iconId, 0);
    }

    public void setHint(@StringRes int hintId) {
        editText.setHint(hintId);
    }

    public void setText(CharSequence text) {
        editText.setText(text);
    }

    public void setTextSize(float textSize) {
        editText.setTextSize(textSize);
    }

    public void setErrorMessages(String errorMsg, String hintMsg) {
        errorMessage = errorMsg;
        hintMessage = hintMsg;
        // Shows whichever new message matches the current state, so new limits appear without
        // toggling the error.
        if (errorView.getCurrentTextColor() == errorColor) {
            errorView.setText(errorMessage);
        } else {
            errorView.setText(hintMessage);
        }
    }

    public void setError(boolean enable) {
        if (enable) {
            editText.getBackground().mutate().setColorFilter(errorColor, PorterDuff.Mode.SRC_ATOP);
            errorView.setTextColor(errorColor);
            errorView.setText(errorMessage);
        } else {
            editText.getBackground().mutate().setColorFilter(defaultColorFilter);
            errorView.setTextColor(Color.GRAY);
            errorView.setText(hintMessage);
        }
    }

    public void setErrorSize(float errorSize) {
        errorView.setTextSize(errorSize);
    }

    public void setDigitsFilter(String digitsList, boolean isPhoneNumber) {
        // setKeyListener also changes the input type, so setRawInputType comes after it to choose
        // the keyboard while keeping the character filter.
        editText.setKeyListener(DigitsKeyListener.getInstance(digitsList));
        if (isPhoneNumber) {
            editText.setRawInputType(InputType.TYPE_CLASS_PHONE);
        } else {
            editText.setRawInputType( InputType.TYPE_CLASS_TEXT);
        }
    }

    public void setListener(InputChangeListener listener) {
        this.listener = listener;
    }

    public void showKeyboard() {
        InputMethodManager imm;
        imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (editText != null && imm != null) {
            // The request runs 100 ms later on the field's queue; focus comes first because
            // showSoftInput acts on a focused view.
            editText.postDelayed(() -> {
                editText.requestFocus();
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }, 100);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // While the error is shown, longer input is reverted to the last accepted text
        if (errorView.getCurrentTextColor() == errorColor && lastText != null && editable.toString().length() > lastText.length()) {
            // Replacing the text fires this method again. For example, with the error shown and
            // lastText abc, typing abcd restores abc; the nested call then sees equal lengths,
            // stores abc and reports it. Deletions and same-length edits pass through.
            editable.replace(0, editable.toString().length(), lastText);
        } else {
            lastText = editable.toString();
            if (listener != null) {
                listener.onInputChanged(getId(), editable.toString());
            }
        }
    }
}
