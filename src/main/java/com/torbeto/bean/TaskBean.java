/*
 * Plain data holder for one task: public String fields for its times, score, status and
 * descriptive text, plus two Bitmaps for the task's image and its subject's image. It has no logic
 * or validation, and every field starts as null until a caller fills it in.
 */
package com.torbeto.bean;

import android.graphics.Bitmap;

public class TaskBean {
    public String finish_time;
    public String score;
    public String commit_time;
    public String uuid;
    public String status;
    public String publish_time;
    public String subject_image_hash;
    public String subject_id;
    public String title;
    public String intro;
    public String image_hash;
    public String remark;
    public String point;
    public String subject_title;
    public String deadline;
    public String status_about_user;
    public String task_desc;
    public Bitmap image_subject;
    public Bitmap image_task;
}
