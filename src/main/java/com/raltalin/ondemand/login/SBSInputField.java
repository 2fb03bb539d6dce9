/*
 * A compound login input view that inflates a heading, entry box, divider line, detail or error
 * label, tick image, action button and progress bar, then recolours them from a few shared flags.
 * The showingError, mInProgress, darkMode, mDetailText and validator state together decide colours
 * and visibility, and updateUI redraws from that state. Focus changes, setError and setInProgress
 * all call updateUI. Edits are reported to a Listener as the text, or as null when a validator
 * rejects non-empty text. XML attributes are read once during construction, before any colour is
 * applied.
 */
package com.raltalin.ondemand.login;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import io.reactivex.functions.Function;

public class SBSInputField extends LinearLayout {

    public interface Listener {
        void onTextChanged(String text);
        void actionClicked();
    }

    /**
     * Child views found in setup; all are assumed present in the inflated layout.
     */
    private EditText txtEntryText;
    private View mDivider;
    private TextView lblHeading, lblError;
    private ImageView imgTick;
    private Button btnAction;
    private ProgressBar mProgressBar;

    /**
     * True only while setError holds non-empty text; setDetailText clears it, and every redraw
     * branch checks it first.
     */
    private boolean showingError;
    private boolean darkMode;
    private Listener mListener;
    private String mDetailText;
    private Function<String,Boolean> mValidator;
    private String mValidErrorMessage;

    private boolean mInProgress = false;

    /**
     * Only the XML-inflation constructor exists, so the attribute set normally carries the styled
     * values.
     */
    public SBSInputField(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(attrs);
    }

    public EditText getEditText() { return txtEntryText; }
    public CharSequence getError() { return lblError.getText(); }
    public void setError(int resid) { setError(lblError.getContext().getString(resid)); }
    /**
     * The label is coloured red and shown even for an empty error; only the divider and flag
     * depend on emptiness. hasFocus() is true when the entry box inside this layout has focus, so
     * the redraw matches the current focus.
     */
    public void setError(@Nullable CharSequence error) {
        lblError.setText(error);
        lblError.setTextColor(ContextCompat.getColor(getContext(), R.color.sbslogin_error));
        lblError.setVisibility(VISIBLE);

        if (error != null && error.length() > 0) {
            mDivider.setBackgroundResource(R.color.sbslogin_error);
            showingError = true;
        } else {
            showingError = false;
            mDivider.setBackgroundResource(getDividerColorRes()); // go back to original color
        }

        updateUI(hasFocus());
    }

    public void setListener(Listener listener) { mListener = listener; }
    public CharSequence getText() { return txtEntryText.getText(); }
    public void setText(CharSequence text) { txtEntryText.setText(text); }

