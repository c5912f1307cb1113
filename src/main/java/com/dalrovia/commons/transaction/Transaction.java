package com.dalrovia.commons.transaction;

/**
 * end closes the transaction and tells whether it completed.
 */
public interface Transaction {

    boolean end(boolean notify);
}
