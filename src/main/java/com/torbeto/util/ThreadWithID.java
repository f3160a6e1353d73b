/*
 * A Thread that carries an int id fixed at construction and read through getTransferedId.
 */
package com.torbeto.util;

public class ThreadWithID extends Thread {
    private int transferedId;

    public ThreadWithID(int _id){
        super();
        transferedId = _id;
    }

    public int getTransferedId() {
        return transferedId;
    }

}
