/*
 * Shows either a block of text or, when there is none, a centered empty message in a FrameLayout
 * built in code. Text comes either as a plain String or as a CharSequence with a buffer type. Each
 * setter clears the other source so only one is active, then calls updateText. updateText does
 * nothing until an activity and both views exist, so onCreateContentView calls update() again to
 * show text set earlier.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welnetra.mobile.library.R;

public class TextViewFragment extends BaseFragment {
    /**
     * Plain-string source; cleared to "" whenever the CharSequence source is set.
     */
    private String text = "";
    /**
     * Styled source; when non-empty it wins over text in updateText.
     */
    private CharSequence characters = "";
    private TextView.BufferType bufferType = TextView.BufferType.NORMAL;

    private String emptyText = "";

    private TextView messageView;
    private FrameLayout rootView;

    protected TextView textView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseName = "TextViewController";
        update();
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        rootView = new FrameLayout(getActivity());
        ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootView.setLayoutParams(layoutParams);
        rootView.setBackgroundColor(getResources().getColor(R.color.backgroundColor));

        textView = new TextView(getActivity());
        textView.setTextColor(getResources().getColor(R.color.textColor));
        textView.setPadding(scaleInt(10), scaleInt(10), scaleInt(10), scaleInt(10));
        textView.setSingleLine(false);
        // Up to 2000 lines, scrolled inside the view through ScrollingMovementMethod.
        textView.setMaxLines(2000);
        textView.setMovementMethod(new ScrollingMovementMethod());
        textView.setTextSize(16);
        // Web URLs in plain text are turned into links automatically.
        textView.setAutoLinkMask(Linkify.WEB_URLS);
        rootView.addView(textView);


        messageView = new TextView(getActivity());
        FrameLayout.LayoutParams messageParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Converts 20 dp to pixels for the message margins, so the spacing is the same across
        // screen densities.
        int border = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        messageParams.setMargins(border, border, border, border);
        messageParams.gravity = Gravity.CENTER;
        messageView.setLayoutParams(messageParams);
        messageView.setTextColor(getResources().getColor(R.color.centered_messages_fragment_message));
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.centered_message_font_size));
        messageView.setText("");
        messageView.setSingleLine(false);
        rootView.addView(messageView);

        update();
        return rootView;
    }

    @Override
    protected void update() {
        updateText();
    }

    @Override
    public void setData(Object _data) {
        super.setData(_data);
        // The data must be a String or null; null becomes "".
        setText((String)_data);
    }

    public void setText(int resourceId) {
        setText(getResourceString(resourceId));
    }

    public void setText(String _text) {
        if(_text != null)
            text = _text;
        else
            text = "";
        // Clearing characters makes updateText use the plain text.
        characters = "";
        bufferType = TextView.BufferType.NORMAL;
        updateText();
    }

    public void setText(CharSequence _chars, TextView.BufferType type) {
        text = "";
        if(_chars != null)
            characters = _chars;
        else
            characters = "";
        // The buffer type is applied only when characters are non-empty.
        bufferType = type;
        updateText();
    }

    public void setEmptyText(int resourceId) {
        setEmptyText(getResourceString(resourceId));
    }

    public void setEmptyText(String _text) {
        if(_text != null)
            emptyText = _text;
        else
            emptyText = "";
        updateText();
    }

    protected void updateText() {
        if(getActivity() == null)
            return;

        if(textView == null || messageView == null)
            return;

        if(characters.length() > 0) {
            // Switches to LinkMovementMethod so links in spans are clickable. This replaces the
            // scrolling method, and later plain-text updates do not restore it.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setText(characters, bufferType);
        } else {
            textView.setText(text);
        }

        // Example: setText("") with empty text "No data" hides the text view and shows "No data".
        // INVISIBLE keeps the text view's layout space.
        boolean hasText = text.length() > 0 || characters.length() > 0;
        textView.setVisibility(hasText ? View.VISIBLE : View.INVISIBLE);

        messageView.setText(emptyText);
        messageView.setVisibility(hasText ? View.INVISIBLE : View.VISIBLE);

    }
}
