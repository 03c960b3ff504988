/*
 * Serializable holder for a single public title string.
 */
package com.uc.vadda.ui.ugc;

import java.io.Serializable;

public class UgcRecord implements Serializable {

    private static final long serialVersionUID = 858589988674676711L;

    public String title;
}
