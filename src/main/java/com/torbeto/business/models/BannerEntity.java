/*
 * Plain holder for a banner's image and its link address.
 */
package com.torbeto.business.models;

public class BannerEntity {
    public String img;
    public String url;

    public BannerEntity(){}

    public BannerEntity(String img, String url){
        this.img = img;
        this.url = url;
    }
}
