package com.dalrovia.commons.persistance;

/**
 * A stored value as text together with the name of the class it was written from.
 */
public class DataInfo {

    private final String clazz;

    private final String data;

    public DataInfo(String clazz, String data) {

        this.clazz = clazz;
        this.data = data;
    }

    public String getClazz() {

        return clazz;
    }

    public String getData() {

        return data;
    }
}
