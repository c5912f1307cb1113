package com.dalrovia.commons.creation.instantiation;

/**
 * Marks a class whose one instance is obtained through its SingleInstance companion.
 */
public interface SingleInstantiated {
}
