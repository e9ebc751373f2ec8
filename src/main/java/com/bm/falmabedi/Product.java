/*
 * Holds one review: an ID, its text in yorum, a date, whether it is good, and the reviewer's name,
 * with plain getters and setters.
 */
package com.bm.falmabedi;

import java.util.Date;

public class Product {

    private int id;
    private String yorum ;
    private Date date;
    private boolean isgoodreview;
    private String reviewerName;

    /**
     * isgoodreview unboxes into a primitive field, so a null argument throws NullPointerException
     * here; isGoodReview boxes it back.
     */
    public Product(int id, String yorum, Date date, Boolean isgoodreview, String reviewerName) {
        this.id = id;
        this.yorum=yorum;
        this.date = date;
        this.isgoodreview = isgoodreview;
        this.reviewerName = reviewerName;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }


    public String getYorum() {
        return yorum;
    }

    public void setYorum(String name) {
        this.yorum = name;
    }

    public Date getdate() {
        return date;
    }

    public void setdate(Date date) {
        this.date = date;
    }

    public Boolean isGoodReview() {
        return isgoodreview;
    }

    public void setGoodReview(boolean isgoodreview) {
        this.isgoodreview = isgoodreview;
    }

    public String getReviewerName() {
        return reviewerName;
    }

    public void setReviewerName(String reviewerName) {
        this.reviewerName = reviewerName;
    }
}
