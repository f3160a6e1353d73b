/*
 * Loads card pages by posting maxTime, minTime and count as a signed JSON body to a fixed URL
 * through APICaller. When the reply's errtype is "ok", it passes ret.list and ret.minTime to the
 * callback. Otherwise it reports the network error message, the reply's msg, or the parse error,
 * each with null items and -1.
 */
package com.torbeto.business;

import android.content.Context;
import android.util.Log;

import com.torbeto.util.APICaller;
import com.koushikdutta.async.future.FutureCallback;

import org.json.JSONObject;

public class DefaultCardListLoader implements CardListLoader {
    private String mUrl;
    private Context mContext;

    public DefaultCardListLoader(Context c, String url){
        mContext = c;
        mUrl = url;
    }

    @Override
    public void GetListItem(double maxTime, double minTime, int count, CardListLoadCallback callback) {
        // POST参数
        JSONObject data = new JSONObject();
        // A failure while building the body is ignored, and the request is sent with whatever
        // fields were set.
        try {
            data.put("maxTime", maxTime);
            data.put("minTime", minTime);
            data.put("count", count);
        } catch (Throwable e) {
            e.getMessage();
        }
        Log.i("WorksListFragment","before calling API");
        APICaller.postWithSign(mContext, mUrl, data.toString(), new FutureCallback<JSONObject>() {
            @Override
            public void onCompleted(Exception e, JSONObject jresult) {
                Log.i("WorksListFragment", "after calling API");
                // A network error is reported by its message alone; the helper shows it and leaves
                // the list as it was.
                if (e != null) {
                    callback.onCardListLoadFinish(e.getMessage(), null, -1);
                    return;
                }
                try {
                    if (jresult.getString("errtype").equals("ok")) {
                        callback.onCardListLoadFinish(null, jresult.getJSONObject("ret").getJSONArray("list"),
                                jresult.getJSONObject("ret").getDouble("minTime"));
                    } else {
                        callback.onCardListLoadFinish(jresult.getString("msg"), null, -1);
                    }
                } catch (Throwable e1) {
                    // A malformed reply is passed on as the error, so the helper's loading flag
                    // is cleared.
                    callback.onCardListLoadFinish(e1.getMessage(), null, -1);
                }
            }
        });
    }
}
