/*
 * Lets callers count down, and lets others wait with a timeout.
 */
package com.dalrovia.commons.atomic;

import java.util.concurrent.TimeUnit;

public interface CountDown {

    void countDown();

    boolean await(long timeout, TimeUnit unit) throws InterruptedException;
}
