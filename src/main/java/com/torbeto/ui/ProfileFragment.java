/*
 * Shows the signed-in user's profile as a list of tappable rows and lets each row be edited
 * through a dialog. refreshProfile fetches /user/self and fills the rows. Every editing dialog
 * posts the changed column to /user/self/edit, and on an "ok" errtype it calls refreshProfile
 * again, so the rows show what the server holds. onTouch highlights a row and forwards a finished
 * tap to onClick, which reads the row's current text to seed the matching dialog. The region and
 * school dialogs share the selectedProvince and selectedCity fields: their spinners write them and
 * their confirm buttons read them, with province and city names taken from the bundled cities.json
 * asset and school names taken from the server.
 */
package com.torbeto.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.torbeto.R;
import com.torbeto.util.APICaller;
import com.torbeto.util.BZBXApplication;
import com.torbeto.util.CommonHelper;
import com.koushikdutta.async.future.FutureCallback;
import com.owlike.genson.Genson;
import com.owlike.genson.stream.ObjectReader;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.util.EncodingUtils;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both listener interfaces, but only the touch listener is registered on the rows;
 * onTouch calls onClick itself once a press completes.
 */
public class ProfileFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {
    /**
     * Set when the view is created and cleared in onDestroy, so other screens can reach the live
     * fragment (for example to call refreshProfile). It is null while no instance exists, so
     * callers must check it first.
     */
    public static ProfileFragment instance = null;
    /**
     * Inflated layout that every lookup goes through; refreshProfile falls back to getView() when
     * this is still null.
     */
    private View rootView;

    /**
     * Highlight colors read from resources in onCreateView; onTouch paints the pressed row with
     * colorSelected and restores colorUnselected on release or cancel.
     */
    private int colorSelected;
    private int colorUnselected;

    /**
     * Scratch selection shared by the region and school dialogs. In the school dialog,
     * selectedCity holds the chosen school name. Neither field is cleared when a dialog closes, so
     * a new dialog starts from the previous values until one of its spinners fires a selection.
     */
    private String selectedProvince = "";
    private String selectedCity = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Set before refreshProfile runs, so the fragment can be reached as soon as its view
        // exists.
        instance = this;
        rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        // Loaded before any row is wired up, because onTouch paints with these two values.
        colorSelected = getResources().getColor(R.color.colorSubPageTitleBackground);
        colorUnselected = getResources().getColor(R.color.color_white);

        // Each row gets a touch listener rather than a click listener. onTouch turns a completed
        // press into onClick(row), and the row's container id then selects the action.
        rootView.findViewById(R.id.profile_headimage_container).setOnTouchListener(this);
        rootView.findViewById(R.id.profile_nickname_container).setOnTouchListener(this);
        rootView.findViewById(R.id.profile_gender_container).setOnTouchListener(this);
        rootView.findViewById(R.id.profile_age_container).setOnTouchListener(this);
        rootView.findViewById(R.id.profile_city_container).setOnTouchListener(this);
        rootView.findViewById(R.id.profile_school_container).setOnTouchListener(this);
        rootView.findViewById(R.id.profile_college_container).setOnTouchListener(this);
        rootView.findViewById(R.id.profile_no_container).setOnTouchListener(this);
        rootView.findViewById(R.id.profile_phone_container).setOnTouchListener(this);
        rootView.findViewById(R.id.profile_pass_container).setOnTouchListener(this);
        rootView.findViewById(R.id.profile_signature_container).setOnTouchListener(this);

