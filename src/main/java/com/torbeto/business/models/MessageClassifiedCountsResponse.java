/*
 * Reply model whose return part carries message counts per category: misc, task, like and comment.
 */
package com.torbeto.business.models;

public class MessageClassifiedCountsResponse extends APIResponse {
    public static class MessageClassifiedCountsList {
        public int misc;
        public int task;
        public int like;
        public int comment;
    }

    public MessageClassifiedCountsResponse.MessageClassifiedCountsList ret;
}
