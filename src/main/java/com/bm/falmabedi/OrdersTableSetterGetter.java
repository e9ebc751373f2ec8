/*
 * Holds one order row for OrdersTableAdapter: the reader's ID, a category number, status flags,
 * the date, the order ID and a cancel reason. Values come from the constructor and are exposed
 * through getters and setters with no checks. The flags are Boolean wrappers and may hold null.
 */
package com.bm.falmabedi;

import java.util.Date;

public class OrdersTableSetterGetter {


    private int id;
    private String psychicID;
    /**
     * Index into the adapter's array of twelve localized category names, so 0 to 11.
     */
    private Integer category;
    /**
     * Together with canAskQuestion, isReaded, isCancelled and isVideoChat, this selects the row's
     * status text and color in the adapter, where isCancelled is checked first, then isVideoChat.
     */
    private Boolean isCompleted;
    private Boolean canAskQuestion;
    private Boolean isReaded;
    /**
     * Formatted as dd/MM/yyyy by the adapter, which needs it non-null.
     */
    private Date date;
    private String orderID;
    private Boolean isCancelled;
    /**
     * Shown in a dialog when a cancelled row is tapped.
     */
    private String cancelReason;
    private Boolean isVideoChat;


    /**
     * Arguments are stored as given; nothing is copied or validated.
     */
    public OrdersTableSetterGetter(int id, String psychicID, Integer category, Boolean isCompleted,Boolean canAskQuestion, Boolean isReaded, Date date, String orderID, Boolean isCancelled, String cancelReason, Boolean isVideoChat) {
        this.id = id;
        this.psychicID = psychicID;
        this.category = category;
        this.isCompleted = isCompleted;
        this.canAskQuestion=canAskQuestion;
        this.isReaded=isReaded;
        this.date = date;
        this.orderID=orderID;
        this.isCancelled = isCancelled;
        this.cancelReason=cancelReason;
        this.isVideoChat=isVideoChat;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }


    public String getpsychicID() {
        return psychicID;
    }

    public void setpsychicID(String psychicID) {
        this.psychicID = psychicID;
    }


    public Integer getCategory() {
        return category;
    }

    public void setCategory(Integer category) {
        this.category = category;
    }

    public Boolean getCompleted() {
        return isCompleted;
    }

    public void setCompleted(Boolean completed) {
        isCompleted = completed;
    }
    public Boolean getCanAskQuestion() {
            return canAskQuestion;
        }

    public void setCanAskQuestion(Boolean canAskQuestion) {
        this.canAskQuestion = canAskQuestion;
      }

    public Boolean getisReaded() {
            return isReaded;
        }

    public void setisReaded(Boolean isReaded) {
        this.isReaded = isReaded;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }


    public String getOrderID() {
        return orderID;
    }

    public void setOrderID(String orderID) {
        this.orderID = orderID;
    }

    public Boolean getIsCancelled() {
        return isCancelled;
    }

    public void setIsCancelled(Boolean isCancelled){
        this.isCancelled = isCancelled;
    }

    public String getCancelReason() {
        return cancelReason;
    }

    public void setCancelReason(String cancelReason){
        this.cancelReason = cancelReason;
    }

    public Boolean getIsVideoChat() {
        return isVideoChat;
    }

    public void setIsVideoChat(Boolean isVideoChat) {
        this.isVideoChat = isVideoChat;
    }
}