    /**
     * Returns false while in progress, true with no validator, and false when the validator
     * throws, so bad input can never show the tick.
     */
    public boolean getValid() {
        if (isInProgress()) {
            return false;
        }

        if (mValidator == null) {
            return true;
        }

        try {
            return mValidator.apply(txtEntryText.getText().toString());
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isInProgress() {
        return mInProgress;
    }

    public void setInProgress(boolean inprogress) {
        mInProgress = inprogress;
        updateUI(hasFocus());
    }

    /**
     * Kept in mDetailText so that focused, non-error redraws can put it back after an error or
     * validation message replaced it. Visibility is left unchanged and no redraw happens here.
     */
    public void setDetailText(CharSequence text) {
        mDetailText = (text == null ? null : text.toString());
        lblError.setText(text);
        lblError.setTextColor(ContextCompat.getColor(getContext(), R.color.sbslogin_detail_text));
        showingError = false;
    }

    /**
     * The message is shown only by the unfocused redraw, when getValid is false and no progress or
     * explicit error is active.
     */
    public void setValidator(Function<String, Boolean> validator, String validErrorMessage) {
        mValidator = validator;
        mValidErrorMessage = validErrorMessage;
    }

    /**
     * The progress state is applied first in both focus cases. A focused field never shows the
     * tick: it shows either the error colours or the detail text in normal colours.
     */
    public void updateUI(boolean hasFocus) {
        if (isInProgress()) {
            mProgressBar.setVisibility(VISIBLE);
            imgTick.setVisibility(GONE);
        }
        else {
            mProgressBar.setVisibility(GONE);
        }
        if (hasFocus) {
            if (showingError) {
                mDivider.setBackgroundResource(R.color.sbslogin_error);
                lblError.setTextColor(ContextCompat.getColor(txtEntryText.getContext(), R.color.sbslogin_error));
            }
            else {
                mDivider.setBackgroundResource(getEntryTextColorRes()); // entry text colour
                lblError.setTextColor(getHeadingTextColor(txtEntryText.getContext()));
                txtEntryText.setTextColor(ContextCompat.getColor(txtEntryText.getContext(), getEntryTextColorRes()));
                lblError.setText(mDetailText);
                lblError.setVisibility(VISIBLE);
            }

            imgTick.setVisibility(GONE);
        }
        else {
            updateUINoFocus();
        }
    }

    /**
     * While in progress getValid returns false, so the second branch is the one taken: neutral
     * divider, hidden label, and the tick already hidden by updateUI.
     */
    private void updateUINoFocus() {
        txtEntryText.setTextColor(getHeadingTextColor(txtEntryText.getContext())); // default color

        // An explicit error takes priority over validation, so its own text stays in the label.
        if (!showingError) {
            if (getValid()) {
                lblError.setVisibility(INVISIBLE);
                mDivider.setBackgroundResource(getDividerColorRes());

                imgTick.setVisibility(VISIBLE);
            }
            else if (isInProgress()) {
                lblError.setVisibility(INVISIBLE);
                mDivider.setBackgroundResource(getDividerColorRes());
            }
            else {
                mDivider.setBackgroundResource(R.color.sbslogin_error);
                lblError.setTextColor(ContextCompat.getColor(txtEntryText.getContext(), R.color.sbslogin_error));
                lblError.setVisibility(VISIBLE);
                lblError.setText(mValidErrorMessage);

                imgTick.setVisibility(GONE);
            }
        }
        else {
            mDivider.setBackgroundResource(R.color.sbslogin_error);
            imgTick.setVisibility(GONE);
        }
    }

    /**
     * Each colour helper picks between two resources on darkMode, which must already be read from
     * attributes before the first call.
     */
    private int getDividerColorRes() {
        return (darkMode ? R.color.sbslogin_heading_text : R.color.sbslogin_divider);
    }

    private int getEntryTextColorRes() {
        return (darkMode ? R.color.sbslogin_white : R.color.sbslogin_toolbar_text);
    }

    /**
     * Heading text lower-cased with spaces removed, e.g. "Email Address" gives "emailaddress".
     */
    private String getFieldName() {
        return lblHeading.getText().toString().toLowerCase().replace(" ", "");
    }

    private int getHeadingTextColor(Context context) {
        int colorRes = (darkMode ? R.color.sbslogin_grey_text : R.color.sbslogin_heading_text);
        return ContextCompat.getColor(context, colorRes);
    }

    private int getHintTextColorRes() {
        return (darkMode ? R.color.sbslogin_input_hint : R.color.sbslogin_hint);
    }

    private void setup(AttributeSet attrs) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.sbslogin_input_field, this, true);
        setOrientation(VERTICAL);

        lblHeading = view.findViewById(R.id.lbl_heading);
        lblError = view.findViewById(R.id.lbl_error);
        // Hidden at start, but space is reserved so the layout does not shift when text appears.
        lblError.setVisibility(INVISIBLE);

        txtEntryText = view.findViewById(R.id.txt_entry);
        mDivider = findViewById(R.id.divider);
        btnAction = findViewById(R.id.btn_action);
        imgTick = findViewById(R.id.img_tick);
        mProgressBar = findViewById(R.id.input_progress_bar);

        // Must run before the colour calls below, because it sets darkMode, which they read.
        if (attrs != null) {
            setupAmendAttributeSet(attrs);
        }

        txtEntryText.setHintTextColor(ContextCompat.getColor(txtEntryText.getContext(), getHintTextColorRes()));

        txtEntryText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // The validator runs before the length check, so it also sees empty text. A throw
            // there skips the callback and only logs. With a validator that rejects "ab", the
            // listener gets null; for "" it gets "".
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if (mListener != null) {
                        if (mValidator == null || mValidator.apply(s.toString()) || s.length() == 0) {
                            mListener.onTextChanged(s.toString());
                        } else {
                            mListener.onTextChanged(null);
                        }
                    }
                } catch (Exception e) {
                    Log.d("SBSLoginFramework", "Error txtEntryText: " + e.getMessage());
                }
            }
        });
        txtEntryText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Always this box, since the listener is attached only to it; a focus change
                // triggers a full redraw.
                if (view == txtEntryText) {
                    updateUI(hasFocus);
                }
            }
        });

        btnAction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.actionClicked();
                }
            }
        });

        btnAction.setPaintFlags(btnAction.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        btnAction.setTextColor(ContextCompat.getColor(btnAction.getContext(), R.color.sbslogin_grey));

        // Initial neutral divider for the chosen mode, until focus or an error recolours it.
        mDivider.setBackgroundResource(getDividerColorRes());

        lblHeading.setTextColor(getHeadingTextColor(lblHeading.getContext()));
    }

    private void setupAmendAttributeSet(AttributeSet attrs)
    {
        // The TypedArray is released in the finally block even if reading an attribute throws.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SBSLoginInputField, 0, 0);

        try {

            lblHeading.setText(a.getText(R.styleable.SBSLoginInputField_heading));
            txtEntryText.setHint(a.getText(R.styleable.SBSLoginInputField_hint));
            btnAction.setText(a.getText(R.styleable.SBSLoginInputField_action));
            darkMode = a.getBoolean(R.styleable.SBSLoginInputField_dark, false);

            if (a.getBoolean(R.styleable.SBSLoginInputField_password, false)) {
                txtEntryText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                txtEntryText.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            }

            // Shows the XML detail text in the detail colour; a missing attribute gives null,
            // which clears the label.
            setDetailText(a.getText(R.styleable.SBSLoginInputField_detail));

            if (a.getBoolean(R.styleable.SBSLoginInputField_nospace, false) == true) {
                InputFilter filter = new InputFilter() {
                    // Returning "" drops the whole inserted chunk if any character in it is
                    // whitespace, so pasting "a b" inserts nothing; returning null accepts the
                    // input unchanged.
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        for (int i = start; i < end; i++) {
                            if (Character.isWhitespace(source.charAt(i))) {
                                return "";
                            }
                        }
                        return null;
                    }
                };

                // setFilters replaces the box's filter array with this single filter.
                txtEntryText.setFilters(new InputFilter[] { filter });
            }

            imgTick.setImageDrawable(a.getDrawable(R.styleable.SBSLoginInputField_checkmark));
        }
        finally {
            a.recycle();
        }

        // With no action label the button is removed from the layout, not just hidden.
        if (btnAction.getText() == null || btnAction.getText().length() == 0) {
            btnAction.setVisibility(GONE);
        }
    }
}
