/*
 * Edits the comment held in the shared TransactionSession singleton. The stored comment is loaded
 * into a text field capped at 255 characters, with a live counter. OK writes the field back to the
 * session, Clear only empties the field, and Cancel or Up close the screen without saving. The
 * soft keyboard is requested on every resume.
 */
package com.solsalor.csg.mobilereader;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import app.reader.model.TransactionSession;

import java.util.Locale;

public class CommentActivity extends MobileReaderBaseActivity {

    public static final String COMMENT_TAG = "8C09E65B";
    private EditText commentField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);

        // Shown on the counter once the length reaches the cap; the default color is restored
        // below it.
        final int warningColor = getResources().getColor(R.color.bootstrap_failure);
        final int defaultColor = getResources().getColor(android.R.color.secondary_text_light);

        final TransactionSession session = TransactionSession.getInstance();
        String currentComment = session.getComment();

        final TextView remainingLabel = (TextView) findViewById(R.id.txt_remaining);
        commentField = (EditText) findViewById(R.id.txt_comment);

        commentField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do Nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int length = s.toString().length();
                int max = 255;

                // A length of exactly 255 already shows the warning style. Pasting to reach 300
                // characters keeps the first 255, and the label reads "255 / 255".
                if (length >= max) {
                    remainingLabel.setTextColor(warningColor);
                    remainingLabel.setTypeface(null, Typeface.BOLD);

                    String match = s.toString().substring(0, max);
                    // The watcher is detached while the text is replaced, so setText does not call
                    // onTextChanged again on itself. It is reattached afterwards.
                    commentField.removeTextChangedListener(this);
                    commentField.setText(match);
                    commentField.setSelection(max);
                    commentField.addTextChangedListener(this);
                    length = max;
                } else {
                    remainingLabel.setTextColor(defaultColor);
                    remainingLabel.setTypeface(null, Typeface.NORMAL);
                }
                remainingLabel.setText(String.format(Locale.US, "%d / %d", length, max));
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Do Nothing
            }
        });

        // Setting the text after the watcher is attached fills in the counter for the loaded
        // comment, and the cursor is then placed at its end.
        commentField.setText(currentComment);
        commentField.setSelection(currentComment.length());

        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = Utils.readText(commentField);
                // This is the only path that writes to the session; Clear changes the field alone.
                session.setComment(value);
                finish();
            }
        });

        findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentField.setText("");
            }
        });

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(commentField, 0);
        }
    }

    /**
     * Closes the screen after the base class has reported the settings error.
     */
    @Override
    protected void showSettingsError(Exception exception) {
        super.showSettingsError(exception);
        finish();
    }

}
