/*
 * Alert kinds whose string value, returned by getAlertType, equals each constant's own name.
 */
package com.talrazo.framework.cassandra;

public enum AlertType {
    ADD("ADD"),
    DOWN("DOWN"),
    REMOVE("REMOVE"),
    SUSPECTED("SUSPECTED"),
    UP("UP");

    private String caseString;

    AlertType(String type){
        this.caseString = type;
    }

    public String getAlertType(){
        return caseString;
    }
}
