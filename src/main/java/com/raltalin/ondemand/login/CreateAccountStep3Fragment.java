/*
 * A sign-up step that collects birth year and gender through list dialogs and passes each choice
 * to the host activity, which must implement OnFragmentInteractionListener. onAttach stores the
 * host, and onCreateView builds both dialogs and the fine-print label. When a "missing" list was
 * supplied, onCreateView hides the rows not named in it. It then reads the current values back
 * from the host to redraw the buttons, so earlier choices reappear whenever the view is rebuilt.
 */
package com.raltalin.ondemand.login;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.raltalin.ondemand.login.data.model.GenderOption;

import java.util.ArrayList;
import java.util.Locale;

public class CreateAccountStep3Fragment extends Fragment {
    /**
     * Host activity set in onAttach and cleared in onDetach; every read and write of the year and
     * gender goes through it.
     */
    private OnFragmentInteractionListener mListener;
    private Button mBtnYear;
    private Button mBtnGender;
    private View mBirthTick;
    private View mGenderTick;

    /**
     * Host contract. getBirthYear may return a full date such as "1990-12-31", because
     * setBirthDisplay keeps only the text before the first dash.
     */
    public interface OnFragmentInteractionListener {
        void setYearOfBirth(String year);
        String getBirthYear();
        GenderOption getGender();
        void setGender(GenderOption option);
        String getSubstituteDetailText();
    }

    /**
     * Stores an empty Bundle so getArguments() in onCreateView is non-null. "missing" is then
     * null, and both the gender and birth-year rows keep their layout visibility.
     */
    static CreateAccountStep3Fragment newInstance() {
        CreateAccountStep3Fragment createAccountStep3Fragment = new CreateAccountStep3Fragment();
        Bundle args = new Bundle();
        createAccountStep3Fragment.setArguments(args);
        return createAccountStep3Fragment;
    }

    /**
     * Only the keys "gender" and "birthday" are checked in this list. Passing null behaves like
     * the no-argument factory.
     */
    static CreateAccountStep3Fragment newInstance(ArrayList<String> missing) {
        CreateAccountStep3Fragment createAccountStep3Fragment = new CreateAccountStep3Fragment();
        Bundle args = new Bundle();
        args.putStringArrayList("missing", missing);
        createAccountStep3Fragment.setArguments(args);
        return createAccountStep3Fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast at attach time if the host does not implement the contract, rather than
        // failing later on the first callback.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_account_step3, container, false);

        // Builds 116 years in descending order, so index 0 is "2016" and index 115 is "1901".
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale.
        final String[] years = new String[116];
        for (int i = 0; i < years.length; i++) {
            years[i] = String.format(Locale.ENGLISH, "%d", 2016 - i);
        }

        final ArrayAdapter<String> yearAdapter = new ArrayAdapter<>(container.getContext(), android.R.layout.simple_list_item_1, years);

        final ArrayAdapter<String> genderAdapter = new ArrayAdapter<>(container.getContext(), android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.gender_options));

        mBtnYear = view.findViewById(R.id.btn_year);
        mBirthTick = view.findViewById(R.id.img_tick_birth);

        mBtnYear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(container.getContext()).setTitle(getResources().getString(R.string.birth_year_title)).setAdapter(yearAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog index maps straight into years because the adapter wraps the
                        // same array. Picking "1990" shows "1990" on the button and sends
                        // "1990-12-31" to the host.
                        setBirthDisplay(years[which]);
                        mListener.setYearOfBirth(String.format("%s-12-31", years[which]));
                    }
                }).create().show();
            }
        });

        mBtnGender = view.findViewById(R.id.btn_gender);
        mGenderTick = view.findViewById(R.id.img_tick_gender);

        mBtnGender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(container.getContext()).setTitle(getResources().getString(R.string.gender)).setAdapter(genderAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Relies on the gender_options string array being in the same order as
                        // GenderOption.values(). For the last option, the button shows that
                        // index's enum while the host receives NOT_SPECIFIED.
                        setGenderDisplay(GenderOption.values()[which]);
                        // The last listed option is stored as NOT_SPECIFIED
                        if (which == genderAdapter.getCount() - 1) {
                            mListener.setGender(GenderOption.NOT_SPECIFIED);
                        } else {
                            mListener.setGender(GenderOption.values()[which]);
                        }
                    }
                }).create().show();
            }
        });

        TextView detailLabel = view.findViewById(R.id.lbl_detail);
        // A null value selects the default HTML fine print with tappable links. Any other value is
        // shown as plain text with hyphenation turned off.
        String detailText = mListener.getSubstituteDetailText();
        if (detailText == null) {
            detailLabel.setText(Html.fromHtml(getString(R.string.sbslogin_fineprint)));
            detailLabel.setMovementMethod(LinkMovementMethod.getInstance());
            detailLabel.setLinkTextColor(ContextCompat.getColor(detailLabel.getContext(), R.color.sbslogin_detail_text));
        } else {
            detailLabel.setText(detailText);
            detailLabel.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
        }


        // Non-null when the fragment was built by either newInstance, since both set a Bundle.
        ArrayList<String> missing = (getArguments()).getStringArrayList("missing");

        if (missing != null) {
            // A row stays visible only if its key appears in the list; for example, ["gender"]
            // hides the birth-year row.
            int visibility = missing.contains("gender") ? View.VISIBLE : View.GONE;
            view.findViewById(R.id.layout_gender).setVisibility(visibility);

            visibility = missing.contains("birthday") ? View.VISIBLE : View.GONE;
            view.findViewById(R.id.layout_birthyear).setVisibility(visibility);
        }

        // Runs after both buttons and ticks are bound, since the display setters write to them.
        setBirthDisplay(mListener.getBirthYear());
        setGenderDisplay(mListener.getGender());
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so the detached fragment no longer holds the activity.
        mListener = null;
    }

    /**
     * A null value leaves the button text and tick untouched. Otherwise the value is split on "-"
     * and the first part is kept, so "1990-12-31" becomes "1990" and "1990" stays as it is.
     */
    private void setBirthDisplay(String birthYear) {
        if (birthYear == null) {
            return;
        } else if (birthYear.contains("-")) {
            String[] yearComponents = birthYear.split("-");
            birthYear = yearComponents[0];
        }
        mBtnYear.setText(birthYear);
        mBtnYear.setTextColor(ContextCompat.getColor(mBtnYear.getContext(), R.color.sbslogin_heading_text));
        mBirthTick.setVisibility(View.VISIBLE);
    }

    private void setGenderDisplay(GenderOption gender) {
        // The gender must be non-null because translation is called on it. A null label means
        // there is nothing to show, so the button and tick stay as they are.
        String genderString = gender.translation(getResources());

        if (genderString == null) {
            return;
        }

        mGenderTick.setVisibility(View.VISIBLE);
        if (gender.equals(GenderOption.NOT_SPECIFIED)) {
            // NOT_SPECIFIED is shown with the UNDEFINED label
            mBtnGender.setText(GenderOption.UNDEFINED.translation(getResources()));
        } else {
            mBtnGender.setText(genderString);
        }
        mBtnGender.setTextColor(ContextCompat.getColor(mBtnYear.getContext(), R.color.sbslogin_heading_text));
    }
}
