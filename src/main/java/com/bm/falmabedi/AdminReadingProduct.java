/*
 * Holds one order for the admin list: its running index, order id, category number, creation time,
 * video-chat flag and a Context, all set in the constructor and open to getters and setters.
 */
package com.bm.falmabedi;

import android.content.Context;

import java.util.Date;

/**
 * One order row for AdminReadingAdapter. category holds a category number that is used there as
 * an array index.
 */
public class AdminReadingProduct {
    /**
     * AdminReadings sets this to currentPage*15 + i, so row 3 of the third page (currentPage 2)
     * gets 33.
     */
    private int id;
    private String orderId;
    private Integer category;
    private Date date;
    private Boolean isVideoChat;
    /**
     * Used by AdminReadingAdapter to look up the localized category names for this row.
     */
    private Context mContext;


    public AdminReadingProduct(int id, String orderId, Integer category, Date date, Context context, Boolean isVideoChat) {
        this.id = id;
        this.orderId = orderId;
        this.category = category;
        this.date = date;
        this.mContext = context;
        this.isVideoChat = isVideoChat;
    }


    public int getId() {

        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getorderId() {

        return orderId;
    }

    public void setorderId(String orderId) {

        this.orderId = orderId;
    }

    public Integer getCategory() {
        return category;
    }

    public void setCategory(Integer category) {
        this.category = category;
    }

    public Date getDate() {
        return this.date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context mContext) {
        this.mContext = mContext;
    }

    public Boolean getIsVideoChat() {
        return isVideoChat;
    }

    public void setIsVideoChat(Boolean isVideoChat) {
        this.isVideoChat = isVideoChat;
    }
}
