/*
 * A title bar that inflates its layout once and sets which left-side buttons show from three
 * flags: go-back, drawer mode and races mode. Each setter returns when the value is unchanged;
 * otherwise it stores the value and calls updateButtons. For drawer and races changes,
 * updateButtons first reloads the sponsor images through refreshIcons. The upper-right image
 * request gets a delegate that calls refreshIcons again once the image arrives. The search button
 * shows only while a search listener is set.
 */
package com.welnetra.mobile.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.mediarouter.app.MediaRouteButton;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.SponsorHelper;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

public class TitleBarView extends FrameLayout {
    private Drawable leftIcon = null;
    private boolean _goBackEnabled = false;
    private boolean _useDrawerButton = true;
    private boolean _useRacesButton = false;
    private IEventListener _searchEventListener = null;
    private String title;

    public TitleBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public TitleBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public TitleBarView(Context context) {
        super(context);
        initView(context);
    }

    public MediaRouteButton getMediaRouteButton() {
        return findViewById(R.id.media_route_button);
    }

    /**
     * Takes the cast button out of the buttons row; it does nothing when either view is missing
     * from the layout.
     */
    public void removeMediaRouteButton() {
        MediaRouteButton mediaButton = findViewById(R.id.media_route_button);
        ViewGroup buttonsLayout = (LinearLayout) findViewById(R.id.title_bar_view_buttons);

        if (buttonsLayout != null && mediaButton != null) {
            buttonsLayout.removeView(mediaButton);
        }
    }

    /**
     * Puts the upper-left sponsor drawable on both left image slots, so it appears in whichever
     * slot updateButtons shows. leftIcon is kept because updateButtons hides that slot when it is
     * null.
     */
    public void refreshIcons() {
        leftIcon = SponsorHelper.imageForUpperLeft(null);

        getLeftLeftButton().setImageDrawable(leftIcon);
        getLeftRightButton().setImageDrawable(leftIcon);

        getRightButton().setImageDrawable(SponsorHelper.imageForUpperRight(new UpperRightDelegate()));
        // This must pass false: true would call refreshIcons again, and the two calls would
        // recurse without end.
        updateButtons(false);
    }

    private void initView(Context context) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View mainView = layoutInflater.inflate(R.layout.title_bar_view_layout, null);
        this.addView(mainView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Every constructor runs this while title is still null, so the text starts empty, and
        // updateButtons(true) loads the first icons.
        updateTitle();
        updateButtons(true);
    }

    private void updateButtons(Boolean refresh) {
        if (refresh) {
            refreshIcons();
        }

        // In drawer mode the back and drawer buttons share a spot: INVISIBLE keeps the hidden
        // one's space. The sponsor icon sits in the right-hand left slot and shows only when one
        // exists. Otherwise, races mode shows the races button unless going back, with the icon
        // beside it. Without races mode the left-left slot takes that spot.
        if (_useDrawerButton) {
            getRacesButton().setVisibility(GONE);
            getDrawerButton().setVisibility(_goBackEnabled ? INVISIBLE : VISIBLE);
            getBackButton().setVisibility(_goBackEnabled ? VISIBLE : INVISIBLE);
            getLeftLeftButton().setVisibility(GONE);
            getLeftRightButton().setVisibility(leftIcon == null ? GONE : VISIBLE);
        } else {
            getDrawerButton().setVisibility(GONE);
            getBackButton().setVisibility(_goBackEnabled ? VISIBLE : INVISIBLE);
            getRacesButton().setVisibility(_useRacesButton ? (_goBackEnabled ? INVISIBLE : VISIBLE) : GONE);
            getLeftLeftButton().setVisibility(_useRacesButton ? GONE : (_goBackEnabled ? INVISIBLE : VISIBLE));
            getLeftRightButton().setVisibility((_useRacesButton && leftIcon != null) ? VISIBLE : GONE);
        }
    }

    public boolean getGoBackEnabled() {
        return _goBackEnabled;
    }

