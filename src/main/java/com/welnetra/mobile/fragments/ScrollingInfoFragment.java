/*
 * Builds a scrolling page of info and settings rows in code rather than from a layout file.
 * onCreateContentView inflates a ScrollView, keeps its inner LinearLayout in root_view, then calls
 * the addViews hook. Subclasses override that hook and call the add helpers in the order the rows
 * should appear. Each helper creates one widget or one horizontal row, styles it with the app's
 * colors and density-scaled sizes, and appends it to root_view. Rows with a title on the left and
 * a control on the right use a zero-width, weight-1 spacer to push the control to the right edge.
 */
package com.welnetra.mobile.fragments;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.util.ResourceUtils;

public class ScrollingInfoFragment extends BaseFragment {
    /**
     * The vertical container inside the ScrollView that every add helper appends to, in call
     * order. It is set in onCreateContentView, so the helpers must run after that point, as
     * addViews does. Before then it is null and addView throws a NullPointerException.
     */
    LinearLayout root_view;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false, so the fragment machinery, not the inflater, attaches the
        // returned view to container.
        ScrollView v = (ScrollView) inflater.inflate(R.layout.scrolling_info_fragment_layout, container, false);
        root_view = v.findViewById(R.id.root_view);
        root_view.setBackgroundColor(getResources().getColor(R.color.backgroundColor));
        // Runs after root_view is assigned and before the view is returned, so all of the
        // subclass's rows are present when the page first appears.
        addViews();
        return v;
    }

    // Convenience methods for adding Views to Layout
    protected TextView addTextView(int label) {
        // Resolves the string resource id and delegates to the String overload. The other int
        // overloads below follow the same pattern.
        return addTextView(getResourceString(label));
    }
    /**
     * Adds a full-width, wrap-height paragraph at 16sp. The textColor set after the pitch_black
     * call is the color that stays on the view.
     */
    protected TextView addTextView(String label) {
        TextView t = new TextView(getActivity());
        t.setTextColor(getResources().getColor(R.color.pitch_black));
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        t.setLayoutParams(lp);
        t.setText(label);
        t.setTextSize(16);
        t.setTextColor(getResources().getColor(R.color.textColor));
        root_view.addView(t);
        return t;
    }

    /**
     * Adds an empty full-width view whose height is the given height scaled by display density, so
     * addSpacer(40) on a 2.0-density screen is 80 px tall.
     */
    protected View addSpacer(int height) {
        View view = new View(getActivity());
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(MATCH_PARENT, scaleInt(height));
        view.setLayoutParams(lp);
        root_view.addView(view);
        return view;
    }

    /**
     * Adds a divider line in textColor that is one unit high, so it is 3 px tall on a 3.0-density
     * screen.
     */
    protected View addRule() {
        View view = new View(getActivity());
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(MATCH_PARENT, scaleInt(1));
        view.setLayoutParams(lp);
        view.setBackgroundColor(getResources().getColor(R.color.textColor));
        root_view.addView(view);
        return view;
    }

    protected void addSubMenu(int label, final Class detailClass) {
        addSubMenu(getResourceString(label), detailClass);
    }

    /**
     * Adds a tappable row showing the title and a right-aligned chevron. A tap opens a new
     * instance of detailClass.
     */
    protected void addSubMenu(final String title, final Class detailClass) {

        LinearLayout layout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT,
                WRAP_CONTENT);
        layout.setLayoutParams(lp);
        layout.setGravity(Gravity.CENTER);
        // Right padding keeps the chevron off the screen edge, and bottom padding separates this
        // row from the next one.
        layout.setPadding(0, 0, scaleInt(12), scaleInt(20));

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // detailClass must be a Fragment with an accessible no-argument constructor.
                    // Otherwise newInstance or the cast throws, the catch below swallows the
                    // exception, and the tap does nothing.
                    Fragment f = (Fragment) detailClass.newInstance();
                    // A page that implements ITitleClient gets the same title as the row that
                    // opened it.
                    if (ITitleClient.class.isInstance(f)) {
                        ((ITitleClient) f).setTitle(title);
                    }
                    pushFragment(f);
                } catch (Exception ignored){}
            }
        });

        TextView t = new TextView(getActivity());
        t.setTextColor(getResources().getColor(R.color.textColor));
        t.setText(title);
        t.setTextSize(18);
        t.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT,
                WRAP_CONTENT));
        layout.addView(t);

        // Spacer
        View space = new View(getActivity());
        // Width 0 with weight 1 makes this view take all the space left in the row, which pushes
        // the chevron to the right edge.
        space.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1));
        layout.addView(space);

        t = new TextView(getActivity());
        t.setTextColor(getResources().getColor(R.color.textColor));
        t.setText("❯");
        t.setTextSize(18);

        // Set Some Layout Params
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                WRAP_CONTENT, WRAP_CONTENT);

        t.setLayoutParams(params);

        layout.addView(t);

        root_view.addView(layout);
    }

    protected Button addButton(int label, Boolean enabled, View.OnClickListener listener) {
        return addButton(getResourceString(label), enabled, listener);
    }

    /**
     * Adds a horizontally centred button with an accent background and horizontal padding of 10
     * scaled units. The enabled flag is applied through the two-argument setEnabled call, not
     * View.setEnabled.
     */
    protected Button addButton(String label, Boolean enabled, View.OnClickListener listener) {
        Button b = new Button(getActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        b.setPadding(scaleInt((float) 10.0), 0, scaleInt((float) 10.0), 0);
        b.setLayoutParams(lp);
        b.setText(label);
        b.setOnClickListener(listener);
        setEnabled(b, enabled);
        b.setBackgroundColor(ResourceUtils.getColor(R.color.accentColor));
        b.setTextColor(ResourceUtils.getColor(R.color.buttonTextColor));
        root_view.addView(b);
        return b;
    }

    /**
     * Adds a centred image button with a transparent background. enabled is unboxed by setEnabled,
     * so passing null throws a NullPointerException.
     */
    protected ImageButton addImageButton(int resourceId, Boolean enabled, View.OnClickListener listener) {
        ImageButton b = new ImageButton(getActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        b.setLayoutParams(lp);
        b.setImageResource(resourceId);
        b.setBackgroundResource(R.color.transparent);
        b.setOnClickListener(listener);
        b.setEnabled(enabled);
        root_view.addView(b);
        return b;
    }

    protected CheckBox addCheckbox(int label, Boolean value, View.OnClickListener listener) {
        return addCheckbox(label, value, listener, 0);
    }
    protected CheckBox addCheckbox(int label, Boolean value, View.OnClickListener listener, int explanation) {
        // An explanation id of 0 or less means no help text, so the row gets no help icon.
        return addCheckbox(getResourceString(label), value, listener, explanation > 0 ? getResourceString(explanation) : null);
    }
    protected CheckBox addCheckbox(String label, Boolean value, View.OnClickListener listener) {
        return addCheckbox(label, value, listener, null);
    }
    /**
     * Adds a row containing the label, an optional help icon and a right-aligned checkbox, and
     * returns the checkbox. listener receives the CheckBox as its view whether the user taps the
     * box or anywhere else in the row, which is why callers cast v to CheckBox.
     */
    protected CheckBox addCheckbox(String label, Boolean value, final View.OnClickListener listener, final String explanation) {

        LinearLayout layout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT,
                WRAP_CONTENT);
        layout.setLayoutParams(lp);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(0, 0, 0, scaleInt(20));

        TextView t = new TextView(getActivity());
        t.setTextColor(getResources().getColor(R.color.textColor));
        t.setText(label);
        t.setTextSize(18);
        t.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT,
                WRAP_CONTENT));
        layout.addView(t);

        // A null explanation leaves out the help icon. Otherwise, tapping the icon passes
        // explanation to showAlert.
        if (explanation != null) {
            ImageView help = new ImageView(getActivity());
            help.setPadding(scaleInt(10), 0, 0, 0);
            help.setImageResource(R.drawable.help_icon);
            // A minimum size of 30 scaled units keeps the icon large enough to tap.
            help.setMinimumHeight(scaleInt(30));
            help.setMinimumWidth(scaleInt(30));
            help.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAlert(explanation);
                }
            });
            layout.addView(help);
        }

        // Spacer
        View space = new View(getActivity());
        space.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1));
        layout.addView(space);

        CheckBox cb = new CheckBox(getActivity());
        // State sets are matched in order. The first entry negates state_checked, so it matches an
        // unchecked box and tints it textColor; the second matches a checked box and tints it
        // accentColor.
        int  colors[][] = new int[][] {
                new int[]{-android.R.attr.state_checked},
                new int[]{android.R.attr.state_checked}
        };
        int  check_colors[] = new int[] {
                getActivity().getResources().getColor(R.color.textColor),
                getActivity().getResources().getColor(R.color.accentColor)
        };

        ColorStateList colorList = new ColorStateList(colors, check_colors);
        cb.setButtonTintList(colorList);
        // setChecked does not fire click listeners, so the initial value never reaches listener.
        // value is unboxed here, so null throws.
        cb.setChecked(value);
        cb.setOnClickListener(listener);
        layout.addView(cb);

        // A tap on the row outside the box flips the box first and then calls listener, so the
        // listener always reads the new state. Taps on the box itself go to the box's own listener
        // set above.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cb.setChecked(!cb.isChecked());
                listener.onClick(cb);
            }
        });

        root_view.addView(layout);
        return cb;
    }

    protected TextView addKeyValue(int key, String value) {
        return addKeyValue(getResourceString(key), value);
    }

    /**
     * Adds a row with key on the left and value pushed to the right. It returns the value view so
     * callers can change the text later.
     */
    protected TextView addKeyValue(String key, String value) {

        LinearLayout layout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT,
                WRAP_CONTENT);
        layout.setLayoutParams(lp);
        layout.setPadding(0, 0, 0, scaleInt((float) 20.0));

        TextView t = new TextView(getActivity());
        t.setTextColor(getResources().getColor(R.color.textColor));
        t.setText(key);
        t.setTextSize(18);
        t.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT,
                WRAP_CONTENT));
        layout.addView(t);

        // Spacer
        View space = new View(getActivity());
        space.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1));
        layout.addView(space);

        t = new TextView(getActivity());
        t.setTextColor(getResources().getColor(R.color.textColor));
        t.setText(value);
        t.setTextSize(18);
        layout.addView(t);

        root_view.addView(layout);
        return t;
    }

    /**
     * Hook called once from onCreateContentView. Subclasses override it to add their rows, and the
     * default leaves the page empty.
     */
    protected void addViews() {}


    @Override
    protected int scaleInt(float w) {
        try {
            float density = ResourceUtils.getDensity();
            return (int) (w * density);
        } catch (Exception e)
        {
            return 1;
        }
    }


}
