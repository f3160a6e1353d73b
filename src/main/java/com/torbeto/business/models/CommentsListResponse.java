/*
 * Reply model holding a list of comments, each with reviewer details and an optional referenced
 * comment of the same type.
 */
package com.torbeto.business.models;

import java.util.List;

public class CommentsListResponse extends APIResponse {
    public static class CommentEntity {
        public String display_content;
        public String id;
        public String reply_nickname;
        public String reply_comment_id;
        public String signature;
        public String add_time;
        public String reviewer_nickname;
        public String reviewer_ukey;
        public String reviewer_image;
        public long reviewer_id;
        public boolean reviewer_is_expert;
        public CommentEntity referenced_comment;

        /**
         * A comment counts as a reply only when its reply comment id is non-null, whatever
         * referenced_comment holds.
         */
        public boolean isReply() {
            return this.reply_comment_id != null;
        }
    }

    public List<CommentEntity> list;
}
