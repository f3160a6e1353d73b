/*
 * Renders a JSON array of rich-text blocks into a LinearLayout and lists the image ids it holds.
 * Each array element is an object whose "_" key picks the block type: "p" becomes a text view,
 * "img" becomes an image view filled through APICaller from "/binary/<id>", and "h2" becomes a
 * heading. Any other type is shown as plain text if it has a "t" key. The two private helpers
 * build the styled views and append them to the parent in array order.
 */
package com.torbeto.business;

import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbeto.controls.FitYCropXImageView;
import com.torbeto.util.APICaller;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class RichTextHelper {

    public static void fromRich(String rich,LinearLayout ret){
        try{
            JSONArray arr=new JSONArray(rich);
            // Views are cleared only after the whole string has parsed as an array, so an
            // unparsable string leaves the old content on screen.
            ret.removeAllViews();
            for(int i=0;i<arr.length();i++){

                if(arr.getJSONObject(i).getString("_").equals("p")){
                    addTextArea(ret,-1).setText(arr.getJSONObject(i).getString("t") );
                }else if(arr.getJSONObject(i).getString("_").equals("img")){
                    APICaller.getImageToView("/binary/" + arr.getJSONObject(i).getString("id"),addImgArea(ret,-1),true);
                }else if(arr.getJSONObject(i).getString("_").equals("h2")){
                    TextView heading = addTextArea(ret,-1);
                    String content = arr.getJSONObject(i).getString("t") ;
                    heading.setText(content );
                    // A heading of 40 characters or fewer becomes 19dip and bold; a longer one
                    // keeps the 16dip body style set in addTextArea.
                    if(content.length()<=40){
                        heading.setTextSize(TypedValue.COMPLEX_UNIT_DIP , 19 );
                        heading.getPaint().setFakeBoldText(true);
                    }
                }else{
                    if(!arr.getJSONObject(i).has("t"))
                        continue;
                    addTextArea(ret,-1).setText(arr.getJSONObject(i).getString("t") );
                }
            }
        }catch(Exception e){
            // Any JSON error, such as an element without "_", ends rendering here, and the views
            // added before it stay.
            return;
        }
    }
    /**
     * Returns the "id" of each "img" block in array order; an error keeps the ids collected so
     * far, and unparsable input gives an empty list.
     */
    public static List<String> getImgIDsfromRich(String rich){
        ArrayList<String> ret=new ArrayList<String>();
        try{
            JSONArray arr=new JSONArray(rich);
            for(int i=0;i<arr.length();i++){
                if(arr.getJSONObject(i).getString("_").equals("img")){
                    ret.add(arr.getJSONObject(i).getString("id"));
                }
            }
        }catch(Exception e){
            return ret;
        }
        return ret;
    }

    /**
     * Appends a styled, selectable TextView; index of -1 means the end of parent, otherwise it is
     * the child index to insert at.
     */
    private static TextView addTextArea(LinearLayout parent,int index)
    {
        // An index of -1 becomes the current child count, which makes addView append at the end.
        int id;
        if(index==-1)
            id=parent.getChildCount();
        else
            id=index;

        TextView r=new TextView(parent.getContext());
        r.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        r.setBackgroundResource(0);
        r.setLineSpacing(0, (float) 1.3);
        r.setPadding(0,30,0,30);
        r.setTextColor(0xff555555);
        r.setTextIsSelectable(true);
        parent.addView(r,id);
        return r;
    }
    private static ImageView addImgArea(LinearLayout parent,int index)
    {
        int id;
        if(index==-1)
            id=parent.getChildCount();
        else
            id=index;

        ImageView r=new FitYCropXImageView(parent.getContext());
        LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        r.setScaleType(ImageView.ScaleType.CENTER_CROP);
        layoutParams.setMargins(0,30,0,30);
        // The view id is 100000 plus its insert index, so an image added as the fourth child
        // (index 3) gets 100003.
        r.setId(100000+id);
        r.setLayoutParams(layoutParams);
        parent.addView(r,id);
        return r;
    }
}
