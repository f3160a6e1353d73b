/*
 * Plain data holder for one subject: public text fields and a decoded Bitmap for its image, with
 * no behaviour.
 */
package com.torbeto.bean;

import android.graphics.Bitmap;

public class SubjectBean {
    public String teacher;
    public String student_num;
    public String task_num;
    public String title;
    public String image_hash;
    public String intro;
    public String recent_task;
    public Bitmap subject_image;
    public String subject_id;
}
