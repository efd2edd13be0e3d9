/*
 * Keeps five session strings (device name, amount, OTP, user ID and IMEI) in plain fields on the
 * Application object, so every activity that casts getApplicationContext() to this class reads the
 * same values. Nothing here checks, copies or saves them, and each getter returns null until its
 * setter has run.
 */
package com.eltato.mavilira;

import android.app.Application;

/**
 * The signed-in user's session, read by the activities through getApplicationContext(). This part
 * of the program has no sign-in: the start and the tests fill it as a sign-in would.
 */
public class GlobalClass extends Application {
    private String btName;
    private String amount;
    private String otp;
    private String userID;
    private String imeiNum;

    public String getBtName() {
        return btName;
    }

    public void setBtName(String btName) {
        this.btName = btName;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getOtp() {
        return otp;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public String getuserID() {
        return userID;
    }

    public void setuserID(String userID) {
        this.userID = userID;
    }

    public String getimeiNum() {
        return imeiNum;
    }

    public void setimeiNum(String imeiNum) {
        this.imeiNum = imeiNum;
    }
}
