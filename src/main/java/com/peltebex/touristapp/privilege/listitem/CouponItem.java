/*
 * Carries the text fields of one coupon as public strings, filled through the constructor and read
 * either through the getters or directly. Every field except time also has a setter.
 */
package com.peltebex.touristapp.privilege.listitem;

public class CouponItem {
    public String couponTitle, couponDesc, redeemCode, couponMessage, couponID, time;


    /**
     * All six parameters are Strings, so arguments passed in the wrong order still compile. The
     * order is title, description, redeem code, message, ID, time.
     */
    public CouponItem(String couponTitle, String couponDesc, String redeemCode, String couponMessage, String couponID, String time) {
        this.couponTitle = couponTitle;
        this.couponDesc = couponDesc;
        this.redeemCode = redeemCode;
        this.couponMessage = couponMessage;
        this.couponID = couponID;
        this.time = time;
    }

    public String getCouponTitle() {
        return couponTitle;
    }

    public void setCouponTitle(String couponTitle) {
        this.couponTitle = couponTitle;
    }

    public String getCouponDesc() {
        return couponDesc;
    }

    public void setCouponDesc(String couponDesc) {
        this.couponDesc = couponDesc;
    }

    public String getRedeemCode() {
        return redeemCode;
    }

    public void setRedeemCode(String redeemCode) {
        this.redeemCode = redeemCode;
    }

    public String getCouponMessage() {
        return couponMessage;
    }

    public void setCouponMessage(String couponMessage) {
        this.couponMessage = couponMessage;
    }

    public String getCouponID() {
        return couponID;
    }

    public void setCouponID(String couponID) {
        this.couponID = couponID;
    }

    public String getTime() {
        return time;
    }
}
