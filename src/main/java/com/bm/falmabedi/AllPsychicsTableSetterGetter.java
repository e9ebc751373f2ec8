/*
 * Holds one psychic row for the grid, filled by AllPsychicsTable.getPsychics from a UserInfos
 * object and read back through its getters. The constructor sets every field except allImage,
 * which stays null until setAllimage is called.
 */
package com.bm.falmabedi;

import android.media.Image;
import android.net.Uri;

public class AllPsychicsTableSetterGetter {

    /**
     * Absolute position in the loaded list: the page number times 15 plus the row index.
     */
    private int id;
    private Image allImage;
    private String allname;
    private String allexpert;
    private String userId;
    private Integer allgoodreview;
    private Integer allbadreview;
    /**
     * Null when the row had no uploaded image.
     */
    private Uri imageUri;
    /**
     * Kept as the string stored in psychicRatings, with no parsing.
     */
    private String rating;
    /**
     * These fields are primitives, so the boxed Boolean constructor arguments are unboxed and a
     * null argument would throw NullPointerException; the getters box the values again.
     */
    private boolean isOnline;
    private boolean isFastDelivery;

    public AllPsychicsTableSetterGetter(int id, String userId,String allname, String allexpert, Integer allgoodreview, Integer allbadreview,
                                        Uri imageUri, Boolean isOnline, Boolean isFastDelivery, String rating) {
        this.id = id;
        this.allname = allname;
        this.allexpert = allexpert;
        this.allgoodreview = allgoodreview;
        this.allbadreview = allbadreview;
        this.userId = userId;
        this.imageUri = imageUri;
        this.isOnline = isOnline;
        this.isFastDelivery = isFastDelivery;
        this.rating = rating;
    }

    public Uri getImageUri() {
        return imageUri;
    }

    public void setImageUri(Uri imageUri) {
        this.imageUri = imageUri;
    }

    public int getId() {

        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Image getAllimage() {
        return allImage;
    }

    public void setAllimage(Image allImage) {
        this.allImage = allImage;
    }

    public String getAllname() {
        return allname;
    }

    public void setAllname(String allname) {
        this.allname = allname;
    }

    public String getallexpert() {
        return allexpert;
    }

    public void setallexpert(String allexpert) {
        this.allexpert = allexpert;
    }


    public String getUserId() {
        return userId;
    }

    public Boolean getIsOnline() { return isOnline; }

    public Boolean getIsFastDelivery() { return isFastDelivery; }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Integer getallgoodreview() {
        return allgoodreview;
    }

    public void setallgoodreview(Integer allgoodreview) {
        this.allgoodreview = allgoodreview;
    }

    public Integer getallbadreview() {
        return allbadreview;
    }

    public void setallbadreview(Integer allbadreview) {
        this.allbadreview = allbadreview;
    }

    public String getRating() { return rating; }

}
