/*
 * Holds one account's credentials, session data and profile, and fills those fields by parsing the
 * server's JSON replies. Each Json_*_response method takes a raw response string and checks the
 * top-level status against the ok value. On ok it reads fields from the nested return object,
 * using key constants shared with MainHandler. Parse errors are printed and swallowed, so callers
 * only see the method's null or false default. The basic-profile parse succeeds only after the
 * username has been set through a constructor or the two-argument SetBasicProfile.
 */
package com.torbeto.business;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.torbeto.controller.MainHandler;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Public, and also returned by Get_session_id. It is set by Json_getsession_response or by the
     * six-argument SetBasicProfile.
     */
    public String sessionID = null;
    private String username = null;
    private String password = null;
    private String phone = null;
    private String type = null;
    private String nickname = null;
    private String ticks = null;
    /**
     * Marked transient, so Java serialization skips it. A deserialized User has a null bitmap
     * until the profile image is parsed again.
     */
    private transient Bitmap bitmap = null;
    private String image_hash = null;

    /**
     * Text of the last server message. Several parse methods clear it at their start, so
     * Get_json_msg reflects only the most recent of those calls.
     */
    private String json_msg = null;
    private static final String JSON_SESSIONID = "sessionid";
    private static final String JSON_USERNAME = "username";
    private static final String JSON_PHONE = "phone";
    private static final String JSON_TYPE = "type";
    private static final String JSON_NICKNAME = "nickname";
    private static final String JSON_TS = "ts";
    private static final String JSON_IMAGE_HASH = "image_hash";
    private static final String JSON_IMAGE_BINARY = "binary";
    private static final String JSON_IMAGE_LENGTH = "length";
    private String sessionKey;
    private String new_ver;
    private String ver_tip;

    /**
     * Index 0 is student and index 1 is teacher.
     */
    public static final String[] USER_TYPE = {
            "student",
            "teacher"
    };

    /**
     * Same key value as the private JSON_PHONE, exposed publicly.
     */
    public static final String JSON_phone = "phone";

    public User() {

    }

    public User(String userName, String password) {
        this.username = userName;
        this.password = password;
    }

    /**
     * Overwrites only the credentials; session and profile fields keep their values.
     */
    public void SetBasicProfile(String userName, String password) {
        this.username = userName;
        this.password = password;
    }

    /**
     * Sets session and profile fields directly, leaving username and password untouched.
     */
    public void SetBasicProfile(String sessionID, String phone, String type, String nickname, String ticks, String image_hash) {
        this.sessionID = sessionID;
        this.phone = phone;
        this.type = type;
        this.nickname = nickname;
        this.ticks = ticks;
        this.image_hash = image_hash;
    }

    /**
     * Returns the errtype from the return object when the status is ok, else null. Keys are read
     * in the order message, session id, key, new_ver, ver_tip, errtype, and getString throws on a
     * missing key. So if ver_tip is absent, the session id and key are already updated but null is
     * returned.
     */
    public String Json_getsession_response (String getResponse) {
        String error_type = null;
        json_msg = null;

        try {
            JSONObject jsonobject = new JSONObject(getResponse);
            String status = jsonobject.getString(MainHandler.JSON_RESPONSE_STATUS);
            if (status != null && status.equals(MainHandler.JSON_RESPONSE_STATUS_OK)) {
                JSONObject jsonobject_ret = jsonobject.getJSONObject(MainHandler.JSON_RESPONSE_RETURN);
                json_msg = jsonobject_ret.getString(MainHandler.JSON_RESPONSE_MESSAGE);
                sessionID = jsonobject_ret.getString(JSON_SESSIONID);
                sessionKey = jsonobject_ret.getString("key");
                setNew_ver(jsonobject_ret.getString(MainHandler.JSON_RESPONSE_new_ver));
                setVer_tip(jsonobject_ret.getString(MainHandler.JSON_RESPONSE_ver_tip));
                error_type = jsonobject_ret.getString(MainHandler.JSON_RESPONSE_ERRORTYPE);
            } else {
                // On a non-ok status the message comes from the top level, not from the return
                // object.
                json_msg = jsonobject.getString(MainHandler.JSON_RESPONSE_MESSAGE);
            }
        } catch (JSONException e) {
            // Malformed JSON or a missing key lands here, and the method returns its default.
            e.printStackTrace();
        }

        return error_type;
    }

    /**
     * True only when the JSON parses and the status equals the ok value; no fields change.
     */
    public boolean Json_logoutsession_response (String logoutResponse) {
        boolean bResult = false;
        try {
            JSONObject jsonobject = new JSONObject(logoutResponse);
            String status = jsonobject.getString(MainHandler.JSON_RESPONSE_STATUS);
            if (status != null && status.equals(MainHandler.JSON_RESPONSE_STATUS_OK)) {
                bResult = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bResult;
    }

    /**
     * Copies phone, type, nickname, ts and image hash only when the returned username equals the
     * one already held. A null held username never matches, so the result is then false. json_msg
     * is cleared but not set here.
     */
    public boolean Json_getbasicprofile_response (String getResponse) {
        boolean bResult = false;
        json_msg = null;

        try {
            JSONObject jsonobject = new JSONObject(getResponse);
            String status = jsonobject.getString(MainHandler.JSON_RESPONSE_STATUS);
            if (status != null && status.equals(MainHandler.JSON_RESPONSE_STATUS_OK)) {
                JSONObject jsonobject_ret = jsonobject.getJSONObject(MainHandler.JSON_RESPONSE_RETURN);
                String username = jsonobject_ret.getString(JSON_USERNAME);
                if (username != null && username.equals(this.username)) {
                    this.phone = jsonobject_ret.getString(JSON_PHONE);
                    this.type = jsonobject_ret.getString(JSON_TYPE);
                    this.nickname = jsonobject_ret.getString(JSON_NICKNAME);
                    this.ticks = jsonobject_ret.getString(JSON_TS);
                    this.image_hash = jsonobject_ret.getString(JSON_IMAGE_HASH);
                    bResult = true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bResult;
    }

    public boolean Json_getprofileimage_response (String getResponse) {
        boolean bResult = false;
        json_msg = null;

        try {
            JSONObject jsonobject = new JSONObject(getResponse);
            String status = jsonobject.getString(MainHandler.JSON_RESPONSE_STATUS);
            if (status != null && status.equals(MainHandler.JSON_RESPONSE_STATUS_OK)) {
                JSONObject jsonobject_ret = jsonobject.getJSONObject(MainHandler.JSON_RESPONSE_RETURN);
                String revBinary = jsonobject_ret.getString(JSON_IMAGE_BINARY);
                // The reported length is compared with the decoded byte count. A length of 2048
                // with 2048 decoded bytes proceeds, while 0 or 2047 leaves the bitmap unchanged
                // and returns false.
                int revLength = jsonobject_ret.getInt(JSON_IMAGE_LENGTH);
                byte[] imageArray;
                imageArray = Base64.decode(revBinary, Base64.DEFAULT);
                // Only decode when the reported length matches the decoded data
                if (revLength > 0 && revLength == imageArray.length) {
                    // BitmapFactory returns null for bytes it cannot decode, and the result is
                    // still true here. Get_bitmap may then return null.
                    bitmap = BitmapFactory.decodeByteArray(imageArray, 0, imageArray.length);
                    bResult = true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bResult;
    }

    /**
     * On ok status, reads errtype first and then the new image hash. A missing errtype throws
     * before the hash is read, so the old hash stays.
     */
    public String Json_postprofileimage_response (String postResponse){
        String error_type = null;
        try {
            JSONObject jsonobject = new JSONObject(postResponse);
            String status = jsonobject.getString(MainHandler.JSON_RESPONSE_STATUS);
            if (status != null && status.equals(MainHandler.JSON_RESPONSE_STATUS_OK)) {
                JSONObject jsonobject_ret = jsonobject.getJSONObject(MainHandler.JSON_RESPONSE_RETURN);
                error_type = jsonobject_ret.getString(MainHandler.JSON_RESPONSE_ERRORTYPE);
                image_hash = jsonobject_ret.getString(JSON_IMAGE_HASH);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return error_type;
    }

    /**
     * Message handling matches the session parse: the message comes from the return object on ok
     * and from the top level otherwise. Returns errtype or null.
     */
    public String Json_newuser_response (String getResponse) {
        String error_type = null;
        json_msg = null;

        try {
            JSONObject jsonobject = new JSONObject(getResponse);
            String status = jsonobject.getString(MainHandler.JSON_RESPONSE_STATUS);
            if (status != null && status.equals(MainHandler.JSON_RESPONSE_STATUS_OK)) {
                JSONObject jsonobject_ret = jsonobject.getJSONObject(MainHandler.JSON_RESPONSE_RETURN);
                json_msg = jsonobject_ret.getString(MainHandler.JSON_RESPONSE_MESSAGE);
                error_type = jsonobject_ret.getString(MainHandler.JSON_RESPONSE_ERRORTYPE);
            } else {
                json_msg = jsonobject.getString(MainHandler.JSON_RESPONSE_MESSAGE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return error_type;
    }

    public String Get_json_msg() {
        return json_msg;
    }

    public String Get_session_id() {
        return sessionID;
    }

    public String Get_nickname() {
        return nickname;
    }

    public Bitmap Get_bitmap() {
        return bitmap;
    }

    public String getNew_ver() {
        return new_ver;
    }

    public void setNew_ver(String new_ver) {
        this.new_ver = new_ver;
    }

    public String getVer_tip() {
        return ver_tip;
    }

    public void setVer_tip(String ver_tip) {
        this.ver_tip = ver_tip;
    }

    /**
     * Reads only errtype. Local profile fields such as the nickname are not updated here;
     * Set_nickname changes them locally.
     */
    public String Json_posteditbasicprofile_response (String getResponse) {
        String error_type = null;

        try {
            JSONObject jsonobject = new JSONObject(getResponse);
            String status = jsonobject.getString(MainHandler.JSON_RESPONSE_STATUS);
            if (status != null && status.equals(MainHandler.JSON_RESPONSE_STATUS_OK)) {
                JSONObject jsonobject_ret = jsonobject.getJSONObject(MainHandler.JSON_RESPONSE_RETURN);
                error_type = jsonobject_ret.getString(MainHandler.JSON_RESPONSE_ERRORTYPE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return error_type;
    }

    /**
     * Changes only the local copy held in this object.
     */
    public void Set_nickname(String nickname) {
        this.nickname = nickname;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    /**
     * Json_getsession_response also assigns this, from the key field.
     */
    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }
}
