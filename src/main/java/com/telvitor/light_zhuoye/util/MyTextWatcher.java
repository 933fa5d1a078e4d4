/*
 * Keeps an EditText free of single quotes by rewriting its text on every change and moving the
 * cursor to the end.
 */
package com.telvitor.light_zhuoye.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class MyTextWatcher implements TextWatcher {

    private EditText editText;

    public MyTextWatcher(EditText e) {
        editText = e;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Reads the whole field, not just the changed range; setText calls this again, but that
        // pass finds nothing to strip, so it stops. E.g. it's becomes its.
        String text = editText.getText().toString();
        String str = stringFilter(text);
        if (!text.equals(str)) {
            editText.setText(str);
        }
        // Runs on every change, even when nothing was stripped.
        editText.setSelection(editText.length());
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    // Strips single quotes from the input.
    private String stringFilter(String str) throws PatternSyntaxException {
        String regEx = "\'";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(str);
        return matcher.replaceAll("");
    }

}
