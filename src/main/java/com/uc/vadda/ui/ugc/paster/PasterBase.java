/*
 * Serializable base holding a name and an id drawn from a shared counter. The counter is
 * pre-incremented, so the first instance gets 0x2001.
 */
package com.uc.vadda.ui.ugc.paster;

import java.io.Serializable;

public class PasterBase implements Serializable {

    private static final long serialVersionUID = -6727447716684262436L;

    private static Integer idCounter = 0x2000;
    private int id;
    private String name;

    public PasterBase() {
        synchronized (idCounter) {
            this.id = ++idCounter;
        }
    }

    public String getName() {
        return name;
    }

    protected void setName(String name) {
        this.name = name;
    }
}
