/*
 * Login reply whose return part carries the session id, ukey and key.
 */
package com.torbeto.business.models;

public class LoginResponse extends APIResponse {
    public static class Ret {
        public String sessionid;
        public String ukey;
        public String key;
    }

    public LoginResponse.Ret ret;
}
