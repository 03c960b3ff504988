/*
 * Marker interface that adds only Serializable to the types that implement it.
 */
package com.uc.vadda.entity;

import java.io.Serializable;

public interface ISearchEntity extends Serializable {}
