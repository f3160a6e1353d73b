/*
 * Checks the profile screen reached through Mine's settings. Each row opens an AlertDialog whose
 * fields are found by walking its view tree, and pressing a button sends the change. The test then
 * compares both the profile text and the server's user 1, held in me. openProfile runs before each
 * test and turns real spinner selection on; realSpinnerOff turns it off after each test.
 */
package com.torbeto;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import com.torbeto.ui.MainTabActivity;
import com.torbeto.ui.SingleFragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 19: the profile, opened from Mine > Settings, edits each field on the server and shows it back. */
public class ProfileTest extends Harness {
    /**
     * The profile screen opened by openProfile; row() taps its rows.
     */
    private SingleFragmentActivity profile;
    /**
     * The server's own user 1 object, read directly to check what the server stored.
     */
    private Model.User me;

    @Before
    public void openProfile() {
        // the spinners select as on a device: on layout, with the row's view
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        MainTabActivity main = openMain("student");
        main.findViewById(R.id.mine_settings).performClick();
        SingleFragmentActivity settings = open(nextStarted(main));
        tap(settings.findViewById(R.id.settings_profile_container));
        profile = open(nextStarted(settings));
        me = server.users.get("1");
        waitFor("profile", () -> text(profile, R.id.profile_nickname).equals("小明"));
    }

    @After
    public void realSpinnerOff() {
        // Cleared after each test, so the property does not carry into later tests.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** Taps the row and returns the dialog it opens. */
    private AlertDialog row(int id) {
        tap(profile.findViewById(id));
        // Assumes the latest dialog is an AlertDialog; the cast fails if a row opens something
        // else.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    /** The index-th view of that type in the dialog. */
    private static <T extends View> T find(AlertDialog d, Class<T> type, int index) {
        List<T> found = new ArrayList<>();
        // collect visits a view before its children, in child order, so the index counts matches
        // in that order: Spinner 0 is the first spinner met, Spinner 1 the next.
        collect(d.getWindow().getDecorView(), type, found);
        // Throws if the dialog holds fewer than index + 1 views of that type.
        return found.get(index);
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> found) {
        if (type.isInstance(v)) found.add(type.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, found);
    }

    private void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
    }

    @Test
    public void textGenderAndBirthdayEditAndShowBack() {
        AlertDialog d = row(R.id.profile_no_container);
        assertEquals("2016001", find(d, EditText.class, 0).getText().toString());
        find(d, EditText.class, 0).setText("2016099");
        press(d, DialogInterface.BUTTON_POSITIVE);
        waitFor("student number shown", () -> text(profile, R.id.profile_no).equals("2016099"));
        assertEquals("2016099", me.sno);
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());

        d = row(R.id.profile_gender_container);
        // The neutral button picks the gender that the server stores as "2" and the profile shows
        // as 女.
        press(d, DialogInterface.BUTTON_NEUTRAL);
        waitFor("gender shown", () -> text(profile, R.id.profile_gender).equals("女"));
        assertEquals("2", me.gender);

        d = row(R.id.profile_age_container);
        DatePicker picker = find(d, DatePicker.class, 0);
        assertEquals(2000, picker.getYear());
        // DatePicker months start at 0, so 0 is January. updateDate(1999, 11, 25) is 25 December,
        // shown as "1999-12-25".
        assertEquals(0, picker.getMonth());
        picker.updateDate(1999, 11, 25);
        press(d, DialogInterface.BUTTON_POSITIVE);
        waitFor("birthday shown", () -> text(profile, R.id.profile_age).equals("1999-12-25"));
        // Only the date prefix is checked, so anything the server stores after the date does not
        // matter.
        assertTrue(me.birthday.startsWith("1999-12-25"));

        d = row(R.id.profile_nickname_container);
        // An empty nickname is refused: the toast reports it and the server keeps the old
        // nickname.
        find(d, EditText.class, 0).setText("");
        press(d, DialogInterface.BUTTON_POSITIVE);
        waitToast("设置失败：昵称不能为空");
        assertEquals("小明", me.nickname);
    }

    private static List<String> items(Spinner s) {
        List<String> r = new ArrayList<>();
        // With no adapter, the loop stops at once and the list is empty.
        for (int i = 0; s.getAdapter() != null && i < s.getAdapter().getCount(); i++) r.add((String) s.getAdapter().getItem(i));
        return r;
    }

    @Test
    public void cityFromAssetsEditsAndShowsBack() {
        AlertDialog d = row(R.id.profile_city_container);
        Spinner provinces = find(d, Spinner.class, 0), cities = find(d, Spinner.class, 1);
        assertEquals(Arrays.asList("北京", "上海", "广东", "浙江", "湖北", "江苏"), items(provinces));
        waitFor("own city preselected", () -> "北京".equals(provinces.getSelectedItem()) && "海淀区".equals(cities.getSelectedItem()));
        // Index 2 in the province list is 广东.
        provinces.setSelection(2);
        waitFor("cities of 广东", () -> items(cities).equals(Arrays.asList("广州", "深圳", "珠海", "佛山")) && cities.getVisibility() == View.VISIBLE);
        // Index 1 among 广东's cities is 深圳.
        cities.setSelection(1);
        waitFor("city picked", () -> cities.getSelectedItemPosition() == 1);
        press(d, DialogInterface.BUTTON_POSITIVE);
        waitFor("city shown", () -> text(profile, R.id.profile_city).equals("广东 深圳"));
        assertEquals("广东 深圳", me.city);
    }

    @Test
    public void schoolFromServerListsEditsAndShowsBack() {
        AlertDialog d = row(R.id.profile_school_container);
        Spinner groups = find(d, Spinner.class, 0), schools = find(d, Spinner.class, 1);
        assertEquals(Arrays.asList("985工程大学", "211工程大学", "北京", "上海", "广东", "浙江", "湖北", "江苏"), items(groups));
        waitFor("985 schools", () -> items(schools).equals(Arrays.asList("北京大学", "南京大学", "清华大学", "武汉大学")));
        // Index 6 in the groups list is 湖北, after 985工程大学, 211工程大学, 北京, 上海, 广东 and 浙江.
        groups.setSelection(6);
        // Waits for both 湖北's schools and the group spinner to be enabled before a school is
        // picked.
        waitFor("schools of 湖北", () -> items(schools).equals(Arrays.asList("湖北大学", "华中农业大学", "武汉大学")) && groups.isEnabled());
        schools.setSelection(0);
        waitFor("school picked", () -> schools.getSelectedItemPosition() == 0);
        press(d, DialogInterface.BUTTON_POSITIVE);
        waitFor("school shown", () -> text(profile, R.id.profile_school).equals("湖北大学"));
        assertEquals("湖北大学", me.school);
    }
}
