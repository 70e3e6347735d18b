/*
 * Holds one RWKSITE string, set by the constructor and exposed only through a getter.
 */
package com.taltavia.mosvnd.vo;

public class RwksiteVo {
    private String RWKSITE;

    public RwksiteVo(String RWKSITE) {
        this.RWKSITE = RWKSITE;
    }

    public String getRWKSITE() {
        return RWKSITE;
    }
}
