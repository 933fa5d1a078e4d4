/*
 * Builds a non-cancelable dialog with a title, one text field and OK/Cancel buttons, configured
 * through chained setters that return the same dialog. The setters only store values, and onCreate
 * copies them into the views once, when the dialog is first created, so they must be called before
 * it is shown. OK passes the current text to the Listener and leaves the dialog open, while Cancel
 * dismisses first and then notifies.
 */
package com.telvitor.light_zhuoye.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.telvitor.light_zhuoye.R;
import com.telvitor.light_zhuoye.util.MyTextWatcher;

public class InputDialog extends Dialog implements View.OnClickListener {
    private Listener mListener;
    private String mTitle;
    private String mOkBtnText;
    private String mHint;
    private String mMessage;
    private int mInputType = InputType.TYPE_CLASS_TEXT;
    private int mMaxLen = 10;

    protected EditText mEditText;
    protected TextWatcher mTextWatcher;


    public InputDialog(Context context) {
        super(context);
        // Back presses and outside taps do not close the dialog, so it needs Cancel or an explicit
        // dismiss to close.
        setCancelable(false);
    }

    public InputDialog setListener(Listener listener) {
        this.mListener = listener;
        return this;
    }

    public InputDialog setCustomTitle(int strStringId) {
        this.mTitle = getContext().getString(strStringId);
        return this;
    }

    public InputDialog setHintText(int strStringId) {
        mHint = getContext().getString(strStringId);
        return this;
    }

    public InputDialog setMaxLength(int maxLen) {
        mMaxLen = maxLen;
        return this;
    }

    public InputDialog setInputType(int inputType) {
        mInputType = inputType;
        return this;
    }

    public InputDialog setOkBtnText(int resId) {
        mOkBtnText = getContext().getString(resId);
        return this;
    }

    public InputDialog setMessage(int strId) {
        mMessage = getContext().getString(strId);
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features can't be requested once content
        // is added; the layout supplies its own title view instead.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_input);

        //确定按钮
        TextView mTvOk = findViewById(R.id.tv_ok);
        mTvOk.setOnClickListener(this);
        if (mOkBtnText != null) {
            mTvOk.setText(mOkBtnText);
        }
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        TextView tv = findViewById(R.id.tv_title);
        tv.setText(mTitle);

        mEditText = findViewById(R.id.edt_input);
        mEditText.setHint(mHint);
        mEditText.setInputType(mInputType);
        mEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mMaxLen)});

        // Added before the preset text is set, so the watcher also sees that initial change.
        mTextWatcher = new MyTextWatcher(mEditText);
        mEditText.addTextChangedListener(mTextWatcher);

        if (mMessage != null) {
            mEditText.setText(mMessage);
        }
    }

    @Override
    public void onClick(View v) {
        // OK does not dismiss: the listener receives the dialog so it can reject the input and
        // keep it open, or dismiss it.
        if (v.getId() == R.id.tv_ok) {
            if (mListener != null) {
                mListener.ok(this, mEditText.getText().toString());
            }
        }
        if (v.getId() == R.id.tv_cancel) {
            // Dismissed before cancel is called, so the listener runs with the dialog already
            // closing.
            dismiss();
            if (mListener != null) {
                mListener.cancel(this);
            }
        }
    }

    public interface Listener {
        void cancel(InputDialog inputDialog);

        void ok(InputDialog dialog, String input);
    }
}
