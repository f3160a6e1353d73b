/*
 * Process-wide static holder for the logged-in user, the current task and subject objects, server
 * addresses, and the JSON key names used to read replies. Any class can read or replace these
 * fields, so they act as state shared between callers. User parses its responses with the status,
 * msg, ret and errtype keys defined here, and reads new_ver and ver_tip from the session reply.
 */
package com.torbeto.controller;

import android.support.v4.util.ArrayMap;

import com.torbeto.bean.SubjectBean;
import com.torbeto.bean.TaskBean;
import com.torbeto.business.User;

public class MainHandler {
    public static boolean edit_nickname = false;
    /**
     * Null until some caller assigns it, so readers must handle null.
     */
    public static User current_user = null;
    public static final String SERVER_URL = "https://api.learnapp.example/";
    public static final String SP_FIRSTUSE = "bFirstUse";
    public static final String SP_SESSIONID = "sSessionID";
    public static TaskBean current_taskFinishBean = null;
    /**
     * Task data held as a key-value map rather than as a bean.
     */
    public static ArrayMap<String, Object> current_taskRestBean = null;
    public static SubjectBean current_subjectBean = null;
    public static String Apk_Url = "https://www.learnapp.example/go/check_update.php?device=android";
    /**
     * Reply envelope keys: status, msg and ret sit at the top level. The User parses read errtype
     * and msg from inside ret on success.
     */
    public static final String JSON_RESPONSE_ERRORTYPE = "errtype";
    public static final String JSON_RESPONSE_STATUS = "status";
    public static final String JSON_RESPONSE_MESSAGE = "msg";
    public static final String JSON_RESPONSE_RETURN = "ret";
    /**
     * Status value the User parses compare against. APIResponse compares errtype with the same
     * literal.
     */
    public static final String JSON_RESPONSE_STATUS_OK = "ok";
    /**
     * Used as a pair with DEVICETYPE_VALUE; VERSION_KEY is a separate key.
     */
    public static final String DEVICETYPE_KEY = "_devicetype";
    public static final String DEVICETYPE_VALUE = "android";
    public static final String VERSION_KEY = "_ver";
    public static final String JSON_RESPONSE_new_ver = "new_ver";
    public static final String JSON_RESPONSE_ver_tip = "ver_tip";

    public static final String JSON_RESPONSE_list = "list";

    //Task finish fields
    public static final String JSON_RESPONSE_status = "status";
    /**
     * Some keys here repeat others' values, such as status and image_hash. The duplicates name the
     * same JSON field.
     */
    public static final String JSON_RESPONSE_point = "point";
    public static final String JSON_RESPONSE_title = "title";
    public static final String JSON_RESPONSE_status_about_user = "status_about_user";

    //Task Rest fields
    public static final String JSON_RESPONSE_task_desc = "task_desc";
    public static final String JSON_RESPONSE_uuid = "uuid";
    public static final String JSON_RESPONSE_image_hash = "image_hash";
    public static final String JSON_RESPONSE_deadline = "deadline";
    public static final String JSON_RESPONSE_publish_time = "publish_time";
    public static final String JSON_RESPONSE_remark = "remark";
    public static final String JSON_RESPONSE_finish_time = "finish_time";
    public static final String JSON_RESPONSE_commit_time = "commit_time";

    //Subject fields
    public static final String JSON_RESPONSE_intro = "intro";
    public static final String JSON_RESPONSE_Subject_count = "count";
    /**
     * Same value as JSON_RESPONSE_intro.
     */
    public static final String JSON_RESPONSE_Subject_intro = "intro";
    public static final String JSON_RESPONSE_Subject_title = "title";
    public static final String JSON_RESPONSE_Subject_image_hash = "image_hash";
    public static final String JSON_RESPONSE_Subject_teacher = "teacher";
    public static final String JSON_RESPONSE_subject_id = "subject_id";
    public static final String JSON_RESPONSE_subject_title = "subject_title";
}
