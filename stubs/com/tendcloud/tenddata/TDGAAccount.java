/*
 * Stand-in for TalkingData's TDGAAccount (an analytics service that cannot be had here): it takes
 * the account that the plug-in sets and sends nothing.
 */
package com.tendcloud.tenddata;

public class TDGAAccount {

    public enum AccountType {
        ANONYMOUS
    }

    public static TDGAAccount setAccount(String accountId) {
        return new TDGAAccount();
    }

    public void setAccountType(AccountType accountType) {
    }

    public void setLevel(int level) {
    }
}
