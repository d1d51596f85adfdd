package com.brirotec.common;

/** Marks a bean that is written to JSON through its getters (see JSONUtils). */
public interface IJSONObject {
}
