/*
 * Extends Thread only to attach one string, set once in the constructor and never changed
 * afterwards.
 */
package com.torbeto.util;

public class ThreadWithString extends Thread {
    private String transferedString;

    public ThreadWithString(String _str){
        super();
        transferedString = _str;
    }

    /**
     * Returns the string given at construction.
     */
    public String getTransferedString() {
        return transferedString;
    }

}
