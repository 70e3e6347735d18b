/*
 * Immutable pair of EMPID and NM strings, set once by the constructor and then only read.
 */
package com.taltavia.mosvnd.vo;

public class EmpidNmVo {
    private String EMPID;
    private String NM;

    public EmpidNmVo(String EMPID, String NM){
        this.EMPID  = EMPID;
        this.NM = NM;
    }


    public String getEMPID() {
        return EMPID;
    }

    public String getNM() {
        return NM;
    }
}
