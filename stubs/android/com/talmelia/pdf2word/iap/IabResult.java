// Part of the in-app billing stand-in (see IabHelper).
package com.talmelia.pdf2word.iap;

public class IabResult {

    private final int response;

    /**
     * Takes no message, unlike the real IabResult(int, String).
     */
    public IabResult(int response) {
        this.response = response;
    }

    public int getResponse() {
        return response;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
