/*
 * Wraps an inflated search layout with a text field, a magic toggle button and a cancel button,
 * and reports user actions through two IEventListener callbacks. Typed text is forwarded as
 * "textChange" events. Turning the magic button on sends the configured magic text instead and
 * empties the field. Any later typing, focus or cancel turns it off again. The shared _active and
 * settingText flags tie the text watcher to setActive, so the order in which they are updated
 * matters.
 */
package com.welnetra.mobile.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

public class SearchBarView extends FrameLayout {
	
    /**
     * Drawable resource id for the magic button; zero or less keeps the button hidden.
     */
    private int magicImage = 0;
    private String magicText = "";
	private IEventListener textChangeListener = null;
	private IEventListener cancelListener;

	
	private boolean _active = false;
	/**
	 * True only while setActive(true) empties the field, so the text watcher ignores that change.
	 */
	private boolean settingText = false;

    public SearchBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }
 
    public SearchBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }
	
    public SearchBarView(Context context) {
        super(context);
        initView(context);
    }
 
	private void initView(Context context) {
		View v = LayoutInflater.from(context).inflate(R.layout.search_bar_view_layout, null);
		addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		getEditText().addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Skips the clear made by setActive(true); without this the check below would
				// switch the magic state straight back off and forward an empty text.
				if (settingText)
					return;
				// A real edit while the magic text is active drops back to plain text search and
				// dims the magic button.
				if (_active) {
					_active = false;
					updateButtons();
				}
				if (textChangeListener != null)
					textChangeListener.handleEvent(new Event("textChange", s.toString()));
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focusing the field cancels the magic state and empties the field. The keyboard
				// calls are posted so they run on a later pass of the UI thread, not inside the
				// focus callback.
				if (hasFocus) {
					setActive(false);
					getEditText().post(new Runnable() {
						@Override
						public void run() {
							InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
							if (imm != null)
								imm.showSoftInput(getEditText(), InputMethodManager.SHOW_IMPLICIT);
						}
					});
				} else {
					getEditText().post(new Runnable() {
						@Override
						public void run() {
							InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
							if (imm != null)
								imm.hideSoftInputFromWindow(getEditText().getWindowToken(), 0);
						}
					});
				}
			}
		});
		getMagicButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setActive(!_active);
			}
		});
		getCancelButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setActive(false);
				if (cancelListener != null)
					cancelListener.handleEvent(new Event("cancel"));
			}
		});
        updateButtons();
    }
	
	private void updateButtons() {
		// Example: with magicImage 0 the button is gone; with a positive id it shows at alpha 0.5
		// while inactive and 1 while active.
		getMagicButton().setVisibility(magicImage > 0? View.VISIBLE : View.GONE);
		getMagicButton().setAlpha(_active? 1f : 0.5f);
	}

	public void setTextChangedListener(IEventListener listener) {
		textChangeListener = listener;
	}
	
	public void setCancelListener(IEventListener listener) {
		cancelListener = listener;
	}

	public void setText(String text) {
        // Clears any magic state first. Both the clear and the new text pass through the watcher,
        // so the text listener receives an empty text and then the given one.
        setActive(false);
		getEditText().setText(text);
	}
	
	public void setHint(String hint) {
		getEditText().setHint(hint);
	}

	public void setMagicImageAndText(int imgId, String magicText) {
		this.magicImage = imgId;
        this.magicText = magicText;
        if (imgId > 0)
            getMagicButton().setImageDrawable(getResources().getDrawable(magicImage));
        updateButtons();
	}
	
    private void setActive(boolean active) {
        _active = active;
        // Example: toggling on sends magicText to the listener, then empties the field with the
        // watcher muted, leaving _active true. Toggling off empties the field unmuted, so the
        // listener receives an empty textChange.
        if (active) {
            if (textChangeListener != null)
                textChangeListener.handleEvent(new Event("textChange", magicText));
            settingText = true;
            getEditText().setText("");
            settingText = false;
        } else {
            getEditText().setText("");
        }
        updateButtons();
    }

	
	public Button getCancelButton() {
		return (Button) this.findViewById(R.id.search_bar_view_cancel_button);
	}
	
	public EditText getEditText() {
		return (EditText) this.findViewById(R.id.search_bar_view_edit_text);
	}
	
	private ImageView getSearchButton() {
		return (ImageView) this.findViewById(R.id.search_bar_view_search_button);
	}
	
	private ImageView getMagicButton() {
		return (ImageView) this.findViewById(R.id.search_bar_view_magic_button);
	}
}
