/*
 * Serializable hashtag record holding an id and a name.
 */
package com.uc.vadda.ui.ugc;

import java.io.Serializable;

public class Hashtag implements Serializable {
    private static final long serialVersionUID = 858589988674676711L;
    public String id;
    public String name;
}