    public void setGoBackEnabled(boolean val) {
        // Setting the current value again is a no-op and changes no view.
        if (val == _goBackEnabled) {
            return;
        }

        _goBackEnabled = val;

        updateButtons(false);
    }

    public void setUseDrawerButton(boolean val) {
        if (val == _useDrawerButton) {
            return;
        }

        _useDrawerButton = val;

        // Drawer and races changes reload the icons, while a go-back change only recomputes
        // visibility.
        updateButtons(true);
    }

    public void setUseRacesButton(boolean val) {
        if (val == _useRacesButton) {
            return;
        }

        _useRacesButton = val;

        updateButtons(true);
    }

    /**
     * A non-null listener shows the search button, and each tap sends it an Event built with an
     * empty string. A null listener hides the button and removes its click handler.
     */
    public void setSearchEventListener(IEventListener pSearchEventListener) {
        _searchEventListener = pSearchEventListener;

        ImageView searchView = getSearchButton();

        if (searchView != null) {
            if (_searchEventListener != null) {
                searchView.setVisibility(VISIBLE);

                searchView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _searchEventListener.handleEvent(new Event(""));
                    }
                });
            } else {
                searchView.setVisibility(GONE);
                searchView.setOnClickListener(null);
            }
        }
    }

    public ImageView getBackButton() {
        return findViewById(R.id.title_bar_view_layout_back_button);
    }

    public ImageView getRacesButton() {
        return findViewById(R.id.title_bar_view_layout_races_button);
    }

    public ImageView getDrawerButton() {
        return findViewById(R.id.title_bar_view_layout_drawer_button);
    }

    public View getBackFrame() {
        return findViewById(R.id.title_bar_view_left_side);
    }

    /**
     * Returns the right-hand left slot in drawer mode and the left-left slot otherwise.
     */
    public ImageView getLeftButton() {
        return _useDrawerButton ? getLeftRightButton() : getLeftLeftButton();
    }

    private ImageView getLeftLeftButton() {
        return findViewById(R.id.title_bar_view_layout_left_image);
    }

    private ImageView getLeftRightButton() {
        return findViewById(R.id.title_bar_view_layout_left_right_image);
    }

    public ImageView getRightButton() {
        return findViewById(R.id.title_bar_view_layout_right_image);
    }

    public ImageView getSearchButton() {
        return findViewById(R.id.title_bar_view_layout_search_image);
    }

    public void setTitle(String titleText) {
        title = titleText;

        updateTitle();
    }

    /**
     * A zero resource id hides the view and any other id shows it; a view id not in the layout is
     * ignored.
     */
    protected void setImage(int viewId, int resourceId) {
        ImageView imageView = findViewById(viewId);
        if (imageView != null) {
            imageView.setImageResource(resourceId);

            int visibility = resourceId != 0 ? View.VISIBLE : View.GONE;
            imageView.setVisibility(visibility);
        }
    }

    /**
     * A null drawable hides the view and any other drawable shows it; a view id not in the layout
     * is ignored.
     */
    protected void setImage(int viewId, Drawable drawable) {
        ImageView imageView = findViewById(viewId);
        if (imageView != null) {
            imageView.setImageDrawable(drawable);

            int visibility = drawable != null ? View.VISIBLE : View.GONE;
            imageView.setVisibility(visibility);
        }
    }

    protected void updateTitle() {
        TextView textView = findViewById(R.id.title_bar_view_layout_text);

        if (textView != null) {
            textView.setText(title);
            // Clears the background to a fully transparent color and reapplies the title color
            // from resources on each update.
            textView.setBackgroundColor(0);
            textView.setTextColor(ResourceUtils.getColor(R.color.title_bar_title));
        }
    }

    /**
     * When the upper-right sponsor image updates, both sponsor images are read again; a failed
     * update leaves the current icons in place.
     */
    private class UpperRightDelegate implements SponsorHelper.ImageUpdateDelegate {
        @Override
        public void imageUpdated(Drawable drawable) {
            refreshIcons();
        }

        @Override
        public void imageUpdateFailed() {
            // do nothing
        }
    }
}
