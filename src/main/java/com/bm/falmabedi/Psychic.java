/*
 * Carries a reader's profile, built from a Parse object's fields and passed between Android
 * components as a Parcelable. The ParseObject constructor copies named keys into public fields.
 * writeToParcel and the Parcel constructor serialize those fields in one fixed order, and CREATOR
 * rebuilds instances from that parcel. Public fields and setters let callers change any value
 * after construction.
 */
package com.bm.falmabedi;

import android.os.Parcel;
import android.os.Parcelable;

import com.parse.ParseFile;
import com.parse.ParseObject;

public class Psychic implements Parcelable {
    public String userID;
    public String psychicName;
    public String expert;
    public String aboutMe;
    public String aboutService;
    /**
     * writeToParcel unboxes the Integer fields, and only totalReading is written as 0 when null,
     * so the others must be non-null before parceling.
     */
    public Integer awaitingOrders;
    public String averageReading;
    public String psychicRatings;
    public Integer totalReading;
    public Integer psychicRank;
    public Integer goodComment;
    public Integer badComment;
    public Boolean isOnline;
    public Boolean isFastDelivery;
    /**
     * Null when the Parse object had no image.
     */
    public ParseFile image;
    /**
     * Null means no discount; the ParseObject constructor and the writeValue/readValue pair keep
     * it apart from 0.
     */
    public Integer discountPercentage;


    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getPsychicName() {
        return psychicName;
    }

    public void setPsychicName(String psychicName) {
        this.psychicName = psychicName;
    }

    public String getExpert() {
        return expert;
    }

    public void setExpert(String expert) {
        this.expert = expert;
    }

    public String getAboutMe() {
        return aboutMe;
    }

    public void setAboutMe(String aboutMe) {
        this.aboutMe = aboutMe;
    }

    public String getAboutService() {
        return aboutService;
    }

    public void setAboutService(String aboutService) {
        this.aboutService = aboutService;
    }

    public Integer getAwaitingOrders() {
        return awaitingOrders;
    }

    public void setAwaitingOrders(Integer awaitingOrders) {
        this.awaitingOrders = awaitingOrders;
    }

    public String getAverageReading() {
        return averageReading;
    }

    public void setAverageReading(String averageReading) {
        this.averageReading = averageReading;
    }

    public String getPsychicRatings() {
        return psychicRatings;
    }

    public void setPsychicRatings(String psychicRatings) {
        this.psychicRatings = psychicRatings;
    }

    public Integer getTotalReading() {
        return totalReading;
    }

    public void setTotalReading(Integer totalReading) {
        this.totalReading = totalReading;
    }

    public Integer getPsychicRank() {
        return psychicRank;
    }

    public void setPsychicRank(Integer psychicRank) {
        this.psychicRank = psychicRank;
    }

    public Integer getGoodComment() {
        return goodComment;
    }

    public void setGoodComment(Integer goodComment) {
        this.goodComment = goodComment;
    }

    public Integer getBadComment() {
        return badComment;
    }

    public void setBadComment(Integer badComment) {
        this.badComment = badComment;
    }

    public Boolean getOnline() {
        return isOnline;
    }

    public void setOnline(Boolean online) {
        isOnline = online;
    }

    public Boolean getFastDelivery() {
        return isFastDelivery;
    }

    public void setFastDelivery(Boolean fastDelivery) {
        isFastDelivery = fastDelivery;
    }

    public ParseFile getImage() {
        return image;
    }

    public void setImage(ParseFile image) {
        this.image = image;
    }

    public Integer getDiscountPercentage() {
        return discountPercentage;
    }

    public void setDiscountPercentage(Integer discountPercentage) {
        this.discountPercentage = discountPercentage;
    }

    /**
     * Maps Parse keys onto fields. Only image and discountPercentage are checked for presence
     * first, so a missing discountPercentage stays null instead of becoming a number.
     */
    public Psychic(ParseObject object) {
        this.userID = object.getString("userId");
        this.psychicName = object.getString("psychicName");
        this.expert = object.getString("psychicExpert");
        this.aboutMe = object.getString("aboutMe");
        this.aboutService = object.getString("aboutService");
        this.awaitingOrders = object.getInt("awaitingOrders");
        this.averageReading = object.getString("averageReading");
        this.psychicRatings = object.getString("psychicRatings");
        this.totalReading = object.getInt("totalReading");
        this.psychicRank = object.getInt("psychicRank");
        this.goodComment = object.getInt("goodComment");
        this.badComment = object.getInt("badComment");
        this.isOnline = object.getBoolean("isOnline");
        this.isFastDelivery = object.getBoolean("isFastDelivery");
        if(object.get("image") != null)
            this.image = object.getParseFile("image");
        if(object.get("discountPercentage") != null){
            this.discountPercentage = object.getInt("discountPercentage");
        } else
            this.discountPercentage = null;
    }

    /**
     * Leaves every field null for callers to fill through setters or the public fields.
     */
    public Psychic(){

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.userID);
        dest.writeString(this.psychicName);
        dest.writeString(this.expert);
        dest.writeString(this.aboutMe);
        dest.writeString(this.aboutService);
        dest.writeInt(this.awaitingOrders);
        dest.writeString(this.averageReading);
        dest.writeString(this.psychicRatings);
        // A null totalReading is written as 0 and reads back as 0, not null.
        dest.writeInt(this.totalReading != null ? this.totalReading : 0);
        dest.writeInt(this.psychicRank);
        dest.writeInt(this.goodComment);
        dest.writeInt(this.badComment);
        // isOnline and isFastDelivery must be non-null so the ternaries can unbox them.
        dest.writeByte(this.isOnline ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isFastDelivery ? (byte) 1 : (byte) 0);
        // A null image is recorded as null and comes back null from readParcelable.
        dest.writeParcelable(this.image, flags);
        // Written as a value, so that a null discountPercentage (no discount) comes back null.
        dest.writeValue(this.discountPercentage);
    }

    /**
     * Mirrors writeToParcel step for step; for example, isOnline true is written as byte 1 and
     * read back as 1 != 0, which is true.
     */
    protected Psychic(Parcel in) {
        this.userID = in.readString();
        this.psychicName = in.readString();
        this.expert = in.readString();
        this.aboutMe = in.readString();
        this.aboutService = in.readString();
        this.awaitingOrders = in.readInt();
        this.averageReading = in.readString();
        this.psychicRatings = in.readString();
        // Always non-null after unparceling, even when the sender held null.
        this.totalReading =  in.readInt();
        this.psychicRank = in.readInt();
        this.goodComment = in.readInt();
        this.badComment = in.readInt();
        this.isOnline = in.readByte() != 0;
        this.isFastDelivery = in.readByte() != 0;
        this.image = in.readParcelable(ParseFile.class.getClassLoader());
        // The cast is needed because readValue returns Object.
        this.discountPercentage = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    /**
     * Required by Parcelable: createFromParcel delegates to the Parcel constructor, and newArray
     * allocates an empty array of the given size.
     */
    public static final Parcelable.Creator<Psychic> CREATOR = new Parcelable.Creator<Psychic>() {
        @Override
        public Psychic createFromParcel(Parcel source) {
            return new Psychic(source);
        }

        @Override
        public Psychic[] newArray(int size) {
            return new Psychic[size];
        }
    };
}
