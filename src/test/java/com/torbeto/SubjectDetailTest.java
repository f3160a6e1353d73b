/*
 * Follows a subject from the student's Mine subject list into its detail screen, its related-tasks
 * list, and the join button, which switches between leave and join. Each tapJoin answers the
 * confirm dialog with yes. On success the detail screen finishes and a fresh detail screen is
 * started, so each step takes the activity started by the one before. The stub server's set of
 * students for the subject is checked after each change and is edited directly to make the last
 * leave fail.
 */
package com.torbeto;

import android.app.AlertDialog;
import android.view.View;

import com.torbeto.ui.SingleFragmentActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 18: subject detail from a Mine subject row; leave and join; its related tasks. */
public class SubjectDetailTest extends StudentHarness {
    /**
     * Returns the join button's text. It reads as the leave label while the student is enrolled
     * and as the join label otherwise, followed by a newline as the comparisons below expect.
     */
    private static String join(SingleFragmentActivity a) {
        return texts(a.findViewById(R.id.fragment_subject_join));
    }

    /** Taps the join button and answers 是 to the question asked, which is returned. */
    private static String tapJoin(SingleFragmentActivity a) {
        a.findViewById(R.id.fragment_subject_join).performClick();
        // The message is read before the button click, while this dialog is still the latest one.
        String asked = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return asked;
    }

    @Test
    public void leaveAndJoinASubjectAndListItsTasks() {
        openMine();
        subjectPage();
        waitFor("subject row", () -> subjects().getChildCount() == 1);
        row(subjects(), "Java 程序设计").performClick();
        SingleFragmentActivity detail = screen(nextStarted(main), "SubjectDetailFragment");
        // Waiting for the leave label shows both that the detail has loaded and that the student
        // is enrolled.
        waitFor("subject", () -> join(detail).equals("从课程表中删除\n"));
        assertTrue(texts(detail.findViewById(R.id.container)).startsWith("Java 程序设计\n创建者：王老师\n开课："));
        assertTrue(texts(detail.findViewById(R.id.container)).contains("从零开始学 Java 编程：语法、面向对象、集合与异常，每周一次作业。\n"));

        detail.findViewById(R.id.profile_nickname_container).performClick();
        SingleFragmentActivity tasks = screen(nextStarted(detail), "CardListFragment");
        View list = tasks.findViewById(R.id.container);
        waitFor("the subject's tasks", () -> texts(list).startsWith("Java 程序设计\n") && texts(list).contains("课件：面向对象基础"));
        // Only this subject's tasks are listed; a task belonging to another subject must be
        // absent.
        assertTrue(texts(list).contains("第一次作业：Hello World") && texts(list).contains("第二次作业：循环") && !texts(list).contains("链表实验"));

        assertEquals("是否确实要删除该课程？", tapJoin(detail));
        waitFor("left", detail::isFinishing);
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
        // Leaving removed student id 1 from subject 1's student set on the stub server.
        assertFalse(server.subjects.get("1").students.contains("1"));
        SingleFragmentActivity left = screen(nextStarted(detail), "SubjectDetailFragment");
        waitFor("join offered", () -> texts(left.findViewById(R.id.container)).startsWith("Java 程序设计\n"));
        assertEquals("添加到课程表\n", join(left));

        assertEquals("是否添加该课程到你的课程表中？", tapJoin(left));
        waitFor("joined", left::isFinishing);
        assertTrue(server.subjects.get("1").students.contains("1"));
        SingleFragmentActivity joined = screen(nextStarted(left), "SubjectDetailFragment");
        waitFor("leave offered", () -> join(joined).equals("从课程表中删除\n"));

        // The student is taken out on the server without the app knowing. The leave then fails
        // with a toast, and the screen stays open.
        server.subjects.get("1").students.remove("1");
        tapJoin(joined);
        waitToast("课程不在你的课程表中");
        assertFalse(joined.isFinishing());
    }
}
