package com.torbeto.util;

public class ThreadWithString extends Thread {
    private String transferedString;

    public ThreadWithString(String _str){
        super();
        transferedString = _str;
    }

    /**
     * Despite its name, this returns the string given at construction.
     */
    public String getTransferedId() {
        return transferedString;
    }

}