        // Starts the first server load; the rows stay hidden behind the progress view until the
        // reply arrives.
        refreshProfile();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the static reference stops it from holding the destroyed fragment; code that
        // goes through instance sees null from here on.
        instance = null;
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the id of the row view passed in by onTouch. Each editable text row seeds
        // its dialog with the text it currently shows, so the dialog opens with the present value.
        switch (view.getId()) {
            case R.id.profile_nickname_container:
                TextView nicknameTV = ((TextView) rootView.findViewById(R.id.profile_nickname));
                // The second argument is the server column name that the dialog writes to
                // /user/self/edit.
                inputTitleDialog("昵称", "nickname", nicknameTV.getText().toString());
                break;
            case R.id.profile_headimage_container:
                // The head image, phone number and password are edited on other screens opened
                // through CommonHelper, each given the activity and the same source string.
                CommonHelper.OpenSelectHeadImage(getActivity(), "个人资料");
                break;
            case R.id.profile_signature_container:
                TextView sign_T = ((TextView) rootView.findViewById(R.id.profile_signature));
                inputTitleDialog("一句话介绍", "signature", sign_T.getText().toString());
                break;
            case R.id.profile_gender_container:
                inputSexDialog("性别", "gender");
                break;
            case R.id.profile_age_container: {
                String currentBirthday = ((TextView) rootView.findViewById(R.id.profile_age)).getText().toString();
                // An empty birthday row presets the picker to today's date nineteen years back,
                // keeping the month and day. Otherwise the same row text is read again and used.
                if (currentBirthday == null || currentBirthday.equals(""))
                    currentBirthday = DateTime.now().minusYears(19).toLocalDate().toString();
                else
                    currentBirthday = ((TextView) rootView.findViewById(R.id.profile_age)).getText().toString();
                // new LocalDate(String) parses the row text as an ISO yyyy-MM-dd date, which is
                // the form refreshProfile writes into the row.
                inputDateDialog("生日", "birthday", new LocalDate(currentBirthday));
            }
            break;
            case R.id.profile_city_container: {
                String currentCity = ((TextView) rootView.findViewById(R.id.profile_city)).getText().toString();
                String setprovince = null, setcity = null;
                // The row shows the province and the city separated by one space, the form the
                // region dialog posts. For "A B" the space is at 1, giving province "A" and city
                // "B". With no space, or a space at index 0, both stay null; a province-only value
                // such as "A" also gives nulls, so no province is preselected.
                int space = (currentCity == null) ? -1 : currentCity.indexOf(" ");
                if (space > 0) {
                    setprovince = currentCity.substring(0, space);
                    setcity = currentCity.substring(space + 1);
                }
                inputCityDialog(setprovince, setcity);
            }
            break;
            case R.id.profile_school_container: {
                String currentSchool = ((TextView) rootView.findViewById(R.id.profile_school)).getText().toString();
                // The school dialog receives the province and the current school name; the school
                // is matched for preselection once its list has loaded.
                String province = findProvinceFromSchoolName(currentSchool);
                inputSchool(province, currentSchool);
            }
            break;
            case R.id.profile_college_container: {
                TextView collegeTV = ((TextView) rootView.findViewById(R.id.profile_college));
                // Same text dialog as the nickname, writing the college column.
                inputTitleDialog("学院", "college", collegeTV.getText().toString());
            }
            break;
            case R.id.profile_no_container: {
                TextView noTV = ((TextView) rootView.findViewById(R.id.profile_no));
                // The value is written under student_no, while refreshProfile fills this row from
                // the sno field of the reply.
                inputTitleDialog("学号", "student_no", noTV.getText().toString());
            }
            break;
            case R.id.profile_phone_container:
                CommonHelper.openVerifyPhoneNumberActivity(getActivity(), "个人资料");
                break;
            case R.id.profile_pass_container:
                CommonHelper.openResetPasswordActivity(getActivity(), "个人资料");
                break;
            default:
                break;
        }
    }

    private String findProvinceFromSchoolName(String currentSchool) {
        // No school-to-province mapping; always empty
        return "";
    }

    /**
     * Shared single-line text editor used for the nickname, signature, college and student number.
     * lastVal is dereferenced for its length, so it must not be null.
     */
    private void inputTitleDialog(String title, final String column, String lastVal) {
        final EditText inputField = new EditText(getActivity());
        inputField.setText(lastVal);
        inputField.setFocusable(true);
        // Places the cursor after the existing text (after the 5th character for a 5-character
        // value), so typing appends to it.
        inputField.setSelection(lastVal.length(), lastVal.length());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A null listener on the cancel button just closes the dialog without sending anything.
        builder.setTitle("设置" + title).setView(inputField).setNegativeButton("取消",
                null);
        builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The value is sent exactly as typed, including an empty string; nothing is
                    // trimmed or checked here.
                    String inputValue = inputField.getText().toString();
                    CommonHelper.showDefWaitingWindow(getActivity(), "正在设置");

                    // The body is a one-key object such as {"nickname":"x"}, where the key is the
                    // column passed in.
                    JSONObject param = new JSONObject();
                    param.put(column, inputValue);

                    APICaller.postWithSign(getActivity(), "/user/self/edit",
                            param.toString(), new FutureCallback<JSONObject>() {
                                @Override
                                public void onCompleted(Exception e,
                                                        JSONObject jsonObject) {
                                    try {
                                        if (e == null) {
                                            // Only errtype "ok" counts as success. The whole
                                            // profile is then reloaded through refreshProfile
                                            // instead of the row being updated locally.
                                            if (jsonObject.getString("errtype").equals("ok")) {
                                                Toast.makeText(getActivity(), "设置成功", Toast.LENGTH_SHORT)
                                                        .show();
                                                refreshProfile();
                                                return;
                                            }
                                        }
                                        // Reached for a non-ok errtype and also when e is set. In
                                        // that second case, if jsonObject is null or has no msg,
                                        // the getString throw lands in the catch and the network
                                        // message is shown instead.
                                        Toast.makeText(getActivity(), "设置失败：" + jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
                                    } catch (Throwable t) {
                                        // Any failure while reading the reply is recorded through
                                        // MiStatInterface and reported to the user as a connection
                                        // problem.
                                        MiStatInterface.recordException(t);
                                        Toast.makeText(getActivity(), "设置失败，请检查你的网络连接", Toast.LENGTH_LONG)
                                                .show();
                                    }
                                }
                            });
                } catch (Throwable t) {
                    // Failures while building or sending the request are recorded, but no message
                    // is shown to the user.
                    MiStatInterface.recordException(t);
                } finally {
                    CommonHelper.dismissDefWaitingWindow();
                }
            }
        });

        builder.show();
    }

    /**
     * setCalendarViewShown exists only from HONEYCOMB onward, so the version check keeps older
     * devices from calling it. Any throw is swallowed, so the picker still opens, just with its
     * calendar view.
     */
    private void hideCalendarView(DatePicker datePicker) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                datePicker.setCalendarViewShown(false);
        } catch (Throwable t) {
            return;
        }
    }

    /**
     * Birthday editor: a DatePicker preset to lastVal, hiding the calendar view where possible.
     * The chosen date is posted as yyyy-MM-dd under the given column.
     */
    private void inputDateDialog(String title, final String column, LocalDate lastVal) {
        final DatePicker datePicker = new DatePicker(getActivity());
        hideCalendarView(datePicker);
        // Joda months run from 1 to 12 and DatePicker months from 0 to 11. So March (3) is passed
        // as 2, and the +1 below turns it back into 3.
        int lastMonth = lastVal.getMonthOfYear();
        datePicker.updateDate(lastVal.getYear(), lastMonth - 1, lastVal.getDayOfMonth());
        datePicker.setFocusable(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("设置" + title).setView(datePicker).setNegativeButton("取消",
                null);
        builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    int selMonth = datePicker.getMonth();
                    LocalDate selectedDate = new LocalDate(datePicker.getYear(), selMonth + 1, datePicker.getDayOfMonth());
                    CommonHelper.showDefWaitingWindow(getActivity(), "正在设置");
                    JSONObject param = new JSONObject();
                    // LocalDate.toString gives ISO yyyy-MM-dd, the same form that the birthday row
                    // shows and onClick parses.
                    param.put(column, selectedDate.toString());

                    APICaller.postWithSign(getActivity(), "/user/self/edit",
                            param.toString(), new FutureCallback<JSONObject>() {
                                @Override
                                public void onCompleted(Exception e,
                                                        JSONObject jsonObject) {
                                    try {
                                        if (e == null) {
                                            if (jsonObject.getString("errtype").equals("ok")) {
                                                Toast.makeText(getActivity(), "设置成功", Toast.LENGTH_SHORT)
                                                        .show();
                                                refreshProfile();
                                                return;
                                            }
                                        }
                                        Toast.makeText(getActivity(), "设置失败：" + jsonObject.getString("msg"), Toast.LENGTH_LONG)
                                                .show();
                                    } catch (Throwable t) {
                                        // Unlike the text editor, this dialog does not record
                                        // failures through MiStatInterface; the user only sees the
                                        // connection message.
                                        Toast.makeText(getActivity(), "设置失败，请检查你的网络连接", Toast.LENGTH_LONG)
                                                .show();
                                    }
                                }
                            });
                } catch (Throwable t) {
                } finally {
                    CommonHelper.dismissDefWaitingWindow();
                }
            }
        });

        builder.show();
    }

    /**
     * Streams the cities.json asset with Genson and returns the name of each top-level object, in
     * file order. The asset is opened and parsed again on every call. Any error while opening or
     * parsing gives an empty list, so a spinner built from it simply has no entries.
     */
    private ArrayList<String> getProvincesList() {
        InputStream inputStream = null;
        try {
            inputStream = getResources().getAssets().open("cities.json");

            Genson genson = new Genson();
            ObjectReader reader = genson.createReader(inputStream);

            ArrayList<String> data_list = new ArrayList<String>();
            // The reader expects an array of objects, each carrying a name key; next() advances to
            // each element before it is opened or read.
            reader.beginArray();
            while (reader.hasNext()) {
                reader.next();

                reader.beginObject();
                while (reader.hasNext()) {
                    reader.next();
                    // Only the name value is kept. skipValue steps over any other key's whole
                    // value, nested arrays included, so deeper data does not disturb the loop.
                    if ("name".equals(reader.name()))
                        data_list.add(reader.valueAsString());
                    else
                        reader.skipValue();
                }
                reader.endObject();
            }
            reader.endArray();

            return data_list;
        } catch (Throwable t) {
            // Returning an empty list instead of null lets callers build an adapter without a null
            // check.
            return new ArrayList<String>();
        }
        finally {
            // The stream is closed here on every path, including the normal return above; a
            // failing close is ignored.
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (Throwable t) {
                }
        }
    }

    /**
     * Returns the names in the sub array of the province whose name equals strProvince, ignoring
     * case. The list is empty when no province matches or when reading fails.
     */
    private ArrayList<String> getCitiesList(String strProvince) {
        InputStream inputStream = null;
        try {
            inputStream = getResources().getAssets().open("cities.json");

            Genson genson = new Genson();
            ObjectReader reader = genson.createReader(inputStream);

            ArrayList<String> data_list = new ArrayList<String>();

            reader.beginArray();
            while (reader.hasNext()) {
                reader.next();

                reader.beginObject();
                // Reset for each province object. This depends on name coming before sub within an
                // object: a sub seen first is skipped, because the flag is still false at that
                // point.
                boolean rightProvince = false;
                while (reader.hasNext()) {
                    reader.next();
                    if ("name".equals(reader.name())) {
                        String value = reader.valueAsString();
                        // Case-insensitive match against the province text taken from the spinner.
                        if (value.equalsIgnoreCase(strProvince))
                            rightProvince = true;
                    } else if ("sub".equals(reader.name())) {
                        if (rightProvince) {
                            // For the matching province, each entry of sub is an object whose name
                            // is collected and whose other keys are skipped.
                            reader.beginArray();
                            while (reader.hasNext()) {
                                reader.next();
                                reader.beginObject();
                                while (reader.hasNext()) {
                                    reader.next();
                                    if ("name".equals(reader.name()))
                                        data_list.add(reader.valueAsString());
                                    else
                                        reader.skipValue();
                                }
                                reader.endObject();
                            }
                            reader.endArray();
                            // Returns as soon as the matching province's cities are read, leaving
                            // the rest of the file unparsed; the finally block still closes the
                            // stream.
                            reader.close();
                            return data_list;
                        } else
                            reader.skipValue();
                    } else
                        reader.skipValue();
                }
                reader.endObject();
            }
            reader.endArray();
            // Reached only when no province matched, so the list is empty here.
            return data_list;
        } catch (Throwable t) {
            return new ArrayList<String>();
        }
        finally {
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (Throwable t) {
                }
        }
    }

    /**
     * Region editor built from the two spinners in dialog_city. Choosing a province loads its
     * cities from the asset into the second spinner and tries to reselect lastCity. Confirming
     * posts "province city" under the city column, or just the province when no city is chosen.
     */
    private void inputCityDialog(final String lastProvince, final String lastCity) {
        try {
            View viewCitySelector = View.inflate(getActivity(), R.layout.dialog_city, null);
            final Spinner spinerProvince = (Spinner) viewCitySelector
                    .findViewById(R.id.dialog_city_spinner_provinces);
            final Spinner spinerCity = (Spinner) viewCitySelector
                    .findViewById(R.id.dialog_city_spinner_cities);

            // Province names from cities.json; if the asset cannot be read, the list is empty and
            // the dialog offers no choices.
            ArrayList<String> data_list = getProvincesList();
            ArrayAdapter<String> arr_adapter = new ArrayAdapter<String>(getActivity(),
                    R.layout.support_simple_spinner_dropdown_item, data_list);
            spinerProvince.setAdapter(arr_adapter);
            spinerProvince.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Takes the name from the selected row's text, and clears the city so that a
                    // city belonging to another province is not sent.
                    selectedProvince = ((TextView) view).getText().toString();
                    selectedCity = "";

                    // Reparses the asset for this province each time the province changes, then
                    // replaces the city adapter.
                    ArrayList<String> data_list2 = getCitiesList(selectedProvince);
                    ArrayAdapter<String> arr_adapter2 = new ArrayAdapter<String>(getActivity(),
                            R.layout.support_simple_spinner_dropdown_item, data_list2);
                    spinerCity.setAdapter(arr_adapter2);
                    spinerCity.setVisibility(View.VISIBLE);
                    // indexOf gives -1 when lastCity is null or is not in this province's list.
                    spinerCity.setSelection(data_list2.indexOf(lastCity));
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    selectedProvince = "";
                    spinerCity.setVisibility(View.GONE);
                }
            });

            // Preselects the province parsed from the row, so that its listener loads the cities
            // and reselects lastCity.
            if (lastProvince != null)
                spinerProvince.setSelection(data_list.indexOf(lastProvince));

            spinerCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    selectedCity = ((TextView) view).getText().toString();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    selectedCity = "";
                }
            });
            // The city spinner starts hidden; the province listener shows it once a province is
            // selected.
            spinerCity.setVisibility(View.GONE);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("设置地区").setView(viewCitySelector).setNegativeButton("取消", null);
            builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Posts when either part is set. Province "A" with no city sends "A", and
                        // with city "B" sends "A B", the form onClick later splits at the first
                        // space.
                        if (!selectedProvince.equals("") || !selectedCity.equals("")) {
                            CommonHelper.showDefWaitingWindow(getActivity(), "正在设置");

                            JSONObject param = new JSONObject();
                            param.put("city", selectedProvince + (selectedCity.equals("") ? "" : " " + selectedCity));

                            APICaller.postWithSign(getActivity(), "/user/self/edit",
                                    param.toString(), new FutureCallback<JSONObject>() {
                                        @Override
                                        public void onCompleted(Exception e,
                                                                JSONObject jsonObject) {
                                            try {
                                                if (e == null) {
                                                    if (jsonObject.getString("errtype").equals("ok")) {
                                                        Toast.makeText(getActivity(), "设置成功", Toast.LENGTH_SHORT)
                                                                .show();
                                                        refreshProfile();
                                                        return;
                                                    }
                                                }
                                                Toast.makeText(getActivity(), "设置失败：" + jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
                                            } catch (Throwable t) {
                                                Toast.makeText(getActivity(), "设置失败，请检查你的网络连接", Toast.LENGTH_LONG)
                                                        .show();
                                            }
                                        }
                                    });
                        }
                    } catch (Throwable t) {
                    } finally {
                        CommonHelper.dismissDefWaitingWindow();
                    }
                }
            });

            builder.show();
        } catch (Throwable t) {
            // Failures while building the dialog are printed, and no dialog is shown.
            if (t != null)
                t.printStackTrace();
            return;
        }
    }

    /**
     * School editor reusing the dialog_city layout. The first spinner lists two group entries
     * followed by the provinces; choosing one fetches that group's schools from the server into
     * the second spinner. Confirming posts the chosen school name under the school column, and
     * does nothing when no school is chosen.
     */
    private void inputSchool(final String lastProvince, final String lastSchool) {
        try {
            View viewCitySelector = View.inflate(getActivity(), R.layout.dialog_city, null);
            final Spinner spinerProvince = (Spinner) viewCitySelector
                    .findViewById(R.id.dialog_city_spinner_provinces);
            final Spinner spinerCity = (Spinner) viewCitySelector
                    .findViewById(R.id.dialog_city_spinner_cities);

            ArrayList<String> data_list = getProvincesList();
            // Inserting at index 0 twice leaves "985工程大学" first and "211工程大学" second, ahead of
            // every province.
            data_list.add(0, "211工程大学");
            data_list.add(0, "985工程大学");
            ArrayAdapter<String> arr_adapter = new ArrayAdapter<String>(getActivity(),
                    R.layout.support_simple_spinner_dropdown_item, data_list);
            spinerProvince.setAdapter(arr_adapter);
            spinerProvince.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    try {
                        selectedProvince = ((TextView) view).getText().toString();
                        selectedCity = "";
                        // The province spinner is disabled while the request runs, so no second
                        // choice can start another load until the callback re-enables it.
                        spinerProvince.setEnabled(false);
                        spinerCity.setVisibility(View.GONE);
                        String url;
                        // A group entry maps to a tag endpoint: "985工程大学".substring(0, 3) is
                        // "985", giving /school/tags/985/list. A province name is URL-encoded in
                        // UTF-8 into /school/province/<name>/list.
                        if (selectedProvince.endsWith("工程大学"))
                            url = "/school/tags/" + selectedProvince.substring(0, 3) + "/list";
                        else
                            url = "/school/province/" + URLEncoder.encode(selectedProvince, "UTF-8") + "/list";
                        // A separate waiting dialog, held here so that the callback can dismiss
                        // it.
                        final Dialog waitingDialog = CommonHelper.showWaitingWindow(getActivity(), "正在加载学校列表");
                        APICaller.postWithSign(getActivity(), url, "{}", new FutureCallback<JSONObject>() {
                            @Override
                            public void onCompleted(Exception e, JSONObject jsonObject) {
                                // The waiting dialog is dismissed and the province spinner
                                // re-enabled before the error check, so both happen on failure
                                // and success alike.
                                waitingDialog.dismiss();
                                spinerProvince.setEnabled(true);
                                // On a request error the school spinner stays hidden, so no school
                                // can be chosen for this group.
                                if (e != null)
                                    return;
                                try {
                                    // Expects ret to be an array of objects with a name. A missing
                                    // or malformed field ends in the empty catch, with the spinner
                                    // still hidden.
                                    JSONArray arrSchool = jsonObject.getJSONArray("ret");
                                    final ArrayList<String> data_list2 = new ArrayList<String>();
                                    for (int i = 0; i < arrSchool.length(); ++i)
                                        data_list2.add(arrSchool.getJSONObject(i).getString("name"));
                                    // Order school names by their GB2312 bytes
                                    Collections.sort(data_list2, new Comparator<String>() {
                                        @Override
                                        public int compare(String s, String s2) {
                                            // An empty name sorts before any other name.
                                            if (s.length() == 0)
                                                return -1;
                                            else if (s2.length() == 0)
                                                return 1;
                                            // Java bytes are signed, so the GB2312 bytes of
                                            // Chinese characters, which all have the high bit set,
                                            // compare as negative values and sort before ASCII
                                            // letters and digits. Among themselves they keep their
                                            // code-table order.
                                            byte[] gbBytes1 = EncodingUtils
                                                    .getBytes(s, "gb2312");
                                            byte[] gbBytes2 = EncodingUtils
                                                    .getBytes(s2, "gb2312");

                                            // Compares byte by byte over the shorter length; the
                                            // first differing byte decides the order.
                                            int j = Math.min(gbBytes1.length,
                                                    gbBytes2.length);
                                            for (int i = 0; i < j; i++) {
                                                if (gbBytes1[i] < gbBytes2[i])
                                                    return -1;
                                                else if (gbBytes1[i] > gbBytes2[i])
                                                    return 1;
                                            }

                                            if (gbBytes1.length == gbBytes2.length)
                                                return 0;

                                            // With equal leading bytes, the longer array sorts
                                            // after the shorter, so a name whose bytes are a
                                            // prefix of another's comes first.
                                            return gbBytes1.length >= gbBytes2.length ? 1 : -1;
                                        }
                                    });
                                    ArrayAdapter<String> arr_adapter2 = new ArrayAdapter<String>(getActivity(),
                                            R.layout.support_simple_spinner_dropdown_item, data_list2);
                                    spinerCity.setAdapter(arr_adapter2);
                                    spinerCity.setVisibility(View.VISIBLE);
                                    // Preselects the school shown in the row if it is in this
                                    // list; indexOf gives -1 otherwise.
                                    spinerCity.setSelection(data_list2.indexOf(lastSchool));
                                } catch (Throwable t) {

                                }
                            }
                        });
                    } catch (Throwable t) {
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    // Clearing the group hides the school spinner; selectedCity keeps whatever it
                    // last held.
                    selectedProvince = "";
                    spinerCity.setVisibility(View.GONE);
                }
            });

            if (lastProvince != null)
                spinerProvince.setSelection(data_list.indexOf(lastProvince));

            spinerCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    selectedCity = ((TextView) view).getText().toString();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    selectedCity = "";
                }
            });
            // Hidden until a school list has loaded for the chosen group.
            spinerCity.setVisibility(View.GONE);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("选择学校").setView(viewCitySelector).setNegativeButton("取消", null);
            builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Only the school spinner's value matters here. Picking a group resets
                        // selectedCity to empty, so a group with no school picked sends nothing.
                        if (!selectedCity.equals("")) {
                            CommonHelper.showDefWaitingWindow(getActivity(), "正在设置");

                            JSONObject param = new JSONObject();
                            param.put("school", selectedCity);

                            APICaller.postWithSign(getActivity(), "/user/self/edit",
                                    param.toString(), new FutureCallback<JSONObject>() {
                                        @Override
                                        public void onCompleted(Exception e,
                                                                JSONObject jsonObject) {
                                            try {
                                                if (e == null) {
                                                    if (jsonObject.getString("errtype").equals("ok")) {
                                                        Toast.makeText(getActivity(), "设置成功", Toast.LENGTH_SHORT)
                                                                .show();
                                                        refreshProfile();
                                                        return;
                                                    }
                                                }
                                                Toast.makeText(getActivity(), "设置失败：" + jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
                                            } catch (Throwable t) {
                                                Toast.makeText(getActivity(), "设置失败，请检查你的网络连接", Toast.LENGTH_LONG)
                                                        .show();
                                            }
                                        }
                                    });
                        }
                    } catch (Throwable t) {
                    } finally {
                        CommonHelper.dismissDefWaitingWindow();
                    }
                }
            });

            builder.show();
        } catch (Throwable t) {
            if (t != null)
                t.printStackTrace();
            return;
        }
    }

    /**
     * Gender chooser with no custom view: the neutral button sends 2 and the positive button sends
     * 1, the codes that refreshProfile maps back to the row labels. There is no cancel button.
     */
    private void inputSexDialog(String title, final String column) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("设置" + title);
        builder.setNeutralButton("女", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    // A JSONException from setSex is swallowed; the dialog closes without any
                    // message.
                    setSex(2);
                } catch (Throwable t) {
                }
            }
        });
        builder.setPositiveButton("男", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    setSex(1);
                } catch (Throwable t) {
                }
            }
        });

        builder.show();
    }

    /**
     * Posts the numeric code as {"gender":n} and handles the reply the same way as the other
     * editors, reloading the profile on "ok".
     */
    private void setSex(int sex) throws JSONException {
        CommonHelper.showDefWaitingWindow(getActivity(), "正在设置");
        JSONObject param = new JSONObject();
        param.put("gender", sex);

        APICaller.postWithSign(getActivity(), "/user/self/edit",
                param.toString(), new FutureCallback<JSONObject>() {
                    @Override
                    public void onCompleted(Exception e,
                                            JSONObject jsonObject) {
                        try {
                            if (e == null) {
                                if (jsonObject.getString("errtype").equals("ok")) {
                                    Toast.makeText(getActivity(), "设置成功", Toast.LENGTH_SHORT)
                                            .show();
                                    refreshProfile();
                                    return;
                                }
                            }
                            Toast.makeText(getActivity(), "设置失败：" + jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
                        } catch (Throwable t) {
                            Toast.makeText(getActivity(), "设置失败，请检查你的网络连接", Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                });
        CommonHelper.dismissDefWaitingWindow();
    }

    /**
     * Reloads the whole profile from /user/self and fills every row. It is public so that code
     * holding instance can trigger it, and each successful edit calls it. Before the view exists
     * it falls back to getView(); if that is null too, the resulting exception is printed by the
     * outer catch and nothing loads.
     */
    public void refreshProfile() {
        try {
            if (rootView == null)
                rootView = getView();
            // The rows are hidden under the progress indicator until the reply arrives.
            rootView.findViewById(R.id.profile_progress).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.profile_scrollView).setVisibility(View.INVISIBLE);

            APICaller.postWithSign(getActivity(), "/user/self", "{}", new FutureCallback<JSONObject>() {
                @Override
                public void onCompleted(Exception e, JSONObject jsonObject) {
                    // The rows are shown again before the error check, so after a failure they
                    // keep their previous values.
                    rootView.findViewById(R.id.profile_progress).setVisibility(View.GONE);
                    rootView.findViewById(R.id.profile_scrollView).setVisibility(View.VISIBLE);

                    if (e != null)
                        return;

                    try {
                        JSONObject userdata = jsonObject.getJSONObject("ret");

                        ImageView head = (ImageView) rootView.findViewById(R.id.profile_headimage);

                        // The head image is fetched from /binary/ followed by the image_hash
                        // value.
                        String currentImageId = userdata.getString("image_hash");
                        APICaller.getImageToView("/binary/" + currentImageId, head, false);

                        ((TextView) rootView.findViewById(R.id.profile_nickname)).setText(userdata.getString("nickname"));
                        // Keeps only the first ten characters, the yyyy-MM-dd part of a longer
                        // timestamp, so "YYYY-MM-DDThh:mm:ss" becomes "YYYY-MM-DD". A value of ten
                        // characters or fewer empties the row; a missing field throws into the
                        // inner catch and leaves the row unchanged.
                        try {

                            ((TextView) rootView.findViewById(R.id.profile_age)).setText(userdata.getString("birthday").length() > 10 ? userdata.getString("birthday").substring(0, 10) : "");
                        } catch (Throwable t) {
                        }


                        // Gender arrives as a code: "1" and "2" map to the two labels, and
                        // anything else gives an empty row. getString returns a numeric value as
                        // text, so an int 1 also matches "1".
                        String gender = userdata.getString("gender");
                        switch (gender) {
                            case "1":
                                gender = "男";
                                break;
                            case "2":
                                gender = "女";
                                break;
                            default:
                                gender = "";
                                break;
                        }
                        // getString runs first and throws if signature is absent. A JSON null
                        // passes that call as the text "null" and is then replaced by an empty
                        // string through the isNull check.
                        String sign = userdata.getString("signature");
                        sign=userdata.isNull("signature")?"":sign;
                        ((TextView) rootView.findViewById(R.id.profile_gender)).setText(gender);
                        ((TextView) rootView.findViewById(R.id.profile_signature)).setText(sign);
                        ((TextView) rootView.findViewById(R.id.profile_city)).setText(userdata.getString("city").equals("null") ? "" : userdata.getString("city"));
                        ((TextView) rootView.findViewById(R.id.profile_no)).setText(userdata.getString("sno").equals("null") ? "" : userdata.getString("sno"));
                        ((TextView) rootView.findViewById(R.id.profile_phone)).setText(userdata.getString("phone"));

                        // School and college follow the same rule as city and sno above: the text
                        // "null", which is how getString renders a JSON null, becomes an empty
                        // row.
                        TextView school = ((TextView) rootView.findViewById(R.id.profile_school));
                        String text = userdata.getString("school");
                        if (text.equals("null"))
                            text = "";
                        school.setText(text);

                        TextView college = ((TextView) rootView.findViewById(R.id.profile_college));
                        text = userdata.getString("college");
                        if (text.equals("null"))
                            text = "";
                        college.setText(text);
                    } catch (Throwable t) {
                        ((BZBXApplication) getActivity().getApplication()).logThrowable("ProfileFragment.refreshProfile", t);
                    }
                }
            });

            // MineFragment is asked to refresh its own copy of the user info right after this
            // request is started, without waiting for the reply.
            if (MineFragment.instance != null)
                MineFragment.instance.refreshSelfInfo(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Every profile row gets this listener instead of a click listener; it returns true so it
        // consumes the whole gesture. The row is highlighted on ACTION_DOWN, and only ACTION_UP
        // restores the color and runs onClick. ACTION_CANCEL (the list taking the gesture for a
        // scroll) restores the color without a click; ACTION_MOVE is ignored.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
            view.setBackgroundColor(colorSelected);
        else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            view.setBackgroundColor(colorUnselected);
            onClick(view);
        } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL)
            view.setBackgroundColor(colorUnselected);
        return true;
    }
}
