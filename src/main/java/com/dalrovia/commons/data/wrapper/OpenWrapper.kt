package com.dalrovia.commons.data.wrapper

/**
 * A Wrapper whose value can be replaced.
 */
class OpenWrapper<T>(override var data: T? = null) : Wrapper<T>(data)
