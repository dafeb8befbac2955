/*
 * Stand-in for com.countrypicker.CountryPicker (a variant of roomorama's AndroidCountryPicker;
 * not served by any registry). Only the members LoginActivity calls.
 * A support-library DialogFragment whose view is built in code (no layout resources):
 * a search box over a ListView of every region libphonenumber supports, with the country name
 * from java.util.Locale and the dialling code from libphonenumber.
 */
package com.countrypicker;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class CountryPicker extends DialogFragment {

    private static final String ARG_TITLE = "dialogTitle";

    private CountryPickerListener listener;

    /** Makes a picker whose dialog shows the given title. */
    public static CountryPicker newInstance(String dialogTitle) {
        CountryPicker picker = new CountryPicker();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, dialogTitle);
        picker.setArguments(args);
        return picker;
    }

    /** Sets who is told about the chosen country. */
    public void setListener(CountryPickerListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String title = getArguments() != null ? getArguments().getString(ARG_TITLE) : null;
        if (getDialog() != null && title != null) {
            getDialog().setTitle(title);
        }

        int pad = Math.round(8 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        EditText search = new EditText(getActivity());
        search.setHint("Search");
        search.setSingleLine(true);
        search.setInputType(InputType.TYPE_CLASS_TEXT);
        root.addView(search, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final ArrayAdapter<Country> adapter = new ArrayAdapter<Country>(getActivity(),
                android.R.layout.simple_list_item_1, loadCountries());
        ListView list = new ListView(getActivity());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Country c = adapter.getItem(position);
                if (c == null) {
                    return;
                }
                if (listener != null) {
                    listener.onSelectCountry(c.name, c.code, c.iso, c.iso);
                } else {
                    dismiss();
                }
            }
        });
        root.addView(list, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return root;
    }

    /** Every region libphonenumber knows, with its name and dialling code, sorted by name. */
    private static List<Country> loadCountries() {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        List<Country> countries = new ArrayList<Country>();
        for (String iso : util.getSupportedRegions()) {
            int code = util.getCountryCodeForRegion(iso);
            if (code == 0) {
                continue;
            }
            String name = new Locale("", iso).getDisplayCountry();
            if (name == null || name.isEmpty()) {
                name = iso;
            }
            countries.add(new Country(name, code, iso));
        }
        final Collator collator = Collator.getInstance();
        Collections.sort(countries, new Comparator<Country>() {
            @Override
            public int compare(Country x, Country y) {
                return collator.compare(x.name, y.name);
            }
        });
        return countries;
    }

    private static class Country {
        final String name;
        final int code;
        final String iso;

        Country(String name, int code, String iso) {
            this.name = name;
            this.code = code;
            this.iso = iso;
        }

        @Override
        public String toString() {
            return name + " (+" + code + ")";
        }
    }
}
