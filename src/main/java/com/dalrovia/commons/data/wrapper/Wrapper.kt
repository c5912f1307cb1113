package com.dalrovia.commons.data.wrapper

/**
 * Holds one value, which may be null.
 */
open class Wrapper<T>(open val data: T?)
